package lorlelin.webTop.client.apps.portable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

/**
 * Frame that shows the connection error text with an OK button. Activating any link in the text
 * opens the knowledge base page through portableApp.
 */
public class ConnectionErrorFrame extends JFrame implements ActionListener, WindowListener, HyperlinkListener  {

	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;

	private SVStyleButton okButton;

	PortableApp portableApp;

	public ConnectionErrorFrame(PortableApp portableAppIn) {

		portableApp = portableAppIn;

		// Set the title of this panel
		setTitle(UIStrings.getString(UIStrings.STRING_CONNECTION_ERROR_FRAME_TITLE).toString());

		// set up the window content
		setupMainPanel();

		// Only closing from the title bar reaches windowClosing() and so calls
		// portableApp.closeConnectionErrorFrame(). dispose() from the OK button fires
		// windowClosed, not windowClosing.
		addWindowListener(this);

		okButton.requestFocus();
		// setupMainPanel() must run before this, because okButton is null until then. As the
		// default button, it is pressed by Enter.
		getRootPane().setDefaultButton(okButton);

		setIconImage( SVStyle.getApplicationIcon() );

		setResizable(false);

	}

	private void setupMainPanel() {

		// The main panel contains the error text
		// and the ok button, and arranges them neatly
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel( mainPanelLayout,
				20);
		mainPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1) );

		// Set up the error text pane
		SVHTMLTextPane errorPane = new SVHTMLTextPane();
		errorPane.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD));
		errorPane.setText(UIStrings.getString(UIStrings.STRING_CONNECTION_ERROR_FRAME_ERROR).toString());
		errorPane.setEditable(false);
		// Not opaque, so the rounded gradient panel shows behind the text.
		errorPane.setOpaque( false );

		errorPane.addHyperlinkListener( this );
		// The pane cannot take focus, so focus and the Enter key stay with the default OK button.
		errorPane.setFocusable( false );
		

		// set up the ok button
		okButton = new SVStyleButton( UIStrings.STRING_BUTTON_OK,
						SVStyle.FONT_BUTTON_STANDARD,
						ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL );
		okButton.addActionListener(this);

		// Add all the elements to the main panel
		mainPanel.add(errorPane);
		mainPanelLayout.setConstraints(
			errorPane,
			new SVGridBagConstraints(0, 0,		// x, y,
					1, 1,					// width, height
					100,					// weightx
					100,					// weighty
					new Insets(10,10,5,5),	// insets
					GridBagConstraints.CENTER,		// anchor
					GridBagConstraints.BOTH	// fill
	                                        ));

		mainPanel.add(okButton);
		// Weights of 0 give all extra space to the text pane in row 0. SOUTHEAST keeps the button
		// at its preferred size in the lower right corner.
		mainPanelLayout.setConstraints(
			okButton,
			new SVGridBagConstraints(0, 1,		// x, y,
					1, 1,					// width, height
					0,						// weightx
					0,						// weighty
					new Insets(5,5,5,5),	// insets
					GridBagConstraints.SOUTHEAST,		// anchor
					GridBagConstraints.NONE	// fill
	                                        ));

		setContentPane(mainPanel);
		
	}

	public void hyperlinkUpdate(HyperlinkEvent event) {
		// Only clicks act here. ENTERED and EXITED hover events are ignored.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			//open the knowledge base page
			String urlStr = URLManager.getURL("URL_KNOWLEDGEBASE");
			portableApp.openURL(urlStr, true);
		}
	}

	public void windowActivated(WindowEvent e) { }

	public void windowClosed(WindowEvent e) { }

	public void windowDeactivated(WindowEvent e) { }

	public void windowDeiconified(WindowEvent e) { }

	public void windowIconified(WindowEvent e) { }

	public void windowOpened(WindowEvent e) { }

	public void windowClosing(WindowEvent e) {
		portableApp.closeConnectionErrorFrame();
	}



	public void actionPerformed(ActionEvent e) {

		if (e.getSource()==okButton)
		{
                    dispose();
		}

	}

	public static void main(String[] args) {

		// Initialize the style
		lorlelin.webTop.client.apps.DefaultApp.init();

		// create an instance of the portable application
		PortableApp portableApp = new PortableApp();

		// create an instance of ourselves
		ConnectionErrorFrame connectionErrorFrame = new ConnectionErrorFrame( portableApp );

		// centre our frame
		connectionErrorFrame.pack();
		ComponentStyles.centerFrame( connectionErrorFrame );

		// activate the frame
		connectionErrorFrame.show();

	}

}
