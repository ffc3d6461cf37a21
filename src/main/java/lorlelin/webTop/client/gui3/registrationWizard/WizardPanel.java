package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.registration.NodeSummaryData;

/**
 * Base for registration wizard pages. A title sits at the top right above a bordered panel that
 * holds a scrolling content area. Subclasses override the Next, Back, display and focus hooks.
 */
public abstract class WizardPanel extends JPanel {

	protected  WizardManager wizardManager;

	protected Color foregroundTextColor = Color.white;
		protected GridBagLayout mainPanelLayout;
		protected GridBagLayout hilightPanelLayout;
		protected JPanel hilightPanel;
			protected GridBagLayout scrollPanelLayout;
			protected SVRoundedGradientImagePanel scrollPanel;
			protected  JScrollPane scrollPane;

		protected SVStyleLabel title;

	

	/**
	 * Creates a new instance of a WizardPanel
	 *
	 * @param wizardManager a reference to the Manager of the registration wizard panels
	 */
	public WizardPanel(WizardManager wizardManager) {
		this.wizardManager = wizardManager;
		this.setOpaque(false);
		mainPanelLayout = new GridBagLayout();
		this.setLayout(mainPanelLayout);


		GridBagConstraints constraints = null;

		// setup the rest of the panel
		setupHilightPanel();

		// title
		title = 
			new SVStyleLabel(
				UIStrings.STRING_BLANK, 
				SVStyle.FONT_REGISTRATION_WIZARD_TITLE,
				4,
				SVStyle.COLOR_REGISTRATION_WIZARD_TITLE);
		Dimension labelPreferredSize =
			new Dimension(
				(int)title.getPreferredSize().getWidth(),
				(int)title.getPreferredSize().getHeight());
		// The minimum size is pinned to the preferred size so GridBagLayout does not shrink the
		// title below its text.
		title.setMinimumSize(labelPreferredSize);
		title.setAntiAliasing(true);

		// Index -1 appends the title after hilightPanel. Both share grid cell (0,0); the hilight
		// panel's 125-pixel top inset leaves room for the title.
		this.add(title, -1);
		constraints =
			new SVGridBagConstraints(0, 0, 1, 1, 0, 0, new Insets(26, 0, 0, 22), GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
		mainPanelLayout.setConstraints(title, constraints);
	}

	/**
	 * This is set up to put the title in the HTML document 
	 * @param titleID the SVStringID of the title for this panel.
	 */
	public void setTitle(SVStringID titleID) {
		String newTitle = UIStrings.getString(titleID).toString();
		// Two non-breaking spaces pad the left of the title, which is rendered as HTML.
		title.setText("&nbsp;&nbsp;" + newTitle);

		Dimension labelPreferredSize =
			new Dimension(
				(int)title.getPreferredSize().getWidth(),
				(int)title.getPreferredSize().getHeight());
		// The new text changes the preferred size, so the minimum size is reset again here.
		title.setMinimumSize(
			labelPreferredSize);

		GridBagConstraints constraints =
			new SVGridBagConstraints(0, 0, 1, 1, 0, 0, new Insets(26, 0, 0, 20), GridBagConstraints.NORTHEAST, GridBagConstraints.NONE);
		mainPanelLayout.setConstraints(title, constraints);
	}


	/**
	 * This sets up the panel where the hilightPanel is displayed.  The
	 * hilightPanel is the place that holds the registration wizard
	 * subpanel.
	 */
	private void setupHilightPanel() {
// hilight panel		
		hilightPanelLayout = new GridBagLayout();
		hilightPanel = new JPanel(hilightPanelLayout);
		hilightPanel.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		// The 1000x1000 preferred and minimum size, together with the BOTH fill and weights, makes
		// this panel take all the space it is given.
		hilightPanel.setPreferredSize(new Dimension(1000, 1000));
		hilightPanel.setMinimumSize(new Dimension(1000, 1000));

// scroll panel showing the actual panel used in the registration wizard.
		scrollPanelLayout = new GridBagLayout();
		scrollPanel = new SVRoundedGradientImagePanel(scrollPanelLayout);
		scrollPanel.setBackground(
			SVStyle.getColor(SVStyle.COLOR_REGISTRATION_WIZARD_DIALOG_BACKGROUND));
// Vertical scroll bar always shown, horizontal scroll bar only as needed.
		scrollPane = 
			new JScrollPane(
				scrollPanel, 
				22, 
				30);
		scrollPane.getVerticalScrollBar().setUnitIncrement(5);
		scrollPane.getVerticalScrollBar().setFocusable(false);
		scrollPane.setVerticalScrollBar(new SVScrollBar(1));
		scrollPane.setHorizontalScrollBar(new SVScrollBar(0));
		scrollPane.setBorder(
			BorderFactory.createLoweredBevelBorder());
		hilightPanel.add(scrollPane);
		hilightPanelLayout.setConstraints(scrollPane, 
			new SVGridBagConstraints(
				0, 1, 1, 1, 100, 100, new Insets(-1, -1, -1, -1), GridBagConstraints.CENTER, GridBagConstraints.BOTH));

		this.add(hilightPanel);
		mainPanelLayout.setConstraints(hilightPanel, 
			new SVGridBagConstraints(
				0, 0, 1, 1, 100, 100, new Insets(125, 5, 0, 5), GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));

	}


	/**
	 * Counts the devices in the wizard manager's node summary list that are NASs.
	 *
	 * @return the number of NAS devices in the users lorlelin network.
	 */
	protected int getNASDeviceCount() {
		int result = 0;
		Vector nodes = wizardManager.getNodeSummaryVector();
		// A null node list counts as zero. Every element must be a NodeSummaryData, or the cast
		// throws.
		for(int index = 0; index < (nodes == null ? 0 : nodes.size()); index++) {
			NodeSummaryData nodeSummaryData = (NodeSummaryData)nodes.elementAt(index);
			if(nodeSummaryData.getIsNAS()) {
				result++;
			}
		}
		return result;
	}





	/**
	 * Perform the action associated with an pressing of the "Next" button.
	 *
	 * This may be implemented in some type of subscreen.
	 *
	 * @return true if there was no problems with the execution of this action,
	 *              false otherwise.
	 */
	public boolean doNextAction() {
		// By default this reports success, so a page without checks never blocks Next.
		return true;
	}


	/**
	 * Perform the action associated with an pressing of the "Back" button.
	 *
	 * This may be implemented in some type of subscreen.
	 */
	public void doBackAction() {
	}


	/**
	 * Perform the initialization of this class when the component is
	 * about to be displayed.
	 *
	 * This may be implemented in some type of subscreen.
	 */
	public void prepareForDisplay() {
	}


	/**
	 * Return the constant associated with the component.
	 *
	 * This may be implemented in some type of subscreen.
	 *
	 * @return The panel id number for the current screen, or 0 if there is no
	 * appropriate panel id.
	 */
	public int getResultCase() {
		// 0 means the page has no panel id.
		return 0;
	}

	/**
	 * Return a JLabel set up for the requested title text.
	 *
	 * @param titleText Text to use for the returned label.
	 */
	public JLabel createTitleLabel(String titleText) {
		JLabel label;

		label = new JLabel(titleText);
		// The label uses a 24-point bold version of its default font.
		label.setFont(label.getFont().deriveFont(Font.BOLD, (float)24.0));

		label.setOpaque(false);
		// foregroundTextColor is read when the label is created; set it earlier to change the
		// color of new labels.
		label.setForeground(foregroundTextColor);

		return label;
	}

	/**
	 * Return a JLabel set up for generic text.
	 *
	 * @param text Text to use for the returned label.
	 */
	public JLabel createStandardLabel(String text) {
		JLabel label;

		label = new JLabel(text);

		label.setFont(label.getFont().deriveFont(Font.BOLD));

		label.setOpaque(false);
		label.setForeground(foregroundTextColor);

		return label;
	}


	/**
	 * Return a new JRadioButton with the requested text,
	 * and an undecorated appearance.
	 *
	 * @param text Text to use for the returned button.
	 */
	public JRadioButton createRadioButton(String text, boolean isSelected) {
		JRadioButton radio;

		radio = new JRadioButton(text, isSelected);

		radio.setFont(radio.getFont().deriveFont(Font.BOLD));
		radio.setOpaque(false);
		radio.setForeground(foregroundTextColor);

		return radio;
	}

	/**
	 * Sets the initial focus of this panel; does nothing by default.
	 */
	public void setInitialFocus() {
	}
}
