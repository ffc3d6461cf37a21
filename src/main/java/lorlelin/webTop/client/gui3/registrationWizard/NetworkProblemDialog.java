/*
 * Shows a Yes/No dialog or a confirm pane when registration or e-mail cannot reach the lorlelin
 * network. Each one carries an HTML message, and any link in it opens a firewall help URL.
 * getURLQueryString adds the system's firewall list, ICS state, port checks and a caller tag to
 * that URL. getDialogResultForNAT coordinates with the e-mail UI through AppRegistry holds, shows
 * an instance, then blocks in waitForClose until a button or the window close sets result and
 * isDone. getDialogResultForRegistrationFirewall builds its own message panel and returns
 * SVOptionPane's result, with no instance of this class.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

/**
 * This dialog is displayed if there is a problem with the access to the lorlelin network.
 * When either the registration or the e-mail has trouble accessing the lorlelin network
 * then this dialog is displayed.
 * <p>
 * It reports the firewall and ICS state of the user's system in the help link.
 * <p>
 * The return of the display is 0 for emailing was selected or 1 for no.
 */
public class NetworkProblemDialog extends SVRigidMinimumJDialog implements ActionListener, WindowListener, HyperlinkListener {
	/**
	 * Help URL with its query string, set once by the constructor and opened by
	 * doActionNetworkHelp on any activated link.
	 */
	private String firewallURL;

	/**
	 * Static method to return the result of the showing of the dialog for Network Address Translation.
	 * <BR>
	 * @return 0 &emsp; &emsp; email is selected, 1 &emsp; &emsp; email is not selected
	 */
	public static int getDialogResultForNAT() {
		String titleStr = UIStrings.getString(UIStrings.STRING_NETWORK_PROBLEM_DIALOG_NAT_TITLE).toString();
		String messageStr = UIStrings.getString(UIStrings.STRING_NETWORK_PROBLEM_DIALOG_NAT_BODY).toString();

		// The result has the form base URL plus "?fw=...&ic=...&spo=...&spe=...&sc=gDRFN", and the
		// sc tag marks this code path.
		String firewallURL = URLManager.getURL("URL_HELP_FIREWALL");
		firewallURL += getURLQueryString("gDRFN");

		// Synchronize the e-mail and the NAT problem dialog so that
		// one will not be up while the other one is displayed.
		AppRegistry.waitForUIHoldToEnd(AppRegistry.SYNCH_EMAIL_AND_NAT);
		// After any existing hold ends, this dialog takes the hold itself, so the other side waits
		// in turn until it is released below.
		AppRegistry.holdAllUI(AppRegistry.SYNCH_EMAIL_AND_NAT, true);

		
		// The constructor builds, packs and centers the whole layout, with the app user's
		// top-level frame as the parent.
		NetworkProblemDialog networkProblemDialog = new NetworkProblemDialog(AppRegistry.getTheAppUser().getTopLevelFrame(), titleStr, messageStr, firewallURL); 
		networkProblemDialog.show();

		// The hold is released as soon as show() returns, before waiting on isDone.
		AppRegistry.holdAllUI(AppRegistry.SYNCH_EMAIL_AND_NAT, false);
		
		// Blocks the calling thread until doActionYes or doActionNo sets isDone. result is
		// assigned before that flag, so getResult then reads 0 for Yes and 1 for No or a window
		// close.
		networkProblemDialog.waitForClose();
		
		return networkProblemDialog.getResult();
	}
	
	/**
	 * This builds a string of arguments to add to the end of a URL
	 * to indicate the firewall and ICS state of this system.
	 * 
	 * @param source		this is a string that identifies which location calls this method.
	 * @return				String that represents the current state of things.
	 */
	public static String getURLQueryString(String source) {
		// The result starts with "?", so it is meant to follow a URL that has no query of its own.
		// The keys come in the order fw, ic, spo, spe, sc.
		String uriQueryString = "";
		String troublesome3rdPartyFirewallsRunningOnThisSystem = WindowsUtil2005.getAllFirewallsRunningOnThisSystem();
		try {
			// Encoding turns spaces and separators in the firewall list into a single safe query
			// value. Java always supports UTF-8, so the catch, which keeps the unencoded string,
			// is not reached in practice.
			troublesome3rdPartyFirewallsRunningOnThisSystem = URLEncoder.encode(troublesome3rdPartyFirewallsRunningOnThisSystem, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		String icsString = "";
		// The mapping is: 0 gives "unk", 2 gives "off", and any other value, for example 1 or -1,
		// gives "on".
		int icsState = WindowsUtil.isICSBeingUsedOnAnyPortJava();
		if(icsState == 0) {
			icsString = "unk";
		} else if(icsState == 2) {
			icsString = "off";	
		} else {
			icsString = "on";
		}
		uriQueryString += "?fw=" + troublesome3rdPartyFirewallsRunningOnThisSystem;
		uriQueryString += "&ic=" + icsString;
		// The port check results are added by string concatenation, so they appear in their text
		// form.
		uriQueryString += "&spo=" + WindowsUtil.lorlelinPortOpen();
		uriQueryString += "&spe=" + WindowsUtil.lorlelinPortExists();
		// source is added without encoding, so callers pass short plain tags such as "gDRFN" or
		// "gDRFRF".
		uriQueryString += "&sc=" + source;
		
		return uriQueryString;
	}
	
	/**
	 * Static method to return the result of the showing of the dialog for Registration and Firewalls.
	 * <BR>
	 * @return the option selected in the SVOptionPane confirm dialog.
	 */
	public static int getDialogResultForRegistrationFirewall() {
		String titleStr = UIStrings.getString(UIStrings.STRING_NETWORK_PROBLEM_DIALOG_REGISTRATION_TITLE).toString();
		String messageStr = UIStrings.getString(UIStrings.STRING_NETWORK_PROBLEM_DIALOG_REGISTRATION_BODY).toString();
		// Same URL form as the NAT path, but with the tag "gDRFRF".
		String firewallURL = URLManager.getURL("URL_HELP_FIREWALL") + getURLQueryString("gDRFRF");
		
		GridBagLayout messagePanelLayout = new GridBagLayout();
		// Wraps the message in a size-4 FONT tag that names the standard button font before
		// passing it to internationalizeText, as init also does.
		String body = SVStyle.internationalizeText(
				"<FONT size='4' face='" 
				+ SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD).getFontName() + "'>"
				+ messageStr 
				+ "</FONT>",
				true, false);
		
		SVHTMLTextPane message = new SVHTMLTextPane();
		message.setContentType("text/html");
		// Any activated link in the body opens the same firewallURL, whatever its href. The local
		// is never reassigned, so the anonymous class can capture it.
		message.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					AppRegistry.getTheAppUser().openURL(firewallURL, true);
				}			
			}		
		});
		message.setEditable(false);
		message.setOpaque(false);
		message.setFont(
			SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD), 
			SVStyle.COLOR_35_STANDARD_TEXT, 
			SVStyle.COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK);
		message.setText(body);

		JPanel messagePanel = new JPanel(messagePanelLayout);
		messagePanel.setBackground(SVStyle.getColor(SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR));
		messagePanel.add(message);
		// A single cell with horizontal fill and weightx 100 lets the text span the panel width,
		// with 5-pixel side insets.
		messagePanelLayout.setConstraints(message, 
			new SVGridBagConstraints(0, 0, 1, 1, 100, 0, new Insets(0, 5, 0, 5), GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL));

		// The parent is null and the panel is the message; the returned int is passed back to the
		// caller unchanged.
		int result = SVOptionPane.showConfirmDialog(
			null, 
			messagePanel,
			titleStr,
			-1);

		return result;
	}
		
	/**
	 * Defaults to 1 (No), so a dialog that closes without a button press still reports that e-mail
	 * was not chosen.
	 */
	int result = 1;

	private SVStyleButton buttonYes;
	private SVStyleButton buttonNo;
	private SVHTMLTextPane message;

	  
	private NetworkProblemDialog(Frame parent, String titleStr, String messageStr, String firewallURL) {
		// Passes true as the modal flag, plus the 480x370 size and the preferences name, to the
		// base dialog.
		super(parent, titleStr, true, new Dimension(480,370), UserPreferences.NAME_NOTE_MANAGER_DIALOG);
		this.firewallURL = firewallURL;
		init(titleStr, messageStr);
	}
	
	/**
	 * Only the two action handlers set this, after dispose; waitForClose polls it.
	 */
	private boolean isDone = false;
	
	public void waitForClose() {
		while(!isDone) {
			// Polls in 100 ms steps instead of being notified, so the caller can return up to one
			// step after the dialog closes.
			ThreadUtil.snore(100);
		}
	}
	
	private void init(String titleStr, String messageStr) {
		setTitle(titleStr);
		buttonYes = new SVStyleButton(
			UIStrings.STRING_YES, 
			SVStyle.FONT_BUTTON_STANDARD,
			lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		buttonNo =  new SVStyleButton(
			UIStrings.STRING_NO, 
			SVStyle.FONT_BUTTON_STANDARD,
			lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);

		String body = SVStyle.internationalizeText(
				"<FONT size='4' face='" 
				+ SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD).getFontName() + "'>"
				+ messageStr 
				+ "</FONT>",
				true, false);
		
			message = new SVHTMLTextPane();
			message.setContentType("text/html");
			// Sends link activation to this dialog's hyperlinkUpdate, which opens firewallURL.
			message.addHyperlinkListener(this);
			message.setEditable(false);
			message.setOpaque(false);
			Border borderInner = 
				BorderFactory.createEmptyBorder(10, 10, 10, 10);
			Border borderMiddle = 
				BorderFactory.createLineBorder(Color.gray, 1);
			Border borderOuter = 
				BorderFactory.createLineBorder(getBackground(), 10);
			Border compoundOuter = BorderFactory.createCompoundBorder(borderOuter, borderMiddle);
			BorderFactory.createCompoundBorder(compoundOuter, borderInner);
			message.setFont(
				SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD), 
				SVStyle.COLOR_35_STANDARD_TEXT, 
				SVStyle.COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK);
			message.setText(body);

		Container contents = getContentPane();
		GridBagLayout mainPanelLayout =  new GridBagLayout();

		SVRoundedGradientImagePanel mainPanel = 
			new SVRoundedGradientImagePanel(mainPanelLayout);
		mainPanel.setGradient(1, 
			SVStyle.SV_CHANGED_WINDOW_COLOR, 5,  
			SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);



		contents.setLayout(new BorderLayout());
		// A right-aligned flow with 10-pixel gaps places Yes before No at the right edge.
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttonPanel.setOpaque(false);
		buttonPanel.add(buttonYes);
		buttonPanel.add(buttonNo);
		message.setOpaque(false);
		mainPanel.setOpaque(true);
		mainPanel.add(message);
		// Row 0, with weights 100/100 and BOTH fill, gives the message all spare space. The button
		// panel in row 1 has weighty 0, so it stays at its preferred height in the bottom right.
		mainPanelLayout.setConstraints(message, 
			new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(5, 5, 5, 5), GridBagConstraints.NORTH, GridBagConstraints.BOTH));
		contents.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel);
		mainPanelLayout.setConstraints(buttonPanel,
			new SVGridBagConstraints(0, 1, 1, 1, 100, 0, new Insets(5, 5, 5, 5), GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL));

		addWindowListener(this);
		buttonYes.addActionListener(this);
		buttonNo.addActionListener(this);

		// pack sets the size from preferred sizes first, so centerFrame works from the final size;
		// resizing is turned off afterwards.
		pack();
		ComponentStyles.centerFrame(this);
		this.setResizable(false);

	}

	public int getResult() {
		return result;
	}

	private void doActionNo() {
		// result is set before dispose and isDone, so a thread leaving waitForClose sees the final
		// value.
		result = 1;
		dispose();
		isDone = true;
	}
	
	private void doActionYes() {
		result = 0;
		dispose();
		isDone = true;
	}
	
	private void doActionNetworkHelp() {
		// The second argument, true, is passed to the app user's openURL as given.
		AppRegistry.getTheAppUser().openURL(firewallURL, true);
	}
	
	/*
	 * The window adapter
	 */
	public void windowClosing(WindowEvent event) {
		// Closing the window counts as No, so result becomes 1.
		doActionNo();
	}
	
	public void hyperlinkUpdate(HyperlinkEvent event) {

		// Only ACTIVATED events act; hover ENTERED and EXITED events are ignored.
		if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			doActionNetworkHelp();
		}
	}
	
	public void windowActivated(WindowEvent event) {
	}
	public void windowClosed(WindowEvent event) {
	}
	public void windowDeactivated(WindowEvent event) {
	}
	public void windowDeiconified(WindowEvent event) {
	}
	public void windowIconified(WindowEvent event) {
	}
	public void windowOpened(WindowEvent event) {
	}
	
	public void actionPerformed(ActionEvent event) {
		// The source is compared by identity, so an event from any other component matches neither
		// check and does nothing.
		if(event.getSource() == buttonNo) {
			doActionNo();
		}
		if(event.getSource() == buttonYes) {
			doActionYes();
		}
	}  
	

}
