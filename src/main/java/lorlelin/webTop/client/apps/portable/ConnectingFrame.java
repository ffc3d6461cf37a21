package lorlelin.webTop.client.apps.portable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Frame that shows only the connecting notice. It has no button of its own, so it closes only
 * through the window's close control or a dispose() call from outside.
 */
public class ConnectingFrame extends JFrame implements ActionListener {

	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;

	private SVStyleButton okButton;

	PortableApp portableApp;

	public ConnectingFrame(PortableApp portableAppIn) {

		portableApp = portableAppIn;

		// Set the title of this panel
		setTitle(UIStrings.getString(UIStrings.STRING_CONNECTING_FRAME_TITLE).toString());

		// set up the window content
		setupMainPanel();

		setIconImage( SVStyle.getApplicationIcon() );

		// Keeps the frame at the size computed by pack(), so the notice keeps its insets.
		setResizable(false);

	}

	private void setupMainPanel() {

		// The main panel contains the connecting notice
		// and arranges it neatly
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel( mainPanelLayout,
				20);
		mainPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1) );

		// create and add a label containing our connecting notice
		SVStyleLabel infoLabel = new SVStyleLabel(UIStrings.STRING_CONNECTING_FRAME_BODY,
            SVStyle.FONT_DIALOG_BOLD);
		mainPanel.add(infoLabel);
		// The constraints are set after add(). GridBagLayout looks them up when it lays out, so
		// this still works as long as it happens before pack().
		mainPanelLayout.setConstraints(
			infoLabel,
			new SVGridBagConstraints(0, 0,		// x, y,
					1, 1,					// width, height
					100,					// weightx
					100,					// weighty
					new Insets(25,45,35,45),	// insets
					GridBagConstraints.CENTER,		// anchor
					GridBagConstraints.BOTH	// fill
	                                        ));

		setContentPane(mainPanel);

	}

	public void actionPerformed(ActionEvent e) {

		if (e.getSource()==okButton)
		{
                    dispose();
		}

	}

	/**
	 * Standalone preview of the frame. The style is initialised first because the constructor
	 * reads strings, colours, fonts and the icon from it.
	 */
	public static void main(String[] args) {

		// Initialize the style
		lorlelin.webTop.client.apps.DefaultApp.init();

		// create an instance of the portable application
		PortableApp portableApp = new PortableApp();

		// create an instance of ourselves
		ConnectingFrame connectingFrame = new ConnectingFrame( portableApp );

		// centre our frame
		connectingFrame.pack();
		// pack() runs first so the frame has its real size when it is centred.
		ComponentStyles.centerFrame( connectingFrame );

		// activate the frame
		connectingFrame.show();

	}

}
