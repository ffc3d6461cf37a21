/*
 * Lays out buttons in a GridBagLayout panel, either as one row or as two rows of two. Each public
 * constructor packs its buttons into arrays and hands them to init. For a single row it passes
 * null as the top row, so that row always lands in grid row 1. Column 0 gets weight 1.0 but holds
 * no button, which leaves room ahead of the buttons.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lorlelin.ui.support.GridBagUtil;

public class ButtonPanel extends JPanel
   {
   /**
    * buttonSpacing becomes the left inset of every button after the first. The 0 passed as
    * vertical spacing has no effect, because no top row is laid out.
    */
   public ButtonPanel( final JComponent button1, final JComponent button2, final int buttonSpacing )
      {
      final JComponent[] buttons = { button1, button2 };
      init( null, buttons, buttonSpacing, 0 );
      }
   
   public ButtonPanel( final JComponent button1, final JComponent button2, final JComponent button3, final int buttonSpacing )
      {
      final JComponent[] buttons = { button1, button2, button3 };
      init( null, buttons, buttonSpacing, 0 );
      }
   
   public ButtonPanel( final JComponent button1, final JComponent button2,
                       final JComponent button3, final JComponent button4,
                       final int buttonSpacing )
      {
      final JComponent[] buttons = { button1, button2, button3, button4 };
      init( null, buttons, buttonSpacing, 0 );
      }
   
   public ButtonPanel( final JComponent button1, final JComponent button2,
                       final JComponent button3, final JComponent button4,
                       final JComponent button5,
                       final int buttonSpacing )
      {
      final JComponent[] buttons = { button1, button2, button3, button4, button5 };
      init( null, buttons, buttonSpacing, 0 );
      }
   
   public ButtonPanel( final JComponent button1, final JComponent button2,
                       final JComponent button3, final JComponent button4,
                       final JComponent button5, final JComponent button6,
                       final int buttonSpacing )
      {
      final JComponent[] buttons = { button1, button2, button3, button4, button5, button6 };
      init( null, buttons, buttonSpacing, 0 );
      }
   
   /**
    * Two-by-two grid: the first two arguments form the top row and the next two the bottom row,
    * and buttonSpacingY is left below each top-row button.
    */
   public ButtonPanel( final JComponent button1Row1, final JComponent button2Row1,
                       final JComponent button1Row2, final JComponent button2Row2,
                       final int buttonSpacingX, final int buttonSpacingY )
      {
      final JComponent[] buttonsRow1 = { button1Row1, button2Row1 };
      final JComponent[] buttonsRow2 = { button1Row2, button2Row2 };
      init( buttonsRow1, buttonsRow2, buttonSpacingX, buttonSpacingY );
      }
   
   /**
    * buttonsRow1 may be null, in which case the top row is skipped. buttonsRow2 is read without a
    * null check. Buttons start at column 1, so column 0 stays empty for the spare space.
    */
   private void init( final JComponent[] buttonsRow1, final JComponent[] buttonsRow2,
                      final int buttonSpacingX, final int buttonSpacingY )
      {
      setLayout( new GridBagLayout() );
      // One constraints object is reused for every button, and its insets are rewritten before
      // each add.
      GridBagConstraints gbc = GridBagUtil.getInsetConstraints( 0, 0, 0, 0 );
     
      // Wat ruimte aan het begin.
      GridBagUtil.setColumnWeight( this, 0, 1.0 );
      // De knoppenrijen
      if( buttonsRow1 != null )
         { // De eerste rij begint v/s bij 1.
         // Example with three buttons and spacing 5: they go to columns 1, 2 and 3 with left
         // insets 0, 5 and 5.
         for( int indexX = 0; indexX < buttonsRow1.length; indexX++ )
            {
            final JComponent button = buttonsRow1[indexX];
            gbc.insets.left   = indexX == 0 ? 0 : buttonSpacingX;
            gbc.insets.bottom = buttonSpacingY;
            // A null entry adds nothing but still uses up its column, so the buttons after it keep
            // their positions.
            if( button != null )
               { // Er kan ook een 'gat' zitten.
               GridBagUtil.addComponent( button, this, gbc, indexX + 1, 0, 1, 1);
               }
            }
         }
      // De onderste of enige rij.
      for( int indexX = 0; indexX < buttonsRow2.length; indexX++ )
         {
         final JComponent button = buttonsRow2[indexX];
         gbc.insets.left   = indexX == 0 ? 0 : buttonSpacingX;
         // The bottom inset is reset to 0 because the top-row loop may have set it to
         // buttonSpacingY on the shared constraints.
         gbc.insets.bottom = 0;
         if( button != null )
            {
            GridBagUtil.addComponent( button, this, gbc, indexX + 1, 1,  1, 1 );
            }
         }
      }
   } // ButtonPanel
