package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

//**************************************************************
// A CLASS USING THE LORLELIN STYLE RADIO BUTTON.
//**************************************************************

public class SVStyleRadioButton extends JRadioButton
{
  /**
   * Only changes what paint does when set before a repaint; setup resets it to false.
   */
  private         boolean      antialias;
  private         boolean      border = false;


  /**
   * Keeps the dashed focus rectangle in step with keyboard focus: the flag is set on focus gained,
   * cleared on focus lost, and read in paintComponent.
   */
  public class FocusState extends FocusAdapter
  {
    SVStyleRadioButton radiobutton;
  
    public FocusState(SVStyleRadioButton aRadioButton) 
    {
      radiobutton = aRadioButton;
    }

    public void focusGained(FocusEvent e) {
      radiobutton.setPaintBorder(true);
    }

    public void focusLost(FocusEvent e) {
      radiobutton.setPaintBorder(false);
    }
  }
  
  //***********************
  // CONSTRUCTOR
  //***********************

  /** Construct a radio button with specified text, font and foregronud color */
  public SVStyleRadioButton( ButtonGroup groupIn, SVStringID stringIDIn, int fontIDIn, int foregroundColorIDIn, boolean selectedIn )
  {
    setSelected(  selectedIn );
    setForeground( SVStyle.getColor  ( foregroundColorIDIn ));
    setup        ( fontIDIn, stringIDIn, groupIn );
  }
   
  /** Construct a radio button with specified text, font and selection state */
  public SVStyleRadioButton( ButtonGroup groupIn, SVStringID stringIDIn, int fontIDIn, boolean selectedIn )
  {
    setSelected(  selectedIn );
    setup        ( fontIDIn, stringIDIn, groupIn );
  }
  
  /** Construct a radio button with specified text and font */
  public SVStyleRadioButton( ButtonGroup groupIn, SVStringID stringIDIn, int fontIDIn )
  {
    setup        ( fontIDIn, stringIDIn, groupIn );
  }

   /** Update UI to be SVStyleRadioButtonUI instance */
  public void updateUI()
  {
    // The custom UI is set after the look-and-feel one, so a look-and-feel change keeps
    // SVStyleRadioButtonUI.
    super.updateUI();
    setUI( new SVStyleRadioButtonUI() );
  }

  //*************************************
  // HELPER METHOD TO SETUP
  //*************************************

  /** Set up stuff from the constructor   */
  private void setup( int fontIDIn, SVStringID stringIDIn, ButtonGroup groupIn )
  {
    antialias     = false;
    setRolloverEnabled( true );
    setUI         ( new SVStyleRadioButtonUI() );
    setIconTextGap  ( 15 );
    setFont       ( SVStyle.getFont( fontIDIn ));
    setText       ( UIStrings.getString( stringIDIn ).toString());
    // groupIn must not be null. A button selected before this call becomes the group's selection
    // only if the group has none yet; otherwise ButtonGroup deselects it.
    groupIn.add(this);
    // Setting it to opaque gives it it's own drawn background
    setOpaque     (  false );
    addFocusListener(new FocusState(this)); 

  }

  //**************************
  // PUBLIC INTERFACE 
  //**************************

  public void setAntialias( boolean antialiasIn )  { antialias = antialiasIn;  }

  //*****************
  // Paint Component
  //*****************

  /** Paint this radio button somehow... */
  public void paintComponent( Graphics g )
  {
    Graphics2D g2D = (Graphics2D)g;

    // Store the current anti-aliasing rendering hint for this component
    Object antialiasingPreviousState = g2D.getRenderingHint( RenderingHints.KEY_ANTIALIASING );

    // Turn on anti-aliasing for text
    if ( antialias )
    {
      g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
    }

    // Call the superclass's method to paint ourselves
    super.paintComponent( g );

    // Turn off anti-aliasing
    if ( antialias )
    {      
      g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
    }
    // Set anti-aliasing back to whatever it was before
    g2D.setRenderingHint( RenderingHints.KEY_ANTIALIASING, antialiasingPreviousState );
    
    // Needs a parent, since the colour is taken from the parent's background.
    if ( border )
    {
      g2D.setColor( SVStyle.getComplementaryColor(this.getParent().getBackground()));
      // One pixel drawn, one skipped, giving a dotted outline.
      float[] dashPatern = {1.0f,1.0f};
      g2D.setStroke(new BasicStroke(1.0f,BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND, 0 ,dashPatern,1.0f));
      // Width and height less one keep the right and bottom edges inside the bounds; a 100x20
      // button draws from (0,0) to (99,19).
      g2D.drawRect(0,0,this.getWidth()-1,this.getHeight()-1);
    }
  } 

  /**
   * Only text starting with upper-case "<HTML>" and longer than 6 characters takes the first
   * branch; "<html>..." or exactly "<HTML>" take the last one. Null is passed through unchanged.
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
   * Same rules as setText: upper-case "<HTML>" prefix and more than 6 characters, null passed
   * through.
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
  
  public void setPaintBorder(boolean aValue) 
  {
    border = aValue;
  }  

}
