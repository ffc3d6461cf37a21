/*
 * Wizard page that collects a new account's first and last name, username, password and email
 * (each of the last two entered twice), plus a consent checkbox, and then either signs in to an
 * account that already has those credentials or creates a new one on the server. The constructor
 * builds the labels and fields and places them on the inherited scrollPanel grid. Focus events
 * scroll the focused component into view. On Next, doNextAction turns validator bit masks into one
 * combined warning, shows a busy frame, tries to authenticate with the entered credentials, and
 * posts a UserItemCreationInfo to the server only if that sign-in fails. The outcome is kept in
 * isAuthenticatedWithOldAccount, userItemCreationInfo and the wizard manager's unverified-user
 * flag, and static helpers handle the registry alliance ID, the privacy policy and a locale tag.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.util.DataFormatCheck;
import lorlelin.util.io.HttpUtil;
import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHyperlink;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.AuthenticationInfo;

public class UserCreatePanel extends WizardPanel implements FocusListener
{
	/**
	 * Caption labels, one per input row; each sits in column 0 of the same grid row as its field,
	 * as set up in the constructor.
	 */
	private SVStyleLabel labelInstructions;
	private SVStyleLabel labelUsername;
	private SVStyleLabel labelPassword;
	private SVStyleLabel labelPassword2;
	private SVStyleLabel labelEmail;
	private SVStyleLabel labelEmail2;
	private SVStyleLabel labelFirst;
	private SVStyleLabel labelLast;
	
	/**
	 * Small notes placed in the same grid cells as the password and email captions, below them.
	 */
	private SVStyleLabel emailNotice;
	private SVStyleLabel passwordNotice;
	
	/**
	 * Input fields; each one is capped at a DataFormatCheck maximum length in the constructor, and
	 * each reports focus changes to this panel.
	 */
	private TrimmedTextField editUsername;
	private WizardPasswordField editPassword;
	private WizardPasswordField editPassword2;
	private TrimmedTextField editEmail;
	private TrimmedTextField editEmail2;
	private TrimmedTextField editFirst;
	private TrimmedTextField editLast;
	private SVHyperlink privacyURL;
	private WizardCheckBox allowEmailCheckBox;
	/**
	 * Empty transparent panel in the last grid row; its vertical weight takes up spare height so
	 * the form rows stay packed at the top.
	 */
	private JPanel bottomPlaceholder;

	/**
	 * Null until doNextAction reaches the creation step; it first holds the request built from the
	 * form and is then replaced by the object parsed from the server's reply.
	 */
	private UserItemCreationInfo userItemCreationInfo;
	
	
	/**
	 * Retrieves the most recent alliance ID set in the registry for this computer.
	 */
	public static String getAllianceIDFromRegistry(String defaultValue)
	{
		// Without the native registry library the caller's default is returned, so callers get
		// defaultValue instead of a failure.
		if (!WindowsRegistryNative.loadLibrary())
			return defaultValue;

		// get alliance out from registry
		return WindowsRegistryNative.getRegistryString("software\\senvid\\", "alliance", defaultValue);
	}

	/**
	 * Sets the alliance ID in the registry for this computer.
	 */
	public static void setAllianceIDInRegistry(String allianceID)
	{
		// The load result is ignored here, unlike in getAllianceIDFromRegistry, so the write is
		// attempted either way.
		WindowsRegistryNative.loadLibrary();
		
		// set value in registry
		WindowsRegistryNative.setRegistryString("software\\senvid\\", "alliance", allianceID);
	}


	/**
	 * Configures the wizard buttons for a middle page: Back and Next are enabled and Next is not
	 * turned into Finish, and then this page's title is set.
	 */
	public void prepareForDisplay()
	{
		wizardManager.setEnabledButtonBack( true );
		wizardManager.setEnabledButtonNext( true );
		wizardManager.setIsFinish( false );
		this.setTitle(UIStrings.STRING_WIZARD_PANEL_USER_CREATE_CREATE);
	}


	/**
	 * Returns null if doNextAction has not yet built a creation request, and also if every
	 * successful Next so far signed in to an existing account.
	 */
	public UserItemCreationInfo getUserItemCreationInfo()
	{
		return userItemCreationInfo;
	}

	
	/**
	 * Builds every label and field, adds them to the inherited scrollPanel, limits input lengths,
	 * registers this panel as focus listener, and then assigns a grid constraint to each component
	 * through scrollPanelLayout.
	 */
	public UserCreatePanel( WizardManager	wizardManager )
	{
		super( wizardManager );


		// Not opaque, so whatever lies behind this panel is painted through it.
		setOpaque( false );

		// The instructions use the blurb font, while the captions below use the questions font;
		// all of them share the wizard text color.
		labelInstructions = new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_BLURB,
						SVStyle.FONT_REGISTRATION_WIZARD_BLURB,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT	);

		labelUsername =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_USERNAME,
						SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

		labelPassword =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_PASSWORD,
						SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

		labelPassword2 =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_CONFIRM_PASSWORD,
						SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

		labelEmail =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_EMAIL,
						SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );
	
		labelEmail2 =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_CONFIRM_EMAIL,
						SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

		labelFirst =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_FIRST_NAME,
						SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

		labelLast =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_LAST_NAME,
						SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

		emailNotice =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_EMAIL_NOTICE,
						SVStyle.FONT_REGISTRATION_WIZARD_SMALL_NOTE,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

		passwordNotice =
					new SVStyleLabel(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_PASSWORD_NOTICE,
						SVStyle.FONT_REGISTRATION_WIZARD_SMALL_NOTE,
						SwingConstants.LEFT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

		// Both notes get a fixed dark blue that replaces the style color passed to their
		// constructors, which sets them apart from the captions.
		emailNotice.setForeground(new Color(0, 0, 100));
		passwordNotice.setForeground(new Color(0, 0, 100));

		scrollPanel.add( labelInstructions );
		scrollPanel.add( labelUsername );
		scrollPanel.add( labelPassword );
		scrollPanel.add( labelPassword2 );
		scrollPanel.add( labelEmail );
		scrollPanel.add( labelEmail2 );
		scrollPanel.add( labelFirst );
		scrollPanel.add( labelLast );
		scrollPanel.add( labelLast );
		scrollPanel.add( emailNotice );
		scrollPanel.add( passwordNotice );


		editUsername =
				new TrimmedTextField(
					SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
					15);

		editPassword =
				new WizardPasswordField(
					SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
					12);

		editPassword2 =
				new WizardPasswordField(
					SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
					12);

		editEmail =
				new TrimmedTextField(
					SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
					20);

		editEmail2 =
				new TrimmedTextField(
					SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
					20);

		editFirst =
				new TrimmedTextField(
					SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
					12);

		editLast =
				new TrimmedTextField(
					SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
					12);

		allowEmailCheckBox =
				new WizardCheckBox(
					SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS,
					UIStrings.STRING_WIZARD_PANEL_USER_CREATE_3RD_PARTY_INFO,
					false);

		// The link text and target are both looked up by key, and the target uses the same URL key
		// that showPrivacyPolicy opens.
		privacyURL = new SVHyperlink(
								      new SVNonConstantString(UIStrings.STRING_WIZARD_PANEL_USER_CREATE_PRIVACY_POLICY_LINK),
								      new SVNonConstantString(URLManager.getURL("URL_PRIVACY_POLICY")),
								      scrollPanel);

		bottomPlaceholder = new JPanel();

		// Caps typed input at the DataFormatCheck limits; the numbers passed to the field
		// constructors above are separate from these caps.
		editUsername.setMaxCharacterCount(DataFormatCheck.getMaximumUserNameLength());
		editPassword.setMaxCharacterCount(DataFormatCheck.getMaximumPasswordLength());
		editPassword2.setMaxCharacterCount(DataFormatCheck.getMaximumPasswordLength());
		editEmail.setMaxCharacterCount(DataFormatCheck.getMaximumEmailLength());
		editEmail2.setMaxCharacterCount(DataFormatCheck.getMaximumEmailLength());
		editFirst.setMaxCharacterCount(DataFormatCheck.getMaximumFirstNameLength());
		editLast.setMaxCharacterCount(DataFormatCheck.getMaximumLastNameLength());

		// This panel listens to every field, the link and the checkbox, so focusGained can scroll
		// whichever of them gains focus into view.
		editUsername.addFocusListener( this );
		editPassword.addFocusListener( this );
		editPassword2.addFocusListener( this );
		editEmail.addFocusListener( this );
		editEmail2.addFocusListener( this );
		editFirst.addFocusListener( this );
		editLast.addFocusListener( this );
		privacyURL.addFocusListener( this );
		allowEmailCheckBox.addFocusListener( this );


		// Centers the checkbox text vertically and leaves its background unpainted, matching the
		// transparent panel.
		allowEmailCheckBox.setVerticalTextPosition(SwingConstants.CENTER);
		allowEmailCheckBox.setContentAreaFilled(false);

	    bottomPlaceholder.setOpaque(false);

		scrollPanel.add( editUsername );
		scrollPanel.add( editPassword );
		scrollPanel.add( editPassword2 );
		scrollPanel.add( editEmail );
		scrollPanel.add( editEmail2 );
		scrollPanel.add( editFirst );
		scrollPanel.add( editLast );
		scrollPanel.add( allowEmailCheckBox );
		scrollPanel.add( bottomPlaceholder );

		privacyURL.setLinkColor( SVStyle.getColor(SVStyle.COLOR_REGISTRATION_WIZARD_LINK) );

	//***********************************************************************
	//
	// Scroll Panel Layout
	//
	//****************************************************************************************************
		scrollPanelLayout.setConstraints
		(
			 labelInstructions,
			 new SVGridBagConstraints
			 (
				 0,
				 0,
				 2,
				 1,
				 100,
				 0,
				 new Insets
				 (
					 5,
					 30,
					 20,
					 0
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		// Each constraint gives column and row first, then span and weights. Rows run:
		// instructions (0, spanning both columns), first name (1), last name (2), username (3),
		// password (4), confirm password (5), email (6), confirm email (7), checkbox (8), link (9)
		// and placeholder (10). Captions sit in column 0, and the fields in column 1 carry the
		// horizontal weight of 100.
		scrollPanelLayout.setConstraints
		(
			 labelFirst,
			 new SVGridBagConstraints
			 (
				 0,
				 1,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 5,
					 30,
					 0,
					 0
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		// Fields anchor WEST with fill NONE, so they keep their preferred width instead of
		// stretching across column 1.
		scrollPanelLayout.setConstraints
		(
			 editFirst,
			 new SVGridBagConstraints
			 (
				 1,
				 1,
				 1,
				 1,
				 100,
				 0,
				 new Insets
				 (
					  5,
					  20,
					  0,
					  10
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.NONE
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 labelLast,
			 new SVGridBagConstraints
			 (
				 0,
				 2,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 5,
					 30,
					 0,
					 0
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 editLast,
			 new SVGridBagConstraints
			 (
				 1,
				 2,
				 1,
				 1,
				 100,
				 0,
				 new Insets
				 (
					  5,
					  20,
					  0,
					  10
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.NONE
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 labelUsername,
			 new SVGridBagConstraints
			 (
				 0,
				 3,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 5,
					 30,
					 0,
					 0
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 editUsername,
			 new SVGridBagConstraints
			 (
				 1,
				 3,
				 1,
				 1,
				 100,
				 0,
				  new Insets
				  (
					   5,
					   20,
					   0,
					   10
				  ),
				  GridBagConstraints.WEST,
				  GridBagConstraints.NONE
			 )
		);

		// A negative top inset of -8 lifts the password caption so that passwordNotice, which
		// shares this cell, fits underneath it.
		scrollPanelLayout.setConstraints
		(
			 labelPassword,
			 new SVGridBagConstraints
			 (
				 0,
				 4,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 -8,
					 30,
					 0,
					 0
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		// Shares cell (0,4) with labelPassword; the SOUTHWEST anchor and 21-pixel top inset put it
		// at the bottom of the cell, one pixel right of the caption's 30-pixel left inset.
		scrollPanelLayout.setConstraints
		(
			 passwordNotice,
			 new SVGridBagConstraints
			 (
				 0,
				 4,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 21,
					 31,
					 0,
					 0
				 ),
				 GridBagConstraints.SOUTHWEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 editPassword,
			 new SVGridBagConstraints
			 (
				 1,
				 4,
				 1,
				 1,
				 100,
				 0,
				 new Insets
				 (
					  5,
					  20,
					  0,
					  10
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.NONE
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 labelPassword2,
			 new SVGridBagConstraints
			 (
				 0,
				 5,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 5,
					 30,
					 0,
					 0
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 editPassword2,
			 new SVGridBagConstraints
			 (
				 1,
				 5,
				 1,
				 1,
				 100,
				 0,
				 new Insets
				 (
					 5,
					 20,
					 0,
					 10
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.NONE
			 )
		);

		// Same pairing as the password row: the caption is raised by -8, and emailNotice takes the
		// bottom of cell (0,6).
		scrollPanelLayout.setConstraints
		(
			 labelEmail,
			 new SVGridBagConstraints
			 (
				 0,
				 6,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 -8,
					 30,
					 0,
					 0
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 emailNotice,
			 new SVGridBagConstraints
			 (
				 0,
				 6,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 21,
					 31,
					 0,
					 0
				 ),
				 GridBagConstraints.SOUTHWEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 editEmail,
			 new SVGridBagConstraints
			 (
				 1,
				 6,
				 1,
				 1,
				 100,
				 0,
				 new Insets
				 (
					  5,
					  20,
					  0,
					  10
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.NONE
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 labelEmail2,
			 new SVGridBagConstraints
			 (
				 0,
				 7,
				 1,
				 1,
				 0,
				 0,
				 new Insets
				 (
					 5,
					 30,
					 0,
					 0
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.HORIZONTAL
			 )
		);

		scrollPanelLayout.setConstraints
		(
			 editEmail2,
			 new SVGridBagConstraints
			 (
				 1,
				 7,
				 1,
				 1,
				 100,
				 0,
				 new Insets
				 (
					 5,
					 20,
					 0,
					 10
				 ),
				 GridBagConstraints.WEST,
				 GridBagConstraints.NONE
			)
		);

		// The checkbox spans both columns with a 28-pixel left inset, two less than the captions'
		// 30.
		scrollPanelLayout.setConstraints
		(
			 allowEmailCheckBox,
			 new SVGridBagConstraints
			 (
				  0,
				  8,
				  2,
				  1,
				  100,
				  0,
				  new Insets
				  (
					   10,
					   28,
					   0,
					   10
				  ),
				  GridBagConstraints.WEST,
				  GridBagConstraints.NONE
			 )
		);

		// The link spans both columns in row 9, and the SOUTH anchor centers it along the cell's
		// bottom edge.
		scrollPanelLayout.setConstraints
		(
			 privacyURL,
			 new SVGridBagConstraints
			 (
				 0,
				 9,
				 2,
				 1,
				 100,
				 0,
				 new Insets
				 (
					  15,
					  20,
					  0,
					  10
				 ),
				 GridBagConstraints.SOUTH,
				 GridBagConstraints.NONE
			 )
		);
		

		// Only this constraint has vertical weight (100) and fills BOTH, so all extra height goes
		// to the empty placeholder instead of opening gaps between rows.
		scrollPanelLayout.setConstraints(bottomPlaceholder,
				 new SVGridBagConstraints
				 (
					 0,
					 10,
					 2,
					 1,
					 100,
					 100,
					 new Insets
					 (
						  0,
						  0,
						  0,
						  0
					 ),
					 GridBagConstraints.SOUTH,
					 GridBagConstraints.BOTH
				 ));

	}


	/**
	 * Focuses first name, which is the first field in grid order (row 1).
	 */
	public void setInitialFocus()
	{
		editFirst.requestFocus();
	}

	/**
	 * Set to true only when doNextAction signs in with credentials that already belong to an
	 * account; nothing in this class sets it back to false.
	 */
	private boolean isAuthenticatedWithOldAccount = false;
	
	
	public boolean getIsAuthenticatedWithOldAccount()
	{
		return isAuthenticatedWithOldAccount;
	}

	
	/**
	 * @return Whether all went well
	 */
	public boolean doNextAction()
	{
		// Reads every input up front; the passwords are copied from char arrays into Strings
		// because the validator, authentication and creation calls below all take String
		// arguments.
		String username = editUsername.getText();
		String password = new String( editPassword.getPassword() );
		String password2 = new String( editPassword2.getPassword() );
		String email = editEmail.getText();
		String email2 = editEmail2.getText();
		String first = editFirst.getText();
		String last = editLast.getText();
		boolean allowEmail = allowEmailCheckBox.isSelected();

		// Each validator returns a bit mask where 0 means no problem; the masks are compared whole
		// for acceptance and then tested bit by bit to choose messages.
		int userNameErrorFlags = lorlelin.webTop.client.c.SignupValidator.hasUsernameError(username);
		int passwordErrorFlags = lorlelin.webTop.client.c.SignupValidator.hasPasswordError(password, password2);
		int emailErrorFlags = lorlelin.webTop.client.c.SignupValidator.hasEmailError(email, email2, -1, false); // never an existing email for this case
		int firstLastNameErrorFlags = lorlelin.webTop.client.c.SignupValidator.hasNameError(first, last);
		// Extra messages for the AWDNAS alliance only; any text collected here rejects the form on
		// its own.
		String nasErrors = "";

	// for oxford
		if (SVStyle.getAlliance().equals("AWDNAS"))
		{
			// Both username messages are appended together whenever this check fails, whichever
			// rule the username broke.
			if (!DataFormatCheck.isValidWDNASUsername(username))
			{
				nasErrors += UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_USERNAME_NO_START_NUMBER);
				nasErrors += UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_USERNAME_INVALID_CHARACTERS);
			}
			if (!DataFormatCheck.isValidWDNASPassword(password))
			{
				nasErrors += UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_PASSWORD_INVALID_CHARACTERS);
			}
		}

		// a username format problem or an email already in use do not block creation
		if (    (userNameErrorFlags == 0 || userNameErrorFlags == 2) &&
			(passwordErrorFlags == 0) &&
			(emailErrorFlags == 0 || emailErrorFlags == 0x10000) &&
			(firstLastNameErrorFlags == 0) &&
			(nasErrors.length() == 0)
		   )
		{	// valid entries
		}
		else
		{	//Invalid entry
			// Acceptance compares whole masks. A username mask of exactly 2 passes, but 6 (2 plus
			// 4) fails, and then only the bit-4 invalid-characters text is added, since bit 2 has
			// no message of its own. Likewise, an email mask of 0x10000 passes, while 0x18000
			// fails and reports only the improper-format text.
			String allErrors = "";

			// Messages are appended in a fixed order (email, password, username, names, then the
			// AWDNAS text), regardless of the order of the fields on screen.
			if ((emailErrorFlags & 0x4000) == 0x4000)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_EMPTY	);
			}
			if ((emailErrorFlags & 0x20000) == 0x20000)
			{
				allErrors +=
					UIStrings.getStringWithTokenReplace(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_TOO_LONG,
						"MAX_LENGTH",
						String.valueOf(DataFormatCheck.getMaximumEmailLength())
					);
			}
			if ((emailErrorFlags & 0x8000) == 0x8000)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_IMPROPER_FORMAT	);
			}
			if ((emailErrorFlags & 0x40000) == 0x40000)
			{
				// Chooses the singular or plural message by how many restricted characters there
				// are; both get the same HTML-encoded list in place of INVALID_CHARACTERS.
				if (DataFormatCheck.EMAIL_RESTRICTED_CHARS.length == 1)
				{
					allErrors +=
						UIStrings.getStringWithTokenReplace(
							UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_INVALID_CHARACTER,
							"INVALID_CHARACTERS",
							String.valueOf(DataFormatCheck.getCharacterArrayAsHTMLEncodedString(DataFormatCheck.EMAIL_RESTRICTED_CHARS))
						);
				}
				else
				{
					allErrors +=
						UIStrings.getStringWithTokenReplace(
							UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_INVALID_CHARACTERS,
							"INVALID_CHARACTERS",
							String.valueOf(DataFormatCheck.getCharacterArrayAsHTMLEncodedString(DataFormatCheck.EMAIL_RESTRICTED_CHARS))
						);
				}
			}
			if ((emailErrorFlags & 0x80000) == 0x80000)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_EMAIL_MISMATCH	);
			}

			if ((passwordErrorFlags & 0x20) == 0x20)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_TOO_SHORT	);
			}
			// Under the AWDNAS alliance, bit 0x40 adds nothing here, and password character rules
			// are left to the isValidWDNASPassword check above.
			if ((passwordErrorFlags & 0x40) == 0x40)
			{
				// don't do invalid char test on Oxford
				if (!SVStyle.getAlliance().equals("AWDNAS"))
				{
					String invalidCharacters = String.valueOf(DataFormatCheck.getCharacterArrayAsHTMLEncodedString(DataFormatCheck.PASSWORD_RESTRICTED_CHARS));
	
					if (DataFormatCheck.PASSWORD_RESTRICTED_CHARS.length == 1)
					{
						allErrors +=
							UIStrings.getStringWithTokenReplace(
								UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_INVALID_CHARACTER,
								"INVALID_CHARACTERS",
								invalidCharacters
							);
					}
					else
					{
						allErrors +=
							UIStrings.getStringWithTokenReplace(
								UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_INVALID_CHARACTERS,
								"INVALID_CHARACTERS",
								invalidCharacters
							);
					}
				}
			}
			if ((passwordErrorFlags & 0x80) == 0x80)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_TOO_LONG	);
			}
			if ((passwordErrorFlags & 0x10) ==
				0x10)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PASSWORD_MISMATCH	);
			}

			if ((userNameErrorFlags & 1) == 1)
			{
				allErrors +=
					UIStrings.getString(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_EMPTY	);
			}
			if ((userNameErrorFlags & 4) == 4)
			{
				// The allowed character list is a fixed literal here rather than something read
				// from DataFormatCheck.
				allErrors +=
					UIStrings.getStringWithTokenReplace(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_INVALID_CHARACTERS,
						 "VALID_CHARACTERS",
						 String.valueOf("A-Z,0-9,-,_,@,.")					 );
			}
			if ((userNameErrorFlags & 8) == 8)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_USERNAME_TOO_LONG	);
			}

			if ((firstLastNameErrorFlags & 0x100) == 0x100)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_EMPTY	);
			}
			if ((firstLastNameErrorFlags & 0x200) == 0x200)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_CONTAINS_SPACE	);
			}
			if ((firstLastNameErrorFlags & 0x400) == 0x400)
			{
				// MAX_LENGTH is filled from the same DataFormatCheck limit that capped this
				// field's input in the constructor.
				allErrors +=
					UIStrings.getStringWithTokenReplace(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_FIRST_NAME_TOO_LONG,
						"MAX_LENGTH",
						String.valueOf(DataFormatCheck.getMaximumFirstNameLength())
					);
			}

			if ((firstLastNameErrorFlags & 0x800) == 0x800)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_EMPTY	);
			}
			if ((firstLastNameErrorFlags & 0x1000) == 0x1000)
			{
				allErrors +=
					UIStrings.getString(
						 UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_CONTAINS_SPACE	);
			}
			if ((firstLastNameErrorFlags & 0x2000) == 0x2000)
			{
				allErrors +=
					UIStrings.getStringWithTokenReplace(
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_LAST_NAME_TOO_LONG,
						"MAX_LENGTH",
						String.valueOf(DataFormatCheck.getMaximumLastNameLength())
					);
			}
			allErrors += nasErrors;
			
			// All collected messages are spliced into one please-correct template and shown in a
			// single warning dialog before false is returned.
			String errorString =
				UIStrings.getStringWithTokenReplace(
					UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_BODY_PLEASE_CORRECT,
					"ALL_ERRORS",
					allErrors
				);
			SVOptionPane.showMessageDialog(
				this,
				new SVNonConstantString(errorString),
				UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR_TITLE,
				JOptionPane.WARNING_MESSAGE
			);

			return false;
		}

		// The busy frame is created only after the local checks pass, and each later return path
		// calls end on it.
		BusyFrame busyFrame =
			new BusyFrame(
						UIStrings.getString( UIStrings.STRING_REGISTRATION_AUTHENTICATION_CONNECTING ).toString(),
						UIStrings.getString( UIStrings.STRING_REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS ).toString()	);

		// Verify that this is a valid authentication
		String securityServerUrl = WizardManager.getServerURL();
		// Points authentication at the wizard's server before the first authenticate call; the
		// same base URL is reused below for the creation servlet.
		lorlelin.webTop.client.AuthenticationInfo.setServerUrl(securityServerUrl);
		
		// Tried before anything is created: if these credentials already sign in, that account is
		// adopted, no creation request is sent, and userItemCreationInfo keeps its earlier value.
		if (lorlelin.webTop.client.AuthenticationInfo.authenticateVerifiedByServlet(username, password))
		{	//authenticated ok
			SVOptionPane.showMessageDialog(this,
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_NOW_AUTH_BODY,
						UIStrings.STRING_WIZARD_PANEL_USER_CREATE_NOW_AUTH_TITLE,
						JOptionPane.PLAIN_MESSAGE);


			isAuthenticatedWithOldAccount = true;

			//This is a verified user!
			long userItemID = lorlelin.webTop.client.AuthenticationInfo.getAuthenticatedUserItemID();

			// Stores the credentials and the server's user item ID as the default login; this
			// account counts as verified, so the unverified-user flag is cleared below.
			lorlelin.webTop.client.AuthenticationInfo.setDefaultInfo(username, password, userItemID, false);
			busyFrame.end();

			wizardManager.setIsUnverifiedUser(false);

			return true;
		}

		//Passed the criteria of the password, create the account on the server
		String allianceID = SVStyle.getAlliance();
		// Builds the request from the form; allianceID comes from the current style, not from the
		// registry helpers above.
		userItemCreationInfo =
			new UserItemCreationInfo(
				username,
				password,
				email,
				first,
				last,
				allianceID
			);

		//Pick up locale information
		userItemCreationInfo.setLocaleInfo(getLocaleInfo());

		userItemCreationInfo.setAllowEmails(allowEmail);

		// The servlet path is appended directly to the server URL, so that URL needs a trailing
		// slash for the address to be well formed.
		String url = securityServerUrl +  "servlet/lorlelin.webTop.server.registration.CreateUserItem";
		System.out.println("URL: " + url);

		byte[] inputData = userItemCreationInfo.getByteArray();
		// The request object is serialized to bytes and posted; a null reply is handled next as a
		// communication failure.
		byte[] resultData = HttpUtil.getPostResult(url, inputData);

		if (resultData == null)
		{	//Could not communicate
			busyFrame.end();
			SVOptionPane.showMessageDialog(
				this,
				UIStrings.STRING_WIZARD_PANEL_USER_CREATE_COULD_NOT_COMMUNICATE,
				UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR,
				JOptionPane.ERROR_MESSAGE
			);
			return false;
		}
		System.out.println( "Data Length: " + (resultData == null ? -1 : resultData.length) );

		//Create the object
		userItemCreationInfo  = new UserItemCreationInfo(resultData);

		// The reply has replaced the request object, so from here on the field holds what the
		// server returned. The taken-username check comes before the taken-email check, and either
		// one ends with an error dialog and false.
		if (userItemCreationInfo.isUsernameAlreadyTaken())
		{
			busyFrame.end();

			SVOptionPane.showMessageDialog(
				this,
				UIStrings.STRING_WIZARD_PANEL_USER_CREATE_USERNAME_IN_USE,
				UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR,
				JOptionPane.ERROR_MESSAGE
			);
			return false;
		}
		else if (userItemCreationInfo.isEmailAlreadyTaken())
		{
			busyFrame.end();

			SVOptionPane.showMessageDialog(
				this,
				UIStrings.STRING_WIZARD_PANEL_USER_CREATE_EMAIL_IN_USE,
				UIStrings.STRING_WIZARD_PANEL_USER_CREATE_ERROR,
				JOptionPane.ERROR_MESSAGE
			);
			return false;
		}

		//Now that we created it, we should authenticate
		if (lorlelin.webTop.client.AuthenticationInfo.authenticateVerifiedByServlet(username, password))
		{
			// If signing in to the new account fails, the default login stays as it was, but the
			// method still goes on to clear the passwords and report success.
			long userItemID = lorlelin.webTop.client.AuthenticationInfo.getAuthenticatedUserItemID();
			lorlelin.webTop.client.AuthenticationInfo.setDefaultInfo( username, password, userItemID, false);
		}


		//Clear the password fields
		editPassword.setText("");
		editPassword2.setText("");

		busyFrame.end();

		// A newly created account is marked unverified, the opposite of the existing-account path,
		// and the credentials are then set program-wide.
		wizardManager.setIsUnverifiedUser(true);

		//Set the authentication information for the whole program.
		WizardManager.setAuthentication(username, password);

		return true;
	}


	public static void showPrivacyPolicy()
	{
		// Opens the same privacy URL key used by the hyperlink, through the application user's
		// openURL with true as the second argument.
		lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(URLManager.getURL("URL_PRIVACY_POLICY") , true);
	}


	/**
	 * Joins the JVM's language, country and variant properties with hyphens, skipping an empty or
	 * missing country or variant. For example, language en, country US and no variant give en-US,
	 * and adding variant WIN gives en-US-WIN.
	 */
	public static String getLocaleInfo()
	{
		String languageStr = System.getProperty("user.language");
		String countryStr = System.getProperty("user.country");
		String variantStr = System.getProperty("user.variant");
		
		String localeStr = languageStr;

		if (countryStr != null && countryStr.length() > 0)
		{
			localeStr += "-" + countryStr;
		}
		
		if (variantStr != null && variantStr.length() > 0)
		{
			localeStr += "-" + variantStr;
		}
		
		return localeStr;
	}

	public void focusGained(FocusEvent e)
	{
		// getBounds is relative to the component's parent, which is scrollPanel for the components
		// added above, so the rectangle is in the coordinates that scrollRectToVisible on
		// scrollPanel expects.
		scrollPanel.scrollRectToVisible(e.getComponent().getBounds());
	}

	/**
	 * Nothing is needed when focus leaves; the empty body only satisfies FocusListener.
	 */
	public void focusLost(FocusEvent e)
	{
	}
}
