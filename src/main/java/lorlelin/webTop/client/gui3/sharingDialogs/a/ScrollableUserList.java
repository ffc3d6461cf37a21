package lorlelin.webTop.client.gui3.sharingDialogs.a;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.Scrollable;

/*
The Scrollable interface tells the scroll pane whether to resize the list
or show a scroll bar, and how far one scroll step moves.
*/
public class ScrollableUserList
	extends JList
	implements Scrollable
{
	public ScrollableUserList (ListModel listModel)
	{
		super(listModel);
	}
	
	
	
	/*
	The list keeps its own height, so the scroll pane scrolls it vertically.
	*/
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}



	/*
	Need no horizontal scroll bar.
	*/
	public boolean getScrollableTracksViewportWidth()
	{
		// Width follows the viewport, so only vertical scrolling happens.
		return true;
	}
	
	
	
	
	public Dimension getPreferredScrollableViewportSize()
	{
		return null;

	}



	/*
	A visible page less one unit when inside a scroll pane.
	@see Scrollable#getScrollableBlockIncrement(Rectangle, int, int)
	*/
	public int getScrollableBlockIncrement (Rectangle visibleRect, int orientation, int direction)
	{
		JViewport viewport;
		JScrollPane scrollPane;
		
		// A page less one unit, so one unit of rows overlaps. Example: visible amount 200 and unit
		// increment 4 give 196. Outside a viewport it is a fixed 10.
		if ( (getParent() != null) &&
		     (getParent() instanceof JViewport) )
		{
			viewport = (JViewport) getParent();
			// The viewport's parent is cast to JScrollPane.
			scrollPane = (JScrollPane) viewport.getParent();
			return scrollPane.getVerticalScrollBar().getVisibleAmount() - scrollPane.getVerticalScrollBar().getUnitIncrement();
		}
		else
			return 10;
		
	}



	/**
	How much the unit moves at a time.
	@see Scrollable#getScrollableUnitIncrement(Rectangle, int, int)
	*/
	public int getScrollableUnitIncrement (Rectangle visibleRect, int orientation, int direction)
	{
		// A fixed 4 for every orientation and direction.
		return 4;
	}
	

	
}
