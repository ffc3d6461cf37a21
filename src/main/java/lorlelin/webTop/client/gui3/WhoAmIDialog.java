/*
 * Builds a dialog that shows who the signed-in root user is: the username, full name and email,
 * the name of the current computer, and a list of the computers that user owns which are not group
 * nodes. Init first copies all displayed data into fields through getData, then builds nested
 * GridBag panels that read those fields, then sizes and shows the dialog. Both buttons send their
 * events to this one actionPerformed, which tells them apart by event source: OK disposes the
 * dialog, and the profile button opens an edit-profile URL holding the user's encrypted ID.
 */
package lorlelin.webTop.client.gui3;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

public class WhoAmIDialog extends SVRigidMinimumJDialog implements ActionListener
{
	/**
	 * Root user record; getData reads the shown fields from it, and setupComputersPanel compares
	 * each node's owner with it.
	 */
	private UserItem rootUserData;
	private String userName, fullName, email;
	private UserStatus userStatus;
	/**
	 * All nodes of the root user as a raw list; setupComputersPanel casts each element to NodeItem
	 * and filters them before listing.
	 */
	private List nodes;
	/**
	 * Name of the node this client is running on, read from the UserAppCommunicator singleton's
	 * root node name.
	 */
	private String currentComputerName;

	private SVNonRectangularLabel userPicture, computerPicture;

	private SVStyleLabel
		userNameLabel, fullNameLabel, emailLabel,
		currentComputerNameLabel, allComputersLabel,
		userNameValue, fullNameValue, emailValue, currentComputerNameValue;

	private SVStyleButton editUserProfile;

	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;

	private JPanel portraitPanel;
	private GridBagLayout portraitPanelLayout;

	private JPanel primaryBackgroundPanel;
	private GridBagLayout primaryBackgroundPanelLayout;

	private JPanel buttonPanel;
	private FlowLayout buttonPanelLayout;

	private SVStyleButton okButton;

	//******************************
	//Constructors
	//******************************
	public WhoAmIDialog(Frame parent)
	{
		// Passes the localized title, the flag true, a 400x400 size and the preference key to the
		// base dialog; both constructors differ only in the parent's type.
		super(parent, UIStrings.getString(UIStrings.STRING_WHO_AM_I_DIALOG_TITLE).getString(), true, new Dimension(400, 400), UserPreferences.NAME_WHO_AM_I_DIALOG);
		Init();
	}
	public WhoAmIDialog(JDialog parent)
	{
		super(parent, UIStrings.getString(UIStrings.STRING_WHO_AM_I_DIALOG_TITLE).getString(), true, new Dimension(400, 400), UserPreferences.NAME_WHO_AM_I_DIALOG);
		Init();
	}

	//******************************
	//Private methods
	//******************************
	/** Initializes the component. */
	private void Init()
	{
		// Must run before setupMainPanel, because the value labels and the computer list are built
		// from the fields it fills; reversed, nodes would still be null when setupComputersPanel
		// calls nodes.size().
		getData();

		setupMainPanel();

		// pack lays out the finished content so getPreferredSize below reflects the real
		// components.
		pack();

		//Grow the dialog to at least its preferred size
		Dimension preferredSize = getPreferredSize();
		// Each side takes the larger of the current and preferred size, so the dialog only grows:
		// a current 400x400 with a preferred 420x380 gives 420x400.
		Dimension newSize = getSize();
		if (preferredSize.width > getSize().width)
			newSize.width = preferredSize.width;
		if (preferredSize.height > getSize().height)
			newSize.height = preferredSize.height;
		setSize(newSize);

		// Shown last, so the dialog appears only once its content and size are final.
		show();
	}

	/** Sets up the main panel. */
	private void setupMainPanel()
	{
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout);
		mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

		// Grid rows come from the constraints, not the add order: the info panel sits in row 0 and
		// the buttons in row 1.
		setupPrimaryBackgroundPanel();
		setupButtonPanel();

		// Installed as content pane only after both child panels have been added to it.
		setContentPane(mainPanel);
	}

	/** Loads the root user's data. */
	private void getData()
	{
		rootUserData = AuthorizationUtil.getRootUser();
		// Username, full name and email all go through internationalizeText with flags true, true
		// before display; node names later use true, false.
		userName = SVStyle.internationalizeText(rootUserData.getUserName(), true, true);
		fullName = SVStyle.internationalizeText(UserItemUtil.getFullName(rootUserData), true, true);
		email = SVStyle.internationalizeText(rootUserData.getEmail(), true, true);
		userStatus = UserItemUtil.getStatusOfRootUser();
		nodes = rootUserData.getNodes();
		// Taken from the application communicator, not from rootUserData, so it names the running
		// node even though the list below is built from the user's node records.
		currentComputerName = lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().getRootNodeName();
	}

	/** Sets up the background panel holding the name and computers panels. */
	private void setupPrimaryBackgroundPanel()
	{
		//Setup
		primaryBackgroundPanelLayout = new GridBagLayout();
		primaryBackgroundPanel = new JPanel(primaryBackgroundPanelLayout);
		primaryBackgroundPanel.setOpaque(false);

		//Other content
		setupNamePanel();
		setupComputersPanel();

		//Adds to parent panel
		mainPanel.add(primaryBackgroundPanel);
		// GridBagLayout keeps constraints per component, so setting them after add works because
		// layout happens later; weights 100/100 give this panel all extra space, and the bottom
		// inset is 0 because the button row below adds its own top inset.
		mainPanelLayout.setConstraints(primaryBackgroundPanel, new GridBagConstraints(
			0, 0, 1, 1, 100, 100,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(10, 10, 0, 10), 0, 0
		));
	}

	/** Sets up the buttons. */
	private void setupButtonPanel()
	{
		//Setup panel
		buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 5);
		// Right-aligned flow with 5-pixel gaps keeps both buttons at the right end of their row.
		buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque(false);

		//Setup buttons
		editUserProfile = new SVStyleButton(UIStrings.STRING_PREFERENCES_FRAME_EDIT_USER_PROFILE, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_PROPERTIES_SMALL);
		okButton = new SVStyleButton(UIStrings.STRING_OK, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		// Both buttons share this dialog as listener; actionPerformed compares the event source to
		// pick the action.
		editUserProfile.addActionListener(this);
		okButton.addActionListener(this);

		//Add buttons
		buttonPanel.add(editUserProfile);
		buttonPanel.add(okButton);

		//Add to parent panel
		mainPanel.add(buttonPanel);
		// Row 1 with weighty 0 keeps the button row at its preferred height when the dialog is
		// resized; horizontal fill lets the right-aligned flow push the buttons to the right edge.
		mainPanelLayout.setConstraints(buttonPanel, new GridBagConstraints(
			0, 1, 1, 1, 100, 0,
			GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL,
			new Insets(10, 10, 16, 16), 0, 0
		));
	}

	private void setupPortraitPanel()
	{
		//Setup panel
		portraitPanelLayout = new GridBagLayout();
		portraitPanel = new JPanel(portraitPanelLayout);
		portraitPanel.setOpaque(false);

		SVNonRectangularLabel userPortrait = new SVNonRectangularLabel(ImageUtilities.IMAGE_ICON_PERSON_LARGE);
		SVNonRectangularLabel questionMark = new SVNonRectangularLabel(ImageUtilities.IMAGE_ICON_QUESTION_MARK_LARGE);
		userPortrait.setHorizontalAlignment(SwingConstants.RIGHT);
		questionMark.setHorizontalAlignment(SwingConstants.LEFT);

		//Add to parent panel
		portraitPanel.add(userPortrait);
		portraitPanel.add(questionMark);
		portraitPanelLayout.setConstraints(userPortrait, new GridBagConstraints(
			0, 0, 1, 1, 100, 0,
			GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
			new Insets(2, 0, 0, -5), 0, 0
		));
		portraitPanelLayout.setConstraints(questionMark, new GridBagConstraints(
			1, 0, 1, 1, 100, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(0, -5, 1, 0), 0, 0
		));


		//Add to parent panel
		primaryBackgroundPanel.add(portraitPanel);
		primaryBackgroundPanelLayout.setConstraints(portraitPanel, new GridBagConstraints(
			0, 0, 1, 1, 100, 0,
			GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
			new Insets(10, 0, 0, 0), 0, 0
		));
	}

	/** Sets up the name panel. */
	private void setupNamePanel()
	{
		//Setup panel
		GridBagLayout namePanelLayout = new GridBagLayout();
		// Local panel; only its child labels are kept in fields.
		JPanel namePanel = new JPanel(namePanelLayout);

		namePanel.setBorder(SVStyle.getRoundedTitleBorder(UIStrings.STRING_WHO_AM_I_DIALOG_BORDER_TITLE_NAME));
		namePanel.setOpaque(false);

		//Setup components
		userPicture = new SVNonRectangularLabel(ImageUtilities.IMAGE_ICON_PERSON_LARGE);
		userNameLabel = new SVStyleLabel(UIStrings.STRING_WHO_AM_I_DIALOG_LABEL_USERNAME, SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		fullNameLabel = new SVStyleLabel(UIStrings.STRING_WHO_AM_I_DIALOG_LABEL_FULLNAME, SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		emailLabel = new SVStyleLabel(UIStrings.STRING_WHO_AM_I_DIALOG_LABEL_EMAIL, SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);

		// Values are wrapped in SVNonConstantString, while the captions above pass UIStrings keys.
		userNameValue = new SVStyleLabel(new SVNonConstantString(userName), SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		fullNameValue = new SVStyleLabel(new SVNonConstantString(fullName), SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		emailValue = new SVStyleLabel(new SVNonConstantString(email), SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);

		//Make alignment to the left
		userNameValue.setHorizontalAlignment(SwingConstants.LEFT);
		fullNameValue.setHorizontalAlignment(SwingConstants.LEFT);
		emailValue.setHorizontalAlignment(SwingConstants.LEFT);

		//Adds to panel
		namePanel.add(userPicture);
		namePanel.add(userNameLabel);
		namePanel.add(fullNameLabel);
		namePanel.add(emailLabel);
		namePanel.add(userNameValue);
		namePanel.add(fullNameValue);
		namePanel.add(emailValue);

		// The picture spans rows 0 and 1 in column 0; the email row (row 2) lies below it.
		namePanelLayout.setConstraints(userPicture, new GridBagConstraints(
			0, 0, 1, 2, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(0, 2, 0, 5), 0, 0
		));
		// Caption cells have weight 0 and a 20-pixel right inset; the value cells in column 2 have
		// weightx 100, so they take all extra width.
		namePanelLayout.setConstraints(userNameLabel, new GridBagConstraints(
			1, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 2, 0, 20), 0, 0
		));
		namePanelLayout.setConstraints(userNameValue, new GridBagConstraints(
			2, 0, 1, 1, 100, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(0, 2, 0, 0), 0, 0
		));
		namePanelLayout.setConstraints(fullNameLabel, new GridBagConstraints(
			1, 1, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 2, 0, 20), 0, 0
		));
		namePanelLayout.setConstraints(fullNameValue, new GridBagConstraints(
			2, 1, 1, 1, 100, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(0, 2, 0, 0), 0, 0
		));
		namePanelLayout.setConstraints(emailLabel, new GridBagConstraints(
			1, 2, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.NONE,
			new Insets(0, 2, 0, 20), 0, 0
		));
		namePanelLayout.setConstraints(emailValue, new GridBagConstraints(
			2, 2, 1, 1, 100, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(0, 2, 0, 0), 0, 0
		));

		//Add to parent panel
		primaryBackgroundPanel.add(namePanel);
		// Row 1 with weighty 0 keeps this panel at its preferred height, leaving vertical growth
		// to the computers panel in row 2.
		primaryBackgroundPanelLayout.setConstraints(namePanel, new GridBagConstraints(
			0, 1, 1, 1, 100, 0,
			GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(10, 10, 0, 10), 0, 0
		));
	}

	/** Sets up the computers panel listing the root user's own non-group nodes. */
	private void setupComputersPanel()
	{
		//Setup panel
		GridBagLayout computersPanelLayout = new GridBagLayout();
		JPanel computersPanel = new JPanel(computersPanelLayout);

		computersPanel.setBorder(SVStyle.getRoundedTitleBorder(UIStrings.STRING_WHO_AM_I_DIALOG_BORDER_TITLE_COMPUTERS));
		computersPanel.setOpaque(false);

		//Other components
		computerPicture = new SVNonRectangularLabel(ImageUtilities.IMAGE_ICON_DEVICE_COMPUTER_LARGE);
		currentComputerNameLabel = new SVStyleLabel(UIStrings.STRING_WHO_AM_I_DIALOG_LABEL_CURRENT_COMPUTER_NAME, SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
		allComputersLabel = new SVStyleLabel(UIStrings.STRING_WHO_AM_I_DIALOG_LABEL_ALL_COMPUTERS, SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);

		currentComputerNameValue = new SVStyleLabel(new SVNonConstantString(currentComputerName), SVStyle.FONT_BUTTON_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);

		// Filled by the node loop below; the list shows the model's strings in insertion order.
		DefaultListModel computerListModel = new DefaultListModel();
		JList computerList = new JList(computerListModel);
		// The vertical scrollbar is always shown, while the horizontal one appears only for names
		// wider than the list.
		JScrollPane computerListScrollPane = new JScrollPane(computerList, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		computerList.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD));
		// A node is listed only if its owner equals rootUserData and it is not a group node: for
		// nodes A (owned by root, not a group), B (a group node) and C (another owner), only A
		// appears. An empty node list leaves the list empty.
		for (int i = 0; i < nodes.size(); i++)
		{
			NodeItem nodeData = (NodeItem)nodes.get(i);
			if (nodeData.getOwner().equals(rootUserData) && !nodeData.isGroupNode())
				computerListModel.addElement(SVStyle.internationalizeText(nodeData.getNodeName(), true, false));
		}

		//Make alignment to the left
		currentComputerNameValue.setHorizontalAlignment(SwingConstants.LEFT);
		// Top alignment keeps the picture beside the first row, since it spans all three rows of
		// this panel.
		computerPicture.setVerticalAlignment(SwingConstants.TOP);

		//Style the scroll pane
		computerListScrollPane.setVerticalScrollBar(new SVScrollBar(SwingConstants.VERTICAL));
		computerListScrollPane.setHorizontalScrollBar(new SVScrollBar(SwingConstants.HORIZONTAL));
		computerListScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());

		//Add to parent panel
		computersPanel.add(computerPicture);
		computersPanel.add(currentComputerNameLabel);
		computersPanel.add(allComputersLabel);
		computersPanel.add(currentComputerNameValue);
		computersPanel.add(computerListScrollPane);

		// The picture spans rows 0 to 2 in column 0, next to the current-name row, the caption and
		// the list.
		computersPanelLayout.setConstraints(computerPicture, new GridBagConstraints(
			0, 0, 1, 3, 0, 0,
			GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
			new Insets(0, 3, 0, 10), 0, 0
		));
		// The negative left inset of -3 pulls the text slightly toward the picture; the value cell
		// uses the same offset so both line up.
		computersPanelLayout.setConstraints(currentComputerNameLabel, new GridBagConstraints(
			1, 0, 1, 1, 0, 0,
			GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
			new Insets(10, -3, 0, 20), 0, 0
		));
		computersPanelLayout.setConstraints(currentComputerNameValue, new GridBagConstraints(
			2, 0, 1, 1, 100, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(10, -3, 0, 0), 0, 0
		));
		// Spans columns 1 and 2, so the caption runs across the full width above the list.
		computersPanelLayout.setConstraints(allComputersLabel, new GridBagConstraints(
			1, 1, 2, 1, 100, 0,
			GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(5, -2, 0, 0), 0, 0
		));
		// weighty 100 makes the list absorb any vertical growth inside this panel; it spans the
		// same two columns as its caption.
		computersPanelLayout.setConstraints(computerListScrollPane, new GridBagConstraints(
			1, 2, 2, 1, 50, 100,
			GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(0, -3, 5, 5), 0, 0
		));

		//Add to parent panel
		primaryBackgroundPanel.add(computersPanel);
		// Row 2 with weights 100/100, so this panel takes the dialog's extra width and height.
		primaryBackgroundPanelLayout.setConstraints(computersPanel, new GridBagConstraints(
			0, 2, 1, 1, 100, 100,
			GridBagConstraints.WEST, GridBagConstraints.BOTH,
			new Insets(10, 10, 10, 10), 0, 0
		));
	}


	//******************************
	//ActionListener implementation
	//******************************
	public void actionPerformed(ActionEvent event)
	{
		// Compares the source by identity with the two button fields; events from other sources do
		// nothing.
		if (event.getSource() == okButton)
			dispose();
		else if (event.getSource() == editUserProfile)
		{
			// The encrypted ID replaces the %%encryptedUserItemID%% placeholder in the URL stored
			// under URL_EDIT_PROFILE.
			String encryptedUserItemID = UserItemUtil.getEncryptedUserItemID();
			String editProfileURL = URLManager.getURLWithReplace("URL_EDIT_PROFILE", "%%encryptedUserItemID%%", encryptedUserItemID);
			// Opens the URL through the registered app user and leaves this dialog open.
			lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(editProfileURL, true);
		}
	}
}
