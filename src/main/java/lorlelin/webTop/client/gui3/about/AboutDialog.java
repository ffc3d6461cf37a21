package lorlelin.webTop.client.gui3.about;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.reporter.Reporter;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHyperlink;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

public class AboutDialog extends JDialog implements ActionListener, MouseListener, WindowListener {

	private SVRoundedGradientImagePanel mainPanel;
    private GridBagLayout mainPanelLayout = new GridBagLayout();
	
	private SVStyleLabel titleLabel;
	private SVHyperlink companyLink;
	private SVStyleButton buttonOK;
	private SVStyleLabel versionLabel;
	private SVHTMLTextPane copyrightLabel;
	private SVStyleLabel tmCitationLabel;

	/**
	 * Synchronized on the class, so concurrent callers wait their turn. Because the dialog is
	 * modal, show() does not return until the dialog has been disposed.
	 */
	public static synchronized void doAboutDialog(Frame owner) {
        String title = UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_TITLE).getString(); 
        AboutDialog aboutDialog = new AboutDialog(owner, title);
        aboutDialog.show();
    }

    private AboutDialog(Frame owner, String title) {
        // The true argument makes the dialog modal, which blocks input to the owner frame while it
        // is open.
        super(owner, title, true);
        this.mainPanel = new SVRoundedGradientImagePanel(this.mainPanelLayout, 20);
        this.mainPanel.setWatermark(ImageUtilities.IMAGE_PICTURE_ABOUT_BACKDROP, 8);
        this.mainPanel.setOpaque(false);
        this.mainPanel.setBorder(BorderFactory.createLineBorder(new Color(0x16538D)));
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        
        URLManager.getURL("URL_SECURITY_SERVER"); 

        // The localized "unknown" string is passed to getVersionName as its argument.
        String versionNumber = WebtopProperties.getWebtopProperties().getVersionName(UIStrings.getString(UIStrings.STRING_UNKNOWN).toString()); 
        // Joins the parts into one line, for example "Version: 1.2      English (United States)",
        // before it is run through internationalizeText.
        String versionString = SVStyle.internationalizeText
			(new StringBuffer()
				 .append(UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_VERSION).toString()) 
				 .append(": ") 
				 .append(versionNumber)
				 .append("      ")
				 .append(Locale.getDefault().getDisplayName())
				 .toString(),
			 true,
			 true);
        String copyrightString = UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_COPYRIGHT).toString(); 
        String tmCitationString = UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_TRADEMARK_CITATION).toString(); 

        this.titleLabel = new SVStyleLabel
            (new SVNonConstantString
                ( new StringBuffer()
			      .append("") 
			      .append(SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_TITLE).toString(), true, true))
			      .toString()
			    ), 
		     SVStyle.FONT_REGISTRATION_WIZARD_TITLE, 
		     4, 
		     SVStyle.COLOR_REGISTRATION_WIZARD_TITLE);
        this.versionLabel = new SVStyleLabel(new SVNonConstantString(versionString), SVStyle.FONT_ABOUT_DIALOG_DESCRIPTION, 2);
        this.copyrightLabel = new SVHTMLTextPane();
        this.tmCitationLabel = new SVStyleLabel(new SVNonConstantString(tmCitationString), SVStyle.FONT_ABOUT_DIALOG_COPYRIGHT, 2);
        this.buttonOK = new SVStyleButton(UIStrings.STRING_DIALOG_ABOUT_OK, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
	    
	    this.companyLink = new SVHyperlink
			(new SVNonConstantString
				(SVStyle.internationalizeText
					(new SVNonConstantString(URLManager.getURL("URL_MARKETING_BASE")).toString(), 
	                 true, 
	                 true, 
					 SVStyle.FONT_SHORTCUT_HYPERLINK)),
			 new SVNonConstantString(URLManager.getURL("URL_MARKETING_BASE")),
			 this.mainPanel);
	     
	     // use anti-aliasing to make the title text look smoother
	     this.titleLabel.setAntiAliasing(true);
	     
	     // These settings make the HTML pane act like a static label: it cannot be edited, it is
	     // transparent over the watermark, and it cannot take focus, so focus stays with the OK
	     // button.
	     this.copyrightLabel.setEditable(false);
	     this.copyrightLabel.setCursor(null);
	     this.copyrightLabel.setOpaque(false);
	     this.copyrightLabel.setFocusable(false);
	     // The font is applied together with the dark-text colour, because this pane is not a
	     // label and does not get the setForeground calls used below.
	     this.copyrightLabel.setFont
	         (SVStyle.getFont(SVStyle.FONT_ABOUT_DIALOG_COPYRIGHT), 
	          SVStyle.COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS);
	     this.copyrightLabel.setText(copyrightString);

	     this.versionLabel.setForeground(SVStyle.getColor(SVStyle.COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS));
	     this.tmCitationLabel.setForeground(SVStyle.getColor(SVStyle.COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS));
	     
	     // add the controls to the main panel, in tab order
	     mainPanel.add(titleLabel);
	     mainPanel.add(versionLabel);
	     mainPanel.add(copyrightLabel);
	     mainPanel.add(tmCitationLabel);
	     mainPanel.add(this.buttonOK);
         
         int descent = 0;
         // Every component is placed in grid cell (0,0) with a 1x1 span, so they all share one
         // cell. Their positions come only from the insets; a negative top inset, such as -50 for
         // the version label, pulls a component upward.
         this.mainPanelLayout.setConstraints(titleLabel,
		     new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(13, 0, 0, 22), 12, descent));

	     this.mainPanelLayout.setConstraints(versionLabel,
		     new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(-50, 20, 0, 0), 17, 2));

         this.mainPanelLayout.setConstraints(companyLink,
             new SVGridBagConstraints(0, 0, 1, 1, 100, 0, new Insets(-16, 18, 0, 0), 17, 0));
	     
	     this.mainPanelLayout.setConstraints(copyrightLabel,
		     new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(55, 18, 0, 0), 17, 2));

	     this.mainPanelLayout.setConstraints(tmCitationLabel,
		     new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(130, 22, 0, 0), 17, 2));

	     this.mainPanelLayout.setConstraints(buttonOK,
		     new SVGridBagConstraints(0, 0, 1, 1, 100, 100, new Insets(0, 0, 20, 20), 14, 0));
	     
	     // The panel's mouse listener is the only path to the hidden diagnostic views in
	     // mouseClicked.
	     this.mainPanel.addMouseListener(this);
	     this.buttonOK.addActionListener(this);
         this.addWindowListener(this);
        
         // Registers the F1 and Escape bindings on the root pane so they work no matter which
         // child has focus.
         setupHelpAction();
	     setupCancelAction();

	     this.mainPanel.setPreferredSize(new Dimension(500, 250));
	     // pack() sizes the dialog from the 500x250 preferred size. Centering then uses that
	     // packed size, and only after that is the dialog set to a fixed 506x280, so its position
	     // is worked out from the smaller packed bounds.
	     pack();

	     ComponentStyles.centerFrame(this);
        
	     this.setSize(506, 280);
	     this.setResizable(false);
	     
	     // Making OK the default button lets Enter close the dialog. Focus is requested on OK so
	     // keyboard input starts there.
	     this.getRootPane().setDefaultButton(buttonOK);
	     this.buttonOK.requestFocusInWindow();
    }
    
    /**
     * Maps F1 to an action that opens help through the app user from AppRegistry. Because the
     * binding uses WHEN_IN_FOCUSED_WINDOW, it fires while any component in this dialog has focus.
     */
    public void setupHelpAction() {
        final String HELP_ACTION_KEY = "HELP_ACTION_KEY";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);

        AbstractAction abstractAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp(); 
            }
        };
        getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);
    }

    /**
     * Maps Escape to dispose(), which closes the dialog the same way OK does and lets the blocked
     * show() call return.
     */
    public void setupCancelAction() {

        final String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, CANCEL_ACTION_KEY);

        AbstractAction abstractAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        };
        getRootPane().getActionMap().put(CANCEL_ACTION_KEY, abstractAction);
    }

    /**
     * Only the OK button has this dialog as its action listener, but the source is still checked
     * before disposing.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == buttonOK)
            this.dispose();
    }

	/**
	 * Chooses a diagnostic by modifier keys. Ctrl+Shift without Alt shows system information, Ctrl
	 * alone sends a report, and Ctrl+Shift+Alt lists the user's nodes and devices. Any other
	 * combination, such as a plain click or Ctrl+Alt, does nothing.
	 */
	public void mouseClicked(MouseEvent mouseEvent){
	    // Each flag tests one bit of the event's modifier mask, so several flags can be true at
	    // once.
	    boolean isCtrlKeyDown = (mouseEvent.getModifiers() & mouseEvent.CTRL_MASK) != 0;
	    boolean isShiftKeyDown = (mouseEvent.getModifiers() & mouseEvent.SHIFT_MASK) != 0;
	    boolean isAltKeyDown = (mouseEvent.getModifiers() & mouseEvent.ALT_MASK) != 0;
	    
	    if (isCtrlKeyDown && isShiftKeyDown && !isAltKeyDown) {
	        String icsString = ""; 
	        // Maps the returned state to text: 0 becomes "unknown", 2 becomes "off", and any other
	        // value becomes "on".
	        int icsState = WindowsUtil.isICSBeingUsedOnAnyPortJava();
	        if (icsState == 0) {
               icsString = "unknown"; 
           } else if (icsState == 2) {
               icsString = "off"; 
           } else {
               icsString = "on"; 
           }

	        // Builds an HTML fragment with one line per item, each ending in a BR tag and each
	        // value in bold, for example "label: <B>true</B><BR>".
	        String systemInformation = ""
	                + UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_FIREWALL_ENABLED).toString() 
	                + ": <B>" 
	                + Boolean.toString(WindowsUtil.userHasFirewallEnabled())
	                + "</B><BR>"
	                + UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_PORTS_OPEN).toString() 
	                +": <B>"
	                + Boolean.toString(WindowsUtil.lorlelinPortExists())
	                + "</B><BR>"
	                + UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_PORTS_EXIST).toString() 
	                + ": <B>"
	                + Boolean.toString(WindowsUtil.lorlelinPortOpen())
	                + "</B><BR>"
	                + UIStrings.getString(UIStrings.STRING_DIALOG_ABOUT_ICS_ENABLED).toString() 
	                + ": <B>" 
	                + icsString 
	                + "</B><BR>"
					+ "Alnce:"
					+ SVStyle.getAlliance();

	        SVOptionPane.showMessageDialog
	        (this, 
	            new SVNonConstantString
	            (SVStyle.internationalizeText
	                (systemInformation, 
	                 true, 
	                 false)), 
	            UIStrings.STRING_APPLICATION_TITLE,
	            JOptionPane.DEFAULT_OPTION
	        );
	    } else if (isCtrlKeyDown && !isShiftKeyDown && !isAltKeyDown) {
	        // The security server URL is set before doReport, and the report is tagged with the
	        // root user's name.
	        Reporter.setSecurityServerUrl(URLManager.getURL("URL_SECURITY_SERVER")); 
	        Reporter.doReport(this, AuthorizationUtil.getRootUser().getUserName());
	    } else if (isCtrlKeyDown && isShiftKeyDown && isAltKeyDown) {

	        long tsmUpdate = 0;
	        String tsmUpdateStr = SimpleDateFunctions.getFormattedTime(tsmUpdate);

	        // Builds an HTML listing that gives the root user first, then each node followed by
	        // its devices. For example, one node "n1" holding device "d1" produces a "User:
	        // userName [...]" line, a "Node: name [n1]" line and a "Device: name [d1], type [...]"
	        // line.
	        StringBuffer tableSetInfo = new StringBuffer();
	        tableSetInfo.append("User Table Set Manager Last Update").
	        append(" : <B>").
	        append(tsmUpdateStr).
	        append("</B><BR>");

			UserItem userItem = AuthorizationUtil.getRootUser();
			tableSetInfo.append("User: userName [").
			append(userItem.getUserName()).
			append("]<BR>");
			// The lists are raw, so each element is cast. An element of any other type throws
			// ClassCastException, and that exception escapes the click handler.
			java.util.List nodeDatas = userItem.getNodes();
			for (int j = 0; j < nodeDatas.size(); j++) {
			    NodeItem tmpNodeData = (NodeItem)nodeDatas.get(j);
			    tableSetInfo.append("Node: name [").
			    append(tmpNodeData.getNodeName()).
			    append("]<BR>");
			    java.util.List deviceDatas = tmpNodeData.getDeviceItems();
			    for (int k = 0; k < deviceDatas.size(); k++) {
			        DeviceItem tmpDeviceData =
			            (DeviceItem)deviceDatas.get(k);
			        tableSetInfo.append("Device: name [").
			        append(tmpDeviceData.getName()).
			        append("], type [").
			        append(DeviceItemUtil.getDeviceTypeName(tmpDeviceData)).
			        append("]<BR>");
			    }
			}

            StringBuffer compMessage = new StringBuffer();
	        compMessage.append(tableSetInfo).append("<BR>");
            
			// A scrollable dialog is used here because the node and device listing can grow to any
			// length.
			SVOptionPane.showScrollableMessageDialog
			(this,
				new SVNonConstantString
				(SVStyle.internationalizeText(compMessage.toString(),
						true,
						false)),
				UIStrings.STRING_APPLICATION_TITLE, 
				JOptionPane.DEFAULT_OPTION
			);
		}
	}
	
	/**
	 * Opens the dialog with no owner frame. The call blocks until the dialog is closed.
	 */
	public static void main(String args[]) {
		doAboutDialog(null);
	}
    public void mouseReleased(MouseEvent e) {}
    public void mousePressed(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}    
    /**
     * Disposes on the close control so that closing the window also ends the modal show() call.
     */
    public void windowClosing(WindowEvent e) {
        dispose();
    }
    public void windowClosed(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}
}
