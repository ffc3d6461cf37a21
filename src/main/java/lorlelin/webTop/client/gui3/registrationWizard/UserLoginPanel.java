package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import lorlelin.util.DataFormatCheck;
import lorlelin.webTop.client.ClientPropertyFile;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHyperlink;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * Panel for the registration wizard that prompts the user for his or her user name and password.
 */
public class UserLoginPanel
	extends WizardPanel
{

	/** Label at the top of the wizard explaining what to do. */
	private SVStyleLabel labelInstructions = new SVStyleLabel( UIStrings.STRING_WIZARD_PANEL_USER_LOGIN_BLURB, SVStyle.FONT_REGISTRATION_WIZARD_BLURB, 2, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

	/** Label describing the edit field showing the user name. */
	private SVStyleLabel labelUsername = new SVStyleLabel( UIStrings.STRING_WIZARD_PANEL_USER_LOGIN_USERNAME, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, 2, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );

	/** Label describing the edit field for entering the password. */
	private SVStyleLabel labelPassword = new SVStyleLabel( UIStrings.STRING_WIZARD_PANEL_USER_LOGIN_PASSWORD, SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, 2, SVStyle.COLOR_REGISTRATION_WIZARD_TEXT );
		
	/** Edit field for entering the user-name. */
	private TrimmedTextField editUsername = new TrimmedTextField( SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, 20 );
	
	/** Edit field for entering the password. */
	private WizardPasswordField editPassword = new WizardPasswordField( SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, 20 );

	/** Label with a hyper-link for forgetful users.*/
	private SVHyperlink forgotPasswordShortcut;

		
	/**
	 * Gives initial focus to the password field if a user name is present, otherwise to the user name field.
	 */
	public void setInitialFocus()
	{
		// getText is trimmed, so a name made only of spaces counts as empty and focus goes to the
		// user name field.
		if( editUsername.getText().length() > 0 )
		{
			editPassword.requestFocus();
		}
		else
		{
			editUsername.requestFocus();
		}
	}

	/**
	 * Called right before the wizard manager takes over. May 
	 * be used to set the state of the wizard manager's buttons and title.
	 */
	public void prepareForDisplay()
	{
		wizardManager.setEnabledButtonBack( true );
		wizardManager.setEnabledButtonNext( true );
		wizardManager.setIsFinish( false );		
		setTitle( UIStrings.STRING_WIZARD_PANEL_USER_LOGIN_LOGIN );
	}
	
	/**
	 * Constructor: Initializes the panel with a link to the wizard manager and sets the default user name from the 
	 * application's user properties.
	 */
	public UserLoginPanel( WizardManager wizardManagerIn, MainUserApp mainApp )
	{		
		//Construct the scrollPanel and wizardManager link. 
		super( wizardManagerIn );
	
		//Place constraints on the maximum number of characters.
		editUsername.setMaxCharacterCount( DataFormatCheck.getMaximumUserNameLength() );
		// Both limits are set before the stored user name is filled in below, so that name is
		// subject to the user name limit instead of the default of 1024.
		editPassword.setMaxCharacterCount( DataFormatCheck.getMaximumPasswordLength() );
		
		//Use a place holder to absorb any extra space that appears at the bottom
		final JPanel bottomPlaceHolder = new JPanel();
		// The filler is not opaque, so it shows the panel background while it takes up the spare
		// height of its row.
		bottomPlaceHolder.setOpaque( false );
					
		//Set the default user name.
		ClientPropertyFile clientProperties = mainApp.getUserProperties();
		// "" is passed as the default for when no user name is stored. The value is then
		// lowercased for display.
		String userName = clientProperties.getUsername( "" );
				
		//Show the stored user name in lower case
		editUsername.setText( userName.toLowerCase() );
		
		
		//Forgot password shortcut.
		String forgotPasswordURL = URLManager.getURLWithReplace(
			"URL_FORGOT_PASSWORD",
			"%%allianceID%%",
			SVStyle.getAlliance() );
			
		forgotPasswordShortcut = new SVHyperlink( 
			new SVNonConstantString( UIStrings.STRING_AUTHENTICATION_GUI_FORGOT ), 
			new SVNonConstantString( forgotPasswordURL ),
			null );
		// The link takes the panel's background so it blends into the page.
		forgotPasswordShortcut.setBackground( this.getBackground() );
		forgotPasswordShortcut.setLinkColor( SVStyle.getColor( SVStyle.COLOR_REGISTRATION_WIZARD_LINK ) );
		
		
		//Add components
		scrollPanel.add( labelInstructions );
		scrollPanel.add( labelUsername );
		scrollPanel.add( labelPassword );
		scrollPanel.add( editUsername );
		scrollPanel.add( editPassword );
		scrollPanel.add( forgotPasswordShortcut );
		scrollPanel.add( bottomPlaceHolder );

		//Set constraints
		scrollPanelLayout.setConstraints( 
			labelInstructions,
			new SVGridBagConstraints( 
				0, 
				0, 
				2, 
				1, 
				100, 
				0, 
				new Insets( 5, 20, 20, 0 ), 
				GridBagConstraints.WEST, 
				GridBagConstraints.HORIZONTAL ) );

		// Labels get weightx 0 and edit fields get 100, so extra width goes to the field column.
		// The fields use fill NONE and keep their 20-column width.
		scrollPanelLayout.setConstraints( 
			labelUsername,
			new SVGridBagConstraints( 
				0, 
				1, 
				1, 
				1, 
				0,  
				0, 
				new Insets( 5, 20, 0, 0 ), 
				GridBagConstraints.WEST, 
				GridBagConstraints.HORIZONTAL ) );

		scrollPanelLayout.setConstraints( 
			editUsername,
			new SVGridBagConstraints( 
				1, 
				1, 
				1, 
				1, 
				100,  
				0, 
				new Insets( 5, 20, 0, 10 ), 
				GridBagConstraints.WEST, 
				GridBagConstraints.NONE ) );
		
		
		scrollPanelLayout.setConstraints( 
			labelPassword,
			new SVGridBagConstraints( 
				0, 
				2, 
				1, 
				1, 
				0,  
				0, 
				new Insets( 5, 20, 0, 0 ), 
				GridBagConstraints.WEST, 
				GridBagConstraints.HORIZONTAL ) );

		scrollPanelLayout.setConstraints( 
			editPassword,
			new SVGridBagConstraints( 
				1, 
				2, 
				1, 
				1, 
				100,  
				0, 
				new Insets( 5, 20, 0, 10 ), 
				GridBagConstraints.WEST, 
				GridBagConstraints.NONE ) );

		// The link spans both columns, like the instructions. A 25-pixel top inset separates it
		// from the password row.
		scrollPanelLayout.setConstraints(
			forgotPasswordShortcut,
			new SVGridBagConstraints(
				0,
				3,
				2,
				1,
				100,
				0,
				new Insets( 25, 18, 0, 0 ),
				GridBagConstraints.WEST,
				GridBagConstraints.NONE ) );

		// Only this row has weighty 100, so spare height is absorbed below the link instead of
		// spreading the rows apart.
		scrollPanelLayout.setConstraints(
			bottomPlaceHolder,
			new SVGridBagConstraints(
				0,
				4,
				2,
				1,
				100,
				100,
				new Insets( 25, 30, 0, 0 ),
				GridBagConstraints.WEST,
				GridBagConstraints.BOTH ) );
	}


	/**
	 * Action to perform when the next button is pressed. Authenticates with the entered user name and password
	 * and shows an error message if the authentication fails.
	 */
	public boolean doNextAction()
	{
		//Authenticate using text fields
		String username = editUsername.getText();
		// getPassword returns a char array. It is turned into a String because doAuthentication
		// and setAuthentication take Strings.
		String password = new String( editPassword.getPassword() ); 
		
		// Both outcomes continue below: the user is marked verified and the password field is
		// blanked even when authentication fails.
		boolean isAuthenticated = doAuthentication( username, password, WizardManager.getServerURL() );
		if( !isAuthenticated )
		{
			SVOptionPane.showMessageDialog( 
				this,
				UIStrings.STRING_WIZARD_PANEL_USER_LOGIN_WRONG,
				UIStrings.STRING_WIZARD_PANEL_USER_LOGIN_FAILED,
				JOptionPane.ERROR_MESSAGE );

			//Clear the password
			editPassword.setText( "" );
			// On failure only the password is cleared and the caret reset, so the user name stays
			// for the retry.
			editPassword.setCaretPosition( 0 );	
		}
			
		//Always mark as verified.
		wizardManager.setIsUnverifiedUser( false );
					
		//Replace with blank password before going
		editPassword.setText( "");
		
		//Update global authentication
		if( isAuthenticated )
		{
			// Global credentials change only on success, so a failed attempt leaves any earlier
			// authentication in place.
			WizardManager.setAuthentication( username, password );
		}
		
		return isAuthenticated;
	}

	/**
	 * Performs the authentication to the server. If successful, the defaults are also updated.
	 */
	protected static boolean doAuthentication(
		String username, 
		String password,
		String securityServerUrl )
	{
		//Set the global url for authentication
		AuthenticationInfo.setServerUrl( securityServerUrl );

		//Show busy while verifying
		BusyFrame busyFrame = new BusyFrame(
			UIStrings.getString( UIStrings.STRING_REGISTRATION_AUTHENTICATION_CONNECTING ).toString(),  
			UIStrings.getString( UIStrings.STRING_REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS ).toString());

		//Perform the authentication through servlet
		boolean isAuthenticated = AuthenticationInfo.authenticateVerifiedByServlet( username, password );
		// The server URL was set globally just above, before authenticating. This method stores
		// defaults only after a successful login, so a failed one never overwrites them.
		if( isAuthenticated )
		{
			//Update the defaults 
			long userItemID = AuthenticationInfo.getAuthenticatedUserItemID();
			AuthenticationInfo.setDefaultInfo( username, password, userItemID, false );
		}
		
		//Dispose the busy frame
		busyFrame.end();
		
		return isAuthenticated;
	}

}
