/*
 * A JList over a DefaultListModel that shows its items in one of three views (list, medium icons,
 * thumbnails) and hands user actions to a single SimpleListListener. Mouse clicks, right-click
 * popup menus, drag gestures and drops are each routed to that listener, which supplies menu items
 * and transfer data and decides whether a drop is accepted. The isDragging flag is shared between
 * the drag-source callbacks and the inner DropListener. The popup fields carry state from the
 * right click that opens a menu to the item choice or cancel that ends it. addCollection replaces
 * the contents and restores the selection.
 */
package lorlelin.webTop.device.webDisk.user.frameUI.list;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class SimpleList extends JList
  implements DragGestureListener, DragSourceListener, ActionListener,
             MouseListener, PopupMenuListener { 
	   
	/**
	 * While this is null, clicks and drag gestures are ignored, drops are rejected, and popup menu
	 * choices only reset the popup state.
	 */
	private SimpleListListener simpleListListener = null;

    private DefaultListModel myModel;

    /**
     * Registers this list as the drop target, with ACTION_COPY as its default action; the
     * DropListener below decides on each drop.
     */
    private DropTarget dropTarget = new DropTarget(this, 
                                                   DnDConstants.ACTION_COPY,
                                                   new DropListener(), 
                                                   true ) ;
    
    private DragSource dragSource = DragSource.getDefaultDragSource();

	/**
	 * Set only after startDrag succeeds and cleared in dragDropEnd, so a drop onto this list is
	 * rejected while a drag from this same list is in progress.
	 */
	private boolean isDragging = false;
	
	/**
	 * Holds one of the three VIEW_TYPE constants; it drives the layout here and the icon size and
	 * text placement in the renderer.
	 */
	private int viewType = VIEW_TYPE_LIST;
	public static final int VIEW_TYPE_MEDIUM_ICON = 0;
	public static final int VIEW_TYPE_LIST = 1;
	public static final int VIEW_TYPE_THUMBNAIL = 2;
	
	// Thumbnail size
	public static final short thumbnailWidth = 96;
	public static final short thumbnailHeight = 96;

    // This is the total thumbnail cell size (thumbnail and frame)
	public static final short thumbnailIconWidth = 
		(short)(thumbnailWidth + 2);
	/**
	 * Adds 2 pixels to each side length for a 1-pixel frame on each edge, so 96 + 2 = 98; the
	 * renderer draws the thumbnail at offset 1 with size 98 - 2 = 96.
	 */
	public static final short thumbnailIconHeight = 
		(short)(thumbnailHeight + 2);

	// Size of medium icons
	public static final short mediumIconWidth = 32;
	public static final short mediumIconHeight = 32;

	// Size of list icons
	public static final short listIconWidth = 16;
	public static final short listIconHeight = 16;
	
	// Popup menu fields
    JMenuItem[] menuItems;
    /**
     * popupMenu, menuObject and menuObjectIndex are filled on a right click and cleared by
     * resetPopupMenuInfo after a choice or a cancel.
     */
    JPopupMenu popupMenu;
    Object menuObject;
    int menuObjectIndex;

    // Constructor
    public SimpleList() {
	    this(VIEW_TYPE_LIST);
    }

	public SimpleList(int viewTypeParam) {

        // The model must be a DefaultListModel because the cast below and getDefaultModel rely on
        // it.
        super( new DefaultListModel() );
		
		setViewType(viewTypeParam);
		
		myModel = (DefaultListModel) getModel();
		// The renderer keeps this list so it can read the current view type and icon size on every
		// paint.
		setCellRenderer(new SimpleListCellRenderer(this));
		
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
        // This list acts as both the gesture listener and the drag source listener, and it offers
        // copy only.
        dragSource.createDefaultDragGestureRecognizer(
		this,
                DnDConstants.ACTION_COPY, 
		this
	);
		
        setDropTarget(dropTarget);

	
		addMouseListener(this);

    }
  
	/**
	 * Cycles list -> medium icon -> thumbnail -> list; an unrecognised stored value leaves the
	 * view unchanged.
	 */
	public void setViewType() {
		
		// Switch between views
		switch (viewType) {

			case (VIEW_TYPE_MEDIUM_ICON) : {
				setViewType(VIEW_TYPE_THUMBNAIL);
			    break;
			}

			case (VIEW_TYPE_LIST) : {
				setViewType(VIEW_TYPE_MEDIUM_ICON);
			    break;
			}

			case (VIEW_TYPE_THUMBNAIL) : {
				setViewType(VIEW_TYPE_LIST);
				break;
			}

			default : {
				break;
			}
		}
	}
	
	public void setViewType(int viewTypeParam) {
		
		viewType = viewTypeParam;
		
		switch (viewType) {
			
			case (VIEW_TYPE_MEDIUM_ICON) :
			case (VIEW_TYPE_THUMBNAIL) : {
				// A visible row count of 0 with HORIZONTAL_WRAP lets JList fit as many cells per
				// row as the width allows. Switching to the other orientation first makes sure the
				// value really changes, so JList fires its property change and lays out again even
				// when it was already HORIZONTAL_WRAP.
				this.setVisibleRowCount(0);
				this.setLayoutOrientation(JList.VERTICAL);		
				this.setLayoutOrientation(JList.HORIZONTAL_WRAP);		
				break;
			}

			case (VIEW_TYPE_LIST) : 
			default : {
		        // The list view shows 16 rows; the same toggle trick forces a relayout into
		        // VERTICAL.
		        this.setVisibleRowCount(16);
				this.setLayoutOrientation(JList.HORIZONTAL_WRAP);		
				this.setLayoutOrientation(JList.VERTICAL);		
				break;
			}
			
		}
		
	}
	
	public int getViewType() {
		return viewType;
	}

	/**
	 * Gives the square cell size the renderer fits each icon into; it returns -1 for a view type
	 * outside the three constants.
	 */
	public int getIconWidth() {
	
		switch (viewType) {
			
			case (VIEW_TYPE_MEDIUM_ICON) : {
				return (mediumIconWidth);
			}
			
			case (VIEW_TYPE_THUMBNAIL) : {
				return (thumbnailIconWidth);
			}
			
			case (VIEW_TYPE_LIST) : {
				return (listIconWidth);
			}
	
		}
	
		return (-1);

	}
	
	public int getIconHeight() {

		switch (viewType) {
			
			case (VIEW_TYPE_MEDIUM_ICON) : {
				return (mediumIconHeight);
			}
			
			case (VIEW_TYPE_THUMBNAIL) : {
				return (thumbnailIconHeight);
			}
			
			case (VIEW_TYPE_LIST) : {
				return (listIconHeight);
			}
	
		}
	
		return (-1);

	}
	
	public DefaultListModel getDefaultModel() {
	    return (DefaultListModel) getModel();
	}

	/**
	 * Makes the list as wide as its viewport, so wrapped icon rows break at the visible width
	 * instead of scrolling sideways.
	 */
	public boolean getScrollableTracksViewportWidth() {
		return true;
	}
	
    /**
    * DropListener class to handle dragging *to* this window 
    */

  class DropListener implements DropTargetListener
  {

    public void dragEnter( DropTargetDragEvent ev )
    {
        // While hovering, only drags that carry a Java file list are accepted; the drop itself
        // does not re-check the flavor and leaves the choice to the listener.
        if( !ev.isDataFlavorSupported(DataFlavor.javaFileListFlavor) )
            ev.rejectDrag();
        else
            ev.acceptDrag( DnDConstants.ACTION_COPY );
     }

    public void dragOver( DropTargetDragEvent ev ) { }
    public void dragExit( DropTargetEvent ev) { }
    public void dropActionChanged( DropTargetDragEvent ev) { }
    
    
    public synchronized void drop( DropTargetDropEvent dropTargetDropEvent )
    {
	int destIndex;
	Object value;
    
	Point location = dropTargetDropEvent.getLocation();
	// locationToIndex gives the nearest cell, not only a cell under the point; it is -1 only when
	// the list is empty, and then the target value passed on is null.
	destIndex = locationToIndex(location);
	if(destIndex == -1)
	    value = null;
	 else 
	    value = myModel.elementAt(destIndex);

	Transferable transferable = dropTargetDropEvent.getTransferable();

	boolean isDropAcceptable;
	// Rejects drops while this list's own drag is running, and whenever no listener is set.
	if (isDragging || simpleListListener == null)
		isDropAcceptable = false;
	else
		isDropAcceptable = simpleListListener.isDropAcceptable(transferable, value, destIndex);

	if (!isDropAcceptable) {
		// Sorry, can't drop
		dropTargetDropEvent.rejectDrop();
		return;
	}
	
	// The drop must be accepted before the listener's processDrop may read the transfer data under
	// the DnD protocol.
	dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY);
	
	simpleListListener.processDrop(transferable, value, destIndex); 
			
	// Success is always reported; if processDrop throws, this line is never reached.
	dropTargetDropEvent.getDropTargetContext().dropComplete(true);
    } // end of drop
  } // end of class DropListener


    public void dragDropEnd(DragSourceDropEvent dsde) {
		// Clears the flag so drops from other sources are accepted again.
		isDragging = false;
		return;
    }

    public void dragEnter(DragSourceDragEvent dsde) {
	return;
    }

    public void dragExit(DragSourceEvent dsde) {
	return;
    }

    public void dragOver(DragSourceDragEvent dsde) {
	return;
    }

    public void dropActionChanged(DragSourceDragEvent dsde) 
    {
	return;
    }

    /**
     * Drags only the single selected item, and needs a listener and a selection. The wait cursor
     * shows while the listener builds the Transferable. A null Transferable means no drag starts.
     * startDrag returns at once, so the default cursor comes back before the drop happens.
     */
    public void dragGestureRecognized(DragGestureEvent dge) 
    {
	  if (simpleListListener == null)
	  	return;
	  
	  if (this.getSelectedIndex() == -1)
	  	return;

     Object value = this.getSelectedValue();
     int index = this.getSelectedIndex();
	  
     if( value==null )
       return; // this prevents null drags
	 
	 
	Cursor lorlelinWaitCursor = new Cursor(Cursor.WAIT_CURSOR);
	this.setCursor(lorlelinWaitCursor);
		 
	 Transferable transferable = simpleListListener.getDragAndDropSource(value, index);
	 
	 if (transferable != null) {
		 dge.startDrag(
	    	DragSource.DefaultCopyDrop, // cursor
	        transferable, // transferable
	        this // drag source listener
	    );
		isDragging = true;
	 }
	 
	Cursor lorlelinDefaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	this.setCursor(lorlelinDefaultCursor);


  }
  
  	public void setSimpleListListener(SimpleListListener simpleListListenerParam) {
		this.simpleListListener = simpleListListenerParam;
		return;
	}


  
  /** mouse listener **/
  
    public void mouseClicked( MouseEvent e ) {
	
	    int clickCount = e.getClickCount();
	    // For an empty list the index is -1 and the value is null. A double click arrives as a
	    // count-1 event followed by a count-2 event, so itemClicked fires before
	    // itemDoubleClicked; counts of 3 or more call neither.
	    int index = locationToIndex(e.getPoint());
	    Object value;

	  if (this.simpleListListener == null)
	  	return;
	  
		if (index == -1)
			value = null;
		else
			value = myModel.elementAt(index);
	
	    if( clickCount==2 )
	    {
	    	this.simpleListListener.itemDoubleClicked(value, index, e.getButton());
	    }
	    else if( clickCount==1 )
	    {
	    	this.simpleListListener.itemClicked(value,index,e.getButton());
	    }
		
	    // A right click also runs itemClicked above, then builds a fresh popup for the clicked
	    // element and saves it and its index for actionPerformed.
	    if( e.getButton()==MouseEvent.BUTTON3 )
	    {
	      popupMenu = new JPopupMenu();
	      menuObject = value;
		  menuObjectIndex = index;
	      menuItems = this.simpleListListener.getPopupMenuItems(value,index);

		if (menuItems == null)
			return;

	      for( int i=0; i < menuItems.length; i++)
	      {
	        JMenuItem mi = menuItems[i];
	        popupMenu.add( mi );
	        // This list registers on each item here and unregisters in resetPopupMenuInfo, so
	        // items handed back on a later click do not notify it twice.
	        mi.addActionListener( this );
	      }
	      popupMenu.addPopupMenuListener( this );
	      popupMenu.show( this, e.getX(), e.getY() );
	    }
	  
    }

    public void actionPerformed( ActionEvent ev )
    {
       JMenuItem mi = null;
       if (menuItems == null) {
           return;
       } else {
           // Finds the chosen item by identity; its position in menuItems is passed on as the menu
           // item index.
           for( int i=0; i < menuItems.length; i++)
           {
               JMenuItem loopMi = menuItems[i];
               if( ev.getSource() == loopMi )
               {
                   mi = loopMi;
                   if (this.simpleListListener != null)
                   	this.simpleListListener.popupMenuItemClicked(mi,i,menuObject,menuObjectIndex);
                   resetPopupMenuInfo();
                   return;
               }
           }
       }
    }
    
    /**
     * Needs popupMenu and menuItems to be non-null. It detaches every listener added in
     * mouseClicked and sets the index back to -1.
     */
    private void resetPopupMenuInfo() {
       popupMenu.removePopupMenuListener( this );
       for( int i=0; i < menuItems.length; i++)
       {
           JMenuItem item = menuItems[i];
           item.removeActionListener( this );
       }
       menuItems = null;
       popupMenu = null;
       menuObject = null;
       menuObjectIndex = -1;
    }

    public void popupMenuCanceled( PopupMenuEvent ev ) {
       resetPopupMenuInfo();
    }

    public void popupMenuWillBecomeInvisible( PopupMenuEvent ev ) { }
    public void popupMenuWillBecomeVisible( PopupMenuEvent ev ) { }
    public void mouseEntered( MouseEvent e ) { }
    public void mouseExited( MouseEvent e ){ }
    public void mousePressed( MouseEvent e ) { }
    public void mouseReleased( MouseEvent e ) { }

	/**
	 * Replaces the contents with the given collection and reselects new items that equal
	 * previously selected ones, matched through Vector.indexOf, which uses equals.
	 */
	public void addCollection (List collection) {
	
		int i;
		int indices[];
		
		indices = this.getSelectedIndices();
		
		int indicesLength;
		if (indices == null)
			indicesLength = 0;
		else
			indicesLength = indices.length;
		
		Vector selectedItemVector = new Vector (indicesLength);
		
		for (i=0; i<indicesLength; i++)
			selectedItemVector.addElement(this.myModel.getElementAt(indices[i]));
		
		lorlelin.util.b.IntVector selectedIndicesLorlelinVector = new lorlelin.util.b.IntVector(indicesLength);
		
		// Clearing happens while the listeners are still attached, so the view learns that the
		// list is empty.
		this.myModel.removeAllElements();
		
		Object[] oldListeners = this.myModel.getListDataListeners();
		for (i=0; i<oldListeners.length; i++) {
			ListDataListener curListener = (ListDataListener)oldListeners[i];
			this.myModel.removeListDataListener(curListener);
		}
		
		int collectionSize = collection.size();
		
		// Add all but the last item while the model's listeners are detached
		for (i=0; i<collectionSize - 1; i++) {
			this.myModel.addElement(collection.get(i));
			if (selectedItemVector.indexOf(collection.get(i)) != -1)
				selectedIndicesLorlelinVector.add(i);
		}

		// Add our listeners back in place
		for (i=0; i<oldListeners.length; i++) {
			ListDataListener curListener = (ListDataListener)oldListeners[i];
			this.myModel.addListDataListener(curListener);
		}
		
		// Now add the last item, which we passed over above...
		int lastIndex = collectionSize - 1;
		// Adding the last item with the listeners back sends one add event rather than one per
		// item, for example index 2 of 3. An empty collection gives -1, and nothing is added.
		if (lastIndex >= 0)
			this.myModel.addElement(collection.get(lastIndex));
		
		if (selectedIndicesLorlelinVector.size() > 0)
			this.setSelectedIndices(selectedIndicesLorlelinVector.getArray());
		
		return;
		
	}


}
