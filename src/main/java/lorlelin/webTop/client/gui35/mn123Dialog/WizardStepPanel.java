/*
 * Draws one numbered step of the wizard's instruction column: a step-number image with the
 * instruction text laid over it in the same grid cell, a two-tone rule below, and for step one a
 * matching rule above as well. Whether the step is active picks both the number image and the text
 * colour. setupPanel builds every child from the stored step id and string id, and setHilight
 * clears and rebuilds them to switch state, so any child added from outside would be lost on the
 * next highlight change.
 */
package lorlelin.webTop.client.gui35.mn123Dialog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class WizardStepPanel extends JPanel
{

    public static final int         STEP_ONE                 = 1;
    public static final int         STEP_TWO                 = 2;
    public static final int         STEP_THREE               = 3;

    private JLabel                  numberGraphic;
    private SVHTMLTextPane        instructionText;

    private int                     panelID;
    private SVStringID              stringID;
    
    /**
     * Field initialisers run after the super call, so this casts the GridBagLayout handed to super
     * in the constructor; every setConstraints call below relies on it.
     */
    private GridBagLayout           layout                   = (GridBagLayout)getLayout();

    public WizardStepPanel(int panelIDIn, SVStringID stringIDIn, boolean active)
    {
        super( new GridBagLayout() );
        setBackground(Color.lightGray);
        panelID = panelIDIn;
        stringID = stringIDIn;

        setupPanel(panelID, stringID, active);
        return;

    }

    /**
     * Builds from the panelID and stringID fields, so those must be set first, as both the
     * constructor and setHilight ensure.
     */
    private void setupPanel(int panelIDIn, SVStringID stringIDIn, boolean active)
    {

        numberGraphic = new JLabel();
        numberGraphic.setVerticalAlignment(SwingConstants.TOP);
        instructionText = new SVHTMLTextPane();

        if (active)
        {
            instructionText.setFont(SVStyle.getFont(SVStyle.FONT_MN35_123_WIZARD_STEPS), SVStyle.COLOR_35_WIZARD_STEP_HILIGHT);
        }
        else
        {
            instructionText.setFont(SVStyle.getFont(SVStyle.FONT_MN35_123_WIZARD_STEPS), SVStyle.COLOR_35_WIZARD_STEP_HILIGHT_FADED);
        }
        // Needs instructionText to exist already, since setText writes into it.
        setText(stringID);

        switch (panelID)
        {
            case STEP_ONE:
                if (active)
                {
                    numberGraphic.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_PICTURE_STEP_NUMBER_1_ACTIVE));
                }
                else
                {
                    numberGraphic.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_PICTURE_STEP_NUMBER_1_INACTIVE));
                }
                break;

            case STEP_TWO:
                if (active)
                {
                    numberGraphic.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_PICTURE_STEP_NUMBER_2_ACTIVE));
                }
                else
                {
                    numberGraphic.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_PICTURE_STEP_NUMBER_2_INACTIVE));
                }
                break;

                
            case STEP_THREE:
                if (active)
                {
                    numberGraphic.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_PICTURE_STEP_NUMBER_3_ACTIVE));
                }
                else
                {
                    numberGraphic.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_PICTURE_STEP_NUMBER_3_INACTIVE));
                }
                break;
                
            // Any id other than 1 to 3 gets a blank medium icon instead of a step number.
            default:
                numberGraphic.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_BLANK_MEDIUM));
                break;
        }
        numberGraphic.setOpaque(false);
        numberGraphic.setHorizontalAlignment(SwingConstants.LEFT);

        

        instructionText.setEditable(false);
        instructionText.setOpaque(false);
        add(instructionText);
        add(numberGraphic);

        // Two-tone separator line above the first step only
        if (panelID == STEP_ONE)
        {
            JPanel topSeparator = new JPanel();
            topSeparator.setPreferredSize(new Dimension(1000, 2));
            topSeparator.setMaximumSize(new Dimension(1000, 2));
            topSeparator.setMinimumSize(new Dimension(1000, 2));
            topSeparator.setOpaque(false);
            topSeparator.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x5098D3)), BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x185991))));
            add(topSeparator);
            
            // Row 0 is used only by step one; other steps start at row 1, so the 10-pixel top gap
            // and upper rule appear only above the first step.
            layout.setConstraints(topSeparator, new GridBagConstraints(0, 0, 1, 1, 100, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
            
        }
        
        // Text and number graphic share the same cell; the text is inset past the graphic
        layout.setConstraints(instructionText, new GridBagConstraints(0, 1, 1, 1, 100, 100, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(14, 27, 0, 0), 0, 0));
        // Same cell (0,1) as the text; the text's 27-pixel left inset keeps it clear of the number
        // image, which sits 6 pixels lower (top inset 20 against 14).
        layout.setConstraints(numberGraphic, new GridBagConstraints(0, 1, 1, 1, 100, 100, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(20, 0, 0, 0), 0, 0));

        //Bottom Separator
        JPanel separator = new JPanel();
        separator.setPreferredSize(new Dimension(1000, 2));
        separator.setMaximumSize(new Dimension(1000, 2));
        separator.setMinimumSize(new Dimension(1000, 2));
        separator.setOpaque(false);
        // Within the 2-pixel height, the inner border paints the top pixel in 0x185991 and the
        // outer border paints the bottom pixel in 0x5098D3.
        separator.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0x5098D3)), BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x185991))));
        add(separator);
        layout.setConstraints(separator, new GridBagConstraints(0, 2, 1, 1, 100, 0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        setOpaque(false);

        int preferredHeight = (int)getPreferredSize().getHeight();
        // Preferred, minimum and maximum are all 140 by 95, so every step panel takes the same
        // space whatever the text length.
        setPreferredSize( new Dimension( 140, 95 ) ) ;
        setMinimumSize( new Dimension( 140, 95) ) ;
        setMaximumSize( new Dimension( 140, 95) ) ;
        return;
    }

    public void setHilight(boolean hilight)
    {
        // Removes every child first, because setupPanel adds fresh components each time and would
        // otherwise stack duplicates.
        removeAll();
        setupPanel( panelID, stringID, hilight );        
        return;
    }  
    
    public void setText( SVStringID textID ) {
    	// Looks the id up in UIStrings and shows that text; only callable after setupPanel has
    	// created instructionText.
    	instructionText.setText(UIStrings.getString(textID).toString());
    }
}
