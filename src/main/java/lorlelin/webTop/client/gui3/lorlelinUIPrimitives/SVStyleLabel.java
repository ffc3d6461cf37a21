package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * The <code>SVStyleLabel</code> is a labels which is geared for  
 * easy internationalization. <p>
 *
 * All constructors take a font ID parameter. This parameter
 * specifies the style of the lables.
 */
public class SVStyleLabel extends JLabel {
   
   /**
    * When false, paint forces both antialiasing hints off rather than keeping the incoming ones.
    * setAntiAliasing(true) forces them on.
    */
   private boolean useAntiAliasing = false;

   /**
    * This is the opacity for the SRC_OVER composite in paint, from 0.0 (invisible) to 1.0
    * (opaque). AlphaComposite.getInstance rejects values outside that range when paint runs, not
    * when setAlpha is called.
    */
   private float alpha = 1.0f;

   /**
    * Tells whether text set on the label is passed through HTML internationalization
    */
   private boolean useHTMLText = true;

   /**
    * This constructor is used for labels whose text is going
    * to be progmatically set using the set Text(String) method
    */
   public SVStyleLabel(int fontID) {
      this.setFont(SVStyle.getFont(fontID));
      // This runs the overridden setText. The empty string is neither null nor HTML-prefixed, so
      // with HTML on it is wrapped by internationalizeText.
      setText("");
   }
   
   /**
    * This constructor is used for labels whose text is going
    * to be progmatically set using the set Text(String) method
    */
   public SVStyleLabel(int fontID, boolean htmlText) {
      // This must be assigned before the setText call below, so the initial empty text already
      // follows the chosen HTML mode.
      useHTMLText = htmlText;
      this.setFont(SVStyle.getFont(fontID));
      setText("");
   }
   
  /**
   * The general constructor of the label
   */
   public SVStyleLabel(SVStringID textID, int fontID, int horizontalAlignment, int colorIDIn) {
      this.setFont(SVStyle.getFont(fontID));
      this.setHorizontalAlignment(horizontalAlignment);
      this.setForeground(SVStyle.getColor(colorIDIn));
      this.setText(UIStrings.getString(textID).getString());
   }
   
   /**
    * The general constructor of the label
    */
   public SVStyleLabel(SVNonConstantString text, int fontID, int horizontalAlignment, int colorIDIn) {
      this.setFont(SVStyle.getFont(fontID));
      this.setHorizontalAlignment(horizontalAlignment);
      this.setForeground(SVStyle.getColor(colorIDIn));
      this.setText(text.toString());
   }

   /**
    * The simplest constructor: a label with the text of the specified
    * String ID in the given font.
    */
   public SVStyleLabel(SVStringID textID, int fontID) {
      this.setFont(SVStyle.getFont(fontID));
      this.setText(UIStrings.getString(textID).getString());
   }   
   
   /**
    * Constructs an SVStyleLabel with text of the specified String ID
    * and a certain alingment, using horizontal textPosition
    */
   public SVStyleLabel(SVStringID textID, int fontID, int horizontalAlignment) {
      this.setFont(SVStyle.getFont(fontID));
      this.setHorizontalAlignment(horizontalAlignment);
      this.setText(UIStrings.getString(textID).getString());      
   }   
   
   /**
    * The simplest constructor for quickly getting a programmer made 
    * label from a non constant string in the given font.
    */
   public SVStyleLabel(SVNonConstantString text, int fontID) {
      this.setFont(SVStyle.getFont(fontID));
      this.setText(text.getString());
   }
   
   /**
    * Constructs an SVStyleLabel with text of the specified SVNonConstantString
    * and a certain alingment, using horizontal textPosition
    */
   public SVStyleLabel(SVNonConstantString text, int fontID, int horizontalAlignment) {
      this.setFont(SVStyle.getFont(fontID));
      this.setHorizontalAlignment(horizontalAlignment);
      this.setText(text.getString());      
   }   
     
   /**
    * Draw an icon in front of the label text.
    */
   public SVStyleLabel(int iconID, SVStringID textID, int fontID) {      
      this.setFont(SVStyle.getFont(fontID));  
      this.setIcon(ImageUtilities.getImageIcon(iconID));      
      this.setText(UIStrings.getString(textID).getString());
   }
   
   /**
    * Draw an icon in front of the label text.
    */
   public SVStyleLabel(int iconID, SVStringID textID, int fontID, int horizontalAlignment) {      
      this.setFont(SVStyle.getFont(fontID));  
      this.setIcon(ImageUtilities.getImageIcon(iconID)); 
      this.setHorizontalAlignment(horizontalAlignment);  
      this.setText(UIStrings.getString(textID).getString());
   }
         
   /**
    * Draw an icon in front of the label text.
    */
   public SVStyleLabel(int iconID, SVNonConstantString text, int fontID, int horizontalAlignment) {            
      this.setIcon(ImageUtilities.getImageIcon(iconID));
      this.setFont(SVStyle.getFont(fontID));
      this.setHorizontalAlignment(horizontalAlignment);
      this.setText(text.getString());
   }
   
   /**
    * Draw an icon in front of the label text and setup the various 
    * label aspects with the single constructor.
    */
   public SVStyleLabel(int iconID, SVNonConstantString text, int fontID, int horizontalAlignment, int colorIDIn) {            
      this.setIcon(ImageUtilities.getImageIcon(iconID));
      this.setFont(SVStyle.getFont(fontID));
      this.setHorizontalAlignment(horizontalAlignment);
      this.setForeground(SVStyle.getColor(colorIDIn));
      this.setText(text.getString());
   }
   
   /**
    * Sets the font of the label
    */
   public void setFont(int fontID) {
      // The Font-typed argument resolves to JComponent.setFont, so this does not recurse into the
      // int overload.
      this.setFont(SVStyle.getFont(fontID));      
   }
   
   /**
    * Sets the flag that decides whether the label will be drawn antialiased
    */
   public void setAntiAliasing(boolean useAntiAliasingIn) {      
      // This only stores the flag. No repaint is requested, so it takes effect on the next paint.
      useAntiAliasing = useAntiAliasingIn;
   }
   
   /**
    * Sets the alpha value of the lable
    */
   public void setAlpha(float alphaIn) {      
      // This is stored only and shows on the next paint. No repaint is triggered here.
      alpha = alphaIn;
   }
   
   /**
    * Paints the label on the graphics component. If the <code>useAntiAliasing</code> flag
    * is set to true, the label will be drawn antialiased
    */
   public void paint(Graphics g) {
      // we have the option of drawing the label with antialiasing
      Graphics2D g2D = (Graphics2D)g;      
      
      // The previous hints are saved and put back at the end. Otherwise the hints set below would
      // stay on g for anything drawn with it afterwards.
      Object antialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);                  
      Object textAntialiasingPreviousState = g2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);      
      
      // The composite covers everything super.paint draws, including background, icon and text.
      g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
      if (useAntiAliasing) {
         g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);      
      } else { 
         g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
         g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);      
      }
      
      super.paint(g);
      
      // draw again
      if (useAntiAliasing) {
         // The second pass draws over the first with SRC_OVER, so partly covered antialiased
         // pixels build up. Below alpha 1 the whole label builds up too: at alpha 0.5, two passes
         // reach 1 - 0.5 * 0.5 = 0.75 opacity.
         super.paint(g);
      }
                
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState);
      g2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, textAntialiasingPreviousState);
   }
   

   /**
    * Sets the text of the label to be identical to the string passed in.   
    */
   public void setTextWithoutMod(String text) {
      // This skips internationalization and ignores useHTMLText, so the string is shown exactly as
      // given.
      super.setText(text);
   }   
   
   /**
    * Sets the text of the label, internationalized as HTML unless HTML text is turned off.   
    */
   public void setText(String text) {
      // The raw text is set first so it stays when useHTMLText is off. With HTML on it is replaced
      // below, so the text changes twice.
      super.setText(text);
      
      // Past this point, only text that starts with upper-case "<HTML>" and is longer than six
      // characters is passed unwrapped. "<html>x" or a bare "<HTML>" counts as plain text and is
      // wrapped.
      if (!useHTMLText) {
         return;
      }
      
      // if the string is in HTML we want it not enclosed in HTML tags
      if((text!=null) && (text.length()>6) && (text.substring(0,6).equals("<HTML>"))) {
         // if the user wrote an HTML component all by itself - we dont need to enclose it with it
         super.setText(SVStyle.internationalizeText(text, false, false));
      } else if (text==null) {
         // null skips internationalizeText and leaves the label empty.
         super.setText(null);
      } else {
         // assume the text is not HTML -> construct HTML sequence to enclose the text      
         super.setText(SVStyle.internationalizeText(text, true, false));
      }
   }
   
   /**
    * Sets the tool tip text of the label, internationalized as HTML.   
    */
   public void setToolTipText(String text) {
      // if the string is in HTML we want it not enclosed in HTML tags
      if((text!=null) && (text.length()>6) && (text.substring(0,6).equals("<HTML>"))) {
         // if the user wrote an HTML component all by itself - we dont need to enclose it with it
         super.setToolTipText(SVStyle.internationalizeText(text, false, false));
      } else if (text==null) {
         // Unlike setText, tool tips ignore useHTMLText and are always internationalized. null
         // removes the tool tip.
         super.setToolTipText(null);
      } else {
         // assume the text is not HTML -> construct HTML sequence to enclose the text              
         super.setToolTipText(SVStyle.internationalizeText(text, true, false));
      }
      
   }
   
   
}
