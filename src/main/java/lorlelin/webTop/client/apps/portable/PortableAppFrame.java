package lorlelin.webTop.client.apps.portable;

import com.priritia.communication.authorization.AuthorizationUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JPanel;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * The portable application frame is the place where we
 * contain our portable application GUI.
 */


public class PortableAppFrame extends SVRigidMinimumJFrame implements WindowListener  {

	/**
	 * Passed to the superclass constructor as the frame's minimum dimension.
	 */
	public static final int MINIMUM_FRAME_WIDTH = 750;
	public static final int MINIMUM_FRAME_HEIGHT = 500;

	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;

	PortableApp portableApp;

	public PortableAppFrame( JPanel contents, PortableApp portableAppIn ) {

		// The title starts empty and is set below, once the root user's first name is known.
		super(	"",	// Initial title
				new Dimension( MINIMUM_FRAME_WIDTH, MINIMUM_FRAME_HEIGHT),
				UserPreferences.NAME_PORTABLE_APP_FRAME);

		// Set the name of this frame
		String title = UIStrings.getStringWithTokenReplace( UIStrings.STRING_APPLICATION_TITLE_BRIEF,
                      "FIRSTNAME",
                      AuthorizationUtil.getRootUser().getFirstName() );

		// The brief application title with its FIRSTNAME token replaced by the root user's first
		// name. getRootUser() must return a user here, or the constructor throws.
		setTitle(title);

		// set up the window content
		portableApp = portableAppIn;
		// portableApp is assigned before the window listener is added, so windowClosing() always
		// has it.
		setupMainPanel( contents );

		addWindowListener(this);

		setIconImage( SVStyle.getApplicationIcon() );
		
	}

	private void setupMainPanel( JPanel contents ) {

		// The main panel contains the application contents
		// and arranges them neatly
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel( mainPanelLayout,
				20);
		mainPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1) );

		// This changes the caller's panel so the gradient shows through it.
		contents.setOpaque( false );

		mainPanel.add(contents);
		// Weights of 100 with BOTH fill let the contents take all the space the frame gains beyond
		// its minimum.
		mainPanelLayout.setConstraints(
			contents,
			new SVGridBagConstraints(0, 0,		// x, y,
					1, 1,					// width, height
					100,					// weightx
					100,					// weighty
					new Insets(5,5,5,5),	// insets
					GridBagConstraints.CENTER,		// anchor
					GridBagConstraints.BOTH	// fill
	                                        ));

		setContentPane(mainPanel);

	}

	public void windowActivated(WindowEvent e) { }

	public void windowClosed(WindowEvent e) { }

	public void windowDeactivated(WindowEvent e) { }

	public void windowDeiconified(WindowEvent e) { }

	public void windowIconified(WindowEvent e) { }

	public void windowOpened(WindowEvent e) { }

	public void windowClosing(WindowEvent e) {
		// Closing the frame is handed to portableApp rather than handled here.
		portableApp.closePortableAppFrame();
	}


	public static void main(String[] args) {

		// Initialize the style
		lorlelin.webTop.client.apps.DefaultApp.init();

		// the panel that we run from a web page as an applet
		JPanel guiPanel = new lorlelin.webTop.client.apps.applet.a.MainPanel();

		// create an instance of the portable application
		PortableApp portableApp = new PortableApp();

		// create an instance of ourselves
		PortableAppFrame portableAppFrame = new PortableAppFrame( guiPanel, portableApp );

		// centre our frame
		portableAppFrame.pack();
		ComponentStyles.centerFrame( portableAppFrame );

		// activate the frame
		portableAppFrame.show();

	}

}
