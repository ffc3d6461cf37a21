/*
 * Shows an invitation form with To, Subject and Message fields, an optional row for a shared
 * device, and a collapsible read-only HTML preview of the outgoing email, then turns the entries
 * into invitations. Typing is debounced through a Swing Timer that rebuilds the preview and
 * decides whether OK may be pressed. The preview and the real body share doBodyReplacement, which
 * fills the REPLACEMENT_KEY tokens in localized templates. On OK, processOK passes the addresses
 * to UserListAnalyzer, refuses invalid or self addresses, asks about registered ones and creates
 * the invitations. The static doInvitation wraps this in a transaction that also adds the invitees
 * to the owner's default group and commits it.
 */
package lorlelin.webTop.client.gui3.sharingDialogs;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.GroupItem;
import com.priritia.communication.authorization.client.GroupItemUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVVerticalScroll;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.sharingDialogs.a.UserListAnalyzer;

public class InviteUserDialog
	extends SVRigidMinimumJDialog
	implements
	ActionListener,
	ComponentListener,
	FocusListener,
	KeyListener,
	MouseListener,
	WindowListener {

	/**
	 * Tokens that the replacement methods below search for in the localized templates; a token
	 * must match the template text exactly, angle brackets included, or it stays in the output
	 * unchanged.
	 */
	private final static String REPLACEMENT_KEY_FROM = "<PririTia_From>";

	private final static String REPLACEMENT_KEY_TO = "<PririTia_To>";

	private final static String REPLACEMENT_KEY_SUBJECT = "<PririTia_Subject>";

	private final static String REPLACEMENT_KEY_URL = "<Lorlelin_URL>";

	public final static String REPLACEMENT_KEY_CUSTOM_MESSAGE = "<PririTia_Custom_Message>";

	public final static String REPLACEMENT_KEY_FIXED_MESSAGE = "<PririTia_Fixed_Message>";

	private final static String REPLACEMENT_KEY_FIRST_NAME = "<PririTia_First>";

	private final static String REPLACEMENT_KEY_LAST_NAME = "<PririTia_Last>";

	private final static String REPLACEMENT_KEY_FULL_NAME = "<PririTia_Full>";

	private final static String REPLACEMENT_KEY_START_LINK = "<PririTia_Start_Link>";

	private final static String REPLACEMENT_KEY_END_LINK = "<PririTia_End_Link>";

	private final static String REPLACEMENT_KEY_DEVICE_NAME = "<PririTia_Device_Name>";

	/**
	 * The body that is actually sent keeps this token itself as the href value of its link; this
	 * accessor lets other code find that token in the body.
	 */
	public static String getUrlReplacementKey() {
		return REPLACEMENT_KEY_URL;
	}

	private GridBagLayout mainPanelLayout;

	private SVRoundedGradientImagePanel mainPanel;

	private GridBagLayout topPanelLayout;

	private JPanel topPanel;

	private AuthorizationAgent transactionAuthAgent;

	private DeviceItem deviceData;

	/**
	 * Starts true so that every exit other than a successful processOK reads as cancelled,
	 * including Escape and the window close box; only processOK sets it to false.
	 */
	private boolean isCancelled = true;

	private SVStyleLabel labelTo;

	private SVStyleLabel labelSubject;

	private SVStyleLabel labelMessage;

	private SVStyleLabel labelShareItem;

	private SVStyleLabel labelDeviceInfo;

	private SVStyleCheckBox showScroll;

	private JScrollPane scrollEditMessage;

	private JScrollPane scrollEmailMessageBody;

	private SVStyleLabel labelEmailMessageBody;

	/**
	 * Fillers inside scrolledPanel that take up spare width and height so the preview label keeps
	 * its natural size in the top-left corner.
	 */
	private JPanel magicalInvisibleHorizontalSpacer;

	private JLabel magicalInvisibleVerticalSpacer;

	private JPanel scrolledPanel;

	private SVStyleButton buttonCancel;

	private SVStyleButton buttonOK;

	private JTextField editEmail;

	private JTextField editSubject;

	private JTextArea editMessage;

	/**
	 * Set only by processOK, so it stays null until OK is pressed; doInvitation and
	 * getInvitedUserItems read its result lists afterwards.
	 */
	public UserListAnalyzer userListAnalyzer;

	private final static int MARGIN = 5;

	private GridBagConstraints gbc;

	/**
	 * Placeholder texts the fields start with; the isInitial methods compare the fields against
	 * these to tell untouched fields from edited ones.
	 */
	private String initialEmailStr;

	private String initialSubjectStr;

	private String initialMessageStr;

	/**
	 * Runs the whole invite flow over a frame and reports whether invitations were made. The
	 * dialog and the group changes share one cloned authorization agent, so the invitations
	 * created in processOK and the group additions are committed together by commitTransaction.
	 * Returns false on cancel, and also when any step throws, after printing the stack trace.
	 */
	public static boolean doInvitation(JFrame owner) {
		try {
			InviteUserDialog dialog = new InviteUserDialog(owner);

			AuthorizationAgent transactionAuthAgent =
				CommunicationFactory
					.getSingleton()
					.getUserAuthorizationAgentSingleton()
					.getClone();

			dialog.initialize(transactionAuthAgent, null);
			// The outcome is read only after show() returns, so this relies on the dialog having
			// been closed by then.
			dialog.show();

			if (dialog.isCancelled == true) {
				return false;
			}

			/* - - - - - - - Start a Transaction - - - - - - - - */
			ClientUserItem userItem =
				(ClientUserItem) transactionAuthAgent.getRootDataObject();
			// Both the newly invited people and the registered users confirmed in processOK join
			// the owner's default group, which is found or created here.
			GroupItem defaultGroup = GroupItemUtil.findOrCreateDefaultGroup(userItem);

			Vector inviteesUserItem = dialog.userListAnalyzer.invitationUserItems;
			defaultGroup.transactionAddGroupMembers(inviteesUserItem);

			Vector registeredUsers = dialog.userListAnalyzer.registeredUserItems;
			defaultGroup.transactionAddGroupMembers(registeredUsers);

			transactionAuthAgent.commitTransaction();
			/* - - - - - - - End a Transaction - - - - - - - - */

			System.out.println(
				"Sent invitation and added to default group: isSuccessful");

			return true;
		} catch (Exception exception) {
			exception.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds and initializes a dialog over another dialog for a given device. Unlike doInvitation,
	 * it neither shows the dialog nor commits, so showing it, checking getIsCancelled and
	 * committing the agent are left to whoever calls it.
	 */
	public static InviteUserDialog createFindUserDialog(
		JDialog owner,
		AuthorizationAgent transactionAuthAgent,
		DeviceItem deviceData) {
		InviteUserDialog dialog = new InviteUserDialog(owner);
		dialog.initialize(transactionAuthAgent, deviceData);

		return dialog;

	}

	/**
	 * Turns off size and position remembering and writes a fixed 450 by 280 rectangle at the
	 * current location into the preferences under the dialog's name, the same size passed to the
	 * superclass. The JFrame constructor below does the same for a frame owner.
	 */
	private InviteUserDialog(JDialog owner) {
		super(
			owner,
			UIStrings
				.getString(UIStrings.STRING_INVITE_USER_DIALOG_TITLE)
				.getString(),
			true,
			new Dimension(450, 280),
			UserPreferences.NAME_INVITE_USER_DIALOG);

		setRememberSizeAndPosition(false);

		UserPreferences.getUserPreferencesSingleton().setRectangle(
			UserPreferences.NAME_INVITE_USER_DIALOG,
			new Rectangle(getLocation().x, getLocation().y, 450, 280),
			true);

	}
	private InviteUserDialog(JFrame owner) {
		super(
			owner,
			UIStrings
				.getString(UIStrings.STRING_INVITE_USER_DIALOG_TITLE)
				.getString(),
			true,
			new Dimension(450, 280),
			UserPreferences.NAME_INVITE_USER_DIALOG);

		setRememberSizeAndPosition(false);

		UserPreferences.getUserPreferencesSingleton().setRectangle(
			UserPreferences.NAME_INVITE_USER_DIALOG,
			new Rectangle(getLocation().x, getLocation().y, 450, 280),
			true);

	}

	/**
	 * Creates a field whose standard button font has its name swapped for one suited to the
	 * current locale, the same font that editMessage receives in initialize.
	 */
	private JTextField getNewInviteTextField(String text) {
		JTextField textField = new JTextField(text);
		Font font = SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD);
		font =
			SVStyle.getFontWithChangedNameForGivenLocale(
				font,
				SVStyle.getLocale());

		textField.setFont(font);
		return textField;
	}

	private SVHTMLTextPane getNewInviteTextPane(String text) {
		SVHTMLTextPane textPane = new SVHTMLTextPane();
		textPane.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD));

		textPane.setText(text);
		return textPane;
	}

	/**
	 * Builds the form and wires the listeners; it must run before the dialog is shown. The agent
	 * and device are stored first, and the edit fields are created before the preview label,
	 * because building the preview text already reads the agent's root user and all three fields.
	 */
	private void initialize(
		AuthorizationAgent transactionAuthAgent,
		DeviceItem deviceData) {
		this.transactionAuthAgent = transactionAuthAgent;
		this.deviceData = deviceData;

		mainPanelLayout = new GridBagLayout();
		mainPanel =
			new SVRoundedGradientImagePanel(mainPanelLayout, 20);
		mainPanel.setGradient(
			1,
			SVStyle.SV_CHANGED_WINDOW_COLOR,
			5,
			SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		setContentPane(mainPanel);

		initialEmailStr =
			UIStrings
				.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_INIT_TO)
				.getString();
		initialSubjectStr =
			UIStrings
				.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_INIT_SUBJECT)
				.getString();
		initialMessageStr =
			UIStrings
				.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_INIT_MESSAGE)
				.getString();

		// eliminate HTML break tags
		initialMessageStr =
			StringFunctions.replaceAll(initialMessageStr, "<br>", "\n");

		editEmail = getNewInviteTextField(initialEmailStr);
		editSubject = getNewInviteTextField(initialSubjectStr);

		// Starts with the message after the <br> to newline step, the same value isInitialMessage
		// compares against, so an untouched area is still recognised as the placeholder. Four rows
		// by sixty columns, wrapping at word boundaries.
		editMessage = new JTextArea(initialMessageStr, 4, 60);
		editMessage.setLineWrap(true);
		editMessage.setWrapStyleWord(true);

		Font font = SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD);
		font =
			SVStyle.getFontWithChangedNameForGivenLocale(
				font,
				SVStyle.getLocale());
		editMessage.setFont(font);

		scrollEditMessage = new SVVerticalScroll(editMessage, MARGIN, 0);
		scrollEditMessage.setBackground(Color.white);

		labelTo =
			new SVStyleLabel(
				UIStrings.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_TO)
				, SVStyle
					.FONT_BUTTON_STANDARD, SwingConstants.LEFT, 
				SVStyle
					.COLOR_35_STANDARD_TEXT);

		labelSubject =
			new SVStyleLabel(
				UIStrings.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_SUBJECT)
				, SVStyle
					.FONT_BUTTON_STANDARD, SwingConstants.LEFT, 
				SVStyle
					.COLOR_35_STANDARD_TEXT);

		labelMessage =
			new SVStyleLabel(
				UIStrings.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_MESSAGE)
				, SVStyle
					.FONT_BUTTON_STANDARD, SwingConstants.LEFT, 
				SVStyle
					.COLOR_35_STANDARD_TEXT);

		labelShareItem =
			new SVStyleLabel(
				UIStrings.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_SHARE_ITEM)
				, SVStyle
					.FONT_BUTTON_STANDARD, SwingConstants.LEFT, 
				SVStyle
					.COLOR_35_STANDARD_TEXT);

		// Without a device the share row is skipped later and a zero-size panel takes its grid row
		// instead.
		if (deviceData == null) {         
			labelDeviceInfo = null;
		} else {
			int deviceIconID = ImageUtilities.getMediumDeviceIconID(deviceData);
			labelDeviceInfo =
				new SVStyleLabel(
					deviceIconID,
					new SVNonConstantString(deviceData.getName()),
					SVStyle.FONT_BUTTON_STANDARD,
					SwingConstants.LEFT);
			labelDeviceInfo.setForeground(
				SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
		}

		// add the component listener
		labelEmailMessageBody =
			new SVStyleLabel(
				new SVNonConstantString(getFullPreviewHtml()),
				SVStyle.FONT_BUTTON_STANDARD,
				SwingConstants.LEFT);
		// componentResized grows scrolledPanel whenever this label changes size, keeping the
		// scrollable area in step with the preview text.
		labelEmailMessageBody.addComponentListener(this);

		// Transparent filler to the right of the preview label; with weightx 100 it takes all
		// spare width. Its magenta background is not painted while the panel is non-opaque.
		magicalInvisibleHorizontalSpacer = new JPanel();
		magicalInvisibleHorizontalSpacer.setOpaque(false);
		magicalInvisibleHorizontalSpacer.setBackground(new Color(255, 0, 255));
		magicalInvisibleHorizontalSpacer.setMinimumSize(new Dimension(5, 5));

		// Filler below the label, at least 302 by 10 pixels; with weighty 100 it takes spare
		// height so the label stays at the top.
		magicalInvisibleVerticalSpacer = new JLabel(" ");
		magicalInvisibleVerticalSpacer.setOpaque(false);
		magicalInvisibleVerticalSpacer.setBackground(new Color(255, 0, 255));
		magicalInvisibleVerticalSpacer.setSize(new Dimension(302, 10));
		magicalInvisibleVerticalSpacer.setMinimumSize(new Dimension(302, 10));

		GridBagLayout scrolledPanelLayout = new GridBagLayout();
		scrolledPanel = new JPanel(scrolledPanelLayout);
		// A temporary 100 by 100 size; componentResized replaces it once the label has been laid
		// out.
		scrolledPanel.setPreferredSize(new Dimension(100, 100));
		scrolledPanel.setBackground(Color.lightGray);

		scrolledPanel.add(labelEmailMessageBody);
		scrolledPanel.add(magicalInvisibleHorizontalSpacer);
		scrolledPanel.add(magicalInvisibleVerticalSpacer);
		scrolledPanelLayout.setConstraints(
			labelEmailMessageBody,
			new SVGridBagConstraints(
				0,
				0,
				1,
				1,
				0,
				0,
				new Insets(5, 5, 5, 5),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH));

		scrolledPanelLayout.setConstraints(
			magicalInvisibleHorizontalSpacer,
			new SVGridBagConstraints(
				1,
				0,
				1,
				1,
				100,
				0,
				new Insets(0, 0, 0, 0),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL));

		scrolledPanelLayout.setConstraints(
			magicalInvisibleVerticalSpacer,
			new SVGridBagConstraints(
				0,
				1,
				1,
				1,
				0,
				100,
				new Insets(0, 0, 0, 0),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.VERTICAL));

		// The vertical bar is always shown and the horizontal one only when needed, and both are
		// swapped for SVScrollBar; the 10 pixel unit increment sets how far one arrow or wheel
		// step moves.
		scrollEmailMessageBody =
			new JScrollPane(
				scrolledPanel,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollEmailMessageBody.setHorizontalScrollBar(
			new SVScrollBar(JScrollBar.HORIZONTAL));
		scrollEmailMessageBody.setVerticalScrollBar(
			new SVScrollBar(JScrollBar.VERTICAL));

		scrollEmailMessageBody.getVerticalScrollBar().setUnitIncrement(10);
		// Clicks on the preview go to mouseClicked, which tells the user the preview is read-only.
		labelEmailMessageBody.addMouseListener(this);

		// Expands or collapses the preview; it starts unchecked to match the collapsed preview
		// size set below.
		showScroll =
			new SVStyleCheckBox(
				UIStrings.STRING_INVITE_USER_DIALOG_SHOW_EMAIL,
				SVStyle.FONT_BUTTON_STANDARD,
				false);

		// use the standard text color
		showScroll.setForeground(
			SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));

		buttonCancel =
			new SVStyleButton(
				UIStrings.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_CANCEL)
				, SVStyle
					.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
		buttonOK =
			new SVStyleButton(
				UIStrings.getString(UIStrings
					.STRING_INVITE_USER_DIALOG_OK)
				, SVStyle
					.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);

		topPanelLayout = new GridBagLayout();
		topPanel = new JPanel(topPanelLayout);
		topPanel.setOpaque(false);

		// mainPanel has two rows: the form in row 0 and the right-aligned button panel in row 1.
		mainPanel.add(topPanel);
		mainPanelLayout.setConstraints(
			topPanel,
			new SVGridBagConstraints(
				0,
				0,
				1,
				1,
				100,
				100,
				new Insets(5, 5, 5, 5),
				GridBagConstraints.NORTH,
				GridBagConstraints.BOTH));

		//---- Add the components ----
		topPanel.add(labelTo);
		// topPanel rows: 0 To, 1 Subject, 2 Message, 3 shared device or a filler, 4 the preview
		// check box, 5 the preview; labels sit in column 0 and inputs in column 1.
		topPanel.add(editEmail);
		topPanel.add(labelSubject);
		topPanel.add(editSubject);
		topPanel.add(labelMessage);
		topPanel.add(scrollEditMessage);

		// add the constraints 
		topPanelLayout.setConstraints(
			labelTo,
			new SVGridBagConstraints(
				0,
				0,
				1,
				1,
				0,
				0,
				new Insets(5, 10, 5, 0),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE));

		topPanelLayout.setConstraints(
			editEmail,
			new SVGridBagConstraints(
				1,
				0,
				1,
				1,
				0,
				0,
				new Insets(5, 0, 5, 10),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL));

		topPanelLayout.setConstraints(
			labelSubject,
			new SVGridBagConstraints(
				0,
				1,
				1,
				1,
				0,
				0,
				new Insets(0, 10, 5, 0),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE));

		topPanelLayout.setConstraints(
			editSubject,
			new SVGridBagConstraints(
				1,
				1,
				1,
				1,
				0,
				0,
				new Insets(0, 0, 5, 10),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL));

		topPanelLayout.setConstraints(
			labelMessage,
			new SVGridBagConstraints(
				0,
				2,
				1,
				1,
				0,
				0,
				new Insets(0, 10, 5, 0),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE));

		topPanelLayout.setConstraints(
			scrollEditMessage,
			new SVGridBagConstraints(
				1,
				2,
				1,
				1,
				0,
				0,
				new Insets(0, 0, 5, 10),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL));

		// Row 3 shows the shared device's icon and name when there is one; otherwise a zero-size
		// panel spanning both columns fills row 3.
		if (labelDeviceInfo != null) {
			topPanel.add(labelShareItem);
			topPanel.add(labelDeviceInfo);

			topPanelLayout.setConstraints(
				labelShareItem,
				new SVGridBagConstraints(
					0,
					3,
					1,
					1,
					0,
					0,
					new Insets(0, 10, 5, 0),
					GridBagConstraints.EAST,
					GridBagConstraints.VERTICAL));

			topPanelLayout.setConstraints(
				labelDeviceInfo,
				new SVGridBagConstraints(
					1,
					3,
					1,
					1,
					0,
					0,
					new Insets(0, 0, 5, 10),
					GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL));
		} else { // fake it out..
			JPanel dummy = new JPanel();
			dummy.setOpaque(false);
			dummy.setPreferredSize(new Dimension(0, 0));
			topPanel.add(dummy);
			topPanelLayout.setConstraints(
				dummy,
				new SVGridBagConstraints(
					0,
					3,
					2,
					1,
					0,
					0,
					new Insets(0, 0, 0, 0),
					GridBagConstraints.SOUTHWEST,
					GridBagConstraints.NONE));

		}

		topPanel.add(showScroll);

		topPanelLayout.setConstraints(
			showScroll,
			new SVGridBagConstraints(
				0,
				4,
				2,
				1,
				100,
				0,
				new Insets(0, 5, 0, 0),
				GridBagConstraints.SOUTHWEST,
				GridBagConstraints.HORIZONTAL));

		// The preview spans both columns and has weight 100 in each direction but fills only
		// horizontally, so extra height goes around it rather than into it; its height comes from
		// the preferred size set here and in actionPerformed.
		topPanel.add(scrollEmailMessageBody);
		topPanelLayout.setConstraints(
			scrollEmailMessageBody,
			new SVGridBagConstraints(
				0,
				5,
				2,
				1,
				100,
				100,
				new Insets(5, 10, 10, 10),
				GridBagConstraints.NORTHWEST,
				GridBagConstraints.HORIZONTAL));

		// the preview starts collapsed
		scrollEmailMessageBody.setMinimumSize(new Dimension(332, 0));
		scrollEmailMessageBody.setPreferredSize(new Dimension(332, 0));

		// Keeps short preview text at the top of the label rather than centred vertically.
		labelEmailMessageBody.setVerticalAlignment(JLabel.TOP);

		FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 5);
		JPanel buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque(false);
		buttonPanel.add(buttonOK);
		buttonPanel.add(buttonCancel);
		mainPanel.add(buttonPanel);
		mainPanelLayout.setConstraints(
			buttonPanel,
			new SVGridBagConstraints(
				0,
				1,
				1,
				1,
				100,
				100,
				new Insets(0, 0, 0, 5),
				GridBagConstraints.SOUTHEAST,
				GridBagConstraints.BOTH));

		addWindowListener(this);
		buttonCancel.addActionListener(this);
		buttonOK.addActionListener(this);

		// OK stays disabled until the keyTyped timer finds every required field edited. As the
		// default button, it also ignores Enter while disabled.
		buttonOK.setEnabled(false);
		showScroll.addActionListener(this);

		// Key events drive the debounced preview refresh; focus events select all text so a
		// placeholder is overwritten on the first keystroke.
		editEmail.addKeyListener(this);
		editSubject.addKeyListener(this);
		editMessage.addKeyListener(this);

		editEmail.addFocusListener(this);
		editSubject.addFocusListener(this);
		editMessage.addFocusListener(this);

		getRootPane().setDefaultButton(buttonOK);

		setupHelpAction();
		setupCancelAction();

		// Sizes the dialog to the collapsed layout before resizing is turned off; expanding or
		// collapsing the preview later repacks from actionPerformed.
		pack();
		setResizable(false);

	}

	/*
	 * Setup the cancel action via the escape key
	 */
	public void setupCancelAction() {
		// Escape is bound for the whole focused window, so it works whichever field has focus. It
		// disposes without calling processCancel, which ends the same way because isCancelled is
		// still true until processOK succeeds.
		final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
		KeyStroke keyStroke =
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			keyStroke,
			CANCEL_ACTION_KEY);

		AbstractAction abstractAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// clean up dialog
				InviteUserDialog.this.dispose();
			}
		};
		getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);
	}

	/**
	 * Selects the whole text of the field that gained focus, so typing replaces the placeholder
	 * instead of appending to it.
	 */
	public void focusGained(FocusEvent e) {
		Object source = e.getSource();

		if (source == editEmail) {
			editEmail.setSelectionStart(0);
			editEmail.setSelectionEnd(editEmail.getText().length());
		}

		if (source == editMessage) {
			editMessage.setSelectionStart(0);
			editMessage.setSelectionEnd(editMessage.getText().length());
		}

		if (source == editSubject) {
			editSubject.setSelectionStart(0);
			editSubject.setSelectionEnd(editSubject.getText().length());
		}
	}
	public void focusLost(FocusEvent e) {
	}

	/**
	 * True while a refresh timer is waiting, so a burst of keystrokes schedules one refresh.
	 * keyTyped and the Swing Timer callback both run on the event dispatch thread.
	 */
	private volatile boolean isTimerAlreadyPending = false;

	/**
	 * Debounces typing: the first key after a refresh starts a single-shot 250 ms timer, and later
	 * keys do nothing until it fires. For example, keys at 0, 100 and 200 ms give one refresh at
	 * about 250 ms, and a key at 300 ms starts a new timer. Each refresh rebuilds the preview and
	 * recomputes whether OK is enabled.
	 */
	public void keyTyped(KeyEvent e) {
		if (isTimerAlreadyPending == false) {
			ActionListener taskPerformer = new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					isTimerAlreadyPending = false;

					updateBodyHtml();
					buttonOK.setEnabled(areAllRequiredTextFieldsEdited());
				}
			};
			Timer timer = new Timer(250, taskPerformer);
			timer.setRepeats(false);
			timer.start();
			isTimerAlreadyPending = true;
		}

	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	private void updateBodyHtml() {
		labelEmailMessageBody.setText(getFullPreviewHtml());
	}

	/**
	 * Builds the preview shown in the dialog from the preview template with HOME_URL filled in. It
	 * then fills the To, From and Subject tokens and runs the shared body replacement with
	 * underlining instead of a working link. Untouched placeholder text in To or Subject shows as
	 * empty rather than as the prompt, and the sender is the full name of the agent's root user.
	 */
	private String getFullPreviewHtml() {
		String template =
			UIStrings.getStringWithTokenReplace(
				UIStrings.STRING_INVITE_USER_DIALOG_EMAIL_PREVIEW,
				"HOME_URL" ,lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_PRIRITIA_DOWNLOAD"));

		String emailStr = editEmail.getText();
		if (isInitialEmail() == true) {
			emailStr = "";
		}
		template =
			StringFunctions.replaceAll(template, REPLACEMENT_KEY_TO, emailStr);

		UserItem userData = (UserItem) transactionAuthAgent.getRootDataObject();
		String ownerStr = UserItemUtil.getFullName(userData);
		template =
			StringFunctions.replaceAll(template, REPLACEMENT_KEY_FROM, ownerStr);

		String subjectStr =
			StringFunctions.htmlEncode(editSubject.getText());
		if (isInitialSubject() == true) {
			subjectStr = "";
		}
		template =
			StringFunctions.replaceAll(
				template,
				REPLACEMENT_KEY_SUBJECT,
				subjectStr);

		template = doBodyReplacement(template, false);
		return template;
	}

	/**
	 * Builds the body that is actually sent, from a different template than the preview and with a
	 * real anchor for the link tokens; processOK passes it to createInvitations.
	 */
	private String getEmailMessageBody() {
		String template =
			UIStrings.getStringWithTokenReplace(
				UIStrings.STRING_INVITE_USER_DIALOG_EMAIL_BODY,
				"HOME_URL" , 
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_PRIRITIA_DOWNLOAD"));
		return doBodyReplacement(template, true);
	}

	/**
	 * Chooses the fixed paragraph for the kind of item being shared. With no device, or with a
	 * type not listed, it uses the default text with HOME_URL filled in; desktop, folder, video
	 * and drive devices each get their own string.
	 */
	private static String getDeviceSpecificFixedMessage(DeviceItem deviceData) {
		String fixedMessageStr = "";
		if (deviceData == null) {
			fixedMessageStr =
				UIStrings.getStringWithTokenReplace(
					UIStrings.STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_DEFAULT,
					"HOME_URL" , 
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_PRIRITIA_DOWNLOAD"));
		} else {
			int deviceType = deviceData.getType();

			switch (deviceType) {
				case DeviceItem.DEVICE_TYPE_DESKTOP :
					fixedMessageStr =
						UIStrings
							.getString(UIStrings
							.STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_DESKTOP)
							.
							getString();
					break;

				case DeviceItem.DEVICE_TYPE_FOLDER :
					fixedMessageStr =
						UIStrings
							.getString(UIStrings
							.STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_FOLDER)
							.
							getString();
					break;

				case DeviceItem.DEVICE_TYPE_VIDEO :
					fixedMessageStr =
						UIStrings
							.getString(UIStrings
							.STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_CAMERA)
							.
							getString();
					break;

				case DeviceItem.DEVICE_TYPE_DRIVE :
					fixedMessageStr =
						UIStrings
							.getString(UIStrings
							.STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_DRIVE)
							.
							getString();
					break;

				default :
					fixedMessageStr =
						UIStrings.getStringWithTokenReplace(
							UIStrings.STRING_INVITE_USER_DIALOG_FIXED_MESSAGE_DEFAULT,
							"HOME_URL" ,
							lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_PRIRITIA_DOWNLOAD"));
					break;
			}
		}

		// With a device, its node and name are joined into the device-name token: a device named
		// Photos on a node named Office becomes Office - Photos. Without a device, the default
		// text is returned unchanged.
		if (deviceData != null) {
			String deviceName = deviceData.getName();
			String nodeName = deviceData.getNode().getNodeName();
			String fullDeviceName = nodeName + " - " + deviceName;

			fixedMessageStr =
				StringFunctions.replaceAll(
					fixedMessageStr,
					REPLACEMENT_KEY_DEVICE_NAME,
					fullDeviceName);

		}

		return fixedMessageStr;

	}
	/**
	 * Fills the tokens shared by the preview and the sent body. The fixed message is inserted
	 * first, so any name, link or line-break tokens it contains are also replaced by the later
	 * steps. The user's message comes next, HTML-encoded, then the sender's last name and full
	 * name, also encoded.
	 */
	private String doBodyReplacement(String template, boolean isUrlFunctional) {

		String fixedMessageStr = getDeviceSpecificFixedMessage(deviceData);
		template =
			StringFunctions.replaceAll(
				template,
				REPLACEMENT_KEY_FIXED_MESSAGE,
				fixedMessageStr);

		String customMessageStr =
			StringFunctions.htmlEncode(editMessage.getText());
		template =
			StringFunctions.replaceAll(
				template,
				REPLACEMENT_KEY_CUSTOM_MESSAGE,
				customMessageStr);

		UserItem userData = (UserItem) transactionAuthAgent.getRootDataObject();
		String lastName =
			StringFunctions.htmlEncode(userData.getLastName());
		String fullName =
			StringFunctions.htmlEncode(UserItemUtil.getFullName(userData));
		template =
			StringFunctions.replaceAll(
				template,
				REPLACEMENT_KEY_LAST_NAME,
				lastName);
		template =
			StringFunctions.replaceAll(
				template,
				REPLACEMENT_KEY_FULL_NAME,
				fullName);

		// In the real body the anchor keeps REPLACEMENT_KEY_URL itself as its href rather than an
		// address; the preview only underlines the same text.
		if (isUrlFunctional == true) {
			template =
				StringFunctions.replaceAll(
					template,
					REPLACEMENT_KEY_START_LINK,
					"<a href=\"" + REPLACEMENT_KEY_URL + "\">");
			template =
				StringFunctions.replaceAll(
					template,
					REPLACEMENT_KEY_END_LINK,
					"</a>");
		} else { // make it look right
			template =
				StringFunctions.replaceAll(
					template,
					REPLACEMENT_KEY_START_LINK,
					"<u>");
			template =
				StringFunctions.replaceAll(
					template,
					REPLACEMENT_KEY_END_LINK,
					"</u>");

		}

		// Line endings become <br>, with \r\n handled first: a\r\nb gives a<br>b, whereas doing \n
		// first would give a\r<br>b and then a<br><br>b. This covers line breaks typed into the
		// message area as well as those in the templates.
		template =
			StringFunctions.replaceAll(
				template,
				"\r\n",
				"<br>");
		template =
			StringFunctions.replaceAll(
				template,
				"\n",
				"<br>");

		template =
			StringFunctions.replaceAll(
				template,
				"\r",
				"<br>");

		return template;

	}

	private boolean isInitialEmail() {
		return editEmail.getText().equals(initialEmailStr);
	}

	private boolean isInitialSubject() {
		return editSubject.getText().equals(initialSubjectStr);
	}

	private boolean isInitialMessage() {
		return editMessage.getText().equals(initialMessageStr);
	}

	/**
	 * OK is allowed only when To, Subject and Message all differ from their placeholders and To is
	 * not blank. Subject and Message may still be cleared to empty, because only the placeholder
	 * match is checked for them.
	 */
	private boolean areAllRequiredTextFieldsEdited() {
		if (isInitialEmail() == true) {
			return false;
		}

		if (editEmail.getText().trim().length() == 0) {
			return false;
		}

		if (isInitialSubject() == true) {
			return false;
		}

		if (isInitialMessage() == true) {
			return false;
		}
		return true;
	}

	public boolean getIsCancelled() {
		return isCancelled;
	}

	/**
	 * Null after a cancel; otherwise the invitation list that UserListAnalyzer built in processOK.
	 */
	public Vector getInvitedUserItems() {
		if (isCancelled == true) {
			return null;
		}
		return userListAnalyzer.invitationUserItems;
	}

	/**
	 * Closing the window counts as a cancel.
	 */
	public void windowClosing(WindowEvent e) {
		// clean up dialog
		processCancel();
	}

	/**
	 * One handler serves both buttons and the preview check box, which are told apart by the event
	 * source.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == buttonCancel) {
			processCancel();
		}

		if (source == buttonOK) {
			processOK();
		}

		// Checking the box sets the preview to 300 pixels high at its current preferred width and
		// repacks through pack2. Unchecking shrinks it back to height 0 at its actual width and
		// repacks with pack. topPanel is invalidated first so that the layout uses the new sizes.
		if (source == showScroll) {
			boolean selected = showScroll.isSelected();
			if (selected == true) {
				scrollEmailMessageBody.setPreferredSize(
					new Dimension(
						(int) scrollEmailMessageBody
							.getPreferredSize()
							.getWidth(),
						300));

				scrollEmailMessageBody.setMinimumSize(
					new Dimension(
						(int) scrollEmailMessageBody
							.getPreferredSize()
							.getWidth(),
						300));
				topPanel.invalidate();

				pack2();
			} else {
				scrollEmailMessageBody.setMinimumSize(
					new Dimension(scrollEmailMessageBody.getWidth(), 0));

				scrollEmailMessageBody.setPreferredSize(
					new Dimension(scrollEmailMessageBody.getWidth(), 0));

				topPanel.invalidate();
				pack();

			}

		}
	}

	/**
	 * Marks the dialog cancelled and closes it; doInvitation then returns false and
	 * getInvitedUserItems returns null.
	 */
	private void processCancel() {
		isCancelled = true;

		// clean up dialog
		dispose();
	}

	/**
	 * Checks the To text and creates the invitations. Any invalid address stops with an error.
	 * Registered addresses also stop if one is the current user or if no device is being shared;
	 * with a device the user is asked to confirm. Each early return leaves the dialog open for
	 * editing, and only a full pass clears isCancelled and closes it.
	 */
	private void processOK() {
		String text = editEmail.getText();
		String subjectStr =
			StringFunctions.htmlEncode(editSubject.getText());
		// An untouched placeholder counts as no addresses at all.
		if (isInitialEmail() == true) {
			text = "";
		}

		// Does some verification on addresses.
		userListAnalyzer = new UserListAnalyzer(transactionAuthAgent, deviceData);
		userListAnalyzer.analyze(text);

		// Refuses to send if there's anything wrong.
		if (userListAnalyzer.invalidEmails.size() > 0) {
			SVOptionPane.showMessageDialog(
				this,
				UIStrings.STRING_FOLDER_INVITE_USER_DLG_SYNTAX_ERROR
				, UIStrings.STRING_FOLDER_INVITE_USER_DLG_INVALID_SYNTAX, 
				JOptionPane.ERROR_MESSAGE);
			return;
		}else
			if (userListAnalyzer.registeredEmails.size() > 0) {
				// Maybe it was ourselves?
				boolean addedMyself = userListAnalyzer.registeredUserItems.indexOf(AuthorizationUtil.getRootUser()) != -1;
				if (addedMyself == true) {
					// Refuse to send.
					SVOptionPane.showMessageDialog(
						this,
						UIStrings
							.STRING_FOLDER_INVITE_USER_DLG_CANT_INVITE_SELF
							, 
							UIStrings  .STRING_FOLDER_INVITE_USER_DLG_CANT_INVITE_USER, 
						JOptionPane.ERROR_MESSAGE);
					return;
				}
				// Ask question

				String registeredEmailList = "";
				// Builds one bold, indented line per address, with no trailing break. For example,
				// two addresses a@x and b@y give
				// "&nbsp;&nbsp;<B>a@x</B><BR>&nbsp;&nbsp;<B>b@y</B>".
				for (int i = 0; i < userListAnalyzer.registeredEmails.size(); i++) {
					String registeredEmail =
						userListAnalyzer.registeredEmails.getString(i);
					registeredEmailList += "&nbsp;&nbsp;<B>" + registeredEmail + "</B>";

					if (i < userListAnalyzer.registeredEmails.size() -1) {
						registeredEmailList += "<BR>";
					}
				}

				// Without a device, registered addresses are listed in an error message and
				// nothing is sent.
				if (deviceData == null) {
					// Tell the user that this person is a PririTia user.  Cannot copy link.
					String stringWithTokenReplace =
						UIStrings.getStringWithTokenReplace(
							UIStrings.STRING_INVITE_USER_DIALOG_CANNOT_BE_SENT,
							"EMAIL",
							registeredEmailList);
					SVOptionPane.showMessageDialog(
						this,
						new SVNonConstantString(SVStyle.internationalizeText(stringWithTokenReplace, true, false)),
						UIStrings.STRING_FOLDER_INVITE_USER_DLG_ALREADY_REGISTERED,
						
							JOptionPane.ERROR_MESSAGE);
					return;
				}
				String confirmMessage =
					UIStrings
						.getString(UIStrings
						.STRING_FOLDER_INVITE_USER_DLG_ALREADY_A_PERSON)
						.
						toString()
						+ registeredEmailList
						+ "<br>"
						+ UIStrings
							.getString(UIStrings
							.STRING_FOLDER_INVITE_USER_DLG_SELECT_PERSON)
							.
							toString();
				int n =
					SVOptionPane.showConfirmDialog(
						InviteUserDialog.this,
						new SVNonConstantString(SVStyle.internationalizeText(confirmMessage, true, false)),
						UIStrings.STRING_FOLDER_INVITE_USER_DLG_ALREADY_REGISTERED,
						JOptionPane.OK_CANCEL_OPTION);

				// 0 counts as agreement; any other return value ends here without sending.
				if (n != 0) {
					return;
				}
			}

		// Uses the HTML-encoded subject and the body with the real link. Nothing is committed
		// here; doInvitation commits, or the caller of createFindUserDialog does it.
		userListAnalyzer.createInvitations(subjectStr, getEmailMessageBody());
		isCancelled = false;

		// clean up dialog
		dispose();
	}

	/**
	 * Binds F1 for the whole focused window to open the application's help.
	 */
	public void setupHelpAction() {
		final String helpActionKey = "HELP_ACTION_KEY";
		KeyStroke keyStroke =
			KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);

		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			keyStroke,
			helpActionKey);

		AbstractAction helpAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
			}
		};
		getRootPane().getActionMap().put(helpActionKey, helpAction);

	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public static void main(String[] args) {
	}

	/**
	 * Clicking the preview only shows a notice that it is read-only; the text cannot be edited
	 * there.
	 */
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == labelEmailMessageBody) {
			SVOptionPane.showMessageDialog(this,
				UIStrings.STRING_INVITE_USER_DIALOG_READ_ONLY);
			return;

		}

	}
	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Sizes scrolledPanel to the label plus both spacers plus 10 pixels, which covers the label's
	 * 5 pixel insets on each side. For example, a 300 by 200 label with a spacer 5 wide and one 10
	 * high asks for 315 by 220. revalidate then lets the scroll pane pick up the new size.
	 */
	public void componentResized(ComponentEvent e) {
		if (e.getComponent() == labelEmailMessageBody) {

			// size the scrolled panel to fit the label plus the spacers
			scrolledPanel.setPreferredSize(
				new Dimension(
					labelEmailMessageBody.getWidth()
						+ magicalInvisibleHorizontalSpacer.getWidth()
						+ 10,
					labelEmailMessageBody.getHeight()
						+ magicalInvisibleVerticalSpacer.getHeight()
						+ 10));
			scrolledPanel.revalidate();

		}
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentShown(ComponentEvent e) {
	}

	public void componentHidden(ComponentEvent e) {
	}

}
