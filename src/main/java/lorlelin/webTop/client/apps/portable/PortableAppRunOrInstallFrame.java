/*
 * Asks the user whether to run the portable application or install it, and reports the choice
 * through getResult once the window is gone. The constructor builds the frame, then packs, centres
 * and shows it, so the caller must wait until the frame is disposed before reading the result, as
 * main does by polling. Clicking a radio button records a result and enables Next. Next disposes
 * the frame and keeps that choice, while closing the window resets the choice to cancel first.
 */
package lorlelin.webTop.client.apps.portable;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHyperlink;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleRadioButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * The PortableAppRunOrInstallFrame frame allows the user to choose whether to
 * run the portable application from USB or whether this is the first run and
 * they should install instead.
 */


public class PortableAppRunOrInstallFrame extends JFrame implements ActionListener, WindowListener {

	// Return codes from our dialog
	public static final int RESULT_CANCEL = 0;
	/**
	 * getResult returns one of these three codes; the radio handlers set RUN or INSTALL, and
	 * windowClosing sets CANCEL.
	 */
	public static final int RESULT_RUN = 1;
	public static final int RESULT_INSTALL = 2;
	

	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;

	private JPanel contentPanel;
	
	private SVStyleRadioButton radioRun;
	private SVStyleRadioButton radioInstall;
	

	private JPanel buttonPanel;
	private SVStyleButton buttonNext;

	/**
	 * Starts as RESULT_CANCEL, is overwritten by each radio click and is only meaningful after the
	 * frame has been disposed.
	 */
	private int result;

	private String currentUsername;

	/**
	 * The setup order matters: setupMainPanel must run first because the content and button panels
	 * are added into mainPanel, and setupButtonPanel must run before setDefaultButton because it
	 * creates buttonNext.
	 */
	public PortableAppRunOrInstallFrame( String currentUsernameIn ) {
		super(UIStrings.getString(UIStrings.STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_TITLE).toString());

		setIconImage( SVStyle.getApplicationIcon() );

		currentUsername = currentUsernameIn;

		// By default we have cancelled
		result = RESULT_CANCEL;

		setupMainPanel();
		setupContentPanel();
		setupButtonPanel();

		// Intercept the default close operation
		setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
		// With DO_NOTHING_ON_CLOSE, the title-bar close does nothing by itself; windowClosing
		// below is what sets the result and disposes.
		addWindowListener( this );

		// Packing before centring lets centerFrame work from the final window size.
		pack();
		ComponentStyles.centerFrame(this);

		// Enter triggers Next, but a disabled Next does nothing until a radio button has been
		// chosen.
		getRootPane().setDefaultButton(buttonNext);

		setResizable(false);

		show();

	}


	/**
	 * This method sets up a global help action.
	 */

	public void setupHelpAction() {

		// The constructor calls neither this method nor setupCancelAction, so F1 and Escape are
		// only bound if a caller invokes them. WHEN_IN_FOCUSED_WINDOW makes the key work whichever
		// component inside the frame has focus.
		final String HELP_ACTION_KEY = "HELP_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0, false);
		getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( keyStroke, HELP_ACTION_KEY );

		AbstractAction abstractAction = new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				AppRegistry.getTheAppUser().openHelp();
			}
		};

	    getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);

	}

	/**
	 * This method sets up a global cancel action.
	 */
	public void setupCancelAction() {

		// Escape disposes without touching result, so an earlier radio choice survives, unlike
		// windowClosing, which resets it to cancel.
		final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
		KeyStroke keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0, false);
		getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( keyStroke, CANCEL_ACTION_KEY );

		AbstractAction abstractAction = new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				dispose();
			}
		};

		getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);

	}



	private void setupMainPanel() {

		// The main panel holds the content and button panels
		// over a watermark backdrop
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel( mainPanelLayout,
				20);
    // The alliance string selects which backdrop image is used as the watermark; both branches
    // pass the same second argument.
    if ( SVStyle.getAlliance().equals("APUSB") )
    {
      mainPanel.setWatermark( lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_USB_INSTALLER_BACKDROP_PHILIPS, 8);
    }
    else
    {
      mainPanel.setWatermark( lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_USB_INSTALLER_BACKDROP, 8);
    }
		mainPanel.setOpaque( false );
    setContentPane(mainPanel);
	}

	private void setupContentPanel() {

		// Main content panel
		GridBagLayout contentPanelLayout = new GridBagLayout();
		contentPanel = new JPanel( contentPanelLayout );
		contentPanel.setOpaque( false );

    SVStyleLabel blurb = new SVStyleLabel(UIStrings.STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_BLURB,
                                           SVStyle.FONT_DIALOG_BOLD, SwingConstants.LEFT);

    // The ButtonGroup keeps the two radio buttons mutually exclusive. Both start unselected, so no
    // choice exists until the user clicks one.
    ButtonGroup buttonGroup = new ButtonGroup();
    radioRun = new SVStyleRadioButton(
            buttonGroup,
            UIStrings.STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_RADIO_RUN,
            SVStyle.FONT_BUTTON_STANDARD,
            false);
    radioInstall = new SVStyleRadioButton(
            buttonGroup,
            UIStrings.STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_RADIO_INSTALL,
            SVStyle.FONT_BUTTON_STANDARD,
            false);

		SVHyperlink hyperlink = new SVHyperlink(
				UIStrings.STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_HYPERLINK_TEXT,
				UIStrings.STRING_PORTABLE_APP_RUN_OR_INSTALL_FRAME_HYPERLINK_URL,
				null );

    // Set the IconTextGap
    radioRun.setIconTextGap(5);
    radioInstall.setIconTextGap(5);

    // Add Action Listeners for our interactive components
    radioRun.addActionListener(this);
    radioInstall.addActionListener(this);

    // Organize into the panel
    contentPanel.add(blurb);
    contentPanel.add(radioRun);
    contentPanel.add(radioInstall);
    contentPanel.add(hyperlink);
		contentPanelLayout.setConstraints(
			blurb,
			new SVGridBagConstraints(0, 0,		// x, y,
					1, 1,					// width, height
					0,						// weightx
					0,						// weighty
					new Insets(0,5,10,0),	// insets
					GridBagConstraints.NORTHWEST,		// anchor
					GridBagConstraints.NONE	// fill
	                                        ));
    contentPanelLayout.setConstraints(
        radioRun,
        new SVGridBagConstraints(0, 1,		// x, y,
            1, 1,					// width, height
            0,						// weightx
            0,						// weighty
            new Insets(0,10,0,10),	// insets
            GridBagConstraints.NORTHWEST,		// anchor
            GridBagConstraints.NONE	// fill
                                            ));
    contentPanelLayout.setConstraints(
        radioInstall,
        new SVGridBagConstraints(0, 2,		// x, y,
            1, 1,					// width, height
            0,						// weightx
            0,						// weighty
            new Insets(0,10,0,10),	// insets
            GridBagConstraints.NORTHWEST,		// anchor
            GridBagConstraints.NONE	// fill
                                            ));
		contentPanelLayout.setConstraints(
			hyperlink,
			new SVGridBagConstraints(0, 3,		// x, y,
					1, 1,					// width, height
					0,						// weightx
					0,						// weighty
					new Insets(10,5,0,0),	// insets
					GridBagConstraints.NORTHWEST,		// anchor
					GridBagConstraints.NONE	// fill
	                                        ));

		// Put the panel into position
		mainPanel.add(contentPanel);
		// A weight of 100 lets this cell take all spare space, while the top inset of 85 and the
		// EAST anchor push the unstretched content panel down and to the right over the backdrop.
		mainPanelLayout.setConstraints(
			contentPanel,
			new SVGridBagConstraints(0, 0,		// x, y,
					1, 1,					// width, height
					100,					// weightx
					100,					// weighty
					new Insets(85,5,5,5),	// insets
					GridBagConstraints.EAST,   // anchor
					GridBagConstraints.NONE    // fill
	                                        ));

	}

	private void setupButtonPanel() {

		// The button panel contains the Next button
		FlowLayout	buttonPanelLayout = new FlowLayout( FlowLayout.RIGHT, 5, 0 );
		buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque( false );

		buttonNext = new SVStyleButton( 	UIStrings.STRING_WIZARD_MANAGER_NEXT,
						SVStyle.FONT_BUTTON_STANDARD,
						lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_NEXT_SMALL );
		// Next stays disabled until a radio click enables it, so it can never confirm with result
		// still at RESULT_CANCEL.
		buttonNext.setEnabled(false);
		buttonNext.addActionListener(this);

		// Add the button into the panel

		buttonPanel.add(buttonNext);

        mainPanel.add(buttonPanel);
		// Row 1 has weighty 0, so the button row keeps its preferred height while row 0 absorbs
		// the extra vertical space.
		mainPanelLayout.setConstraints(
			buttonPanel,
			new SVGridBagConstraints(0, 1,		// x, y,
					1, 1,					// width, height
					100,					// weightx
					0,						// weighty
					new Insets(5,5,5,5),	// insets
					GridBagConstraints.EAST,		// anchor
					GridBagConstraints.NONE	// fill
	                                        ));


	}

	public int getResult() {
		return result;
	}

	/**
	 * Example: clicking Install sets result to 2 and enables Next. Clicking Next then disposes the
	 * frame, leaving 2 for getResult. Clicking Run afterwards, before Next, would change result to
	 * 1.
	 */
	public void actionPerformed(ActionEvent e) {

		// Next button or the Enter key invoke this action
		if (e.getSource()==buttonNext)
		{
			dispose();

		}
    else if (e.getSource() == radioRun)
    {
      result = RESULT_RUN;
      buttonNext.setEnabled(true);
    }
    else if (e.getSource() == radioInstall)
    {
      result = RESULT_INSTALL;
      buttonNext.setEnabled(true);
    }

	}

	public static void main(String[] args) {

		// Initialize the style
		lorlelin.webTop.client.apps.DefaultApp.init();

		// create an instance of ourselves
		PortableAppRunOrInstallFrame testFrame = new PortableAppRunOrInstallFrame( "BLAH" );

		// isDisplayable turns false once dispose has run, so the loop waits about a second at a
		// time until the user has finished and result is final.
		while(testFrame.isDisplayable()) {
			try {
				Thread.sleep(1000);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
			}
		}

		int done = 1;

	}


	/**
	 * The result is reset even if a radio button was chosen, so closing through the title bar
	 * always reports RESULT_CANCEL.
	 */
	public void windowClosing(WindowEvent e) {
		result = RESULT_CANCEL;
		dispose();
	}


	public void windowActivated(WindowEvent e) { }

	public void windowClosed(WindowEvent e) { }

	public void windowDeactivated(WindowEvent e) { }

	public void windowDeiconified(WindowEvent e) { }

	public void windowIconified(WindowEvent e) { }

	public void windowOpened(WindowEvent e) { }

}
