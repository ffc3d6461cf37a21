/*
 * Builds the application's main Swing menu bar (File, View, Language, Help) and serves as the
 * ActionListener for the items it creates. setupMenu must run once before getMenuBar or any other
 * instance method, because it creates every menu and item field. The constructor only schedules a
 * timer job that waits for that build and then lets the four top-level menus accept input. Clicks
 * go through actionPerformed, which matches the event source by identity against the stored items
 * and hands off to the HomeFrameActions listener, a dialog, the stored user preferences or
 * SVStyle's locale. Toolbar checkbox states are written to preferences on click and read back from
 * them by updatelMenuCheckBoxStatesToMatchPrefs.
 */
package lorlelin.webTop.client.gui3.b;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JMenuBar;

import lorlelin.util.ThreadUtil;
import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.client.apps.nas.CommonSMB;
import lorlelin.webTop.client.apps.nas.NasManageDialog;
import lorlelin.webTop.client.gui.panel.DeviceScanDialog;
import lorlelin.webTop.client.gui3.about.AboutDialog;
import lorlelin.webTop.client.gui3.GuiConstants;
import lorlelin.webTop.client.gui3.WhoAmIDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleMenu;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleMenuItem;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckboxMenuItem;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.sharingDialogs.InviteUserDialog;

/**
 * Each item is created with this instance as its listener, so actionPerformed here receives every
 * item click and must tell items apart by the event source.
 */
public class MainMenuBuilder implements ActionListener  {
    
    /**
     * Set by setupMenu and returned by getMenuBar; it stays null until setupMenu has run.
     */
    private JMenuBar menuBar;
    
    /**
     * File menu and its items; the fields are kept so actionPerformed can compare event sources
     * against them and so later calls can enable, disable or hide particular items.
     */
    private SVStyleMenu fileMenu;
    private SVStyleMenuItem inviteMenuItem;
    private SVStyleMenuItem minimizeToTrayMenuItem;
    private SVStyleMenuItem preferencesMenuItem;
    private SVStyleMenuItem scanForChangesMenuItem;
    private SVStyleMenuItem manageNASMenuItem;
    private SVStyleMenuItem removeComputerMenuItem;
    private SVStyleMenuItem logoutMenuItem;

    /**
     * View menu; the tabs and toolbars submenus are built and wired but then removed from it, so
     * only the who-am-I item stays in the visible menu.
     */
    private SVStyleMenu viewMenu;
    private SVStyleMenu tabsMenu;
    private SVStyleMenuItem myStuffMenuItem;
    private SVStyleMenuItem theirStuffMenuItem;
    private SVStyleMenuItem sharingMenuItem;
    private SVStyleMenu toolbarsMenu;
    /**
     * Checkbox items whose selected state mirrors the toolbar preferences; the isXSelected getters
     * read them back.
     */
    private SVStyleCheckboxMenuItem showMyComputerMenuItem;
    private SVStyleCheckboxMenuItem showExploreMyComputerMenuItem;
    private SVStyleCheckboxMenuItem showSecurityManagerMenuItem;
    private SVStyleCheckboxMenuItem showWhoAmIMenuItem;
    private SVStyleMenuItem whoAmIMenuItem;
    /**
     * Language menu; its items may be removed at build time, but the fields keep their references
     * so actionPerformed and setCheckmarkOnCurrentLanguage can still refer to them.
     */
    private SVStyleMenu languageMenu;
    private SVStyleCheckboxMenuItem languageEnglishMenuItem;
    private SVStyleCheckboxMenuItem languageGermanMenuItem;
    private SVStyleCheckboxMenuItem languageSpanishMenuItem;
    private SVStyleCheckboxMenuItem languageFrenchMenuItem;
    private SVStyleCheckboxMenuItem languageItalianMenuItem;
    private SVStyleCheckboxMenuItem languageJapaneseMenuItem;
    private SVStyleCheckboxMenuItem languageKoreanMenuItem;
    private SVStyleCheckboxMenuItem languageDutchMenuItem;
    private SVStyleCheckboxMenuItem languageTurkishMenuItem;
    private SVStyleCheckboxMenuItem languageChineseTraditionalMenuItem;
    private SVStyleCheckboxMenuItem languageChineseSimplifiedMenuItem;
    private SVStyleCheckboxMenuItem languageRussianMenuItem;
    private SVStyleCheckboxMenuItem languagePortugeseMenuItem;
    
    /**
     * helpMenu is created last among the four top-level menus, which the constructor's timer job
     * relies on to know the build has reached all of them.
     */
    private SVStyleMenu helpMenu;
    private SVStyleMenuItem helpMenuItem;
    private SVStyleMenuItem aboutMenuItem;
    private SVStyleMenuItem tosMenuItem;
    private SVStyleMenuItem backupMenuItem;
    
    /**
     * Owner frame handed to the dialogs opened from the menu.
     */
    private JFrame parentFrame;
    /**
     * Receives the menu commands that act on the main window, such as logout, minimise, tab
     * selection and toolbar refresh; set in setupMenu, so actionPerformed needs setupMenu to have
     * run first.
     */
    private HomeFrameActions mainFrameListener;
    
    /**
     * No menus exist yet when this runs; it only schedules the job that later unlocks them.
     */
    public MainMenuBuilder() {
        // The main menus ignore user input until this job has run,
        // a few seconds after start and once the menus are built
        TimerScheduler.getSingleton().addTimerJob(2, new Runnable() {
            public void run() {
                // Polls once a second until setupMenu has assigned helpMenu. Because helpMenu is
                // created after fileMenu, viewMenu and languageMenu, a non-null helpMenu means the
                // other three are already built and the calls below can use them.
                while (helpMenu == null) {
                    ThreadUtil.snore(1 * 1000);
                }
                
                // Reverses the setIgnoreUserInput(true) that setupMenu puts on each top-level menu
                // when it creates it.
                fileMenu.setIgnoreUserInput(false);
                viewMenu.setIgnoreUserInput(false);
                languageMenu.setIgnoreUserInput(false);
                helpMenu.setIgnoreUserInput(false);
            }
        }, 3 * 1000, -1);   
        
    }
    
    /**
     * Builds every menu and item and stores both arguments for later use by actionPerformed. Input
     * on each top-level menu is switched off here and switched back on only by the constructor's
     * timer job. The order matters: the language fonts must be set before
     * turnLanguageMenuItemsOnOrOff tests them, and helpMenu must be created after the other menus.
     */
    public void setupMenu(HomeFrameActions mainFrameListener, JFrame parentFrame) {
        this.mainFrameListener = mainFrameListener;
        this.parentFrame = parentFrame;
        
        //Create the menu bar.
        menuBar = new JMenuBar() {
            // Paints a vertical gradient across the whole bar before the normal painting. Because
            // the bar is set non-opaque below, the superclass does not fill its own background
            // over the gradient.
            protected void paintComponent(Graphics g) {
                Graphics2D g2D = (Graphics2D) g;
                // Runs from a lighter grey at the top edge (y = 0) to a slightly darker grey at
                // the bottom edge (y = height), so the shading follows the bar's current height.
                GradientPaint gp = new GradientPaint(
                    new Point(0,0),
                    new Color(223, 223, 224),
                    new Point(0,getHeight()),
                    new Color(199, 201, 202)
                );
                g2D.setPaint(gp);
                g2D.fillRect(0, 0, getWidth(), getHeight());
                // Called after the fill so that the standard menu bar painting draws on top of the
                // gradient.
                super.paintComponent(g);
            }
        };
        // With no border and a non-opaque bar, the custom gradient is the only background that
        // shows.
        menuBar.setBorder(null);
        menuBar.setOpaque(false);
        
        //Build the first menu.
        fileMenu = new SVStyleMenu(UIStrings.STRING_MENU_FILE, SVStyle.FONT_MENU_ITEM,menuBar);
        // Blocks input on this menu until the constructor's timer job clears the flag.
        fileMenu.setIgnoreUserInput(true);
        // A heavyweight popup can draw over heavyweight components in the frame, where a
        // lightweight popup could be hidden behind them. The same setting is applied to every menu
        // and submenu below.
        fileMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        fileMenu.setOpaque(false);

        // Each SVStyleMenuItem is given its parent menu and this listener, and the items appear in
        // the menu in the order they are constructed here.
        inviteMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_INVITE, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_MENU_INVITE_SMALL, this,fileMenu);        
        minimizeToTrayMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_MINIMIZE_TO_TRAY, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, this, fileMenu); 
        preferencesMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_PREFERENCES, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BUTTON_ADVACED_PREFERENCES_SMALL, this,fileMenu);
        scanForChangesMenuItem = new SVStyleMenuItem(UIStrings.STRING_BUTTON_SCAN_FOR_CHANGES, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BUTTON_RESCAN_SMALL, this,fileMenu);
        removeComputerMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_REMOVE_COMPUTER, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, this,fileMenu);
        manageNASMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_MANAGE_NAS, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, this,fileMenu);    
        // The separator sets logout apart from the other File commands.
        fileMenu.addSeparator();
        logoutMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_LOGOUT, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, this,fileMenu);
        
        // Only shown to users who own a NAS device
        manageNASMenuItem.setVisible(doesUserOwnNASDevice());

        
        // Build the 2nd menu.
        viewMenu = new SVStyleMenu(UIStrings.STRING_MENU_VIEW, SVStyle.FONT_MENU_ITEM,menuBar);
        // Same input lock as the File menu; the timer job releases it.
        viewMenu.setIgnoreUserInput(true);
        viewMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        viewMenu.setOpaque(false);

        // The submenu is filled and then removed from viewMenu just below. Its items keep their
        // mnemonics and listener, and actionPerformed still maps them to tab numbers 1, 2 and 3.
        tabsMenu = new SVStyleMenu(UIStrings.STRING_MENU_VIEW_TABS, SVStyle.FONT_MENU_ITEM,viewMenu);
        tabsMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        myStuffMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_VIEW_MY_STUFF, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_TAB_MY_STUFF_SMALL, this, tabsMenu);
        theirStuffMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_VIEW_THEIR_STUFF , SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_TAB_THEIR_STUFF_SMALL, this, tabsMenu);
        sharingMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_VIEW_SHARING , SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_TAB_SHARING_SMALL, this, tabsMenu);
        
        // The tabs menu is built but not shown.
        viewMenu.remove(tabsMenu);
        
        // Like the tabs submenu, this one is removed right after its checkboxes are built. The
        // checkbox objects stay in use through the isXSelected getters and
        // updatelMenuCheckBoxStatesToMatchPrefs.
        toolbarsMenu = new SVStyleMenu(UIStrings.STRING_MENU_VIEW_TOOLBARS, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, viewMenu);
        toolbarsMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        showMyComputerMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_SHOW_MY_COMPUTER, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_MENU_MY_COMPUTER_SMALL, this, toolbarsMenu);
        showExploreMyComputerMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_SHOW_EXPLORE_MY_COMPUTER, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_MENU_EXPLORER_SMALL, this, toolbarsMenu);
        showSecurityManagerMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_SHOW_SECURITY_MANAGER, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_MENU_SECURITY_MANAGER_SMALL, this, toolbarsMenu);
        showWhoAmIMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_SHOW_WHO_AM_I, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_MENU_WHO_AM_I_SMALL, this, toolbarsMenu);
        
        // After this removal the only thing left in viewMenu is the who-am-I item added next.
        viewMenu.remove(toolbarsMenu);
        
        // The label reuses the home-frame button-bar string for the same action.
        whoAmIMenuItem = new SVStyleMenuItem(UIStrings.STRING_HOMEFRAME_BUTTONBAR_BUTTON_WHO_AM_I, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, this, viewMenu);

        // Languages
        languageMenu = new SVStyleMenu(UIStrings.STRING_MENU_LANGUAGE, SVStyle.FONT_MENU_ITEM,menuBar);
        // Same input lock as the other top-level menus.
        languageMenu.setIgnoreUserInput(true);
        languageMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        languageMenu.setOpaque(false);

        // The items are added in this order; entries that are later removed leave no gap because
        // they are taken out of the menu entirely.
        languageEnglishMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_ENGLISH, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageGermanMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_GERMAN, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageSpanishMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_SPANISH, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageFrenchMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_FRENCH, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageItalianMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_ITALIAN, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageJapaneseMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_JAPANESE, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageKoreanMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_KOREAN, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageDutchMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_DUTCH, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageTurkishMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_TURKISH, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageChineseTraditionalMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_CHINESE_TRADITIONAL, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageChineseSimplifiedMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_CHINESE_SIMPLIFIED, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languageRussianMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_RUSSIAN, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        languagePortugeseMenuItem = new SVStyleCheckboxMenuItem(UIStrings.STRING_MENU_ITEM_LANGUAGE_PORTUGESE, SVStyle.FONT_MENU_ITEM, this, languageMenu);
        
        // give each language item a font suited to its own locale
        languageEnglishMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageEnglishMenuItem.getFont(),Locale.ENGLISH));
        // Each font is derived from the item's current font for that language's locale, so each
        // label is tested and drawn with a font chosen for its own script.
        languageGermanMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageGermanMenuItem.getFont(),Locale.GERMAN));
        languageSpanishMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageSpanishMenuItem.getFont(),GuiConstants.LOCALE_SPANISH));
        languageFrenchMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageFrenchMenuItem.getFont(),Locale.FRENCH));
        languageItalianMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageItalianMenuItem.getFont(),Locale.ITALIAN));
        languageJapaneseMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageJapaneseMenuItem.getFont(),Locale.JAPANESE));
        languageKoreanMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageKoreanMenuItem.getFont(),Locale.KOREAN));
        languageDutchMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageDutchMenuItem.getFont(),GuiConstants.LOCALE_DUTCH));
        languageTurkishMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageTurkishMenuItem.getFont(),GuiConstants.LOCALE_TURKISH));
        languageChineseTraditionalMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageChineseTraditionalMenuItem.getFont(),Locale.TRADITIONAL_CHINESE));
        languageChineseSimplifiedMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageChineseSimplifiedMenuItem.getFont(),Locale.SIMPLIFIED_CHINESE));
        languageRussianMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languageRussianMenuItem.getFont(),GuiConstants.LOCALE_RUSSIAN));
        languagePortugeseMenuItem.setFont(SVStyle.getFontWithChangedNameForGivenLocale(languagePortugeseMenuItem.getFont(),GuiConstants.LOCALE_PORTUGESE));      
        
        // Must follow the setFont calls above, because it tests each item's own font against that
        // item's localized label.
        turnLanguageMenuItemsOnOrOff();
        // Runs after the removals, so it can also select an item that is no longer in the menu;
        // that selection has no visible effect.
        setCheckmarkOnCurrentLanguage();
        
        //  Build the help menu.
        helpMenu = new SVStyleMenu(UIStrings.STRING_MENU_HELP, SVStyle.FONT_MENU_ITEM,menuBar);
        // Same input lock as the other menus; assigning helpMenu is also the signal that the timer
        // job's wait loop checks for.
        helpMenu.setIgnoreUserInput(true);
        
        helpMenu.getPopupMenu().setLightWeightPopupEnabled(false);
        helpMenu.setOpaque(false);

        // The items appear in the order they are built: help, about, terms of use, then backup.
        helpMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_HELP_HELP, SVStyle.FONT_MENU_ITEM,ImageUtilities.IMAGE_ICON_MENU_HELP_SMALL, this,helpMenu);
        aboutMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_HELP_ABOUT, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, this,helpMenu);
        tosMenuItem = new SVStyleMenuItem(UIStrings.STRING_MENU_ITEM_HELP_TERMS_OF_USE, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, this,helpMenu);
        backupMenuItem = new SVStyleMenuItem(UIStrings.STRING_HOMEFRAME_BUTTONBAR_BUTTON_BACKUP, SVStyle.FONT_MENU_ITEM, ImageUtilities.IMAGE_ICON_BLANK_SMALL, this,helpMenu);
        
        // The backup item is kept only when the alliance is exactly "AWD" or "AWDNAS"; for any
        // other value it is removed. An item removed from the menu still receives its mnemonic
        // below.
        if (SVStyle.getAlliance().equals("AWD") == false &&
            SVStyle.getAlliance().equals("AWDNAS") == false) {
            // Removed rather than hidden, so the item cannot be made visible again later without
            // re-adding it.
            helpMenu.remove(backupMenuItem);
        }
        
        // Mnemonics let the menus and items be reached from the keyboard; an item's mnemonic works
        // only while its menu is open.
        fileMenu.setMnemonic(KeyEvent.VK_F);
        viewMenu.setMnemonic(KeyEvent.VK_V);
        languageMenu.setMnemonic(KeyEvent.VK_L);
        helpMenu.setMnemonic(KeyEvent.VK_H);
        inviteMenuItem.setMnemonic(KeyEvent.VK_I);
        minimizeToTrayMenuItem.setMnemonic(KeyEvent.VK_T);
        preferencesMenuItem.setMnemonic(KeyEvent.VK_P); 
        scanForChangesMenuItem.setMnemonic(KeyEvent.VK_S); 
        removeComputerMenuItem.setMnemonic(KeyEvent.VK_R); 
        logoutMenuItem.setMnemonic(KeyEvent.VK_O);
        myStuffMenuItem.setMnemonic(KeyEvent.VK_M); 
        theirStuffMenuItem.setMnemonic(KeyEvent.VK_T); 
        sharingMenuItem.setMnemonic(KeyEvent.VK_S);
        whoAmIMenuItem.setMnemonic(KeyEvent.VK_W);
        helpMenuItem.setMnemonic(KeyEvent.VK_H); 
        aboutMenuItem.setMnemonic(KeyEvent.VK_A); 
        tosMenuItem.setMnemonic(KeyEvent.VK_A); 
        backupMenuItem.setMnemonic(KeyEvent.VK_B); 
            
        // Fixes the minimum size at the size needed for the titles built above, so a layout that
        // honours minimum sizes will not shrink the bar below its contents.
        menuBar.setMinimumSize(menuBar.getPreferredSize());
    }

    /**
     * Static check used at build time and by updatePresenceOfManageNASMenuItem; it returns true as
     * soon as one node of the root user reports itself as a NAS.
     */
    public static boolean doesUserOwnNASDevice() {
        // Any Throwable, whether from fetching the user, reading its node list or casting an
        // element, is caught below and ends in false, so the caller never sees an exception.
        try {
            // The check covers the nodes of the root user only.
            final UserItem currentUser = AuthorizationUtil.getRootUser();
            
            // The list is raw, so each element is cast to NodeItem below; an element of any other
            // type throws ClassCastException and the result is false.
            final List nodes = currentUser.getNodes();
            
            // Stops at the first NAS node. For example, with nodes [desktop, NAS, laptop] it
            // returns true at index 1 without looking at the laptop; an empty list skips the loop
            // and gives false.
            for (int i = 0 ; i < nodes.size() ; i++) {
                final NodeItem node = (NodeItem)nodes.get(i);
                
                if(node.isNAS()) {
                    return true;
                }
            }
        } catch (Throwable ignore) {
        }
        
        // Reached when no node is a NAS, the list is empty, or anything in the try block threw.
        return false;
    }
    
    /**
     * Returns null before setupMenu has run.
     */
    public JMenuBar getMenuBar() {
        return this.menuBar;
    }


    /**
     * Keeps a language item only when its own font can display the first character of its
     * localized label; otherwise the item is removed from languageMenu. Only the first character
     * is tested, so a label whose first character renders but whose later characters do not will
     * still be kept.
     */
    private void turnLanguageMenuItemsOnOrOff() {
        // if we have a font set that cant display a language, don't show 
        if (languageEnglishMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_ENGLISH).toString().charAt(0))) {
            // The item is already in the menu at this point, so this branch leaves it where it is.
            languageEnglishMenuItem.setVisible(true);
        } else {
            // Removal takes the entry out of the menu altogether; the field still holds the item.
            languageMenu.remove(languageEnglishMenuItem);
        }
                
        // The same first-character test is repeated for each language in turn.
        if (languageGermanMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_GERMAN).toString().charAt(0))) {
            languageGermanMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageGermanMenuItem);
        }
        
        if (languageSpanishMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_SPANISH).toString().charAt(0))) {
            languageSpanishMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageSpanishMenuItem);
        }
        
        if (languageFrenchMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_FRENCH).toString().charAt(0))) {
            languageFrenchMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageFrenchMenuItem);
        }
        
        if (languageItalianMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_ITALIAN).toString().charAt(0))) {
            languageItalianMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageItalianMenuItem);
        }
        
        if (languageJapaneseMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_JAPANESE).toString().charAt(0))) {
            languageJapaneseMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageJapaneseMenuItem);
        }
        
        if (languageKoreanMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_KOREAN).toString().charAt(0))) {
            languageKoreanMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageKoreanMenuItem);
        }
        
        if (languageDutchMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_DUTCH).toString().charAt(0))) {
            languageMenu.remove(languageDutchMenuItem);
        } else {
            languageMenu.remove(languageDutchMenuItem);
        }
        
        if (languageTurkishMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_TURKISH).toString().charAt(0))) {
            languageMenu.remove(languageTurkishMenuItem);
        } else {
            languageMenu.remove(languageTurkishMenuItem);
        }
        
        if (languageChineseTraditionalMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_CHINESE_TRADITIONAL).toString().charAt(0))) {
            languageChineseTraditionalMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageChineseTraditionalMenuItem);
        }
        
        if (languageChineseSimplifiedMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_CHINESE_SIMPLIFIED).toString().charAt(0))) {
            languageChineseSimplifiedMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageChineseSimplifiedMenuItem);
        }               
        
        if (languageRussianMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_RUSSIAN).toString().charAt(0))) {
            languageRussianMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languageRussianMenuItem);
        }   
        
        if (languagePortugeseMenuItem.getFont().canDisplay(UIStrings.getString(UIStrings.STRING_MENU_ITEM_LANGUAGE_PORTUGESE).toString().charAt(0))) {
            languagePortugeseMenuItem.setVisible(true);
        } else {
            languageMenu.remove(languagePortugeseMenuItem);
        }         
    }

           

    /**
     * Reads the current SVStyle locale and selects the matching language item. Only the language
     * code is compared, except for Chinese, where the country code decides between Simplified and
     * Traditional. If no branch matches, nothing is selected.
     */
    private void setCheckmarkOnCurrentLanguage() {
        // The country is needed only for the Chinese branch at the end.
        String country = SVStyle.getLocale().getCountry();
        String language = SVStyle.getLocale().getLanguage();
        
        // The first language match wins. For example, a locale of de_AT has language "de", matches
        // Locale.GERMAN's language, and selects German regardless of the country.
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            languageEnglishMenuItem.setSelected(true);
        } else if (language.equals(Locale.GERMAN.getLanguage())) {
            languageGermanMenuItem.setSelected(true);
        } else if (language.equals(GuiConstants.LOCALE_SPANISH.getLanguage())) {
            languageSpanishMenuItem.setSelected(true);
        } else if (language.equals(Locale.FRENCH.getLanguage())) {
            languageFrenchMenuItem.setSelected(true);
        } else if (language.equals(Locale.ITALIAN.getLanguage())) {
            languageItalianMenuItem.setSelected(true);
        }else if (language.equals(Locale.JAPANESE.getLanguage())) {
            languageJapaneseMenuItem.setSelected(true);
        }else if (language.equals(Locale.KOREAN.getLanguage())) {
            languageKoreanMenuItem.setSelected(true);
        }else if (language.equals(GuiConstants.LOCALE_DUTCH.getLanguage())) {
            languageDutchMenuItem.setSelected(true);
        }else if (language.equals(GuiConstants.LOCALE_TURKISH.getLanguage())) {
            languageTurkishMenuItem.setSelected(true);
        }else if (language.equals(GuiConstants.LOCALE_RUSSIAN.getLanguage())) {
            languageRussianMenuItem.setSelected(true);
        }else if (language.equals(GuiConstants.LOCALE_PORTUGESE.getLanguage())) {
            languagePortugeseMenuItem.setSelected(true);
        }else if (language.equals(Locale.CHINESE.getLanguage())) {
            // Chinese needs the country as well. For zh_TW the country matches
            // Locale.TRADITIONAL_CHINESE and Traditional is selected; for a Chinese locale with
            // any other country, or none, neither Chinese item is selected.
            if (country.equals(Locale.SIMPLIFIED_CHINESE.getCountry())) {
                languageChineseSimplifiedMenuItem.setSelected(true);            
            } else if (country.equals(Locale.TRADITIONAL_CHINESE.getCountry())) {
                languageChineseTraditionalMenuItem.setSelected(true);
            }
        }
    }

    /**
     * Dispatches on the identity of the event source, and the first matching branch wins. It uses
     * fields filled in by setupMenu, so it relies on setupMenu having run first.
     */
    public void actionPerformed(ActionEvent e) {
        // Items are compared by reference, so only the exact objects stored in the fields match.
        Object source = e.getSource();

        // Logout and minimise are handed to the main-frame listener, which owns the window.
        if (source == logoutMenuItem) {
            mainFrameListener.doLogout();
        } else if (source == inviteMenuItem) {
            InviteUserDialog.doInvitation(parentFrame);
        } else if (source == minimizeToTrayMenuItem) {
            mainFrameListener.doMinimize();
        } else if (source == removeComputerMenuItem) {
            // These dialogs are parented on the application's top-level frame taken from the
            // registry, not on the stored parentFrame.
            new lorlelin.webTop.client.gui3.k.RemoveComputerDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame());
        } else if (manageNASMenuItem != null && source == manageNASMenuItem ) {
            NasManageDialog.create(parentFrame);  
        } else if (source == preferencesMenuItem) {
            // The preferences dialog also receives the main-frame listener so it can act on the
            // main window.
            new lorlelin.webTop.client.gui3.PreferencesDialog(parentFrame, mainFrameListener);
        } else if (source == scanForChangesMenuItem) {
            // The scan runs on a new thread, so this handler returns at once; the item is
            // re-enabled as soon as the thread has been started.
            scanForChangesMenuItem.setEnabled(false);
            // doScan runs off the event thread, and it opens its dialogs from that worker thread.
            Thread t = new Thread() {
                    public void run() {
                        doScan();
                    }
                };
            t.start();                      
            scanForChangesMenuItem.setEnabled(true);
        } else if (source == myStuffMenuItem) {
            // Tab numbers 1 to 3 go to the listener for My Stuff, Their Stuff and Sharing; the
            // items that send them sit in the tabs submenu, which is not shown in the View menu.
            mainFrameListener.setSelectedTab(1);
        } else if (source == theirStuffMenuItem) {
            mainFrameListener.setSelectedTab(2);
        } else if (source == sharingMenuItem) {
            mainFrameListener.setSelectedTab(3);
        } else if (e.getSource() == whoAmIMenuItem) {
            new WhoAmIDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame()); 
        } else if (source == helpMenuItem ){
            lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
        } else if (source == aboutMenuItem) {
            AboutDialog.doAboutDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame());
        } else if (source == tosMenuItem) {
            // The terms-of-use address is looked up by its key in URLManager and opened through
            // the application user.
            lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openURL(lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_TERMS_OF_USE"),true);
        } else if (source == backupMenuItem) {
            showBackupInformation();
        } else if (source == showMyComputerMenuItem) {
            // Each toolbar checkbox writes its new selected state under its own preference key,
            // then asks the main frame to rebuild its toolbar buttons from those preferences.
            UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HOMEFRAME_MENU_SHOW_MY_COMPUTER.toString(),showMyComputerMenuItem.isSelected(),  true);
            mainFrameListener.updateToolbarButtons();
        } else if (source == showExploreMyComputerMenuItem) {
            UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HOMEFRAME_MENU_SHOW_EXPLORE_MY_COMPUTER.toString(),showExploreMyComputerMenuItem.isSelected(),  true);
            mainFrameListener.updateToolbarButtons();
        } else if (source == showSecurityManagerMenuItem) {
            UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HOMEFRAME_MENU_SHOW_SECURITY_MANAGER.toString(),showSecurityManagerMenuItem.isSelected(),  true);        
            mainFrameListener.updateToolbarButtons();
        } else if (source == showWhoAmIMenuItem) {
            UserPreferences.getUserPreferencesSingleton().setBoolean(UserPreferences.NAME_HOMEFRAME_MENU_SHOW_WHO_AM_I.toString(),showWhoAmIMenuItem.isSelected(),  true);
            mainFrameListener.updateToolbarButtons();
        } else if ((source == languageEnglishMenuItem) || (source == languageGermanMenuItem) || (source == languageSpanishMenuItem) 
                  || (source == languageFrenchMenuItem) || (source == languageItalianMenuItem) || (source == languageJapaneseMenuItem) 
                  || (source == languageKoreanMenuItem) || (source == languageDutchMenuItem) || (source == languageTurkishMenuItem) 
                  || (source == languageChineseTraditionalMenuItem) || (source == languageChineseSimplifiedMenuItem)
                  || (source == languageRussianMenuItem)|| (source == languagePortugeseMenuItem)) {

            // Save the language
            if (source == languageEnglishMenuItem) {
                // Maps the clicked item to its locale; the chain covers the same thirteen items as
                // the condition above, so one of its branches always runs.
                SVStyle.setLocale(Locale.ENGLISH);
            } else if (source == languageGermanMenuItem) {
                SVStyle.setLocale(Locale.GERMAN);
            } else if (source == languageSpanishMenuItem) {
                SVStyle.setLocale(GuiConstants.LOCALE_SPANISH);
            }else if (source == languageFrenchMenuItem) {
                SVStyle.setLocale(Locale.FRENCH);
            }else if (source == languageItalianMenuItem) {
                SVStyle.setLocale(Locale.ITALIAN);
            }else if (source == languageJapaneseMenuItem) {
                SVStyle.setLocale(Locale.JAPANESE);
            }else if (source == languageKoreanMenuItem) {
                SVStyle.setLocale(Locale.KOREAN);
            }else if (source == languageDutchMenuItem) {
                SVStyle.setLocale(GuiConstants.LOCALE_DUTCH);
            }else if (source == languageTurkishMenuItem) {
                SVStyle.setLocale(GuiConstants.LOCALE_TURKISH);
            }else if (source == languageChineseTraditionalMenuItem) {
                SVStyle.setLocale(Locale.TRADITIONAL_CHINESE);
            }else if (source == languageChineseSimplifiedMenuItem) {
                SVStyle.setLocale(Locale.SIMPLIFIED_CHINESE);
            }else if (source == languageRussianMenuItem) {
                SVStyle.setLocale(GuiConstants.LOCALE_RUSSIAN);
            }else if (source == languagePortugeseMenuItem) {
                SVStyle.setLocale(GuiConstants.LOCALE_PORTUGESE);
            }

            // Stores the locale now held by SVStyle, which is the one just set, as the preferred
            // locale, then restarts the UI so that every string and font is rebuilt in the new
            // language.
            UserPreferences.getUserPreferencesSingleton().setLocale(UserPreferences.NAME_PREFERED_LOCALE, SVStyle.getLocale(), true);
            // The restart rebuilds the interface in the new language, which is how the language
            // checkmark comes to reflect the choice.
            lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().restartUI();
        } 
    }
    
    /**
     * Shows the root user's backup login in a message dialog. The strings are built here, and the
     * CommonSMB lookups are made on each call.
     */
    private void showBackupInformation() {
        UserItem rootUser = AuthorizationUtil.getRootUser();
                
        // The displayed username is the NAS-device prefix followed by the SMB username.
        String userBackupName = new StringBuffer().append(
            CommonSMB.getSMBUsernameNASDevicePrefix(rootUser)).append(
            CommonSMB.getSMBUsername(rootUser)).toString();
        // The password is placed directly into the message text shown to the user.
        String passBackupName = CommonSMB.getSMBPassword(rootUser);
        String extraStuff = "";
        
        // The addendum is added only when the user has more than one NAS device; with zero or one
        // device, EXTRA_STUFF is replaced with an empty string.
        if(CommonSMB.getNASDeviceCount(rootUser) > 1) {
            extraStuff = UIStrings.getStringWithTokenReplace( 
                UIStrings.STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_ADDENDUM_MESSAGE,
                "USERNAME",
                CommonSMB.getSMBUsername(rootUser));
        }
        
        // Replaces the USERNAME, PASSWORD and EXTRA_STUFF tokens in the localized message template
        // in a single call.
        String tmp2 = UIStrings.getStringWithTokenReplace(
            UIStrings.STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_MESSAGE, 
            "USERNAME", 
            userBackupName, 
            "PASSWORD", 
            passBackupName, 
            "EXTRA_STUFF",
            extraStuff).toString();
        
        // The localized title is looked up separately, and the last argument is passed straight to
        // SVOptionPane as the message type.
        SVOptionPane.showMessageDialog(parentFrame, 
            tmp2,
            UIStrings.getString(UIStrings.STRING_HOMEFRAME_EMC_BACKUP_INFORMATION_TITLE).toString(), 
            -1); 
    }
    
    
    /**
     * Reads the checkbox directly, so it throws NullPointerException if called before setupMenu;
     * the three getters below work the same way.
     */
    public boolean isMyComputerSelected() {
        return this.showMyComputerMenuItem.isSelected();
    }
    
    public boolean isExploreMyComputerSelected() {
        return this.showExploreMyComputerMenuItem.isSelected();
    }
        
    public boolean isWhoAmISelected() {
        return this.showWhoAmIMenuItem.isSelected();
    }
    
    public boolean isSecurityManagerSelected() {
        return this.showSecurityManagerMenuItem.isSelected();
    }
    
    /**
     * Runs on the worker thread started by actionPerformed. Only the owner of the local node may
     * scan; anyone else gets a message dialog and no scan.
     */
    private void doScan() {
        // The local node is looked up here and looked up again in the else branch.
        if (NodeUtil.isOwnedByRootUser(NodeUtil.getLocalNodeForUser()) == false) {
            SVOptionPane.showMessageDialog(parentFrame, 
                    UIStrings.STRING_PREFERENCES_FRAME_ONLY_THE_OWNER, 
                    UIStrings.STRING_PREFERENCES_FRAME_NOT_ALLOWED,
                    1);
        } else {
            // Blocks this worker thread until the modal scan dialog closes, so the tab refresh
            // below happens only after the scan.
            DeviceScanDialog.doModalDialog(parentFrame, NodeUtil.getLocalNodeForUser());  
            // Refreshes tab 3 after the scan dialog closes.
            mainFrameListener.updateTab(3);
        }         
    }
    
    /**
     * Re-runs the NAS ownership check and shows or hides the item to match; it requires setupMenu
     * to have created the item.
     */
    public void updatePresenceOfManageNASMenuItem() {
        manageNASMenuItem.setVisible(doesUserOwnNASDevice());
    }
    
    /**
     * Copies the stored toolbar preferences into the four checkboxes, the reverse of what
     * actionPerformed does when one of them is clicked. It requires setupMenu to have run.
     */
    public void updatelMenuCheckBoxStatesToMatchPrefs() {
        // Sync the toolbar checkboxes with the stored preferences
        boolean showMyComputerToolbarButton = UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_HOMEFRAME_MENU_SHOW_MY_COMPUTER);
        // Uses setSelected, the same call setCheckmarkOnCurrentLanguage uses, to set the checkbox
        // from the stored preference.
        showMyComputerMenuItem.setSelected(showMyComputerToolbarButton);
        boolean showExploreMyComputerToolbarButton = UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_HOMEFRAME_MENU_SHOW_EXPLORE_MY_COMPUTER);
        showExploreMyComputerMenuItem.setSelected(showExploreMyComputerToolbarButton);
        boolean showSecurityManagerToolbarButton = UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_HOMEFRAME_MENU_SHOW_SECURITY_MANAGER);
        showSecurityManagerMenuItem.setSelected(showSecurityManagerToolbarButton);
        boolean showWhoAmIToolbarButton = UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_HOMEFRAME_MENU_SHOW_WHO_AM_I);
        showWhoAmIMenuItem.setSelected(showWhoAmIToolbarButton);
    }    
    
    /**
     * Enables or disables the items that depend on a connection (invite, remove computer and help)
     * according to the given state.
     */
    public void notifyIsConnected(boolean isConnected) {
        // Other items, such as logout and preferences, are left enabled in either state.
        inviteMenuItem.setEnabled(isConnected);
        removeComputerMenuItem.setEnabled(isConnected);
        helpMenuItem.setEnabled(isConnected);  
        // Only when connected is the root user's service-level status queried; the result is not
        // used here.
        if (isConnected) {
            UserItemUtil.getStatusOfRootUser().hasMoreThanBasicServiceLevel();
        }
    }
    
    
}
