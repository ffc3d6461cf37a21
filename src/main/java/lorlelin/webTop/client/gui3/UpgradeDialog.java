/*
 * Builds and shows a modal upgrade dialog whose HTML message is picked by two keys: the alliance
 * string from SVStyle chooses one of several message arrays, and the message index passed to the
 * constructor chooses the slot within it. Setup builds the panels in a fixed order. mainPanel
 * holds the highlight panel in row 0, an optional "don't show again" checkbox in row 1 and the OK
 * button panel in row 2. Activated links in the message are passed to the app user's openURL. OK
 * closes the dialog and, when the checkbox exists, saves its state as the preference that setup
 * reads to skip showing the dialog at all for AWDNAS.
 */
package lorlelin.webTop.client.gui3;

import com.priritia.communication.authorization.client.UserItemUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.StyleSheet;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

//========================================================================
public class UpgradeDialog extends JDialog implements ActionListener, HyperlinkListener
{
    /**
     * Message index values for limited mode; each value is used directly as the slot number in
     * every marketing array, so 1 and 2 pick the second and third entries.
     */
    public static int SHARE_DURING_LIMITED_MODE = 1;
    public static int OPEN_DURING_LIMITED_MODE = 2;

    /**
     * The trial-mode indices 5 and 6 are the only values that setup and setupHilightPanel test:
     * for AWDNAS they change the title and add the checkbox.
     */
    public static int OPEN_DURING_TRIAL_MODE = 5;
    public static int SHARE_DURING_TRIAL_MODE = 6;

    private GridBagLayout mainPanelLayout;
    private SVRoundedGradientImagePanel mainPanel;

    private BorderLayout hilightPanelLayout;
    private JPanel hilightPanel;

    private GridBagLayout contentPanelLayout;
    private JPanel contentPanel;

    /**
     * Read-only HTML pane whose text setupContentPanel takes from the array chosen by alliance and
     * messageIndex; its links reach hyperlinkUpdate.
     */
    private SVHTMLTextPane upgradeMessage;

    private JPanel buttonPanel;
    private SVStyleButton okButton;

    /**
     * Set first thing in setup, because setupHilightPanel and setupContentPanel both read it while
     * building the panels.
     */
    private int messageIndex;
    /**
     * Non-null only for AWDNAS with a trial index; actionPerformed checks for null before saving
     * the preference.
     */
    private SVStyleCheckBox dontBugMe;

    /**
     * Instance fields initialize in declaration order, so this ID must stay above the pricing URLs
     * that embed it, and those URLs must stay above the message arrays that embed them.
     */
    private String encryptedUserItemID = UserItemUtil.getEncryptedUserItemID();

    /**
     * Each pricing URL comes from URLManager with the %%encryptedUserItemID%% token replaced by
     * the ID above, so links carry the user's encrypted ID.
     */
    private String generalPricingURL = URLManager.getURLWithReplace("URL_PRICING_GENERAL", "%%encryptedUserItemID%%", encryptedUserItemID);
    private String monthlyPricingURL = URLManager.getURLWithReplace("URL_PRICING_MONTHLY", "%%encryptedUserItemID%%", encryptedUserItemID);
    private String annualPricingURL = URLManager.getURLWithReplace("URL_PRICING_ANNUAL", "%%encryptedUserItemID%%", encryptedUserItemID);

    // Each array is indexed by the message index passed to the constructor
    private final String[] uSMarketingMessages = new String[]
    {
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_0_US, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_1_US, "ANNUAL_PRICING_URL", annualPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_2_US, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_3_US, "MONTHLY_PRICING_URL", monthlyPricingURL, "ANNUAL_PRICING_URL", annualPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_4_US, "MONTHLY_PRICING_URL", monthlyPricingURL, "ANNUAL_PRICING_URL", annualPricingURL).toString(),

        "",
        "",
    };
    /**
     * Used for alliances AP and AP2; only slots 1 to 3 hold text. Every array here has seven
     * entries, so valid indices are 0 to 6 and any other index throws
     * ArrayIndexOutOfBoundsException inside setupContentPanel.
     */
    private final String[] philipsMarketingMessages = new String[]
    {
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_1_PHILIPS, "ANNUAL_PRICING_URL", annualPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_2_PHILIPS, "ANNUAL_PRICING_URL", annualPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_3_PHILIPS, "ANNUAL_PRICING_URL", annualPricingURL).toString(),
        "",
        "",
        "",
    };
    /**
     * Used for alliances AHCC and AHCR; only slots 1 and 2 hold text, so indices 5 and 6 produce
     * an empty message.
     */
    private final String[] hGCMarketingMessages = new String[]
    {
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_1_HGC, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_2_HGC, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        "",
        "",
        "",
        "",
    };
    /**
     * Used for AWDNAS, the alliance that also gets the trial title and checkbox; slots 5 and 6
     * hold the trial-mode texts for OPEN_DURING_TRIAL_MODE and SHARE_DURING_TRIAL_MODE.
     */
    private final String[] wDNASMarketingMessages = new String[]
    {
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_1_AWDNAS, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_2_AWDNAS, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        "",
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_5_AWDNAS, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_6_AWDNAS, "GENERAL_PRICING_URL", generalPricingURL).toString(),
    };
    /**
     * Shared by AWDMBOFFICE and AWDPP3; unlike the other arrays, slots 5 and 6 use getString with
     * no token replacement, so those texts get no pricing URL substituted.
     */
    private final String[] wDMBOFFICEMarketingMessages = new String[]
    {
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_1_AWDMBOFFICE, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_2_AWDMBOFFICE, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        "",
        "",
        UIStrings.getString(UIStrings.STRING_UPSELL_MESSAGE_5_AWDMBOFFICE).toString(),
        UIStrings.getString(UIStrings.STRING_UPSELL_MESSAGE_6_AWDMBOFFICE).toString(),
    };
    /**
     * Used for AWDMBHOME; same slot layout as the AWDNAS array, with the general pricing URL
     * substituted in each filled slot.
     */
    private final String[] wDMBHomeMarketingMessages = new String[]
    {
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_1_AWDMBHOME, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_2_AWDMBHOME, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        "",
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_5_AWDMBHOME, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_6_AWDMBHOME, "GENERAL_PRICING_URL", generalPricingURL).toString(),
    };
    /**
     * Used for AWDNG; same slot layout as the AWDNAS array.
     */
    private final String[] wDNGMarketingMessages = new String[]
    {
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_1_AWDNG, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_2_AWDNG, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        "",
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_5_AWDNG, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_6_AWDNG, "GENERAL_PRICING_URL", generalPricingURL).toString(),
    };
    /**
     * Used for AWDMBESSENTIAL; like the AWDMBOFFICE array, slots 5 and 6 are plain strings with no
     * token replacement.
     */
    private final String[] wDMBEssentialMarketingMessages = new String[]
    {
        "",
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_1_AWDMBESSENTIAL, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        UIStrings.getStringWithTokenReplace(UIStrings.STRING_UPSELL_MESSAGE_2_AWDMBESSENTIAL, "GENERAL_PRICING_URL", generalPricingURL).toString(),
        "",
        "",
        UIStrings.getString(UIStrings.STRING_UPSELL_MESSAGE_5_AWDMBESSENTIAL).toString(),
        UIStrings.getString(UIStrings.STRING_UPSELL_MESSAGE_6_AWDMBESSENTIAL).toString(),
    };

    //==========================================
    public UpgradeDialog(Frame parent, int messageIndexIn)
    //==========================================
    {
        // The true argument makes the dialog modal. The setVisible(true) call at the end of setup
        // therefore blocks, and the constructor only returns after the dialog is disposed.
        super(parent, true);
        setup(messageIndexIn);
    }

    //==========================================
    private void setup(int messageIndexIn)
    //==========================================
    {
        messageIndex = messageIndexIn;

        // Default title; replaced below only for AWDNAS with index 5 or 6.
        setTitle(UIStrings.getString(UIStrings.STRING_UPGRADE_DIALOG_TITLE).toString());

        if(SVStyle.getAlliance().equals("AWDNAS"))
        {
            if(messageIndex == OPEN_DURING_TRIAL_MODE || messageIndex == SHARE_DURING_TRIAL_MODE)
            {
                setTitle(UIStrings.getString(UIStrings.STRING_UPGRADE_DIALOG_TITLE_PREMIUM_FEATURES).toString());
            }

            // When this stored preference is true for AWDNAS, the dialog is disposed before any
            // panel is built and setup returns. No window is shown and okButton stays null.
            boolean hideWDMOFFICEMessage = UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_HIDE_WDNAS_PREMIUM_UPSELL_MESSAGE);
            if(hideWDMOFFICEMessage)
            {
                this.dispose();
                return;
            }
        }

        // Order matters: setupMainPanel creates okButton, which the default-button and focus calls
        // below need, and setupCancelAction needs the root pane.
        setupMainPanel();
        setupCancelAction();
        pack();
        // Makes Enter trigger the OK button, which ends in actionPerformed just like a click.
        getRootPane().setDefaultButton(okButton);
        okButton.requestFocusInWindow();
        // Runs after pack, so this fixed 350 by 220 size replaces the packed size; with resizing
        // disabled below, a long message has to scroll inside its pane.
        setSize(350 , 220);

        ComponentStyles.centerFrame(this);
        super.setResizable(false);
        // Blocks here until dispose because the dialog is modal.
        setVisible(true);

    }
    //==========================================
    private void setupCancelAction()
    //==========================================
    {
        String CANCEL_ACTION_KEY = "CANCEL_ACTION_KEY";
        // Plain Escape press (no modifiers, on key down).
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work no matter which child component has focus.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        inputMap.put(keyStroke, CANCEL_ACTION_KEY);

        AbstractAction cancelAction = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Escape only disposes; it skips the preference save done by the OK path, so a
                // ticked checkbox is not stored when the user leaves with Escape.
                dispose();
            }
        };

        ActionMap actionMap = getRootPane().getActionMap();

        actionMap.put(CANCEL_ACTION_KEY, cancelAction);
    }

    //==========================================
    private void setupMainPanel()
    //==========================================
    {
        mainPanelLayout = new GridBagLayout();

        // mainPanel must exist before setupHilightPanel and setupButtonPanel run, since both add
        // their panels to it and set constraints on mainPanelLayout.
        mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout);
        mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

        // Grid rows used: highlight panel at y 0, optional checkbox at y 1, button panel at y 2.
        setupHilightPanel();
        setupButtonPanel();
        setContentPane(mainPanel);
    }

    //==========================================
    private void setupHilightPanel()
    //==========================================
    {
        hilightPanelLayout = new BorderLayout(0, 0);

        hilightPanel = new JPanel(hilightPanelLayout);
        hilightPanel.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_2));

        setupContentPanel();


        mainPanel.add(hilightPanel);
        // Weights of 100 with BOTH fill give the highlight panel all spare space; the checkbox and
        // button rows have zero weight and keep their preferred heights.
        mainPanelLayout.setConstraints
 (
            hilightPanel,
            new SVGridBagConstraints
            (
                0,
                0,
                1,
                1,
                100,
                100,
                new Insets(10, 10, 0, 10),
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH
            )
        );

        // Same AWDNAS trial condition as the title change in setup, so the checkbox only appears
        // with the premium-features title.
        if(SVStyle.getAlliance().equals("AWDNAS") && (messageIndex == OPEN_DURING_TRIAL_MODE || messageIndex == SHARE_DURING_TRIAL_MODE))
        {
            dontBugMe = new SVStyleCheckBox(new SVNonConstantString(
                    SVStyle.internationalizeText(UIStrings.getString(UIStrings.STRING_DONT_SHOW_MESSAGE_AGAIN).toString(),
                    true, true, SVStyle.FONT_BUTTON_STANDARD)), SVStyle.FONT_BUTTON_STANDARD, false);
            dontBugMe.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
            dontBugMe.addActionListener(this);
            mainPanel.add(dontBugMe);
            mainPanelLayout.setConstraints(dontBugMe,new SVGridBagConstraints
                (
                    0,
                    1,
                    1,
                    1,
                    0,
                    0,
                    new Insets(10, 10, 0, 10),
                    GridBagConstraints.NORTHWEST,
                    GridBagConstraints.NONE
                )
            );
        }
        else
        {
            // Cleared explicitly so actionPerformed's null check skips the preference write for
            // every other alliance or index.
            dontBugMe = null;
        }
    }

    //==========================================
    public StyleSheet loadStyleSheet(String cssRules)
    //==========================================
    {
        // Parses CSS text into a new StyleSheet. loadRules is given no base URL, so relative
        // references are not resolved.
        StyleSheet styleSheet = new StyleSheet();
        StringReader reader = new StringReader(cssRules);
        // On IOException the trace is printed and the sheet is still returned, holding whatever
        // rules were parsed before the failure.
        try { styleSheet.loadRules(reader, null); }
        catch (IOException ex) { ex.printStackTrace(); }
        reader.close();
        return styleSheet;
    }

    //==========================================
    private void setupContentPanel()
    //==========================================
    {
        contentPanelLayout = new GridBagLayout();

        contentPanel = new JPanel(contentPanelLayout);
        contentPanel.setOpaque(false);

        upgradeMessage = new SVHTMLTextPane();
        upgradeMessage.setFont(SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD), SVStyle.COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS);
        // Alliances are tested in order with exact string matches. Any alliance not listed falls
        // through to the US array, the only branch that sets the text without
        // internationalizeText.
        if(SVStyle.getAlliance().equals("AP") || SVStyle.getAlliance().equals("AP2"))
        {
            upgradeMessage.setText(SVStyle.internationalizeText(philipsMarketingMessages[messageIndex], true, false));

        } else if(SVStyle.getAlliance().equals("AHCC") || SVStyle.getAlliance().equals("AHCR"))
        {
            upgradeMessage.setText(SVStyle.internationalizeText(hGCMarketingMessages[messageIndex], true, false));

        } else if(SVStyle.getAlliance().equals("AWDNAS"))
        {
            upgradeMessage.setText(SVStyle.internationalizeText(wDNASMarketingMessages[messageIndex], true, false));

        } else if(SVStyle.getAlliance().equals("AWDMBOFFICE") || SVStyle.getAlliance().equals("AWDPP3"))
        {
            upgradeMessage.setText(SVStyle.internationalizeText(wDMBOFFICEMarketingMessages[messageIndex], true, false));

        } else if(SVStyle.getAlliance().equals("AWDMBHOME"))
        {
            upgradeMessage.setText(SVStyle.internationalizeText(wDMBHomeMarketingMessages[messageIndex], true, false));

        } else if(SVStyle.getAlliance().equals("AWDNG"))
        {
            upgradeMessage.setText(SVStyle.internationalizeText(wDNGMarketingMessages[messageIndex], true, false));

        } else if(SVStyle.getAlliance().equals("AWDMBESSENTIAL"))
        {
            upgradeMessage.setText(SVStyle.internationalizeText(wDMBEssentialMarketingMessages[messageIndex], true, false));

        } else
        {
            upgradeMessage.setText(uSMarketingMessages[messageIndex]);
        }
        // Link clicks in the message are sent to hyperlinkUpdate on this dialog.
        upgradeMessage.addHyperlinkListener(this);
        // Read-only so the user cannot change the message text.
        upgradeMessage.setEditable(false);

        JScrollPane upgradeMessageScrollPane = new JScrollPane(upgradeMessage, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                                           JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        upgradeMessageScrollPane.setVerticalScrollBar(new SVScrollBar(JScrollBar.VERTICAL));
        upgradeMessageScrollPane.setHorizontalScrollBar(new SVScrollBar(JScrollBar.HORIZONTAL));

        upgradeMessageScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());


        contentPanel.add(upgradeMessageScrollPane);
        contentPanelLayout.setConstraints(upgradeMessageScrollPane, new SVGridBagConstraints
            (
                0,
                0,
                1,
                1,
                100,
                100,
                new Insets(0, 0, 0, 0),
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.BOTH
            )
        );

        // Added with no constraint to a BorderLayout, so contentPanel goes in the center and fills
        // the highlight panel.
        hilightPanel.add(contentPanel);
    }

    //==========================================
    private void setupButtonPanel()
    //==========================================
    {
        // Right-aligned flow with 5-pixel gaps keeps the single OK button at the right edge.
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        buttonPanel.setOpaque(false);

        // The dialog is passed as the listener argument; actionPerformed tells this button apart
        // by comparing the event source with okButton.
        okButton = new SVStyleButton(UIStrings.STRING_UPGRADE_DIALOG_OK, SVStyle.FONT_BUTTON_STANDARD,
                ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL, this, buttonPanel);

        buttonPanel.add(okButton);

        mainPanel.add(buttonPanel);
        mainPanelLayout.setConstraints(buttonPanel, new SVGridBagConstraints
            (
                0,
                2,
                1,
                1,
                0,
                0,
                new Insets(5, 10, 0, 4),
                GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL
            )
        );
    }

    //============================================================
    public void actionPerformed(ActionEvent e)
    //============================================================
    {
        // The checkbox also reports to this method through addActionListener(this), but its events
        // fail this source check, so the preference is written only when OK is pressed.
        if(e.getSource() == okButton)
        {
            if(dontBugMe != null)
            {
                // Saves the checkbox state, true or false, under the same preference that setup
                // reads; a true value makes later AWDNAS setups dispose at once without showing.
                UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HIDE_WDNAS_PREMIUM_UPSELL_MESSAGE.getString(), dontBugMe.isSelected(), true);
            }
            dispose();
        }
    }

    //============================================================
    public void hyperlinkUpdate(HyperlinkEvent e)
    //============================================================
    {
        // Only ACTIVATED events, that is clicks, open a URL; hover ENTERED and EXITED events are
        // ignored.
        if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            // Hands the link's full URL text to the app user's openURL, with true as the second
            // argument.
            lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(e.getURL().toString(), true);
        }
    }
}
