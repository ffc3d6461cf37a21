package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * The <code>SVStyleMenuItem</code> is a JMenuItem which fulfills the following
 * requirements: <p>
 * 
 * <li> The style of the menu item can be easily changed by modifing a few constants </li>
 * <li> For easy internationalization SVStyleMenuItem strings are representing by string ID's</li>
 */
public class SVStyleMenuItem extends JMenuItem implements
						  ChangeListener
{ 
   /**
    * These are kept equal to the current colours, because the setForeground and setBackground
    * overrides refresh them on every call. That includes calls made during the JMenuItem
    * constructor, which survive because these fields have no initializers.
    */
   private Color originalForegroundColor;
   private Color originalBackgroundColor;

   private SVStyleBasicMenuItemUI menuItemUI;
   
   /**
    * Constructs a Menu item with text of the specified String ID and of a certain font
    * to differentiate it from other components   
    */
   public SVStyleMenuItem(SVStringID stringID, int fontID) {      
      this.addChangeListener(this);
      this.setText(UIStrings.getString(stringID).getString());
      this.setFont(SVStyle.getFont(fontID));  
      // These are reassigned after setFont. Through the overrides they already match the current
      // colours.
      originalForegroundColor = getForeground();    
      originalBackgroundColor = getBackground();                      
   }
   
   /**
    * Updates the UI of the menu item
    */
   public void updateUI() {
      // A new SVStyleBasicMenuItemUI is installed on every call, replacing the look-and-feel UI
      // set by super.updateUI.
      super.updateUI();
      menuItemUI = new SVStyleBasicMenuItemUI();
      setUI(menuItemUI);  
   }
   
   /**
    * Adds an action listener and adds the item to the given parent component
    * if they are not null.
    */
   public SVStyleMenuItem(SVStringID stringID, int fontID, ActionListener actionListener, JComponent parent) {      
      this.setText(UIStrings.getString(stringID).getString());
      this.setFont(SVStyle.getFont(fontID));  
      originalForegroundColor = getForeground();    
      originalBackgroundColor = getBackground();             
      this.addChangeListener(this);
      
      // adds action listener if not null
      if (actionListener != null) {
         // A null listener or a null parent is skipped rather than added.
         addActionListener(actionListener);
      }
      
      if (parent != null) {
         parent.add(this);
      }
   }
   
   /**
    * Constructs a Menu item with text of the specified String ID, a certain font
    * and an icon
    */
   public SVStyleMenuItem(SVStringID stringID, int fontID, int iconID, ActionListener actionListener, JComponent parent) {      
      this.addChangeListener(this);
      this.setText(UIStrings.getString(stringID).getString());
      this.setFont(SVStyle.getFont(fontID));  
      this.setIcon(ImageUtilities.getImageIcon(iconID));    
      originalForegroundColor = getForeground();    
      originalBackgroundColor = getBackground();             
      
      // adds action listener if not null
      if (actionListener != null) {
         addActionListener(actionListener);
      }
    
      if (parent != null) {
         parent.add(this);
      }     
   }
   
   public void setForeground(Color fg) {
      super.setForeground(fg);
      originalForegroundColor = getForeground();
   }
   
   public void setBackground(Color bg) {
      super.setBackground(bg);
      originalBackgroundColor = getBackground();
   }
               
   /**
    * Sets the text of the menu item, internationalized as HTML.   
    */
   public void setText(String text) {
      // Non-null text is always internationalized. Only upper-case "<HTML>" text longer than six
      // characters is passed unwrapped.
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
    * Sets the tool tip text of the menu item, internationalized as HTML.   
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
      
   /**
    * This is empty, so registering the item as its own ChangeListener has no effect.
    */
   public void stateChanged(final ChangeEvent e) {               
   }
      
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      if (enabled) {      
         super.setForeground(originalForegroundColor);
      } else {
         // super.setForeground bypasses the override, so the grey is not recorded in
         // originalForegroundColor.
         super.setForeground(Color.lightGray);
      }
   }   
   
}
