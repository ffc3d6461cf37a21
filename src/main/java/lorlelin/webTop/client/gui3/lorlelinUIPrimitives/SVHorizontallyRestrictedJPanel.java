/*
 * A panel meant to be the view of a JScrollPane. It always stretches to the viewport width but
 * keeps its own height, so content scrolls only vertically. Both scroll increments come from the
 * enclosing scroll pane's vertical scrollbar whatever the orientation. Outside a viewport, fixed
 * values of 10 and 1 are used.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

public class SVHorizontallyRestrictedJPanel extends JPanel implements Scrollable
{
	public SVHorizontallyRestrictedJPanel(LayoutManager layout)
	{
		super(layout);
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return null;
	}

    public int getScrollableBlockIncrement(Rectangle visibleRect,
                int orientation, int direction) {
        // This assumes the viewport's parent is a JScrollPane; any other parent makes the cast
        // throw.
        if(getParent()!=null && getParent() instanceof JViewport)
        {
            JViewport vp=(JViewport)getParent();
            JScrollPane sp=(JScrollPane)vp.getParent();
            // A page step is one unit less than the visible height, so one unit of the previous
            // page stays in view. For example, a visible amount of 300 and a unit of 16 give 284.
            return sp.getVerticalScrollBar().getVisibleAmount()
                        - sp.getVerticalScrollBar().getUnitIncrement();
        }
        else
            return 10;
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect,
                int orientation, int direction) {
        if(getParent()!=null && getParent() instanceof JViewport)
        {
            JViewport vp=(JViewport)getParent();
            JScrollPane sp=(JScrollPane)vp.getParent();
            return sp.getVerticalScrollBar().getUnitIncrement();
        }
        else
            return 1;
    }
}
