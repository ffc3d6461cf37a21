package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.plaf.ButtonUI;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * This class describes a general button layout, icon placement, and mouse behavior. This class is reused
 * to describe the behavior of several different button variants. Button variants are encapsulated by
 * SVStyle button.
 */

public class SVStyleButtonUI extends ButtonUI
{


   /**
    * Passed as both the arc width and arc height of the rounded rectangle, so each corner curve
    * spans 9 pixels across before the shape is scaled down.
    */
   private static final double ROUNDED_RECT_CORNER_RADIUS = 9;

   /**
    *  Icon on top, text below it, and a vertical button layout.
    */
   private static final int ON_TOP_STYLE_VERTICAL_SHIFT = -1;         // Number of pixels to shift upwards.
   private static final int ON_TOP_STYLE_HORIZONTAL_SHIFT = 0;        // Number of pixels to shift to the left.
   private static final int ON_TOP_STYLE_EXTRA_WIDTH = 4;             // extra width not including the edge decoration or shift
   private static final int ON_TOP_STYLE_EXTRA_HEIGHT = 3;            // extra height 
   private static final int ON_TOP_STYLE_MINIMUM_WIDTH = 50;          // Minimum width including the edge decoration and shift;
   private static final int ON_TOP_STYLE_SPACE_BETWEEN_TEXT_AND_ICON  = 0; // Number of pixels between the text and the icon.
   private static final int ON_TOP_STYLE_EDGE_DECORATION_WIDTH = 4;   // Width in pixels of the edge decoration on each side.


   /**
    *  Icon on the left, text to the right, and a horizontal button layout.
    */
   private static final int ON_LEFT_STYLE_VERTICAL_SHIFT = 0;         // Number of pixels to shift upwards.
   private static final int ON_LEFT_STYLE_HORIZONTAL_SHIFT = -1;      // Number of pixels to shift to the left.
   private static final int ON_LEFT_STYLE_EXTRA_WIDTH = 14;           // extra width not including the edge decoration or shift
   private static final int ON_LEFT_STYLE_EXTRA_HEIGHT = 2;           // extra height 
   private static final int ON_LEFT_STYLE_MINIMUM_WIDTH = 0;          // Minimum width including the edge decoration and shift;
   private static final int ON_LEFT_STYLE_SPACE_BETWEEN_TEXT_AND_ICON  = 7;  // Number of pixels between the text and the icon.
   private static final int ON_LEFT_STYLE_EDGE_DECORATION_WIDTH = 3;   // Width in pixels of the edge decoration on each side.

   /**
    * Only this value sends paint down the stacked path; any other value is drawn as icon-on-left.
    */
   public static final int BUTTON_STYLE_ICON_ON_TOP = 1;             // A constant to indicate that the icon and text should be stacked vertical. With the icon on top.
   public static final int BUTTON_STYLE_ICON_ON_LEFT = 2;            // A constant to indicate that the icon and text should be stacked horizontally. With the icon on the left.


   private static final Color COLOR_BUTTON_TEXT_DISABLED = new Color(161, 161, 146);   // Color used for text when a button is disabled.
   private static final Color COLOR_BUTTON_BORDER_DISABLED = Color.gray;                         // Color used for the outside edge of the button.


   private int buttonStyle;                                  // An integer representing the style of the SVStyleButton.


   private SVStyleButton button;                                             // The SVStyleButton for which this represents the UI.
   private Dimension minimumButtonDimensions;                                // The exact Dimension that the button would take up. These dimensions do not take into account any swing layout limitations placed on this component.
   private Rectangle2D textRect;                                             // The rectangle representing the button text.
   private int iconWidth;                                                    // Width of icon on the button.
   private int  iconHeight;                                                  // Height of icon on the button.
   private Rectangle combinedIconAndTextRectangle;                           // A rectangle in which both the text and icon will fill up
   private Dimension combinedIconAndTextDimensions;                          // The dimensions of a rectangle that would contain both the text and the icon.
   private Point iconTextRectMidpoint;
   private int verticalShift;
   private int horizontalShift;
   private int extraWidth;
   private int extraHeight;
   private int minimumWidth;
   private int spaceBetweenTextAndIcon;
   private int edgeDecorationWidth;

   private Dimension minimumSize;
   private Dimension preferredSize;
   private Dimension maximumSize;

   /**
    * Used only to measure strings. Its font is replaced by the button's font in the constructor,
    * so the bounds match what paint draws.
    */
   private Graphics globalGraphicsContext = SVStyle.globalGraphicsContext.create();        // A Graphics context that will be used to get font calculation information. Avoid using this graphics context when drawing.

   /**
    * Constructor.
    * @param buttonIn          SVStyleButton which this object generates the UI for.
    * @param buttonStyleIn     An integer representing the style of the SVStyleButton.
    */
   public SVStyleButtonUI(SVStyleButton buttonIn, int buttonStyleIn)
   {
      // This has to run before calculateTextAndIconDimensions, because the string bounds are taken
      // from this context's current font.
      globalGraphicsContext.setFont(buttonIn.getFont());                                     // Set the font used by our private copy of the Graphics object.
      button = buttonIn;
      // setButtonStyle calls resize(), but preferredSize is still null at this point, so nothing
      // is measured until the next line. By then the style offsets are already set.
      setButtonStyle(buttonStyleIn);
      calculateTextAndIconDimensions();                                                      // Calculate the minimum size for this button
      minimumSize = minimumButtonDimensions;
      preferredSize = minimumSize;
      maximumSize = null;
   }

   /**
    * Modify UI settings as necessary due to change in text or icon and warn caller that the PLAF may have changed and the LayoutManager correspondingly.
    */
   public void resize()
   {
      // preferredSize is null only while the constructor runs, or after setPreferredSize(null).
      // Each remeasure replaces any sizes given to the three size setters, and preferred and
      // minimum become the same Dimension object.
      if (preferredSize != null)    // If the button has already been rendered then we need to reset many of the class member variables.
      {
         calculateTextAndIconDimensions();           // Calculate the minimum size for this button
         minimumSize = minimumButtonDimensions;
         preferredSize = minimumSize;
         maximumSize = null;
      }
   }


   /**
    * Paint the foreground components of the button.
    * @param c JComponent that is associated with the UI.
    * @param gIn Graphics object.
    */
   public void paint(Graphics gIn, JComponent c)
   {
      Color originalColor = gIn.getColor();
      // The Graphics2D casts hold for update, which always passes the graphics of a BufferedImage.
      Object antialiasingPreviousState = ((Graphics2D)gIn).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      Icon iconToDraw;



      // Pressed takes priority over rollover. A missing state icon falls back to the normal icon.
      // A disabled model uses only the disabled icon, with no fallback.
      if (button.getModel().isEnabled())
      {
         if (button.getModel().isPressed())
            iconToDraw = button.getPressedIcon();
         else if (button.getModel().isRollover())
            iconToDraw = button.getRolloverIcon();
         else
            iconToDraw = button.getIcon();

         if (iconToDraw == null)
            iconToDraw = button.getIcon();
      }
      else
         iconToDraw = button.getDisabledIcon();


      if (c.isEnabled())
      {
         gIn.setColor(c.getForeground());
      }
      else
      {
         gIn.setColor(COLOR_BUTTON_TEXT_DISABLED);
      }

      // Indicators are drawn only for opaque buttons, which matches update painting the background
      // only when opaque. Focus is drawn last, so its dashed ring lies over the inner ring of the
      // default or rollover band.
      if (button.isOpaque())
      {


         if (button.isDefaultButton())                   // Draw Border indicators
            this.drawDefaultIndicator(gIn);

         if (button.getModel().isRollover() && button.isRolloverEnabled() && !button.getModel().isPressed())
            this.drawRolloverIndicator(gIn);

         if (button.getModel().isRollover() && !button.getModel().isPressed())
            this.drawRolloverIndicator(gIn);

         if (button.isEnabled() && button.isFocusOwner() && button.isFocusPainted())
            this.drawFocusIndicator(gIn);
      }


      if (buttonStyle == BUTTON_STYLE_ICON_ON_TOP)
      {
         ((Graphics2D)gIn).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

         // The text starts at the left edge of the combined rectangle. That rectangle is as wide
         // as the wider of the text and the icon, so narrower text is not centered under the icon.
         int x = iconTextRectMidpoint.x - (int)  combinedIconAndTextRectangle.getWidth()/2;
         // The baseline is placed so the descenders end one pixel below the bottom of the combined
         // rectangle.
         int y = combinedIconAndTextRectangle.y + combinedIconAndTextRectangle.height - gIn.getFontMetrics().getMaxDescent() + 1;
         gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_TEXT_BOTTOM));
         // Three passes give an embossed look: bottom colour at (x, y), middle colour one pixel up
         // and left, then the top colour one pixel up. The order matters because the last pass
         // covers the others.
         gIn.drawString(button.getText(), x, y);
         gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_TEXT_MIDDLE));
         gIn.drawString(button.getText(), x-1, y-1);
         
         if (button.getModel().isEnabled())
            gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_TEXT_TOP));
         else
            gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_DISABLED_TEXT_TOP));
         

         gIn.drawString(button.getText(), x, y - 1);

         ((Graphics2D)gIn).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

         // The icon is painted after the text, centered on the rectangle's midpoint, with its top
         // at the rectangle's top.
         if (iconToDraw != null)
            iconToDraw.paintIcon(button, gIn, iconTextRectMidpoint.x - iconWidth / 2, combinedIconAndTextRectangle.y);

      }
      else                                                                                      // BUTTON_STYLE_ICON_ON_LEFT
      {
         ((Graphics2D)gIn).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

         // The text begins after the icon and the gap. For example, rectangle x 9, icon 16 and gap
         // 7 put the text at x 32.
         int x = combinedIconAndTextRectangle.x + iconWidth + spaceBetweenTextAndIcon;
         // This centers the line height on the midpoint. For example, midpoint y 12, ascent 13 and
         // height 16 give a baseline of 12 + 13 - 8 = 17.
         int y = iconTextRectMidpoint.y + gIn.getFontMetrics().getMaxAscent() - gIn.getFontMetrics().getHeight()/2;
         gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_TEXT_BOTTOM));
         gIn.drawString(button.getText(), x, y);
         gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_TEXT_MIDDLE));
         gIn.drawString(button.getText(), x-1, y-1);

         if (button.getModel().isEnabled())
            gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_TEXT_TOP));
         else
            gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_DISABLED_TEXT_TOP));
         gIn.drawString(button.getText(), x, y - 1);

         ((Graphics2D)gIn).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

         if (iconToDraw != null)
            iconToDraw.paintIcon(button, gIn, combinedIconAndTextRectangle.x, iconTextRectMidpoint.y - combinedIconAndTextRectangle.height/2);

      }

      gIn.setColor(originalColor);
      ((Graphics2D)gIn).setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState);
   }

   /**
    * Paint the background components of the button.
    * @param c JComponent that is associated with the UI.
    * @param gIn Graphics object.
    */

   public void update(Graphics gIn, JComponent c)
   {
      // Everything is first drawn into an ARGB image the size of the component, then copied.
      // Pixels outside the rounded shape stay transparent. A zero width or height makes the
      // BufferedImage constructor throw.
      if (gIn != null)
      {
         BufferedImage offscreenImage = null;
         offscreenImage = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
         Graphics g2 = offscreenImage.createGraphics();
         // The caller's font is copied so that font metrics inside paint match the text being
         // drawn.
         g2.setFont(gIn.getFont());
         if (c.isOpaque())
         {
            // Order: the gradient fill comes first, then the outline at the same inset, and paint
            // then puts indicators, text and icon on top.
            paintBackgroundGradient(g2);
            paintOutsideEdge(g2, c.isEnabled());
         }

         paint(g2, c);
         gIn.drawImage(offscreenImage,0,0,null);
      }
   }

   // If this button is the default button of some component draw some indication.
   public void drawDefaultIndicator(Graphics gIn)
   {
      if (!button.isEnabled())  // A button that is disabled should not be drawn as default.
         return;


      Color originalColor = gIn.getColor();
      Graphics2D g2D = (Graphics2D)gIn;
      Object antialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      Color gradientStartColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_DEFAULT_BORDER_TOP);



      g2D.setColor(gradientStartColor);
      // Two outlines at insets 3 and 4 form a band just inside the outside edge drawn at inset 2.
      g2D.draw(getReducedButtonArea(3));
      g2D.draw(getReducedButtonArea(4));

      gIn.setColor(originalColor);
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState);
   }

   public void drawRolloverIndicator(Graphics gIn)
   {



      Graphics2D g2D = (Graphics2D)gIn;
      Object antialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);



      // Draw the rollover border.

      Color originalColor = gIn.getColor();
      gIn.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_ROLLOVER_BORDER_TOP));
      // This uses the same insets as the default indicator. When both are drawn, the rollover
      // colour covers the default band.
      g2D.draw(getReducedButtonArea(3));
      g2D.draw(getReducedButtonArea(4));

      gIn.setColor(originalColor);
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState);

   }

   public void drawFocusIndicator(Graphics gIn)
   {
      Color originalColor = gIn.getColor();

      Graphics2D g2D = (Graphics2D)gIn;
      g2D.setColor(SVStyle.getColor(SVStyle.COLOR_35_BUTTON_FOCUS_BORDER));
      Object antialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

      float[] dashPatern = {1.0f, 1.0f};
      // The dash pattern is 1 pixel on and 1 pixel off, traced on the same inset-4 ring as the
      // inner indicator line.
      g2D.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 0.0f, dashPatern, 1.0f));
      g2D.draw(getReducedButtonArea(4));

      gIn.setColor(originalColor);
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState);
   }




   private void paintOutsideEdge(Graphics gIn,boolean enabled)
   {
      Graphics2D g2D = (Graphics2D) gIn;
      Color originalColor = gIn.getColor();
      Object antialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
      if (enabled)
      {
         g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         gIn.setColor(COLOR_BUTTON_BORDER_DISABLED);
         // The inset of 2 matches the gradient fill, so the outline traces the filled shape's
         // border.
         g2D.draw(getReducedButtonArea(2));
      }
      else
      {
         gIn.setColor(COLOR_BUTTON_BORDER_DISABLED);
         g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2D.draw(getReducedButtonArea(2));
      }

      gIn.setColor(originalColor);
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState); // restore the state of anti-aliassing before this routine
   }


   /**
    *  Get a button shape that is reduced from the size of the button by a number of pixels equal to 2 * shrinkDivisor
    * @param shrinkDivisor Number of pixels by which each side of the button shape is moved inwards.
    * @return Button shape with each dimension reduced by a number of pixels equal to 2 * shrinkDivisor.
    */
   private Area getReducedButtonArea(int shrinkDivisor)
   {
      // The base rounded rectangle spans from -1 to the full size. It is scaled by (size - 2 *
      // shrinkDivisor) / size and then shifted by shrinkDivisor. For example, width 100 and
      // shrinkDivisor 2 give a scale of 0.96 and an x range of about 1.04 to 98. The corner arcs
      // shrink by the same factor.
      Dimension buttonDimensions = button.getSize();

      Area buttonShape = new Area(new Area(new RoundRectangle2D.Double(-1,-1,buttonDimensions.getWidth() + 1,buttonDimensions.getHeight() + 1, ROUNDED_RECT_CORNER_RADIUS, ROUNDED_RECT_CORNER_RADIUS)));


      AffineTransform at = new AffineTransform();
      at.scale((buttonDimensions.getWidth()-2*shrinkDivisor)/ buttonDimensions.getWidth(),  (buttonDimensions.getHeight()-2*shrinkDivisor)/ buttonDimensions.getHeight());

      buttonShape.transform(at);

      at = new AffineTransform();
      at.translate(1*shrinkDivisor, 1*shrinkDivisor);

      buttonShape.transform(at);

      return buttonShape;
   }


   private void paintBackgroundGradient(Graphics gIn)
   {
      Dimension buttonDimensions = button.getSize();
      Point startPaint;
      Point endPaint;
      int x = 0;
      int y = 0;

      startPaint = new Point(x,y);
      // The gradient runs vertically, from the top edge to the bottom edge.
      endPaint = new Point(x, y + buttonDimensions.height);
      Color gradientStartColor;
      Color gradientEndColor;
      if (button.getModel().isEnabled())
      {
         // Precedence is pressed with the mouse over, then rollover, then default, then normal. A
         // button held pressed with the mouse outside gets the default or normal colours.
         if (button.getModel().isPressed() && button.getModel().isRollover()) // If the mouse is currently over the pressed button.
         {
            gradientStartColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_PRESSED_GRADIENT_TOP);
            gradientEndColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_PRESSED_GRADIENT_BOTTOM);
         }
         else if (!button.getModel().isPressed() && button.getModel().isRollover())
         {
            gradientStartColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_ROLLOVER_GRADIENT_TOP);
            gradientEndColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_ROLLOVER_GRADIENT_BOTTOM);
         }
         else if (button.isDefaultButton())
         {
            gradientStartColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_DEFAULT_GRADIENT_TOP);
            gradientEndColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_DEFAULT_GRADIENT_BOTTOM);
         }
         else
         {
            gradientStartColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_NORMAL_GRADIENT_TOP);
            gradientEndColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_NORMAL_GRADIENT_BOTTOM);
         }
      }
      else
      {
         gradientStartColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_DISABLED_GRADIENT_TOP);
         gradientEndColor = SVStyle.getColor(SVStyle.COLOR_35_BUTTON_DISABLED_GRADIENT_BOTTOM);
      }

      GradientPaint gp = new GradientPaint(startPaint, gradientStartColor, endPaint, gradientEndColor);
      Graphics2D g2D = (Graphics2D) gIn;

      g2D.setPaint(gp);
      g2D.fill(getReducedButtonArea(2));

   }


   /**
    * Return the minimum size.
    *@param  c  The component whose desired dimension this UI describes.
    * @return a Dimension object indicating this minimum size of the button.
    */
   public Dimension getMinimumSize(JComponent c)
   {
      // The stored Dimension is returned as is. A caller that changes it changes this UI's size,
      // and after a remeasure it also changes the preferred size, which is the same object.
      return minimumSize;
   }

   /**
    * Return the preferred size. By default this is the same size as our getMinimumSize().
    * @param  c  The component whose desired dimension this UI describes.
    * @return a Dimension object indicating the desired size of this button.
    */
   public Dimension getPreferredSize(JComponent c)
   {
      return preferredSize;
   }


   /**
    * Return the maximum size. By default this is null.
    * @param  c  The component whose desired dimension this UI describes.
    *@return The maximum size of the component or null if the maximum size is unbounded.
    */
   public Dimension getMaximumSize(JComponent c)
   {
      return maximumSize;
   }

   /**
    *  Calculates the dimensions of the text and icon that appear on the button, and the minimum button dimensions derived from them.
    */
   private void calculateTextAndIconDimensions()
   {

      // Get the button text as the string bounds.
      textRect = globalGraphicsContext.getFontMetrics().getStringBounds(button.getText(), globalGraphicsContext);

      // Get icon width and height

      if (button.getIcon() != null)
      {
         // Only the normal icon is measured. Pressed, rollover and disabled icons are painted in
         // the space sized for it.
         iconWidth = button.getIcon().getIconWidth();
         iconHeight = button.getIcon().getIconHeight();
      }
      else
      {
         iconWidth = 0;
         iconHeight = 0;
      }

      int iconTextWidth = 0;
      int iconTextHeight = 0;


      if (buttonStyle == BUTTON_STYLE_ICON_ON_TOP)
      {
         // Stacked layout: the width is the wider of the two and the height is their sum. For
         // example, text 40x15 and icon 32x32 give 40x47, plus the gap of 0.
         iconTextWidth = (int)  (textRect.getWidth() > iconWidth ? textRect.getWidth() : iconWidth);
         iconTextHeight = (int) (textRect.getHeight() + iconHeight);

         if (button.getText().length() > 0) // Only add the space between the text and the icon when there is text.
         {
            iconTextHeight += spaceBetweenTextAndIcon;
         }
      }
      else
      {
         // Side-by-side layout: the width is the sum and the height is the taller of the two. For
         // example, text 40x15 and icon 16x16 give 56 plus the gap of 7, so 63x16.
         iconTextWidth = (int)  (textRect.getWidth() + iconWidth);
         iconTextHeight = (int) (textRect.getHeight() > iconHeight ? textRect.getHeight() : iconHeight);


         if (button.getText().length() > 0) // Only add the space between the text and the icon when there is text.
         {
            iconTextWidth += spaceBetweenTextAndIcon;
         }
      }

      combinedIconAndTextDimensions = new Dimension(iconTextWidth, iconTextHeight);

      // Calculate the minimum dimensions for the button. This is the dimensions of the button with the icon and text that it holds plus a few pixels to account for formating

      minimumButtonDimensions =  (Dimension) combinedIconAndTextDimensions.clone();

      // Continuing the side-by-side example: 63 + 14 + 2*3 = 83 wide, and 16 + 2 + 2*3 = 24 high.
      minimumButtonDimensions.width += extraWidth + 2 * edgeDecorationWidth;
      minimumButtonDimensions.height += extraHeight + 2 * edgeDecorationWidth;

      // Only the width has a floor, which is 50 for the stacked style. The height is never raised.
      if (minimumButtonDimensions.width < minimumWidth)
      {
         minimumButtonDimensions.width = minimumWidth;
      }

      //Create the button midpoint given the current button style.

      Point buttonMidpoint = new Point (minimumButtonDimensions.width/2,  minimumButtonDimensions.height/2);
      // The rectangle is centered on the button's midpoint and then moved by the shifts; negative
      // shifts move it up or left. For example, width 83 gives midpoint 41, so x = 41 - 1 - 63/2 =
      // 9.
      combinedIconAndTextRectangle = new Rectangle(buttonMidpoint.x + horizontalShift - iconTextWidth/2, buttonMidpoint.y + verticalShift - iconTextHeight/2 , iconTextWidth, iconTextHeight);
      iconTextRectMidpoint = new Point((int) combinedIconAndTextRectangle.getCenterX(), (int)combinedIconAndTextRectangle.getCenterY());

   }

   /**
    * Set the style of the Button. If a bad integer parameter is entered to this call the button style will default back to the icon on left style.
    * @param buttonStyleIn An integer indicating what style the button from which this UI runs.
    */
   public void setButtonStyle(int buttonStyleIn)
   {
      // An unknown value is kept as given, and the default branch uses the icon-on-left offsets,
      // matching how paint treats it.
      buttonStyle = buttonStyleIn;

      switch (buttonStyle)
      {
         case BUTTON_STYLE_ICON_ON_TOP:
         {
            verticalShift = ON_TOP_STYLE_VERTICAL_SHIFT;             
            horizontalShift = ON_TOP_STYLE_HORIZONTAL_SHIFT;         
            extraWidth = ON_TOP_STYLE_EXTRA_WIDTH;                   
            extraHeight = ON_TOP_STYLE_EXTRA_HEIGHT;                 
            minimumWidth = ON_TOP_STYLE_MINIMUM_WIDTH;               
            spaceBetweenTextAndIcon = ON_TOP_STYLE_SPACE_BETWEEN_TEXT_AND_ICON; 
            edgeDecorationWidth = ON_TOP_STYLE_EDGE_DECORATION_WIDTH;
            break;
         }
         case BUTTON_STYLE_ICON_ON_LEFT:
         {
            verticalShift = ON_LEFT_STYLE_VERTICAL_SHIFT;           
            horizontalShift = ON_LEFT_STYLE_HORIZONTAL_SHIFT;       
            extraWidth = ON_LEFT_STYLE_EXTRA_WIDTH;                 
            extraHeight = ON_LEFT_STYLE_EXTRA_HEIGHT;               
            minimumWidth = ON_LEFT_STYLE_MINIMUM_WIDTH;             
            spaceBetweenTextAndIcon = ON_LEFT_STYLE_SPACE_BETWEEN_TEXT_AND_ICON; 
            edgeDecorationWidth = ON_LEFT_STYLE_EDGE_DECORATION_WIDTH;
            break;
         }
         default:
         {
            verticalShift = ON_LEFT_STYLE_VERTICAL_SHIFT;           
            horizontalShift = ON_LEFT_STYLE_HORIZONTAL_SHIFT;       
            extraWidth = ON_LEFT_STYLE_EXTRA_WIDTH;                 
            extraHeight = ON_LEFT_STYLE_EXTRA_HEIGHT;               
            minimumWidth = ON_LEFT_STYLE_MINIMUM_WIDTH;             
            spaceBetweenTextAndIcon = ON_LEFT_STYLE_SPACE_BETWEEN_TEXT_AND_ICON; 
            edgeDecorationWidth = ON_LEFT_STYLE_EDGE_DECORATION_WIDTH;
            break;
         }

      }

      // This remeasures with the new offsets, but only once the constructor has finished. It also
      // resets minimumWidth to the style's value, undoing setMinimumWidth.
      resize();

   }


   /**
    * This holds only until the next remeasure, which happens on any setButtonStyle,
    * setMinimumWidth or resize call.
    */
   public void setMinimumSize(Dimension minimumSizeIn)
   {
      minimumSize = minimumSizeIn;
   }


   public void setPreferredSize(Dimension preferredSizeIn)
   {
      preferredSize = preferredSizeIn;
   }


   public void setMaximumSize(Dimension maximumSizeIn)
   {
      maximumSize = maximumSizeIn;
   }


   /**
    *  Creates a main mask using two rectangles forming a "plus" shape. Then adds circles to the four corners.
    */
   public Area getRoundRect(int left, int top, int width, int height, int verticalRounding, int horizontalRounding)
   {
      Area totalArea = new Area();
      // A plus shape plus four corner ellipses. horizontalRounding is the corner's x radius,
      // paired with width, and verticalRounding is its y radius, paired with height. Each should
      // be at most half its side. For example, 20x10 with rounding 4 and 3 gives a bar 12 wide by
      // 10 high, a bar 20 wide by 4 high, and 8x6 ellipses.
      Area verticalRect = new Area(new Rectangle(left + horizontalRounding,top, width - horizontalRounding * 2,height));
      Area horizontalRect = new Area(new Rectangle(left, top + verticalRounding,width,height - verticalRounding * 2));
      Area upperLeftCircle  = new Area(new Ellipse2D.Double(left,top,horizontalRounding * 2,verticalRounding * 2));
      Area upperRightCircle = new Area(new Ellipse2D.Double(left + width - horizontalRounding * 2,top,horizontalRounding * 2,verticalRounding * 2));
      Area lowerLeftCircle  = new Area(new Ellipse2D.Double(left, top + height - verticalRounding * 2,horizontalRounding * 2,verticalRounding * 2));
      Area lowerRightCircle = new Area(new Ellipse2D.Double(left + width - horizontalRounding * 2,top + height - verticalRounding * 2,horizontalRounding * 2,verticalRounding * 2));
      totalArea.add(verticalRect);
      totalArea.add(horizontalRect);
      totalArea.add(upperLeftCircle);
      totalArea.add(upperRightCircle);
      totalArea.add(lowerLeftCircle);
      totalArea.add(lowerRightCircle);
      return totalArea;
   }

   public void setMinimumWidth(int minimumWidthIn)
   {
      minimumWidth = minimumWidthIn;
      // The new floor applies at this remeasure and lasts until setButtonStyle restores the
      // style's own minimum.
      resize();
   }

   /**
    *   Run a test case for this class.
    */
   public static void main(String[] args)
   {

      SVStyle.setupStyle();

      JFrame frame = new JFrame();

      JButton button = new JButton("TESTXX2331214123", new ImageIcon("C:\\\\LocalDevCode\\images\\webTop\\drive2.gif"));
      button.setRolloverIcon(new ImageIcon("C:\\\\LocalDevCode\\images\\webTop\\GUI3\\pictures\\questionMarkWatermark.png"));
      frame.setContentPane(button);
      frame.pack();
      frame.show();

   }

}
