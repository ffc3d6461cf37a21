/*
 * Builds and shows an upsell window that compares basic and premium features for the current
 * device alliance, in either a trial mode or a limited mode. The constructor reads the alliance
 * string once into boolean flags, then runs setupMainPanel, setupContentPanel (which calls
 * setupHilightPanel to load and fill an HTML template) and setupButtonPanel in that order, each
 * step adding into panels the step before it created. If the template cannot be loaded, the frame
 * is disposed without being shown. The buttons save the "don't show again" checkbox to user
 * preferences, and the upgrade button also opens a pricing URL before the frame disposes itself.
 */
package lorlelin.webTop.client.gui.panel;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.nas.CommonSMB;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

/**
 * The frame is its own listener for both buttons, the checkbox and window events, so all user
 * input arrives in actionPerformed or windowClosing.
 */
public class WDPremiumFeaturesFrame extends JFrame implements ActionListener, WindowListener
{
	/**
	 * Mode values passed to the constructor. Most setup branches treat any value other than
	 * MODE_TRIAL as limited, but setupButtonPanel tests MODE_LIMITED directly.
	 */
	public static final int MODE_TRIAL = 0;
	public static final int MODE_LIMITED = 1;
	
	/**
	 * Values for result, which callers read back through getResult.
	 */
	public static final int RESULT_CANCEL = 0;
	public static final int RESULT_UPGRADE_NOW = 1;
	public static final int RESULT_CONTINUE = 2;
	
	/**
	 * Root content pane whose grid holds the title in row 0, the scrolling content in row 1 and
	 * the button panel in row 2.
	 */
	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;
	
	private SVStyleLabel titleLabel;
	
	/**
	 * contentPanel stacks the blurb in row 0, hilightPanel in row 1, backup info in row 2 and the
	 * checkbox in row 3. hilightPanel holds only mainTable.
	 */
	private JPanel contentPanel;
	private JPanel hilightPanel;
	private GridBagLayout contentPanelLayout;
	private GridBagLayout hilightPanelLayout;
	
	private JPanel buttonPanel;
	private SVStyleButton buttonUpgrade;
	private SVStyleButton buttonContinue;
	
	// internal state
	private int mode;
	/**
	 * Starts as RESULT_CANCEL in the constructor and is set to RESULT_CANCEL again when the window
	 * is closed.
	 */
	private int result;
	/**
	 * Created only when the alliance is not PP3 and left null otherwise, so every read of it must
	 * sit behind the same !isPP3Alliance guard used in actionPerformed.
	 */
	private SVStyleCheckBox dontBugMe;
	
	/**
	 * Alliance flags filled once in the constructor and read by every setup method. Each compares
	 * the same alliance string against a different literal, so at most one flag is true, and all
	 * stay false for any other alliance, which then takes the default branches.
	 */
	private boolean isMyBookOfficeAlliance;
	private boolean isPP3Alliance;
	private boolean isNGAlliance;
	private boolean isMyBookHomeAlliance;
	private boolean isMyBookEssentialAlliance;
	
	/**
	 * HTML pane that renders the filled-in feature comparison template.
	 */
	private SVHTMLTextPane mainTable;
	
	/**
	 * Creates and shows the premium features frame in the given mode.
	 */
	public WDPremiumFeaturesFrame(int modeIn)
	{
		// The window title comes from the localized string table, and the constructor assigns the
		// fields the setup methods branch on before it calls any of them.
		super(UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_FRAME_TITLE).toString());
		setIconImage(SVStyle.getApplicationIcon());
		
		// These equals calls are made on the value getAlliance returns, so a null alliance throws
		// NullPointerException before any UI is built.
		isMyBookOfficeAlliance = AppRegistry.getAlliance().equals("AWDMBOFFICE");
		isPP3Alliance = AppRegistry.getAlliance().equals("AWDPP3");
		isMyBookHomeAlliance = AppRegistry.getAlliance().equals("AWDMBHOME");
		isMyBookEssentialAlliance = AppRegistry.getAlliance().equals("AWDMBESSENTIAL");
		isNGAlliance = AppRegistry.getAlliance().equals("AWDNG");
		
		mode = modeIn;
		// The order of the setup calls matters. setupContentPanel adds its scroll pane to
		// mainPanel, setupHilightPanel adds into contentPanel, and setupButtonPanel uses
		// mainPanelLayout, so each call needs the panels the earlier calls created.
		result = RESULT_CANCEL;
		setupMainPanel();
		boolean success = setupContentPanel();
		// On failure the frame is disposed before pack or show, so it never becomes displayable
		// and callers polling isDisplayable see false at once.
		if (success)
		{
			setupButtonPanel();
			
			// The close box does nothing by itself; closing works only through windowClosing,
			// which records the result and then disposes.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			addWindowListener(this);
			
			// pack must come before centerFrame so the centering uses the final packed size.
			pack();
			ComponentStyles.centerFrame(this);
			setResizable(false);
			show();
		}
		else
			dispose();
	}
	
	private void setupMainPanel()
	{
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout,20);
		// Office, PP3, Home and NG share one backdrop image. Essential and unknown alliances get
		// the other one.
		if (!isMyBookOfficeAlliance && !isPP3Alliance && !isMyBookHomeAlliance && !isNGAlliance)
			mainPanel.setWatermark(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURES_BONUS_FEATURES_BACKDROP_WD_NAS,8);
		else
			mainPanel.setWatermark(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURES_BONUS_FEATURES_BACKDROP_WD_MB_OFFICE,8);
		
		mainPanel.setOpaque(false);
		
		
		// Trial mode picks the PP3 title text for PP3, Home, Essential and NG, and the plain trial
		// title for Office and unknown alliances. Limited mode uses one title for every alliance.
		// Each title gets two "&nbsp;" entities in front of it.
		if (mode == MODE_TRIAL){
			if (isPP3Alliance || isMyBookHomeAlliance || isMyBookEssentialAlliance || isNGAlliance){
				titleLabel = new SVStyleLabel(
						new SVNonConstantString("&nbsp;&nbsp;" + UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_TRIAL_PP3)),
						SVStyle.FONT_REGISTRATION_WIZARD_TITLE,
						SwingConstants.RIGHT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TITLE);
			} else {				
				titleLabel = new SVStyleLabel(
						new SVNonConstantString("&nbsp;&nbsp;" + UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_TRIAL)),
						SVStyle.FONT_REGISTRATION_WIZARD_TITLE,
						SwingConstants.RIGHT,
						SVStyle.COLOR_REGISTRATION_WIZARD_TITLE);
			}
		}
		else{
			titleLabel = new SVStyleLabel(
					new SVNonConstantString("&nbsp;&nbsp;" + UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_UNDERLINE_TITLE_LIMITED)),
					SVStyle.FONT_REGISTRATION_WIZARD_TITLE,
					SwingConstants.RIGHT,
					SVStyle.COLOR_REGISTRATION_WIZARD_TITLE);

		}

		titleLabel.setAntiAliasing(true);
		titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		// Pinning the minimum and maximum size to the preferred size keeps GridBagLayout from
		// stretching or squeezing the title.
		titleLabel.setMaximumSize(titleLabel.getPreferredSize());
		titleLabel.setMinimumSize(titleLabel.getPreferredSize());
		
		mainPanel.add(titleLabel);
		// With weights of 0 and a NORTHEAST anchor, the title keeps to the top-right corner of row
		// 0, 22 pixels in from the right edge.
		mainPanelLayout.setConstraints(
				titleLabel,
				new SVGridBagConstraints(
						0, 0, 1, 1,
						0, 0,
						new Insets(12, 0, 0, 22),
						GridBagConstraints.NORTHEAST, GridBagConstraints.NONE));
		
		setContentPane(mainPanel);
	}
	
	/**
	 * Returns the localized HTML template text, or null if the resource cannot be found or reading
	 * fails. The caller treats null as a reason to abort building the frame.
	 */
	private String getPremiumFeaturesPage() {
		// The URL_PREMIUM_FEATURES address has its %%ISO_LOCALE_CODE%% token replaced with the
		// locale resource suffix, so each locale can have its own template.
		URL url = AppRegistry.getResource(URLManager.getURLWithReplace("URL_PREMIUM_FEATURES", "%%ISO_LOCALE_CODE%%", SVStyle.getLocaleResourceExtensionString()));
		
		if (url == null)
		{
			System.out.println("Could not find PremiumFeatures template");
			return null;
		}
		
		String tableContent = null;
		try {
			// The content is decoded as UTF-8 whatever the platform default charset is.
			BufferedReader br  = new BufferedReader(new InputStreamReader((InputStream) url.getContent(), "UTF-8"));
			int readSize = 1024;
			char[] buffer = new char[readSize];
			int count;
			StringBuffer stringBuffer = new StringBuffer();
			// Reads in chunks of up to 1024 chars until read returns -1 at end of stream. A
			// 2500-char file takes chunks of 1024, 1024 and 452.
			while ((count = br.read(buffer, 0, readSize)) > -1) {
				stringBuffer.append(buffer, 0, count);
			}
			// Assigned only after the whole stream is read, so an IOException part way through
			// leaves tableContent null instead of returning a partial page.
			tableContent = stringBuffer.toString();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return tableContent;
	}
	
	/**
	 * Fills the template with alliance- and mode-specific tokens, shows it in mainTable and places
	 * hilightPanel in row 1 of contentPanel. It returns false, adding nothing, when the template
	 * is missing.
	 */
	private boolean setupHilightPanel()
	{
		hilightPanelLayout = new GridBagLayout();
		hilightPanel = new JPanel(hilightPanelLayout);
		hilightPanel.setOpaque(false);
		
		mainTable = new SVHTMLTextPane();
		
		String premiumTrialStateString = null;
		String basicTrialStateString = null;
		// The basic column shows a check-mark image tag for Office and unknown alliances and the
		// "included" text for the rest. The premium column shows the free-trial text in trial mode
		// and the trial-expired text otherwise.
		if (mode == MODE_TRIAL){
			if (isMyBookOfficeAlliance){
				basicTrialStateString = new StringBuffer().append("<IMG src='").append(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_CIRCLECHECK).toString()).append("'>").toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_FREE_TRIAL).toString();
			} else if (isPP3Alliance){
				basicTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED).toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_FREE_TRIAL).toString();
			} else if (isMyBookHomeAlliance){
				basicTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED).toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_FREE_TRIAL).toString();
			} else if (isMyBookEssentialAlliance){
				basicTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED).toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_FREE_TRIAL).toString();
			} else if (isNGAlliance){
				basicTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED).toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_FREE_TRIAL).toString();
			} else {
				basicTrialStateString = new StringBuffer().append("<IMG src='").append(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_CIRCLECHECK).toString()).append("'>").toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_FREE_TRIAL).toString();
			}
		}
		else{
			if (isMyBookOfficeAlliance){
				basicTrialStateString = new StringBuffer().append("<IMG src='").append(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_CIRCLECHECK).toString()).append("'>").toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_TRIAL_EXPIRED).toString();
			} else if (isPP3Alliance){
				basicTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED).toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_TRIAL_EXPIRED).toString();
			} else if (isMyBookHomeAlliance){
				basicTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED).toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_TRIAL_EXPIRED).toString();
			} else if (isNGAlliance) {
				basicTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED).toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_TRIAL_EXPIRED).toString();
			} else if (isMyBookEssentialAlliance) {
				basicTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_INCLUDED).toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_TRIAL_EXPIRED).toString();
			} else {
				basicTrialStateString = new StringBuffer().append("<IMG src='").append(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_CIRCLECHECK).toString()).append("'>").toString();
				premiumTrialStateString = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_TRIAL_EXPIRED).toString();
			}

		}

		// Home and NG share the Home product name. Office, Home, NG and Essential all use the
		// Office device image, and only unknown alliances get the generic NAS name and image.
		String productName = null;
		String deviceImageURL = null;
		if (isMyBookOfficeAlliance){
			productName = UIStrings.getString(UIStrings.STRING_WD_MB_PREMIUM_FEATURES_PRODUCT_NAME).toString();
			deviceImageURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_WD_MB_OFFICE_LARGE_FADED).toString();
		} else if (isPP3Alliance) {
			productName = UIStrings.getString(UIStrings.STRING_WD_PP3_PREMIUM_FEATURES_PRODUCT_NAME).toString();
			deviceImageURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_WD_PP3_LARGE_FADED).toString();
		} else if (isMyBookHomeAlliance) {
			productName = UIStrings.getString(UIStrings.STRING_WD_MB_HOME_PREMIUM_FEATURES_PRODUCT_NAME).toString();
			deviceImageURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_WD_MB_OFFICE_LARGE_FADED).toString();
		} else if (isNGAlliance) {
			productName = UIStrings.getString(UIStrings.STRING_WD_MB_HOME_PREMIUM_FEATURES_PRODUCT_NAME).toString();
			deviceImageURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_WD_MB_OFFICE_LARGE_FADED).toString();
		} else if (isMyBookEssentialAlliance) {
			productName = UIStrings.getString(UIStrings.STRING_WD_MB_ESSENTIALS_PREMIUM_FEATURES_PRODUCT_NAME).toString();
			deviceImageURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_WD_MB_OFFICE_LARGE_FADED).toString();
		} else {
			productName = UIStrings.getString(UIStrings.STRING_WD_PREMIUM_FEATURES_PRODUCT_NAME).toString();
			deviceImageURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_NAS_LARGE_FADED).toString();
		}

		// The template is loaded only after all token values are computed, and a null result stops
		// setup before anything is added to contentPanel.
		String premiumFeaturesTemplatePage = getPremiumFeaturesPage();
		if (premiumFeaturesTemplatePage == null) return false;
		// Each named token in the template is replaced with the paired value, for example
		// PRODUCT_NAME with the product name chosen above.
		String content = UIStrings.getStringWithTokenReplace(premiumFeaturesTemplatePage,
											 		 "PRODUCT_NAME", productName,
											 		 "IMAGE_NAS", deviceImageURL,
											 		 "TRIAL_OR_EXPIRED_BASIC", basicTrialStateString,
											 		 "IMAGE_COMPUTER", lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_COMPUTER_LARGE_FADED).toString(),
											 		 "TRIAL_OR_EXPIRED_PREMIUM", premiumTrialStateString);
		// Removes each CRLF line break and the spaces after it, so "<td>\r\n    <b>" becomes
		// "<td><b>" and the template's indentation adds no whitespace to the rendered table. Lines
		// ending in a bare LF are left as they are.
		content = content.replaceAll("\r\n[ ]*", "");
		mainTable.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_BOLD), SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);
		mainTable.setText(content);
		mainTable.setOpaque(false);
		mainTable.setEditable(false);
		mainTable.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		hilightPanel.add(mainTable);
		// Fill NONE with a CENTER anchor keeps the table at its preferred size, centered in
		// hilightPanel, with 10 pixels above it.
		hilightPanelLayout.setConstraints(
				mainTable,
				new SVGridBagConstraints(
						0, 0,
						1, 1,
						100, 100,
						new Insets(10, 0, 0, 0),
						GridBagConstraints.CENTER, GridBagConstraints.NONE));
		
		contentPanel.add(hilightPanel);
		// Row 1 of contentPanel with fill BOTH, so hilightPanel takes the space between the blurb
		// and the rows below it.
		contentPanelLayout.setConstraints(
				hilightPanel,
				new SVGridBagConstraints(
						0, 1,
						1, 1,
						100, 100,
						new Insets(0, 0, 10, 0),
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH));

		return true;
	}
	
	/**
	 * Builds contentPanel, fills it through setupHilightPanel and wraps it in a scroll pane in row
	 * 1 of mainPanel. It returns false without touching mainPanel if the template cannot be
	 * loaded.
	 */
	private boolean setupContentPanel()
	{
		contentPanelLayout = new GridBagLayout();
		contentPanel = new JPanel(contentPanelLayout);
		contentPanel.setOpaque(false);
		
		// The ShowBackupAuthInfo property defaults to 1, so backup info is shown unless the
		// property is set to 0. Office and PP3 never show it.
		boolean doBackupWorkaround = lorlelin.webTop.client.PropertyInterfaceHolder.getPropertyInterface().getIntValue("ShowBackupAuthInfo", 1) != 0;
		if (isMyBookOfficeAlliance || isPP3Alliance) doBackupWorkaround = false;
		
		SVStyleLabel blurb = null;
		// Picks the blurb string by mode and alliance. NG has its own strings here, unlike in the
		// title and product name, and unknown alliances use the generic blurb.
		if (mode == MODE_TRIAL){
			if (isMyBookOfficeAlliance){
				blurb = new SVStyleLabel(UIStrings.STRING_WD_MB_PREMIUM_FEATURES_FRAME_BLURB_TRIAL, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else if (isPP3Alliance) {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_PP3_PREMIUM_FEATURES_FRAME_BLURB_TRIAL, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else if (isMyBookHomeAlliance) {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_MB_HOME_PREMIUM_FEATURES_FRAME_BLURB_TRIAL, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else if (isMyBookEssentialAlliance) {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BLURB_TRIAL, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else if (isNGAlliance) {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_NG_PREMIUM_FEATURES_FRAME_BLURB_TRIAL, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_BLURB_TRIAL, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			}
		}
		else{
			if (isMyBookOfficeAlliance){
				blurb = new SVStyleLabel(UIStrings.STRING_WD_MB_PREMIUM_FEATURES_FRAME_BLURB_LIMITED, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else if (isPP3Alliance) {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_PP3_PREMIUM_FEATURES_FRAME_BLURB_LIMITED, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else if (isMyBookHomeAlliance)  {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_MB_HOME_PREMIUM_FEATURES_FRAME_BLURB_LIMITED, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else if (isMyBookEssentialAlliance)  {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BLURB_LIMITED, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else if (isNGAlliance)  {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_NG_PREMIUM_FEATURES_FRAME_BLURB_LIMITED, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			} else {
				blurb = new SVStyleLabel(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_BLURB_LIMITED, SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT);
			}

		}

		SVStyleLabel backupInfo = null;
		if (doBackupWorkaround)
		{
			// Builds the backup message from the root user's SMB username, with the device prefix
			// placed in front, and the SMB password, substituted for the USERNAME and PASSWORD
			// tokens.
			UserItem userItem = AuthorizationUtil.getRootUser(); 
			String username = new StringBuffer().append(CommonSMB.getSMBUsernameNASDevicePrefix(userItem)).append(CommonSMB.getSMBUsername(userItem)).toString();
			String password = CommonSMB.getSMBPassword(userItem);
			String message = UIStrings.getStringWithTokenReplace(UIStrings.STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_COMPACT_MESSAGE, "USERNAME", username, "PASSWORD", password).toString();
			backupInfo = new SVStyleLabel(new SVNonConstantString(message), SVStyle.FONT_DIALOG_STANDARD);
		}

		contentPanel.add(blurb);
		contentPanelLayout.setConstraints(blurb,
				new SVGridBagConstraints(0, 0, 1, 1,
				0, 0,
				new Insets(10, 5, 10, 0),
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
		
		// For NG the message is built above but never added, so backup info appears only for Home,
		// Essential and unknown alliances when the property allows it.
		if (doBackupWorkaround && !isNGAlliance)
		{
			contentPanel.add(backupInfo);
			contentPanelLayout.setConstraints(backupInfo,
				new SVGridBagConstraints(0, 2, 1, 1,
				0, 0,
				new Insets(10, 5, 10, 0),
				GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
		}
		
		// PP3 gets no checkbox at all. This matches the PP3 checks in actionPerformed, which keep
		// dontBugMe from being read while it is null.
		if (!isPP3Alliance)
		{
			dontBugMe = new SVStyleCheckBox(UIStrings.STRING_DONT_SHOW_MESSAGE_AGAIN,
					SVStyle.FONT_BUTTON_STANDARD,
					false);
			dontBugMe.addActionListener(this);

			contentPanel.add(dontBugMe);
			contentPanelLayout.setConstraints(dontBugMe,
					new SVGridBagConstraints(0, 3, 1, 1,
					0, 0,
					new Insets(0, 10, 0, 10),
					GridBagConstraints.NORTHWEST, GridBagConstraints.NONE));
		}

		// Must run after the blurb and optional rows are added and before the scroll pane is
		// created. A failure here returns at once and leaves mainPanel without content.
		boolean success = setupHilightPanel();
		if (!success) return false;

		// Only vertical scrolling is allowed, so the content must fit the frame's width. The
		// scroll pane and viewport are made non-opaque so the gradient panel shows through.
		JScrollPane scrollPane = new JScrollPane(contentPanel,
												 JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
												 JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.getViewport().setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1));
		
		mainPanel.add(scrollPane);
		mainPanelLayout.setConstraints(scrollPane,
				new SVGridBagConstraints(0, 1, 1, 1, 100, 100,
				new Insets(20, 5, 5, 5),
				GridBagConstraints.EAST, GridBagConstraints.BOTH));

		return true;
	}

	/**
	 * Builds the right-aligned button row in row 2 of mainPanel. Its weight of 0 in y keeps it at
	 * its natural height below the content.
	 */
	private void setupButtonPanel()
	{
		FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 0);
		buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque(false);
		
		if (mode == MODE_TRIAL)
		{
			// In trial mode only the continue label changes with the alliance (Office or generic).
			// In limited mode it has PP3, Home and Essential variants, and NG and Office fall back
			// to the generic label.
			SVStringID continueButtonID = isMyBookOfficeAlliance ? UIStrings.STRING_WD_MB_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_TRIAL : UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_TRIAL;
			buttonUpgrade = new SVStyleButton(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_BUTTON_UPGRADE_TRIAL,
					SVStyle.FONT_BUTTON_STANDARD,
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_UP_SMALL);
			buttonContinue = new SVStyleButton(continueButtonID,
					SVStyle.FONT_BUTTON_STANDARD,
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
		}
		else
		{
			buttonUpgrade = new SVStyleButton(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_BUTTON_UPGRADE_LIMITED,
					SVStyle.FONT_BUTTON_STANDARD,
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_UP_SMALL);
			if (isPP3Alliance) {
				buttonContinue = new SVStyleButton(UIStrings.STRING_WD_PP3_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED,
						SVStyle.FONT_BUTTON_STANDARD, 
						lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);				
			} else if (isMyBookHomeAlliance) {
				buttonContinue = new SVStyleButton(UIStrings.STRING_WD_MB_HOME_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED,
						SVStyle.FONT_BUTTON_STANDARD, 
						lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);				
			} else if (isMyBookEssentialAlliance) {
				buttonContinue = new SVStyleButton(UIStrings.STRING_WD_MB_ESSENTIALS_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED,
						SVStyle.FONT_BUTTON_STANDARD, 
						lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);				
			} else {
				buttonContinue = new SVStyleButton(UIStrings.STRING_WD_PREMIUM_FEATURES_FRAME_BUTTON_CONTINUE_LIMITED,
						SVStyle.FONT_BUTTON_STANDARD, 
						lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL);
			}
		}
		
		buttonUpgrade.addActionListener(this);
		buttonContinue.addActionListener(this);
		
		// With FlowLayout.RIGHT, Continue is added first and so sits to the left of Upgrade. In
		// trial mode Office gets no Upgrade button, so only Continue appears.
		buttonPanel.add(buttonContinue);
		if ((mode == MODE_LIMITED) || !isMyBookOfficeAlliance)
			buttonPanel.add(buttonUpgrade);
		
		mainPanel.add(buttonPanel);
		mainPanelLayout.setConstraints(buttonPanel,
				new SVGridBagConstraints(0, 2, 1, 1, 100, 0,
				new Insets(0, 5, 15, 5),
				GridBagConstraints.EAST, GridBagConstraints.NONE));
	}
	
	/**
	 * Reports the result field; the window-closing path sets it to RESULT_CANCEL.
	 */
	public int getResult()
	{
		return result;
	}
	
	// action listener
	
	public void actionPerformed(ActionEvent event)
	{
		// Events from the checkbox match neither branch and are ignored, so its state is read only
		// when a button is pressed.
		if (event.getSource() == buttonContinue)
		{
			// Trial and limited modes keep separate preference keys, so hiding the trial prompt
			// does not hide the limited one. PP3 writes neither, because it has no checkbox.
			if (!isPP3Alliance)
			{
				if (mode == MODE_TRIAL)
					UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_TRIAL.getString(), dontBugMe.isSelected(), true);
				else
					UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_LIMITED.getString(), dontBugMe.isSelected(), true);
			}
			dispose();
		}
		else if (event.getSource() == buttonUpgrade)
		{
			if (!isPP3Alliance)
			{
				if (mode == MODE_TRIAL)
					UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_TRIAL.getString(), dontBugMe.isSelected(), true);
				else
					UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_LIMITED.getString(), dontBugMe.isSelected(), true);
			}
			// The encrypted user item ID is put in place of the %%encryptedUserItemID%% token in
			// the pricing URL, which the app user then opens before the frame disposes.
			String encryptedUserItemID = UserItemUtil.getEncryptedUserItemID();
			AppRegistry.getTheAppUser().openURL(URLManager.getURLWithReplace("URL_PRICING_GENERAL","%%encryptedUserItemID%%",encryptedUserItemID), true);
			dispose();
		}
	}
	
	// window listener
	
	public void windowActivated(WindowEvent event){}
	public void windowClosed(WindowEvent event){}
	public void windowDeactivated(WindowEvent event){}
	public void windowDeiconified(WindowEvent event){}
	public void windowIconified(WindowEvent event){}
	public void windowOpened(WindowEvent event){}
	
	/**
	 * This is the only way the close box takes effect, because the default close operation is
	 * DO_NOTHING_ON_CLOSE.
	 */
	public void windowClosing(WindowEvent event)
	{
		result = RESULT_CANCEL;
		dispose();
	}
	
	
	/**
	 * Standalone launcher that initializes the default app and opens the frame in limited mode.
	 */
	public static void main(String[] args)
	{
		DefaultApp.init();

		WDPremiumFeaturesFrame frame = new WDPremiumFeaturesFrame(WDPremiumFeaturesFrame.MODE_LIMITED);
		
		// Polls once a second so the main thread lives until the frame is disposed. If setup
		// failed, the frame is already disposed and the loop ends at once.
		while (frame.isDisplayable()){
			try{
				Thread.sleep(1000);
			} catch (InterruptedException ex){
				ex.printStackTrace();
			}
		}
	}

}
