/*
 * Supplies a Swing scroll bar look that replaces the basic arrow buttons and the thumb and track
 * painting with gradient fills, thin edge lines and a small ridged grip centred on the thumb. The
 * base class drives it. installUI registers this object as a mouse listener, and the button
 * factories return icon buttons chosen by the bar's orientation. paintThumb and paintTrack each
 * branch on that orientation to a vertical or horizontal painter. The colours and both buttons are
 * static fields that every constructor call assigns again, so all instances share whatever the
 * latest construction set.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Line2D;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

public class SVScrollBarUI extends BasicScrollBarUI implements MouseListener
{
    /**
     * Shared by all instances: each constructor overwrites both buttons, and the create methods
     * return whichever buttons the latest constructor built.
     */
    private static JButton           increaseButton;
    private static JButton           decreaseButton;

    private static Color             thumbReleasedGradientStartColor;
    private static Color             thumbReleasedGradientEndColor;

    private static Color             thumbPressedGradientStartColor;
    private static Color             thumbPressedGradientEndColor;

    private static Color             trackGradientStartColor;
    private static Color             trackGradientEndColor;

    private static Color             borderColor;

    private static Color             thumbLinesHilight;
    private static Color             thumbLinesShadow;

    private static Color             grayBorderColor;

    /**
     * Per instance, unlike the colours: set by a left press inside the thumb and cleared by a left
     * release.
     */
    private boolean                  thumbPressed;

    public SVScrollBarUI()
    {
        increaseButton = new JButton(ImageUtilities
                .getImageIcon(ImageUtilities.IMAGE_ICON_SCROLLBAR_BUTTON_VERTICAL_INCREASE));
        decreaseButton = new JButton(ImageUtilities
                .getImageIcon(ImageUtilities.IMAGE_ICON_SCROLLBAR_BUTTON_VERTICAL_DECREASE));

        // to draw increase and decrease button correctly
        increaseButton.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1,
                borderColor));

        decreaseButton.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
                borderColor));

        // The decrease button is one pixel taller, matching its matte border, which has a top edge
        // that the increase button's border lacks.
        increaseButton.setPreferredSize(new Dimension(17, 17));
        decreaseButton.setPreferredSize(new Dimension(17, 18));

        thumbReleasedGradientStartColor = new Color(226, 226, 226);

        thumbReleasedGradientEndColor = new Color(216, 216, 216);

        trackGradientStartColor = new Color(243, 241, 236);
        trackGradientEndColor = new Color(254, 254, 251);

        borderColor = new Color(255, 255, 255);
        grayBorderColor = new Color(204, 204, 204);

        thumbLinesHilight = new Color(175, 175, 175);
        thumbLinesShadow = new Color(230, 230, 230);

        thumbPressed = false;
    }

    public void installUI(JComponent c)
    {
        super.installUI(c);
        // super.installUI assigns the scrollbar field, so the listener can only be attached after
        // it returns; uninstallUI removes it again.
        scrollbar.addMouseListener(this);
    }

    protected void installDefaults()
    {
        super.installDefaults();

        // Keeps the width loaded by the base defaults and fixes the minimum height at 10 pixels.
        // This must follow super.installDefaults, which assigns minimumThumbSize and would
        // otherwise overwrite it.
        minimumThumbSize = new Dimension(minimumThumbSize.width, 10);
    }

    public void uninstallUI(JComponent c)
    {
        super.uninstallUI(c);
        // Uses the component argument, so the listener comes off the same bar it was added to in
        // installUI.
        c.removeMouseListener(this);
    }

    protected JButton createIncreaseButton(int orientation)
    {
        // The icon follows the scrollbar's own getOrientation() rather than the orientation
        // argument, and the same static button is reconfigured and returned on every call.
        if(scrollbar.getOrientation()==JScrollBar.VERTICAL) {increaseButton.setIcon(ImageUtilities
                .getImageIcon(ImageUtilities.IMAGE_ICON_SCROLLBAR_BUTTON_VERTICAL_INCREASE));}
        else {increaseButton.setIcon(ImageUtilities
                .getImageIcon(ImageUtilities.IMAGE_ICON_SCROLLBAR_BUTTON_HORIZONTAL_INCREASE));}

        return increaseButton;
    }

    protected JButton createDecreaseButton(int orientation)
    {
        // Same orientation rule as the increase button, applied to the shared decrease button.
        if(scrollbar.getOrientation()==JScrollBar.VERTICAL) {decreaseButton.setIcon(ImageUtilities
                .getImageIcon(ImageUtilities.IMAGE_ICON_SCROLLBAR_BUTTON_VERTICAL_DECREASE));}
        else {decreaseButton.setIcon(ImageUtilities
                .getImageIcon(ImageUtilities.IMAGE_ICON_SCROLLBAR_BUTTON_HORIZONTAL_DECREASE));}

        return decreaseButton;
    }

    /**
     * Draws the grip for a horizontal thumb as four vertical highlight lines two pixels apart,
     * each followed one pixel to the right by a shadow line one pixel longer. With centre (50, 8)
     * the highlights sit at x 47, 49, 51 and 53 from y 5 to y 12, and the shadows at x 48, 50, 52
     * and 54 from y 5 to y 13.
     */
    private void paintThumbPatternHorizontal(Graphics2D g2D, Rectangle thumbRect)
    {
        Point thumbCenter = new Point((int) thumbRect.getCenterX(), (int) thumbRect.getCenterY());

        // Lines start 3 pixels before the centre and, with horizontalShift at -2, end 2*3-2 = 4
        // pixels after it.
        int halfLineWidth = 3;
        int horizontalShift = -2;

        g2D.setColor(thumbLinesHilight);

        // Hilight lines
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth, thumbCenter.x
                - halfLineWidth, thumbCenter.y + 2 * halfLineWidth + horizontalShift);
        g2D.drawLine(thumbCenter.x - halfLineWidth + 2, thumbCenter.y - halfLineWidth,
                thumbCenter.x - halfLineWidth + 2, thumbCenter.y + 2 * halfLineWidth
                        + horizontalShift);
        g2D.drawLine(thumbCenter.x - halfLineWidth + 4, thumbCenter.y - halfLineWidth,
                thumbCenter.x - halfLineWidth + 4, thumbCenter.y + 2 * halfLineWidth
                        + horizontalShift);
        g2D.drawLine(thumbCenter.x - halfLineWidth + 6, thumbCenter.y - halfLineWidth,
                thumbCenter.x - halfLineWidth + 6, thumbCenter.y + 2 * halfLineWidth
                        + horizontalShift);

        // Shadows are drawn after the highlights, but each shadow lies in its own column, so
        // neither set covers the other.
        g2D.setColor(thumbLinesShadow);

        // Shadow lines
        g2D.drawLine(thumbCenter.x - halfLineWidth + 1, thumbCenter.y - halfLineWidth,
                thumbCenter.x - halfLineWidth + 1, thumbCenter.y + 2 * halfLineWidth
                        + horizontalShift + 1);
        g2D.drawLine(thumbCenter.x - halfLineWidth + 2 + 1, thumbCenter.y - halfLineWidth,
                thumbCenter.x - halfLineWidth + 2 + 1, thumbCenter.y + 2 * halfLineWidth
                        + horizontalShift + 1);
        g2D.drawLine(thumbCenter.x - halfLineWidth + 4 + 1, thumbCenter.y - halfLineWidth,
                thumbCenter.x - halfLineWidth + 4 + 1, thumbCenter.y + 2 * halfLineWidth
                        + horizontalShift + 1);
        g2D.drawLine(thumbCenter.x - halfLineWidth + 6 + 1, thumbCenter.y - halfLineWidth,
                thumbCenter.x - halfLineWidth + 6 + 1, thumbCenter.y + 2 * halfLineWidth
                        + horizontalShift + 1);
    }

    /**
     * Draws the same grip rotated for a vertical thumb: four horizontal highlight lines at y
     * offsets -3, -1, +1 and +3 from the centre, running from centre-3 to centre+4 in x, each with
     * a shadow line one row lower that reaches one pixel further right.
     */
    private void paintThumbPatternVertical(Graphics2D g2D, Rectangle thumbRect)
    {
        Point thumbCenter = new Point((int) thumbRect.getCenterX(), (int) thumbRect.getCenterY());

        int halfLineWidth = 3;
        int horizontalShift = -2;

        g2D.setColor(thumbLinesHilight);

        // Hilight lines
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth, thumbCenter.x
                + 2 * halfLineWidth + horizontalShift, thumbCenter.y - halfLineWidth);
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth + 2, thumbCenter.x
                + 2 * halfLineWidth + horizontalShift, thumbCenter.y - halfLineWidth + 2);
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth + 4, thumbCenter.x
                + 2 * halfLineWidth + horizontalShift, thumbCenter.y - halfLineWidth + 4);
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth + 6, thumbCenter.x
                + 2 * halfLineWidth + horizontalShift, thumbCenter.y - halfLineWidth + 6);

        g2D.setColor(thumbLinesShadow);

        // Shadow lines
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth + 1, thumbCenter.x
                + 2 * halfLineWidth + 1 + horizontalShift, thumbCenter.y - halfLineWidth + 1);
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth + 2 + 1,
                thumbCenter.x + 2 * halfLineWidth + 1 + horizontalShift, thumbCenter.y
                        - halfLineWidth + 2 + 1);
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth + 4 + 1,
                thumbCenter.x + 2 * halfLineWidth + 1 + horizontalShift, thumbCenter.y
                        - halfLineWidth + 4 + 1);
        g2D.drawLine(thumbCenter.x - halfLineWidth, thumbCenter.y - halfLineWidth + 6 + 1,
                thumbCenter.x + 2 * halfLineWidth + 1 + horizontalShift, thumbCenter.y
                        - halfLineWidth + 6 + 1);
    }

    /**
     * Dispatches on the scrollbar's orientation, passing the thumb rectangle laid out by the base
     * class.
     */
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds)
    {
        if(scrollbar.getOrientation()==JScrollBar.VERTICAL) {paintThumbVertical(g, c, thumbBounds);}
        else {paintThumbHorizontal(g, c, thumbBounds);}
    }

    protected void paintThumbVertical(Graphics g, JComponent c,
            Rectangle thumbBounds)
    {
        Graphics2D g2D = (Graphics2D) g;


        // White border should be painted outside the thumbBounds rect:
        Rectangle modifiedThumbBounds = new Rectangle(thumbBounds);
        // Narrowing by one and shifting right by one leaves the first column of thumbBounds
        // unfilled.
        modifiedThumbBounds.width--;
        modifiedThumbBounds.x++;

        // The gradient runs across the thumb from x 2 to x equal to the narrowed width. This
        // GradientPaint constructor is acyclic, so pixels outside that span take the nearest end
        // colour.
        Point gradientStartPoint = new Point(2, modifiedThumbBounds.height / 2);
        Point gradientEndPoint = new Point(modifiedThumbBounds.width, modifiedThumbBounds.height / 2);

        GradientPaint gp = new GradientPaint(gradientStartPoint,
                thumbReleasedGradientStartColor, gradientEndPoint,
                thumbReleasedGradientEndColor);

        g2D.setPaint(gp);

        g2D.fillRect(modifiedThumbBounds.x, modifiedThumbBounds.y, modifiedThumbBounds.width, modifiedThumbBounds.height);

        Rectangle whiteBorder = new Rectangle(modifiedThumbBounds);
        // Graphics2D.draw of a rectangle covers width+1 by height+1 pixels, so shrinking by one
        // keeps the white outline on the filled area. Thumb (0, 20, 17, 40) becomes fill (1, 20,
        // 16, 40) with an outline over x 1..16 and y 20..59.
        whiteBorder.width--;
        whiteBorder.height--;

        g2D.setColor(Color.white);

        g2D.draw(whiteBorder);

        paintThumbPatternVertical(g2D, whiteBorder);
    }

    protected void paintThumbHorizontal(Graphics g, JComponent c,
            Rectangle thumbBounds)
    {
        Graphics2D g2D = (Graphics2D) g;


        // White border should be painted outside the thumbBounds rect:
        Rectangle modifiedThumbBounds = new Rectangle(thumbBounds);
        // Mirrors the vertical thumb on the other axis: the top row of thumbBounds is left
        // unfilled.
        modifiedThumbBounds.height--;
        modifiedThumbBounds.y++;


        // The gradient runs top to bottom, from the thumb's y to its narrowed height taken as an
        // absolute y coordinate.
        Point gradientStartPoint = new Point(modifiedThumbBounds.x, modifiedThumbBounds.y);
        Point gradientEndPoint = new Point(modifiedThumbBounds.x, modifiedThumbBounds.height);

        GradientPaint gp = new GradientPaint(gradientStartPoint,
                thumbReleasedGradientStartColor, gradientEndPoint,
                thumbReleasedGradientEndColor);

        g2D.setPaint(gp);

        g2D.fillRect(modifiedThumbBounds.x, modifiedThumbBounds.y, modifiedThumbBounds.width, modifiedThumbBounds.height);

        Rectangle whiteBorder = new Rectangle(modifiedThumbBounds);
        // The same width+1 by height+1 outline compensation as the vertical thumb.
        whiteBorder.width--;
        whiteBorder.height--;

        g2D.setColor(Color.white);

        g2D.draw(whiteBorder);

        paintThumbPatternHorizontal(g2D, whiteBorder);
    }


    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds)
    {
        if(scrollbar.getOrientation()==JScrollBar.VERTICAL) {paintTrackVertical(g, c, trackBounds);}
        else {paintTrackHorizontal(g, c, trackBounds);}
    }

    protected void paintTrackVertical(Graphics g, JComponent c, Rectangle trackBounds)
    {
        Graphics2D g2D = (Graphics2D) g;

		    // The gradient runs from x 0 to the track width, so the lighter end colour lies on the
		    // right.
		    Point gradientStartPoint = new Point(0, trackBounds.height / 2);
		    Point gradientEndPoint = new Point(trackBounds.width, trackBounds.height / 2);

		    GradientPaint gp = new GradientPaint(gradientStartPoint,
                trackGradientStartColor, gradientEndPoint,
		            trackGradientEndColor);


		    g2D.setPaint(gp);

		    g2D.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);

        Rectangle grayEdge = new Rectangle(trackBounds);

        // Moving up one row while growing by one makes the edge lines run from trackBounds.y-1 to
        // trackBounds.y+height. Track (0, 17, 17, 100) gives lines from y 16 to y 117.
        grayEdge.y--;
        grayEdge.height++;

        // The gray line sits on the track's left edge, over the fill's first column.
        Line2D.Double line = new Line2D.Double(grayEdge.x, grayEdge.y, grayEdge.x, grayEdge.y + grayEdge.height);
        g2D.setColor(grayBorderColor);

        g2D.draw(line);

        // This line is drawn in borderColor at x + width, one column past the fill, which covers
        // x..x+width-1; in the example above it lies at x 17.
        Line2D.Double lineGray = new Line2D.Double(grayEdge.x + grayEdge.width, grayEdge.y, grayEdge.x + grayEdge.width, grayEdge.y + grayEdge.height);
        g2D.setColor(borderColor);


        g2D.draw(lineGray);
    }

    protected void paintTrackHorizontal(Graphics g, JComponent c, Rectangle trackBounds)
    {
        Graphics2D g2D = (Graphics2D) g;

		    // The gradient runs top to bottom, from y 0 to the track height.
		    Point gradientStartPoint = new Point(0, 0);
		    Point gradientEndPoint = new Point(0, trackBounds.height);

		    GradientPaint gp = new GradientPaint(gradientStartPoint,
                trackGradientStartColor, gradientEndPoint,
		            trackGradientEndColor);

		    g2D.setPaint(gp);

		    g2D.fillRect(trackBounds.x, trackBounds.y, trackBounds.width, trackBounds.height);

        Rectangle grayEdge = new Rectangle(trackBounds);

        // Mirrors the vertical track: the gray line along the top starts one column left of the
        // track, and the borderColor line lies one row below the fill at y + height.
        grayEdge.x--;
        grayEdge.width++;

        Line2D.Double line = new Line2D.Double(grayEdge.x, grayEdge.y, grayEdge.x + grayEdge.width, grayEdge.y);
        g2D.setColor(grayBorderColor);

        g2D.draw(line);

        Line2D.Double lineGray = new Line2D.Double(grayEdge.x, grayEdge.y + grayEdge.height, grayEdge.x + grayEdge.width, grayEdge.y + grayEdge.height);
        g2D.setColor(borderColor);


        g2D.draw(lineGray);
    }


    /**
     * Clicks, entries and exits do nothing; only presses and releases change state.
     */
    public void mouseClicked(MouseEvent e){}

    public void mouseEntered(MouseEvent e){}

    public void mouseExited(MouseEvent e){}

    public void mousePressed(MouseEvent e)
    {
        // Only the thumb rectangle last laid out by the base class is tested, so presses on the
        // track or buttons leave the flag unchanged.
        boolean mouseOnThumb = getThumbBounds().contains(e.getPoint());

        if(mouseOnThumb && e.getButton()==MouseEvent.BUTTON1)
        {
            thumbPressed = true;
            scrollbar.repaint();
        }


    }

    public void mouseReleased(MouseEvent e)
    {
        // Any left release clears the flag, even away from the thumb or after a press elsewhere,
        // and no repaint is requested here.
        if(e.getButton()==MouseEvent.BUTTON1)
        {
            thumbPressed = false;
        }
    }

}
