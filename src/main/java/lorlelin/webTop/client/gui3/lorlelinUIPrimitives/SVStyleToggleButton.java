package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JToggleButton;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

//**************************************************************
// A CLASS USING THE LORLELIN STYLE TOGGLE BUTTON.
//**************************************************************

public class SVStyleToggleButton extends JToggleButton
{
  /**
   * Off after setup; only setAntialias turns it on.
   */
  private boolean      antialias;

  //***********************
  // CONSTRUCTOR
  //***********************

  /** Construct a toggle button with specified text, font and foreground color */
  public SVStyleToggleButton( SVStringID stringIDIn, int fontIDIn, int foregroundColorIDIn, int iconIDIn, boolean selectedIn )
  {
    setSelected(  selectedIn );
    setForeground( SVStyle.getColor  ( foregroundColorIDIn ));
    // The icon is set before setup, so it is in place when the text and font are applied.
    setIcon ( ImageUtilities.getImageIcon( iconIDIn ));
    setup        ( fontIDIn, stringIDIn );
  }

  /** Construct a toggle button with specified text, font and selection state */
  public SVStyleToggleButton( SVStringID stringIDIn, int fontIDIn, boolean selectedIn )
  {
    setSelected(  selectedIn );
    setup        ( fontIDIn, stringIDIn );
  }

   /** Construct a toggle button with specified text and font */
  public SVStyleToggleButton( SVStringID stringIDIn, int fontIDIn )
  {
    setup        ( fontIDIn, stringIDIn );
  }

   /** Construct a toggle button with specified text, font and icon */
  public SVStyleToggleButton( SVStringID stringIDIn, int fontIDIn, int iconIDIn )
  {
    setIcon ( ImageUtilities.getImageIcon( iconIDIn ));
    setup        ( fontIDIn, stringIDIn );
  }
  
  //*************************************
  // HELPER METHOD TO SETUP
  //*************************************

  /** Set up stuff from the constructor   */
  private void setup( int fontIDIn, SVStringID stringIDIn )
  {
    antialias     = false;
    setFont       ( SVStyle.getFont( fontIDIn ));
    setText       ( UIStrings.getString( stringIDIn ).toString());
    setOpaque     (  false );
  }

  //**************************
  // PUBLIC INTERFACE 
  //**************************
  public void setAntialias( boolean antialiasIn )  { antialias = antialiasIn;  }

  //*****************
  // Paint Component
  //*****************

  /** Paint this button somehow... */
  public void paint( Graphics g )
  {
    // paint is wrapped, not paintComponent, so the hint also covers the border and children,
    // unlike the radio button.
    Graphics2D g2D = (Graphics2D)g;

    // Store the current anti-aliasing rendering hint for this component
    Object antialiasingPreviousState = g2D.getRenderingHint( RenderingHints.KEY_ANTIALIASING );

    // Turn on anti-aliasing for text
    if ( antialias )
    {
      g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    }

    // Call the superclass's method to paint ourselves
    super.paint( g );

    // Turn off anti-aliasing
    if ( antialias )
    {      
      g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
    }
    // Set anti-aliasing back to whatever it was before
    g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState );
  } 

  /**
   * Upper-case "<HTML>" prefix longer than 6 characters takes the first branch; other text the
   * last; null is passed through.
   */
  public void setText(String text)
  {
    if(text != null && text.length() > 6 && text.substring(0,6).equals("<HTML>"))
      super.setText(SVStyle.internationalizeText(text, false, false));
    else if(text == null)
        super.setText(null);
      else
        super.setText(SVStyle.internationalizeText(text, true, false));
  }

  /**
   * Same prefix and null rules as setText.
   */
  public void setToolTipText(String text)
  {
    if(text != null && text.length() > 6 && text.substring(0,6).equals("<HTML>"))
      super.setToolTipText(SVStyle.internationalizeText(text, false, false));
    else if(text == null)
        super.setToolTipText(null);
      else
        super.setToolTipText(SVStyle.internationalizeText(text, true, false));
  }
}
