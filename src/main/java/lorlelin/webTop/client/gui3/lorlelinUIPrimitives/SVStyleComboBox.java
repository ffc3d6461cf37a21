package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import javax.swing.JComboBox;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * Items and tool tips pass through SVStyle.internationalizeText before Swing stores them.
 */
public class SVStyleComboBox extends JComboBox
{
   
   // Set the font to the font denoted by the constant contained in fontIDIn.
   public SVStyleComboBox(int fontIDIn)
   {
      super();
      setFont(SVStyle.getFont(fontIDIn));
      setOpaque(false);
   }
   
    public SVStyleComboBox(Object[] itemsIn, int fontIDIn)
    {
      super();
      setFont(SVStyle.getFont(fontIDIn));
      // Each element goes through the overridden addItem, so it gets the same conversion.
      for(int i = 0; i< itemsIn.length;i++)
         addItem(itemsIn[i]);
      setOpaque(false);
   }
    
    
   // If a string is fed into this combo box and it contains a prefix indicating that it contains html then do not run the internationalization code for it and also do not
   // Change the item to be a JLabel.
   public void addItem(Object anObject)
   {
      // Only Strings or null can be added. Any other object throws ClassCastException here.
      String text = (String) anObject;

      // The test is case-sensitive, needs exactly "<HTML>" at the start, and needs more than six
      // characters, so a bare "<HTML>" takes the normal path.
      if (text != null && text.length() >6 && text.substring(0,6).equals("<HTML>"))                   // If we start with an html tag then don't convert to JLabel
      {
         super.addItem(SVStyle.internationalizeText(text, false, false));
      }
      else if (text == null)                                                        // If the object is null then we add a null item.
      {
         super.addItem(null);
      }
      else                                                                          // We must be a normal text string.
      {
         super.addItem(SVStyle.internationalizeText(text,true, true, getFont()));
      }
   }


   // If a string is fed into this combo box and it contains a prefix indicating that it contains html then do not run the internationalization code for it.
   public void setToolTipText(String text)
   {
      if (text != null && text.length() >6 && text.substring(0,6).equals("<HTML>"))                   // If we start with an html tag then don't convert it
      {
         super.setToolTipText(SVStyle.internationalizeText(text,false,false));
      }
      else if (text == null)                                                        // If the text is null then we clear the tool tip.
      {
         super.setToolTipText(null);
      }
      else                                                                          // We must be a normal text string.
      {
         super.setToolTipText((SVStyle.internationalizeText(text,true,false)));
      }
   }


}
