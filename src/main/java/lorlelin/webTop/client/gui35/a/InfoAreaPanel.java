package lorlelin.webTop.client.gui35.a;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class InfoAreaPanel extends JPanel implements HyperlinkListener {

	// MAIN PANEL UI ELEMENTS /////////////////////////////////////////////////////////

	private JPanel topicPanel;
	private SVStyleLabel topicLabel;
	private SVHTMLTextPane textPane;
	/**
	 * Field initializers run after super(...), so this cast sees the GridBagLayout passed to the
	 * constructor.
	 */
	private GridBagLayout mainPanelLayout = (GridBagLayout)getLayout();
	private JLabel edgeTop;
	private JLabel edgeBottom;
	private SVRoundedGradientImagePanel backgroundPanel;
	

	/** Default constructor.
	 */
	public InfoAreaPanel() { 

		// use gridbaglayout for main panel.
		super(new GridBagLayout());

		// ui
		setupMainPanel();
	}





	private void setupMainPanel() {
		setOpaque(false);

		backgroundPanel = new SVRoundedGradientImagePanel(null);
		backgroundPanel.setGradient(1, 
								    SVStyle.COLOR_35_TAB_INFORMATION_PANEL_GRADIENT_TOP, 
								    5, 
								    SVStyle.COLOR_35_TAB_INFORMATION_PANEL_GRADIENT_BOTTOM);
		backgroundPanel.setWatermark(ImageUtilities.IMAGE_PICTURE_INFO_AREA_WATERMARK, 5);
		
		edgeTop = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_INFO_AREA_EDGE_TOP));
		edgeTop.setOpaque(false);
		
		topicPanel = setupTopicPanel();
		textPane = setupTextArea();
		
		edgeBottom = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_INFO_AREA_EDGE_BOTTOM));
		
		add(edgeTop);
		add(textPane);
		add(edgeBottom);
		add(topicPanel);
		// Added last so it paints beneath the topic panel and text pane, which share its grid
		// cells.
		add(backgroundPanel);
		
		// Spans rows 1 and 2 (gridy 1, height 2), the same cells as the topic panel and text pane,
		// so it sits behind both.
		mainPanelLayout.setConstraints(backgroundPanel, new GridBagConstraints(0, 1, 1, 2, 100, 100, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0) );
		mainPanelLayout.setConstraints(edgeTop, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0) );
		mainPanelLayout.setConstraints(topicPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,14,5,10), 0, 0) );
		mainPanelLayout.setConstraints(textPane, new GridBagConstraints(0, 2, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,14,0,10), 0, 0) );
		mainPanelLayout.setConstraints(edgeBottom, new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0) );
		
		// Minimum, maximum and preferred sizes are equal so that layouts honouring them keep the
		// panel at exactly 190 wide.
		this.setMinimumSize(new Dimension(190,1200));
		this.setMaximumSize(new Dimension(190,1200));
		this.setPreferredSize(new Dimension(190,1200));
	}
	
	/** Sets up the area near the top
	 *	of the panel showing the current topic
	 */
	private JPanel setupTopicPanel() {
		final GridBagLayout newPanelLayout = new GridBagLayout();
		final JPanel newPanel = new JPanel(newPanelLayout);
		newPanel.setOpaque(false);
		
		// Initial topic shown until setTopic is called.
		topicLabel = new SVStyleLabel(ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_PARKING, UIStrings.STRING_THINGS_TO_DO_GRID_PARKING, SVStyle.FONT_BUTTON_STANDARD);
		topicLabel.setForeground(SVStyle.getColor(SVStyle.COLOR_35_TAB_INFORMATION_PANEL_TEXT_NORMAL));
		newPanel.add(topicLabel);
		
		newPanelLayout.setConstraints(topicLabel, new GridBagConstraints(0, 0, 1, 1, 100, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		
		return newPanel;
	}

	/** Sets up the HTML text area showing
	 *	the information text
	 */
	private SVHTMLTextPane setupTextArea() {
		final SVHTMLTextPane newTextPane = new SVHTMLTextPane();
		newTextPane.setFont(SVStyle.getFont(SVStyle.FONT_TAB_INFORMATION_AREA), SVStyle.COLOR_35_TAB_INFORMATION_PANEL_TEXT_NORMAL, SVStyle.COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK);
		newTextPane.setEditable(false);
		newTextPane.setOpaque(false);
		// The panel handles link clicks from its own text pane; see hyperlinkUpdate.
		newTextPane.addHyperlinkListener(this);
		newTextPane.setFocusable(false);
		return newTextPane;
	}

	
	/**
	 * Sets a topic into the topic area at the top of the panel.
	 * @param iconID the constant id of the icon to be placed next to the topic text
	 * @param stringID the constant id of the String ID to be displayed as the topic
	 */
	public void setTopic(int iconID, SVStringID stringID) {
		topicLabel.setIcon(ImageUtilities.getImageIcon(iconID));
		topicLabel.setText(UIStrings.getString(stringID).toString());
	}
	
	/**
	 * Sets the given content into the text pane
	 * @param newText the text to set into the text pane
	 */
	public void setText(String newText) {
		// Each DIVIDER_IMAGE token in the text is replaced with the divider image's URL before
		// display.
		final String textToUse = UIStrings.getStringWithTokenReplace(newText, "DIVIDER_IMAGE", ImageUtilities.getImageURL(ImageUtilities.IMAGE_ICON_INFORMATION_AREA_DIVIDER).toString());
		textPane.setText(textToUse);
		// The normal text colour is reapplied after every setText.
		textPane.setForeground(SVStyle.getColor(SVStyle.COLOR_35_TAB_INFORMATION_PANEL_TEXT_NORMAL));
	}
	
	/**
	 * Sets the given content into the text pane
	 * @param newText the id of the StringID describing the text to set into the text pane
	 */
	public void setText(SVStringID newText) {
		final String textToUse = UIStrings.getStringWithTokenReplace(newText, "DIVIDER_IMAGE", ImageUtilities.getImageURL(ImageUtilities.IMAGE_ICON_INFORMATION_AREA_DIVIDER).toString());
		textPane.setText(textToUse);
		textPane.setForeground(SVStyle.getColor(SVStyle.COLOR_35_TAB_INFORMATION_PANEL_TEXT_NORMAL));
	}
	
	
	/**
	 * Receive a callback when the user clicks a link in the html pane
	 * @param e the hyperlink event passed by Swing
	 */
	public void hyperlinkUpdate( HyperlinkEvent e) {

		// Only clicks (ACTIVATED) open a URL; hover ENTERED and EXITED events are ignored.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getSource() == textPane) {
			lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(e.getURL().toString(), true);
		}
	}
	
	

}
