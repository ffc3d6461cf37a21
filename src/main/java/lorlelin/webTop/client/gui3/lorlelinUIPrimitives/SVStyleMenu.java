package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * The <code>SVStyleMenu</code> is a JMenu which fulfills the following
 * requirements: <p>
 * 
 * <li> The style of the menu can be easily changed by modifing a few constants </li>
 * <li> For easy internationalization SVStyleMenues strings are representing by string ID's</li>
 */
public class SVStyleMenu extends JMenu implements PopupMenuListener
{
//	This variable is used to stop the menu from receiving user input
	private boolean ignoreUserInput = false;
	
	/**
	 * This is true between MOUSE_ENTERED and MOUSE_EXITED. It decides whether the highlight stays
	 * when the menu leaves the selection path.
	 */
	private boolean mouseInside = false;
       
   /**
    * This is replaced on every updateUI call. It has no initializer, so the value set while the
    * JMenu constructor calls updateUI is kept.
    */
   private SVStyleBasicMenuUI menuItemUI;

	 /**
	  * Turning the highlight off does not reset opacity. Only MOUSE_EXITED calls setOpaque(false).
	  */
	 private void setHilightEffect(boolean hilight) {
      if (hilight) {
         setOpaque(true);
         setForeground(Color.WHITE);
         setBackground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT));      
      } else {
         setBackground(Color.WHITE);
         setForeground(SVStyle.getColor(SVStyle.COLOR_35_MENU_TEXT));      
      }        
   }
   
   public void menuSelectionChanged(boolean isIncluded) {
      // Colours are reset only when the menu leaves the selection path. If the pointer is still
      // over the menu, the highlight stays.
      if (!isIncluded) {
         if (mouseInside) {
            setHilightEffect(true);
         } else {
            setHilightEffect(false);
         }
      }
      super.menuSelectionChanged(isIncluded);
   }
   
   public void setPopupMenuVisible(boolean visible) {      
      super.setPopupMenuVisible(visible);
      
   }      

   /**
    * Updates the UI of the menu item
    */
   public void updateUI() {
      super.updateUI();
      menuItemUI = new SVStyleBasicMenuUI();
      setUI(menuItemUI);  
   }
       
   /**
    * Constructs a Menu with text of the specified String ID and of a certain font
    * to differentiate it from other components   
    */
   public SVStyleMenu(SVStringID stringID, int fontID, JComponent parent) {   
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);       
      this.getPopupMenu().addPopupMenuListener(this);
      this.setText(UIStrings.getString(stringID).getString());
      this.setFont(SVStyle.getFont(fontID));
      if (parent != null) {
         parent.add(this);
      }
   }
   
   /**
    * Constructs a Menu with text of the specified String ID and of a certain font
    * to differentiate it from other components   
    */
   public SVStyleMenu(SVStringID stringID, int fontID, int iconID, JComponent parent) {   
      enableEvents(AWTEvent.WINDOW_EVENT_MASK);       
      this.getPopupMenu().addPopupMenuListener(this);
      this.setText(UIStrings.getString(stringID).getString());
      this.setFont(SVStyle.getFont(fontID));
      this.setIcon(ImageUtilities.getImageIcon(iconID));
      if (parent != null) {
         parent.add(this);
      }
   }
   
   protected boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition, final boolean pressed) {
	   // Returning true reports the key stroke as handled, so no other binding receives it while
	   // input is ignored.
	   if(ignoreUserInput) {
		   return true;
	   } 
	   return super.processKeyBinding(ks, e, condition, pressed);
   }
  
   protected void processMouseEvent(MouseEvent e) {
   	// Hover colouring runs before the ignore check, so it still responds while user input is
   	// ignored.
   	if (e.getID()==MouseEvent.MOUSE_ENTERED) {       
         setHilightEffect(true);         
         mouseInside = true;
      } else if(e.getID()==MouseEvent.MOUSE_EXITED) {
         setOpaque(false);               
         mouseInside = false;
         // While the popup is open, the text colour is left as it is.
         if (!isPopupMenuVisible()) {
            setForeground(SVStyle.getColor(SVStyle.COLOR_35_MENU_TEXT));
         }
      }
   	// Returning before super drops the event, so menu opening and registered MouseListeners never
   	// see it.
   	if(ignoreUserInput) {
   		return;
   	}
   	super.processMouseEvent(e);
   }
        
   public boolean isIgnoreUserInput() {
	   return this.ignoreUserInput;
   }
   
   public void setIgnoreUserInput(boolean ignoreUserInputIn) {
	   this.ignoreUserInput = ignoreUserInputIn;
   }
   
   /**
    * Sets the text of the menu, internationalized as HTML.   
    */
   public void setText(String text) {
      // Unlike SVStyleLabel, there is no flag here: non-null text is always internationalized. It
      // is wrapped unless it starts with upper-case "<HTML>" and is longer than six characters.
      if((text!=null) && (text.length()>6) && (text.substring(0,6).equals("<HTML>"))) {
         // if the user wrote an HTML component all by itself - we dont need to enclose it with it
         super.setText(SVStyle.internationalizeText(text, false, false));
      } else if (text==null) {
         super.setText(null);
      } else {
         // assume the text is not HTML -> construct HTML sequence to enclose the text      
         super.setText(SVStyle.internationalizeText(text, true, false));
      }
   }
   
   /**
    * Sets the tool tip text of the menu, internationalized as HTML.   
    */
   public void setToolTipText(String text) {
      // if the string is in HTML we want it not enclosed in HTML tags
      if((text!=null) && (text.length()>6) && (text.substring(0,6).equals("<HTML>"))) {
         // if the user wrote an HTML component all by itself - we dont need to enclose it with it
         super.setToolTipText(SVStyle.internationalizeText(text, false, false));
      } else if (text==null) {
         super.setToolTipText(null);
      } else {
         // assume the text is not HTML -> construct HTML sequence to enclose the text              
         super.setToolTipText(SVStyle.internationalizeText(text, true, false));
      }
      
   }
   
    public void popupMenuCanceled(PopupMenuEvent e) {      
      this.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT));          
    }    

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      // The highlight colour stays on the text after the popup closes, until MOUSE_EXITED or
      // menuSelectionChanged(false) resets it.
      this.setForeground(SVStyle.getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT));    
    }    
    
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
       setHilightEffect(true);
    }   
}
