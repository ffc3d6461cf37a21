/*
 * Renders one clickable item as a transparent panel with an icon label above an HTML text pane,
 * laid out in a single GridBag column. The parent ThingsToDoPanel gets mouse events through
 * listeners added to the panel and the text pane. setState swaps the icon image and text color
 * among three image IDs and three colors. The label text comes from the stored string ID.
 */
package lorlelin.webTop.client.gui3.h;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class ThingsToDoButton extends JPanel {
	
	public static final int STATE_NORMAL = 1;
	public static final int STATE_ROLLOVER = 2;
	public static final int STATE_DISABLED = 3;
	
	private SVStyleLabel graphic;
	private SVHTMLTextPane textPane;
	
	/**
	 * Field initializers run after the super call, so getLayout already returns the GridBagLayout
	 * passed to super and the cast succeeds.
	 */
	private GridBagLayout mainPanelLayout = (GridBagLayout) getLayout();
	
	private int imageIDNormal;
	private int imageIDRollover;
	private int imageIDDisabled;
	
	private SVStringID stringID;
	
	/**
	 * Starts as STATE_NORMAL without calling setState; the constructor sets the normal icon and
	 * normal text color directly to match.
	 */
	private int currentState = STATE_NORMAL;
	
	public ThingsToDoButton (ThingsToDoPanel parentIn, int imageIDNormalIn, int imageIDRolloverIn, int imageIDDisabledIn, SVStringID stringIDIn) {
		
		super(new GridBagLayout());
		
		imageIDNormal = imageIDNormalIn;
		imageIDRollover = imageIDRolloverIn;
		imageIDDisabled = imageIDDisabledIn;
		
		stringID = stringIDIn;
		
		setOpaque(false);
		
	    graphic = new SVStyleLabel(imageIDNormal, UIStrings.STRING_EMPTY, SVStyle.FONT_THINGS_TO_DO_GRID);
	    graphic.setForeground(SVStyle.getColor(SVStyle.COLOR_35_THINGS_TO_DO_GRID_TEXT));	
	    
	    // The icon label gets no listener of its own, so its clicks reach the parent only through
	    // this panel-level registration.
	    addMouseListener(parentIn);
	    
	    graphic.setCursor(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getCursor(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_HAND_POINTER));
	     
	    graphic.setHorizontalAlignment(SwingConstants.CENTER);
	    
	    textPane = new SVHTMLTextPane();
	    textPane.setFont(SVStyle.getFont(SVStyle.FONT_TAB_INFORMATION_AREA), SVStyle.COLOR_35_THINGS_TO_DO_GRID_TEXT);
        textPane.setEditable(false);

        textPane.setOpaque(false);
        textPane.setFocusable(false);
        textPane.setText(UIStrings.getString(stringID).toString());
        textPane.setCursor(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getCursor(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_HAND_POINTER));
        textPane.addMouseListener(parentIn);
        textPane.setBorder(null);
        
        add(graphic);
	    add(textPane);
	    
		// Icon sits in row 0 at its natural size, anchored north.
		mainPanelLayout.setConstraints(
				   graphic,
				   new GridBagConstraints(
				   0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, 
				   GridBagConstraints.NONE, 
				   new Insets(0, 0, 0, 0), 0, 0));
		
		// Text sits in row 1 and fills its cell. Both weights are 0, so neither component is given
		// extra space when the panel grows.
		mainPanelLayout.setConstraints(
			 	  textPane,
				  new GridBagConstraints(
				  0, 1, 1, 1, 0, 0, GridBagConstraints.NORTH, 
				  GridBagConstraints.BOTH, 
				  new Insets(0, 0, 0, 0), 0, 0));
		
	    graphic.setBorder(null);
	    
	    setBorder(null);
	    graphic.setIconTextGap(0);
	}
	
	public void setState(int newState) {
		
		// Any value is stored, but a value outside the three constants leaves the icon and color
		// unchanged.
		currentState = newState;
		
		switch (newState) {
		
		case (STATE_NORMAL) : {
			
			graphic.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(imageIDNormal));
			
			textPane.setFont(SVStyle.getFont(SVStyle.FONT_TAB_INFORMATION_AREA), SVStyle.COLOR_35_THINGS_TO_DO_GRID_TEXT);
			
			break;
		}
		case (STATE_ROLLOVER) : {
			
			graphic.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(imageIDRollover));
			
			textPane.setFont(SVStyle.getFont(SVStyle.FONT_TAB_INFORMATION_AREA), SVStyle.COLOR_35_TAB_INFORMATION_PANEL_TEXT_ROLLOVER);
			
			break;
		}
		case (STATE_DISABLED) : {
			
			graphic.setIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(imageIDDisabled));
			
			textPane.setFont(SVStyle.getFont(SVStyle.FONT_TAB_INFORMATION_AREA), SVStyle.COLOR_35_TAB_INFORMATION_PANEL_TEXT_DISABLED);
			
			break;
		}
		}
		
		// Resets the text after every state change, using the same string ID as the constructor.
		textPane.setText(UIStrings.getString(stringID).toString());
	}
	
	public int getState() {
		
		return currentState;
	}
}
