/*
 * Radio button drawn from five image faces (up, pressed, rollover, disabled and selected), with
 * its label painted by hand beside the icon. The constructors either take five image ids or pick a
 * row of stanardButtonLookFaces, then set text and font before continueConstruction.
 * continueConstruction sizes the button from that text and icon and sets up the focus border.
 * setImages resolves the ids through ImageUtilities and installs them as the button's Swing icons.
 * paintComponent draws the stored text after the superclass has painted the icon.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class SV4StateRadioButton
   extends JRadioButton
   implements FocusListener
   {
   /**
    * Column indexes into each row of stanardButtonLookFaces, in the same order the faces are
    * passed to setImages.
    */
   public static final int  UP               = 0;
   public static final int  DOWN             = 1;
   public static final int  ROLLOVER         = 2;
   public static final int  DISABLED         = 3;
   public static final int  SELECTED         = 4;
   
   /**
    * Row indexes into stanardButtonLookFaces. BUTTON_NON_STANDARD marks buttons built from
    * explicit image ids and is not a valid row.
    */
   public static final int BUTTON_NON_STANDARD    = -1;
   public static final int BUTTON_RADIO_DEVICES   = 0;
   public static final int BUTTON_RADIO_PEOPLE    = 1;
   
   /**
    * Each row holds the five image ids of one standard look, ordered UP, DOWN, ROLLOVER, DISABLED,
    * SELECTED.
    */
   public static final int[][] stanardButtonLookFaces =
                  { { ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_UP,
                      ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_DOWN,
                      ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_ROLLOVER,
                      ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_DISABLED,
                      ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_SELECTED },
                    { ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_UP,
                      ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_DOWN,
                      ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_ROLLOVER,
                      ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_DISABLED,
                      ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_SELECTED }
                  };
    
private int standardButtonLook;

/**
 * Label drawn in paintComponent. The constructors never call setText, so the superclass paints no
 * label of its own.
 */
private String     text;
/**
 * The ids are kept next to their resolved icons so the copy constructor can rebuild the icons
 * through setImages.
 */
private int             upImageId;
private int             downImageId;
private int             rolloverImageId;
private int             disabledImageId;
private int             selectedImageId;
private ImageIcon       upImageIcon;
private ImageIcon       downImageIcon;
private ImageIcon       rolloverImageIcon;
private ImageIcon       disabledImageIcon;
private ImageIcon       selectedImageIcon;
/**
 * When true, focusGained swaps in a blue line border. continueConstruction starts it as false.
 */
private boolean         showFocus;
     
	
/**
 * No images and empty text, so continueConstruction gives a preferred width of 0 + 0 and keeps the
 * superclass's preferred height.
 */
public SV4StateRadioButton()
   {
   super();
   this.setIcon( null );
   this.text = "";
   this.standardButtonLook = BUTTON_NON_STANDARD;
   upImageId = -1;
   downImageId = -1;
   rolloverImageId = -1;
   disabledImageId = -1;
   this.selectedImageId = -1;
   this.upImageIcon = null;
               
   this.downImageIcon = null;
   this.rolloverImageIcon  = null;
   this.disabledImageIcon  = null;
   this.selectedImageIcon  = null;
   
   continueConstruction();
   }

/**
 * Copies the look, the image ids and the text of source; the icons are looked up again from the
 * ids through setImages.
 */
public SV4StateRadioButton( final SV4StateRadioButton source )
   {
   super();
   this.standardButtonLook = source.standardButtonLook;
   this.setImages( source.upImageId, source.downImageId, source.rolloverImageId, source.disabledImageId, source.selectedImageId );
   this.text = source.text;
   continueConstruction();
   }

public SV4StateRadioButton( final SVNonConstantString string,
                           final int fontID,
                           final int newUpImageId, final int newDownImageId,
                           final int newRolloverImageId, final int newDisabledImageId,
                           final int newSelectedImageId )
   {
   super();
   this.standardButtonLook = BUTTON_NON_STANDARD;
   this.setImages( newUpImageId, newDownImageId,
                   newRolloverImageId, newDisabledImageId,
                   newSelectedImageId ); 
   this.text = string.getString();
   this.setFont( SVStyle.getFont( fontID ) );
   // Must come last: it measures text in the font set just above, so running it earlier would size
   // the button for the wrong text and font.
   continueConstruction();
   }

public SV4StateRadioButton( final SVStringID stringID, final int fontID,
                            final int newUpImageId, final int newDownImageId,
                            final int newRolloverImageId, final int newDisabledImageId,
                            final int newSelectedImageId )
   {
   super();
   this.standardButtonLook = BUTTON_NON_STANDARD;
   this.setImages( newUpImageId, newDownImageId, newRolloverImageId, newDisabledImageId, newSelectedImageId );
   this.text = UIStrings.getString( stringID ).getString();
   this.setFont( SVStyle.getFont( fontID ) );
   
   continueConstruction();
   }

/**
 * standardButtonLook must be BUTTON_RADIO_DEVICES or BUTTON_RADIO_PEOPLE. Any other value,
 * BUTTON_NON_STANDARD included, falls outside the table and throws ArrayIndexOutOfBoundsException.
 */
public SV4StateRadioButton( final SVStringID stringID,
                            final int fontID,
                            final int standardButtonLook )
   {
   super();
   this.setImages( stanardButtonLookFaces[standardButtonLook][UP],
                   stanardButtonLookFaces[standardButtonLook][DOWN],
                   stanardButtonLookFaces[standardButtonLook][ROLLOVER],
                   stanardButtonLookFaces[standardButtonLook][DISABLED],
                   stanardButtonLookFaces[standardButtonLook][SELECTED] ); 
   this.text = UIStrings.getString( stringID ).getString();
   this.setFont( SVStyle.getFont( fontID ) );
   continueConstruction();
   }

/**
 * Same as the three-argument look constructor. It then adds the listener and adds the finished
 * button to parent, skipping either one when it is null.
 */
public SV4StateRadioButton( final SVStringID stringID,
                            final int fontID,
                            final int standardButtonLook,
                            final Container parent,
                            final ActionListener actionListener )
   {
   super();
   this.setImages( stanardButtonLookFaces[standardButtonLook][UP],
                   stanardButtonLookFaces[standardButtonLook][DOWN],
                   stanardButtonLookFaces[standardButtonLook][ROLLOVER],
                   stanardButtonLookFaces[standardButtonLook][DISABLED],
                   stanardButtonLookFaces[standardButtonLook][SELECTED] ); 
   this.text = UIStrings.getString( stringID ).getString();
   this.setFont( SVStyle.getFont( fontID ) );
   continueConstruction();
   
   if( actionListener != null )
      {
      addActionListener( actionListener );
      }
   if( parent != null )
      {
      parent.add( this );
      }
   }

@Override
  public void paintComponent( final Graphics g )
   {
   // The superclass paints the icon only, since the content area is not filled and no label is
   // set; the text is then drawn at x equal to the up icon's width.
   super.paintComponent(g);
   final Font buttonFont = this.getFont();
   if( buttonFont != null )
     {
     g.setFont( getFont() );
     }
   // Disabled buttons draw their text in gray. Otherwise the text uses whatever colour the
   // Graphics holds after the superclass has painted.
   if( !isEnabled() )
      { // disabled kleur
      g.setColor( Color.gray );
      }
	//TODO: make font baseline immune
   int stringHeight = g.getFontMetrics().getHeight();
   int stringBaseline = g.getFontMetrics().getDescent();
   int buttonHeight = getHeight();
   int iconWidth = this.getUpImageIcon() == null ? 0 : this.getUpImageIcon().getIconWidth();
   int textLeftBound = iconWidth;
   // Worked example: height 20, font height 14 and descent 3 give a bottom bound of 10 + 7 = 17
   // and a baseline at 14, so the text box is centred on the button's middle.
   int textBottomBound = (int)( (float)buttonHeight/2 + (float)stringHeight/2 );
   g.drawString( text, textLeftBound, textBottomBound-stringBaseline );
   }

/**
 * Every call looks the icons up again from the ids and sets all five Swing icon properties. The
 * ids are stored so that the copy constructor can replay them.
 */
public void setImages( final int newUpImageId, final int newDownImageId,
                       final int newRolloverImageId, final int newDisabledImageId,
                       final int newSelectedImageId )
   {
   this.upImageId  =  newUpImageId;
   this.downImageId  =  newDownImageId;
   this.rolloverImageId  = newRolloverImageId;
   this.disabledImageId  = newDisabledImageId;
   this.selectedImageId = newSelectedImageId;
   
   this.upImageIcon = ImageUtilities.getImageIcon( upImageId );
   this.downImageIcon = ImageUtilities.getImageIcon( downImageId );
   this.rolloverImageIcon  = ImageUtilities.getImageIcon( rolloverImageId );
   this.disabledImageIcon  = ImageUtilities.getImageIcon( disabledImageId );
   this.selectedImageIcon  = ImageUtilities.getImageIcon( selectedImageId );
   
   this.setIcon( upImageIcon);
   this.setPressedIcon(  downImageIcon );
   this.setRolloverIcon( rolloverImageIcon );
   this.setDisabledIcon( disabledImageIcon );
   this.setSelectedIcon( selectedImageIcon );
   }

/**
 * Sets the preferred width to text width plus up icon width and keeps the superclass's preferred
 * height. The 1-pixel empty border matches the 1-pixel focus line border, so gaining focus does
 * not change the insets. Content fill and focus painting are turned off, so only the images and
 * the hand-drawn text show.
 */
private void continueConstruction()
   {
   int stringWidth = getFontMetrics( getFont() ).stringWidth( text );
   int iconWidth = getUpImageIcon() == null ? 0 : getUpImageIcon().getIconWidth();
   this.setPreferredSize( new Dimension(stringWidth+iconWidth, (int)this.getPreferredSize().getHeight() ) );
   this.addFocusListener( this );
   this.setShowFocus( false ); // default niet
   this.setBorder( BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) );
   this.setContentAreaFilled( false );
   this.setFocusPainted( false );
   }

public void setShowFocus( final boolean newShowFocusState )
   {
   showFocus = newShowFocusState;
   }

// -- FocusListener
public void focusGained( final FocusEvent e )
   {
   // With showFocus false the border is left as it is, so focus is not shown at all.
   if( showFocus )
      {
      this.setBorder( BorderFactory.createLineBorder( Color.blue, 1) );
      }
   }

public void focusLost( final FocusEvent e )
       { 
       // Always restores the 1-pixel empty border, whether or not a line border was set.
       this.setBorder( BorderFactory.createEmptyBorder( 1, 1, 1, 1) );
       }

/**
 * Used for the text offset in paintComponent and the width in continueConstruction; a null icon
 * counts as zero width.
 */
public ImageIcon getUpImageIcon()
   {
   return upImageIcon;
   }

    }
