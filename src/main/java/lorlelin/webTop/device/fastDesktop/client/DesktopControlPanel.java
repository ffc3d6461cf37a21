package lorlelin.webTop.device.fastDesktop.client;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularImageButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleComboBox;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.device.fastDesktop.SubscriberInfo;

/**
 * A strip of controls for a remote desktop session: controlling user, scaling, color quality,
 * snapshot and Ctrl+Alt+Del, plus window buttons shown in full-screen mode. It listens to its own
 * components and forwards changes to managementFrame and remoteWindow.
 */
public class DesktopControlPanel extends JPanel implements ActionListener,ItemListener 
{
	// Gui components.
	private SVStyleComboBox controllingUserCombo;
	private SVStyleCheckBox allowOthersCheck;
	private SVStyleComboBox scalingCombo;
	private SVStyleCheckBox fullScreenCheck;
	private SVStyleComboBox colorQualityCombo;
	private SVStyleButton snapshotButton;
	private SVStyleButton saveButton;
	private SVStyleButton ctlAltDelButton;
	private SVNonRectangularImageButton minimizeButton;
	private SVNonRectangularImageButton restoreButton;
	private SVNonRectangularImageButton closeButton;
	
	private RemoteWindow	remoteWindow;
	private ManagementFrame	managementFrame;
	private SubscriberInfo[] subscriberInfos;
	
	// Color quality choices.
	private String[] colorChoices = 
		{ 	
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_EXCELLENT).toString(),true,false), 
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_GOOD).toString(),true,false), 
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_MEDIUM).toString(),true,false), 
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_LOW).toString(),true,false) 
		};
	/**
	 * Parallel to colorChoices, index for index, from most bits to fewest. A bit count not in this
	 * list makes getColorQualityIndex return -1.
	 */
	private int[] colorBits = { 6,4,3,2 };
	
	// Divisor applied to the manual scaling factors.
	public static final int SIZE_ROUNDING_MULTIPLE = 16;
	
	// Scaling choices.
	private String[] scalingChoices = 
		{ 	SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_AUTOMATIC).toString(),true,false),
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_PERCENT_50).toString(),true,false), 
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_PERCENT_63).toString(),true,false), 
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_PERCENT_75).toString(),true,false), 
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_PERCENT_88).toString(),true,false),
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_PERCENT_100).toString(),true,false),
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_PERCENT_125).toString(),true,false),
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_PERCENT_150).toString(),true,false),
			SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_PERCENT_200).toString(), true,false)
		};
	
	/**
	 * Parallel to scalingChoices, index for index. -1 means automatic and the rest are sixteenths
	 * of full size: 8 is 50%, 10 is 62.5% (shown as 63), 14 is 87.5% (shown as 88) and 32 is 200%.
	 */
	private int[] scalingFactors = { -1,8,10,12,14,16,20,24,32 };
	
	private GridBagLayout mainPanelLayout;
	
	public DesktopControlPanel( RemoteWindow remoteWindowIn, ManagementFrame managementFrameIn )
	{
		super(new GridBagLayout());
		
		this.mainPanelLayout = (GridBagLayout)this.getLayout();
		
		// Save the instance data from the constructor.
		managementFrame = managementFrameIn;
		remoteWindow = remoteWindowIn;
		
		// Border of the console panel.
		Border border = new BevelBorder( BevelBorder.RAISED,Color.blue.brighter(),Color.blue );
		this.setBorder(border);
		
		// Set the background for panel.
		Color bkgdColor = Color.lightGray;
		this.setBackground(bkgdColor);
		
		// Create the buttons and check boxes.
		allowOthersCheck = new SVStyleCheckBox( UIStrings.STRING_DESKTOP_CONTROL_PANEL_ALLOW_OTHERS_CONTROL,SVStyle.FONT_BUTTON_STANDARD,false);
		fullScreenCheck = new SVStyleCheckBox( UIStrings.STRING_DESKTOP_CONTROL_PANEL_SHOW_FULL_SCREEN,SVStyle.FONT_BUTTON_STANDARD,false);
		snapshotButton = new SVStyleButton( UIStrings.STRING_DESKTOP_CONTROL_PANEL_SNAPSHOT,SVStyle.FONT_BUTTON_STANDARD,lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_SNAPSHOT_SMALL );
		
		ctlAltDelButton = new SVStyleButton( UIStrings.STRING_DESKTOP_CONTROL_PANEL_CTRL_ALT_DEL, SVStyle.FONT_BUTTON_STANDARD,lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_CTRL_ALT_DEL_SMALL );
		
		minimizeButton = new SVNonRectangularImageButton(UIStrings.STRING_EMPTY,SVStyle.FONT_BUTTON_STANDARD,5);
		restoreButton = new SVNonRectangularImageButton(UIStrings.STRING_EMPTY,SVStyle.FONT_BUTTON_STANDARD,6);
		closeButton = new SVNonRectangularImageButton(UIStrings.STRING_EMPTY,SVStyle.FONT_BUTTON_STANDARD,4);
		saveButton = new SVStyleButton( UIStrings.STRING_DESKTOP_CONTROL_PANEL_SAVE_SETTINGS,SVStyle.FONT_BUTTON_STANDARD );
		
		// These are shown only while full screen is on, and itemStateChanged toggles all three
		// together with the check box.
		minimizeButton.setVisible(false);
		restoreButton.setVisible(false);
		closeButton.setVisible(false);
		
		// Setup and initialze the combo boxes.
		setupComboBoxes();
		
		// Add listeners.
		allowOthersCheck.addItemListener(this);
		fullScreenCheck.addItemListener(this);
		snapshotButton.addActionListener(this);
		ctlAltDelButton.addActionListener(this);
		minimizeButton.addActionListener(this);
		restoreButton.addActionListener(this);
		closeButton.addActionListener(this);
		saveButton.addActionListener(this);
		
		// The item listener is already registered, so starting in full-screen mode fires
		// itemStateChanged. That calls setFullScreen and shows the window-state buttons.
		fullScreenCheck.setSelected(managementFrame.isFullScreen);
	
		// Setup the panel holding the controlling user data.
		setupControllingUserPanel();
		setupScalingPanel();
		setupColorQualityPanel();
		setupActionsPanel();
		setupWindowStatePanel();
	}

	private void setupWindowStatePanel()
	{
		// Create the layout and main panel.
		GridBagLayout windowStatePanelLayout = new GridBagLayout();
		JPanel windowStatePanel = new JPanel( windowStatePanelLayout );
		windowStatePanel.setOpaque(false);
				
		// Add the components.
		windowStatePanel.add(minimizeButton);
		windowStatePanel.add(restoreButton);
		windowStatePanel.add(closeButton);

		windowStatePanelLayout.setConstraints(
				minimizeButton,
				new GridBagConstraints(
						0,0,1,1,
						0.0,0.0,
						GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,
						new Insets(0,0,0,1),
						0,0));
		
		windowStatePanelLayout.setConstraints(
				restoreButton,
				new GridBagConstraints(
						1,0,1,1,
						0.0,0.0,
						GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,
						new Insets(0,0,0,1),
						0,0));
		
		windowStatePanelLayout.setConstraints(
				closeButton,
				new GridBagConstraints(
						2,0,1,1,
						0.0,0.0,
						GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,
						new Insets(0,0,0,1),
						0,0));
		
		// Add to container, then add it to the parent panel (this).
		this.add( windowStatePanel );
		
		// Sits in column 4 and spans both rows at the right edge, while the other panels take
		// columns 0 to 3.
		this.mainPanelLayout.setConstraints(
				windowStatePanel,
				new GridBagConstraints(
						4,0,1,2,
						0.0,0.0,
						GridBagConstraints.NORTHEAST,GridBagConstraints.NONE,
						new Insets(1,5,5,0),
						0,0));
	}
	
	/**
	 * Setup the panel which holds information about the users currently 
	 * controlling the desktop remotely.
	 */
	
	private void setupControllingUserPanel()
	{
		// Create the layout.
		GridBagLayout controllingUserPanelLayout = new GridBagLayout();
		JPanel controllingUserPanel = new JPanel( controllingUserPanelLayout );
		controllingUserPanel.setOpaque(false);
		
		// Set the border title.
		LineBorder innerBorder = new LineBorder(Color.gray,1,true);
		TitledBorder border = SVStyle.getRoundedTitleBorder(UIStrings.STRING_DESKTOP_CONTROL_PANEL_CONTROLLING_USER);
		border.setTitleFont(
			SVStyle.getFontWithChangedNameForGivenLocale(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD),SVStyle.getLocale()));
		border.setTitleColor(Color.blue.darker());
		controllingUserPanel.setBorder(border);
		
		// Add the components.
		controllingUserPanel.add(controllingUserCombo);
		controllingUserPanel.add(allowOthersCheck);
		
		controllingUserPanelLayout.setConstraints(
				controllingUserCombo,
				new GridBagConstraints(
						0,0,
						1,1,
						100.0,100.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(0,0,0,0),
						0,0));

		// The negative left inset shifts the check box 4 pixels left of the combo's left edge.
		controllingUserPanelLayout.setConstraints(
				allowOthersCheck,
				new GridBagConstraints(
						0,1,
						1,1,
						100.0,100.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(0,-4,0,0),
						0,0));
		
		// The icon shares main-grid cell (0,0) with controllingUserPanel and is anchored
		// northwest, so it sits over the panel's top-left border corner. The other panels place
		// their icons the same way.
		JLabel icon = new JLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_DESKTOP_USER_SMALL));
		icon.setOpaque(false);
		
		// Add the panel to the main panel.
		this.add(controllingUserPanel);
		this.add(icon);
		
		this.mainPanelLayout.setConstraints(
				controllingUserPanel,
				new GridBagConstraints(
						0,0,
						1,1,
						0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.VERTICAL,
						new Insets(5,5,5,0),
						20,0));
		
		this.mainPanelLayout.setConstraints(
				icon,
				new GridBagConstraints(
						0,0,
						1,1,
						0.0,0.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(5,10,0,0),
						0,0));
	}
	
	/**
	 * Setup the panel which holds the scaling and full screen choices.
	 */
	
	private void setupScalingPanel()
	{
		// Create the layout.
		GridBagLayout scalingPanelLayout = new GridBagLayout();
		JPanel scalingPanel = new JPanel( scalingPanelLayout );
		scalingPanel.setOpaque(false);
		
		// Set the border title.
		LineBorder innerBorder = new LineBorder(Color.gray,1,true);
		TitledBorder border = SVStyle.getRoundedTitleBorder(UIStrings.STRING_DESKTOP_CONTROL_PANEL_SCALING);
		border.setTitleFont(
			SVStyle.getFontWithChangedNameForGivenLocale(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD),SVStyle.getLocale()));
		border.setTitleColor(Color.blue.darker());
		scalingPanel.setBorder(border);
		
		// Add the components.
		scalingPanel.add(scalingCombo);
		scalingPanel.add(fullScreenCheck);
		
		scalingPanelLayout.setConstraints(
				scalingCombo,
				new GridBagConstraints(
						0,0,
						1,1,
						100.0,100.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(0,0,0,0),
						0,0));

		scalingPanelLayout.setConstraints(
				fullScreenCheck,
				new GridBagConstraints(
						0,1,
						1,1,
						100.0,100.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(0,-4,0,0),
						0,0));
		
		JLabel icon = new JLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_DESKTOP_SCALING_SMALL));
		icon.setOpaque(false);
		
		// Add the panel to the main panel.
		this.add(scalingPanel);
		this.add(icon);
		
		this.mainPanelLayout.setConstraints(
				scalingPanel,
				new GridBagConstraints(
						1,0,
						1,1,
						0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.VERTICAL,
						new Insets(5,5,5,0),
						20,0));
		
		this.mainPanelLayout.setConstraints(
				icon,
				new GridBagConstraints(
						1,0,
						1,1,
						0.0,0.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(5,10,0,0),
						0,0));
		
	}
	
	/**
	 * Setup the panel which holds the color quality choices.
	 */
	
	private void setupColorQualityPanel()
	{
		// Create the layout.
		GridBagLayout colorQualityPanelLayout = new GridBagLayout();
		JPanel colorQualityPanel = new JPanel( colorQualityPanelLayout );
		colorQualityPanel.setOpaque(false);
		
		// Set the border title.
		LineBorder innerBorder = new LineBorder(Color.gray,1,true);
		TitledBorder border = SVStyle.getRoundedTitleBorder(UIStrings.STRING_DESKTOP_CONTROL_PANEL_COLOR_QUALITY);
		border.setTitleFont(
			SVStyle.getFontWithChangedNameForGivenLocale(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD),SVStyle.getLocale()));
		border.setTitleColor(Color.blue.darker());
		colorQualityPanel.setBorder(border);
		
		// Add the components.
		colorQualityPanel.add(colorQualityCombo);
		
		colorQualityPanelLayout.setConstraints(
				colorQualityCombo,
				new GridBagConstraints(
						0,0,
						1,1,
						100.0,100.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(0,0,0,0),
						0,0));

		JLabel icon = new JLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_DESKTOP_COLOR_SMALL));
		icon.setOpaque(false);
		
		// Add the panel to the main panel.
		this.add(colorQualityPanel);
		this.add(icon);
		
		this.mainPanelLayout.setConstraints(
				colorQualityPanel,
				new GridBagConstraints(
						2,0,
						1,1,
						0.0,0.0,
						GridBagConstraints.WEST,GridBagConstraints.VERTICAL,
						new Insets(5,5,5,0),
						40,0));
		
		this.mainPanelLayout.setConstraints(
				icon,
				new GridBagConstraints(
						2,0,
						1,1,
						0.0,0.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(5,10,0,0),
						0,0));
		
	}
	
	/**
	 * Setup the panel which holds the action buttons.
	 */
	
	private void setupActionsPanel()
	{
		// Create the layout.
		GridBagLayout actionPanelLayout = new GridBagLayout();
		JPanel actionPanel = new JPanel( actionPanelLayout );
		actionPanel.setOpaque(false);
		
		// Set the border title.
		LineBorder innerBorder = new LineBorder(Color.gray,1,true);
		TitledBorder border = SVStyle.getRoundedTitleBorder(UIStrings.STRING_DESKTOP_CONTROL_PANEL_ACTIONS);
		border.setTitleFont(
			SVStyle.getFontWithChangedNameForGivenLocale(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD),SVStyle.getLocale()));
		border.setTitleColor(Color.blue.darker());
		actionPanel.setBorder(border);
		
		// Add the components.
		actionPanel.add(snapshotButton);
		actionPanel.add(ctlAltDelButton);
		
		actionPanelLayout.setConstraints(
				snapshotButton,
				new GridBagConstraints(
						0,0,
						1,1,
						100.0,100.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(0,0,0,0),
						0,0));
		
		actionPanelLayout.setConstraints(
				ctlAltDelButton,
				new GridBagConstraints(
						0,1,
						1,1,
						100.0,100.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(0,0,0,0),
						0,0));

		JLabel icon = new JLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_DESKTOP_ACTIONS_SMALL));
		icon.setOpaque(false);
		
		// Add the panel to the main panel.
		this.add(actionPanel);
		this.add(icon);
		
		// Only the actions panel has nonzero weight in the main grid, so it absorbs any extra
		// width.
		this.mainPanelLayout.setConstraints(
				actionPanel,
				new GridBagConstraints(
						3,0,
						1,1,
						100.0,100.0,
						GridBagConstraints.WEST,GridBagConstraints.VERTICAL,
						new Insets(5,5,5,0),
						20,0));
		
		this.mainPanelLayout.setConstraints(
				icon,
				new GridBagConstraints(
						3,0,
						1,1,
						100.0,100.0,
						GridBagConstraints.NORTHWEST,GridBagConstraints.NONE,
						new Insets(5,10,0,0),
						0,0));
		
	}
	
	/**
	 * Create the combo box components.
	 */
	
	private void setupComboBoxes()
	{
		// Create the combo boxes.
		controllingUserCombo = new SVStyleComboBox(SVStyle.FONT_BUTTON_STANDARD);
		scalingCombo = new SVStyleComboBox(scalingChoices,SVStyle.FONT_BUTTON_STANDARD);
		colorQualityCombo = new SVStyleComboBox(colorChoices,SVStyle.FONT_BUTTON_STANDARD);
		
		// Set the background.
		Color bkgdColor = new Color(248,246,242);
		controllingUserCombo.setBackground(bkgdColor);
		scalingCombo.setBackground(bkgdColor);
		colorQualityCombo.setBackground(bkgdColor);

		// A fixed prototype keeps the combo width independent of subscriber names, which are
		// replaced on every update.
		controllingUserCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXX");
		// The width comes from the first entry instead of from measuring every item.
		scalingCombo.setPrototypeDisplayValue(scalingChoices[0]);
		colorQualityCombo.setPrototypeDisplayValue(colorChoices[0]);
		// These initial selections happen before the listeners below are added, so they do not
		// reach actionPerformed and change the session during construction.
		updateSelectedColorQuality();
		scalingCombo.setSelectedIndex(0);
		
		// Add action listeners.
		controllingUserCombo.addActionListener(this);
		scalingCombo.addActionListener(this);
		colorQualityCombo.addActionListener(this);
	}
	
	/**
	 * Get a reference to the full screen check box.
	 * 
	 * @return A reference to fullScreenCheck
	 */
	
	public JCheckBox getFullScreenCheckBox()
	{
		return fullScreenCheck;
	}
	
	/**
	 * Get a reference to the combo box.
	 * 
	 * @return A reference to controllingUserCombo
	 */
	
	public JComboBox getControllingUserCombo()
	{
		return controllingUserCombo;
	}
	
	/**
	 * Update the gui values.
	 */
	
	public void updateStatus()
	{
		// Update the combo boxes on the swing thread.
		EventQueue.invokeLater(
				new Runnable() {
					public void run() {
						updateSelectedColorQuality();
						updateControllingUser();
					}
				});
	}

	/**
	 * The gradient covers the whole panel, so the plain background set in the constructor is
	 * painted over.
	 */
	protected void paintComponent(Graphics g) 
	{
		super.paintComponent(g);

		// Draw the gradient.
		GradientPaint gp = new GradientPaint(
				0,0,new Color(221,236,254),
				0,getHeight(),new Color(129,169,226));
		((Graphics2D)g).setPaint(gp);
		g.fillRect(0,0,getWidth(),getHeight());

		// Draw the logo. Make it somewhat transparent with the composite.
		Graphics2D g2D = (Graphics2D)g.create();
		g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		ImageIcon imageIcon = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_BRANDING_PRIRITIA);
		// The logo is anchored to the bottom-right corner of the panel.
		g2D.drawImage(imageIcon.getImage(), (getWidth() - imageIcon.getIconWidth() ), getHeight() - imageIcon.getIconHeight(), null);
	}
	
	/**
	 * Set while updateControllingUser rebuilds the combo and check box. removeAllItems, addItem,
	 * setSelectedIndex and setSelected all fire the listeners, and actionPerformed and
	 * itemStateChanged ignore those sources while this is true, so the rebuild is not taken as a
	 * user choice.
	 */
	boolean isUpdatingControllingUser = false;
	/**
	 * Nothing in this class sets this back to false. Once any subscriber has been seen in control,
	 * or the local subscriber has been made controller, later updates never hand control to the
	 * local subscriber again.
	 */
	boolean alreadOtherUserControl = false;
	private void updateControllingUser()
	{
		// Need to tell any combo action listeners that nothing is happening
		isUpdatingControllingUser = true;
		
		// Update allow others controlling desktop state.
		allowOthersCheck.setSelected(managementFrame.getCanChangeControllingUser());
		
		// Enable the check box.
		boolean isPossibleController = 
			(managementFrame.getAllowedControlLevel() >= 2);
		// The check box can be used only by a subscriber with control level 2 or higher who is
		// also the current controller.
		allowOthersCheck.setEnabled((isPossibleController && managementFrame.isControllingUser()));

		// Remove all items.
		controllingUserCombo.removeAllItems();
		
		// Update list of possible controlling users.
		subscriberInfos = managementFrame.getSubscriberInfoArray();

		// Use this index to properly set the combo box state.
		long controllingSubscriberID = managementFrame.getControllingDesktopSubscriberID();
		int controllingIndex = 0;
		for ( int i = 0; i < subscriberInfos.length; i++ )
		{
			SubscriberInfo subscriberInfo = subscriberInfos[i];
			if ( controllingSubscriberID == subscriberInfo.getDesktopSubscriberID() )
			{
				controllingIndex = i;
				alreadOtherUserControl = true;
			}

			// Get the count of instances of the name.
			String name = subscriberInfo.displayName;
			int totalCount = getTotalNameCount(name);
			// Later duplicates of a display name get a running number. Three subscribers named Ann
			// show as "Ann", "Ann (2)" and "Ann (3)", and the first keeps the bare name.
			if ( (totalCount > 1) && (getPreviousNameCount(name,i) > 0) )
				name += " (" + (getPreviousNameCount(name,i) + 1 ) + ")";
			
			/* 
			 * If the subscriber only has VIEW control level the add note.
			 */
			if (subscriberInfo.getAllowedControlLevel() <= 1 )
				name += " - " + UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_VIEW_ONLY).toString();
			
			// Add the user's display name.
			controllingUserCombo.addItem(name.trim());
		}
		
		/* If nobody else is in control, make the local subscriber the controller. */
		if(!alreadOtherUserControl){
			// -1 means there is no local subscriber, and in that case nobody is made controller
			// here.
			controllingSubscriberID = managementFrame.localDesktopSubscriberID; 
			if(controllingSubscriberID != -1){
				managementFrame.setControllingDesktopSubscriberID(controllingSubscriberID);
				alreadOtherUserControl = true;
			}
		}
		
		// Add another option: no one.
		controllingUserCombo.addItem(
			SVStyle.internationalizeText("- "+UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_NOBODY).toString()+" -",true,false,controllingUserCombo.getFont()));
		
		// Set the display value.
		if ( controllingSubscriberID == -1 )
			controllingUserCombo.setSelectedIndex(subscriberInfos.length);
		else
			controllingUserCombo.setSelectedIndex(controllingIndex);
		
		// Allow combo box listener to do its thing again.
		isUpdatingControllingUser = false;
	}
	
	private int getTotalNameCount(String name)
	{
		int count = 0;
		for ( int i = 0; i < subscriberInfos.length; i++ )
		{
			SubscriberInfo subscriberInfo = subscriberInfos[i];
			String dspName = subscriberInfo.getDisplayName();
			if ( dspName.equals(name) )
				count++;
		}
		return count;
	}
	
	private int getPreviousNameCount(String name,int index)
	{
		int count = 0;
		for ( int i = 0; i < index; i++ )
		{
			SubscriberInfo subscriberInfo = subscriberInfos[i];
			String dspName = subscriberInfo.getDisplayName();
			if ( dspName.equals(name) )
				count++;
		}
		return count;
	}
	
	private void updateSelectedColorQuality()
	{
		int selectedColorQualityIndex = getColorQualityIndex(managementFrame.getColorQualityBitCount());
		colorQualityCombo.setSelectedIndex(selectedColorQualityIndex);
	}
	
	private int getColorQualityIndex(int bitCount)
	{
		for ( int i = 0; i < colorBits.length; i++ )
		{
			int choiceBitCount = colorBits[i];
			if ( choiceBitCount == bitCount )
				return i;
		}
		// -1 when no choice matches, and setSelectedIndex(-1) then leaves the combo with no
		// selection.
		return -1;
	}
	
	/**
	 * Handle button actions.
	 */
	
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if ( (source == controllingUserCombo) && (!isUpdatingControllingUser) )
		{
			// Use a subscriber ID of -1 to indicate NOBODY controls the desktop.
			int index = controllingUserCombo.getSelectedIndex();
			int size = subscriberInfos.length;
			long subscriberID = 0;
			// An index equal to the subscriber count is the trailing "nobody" entry added by
			// updateControllingUser.
			if ( index == size )
				subscriberID = -1L;
			else
				subscriberID = subscriberInfos[index].getDesktopSubscriberID();
			
			// If the current controlling subscriber is the same as the one just
			// selected, leave the control as it is.
			if ( subscriberID == managementFrame.getControllingDesktopSubscriberID() )
				return;
			
			// If this user is currently controlling the desktop or the admin has set
			// the global setting allowing others to control the desktop, then set the
			// new controlling user.
			boolean canChange = (managementFrame.isControllingUser() || managementFrame.getCanChangeControllingUser());
			
			// Without permission the combo is rebuilt from the frame's state, which moves the
			// selection back to the actual controller.
			if ( !canChange )
				this.updateControllingUser();
			else
				managementFrame.setControllingDesktopSubscriberID(subscriberID);
		}
		else if ( source == scalingCombo)
		{
			// Get the selected scaling factor.
			int index = scalingCombo.getSelectedIndex();
			// scalingFactors must keep the same length and order as scalingChoices.
			int factor = scalingFactors[index];
			
			// If the frame was null when this object was created, it
			// isn't available now.
			if ( (remoteWindow != null) && (managementFrame != null) )
			{
				// A factor of -1 selects automatic sizing.
				if ( factor == -1 )
				{
					remoteWindow.setDoAutoSize(true);
					remoteWindow.respondToSizeChange();
				}
				else
				{
					// Disable autosize when manual scaling occurs.
					remoteWindow.setDoAutoSize(false);
					// factor * 64 / 16 equals factor * 4, and because the multiply comes first
					// nothing is lost to integer division. 16 (100%) gives 64, 10 gives 40 and 32
					// gives 128.
					remoteWindow.setSizeFactor(factor * 64 / SIZE_ROUNDING_MULTIPLE,
							factor * 64 / SIZE_ROUNDING_MULTIPLE);
				}
				managementFrame.scrollPane.validate();
			}
		}
		else if ( source == colorQualityCombo)
		{
			// Compare the bit count to the current bit count.
			int index = colorQualityCombo.getSelectedIndex();
			if ( index < 0 )
				return;
			int bits = colorBits[index];
			// The revert below sets the combo back to the current bit count. The action event that
			// then fires compares equal here, so the revert does not loop.
			if ( bits != managementFrame.getColorQualityBitCount() )
			{
				// Only allow color changes if user is controlling desktop.
				boolean canChange = managementFrame.isControllingUser();
				if ( canChange )
					managementFrame.setColorQualityBitCount(bits);
				else {
					managementFrame.showControlRequiredWarning();
					// Need to reset the combo box back to its current value,
					// in case we caused it to change up above.
					updateSelectedColorQuality();
				}
			}
		} else if(source == closeButton){
			managementFrame.close();
		} else if(source == minimizeButton){
			managementFrame.setExtendedState(JFrame.ICONIFIED);
		} else  if(source == restoreButton){
			// Clearing the check box fires itemStateChanged, which calls setFullScreen(false)
			// again and also hides the minimize button.
			restoreButton.setVisible(false);
			closeButton.setVisible(false);
			managementFrame.setFullScreen(false);
			fullScreenCheck.setSelected(false);
		}
		
		// Handle save image to file action.
		if ( source == snapshotButton )
		{
			// Turn off full screen so that the save dialog will show up.
			fullScreenCheck.setSelected(false);
			
			// Run the dialog and save in their own thread so the
			// event thread is not blocked.
			Thread thread = new Thread( "DesktopControlPanel: snapshotGui" ) {
				public void run() {
					String filename = getFilenameFromGui();
					if ( filename != null )
						saveImage(filename);
				}
			};
			thread.start();
		}
		
		// Handle CTL + ALT + DEL
		if ( source == ctlAltDelButton )
		{
			// Make sure that the user who is trying to execute CTL+ALT+DEL is
			// allowed to take action on the desktop.
			if ( managementFrame.getAllowedControlLevel() == 3 )
			{
				// Only allow control action if user is controlling desktop.
				if ( managementFrame.isControllingUser() )
					remoteWindow.sendCtlAltDel();
				else
					managementFrame.showControlRequiredWarning();
			}
			else
			{
				// The user does not have permission then cannot perform the action.
				managementFrame.showPermissionWarningForCtlAltDel();
			}
		}
	}
	
	/**
	 * Action taken when user selects from the check box.
	 */
	
	public void itemStateChanged(ItemEvent e) 
	{
		Object source = e.getSource();
		if ( (source == allowOthersCheck) && (!isUpdatingControllingUser) )
		{
			// Get allow others selection and set corresponding state.
			boolean allowOthers = allowOthersCheck.isSelected();
			managementFrame.setCanChangeControllingUser(allowOthers);
		}
		else if ( source == fullScreenCheck )
		{
			boolean doFullScreen = fullScreenCheck.isSelected();
			managementFrame.setFullScreen(doFullScreen);
			minimizeButton.setVisible(doFullScreen);
			restoreButton.setVisible(doFullScreen);
			closeButton.setVisible(doFullScreen);
		}
	}
	
	private String defaultDirectory = "c:/";
	private String defaultFilename = "snapshot";
	private String defaultExtension = "gif";
	private final char extensionDelimiter = '.';
	
	/**
	 * Get the filename from the gui. The filename is either a 
	 * newly chosen one from the user or the same one from a previous
	 * user save activity.
	 * 
	 * @return The full pathname for where file should be saved
	 */
	
	public String getFilenameFromGui()
	{
		String dialogTitle = UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_SAVE_SNAPSHOT).toString();
		
		String result = null;
		
		try
		{
			result = lorlelin.util.io.FileDialogs.getSaveFileNameSwing( dialogTitle,getDefaultFilename(),defaultDirectory,
				UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_GIF_FILES).toString(),UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_GIF).toString(),this);
		}
		catch (Throwable e1)
		{
			// Try the dialog once more.
			result = lorlelin.util.io.FileDialogs.getSaveFileNameSwing( dialogTitle,getDefaultFilename(),defaultDirectory,
				UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_GIF_FILES).toString(),UIStrings.getString(UIStrings.STRING_DESKTOP_CONTROL_PANEL_GIF).toString(),this);
		}
		
		// Save the directory from where file is chosen.
		if ( result != null )
		{
			File resultFile = new File(result);
			// The next save dialog opens in the directory of the last chosen file.
			defaultDirectory = resultFile.getParentFile().toString();
		}
		
		return result;
	}
	
	/**
	 * Static, so the stamp and counter are shared by every panel in the process. The counter
	 * restarts at 1 whenever the formatted date string changes.
	 */
	private static String lastStampStr = "";
	private static int pictureIndex = 1;
	
	/**
	 * Return the default picture name which includes a date stamp.
	 * 
	 * @return Full file name.
	 */
	
	public String getDefaultFilename()
	{
		String stampStr = SimpleDateFunctions.getFormattedDate("MMM-dd-yyyy_",SimpleDateFunctions.getCurrentTimeZone(),System.currentTimeMillis());
		if (!stampStr.equals(lastStampStr) )
		{
			lastStampStr = stampStr;
			pictureIndex = 1;
		}
		
		// Produces snapshot_<stamp>1.gif, where the stamp already ends in an underscore, then
		// snapshot_<stamp>2.gif on the next call.
		String filename = defaultFilename + "_" + stampStr + pictureIndex + '.' + defaultExtension;
		// Advances on every call, even when the user cancels the dialog, so numbers can be
		// skipped.
		pictureIndex++;
        
		return filename;
	}
	
	/**
	 * Save the image which is currently displayed in the console.
	 * 
	 * @param filename
	 */
	
	private void saveImage(String filename)
	{
		// Failures are only printed to standard error, and the user gets no message.
		try
		{
			// Create a file output stream.
			FileOutputStream fos = new FileOutputStream(filename);
			
			// Get the GIF data and write it out.
			fos.write(remoteWindow.getGifData());
			fos.flush();
			fos.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * For testing.
	 */
	
	public static void main(String[] args)
	{
		JFrame frame = new JFrame();
		Container contents = frame.getContentPane();
		contents.setLayout(new FlowLayout());
		contents.add( new DesktopControlPanel(null,null) );
		frame.pack();
		frame.show();
	}
}
