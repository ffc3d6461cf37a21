/*
 * Defines and installs the Swing client's palette, fonts and sizes: RGB constants feed a colors
 * array and a fonts array, both indexed by COLOR_* and FONT_* counters, plus a small dimensions
 * table. setupStyle fills them in a fixed order. It reads the preferred locale, builds fonts
 * (which read the locale), then colors, then the help CSS (which needs both), writes UIManager
 * defaults from the arrays, applies alliance colors, and captures a shared Graphics and default
 * frame insets while none is held yet. All state is static, so the getters and text helpers need
 * setup first. internationalizeText wraps characters the base font cannot draw in HTML FONT tags
 * naming a family chosen by canDisplay probes.
 */
package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import lorlelin.webTop.client.gui3.GuiConstants;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.StringComparator;

/**
* This class sets the UI style, fonts,...
*/
public class SVStyle
{
    //--------------------
    // COLORS
    //--------------------
    public static final Color SV_BEIGE_1 =  new Color(253, 249, 235);
    /**
     * Each channel is SV_BEIGE_1's minus 50: 253 becomes 203, 249 becomes 199, 235 becomes 185.
     */
    public static final Color SV_BEIGE_2 =  new Color(203, 199, 185);
    public static final Color SV_LIGHT_BEIGE_1 =  new Color(255, 251, 245);
    /**
     * SV_DARK_BEIGE_1 and SV_DARK_BEIGE step SV_BEIGE_1 down by 10 and by 30 per channel, so red
     * goes from 253 to 243 and then to 223.
     */
    public static final Color SV_DARK_BEIGE_1 =  new Color(243, 239, 225);
    public static final Color SV_DARK_BEIGE =   new Color(223, 219, 205);

    public static final Color SV_SKY_BLUE =     new Color(190,190,255);
    public static final Color SV_NOT_SO_DARK_BLUE =     new Color(120,120,255);
    public static final Color SV_DARK_BLUE =     new Color(50,50,255);

    public static final Color SV_LIGHT_GRAY =   new Color(200, 200, 200);
    public static final Color SV_LIGHT_GRAY2 =   new Color(180, 180, 180);

    public static final Color SV_DARK_GRAY =   new Color(100, 100, 100);

    public static final Color SV_GOLDEN =   new Color(200, 200, 50);
    public static final Color SV_BRIGHT_GOLD =   new Color(250, 250, 50);
    public static final Color SV_PASTEL_YELLOW =   new Color(250, 250, 150);
    public static final Color SV_DARK_GOLD =   new Color(120, 120, 0);

    public static final Color SV_CREME =   new Color(250, 250, 230);

    /**
     * setupColors puts this color in the menubar, home frame, tabs panel, selected tab, toolbar
     * and COLOR_DIALOG_BACKGROUND_1 slots; through the last it also becomes Panel.background and
     * OptionPane.background in assignCurrentOSsLookAndFeel.
     */
    public static final Color SV_WINDOWS_STANDARD =   new Color(236, 233, 216);


    /**
     * The exact color of the XP quick launch bar background to the right of buttons and above the chevron & arrow
     */
    public static final Color SV_WINDOWS_XP_SIDEBAR_BACKGROUND =   new Color(214, 223, 247);

    /**
     * The exact color of the XP quick launch bar selection
     */
    public static final Color SV_SELECTION_BLUE =   new Color(49, 106, 197);

    /**
     * the standard used for disabled buttons
     */
    public static final Color SV_DISABLED_GRAY =   new Color(170, 170, 170);

    /**
     * setupColors installs this in the COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE slot.
     */
    public static final Color SV_DISABLED_BLUE =   new Color(39, 145, 249);

    public static final Color SV_DARK_GREEN =       new Color(0, 120, 0);
    public static final Color SV_DARK_RED =         new Color(155, 0, 0);

    public static final Color SV_WIRED_MOON_DARK_BLUE =         new Color(20, 44, 106);
    public static final Color SV_WIRED_MOON_DARK_BLUE_2 =         new Color(47, 71, 133);
    public static final Color SV_WIRED_MOON_ORANGE =         new Color(255, 187, 36);

    public static final Color SV_LINK_LIGHT_BLUE=         new Color(100, 100, 255);

    public static final Color SV_WINDOWS_TAB_OFF_WHITE_TOP =   new Color(252, 252, 254);
    public static final Color SV_WINDOWS_TAB_OFF_WHITE_BOTTOM =   new Color(244, 243, 238);

    /**
     * Same RGB as SV_WINDOWS_TAB_OFF_WHITE_BOTTOM. They are separate objects, so editing one
     * constructor call does not move the other, although Color.equals reports them equal today.
     */
    public static final Color SV_WINDOWS_DIALOG_GROUP_BOX_BACKGROUND =   new Color(244, 243, 238);

    public static final Color SV_BLUE_GRADIENT_LIGHT =   new Color(213, 225, 245);
    public static final Color SV_BLUE_GRADIENT_DARK =   new Color(119, 138, 234);

    /**
     * setupColors uses SV_HELP_LINK for COLOR_REGISTRATION_WIZARD_LINK, COLOR_HELP_LINK and
     * COLOR_QUICK_HELP_LINK, and SV_HELP_LINK.brighter() for the quick help rollover.
     */
    public static final Color SV_HELP_LINK=         new Color(0, 0, 128);
    public static final Color SV_HELP_LINK_ROLLOVER=         new Color(128, 0, 0);

    /**
     * Same RGB as SV_WINDOWS_TAB_OFF_WHITE_TOP.
     */
    public static final Color SV_GRADIENT_WHITE_FADE_BRIGHT =   new Color(252, 252, 254);
    public static final Color SV_GRADIENT_WHITE_FADE_DARK =   new Color(248, 248, 243);

    public static final Color SV_GRADIENT_BLUE_FADE_BRIGHT =   new Color(227, 233, 255);
    public static final Color SV_GRADIENT_BLUE_FADE_DARK =   new Color(222, 228, 255);

    public static final Color SV_MOUNTING =   new Color(86, 83, 66);

    public static final Color SV_BABY_BLUE =   new Color(180, 200, 255);

    public static final Color SV_GRADIENT_MN35_BLUE_FADE_BRIGHT =   new Color(22, 117, 201);
    public static final Color SV_GRADIENT_MN35_BLUE_FADE_DARK =   new Color(16, 84, 159);

    /**
     * dialog background blue
     */
    public static final Color SV_WD_DIALOG_BLUE=         new Color(62, 102, 171);

    /**
     * link orange
     */
    public static final Color SV_WD_LINK_ORANGE=         new Color(255, 200, 0);

    public static final Color SV_LIGHT_BLUE =         new Color(110, 171, 223);
    public static final Color SV_BASE_BLUE =         new Color(46, 131, 207);

    public static final Color SV_LIGHT_BLUE_TOP =         new Color(77, 134, 190);
    public static final Color SV_DARK_BLUE_BOTTOM =         new Color(35, 102, 177);

    public static final Color SV_BLUE_LEFT_BEVEL =         new Color(90, 143, 196);
    public static final Color SV_BLUE_RIGHT_BEVEL =         new Color(39, 93, 149);

    public static final Color SV_BLUE_HORIZONTAL_TOP =         new Color(149, 190, 226);
    public static final Color SV_BLUE_HORIZONTAL_BOTTOM_1 =         new Color(30, 84, 132);
    /**
     * Repeats the RGB of SV_BLUE_HORIZONTAL_TOP, so setupColors gives COLOR_35_TAB_HORIZONTAL_TOP
     * and COLOR_35_TAB_HORIZONTAL_BOTTOM_2 equal colors until one of these constants is changed.
     */
    public static final Color SV_BLUE_HORIZONTAL_BOTTOM_2 =         new Color(149, 190, 226);

    public static final Color SV_TAB_UNSELECTED_TEXT =         new Color(192, 214, 237);
    public static final Color SV_TAB_SELECTED_TEXT =         new Color(255, 255, 255);

    public static final Color SV_35_OFF_WHITE_1 =         new Color(227, 238, 248);

    public static final Color SV_BUTTON_NORMAL_GRADIENT_TOP =         new Color(215, 222, 230);
    public static final Color SV_BUTTON_NORMAL_GRADIENT_BOTTOM =         new Color(187, 194, 203);

    public static final Color SV_BUTTON_DISABLED_GRADIENT_TOP =         new Color(197, 212, 227);
    public static final Color SV_BUTTON_DISABLED_GRADIENT_BOTTOM =         new Color(179, 194, 209);

    public static final Color SV_BUTTON_PRESSED_GRADIENT_TOP =         new Color(188, 195, 202);
    public static final Color SV_BUTTON_PRESSED_GRADIENT_BOTTOM =         new Color(157, 163, 171);

    /**
     * The default and rollover gradient pairs repeat the normal pair's values, 215,222,230 over
     * 187,194,203. They are separate constants, so each button state can be changed on its own.
     */
    public static final Color SV_BUTTON_DEFAULT_GRADIENT_TOP =         new Color(215, 222, 230);
    public static final Color SV_BUTTON_DEFAULT_GRADIENT_BOTTOM =         new Color(187, 194, 203);

    public static final Color SV_BUTTON_FOCUS_GRADIENT_TOP =         new Color(215, 222, 230);
    public static final Color SV_BUTTON_FOCUS_GRADIENT_BOTTOM =         new Color(227, 238, 248);

    public static final Color SV_BUTTON_ROLLOVER_GRADIENT_TOP =         new Color(215, 222, 230);
    public static final Color SV_BUTTON_ROLLOVER_GRADIENT_BOTTOM =         new Color(187, 194, 203);

    public static final Color SV_BUTTON_DEFAULT_BORDER_TOP =         new Color(250, 167, 68);
    public static final Color SV_BUTTON_ROLLOVER_BORDER_BOTTOM =         new Color(229, 140, 51);

    /**
     * The normal border pair repeats the normal gradient pair, and the pressed border pair below
     * repeats the pressed gradient pair.
     */
    public static final Color SV_BUTTON_NORMAL_BORDER_TOP =         new Color(215, 222, 230);
    public static final Color SV_BUTTON_NORMAL_BORDER_BOTTOM =         new Color(187, 194, 203);

    public static final Color SV_BUTTON_PRESSED_BORDER_TOP =         new Color(188, 195, 202);
    public static final Color SV_BUTTON_PRESSED_BORDER_BOTTOM =         new Color(157, 163, 171);

    public static final Color SV_BUTTON_DISABLED_BORDER_TOP =         new Color(188, 205, 223);
    public static final Color SV_BUTTON_DISABLED_BORDER_BOTTOM =         new Color(164, 182, 200);

    public static final Color SV_BUTTON_ROLLOVER_BORDER_TOP =         new Color(103, 196, 12);
    public static final Color SV_BUTTON_DEFAULT_BORDER_BOTTOM =         new Color(78, 161, 1);

    public static final Color SV_BUTTON_FOCUS_BORDER =         new Color(0, 0, 0);

    public static final Color SV_BUTTON_TEXT_TOP =         new Color(0, 0, 0);
    /**
     * Color.gray is the library's shared constant, not a new instance like its neighbours.
     */
    public static final Color SV_BUTTON_TEXT_MIDDLE =         Color.gray;
    public static final Color SV_BUTTON_TEXT_BOTTOM =         new Color(223, 227, 231);

    public static final Color SV_BUTTON_BORDER_OUTER =         new Color(39, 113, 186);
    public static final Color SV_BUTTON_BORDER_INNER =         new Color(46, 71, 96);

    public static final Color SV_BUTTON_DISABLED_TEXT_TOP =         new Color(127, 127, 127);
//------------------------------------------------------------------------------------------------------

    public static final Color SV_SANDISK_ORANGE =               new Color(220, 140,   0);
    public static final Color SV_SANDISK_YELLOW =               new Color(254, 203, 65);
    public static final Color SV_SANDISK_RED_SELECTED =               new Color(153, 0,   0);
    /**
     * setBrandingStylesByAlliance uses this as the registration wizard dialog background for the
     * second alliance code it checks.
     */
    public static final Color SV_SANDISK_RED_BASE =               new Color(255, 13, 21);
    public static final Color SV_SANDISK_RED_FADE_BRIGHT =               new Color(255, 84, 42);
    public static final Color SV_SANDISK_RED_FADE_DARK =               new Color(179, 0, 0);

    /**
     * Same RGB as SV_BASE_BLUE and SV_35_DEFAULT_BACKGROUND.
     */
    public static final Color SV_CHANGED_WINDOW_COLOR =         new Color(46, 131, 207);
    public static final Color SV_CHANGED_WINDOW_COLOR_BOTTOM =  new Color(32, 92, 162);


    /**
     * This is the exact color of the standard text used in
     * the main application
     */
    public static final Color MN_35_STANDARD_TEXT =             new Color(0x00EDF6FF);

    public static final Color MN_35_INDICATOR_TEXT_BLUE =       new Color(0x009BC1E2);
    public static final Color MN_35_INDICATOR_TEXT_ORANGE =     new Color(0x00F07D4F);


    /**
     * setupColors uses these two for both the older COLOR_HYPERTEXT pair and the
     * COLOR_35_HYPERTEXT pair, so both pairs change together when these change.
     */
    public static final Color MN_35_HYPERTEXT_NORMAL =          new Color(0x00BF0000);
    public static final Color MN_35_HYPERTEXT_HILIGHT =         new Color(0x00CF1010);

    public static final Color SV_TAB_INFORMATION_PANEL_TOP =    new Color(38, 108, 183);
    public static final Color SV_TAB_INFORMATION_PANEL_BOTTOM =    new Color(26, 76, 140);


    public static final Color SV_TAB_INFORMATION_PANEL_TEXT_NORMAL =    new Color(224, 239, 255);
    public static final Color SV_TAB_INFORMATION_PANEL_TEXT_ROLLOVER =    new Color(255, 255, 255);
    public static final Color SV_TAB_INFORMATION_PANEL_TEXT_DISABLED =    new Color(204, 204, 204);

    /**
      * This is the exact color of our default background (except for MAIN)
      */
    public static final Color SV_35_DEFAULT_BACKGROUND =         new Color(46, 131, 207);

    /**
     * 77, 77, 77 is a very dark lightTextGrey.
     */
    public static final Color SV_35_DARK_TEXT =         new Color(77, 77, 77);

    public static final Color SV_MENU_SELECTION_BACKGROUND =    new Color(153, 153,153);
    public static final Color SV_MENUITEM_BACKGROUND =    new Color(242, 242,242);

    public static final Color SV_MENUITEM_SELECTION_BACKGROUND_TOP =    new Color(254, 155, 75);
    /**
     * Same RGB as SV_MENUITEM_BACKGROUND.
     */
    public static final Color SV_MENUITEM_SELECTION_BACKGROUND_BOTTOM =    new Color(242, 242, 242);

    public static final Color SV_MENUBAR_BACKGROUND_TOP =    new Color(223, 223, 224);
    public static final Color SV_MENUBAR_BACKGROUND_BOTTOM =    new Color(199, 201, 202);

    public static final Color SV_POPUPMENU_INNER_BORDER =    new Color(255, 255, 255);
    public static final Color SV_POPUPMENU_OUTER_BORDER =    new Color(153, 153, 153);

    /**
     * Feeds COLOR_LIST_SELECTION_HILIGHT, which assignCurrentOSsLookAndFeel and
     * setBrandingStylesByAlliance write into each UIManager key containing selectionBackground;
     * setupColors also places it in the COLOR_35_MENUITEM_SELECTION_BACKGROUND_TOP slot.
     */
    public static final Color SV_LIST_SELECTION_HILIGHT =       new Color(255, 132, 33);

    public static final Color SV_LIST_SELECTION_HILIGHT_TOP =       new Color(251, 147, 57);
    public static final Color SV_LIST_SELECTION_HILIGHT_BOTTOM =    new Color(251, 113, 42);

    public static final Color SV_LIST_SELECTION_DISABLED_HILIGHT_TOP =       new Color(185, 185, 186);
    public static final Color SV_LIST_SELECTION_DISABLED_HILIGHT_BOTTOM =    new Color(156, 156, 156);

    public static final Color SV_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_TOP =       new Color(40, 171, 253);
    public static final Color SV_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_BOTTOM =    new Color(39, 144, 249);
    //--------------------
    // GRAPHICS
    //--------------------
    private static JFrame graphicsTestFrame = null;
    //--------------------
    // GLOBAL RENDERING HINTS
    //--------------------
    public static Graphics globalGraphicsContext = null;
    /**
     * this is the default insets for a default non-borderless jframe.
     */
    public static Insets globalDefaultJFrameInsets = null;
    //--------------------
    // LOCALE
    //--------------------
    public static Locale locale = null;
    //--------------------
    // FONTS
    //--------------------
    public static String fontName = "";
    /**
     * Indexed by the FONT_* constants; null until setupFonts runs, and replaced by a new array on
     * each call.
     */
    public static Font[] fonts = null;
    /**
     * Indexed by the COLOR_* constants; null until setupColors runs, and
     * setBrandingStylesByAlliance overwrites some slots in place afterwards.
     */
    public static Color[] colors = null;
    /**
     * Help page CSS text, rebuilt from scratch by setupCSSStyles from the current locale and
     * colors.
     */
    public static String helpCSSStyle = null;
    /**
     * Plain 10-point font in the English family; internationalizeText tests each character against
     * it to decide whether to wrap it.
     */
    public static Font currentBasicFont  = null;
    /**
     * Probe fonts, one per non-English family, created by setupFonts; in this class
     * getFontFamilyForCharacter uses them for canDisplay checks.
     */
    public static Font japaneseBasicFont  = null;
    public static Font traditionalChineseBasicFont  = null;
    public static Font simplifiedChineseBasicFont  = null;
    public static Font koreanBasicFont  = null;
    /**
     * Probe font for the current locale's family; setupFonts replaces it with currentBasicFont
     * when the system lacks that family.
     */
    public static Font currentLocaleBasicFont  = null;
    /**
     * Name of the locale family that setupFonts could not find, or null when it was found;
     * setupStyle clears it before each setup.
     */
    public static String fontNotFound  = null;


    /**
     * Static initializers run in textual order, so this counter is 0 before the FONT_* constants
     * below take 0, 1, 2 and so on. A new constant must sit at the same position as its entry in
     * the fonts array built by setupFonts. Because the values come from ++, they are not
     * compile-time constants and cannot be used as switch case labels.
     */
    private static int fontCounter = 0;
    /**
     * FONT_FIRST is 0, and counting down FONT_BUTTON_SMALL is 8; an index names the intended font
     * only while this order and the array order in setupFonts agree.
     */
    public static final int FONT_FIRST =                                    fontCounter++;
    public static final int FONT_HOMEPAGE_TAB =                             fontCounter++;
    public static final int FONT_MENU =                                     fontCounter++;
    public static final int FONT_MENU_ITEM =                                fontCounter++;
    public static final int FONT_BUTTON_STANDARD =                          fontCounter++;
    public static final int FONT_BUTTON_LARGE =                             fontCounter++;
    public static final int FONT_BUTTON_BOLD =                              fontCounter++;
    public static final int FONT_BUTTON_LARGE_BOLD =                        fontCounter++;
    public static final int FONT_BUTTON_SMALL =                             fontCounter++;
    public static final int FONT_BUTTON_HINT =                              fontCounter++;
    public static final int FONT_SHORTCUT_HYPERLINK =                       fontCounter++;
    public static final int FONT_LOGO_TEXT =                                fontCounter++;
    public static final int FONT_LABEL_STANDARD =                           fontCounter++;
    public static final int FONT_BALLOON_TITLE =                            fontCounter++;
    public static final int FONT_BLURB_STANDARD =                           fontCounter++;
    public static final int FONT_SHARING_TREE_TOP_LEVEL_NODES =             fontCounter++;
    public static final int FONT_SHARING_TREE_OTHER_NODES =                 fontCounter++;
    public static final int FONT_SECURITY_MONITOR_TREE_TOP_LEVEL_NODES =    fontCounter++;
    public static final int FONT_SECURITY_MONITOR_TREE_OTHER_NODES =        fontCounter++;
    public static final int FONT_SHARING_TREE_ADDITIONAL_INFO =             fontCounter++;
    public static final int FONT_MY_STUFF =                                 fontCounter++;
    public static final int FONT_THEIR_STUFF =                              fontCounter++;
    public static final int FONT_NOTE =                                     fontCounter++;
    public static final int FONT_SHORTCUT_TITLE =                           fontCounter++;
    public static final int FONT_ALERT_DETAIL_TITLE =                       fontCounter++;
    public static final int FONT_ALERT_DETAIL_PERSONAL_MESSAGE_TITLE =      fontCounter++;
    public static final int FONT_CONNECTING=                                fontCounter++;
    public static final int FONT_ABOUT_DIALOG_PRODUCT=                      fontCounter++;
    public static final int FONT_ABOUT_DIALOG_DESCRIPTION=                  fontCounter++;
    public static final int FONT_ABOUT_DIALOG_COPYRIGHT=                    fontCounter++;
    public static final int FONT_ON_OFF_LINE_INDICATOR=                     fontCounter++;

    public static final int FONT_DIALOG_STANDARD=                       fontCounter++;
    public static final int FONT_DIALOG_BOLD=                           fontCounter++;
    public static final int FONT_REGISTRATION_WIZARD_TITLE=                 fontCounter++;
    public static final int FONT_REGISTRATION_WIZARD_BLURB=                 fontCounter++;
    public static final int FONT_REGISTRATION_WIZARD_QUESTIONS=             fontCounter++;

    public static final int FONT_REGISTRATION_WIZARD_SMALL_NOTE=           fontCounter++;
    public static final int FONT_REGISTRATION_WIZARD_BOLD_NOTE=             fontCounter++;
    public static final int FONT_REGISTRATION_WIZARD_NOTE=                  fontCounter++;
    public static final int FONT_REGISTRATION_WIZARD_SUCCESS_STEPS=         fontCounter++;
    public static final int FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS=       fontCounter++;

    public static final int FONT_UPGRADE_HOMEPAGE_LINK =                    fontCounter++;
    public static final int FONT_THINGS_TO_DO_GRID =                        fontCounter++;
    public static final int FONT_TAB_INFORMATION_AREA =                     fontCounter++;

    public static final int FONT_MN35_123_WIZARD_STEPS =                    fontCounter++;
    public static final int FONT_MN35_TAB_STANDARD =                        fontCounter++;
    //---------------------------------------------------
    // THE COLOR INDEX REFERENCES ARE DEFINED HERE
    //---------------------------------------------------
    private static int colorCounter = 0;
    /**
     * Same scheme as the fonts: COLOR_FIRST is 0, each constant takes the next index, and the
     * colors array in setupColors must list exactly one entry per constant in this order, or every
     * later index shifts.
     */
    public static final int COLOR_FIRST =                       colorCounter++;
    public static final int COLOR_MAIN_MENUBAR_BACKGROUND =     colorCounter++;
    public static final int COLOR_MAIN_MENUITEM_BACKGROUND =    colorCounter++;
    public static final int COLOR_HYPERTEXT =                   colorCounter++;
    public static final int COLOR_HYPERTEXT_HILIGHT =           colorCounter++;
    public static final int COLOR_NOTE_PAD_BACKGROUND =         colorCounter++;
    public static final int COLOR_NOTE_POPUP_BACKGROUND =       colorCounter++;
    public static final int COLOR_TAB_BACKGROUND_TOP =          colorCounter++;
    public static final int COLOR_TAB_BACKGROUND_BOTTOM =       colorCounter++;
    public static final int COLOR_BUTTON_DEFAULT =              colorCounter++;

    public static final int COLOR_SCROLLPANE_BACKGROUND =       colorCounter++;

    public static final int COLOR_HOMEFRAME_BACKGROUND =        colorCounter++;
    public static final int COLOR_SHORTCUTS_TITLE_BACKGROUND =  colorCounter++;
    public static final int COLOR_WIZARD_BACKGROUND =            colorCounter++;

    public static final int COLOR_SHORTCUTS_BACKGROUND_TOP =        colorCounter++;
    public static final int COLOR_SHORTCUTS_BACKGROUND_BOTTOM =     colorCounter++;
    public static final int COLOR_SHORTCUTS_FOREGROUND =         colorCounter++;

    public static final int COLOR_TABS_PANEL_BACKGROUND =                 colorCounter++;
    public static final int COLOR_TABS_PANEL_TAB_NOT_SELECTED =           colorCounter++;
    public static final int COLOR_TABS_PANEL_TAB_SELECTED =               colorCounter++;

    public static final int COLOR_HOME_VIEW_TAB_BACKGROUND =                colorCounter++;

    public static final int COLOR_LIST_UNSELECTED_BACKGROUND_1 =            colorCounter++;
    public static final int COLOR_LIST_UNSELECTED_BACKGROUND_2 =            colorCounter++;

    public static final int COLOR_LIST_SELECTION_HILIGHT =                  colorCounter++;
    public static final int COLOR_LIST_SELECTION_DISABLED_HILIGHT =         colorCounter++;
    public static final int COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE =         colorCounter++;

    public static final int COLOR_LIST_SELECTION_HILIGHT_TOP =                  colorCounter++;
    public static final int COLOR_LIST_SELECTION_HILIGHT_BOTTOM =               colorCounter++;

    public static final int COLOR_LIST_SELECTION_DISABLED_HILIGHT_TOP =         colorCounter++;
    public static final int COLOR_LIST_SELECTION_DISABLED_HILIGHT_BOTTOM =      colorCounter++;

    public static final int COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_TOP =        colorCounter++;
    public static final int COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_BOTTOM =     colorCounter++;




    public static final int COLOR_SHARING_TREE_BACKGROUND =                 colorCounter++;
    public static final int COLOR_SECURITY_MONITOR_TREE_BACKGROUND =        colorCounter++;
    public static final int COLOR_SECURITY_MONITOR_TREE_FOREGROUND_MAJOR =  colorCounter++;
    public static final int COLOR_SECURITY_MONITOR_TREE_FOREGROUND_MINOR =  colorCounter++;
    public static final int COLOR_TOOLBAR_BACKGROUND =                      colorCounter++;

    public static final int COLOR_ABOUT_DIALOG_TEXT = colorCounter++;
    public static final int COLOR_ONLINE_INDICATOR_TEXT = colorCounter++;
    public static final int COLOR_OFFLINE_INDICATOR_TEXT = colorCounter++;
    public static final int COLOR_INFO_FRAME_BACKGROUND = colorCounter++;
    public static final int COLOR_INFO_FRAME_FOREGROUND = colorCounter++;

    public static final int COLOR_REGISTRATION_WIZARD_TEXT_DETAIL =           colorCounter++;
    public static final int COLOR_REGISTRATION_WIZARD_TEXT =                  colorCounter++;
    public static final int COLOR_REGISTRATION_WIZARD_TITLE =                 colorCounter++;
    public static final int COLOR_REGISTRATION_WIZARD_DIALOG_BACKGROUND =     colorCounter++;
    public static final int COLOR_REGISTRATION_WIZARD_LINK =                  colorCounter++;
    public static final int COLOR_REGISTRATION_WIZARD_SUCCESS_TITLE=                    colorCounter++;

    public static final int COLOR_DIALOG_BACKGROUND_1=                     colorCounter++;

    public static final int COLOR_DIALOG_BACKGROUND_2=                     colorCounter++;
    public static final int COLOR_DIALOG_BACKGROUND_2_TOP=                     colorCounter++;
    public static final int COLOR_DIALOG_BACKGROUND_2_BOTTOM=                     colorCounter++;

    public static final int COLOR_HELP_LINK=                            colorCounter++;
    public static final int COLOR_HELP_LINK_ROLLOVER=                   colorCounter++;
    public static final int COLOR_QUICK_HELP_TEXT=                      colorCounter++;
    public static final int COLOR_QUICK_HELP_LINK=                      colorCounter++;
    public static final int COLOR_QUICK_HELP_LINK_ROLLOVER=             colorCounter++;

    public static final int COLOR_LIST_AND_TREE_BACKGROUND_TOP =        colorCounter++;
    public static final int COLOR_LIST_AND_TREE_BACKGROUND_BOTTOM =     colorCounter++;

    public static final int COLOR_MOUNTING =     colorCounter++;

    public static final int COLOR_35_STANDARD_TEXT =     colorCounter++;
    public static final int COLOR_35_INDICATOR_TEXT_NORMAL =     colorCounter++;
    public static final int COLOR_35_INDICATOR_TEXT_ALERT =     colorCounter++;
    public static final int COLOR_35_INDICATOR_TEXT_OFFLINE =     colorCounter++;
    public static final int COLOR_35_INDICATOR_TEXT_GOOD =     colorCounter++;

    public static final int COLOR_35_HYPERTEXT_NORMAL =     colorCounter++;
    public static final int COLOR_35_HYPERTEXT_HILIGHT =     colorCounter++;

    public static final int COLOR_35_THINGS_TO_DO_GRID_TEXT =     colorCounter++;
    public static final int COLOR_35_THINGS_TO_DO_GRID_TEXT_ROLLOVER =     colorCounter++;
    public static final int COLOR_35_THINGS_TO_DO_GRID_TEXT_DISABLED =     colorCounter++;

    public static final int COLOR_35_TAB_SELECTOR_GRADIENT_TOP =     colorCounter++;
    public static final int COLOR_35_TAB_SELECTOR_GRADIENT_BOTTOM =     colorCounter++;

    public static final int COLOR_35_TAB_INFORMATION_PANEL_GRADIENT_TOP =     colorCounter++;
    public static final int COLOR_35_TAB_INFORMATION_PANEL_GRADIENT_BOTTOM =     colorCounter++;

    public static final int COLOR_35_TAB_INFORMATION_PANEL_TEXT_NORMAL =           colorCounter++;
    public static final int COLOR_35_TAB_INFORMATION_PANEL_TEXT_ROLLOVER =           colorCounter++;
    public static final int COLOR_35_TAB_INFORMATION_PANEL_TEXT_DISABLED =           colorCounter++;
    public static final int COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK =     colorCounter++;

    public static final int COLOR_35_DEFAULT_BACKGROUND_COLOR =     colorCounter++;

    public static final int COLOR_35_TAB_GRADIENT_TOP =     colorCounter++;
    public static final int COLOR_35_TAB_GRADIENT_BOTTOM =     colorCounter++;

    public static final int COLOR_35_TAB_BEVEL_LEFT =     colorCounter++;
    public static final int COLOR_35_TAB_BEVEL_RIGHT =     colorCounter++;

    public static final int COLOR_35_TAB_HORIZONTAL_TOP =     colorCounter++;
    public static final int COLOR_35_TAB_HORIZONTAL_BOTTOM_1 =     colorCounter++;
    public static final int COLOR_35_TAB_HORIZONTAL_BOTTOM_2 =     colorCounter++;

    public static final int COLOR_35_TAB_UNSELECTED_TEXT =     colorCounter++;
    public static final int COLOR_35_TAB_SELECTED_TEXT =     colorCounter++;

    public static final int COLOR_35_BUSY_FRAME_TEXT =     colorCounter++;

    public static final int COLOR_35_BUTTON_NORMAL_GRADIENT_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_NORMAL_GRADIENT_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_DISABLED_GRADIENT_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_DISABLED_GRADIENT_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_PRESSED_GRADIENT_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_PRESSED_GRADIENT_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_DEFAULT_GRADIENT_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_DEFAULT_GRADIENT_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_FOCUS_GRADIENT_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_FOCUS_GRADIENT_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_ROLLOVER_GRADIENT_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_ROLLOVER_GRADIENT_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_ROLLOVER_BORDER_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_ROLLOVER_BORDER_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_NORMAL_BORDER_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_NORMAL_BORDER_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_PRESSED_BORDER_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_PRESSED_BORDER_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_DISABLED_BORDER_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_DISABLED_BORDER_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_DEFAULT_BORDER_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_DEFAULT_BORDER_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_FOCUS_BORDER =  colorCounter++;

    public static final int COLOR_35_BUTTON_TEXT_TOP =  colorCounter++;
    public static final int COLOR_35_BUTTON_TEXT_MIDDLE =  colorCounter++;
    public static final int COLOR_35_BUTTON_TEXT_BOTTOM =  colorCounter++;

    public static final int COLOR_35_BUTTON_BORDER_OUTER =  colorCounter++;
    public static final int COLOR_35_BUTTON_BORDER_INNER =  colorCounter++;

    public static final int COLOR_35_BUTTON_DISABLED_TEXT_TOP =  colorCounter++;

    public static final int COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS =  colorCounter++;

    public static final int COLOR_35_MENU_TEXT =  colorCounter++;
    public static final int COLOR_35_MENU_SELECTION_BACKGROUND =  colorCounter++;
    public static final int COLOR_35_MENUITEM_BACKGROUND =  colorCounter++;
    public static final int COLOR_35_WIZARD_STEP_HILIGHT =  colorCounter++;
    public static final int COLOR_35_WIZARD_STEP_HILIGHT_FADED =  colorCounter++;

    public static final int COLOR_35_MENUITEM_SELECTION_BACKGROUND_TOP =  colorCounter++;
    public static final int COLOR_35_MENUITEM_SELECTION_BACKGROUND_BOTTOM =  colorCounter++;

    public static final int COLOR_35_MENUBAR_BACKGROUND_BOTTOM =  colorCounter++;
    public static final int COLOR_35_MENUBAR_BACKGROUND_TOP =  colorCounter++;

    public static final int COLOR_35_POPUPMENU_INNER_BORDER =  colorCounter++;
    public static final int COLOR_35_POPUPMENU_OUTER_BORDER =  colorCounter++;

    //----------------------------------------------------
    // THE DIMENSION INDEX REFERENCES ARE DEFINED HERE
    //----------------------------------------------------
    private static int dimensionCounter = 0;
    /**
     * Indexes into the dimensions array below: DIMENSION_FIRST is 0 and
     * DIMENSION_NOTE_FUDGE_BUFFER is 1.
     */
    public static final int DIMENSION_FIRST =                                       dimensionCounter++;
    public static final int DIMENSION_NOTE_FUDGE_BUFFER =                           dimensionCounter++;

    /**
     * Plain int constants, unlike the counters above. Each row height is currently 18 but is a
     * separate constant, so one table's height can change without the others.
     */
    public static final int INTEGER_BASE_ROW_HEIGHT = 18;
    public static final int INTEGER_SHARING_TABLE_ROW_HEIGHT = 18;
    public static final int INTEGER_SECURITY_MONITOR_TABLE_ROW_HEIGHT = 18;
    public static final int INTEGER_MY_STUFF_TABLE_ROW_HEIGHT = 18;
    public static final int INTEGER_THEIR_STUFF_TABLE_ROW_HEIGHT = 18;
    public static final int INTEGER_ALERTS_TABLE_ROW_HEIGHT = 18;

    public static final int INTEGER_DEVICE_PICKER_LIST_ROW_HEIGHT = 18;

    /**
     * standard dialog curvature in pixels
     */
    public static final int INTEGER_STANDARD_DIALOG_CURVATURE = 20;

    /**
     * Integer division: 20 / 4 gives 5, and a curvature of 22 would still give 5 because the
     * remainder is dropped.
     */
    public static final int INTEGER_STANDARD_INSET_FROM_MOUNTING_PANEL = INTEGER_STANDARD_DIALOG_CURVATURE/4;

    /**
     * The inset from the frame background panel
     */
    public static final int INTEGER_STANDARD_INSET_FROM_MAIN_PANEL = 10;
    
    /**
     * The minimum width of a one word sharing dir button
     */
    public static final int INTEGER_SHARING_BUTTONS_MINIMUM_WIDTH = 50;

    /**
     * Entries follow the DIMENSION_* order, so dimensions[DIMENSION_NOTE_FUDGE_BUFFER] is the 10
     * by 60 Dimension. The array and its Dimension objects are mutable and shared by every caller
     * of getDimensions.
     */
    public static final Dimension[] dimensions = new Dimension[]
    {
        /*DIMENSION_FIRST*/                                             new Dimension(0, 0),
        /*DIMENSION_NOTE_FUDGE_BUFFER*/                                 new Dimension(10, 60)
    };

    /**
     * Delegates to AppRegistry, so this class keeps no alliance state of its own;
     * setBrandingStylesByAlliance reads the value through this getter.
     */
    public static String getAlliance()
    {
        return lorlelin.webTop.client.apps.AppRegistry.getAlliance();
    }

    public static void setAlliance(String allianceIn)
    {
        lorlelin.webTop.client.apps.AppRegistry.setAlliance(allianceIn);
    }

    /**
     * Only stores the locale. Fonts, the CSS string and UIManager defaults keep their old values
     * until setupStyle runs again.
     */
    public static void setLocale(Locale localeIn)
    {
        locale = localeIn;
    }
    //--------------------
    // SETTERS
    //--------------------
    public static synchronized void setupStyle()
    {                       
        // Cleared first so a value left from an earlier run does not survive; setupFonts sets it
        // again if the locale family is missing.
        fontNotFound = null;
        
        // Logs the preferred locale read from the user preferences singleton; the same lookup is
        // repeated on the next statement to store it.
        System.out.println("\n-------------------------\n svs: Setting locale to: " +
                            UserPreferences.getUserPreferencesSingleton().getLocale(UserPreferences.NAME_PREFERED_LOCALE) +
                            "\n-------------------------\n");
                                            
        // Must come before setupFonts, which reads locale through getLocale and calls equals on
        // it.
        setLocale( UserPreferences.getUserPreferencesSingleton().getLocale(UserPreferences.NAME_PREFERED_LOCALE));
        // The order matters: setupCSSStyles reads the colors array and the locale's font name, and
        // assignCurrentOSsLookAndFeel reads both the fonts and colors arrays.
        setupFonts();
        setupColors();
        setupCSSStyles();
        assignCurrentOSsLookAndFeel();
        
        // The test frame is shown only while globalGraphicsContext is still null, so repeated
        // setupStyle calls reuse the first captured Graphics and insets.
        if (globalGraphicsContext == null)
            setupGraphicsTestFrame();

    }

    /**
     * Concatenates three rules, BODY, A and H1, into one CSS string with no separators between
     * them. It needs setupColors and setLocale to have run, because it reads colors through
     * getColorAsHexString and the locale through getLocale.
     */
    public static void setupCSSStyles()
    {
        //---------------------
        // HELP STYLE
        //---------------------
        helpCSSStyle = "BODY";
        helpCSSStyle += "{";
        // getColorAsHexString gives six lowercase hex digits with no prefix; for SV_35_DARK_TEXT,
        // which is 77,77,77, this rule reads color:4d4d4d;.
        helpCSSStyle += " color:" + SVStyle.getColorAsHexString(COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS) + ";";
        // The family comes from getFontNameForLocale, so help text follows the locale's family
        // rather than the English fontName that the fonts array uses.
        helpCSSStyle += " font-family:" + getFontNameForLocale(SVStyle.getLocale()) + ";" ;
        helpCSSStyle += " font-size:12pt;" ;
        helpCSSStyle += "}";
        
        helpCSSStyle += "A";
        helpCSSStyle += "{";
        // Links use COLOR_QUICK_HELP_LINK, which setupColors maps to SV_HELP_LINK.
        helpCSSStyle += " color:" + SVStyle.getColorAsHexString(COLOR_QUICK_HELP_LINK) + ";";
        helpCSSStyle += " font-family:" + getFontNameForLocale(SVStyle.getLocale()) + ";" ;
        helpCSSStyle += " font-size:12pt;" ;
        helpCSSStyle += " font-weight:200;" ;
        helpCSSStyle += " text-decoration:none;";
        helpCSSStyle += "}";
        
        // The heading rule sets only a size; no color or family is given for H1 here.
        helpCSSStyle += "H1";
        helpCSSStyle += "{";
        helpCSSStyle += "font-size:24pt;";
        helpCSSStyle += "}";
    }
    
    /**
     * Returns the font name used for a given locale.
     */
    public static String getFontNameForLocale(Locale locale)
    {
        // Starts empty; a Chinese locale whose country matches neither the traditional nor the
        // simplified country leaves it that way.
        String fontName = "";
        String country = locale.getCountry();
        String language = locale.getLanguage();

        // Only the language is compared for these branches, so en_US and en_GB both take the first
        // one; English and every unlisted language end with the same family name.
        if (language.equals(Locale.ENGLISH.getLanguage()))
        {
            fontName = "Verdana";
        }
        else if (language.equals(Locale.JAPANESE.getLanguage()))
        {
            fontName = "MS UI Gothic";
        }
        else if (language.equals(Locale.KOREAN.getLanguage()))
        {
            fontName = "Gulim";
        }
        else if (language.equals(Locale.CHINESE.getLanguage()))
        {
            // Chinese is split by country: TW selects the traditional family and CN the simplified
            // one.
            if (country.equals(Locale.TRADITIONAL_CHINESE.getCountry()))
            {
                fontName = "MingLiU";
            }
            else if (country.equals(Locale.SIMPLIFIED_CHINESE.getCountry()))
            {
                fontName = "SimSun";
            }
        }
        else
        {
            //---------------------------
            // ANY OTHER LANGUAGE FALLS BACK TO VERDANA
            //----------------------------
            fontName = "Verdana";
        }
        
        return fontName;
    }

    /**
     * Needs setupFonts to have run, since all probe fonts start null. It tries the current
     * locale's probe font, then the Japanese, Korean, traditional Chinese and simplified Chinese
     * ones, and returns the family of the first whose canDisplay accepts the character; if none
     * does, the English family is returned.
     */
    public static String getFontFamilyForCharacter(char character)
    {
        String family = null;
                
        if (currentLocaleBasicFont.canDisplay(character))
            family = getFontNameForLocale(SVStyle.getLocale());
        else if (japaneseBasicFont.canDisplay(character))
            family = getFontNameForLocale(Locale.JAPANESE); 
        else if (koreanBasicFont.canDisplay(character))
            family = getFontNameForLocale(Locale.KOREAN); 
        else if (traditionalChineseBasicFont.canDisplay(character))
            family = getFontNameForLocale(Locale.TRADITIONAL_CHINESE); 
        else if (simplifiedChineseBasicFont.canDisplay(character))
            family = getFontNameForLocale(Locale.SIMPLIFIED_CHINESE); 
        else   
            family = getFontNameForLocale(Locale.ENGLISH); // since we can't find anything, just pick english
        
        return family;
    }
    
    /**
    * This method will add html font family style attributes for any 
    * characters in a string that are not contained in our current font family.
    */
    public static String internationalizeText(String text, boolean addEnclosingHTMLTags, boolean verticalCenterAndNoWrap)
    {
        // Passes a null Font, so the Font-taking overload adds no style or size attributes.
        return internationalizeText(text,addEnclosingHTMLTags,verticalCenterAndNoWrap, (Font)null);
    }
    
    public static String internationalizeText(String text, boolean addEnclosingHTMLTags, boolean verticalCenterAndNoWrap, int fontID)
    {
        // Looks the font up by FONT_* index, so the fonts array must already exist.
        return internationalizeText(text,addEnclosingHTMLTags,verticalCenterAndNoWrap, getFont(fontID)); 
    }
    
    /**
     * Returns null for null text. Otherwise each character the English base font cannot display is
     * wrapped in its own FONT element naming another family, and text without leading <HTML> is
     * then wrapped in HTML; text that already starts with <HTML> keeps its outer markup.
     */
    public static String internationalizeText(String text, boolean addEnclosingHTMLTags, boolean verticalCenterAndNoWrap, Font font)
    {
        if (text == null)
            return null;
            
        // The check is case-sensitive and needs more than six characters, so lower-case <html> or
        // a bare <HTML> with nothing after it counts as having no tags.
        boolean existingHTMLTags = text.length() > 6 && text.substring(0, 6).equals("<HTML>");     
        
        //----------------------
        // FOR NOW, ONLY APPLY THIS ROUTINE FOR HTML.  IF YOU WANT TO SUPPORT NON HTML, JUST PASS TRUE FOR "addEnclosingHTMLTags"
        //----------------------
        if (!addEnclosingHTMLTags && !existingHTMLTags)
        {
            // Input that is neither HTML nor allowed to receive tags is logged and returned
            // untouched, since the inserted FONT elements need an HTML string.
            System.out.println("!!!!!!!!!!!!!!!!!!!!");
            System.out.println("internationalizeText() only works on an HTML string");
            System.out.println("!!!!!!!!!!!!!!!!!!!!");
            return text;
        }
                
        // The loop bound is refreshed after each insertion, because wrapping a character lengthens
        // the string.
        int textLength = text.length(); 
        for (int i = 0; i < textLength; ++i)
        {            
            char character = text.charAt(i);
                            
            // Only characters the base font reports it cannot display are wrapped;
            // currentBasicFont must already be set by setupFonts.
            if (!currentBasicFont.canDisplay(character))
            {  
            
                // Picks the first probe font that can display the character, falling back to the
                // English family.
                String fontFamily = getFontFamilyForCharacter(character);
                                                
                //------------------
                // WE KNOW THIS CHARACTER CANNOT BE DISPLAYED BY THE CURRENT FONT, TRY TO DISPLAY IT USING THE A DIFFERENT APPROPRIATE FONT
                //------------------                    
                String fontAndStyleTagOpen = "<FONT style=\"";
                
                // Example: one unsupported character c becomes <FONT
                // style="font-family:F;font-weight:normal;">c</FONT>, where F is the family chosen
                // above and the weight part appears only when a plain font was passed.
                fontAndStyleTagOpen += "font-family:" + fontFamily + ";";                
                
                // IF A FONT HAS BEEN SUPPLIED WE'LL USE IT'S STYLES FIRST
                if (font != null)
                {                                
                    // Styles are compared with ==, so a BOLD|ITALIC font matches neither branch
                    // and is written as font-weight:normal.
                    if (font.getStyle() == Font.BOLD)
                        fontAndStyleTagOpen += "font-weight:bold;";
                    else if (font.getStyle() == Font.ITALIC)
                        fontAndStyleTagOpen += "font-style:italic;";
                    else 
                        fontAndStyleTagOpen += "font-weight:normal;";
                }
                                                                                                                
                fontAndStyleTagOpen += "\">";
                
                String fontAndStyleTagClose = "</FONT>";
                
                // Splices the tags around the single character at i, leaving everything before and
                // after unchanged.
                text =  text.substring(0,i) + //everything before the character
                        fontAndStyleTagOpen +
                        character + 
                        fontAndStyleTagClose + 
                        text.substring(i + 1); //everything after the character
                                
                // With an open tag of length L and the seven-character close tag, the character
                // now sits at i + L. Adding L + 7 below and the loop's ++i moves i to i + L + 8,
                // the first character after </FONT>, so neither the inserted tags nor the wrapped
                // character are examined again.
                textLength = text.length(); // recalulate the length of our text cause we might of grown during our last loop
                                
                //----------------------
                // SKIP PAST THE TAGS WE JUST INSERTED AND THE WRAPPED CHARACTER
                //----------------------
                i += fontAndStyleTagOpen.length() + fontAndStyleTagClose.length();
                
            }
        }
        
        // Text that already started with <HTML> is returned with only the per-character wraps.
        if (!existingHTMLTags)
        {
            if (verticalCenterAndNoWrap)
            {
                // Wraps the text in a one-cell borderless table whose cell is vertically centred
                // and marked nowrap, so the text stays on one line.
                String newText = "<HTML><TABLE border='0' cellpadding='0' cellspacing='0'><TR><TD valign=\"center\" align=\"left\"";
                
                // IF A FONT HAS BEEN SUPPLIED WE'LL USE IT
                if (font != null)
                {    
                    // When a font is given, its family, style and size become inline CSS on the
                    // cell; without one, the cell gets no style attribute.
                    newText += "style=\"font-family:" + font.getFamily() + ";";
                    
                    if (font.getStyle() == Font.BOLD)
                        newText += "font-weight:bold;";
                    else if (font.getStyle() == Font.ITALIC)
                        newText += "font-style:italic;";
                    else 
                        newText += "font-weight:normal;";
                    
                    // The size comes straight from Font.getSize, so an 11-point font yields
                    // font-size:11pt.
                    newText += "font-size:" + font.getSize() + "pt" + "\"";
                }

                newText += " nowrap>";

                newText += text;

                newText += "</TD></TR></TABLE></HTML>";
                
                text = newText;
            }
            else
            {
                // Plain branch: the text goes inside HTML and BODY elements, and BODY carries the
                // same inline CSS as the table cell when a font is given.
                String newText = "<HTML>";
                
                newText += "<BODY " ;
                
                // IF A FONT HAS BEEN SUPPLIED WE'LL USE IT
                if (font != null)
                {    
                    newText += "style=\"font-family:" + font.getFamily() + ";";
                    
                    if (font.getStyle() == Font.BOLD)
                        newText += "font-weight:bold;";
                    else if (font.getStyle() == Font.ITALIC)
                        newText += "font-style:italic;";
                    else 
                        newText += "font-weight:normal;";
                    
                    newText += "font-size:" + font.getSize() + "pt" + "\"";
                }
  
                
                newText += ">";
                
                newText += text;

                newText += "</BODY>";
                
                newText += "</HTML>";
                
                text = newText;     
            }   
        }
        
        
        return text;    
    }
    
    public static Font getFontWithChangedNameForGivenLocale(Font font, Locale locale)
    {
        // Builds a new Font in the locale's family with the same style and size; the font passed
        // in is not changed. Example: an 11-point bold font with a Korean locale becomes an
        // 11-point bold font in the Korean family.
        return new Font(getFontNameForLocale(locale), font.getStyle(), font.getSize());
    }
    
    /**
     * Rebuilds every font from scratch and reads locale, so setLocale must have run first. The
     * array below holds one Font per FONT_* constant in counter order, and each uses fontName, so
     * their family is the English one whatever the locale.
     */
    public static void setupFonts()
    {        
        //------------------
        // BASIC FONT FOR CALCULATIONS
        //------------------
        fontName = "Verdana";
        
        //------------------
        // BASIC FONT FOR CALCULATIONS 
        //------------------
        currentBasicFont = new Font(fontName, Font.PLAIN, 10);
        // The probe fonts are 10-point plain; getFontFamilyForCharacter uses them for canDisplay
        // checks.
        japaneseBasicFont = new Font(getFontNameForLocale(Locale.JAPANESE), Font.PLAIN, 10);
        traditionalChineseBasicFont = new Font(getFontNameForLocale(Locale.TRADITIONAL_CHINESE), Font.PLAIN, 10);
        simplifiedChineseBasicFont = new Font(getFontNameForLocale(Locale.SIMPLIFIED_CHINESE), Font.PLAIN, 10);
        koreanBasicFont = new Font(getFontNameForLocale(Locale.KOREAN), Font.PLAIN, 10);
        
        // Probe font for the user's locale; it is checked against the installed families just
        // below.
        currentLocaleBasicFont = new Font(getFontNameForLocale(SVStyle.getLocale()), Font.PLAIN, 10);
        
        //----------------
        // CHECK TO SEE THAT THE SYSTEM HAS THIS FONT.  IF NOT, WE'LL MAKE AN AS BEST GUESS.  NOTE: java only returns "Dialog"
        // when it can't find a font...
        //---------------        
        if (!currentLocaleBasicFont.getFamily().equalsIgnoreCase("Dialog") && 
            (Arrays.binarySearch(
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames(), 
                currentLocaleBasicFont.getFamily(), 
                new StringComparator(true))) >= 0)
        {
            // Found: the family is not the Dialog fallback and binarySearch located it among the
            // installed family names. Arrays.binarySearch gives a meaningful answer only when the
            // array is ordered consistently with the comparator passed to it.
            fontNotFound = null;
        }
        else
        {
            // Missing: log the requested name, record it in fontNotFound and use the English base
            // font as the locale probe instead.
            System.out.println("Could not find " + currentLocaleBasicFont.getName());
            fontNotFound = currentLocaleBasicFont.getName(); // store the font name which was not found...
            currentLocaleBasicFont = currentBasicFont;
        }
                    
        //------------------
        // OK, STORE ALL OUR FONTS
        //------------------
        fonts = new Font[] 
        {
            /*FONT_FIRST*/                                          new Font(fontName, Font.PLAIN, 8),
            /*FONT_HOMEPAGE_TAB*/                                          new Font(fontName, Font.BOLD, 12),
            /*FONT_MENU*/                                           new Font(fontName, Font.PLAIN, 12),
            /*FONT_MENU_ITEM*/                                      new Font(fontName, Font.PLAIN, 12),   
            /*FONT_BUTTON_STANDARD*/                                new Font(fontName, Font.PLAIN, 11),
            /*FONT_BUTTON_LARGE*/                                   new Font(fontName, Font.PLAIN, 12),
            /*FONT_BUTTON_BOLD*/                                    new Font(fontName, Font.BOLD, 11),
            /*FONT_BUTTON_LARGE_BOLD*/                                    new Font(fontName, Font.BOLD, 12),            
            /*FONT_BUTTON_SMALL*/                                   new Font(fontName, Font.PLAIN, 10),
            /*FONT_BUTTON_HINT*/                                    new Font(fontName, Font.ITALIC, 12),            
            /*FONT_SHORTCUT_HYPERLINK*/                             new Font(fontName, Font.PLAIN, 11),
            /*FONT_LOGO_TEXT*/                                      new Font(fontName, Font.BOLD, 28),
            /*FONT_LABEL_STANDARD*/                                 new Font(fontName, Font.PLAIN, 12),            
            /*FONT_BALLOON_TITLE*/                                  new Font(fontName, Font.BOLD, 14),
            /*FONT_BLURB_STANDARD*/                                 new Font(fontName, Font.BOLD, 14),            
            /*FONT_SHARING_TREE_TOP_LEVEL_NODES*/                   new Font(fontName, Font.PLAIN, 12),
            /*FONT_SHARING_TREE_OTHER_NODES*/                       new Font(fontName, Font.PLAIN, 12),            
            /*FONT_SECURITY_MONITOR_TREE_TOP_LEVEL_NODES*/          new Font(fontName, Font.PLAIN, 12),
            /*FONT_SECURITY_MONITOR_TREE_OTHER_NODES*/              new Font(fontName, Font.PLAIN, 12),
            /*FONT_SHARING_TREE_ADDITIONAL_INFO*/                   new Font(fontName, Font.PLAIN, 12),   
            /*FONT_MY_STUFF*/                                       new Font(fontName, Font.PLAIN, 12),
            /*FONT_THEIR_STUFF*/                                    new Font(fontName, Font.PLAIN, 12),            
            /*FONT_NOTE*/                                           new Font(fontName, Font.PLAIN, 12),            
            /*FONT_SHORTCUT_TITLE*/                                 new Font(fontName, Font.PLAIN, 16),
            /*FONT_ALERT_DETAIL_TITLE*/                             new Font(fontName, Font.PLAIN, 12),
            /*FONT_ALERT_DETAIL_PERSONAL_MESSAGE_TITLE*/            new Font(fontName, Font.PLAIN, 12),
            /*FONT_CONNECTING*/                                     new Font(fontName, Font.BOLD, 16),
            /*FONT_ABOUT_DIALOG_PRODUCT*/                           new Font(fontName, Font.PLAIN, 11),
            /*FONT_ABOUT_DIALOG_DESCRIPTION*/                       new Font(fontName, Font.PLAIN, 11),      
            /*FONT_ABOUT_DIALOG_COPYRIGHT*/                         new Font(fontName, Font.PLAIN, 11),   
            /*FONT_ON_OFF_LINE_INDICATOR*/                          new Font(fontName, Font.PLAIN, 12),                                                 

            /*FONT_DIALOG_STANDARD*/                                new Font(fontName, Font.PLAIN, 14),
            /*FONT_DIALOG_BOLD*/                                    new Font(fontName, Font.BOLD, 14),
            /*FONT_REGISTRATION_WIZARD_TITLE*/                                       new Font(fontName, Font.PLAIN, 29),
            /*FONT_REGISTRATION_WIZARD_BLURB*/                                    new Font(fontName, Font.PLAIN, 18),
            /*FONT_REGISTRATION_WIZARD_QUESTIONS*/                           new Font(fontName, Font.PLAIN, 16),
            /*FONT_REGISTRATION_WIZARD_SMALL_NOTE*/                                   new Font(fontName, Font.PLAIN, 10),
            /*FONT_REGISTRATION_WIZARD_BOLD_NOTE*/                                       new Font(fontName, Font.BOLD, 12),
            /*FONT_REGISTRATION_WIZARD_NOTE*/                                           new Font(fontName, Font.PLAIN, 12),
            /*FONT_REGISTRATION_WIZARD_SUCCESS_STEPS*/                           new Font(fontName, Font.BOLD, 20),
            /*FONT_REGISTRATION_WIZARD_SUCCESS_DETAILS*/                                       new Font(fontName, Font.BOLD, 16),

            /*FONT_UPGRADE_HOMEPAGE_LINK*/                          new Font(fontName, Font.BOLD, 16),
            /*FONT_THINGS_TO_DO_GRID*/                              new Font(fontName, Font.PLAIN, 11),
            /*FONT_TAB_INFORMATION_AREA*/                           new Font(fontName, Font.PLAIN, 11),
            /*FONT_MN35_123_WIZARD_STEPS*/                           new Font(fontName, Font.PLAIN, 11),
            /*FONT_MN35_TAB_STANDARD*/                            new Font(fontName, Font.BOLD, 12)
        };
        
        // Locale.equals needs an exact match, so a locale with language ja and country JP is not
        // equal to Locale.JAPANESE, which has no country. For the four listed locales the small
        // button font grows from 10 to 12 points and the success-steps font from 20 to 21.
        if (locale.equals(Locale.TRADITIONAL_CHINESE) || 
            locale.equals(Locale.SIMPLIFIED_CHINESE) ||
            locale.equals(Locale.JAPANESE) ||
            locale.equals(Locale.KOREAN))
        {
            // Font objects are immutable, so the slot gets a new Font built from the old name,
            // style and size plus 2.
            fonts[FONT_BUTTON_SMALL] = new Font(fonts[FONT_BUTTON_SMALL].getName(), fonts[FONT_BUTTON_SMALL].getStyle(), fonts[FONT_BUTTON_SMALL].getSize() + 2);
            fonts[FONT_REGISTRATION_WIZARD_SUCCESS_STEPS] = new Font(fonts[FONT_REGISTRATION_WIZARD_SUCCESS_STEPS].getName(), fonts[FONT_REGISTRATION_WIZARD_SUCCESS_STEPS].getStyle(), fonts[FONT_REGISTRATION_WIZARD_SUCCESS_STEPS].getSize() + 1);
        }
    }
    
    /**
    * Indicates if the text contains a FACE attribute naming one of the Asian fonts
    */
    public static boolean containsAsianCharacters(String text)
    {
        // Looks only at FACE attributes, not at the characters themselves. The upper-cased text
        // must contain FACE, optional spaces, =, optional spaces, a quote, one of the four
        // non-English family names getFontNameForLocale returns, and a quote; for example <font
        // face='gulim'> matches. String.matches must match the whole string and . does not cross
        // line terminators, so text containing a line break does not match.
        if (text.toUpperCase().matches(".*FACE[ ]*=[ ]*['\"]MS UI GOTHIC['\"].*"))
        {
            return true;
        }
        else if (text.toUpperCase().matches(".*FACE[ ]*=[ ]*['\"]GULIM['\"].*"))
        {
            return true;
        }
        else if (text.toUpperCase().matches(".*FACE[ ]*=[ ]*['\"]MINGLIU['\"].*"))
        {
            return true;
        }
        else if (text.toUpperCase().matches(".*FACE[ ]*=[ ]*['\"]SIMSUN['\"].*"))
        {
            return true;
        }
        else
        {
            return false;
        }
    
    }
    
    /**
     * Rebuilds the colors array with one entry per COLOR_* constant in counter order. A new array
     * discards branding overrides made by setBrandingStylesByAlliance, which setupStyle reapplies
     * later through assignCurrentOSsLookAndFeel.
     */
    public static void setupColors()
    {
        // Some slots are computed when the array is built, such as Color.blue.darker() and
        // SV_HELP_LINK.brighter(), so they are fresh Color objects on each call.
        colors = new Color[]
        {
            /*COLOR_FIRST*/                               new Color(0, 0, 0),
            /*COLOR_MAIN_MENUBAR_BACKGROUND*/             SV_WINDOWS_STANDARD,
            /*COLOR_MAIN_MENUITEM_BACKGROUND*/            Color.white,

            /*COLOR_HYPERTEXT*/                           MN_35_HYPERTEXT_NORMAL,
            /*COLOR_HYPERTEXT_HILIGHT*/                   MN_35_HYPERTEXT_HILIGHT,

            /*COLOR_NOTE_PAD_BACKGROUND*/                 Color.white,
            /*COLOR_NOTE_POPUP_BACKGROUND*/               SV_CREME,

            /*COLOR_TAB_BACKGROUND_TOP*/                  SV_GRADIENT_BLUE_FADE_BRIGHT,
            /*COLOR_TAB_BACKGROUND_BOTTOM*/               SV_GRADIENT_BLUE_FADE_DARK,

            /*COLOR_BUTTON_DEFAULT*/                      SV_BABY_BLUE,

            /*COLOR_SCROLLPANE_BACKGROUND*/               Color.white,

            /*COLOR_HOMEFRAME_BACKGROUND*/                SV_WINDOWS_STANDARD,

            /*COLOR_SHORTCUTS_TITLE_BACKGROUND*/          SV_WIRED_MOON_DARK_BLUE_2,
            /*COLOR_WIZARD_BACKGROUND*/                   SV_WIRED_MOON_DARK_BLUE,

            /*COLOR_SHORTCUTS_BACKGROUND_TOP*/            SV_BLUE_GRADIENT_LIGHT,
            /*COLOR_SHORTCUTS_BACKGROUND_BOTTOM*/         SV_BLUE_GRADIENT_DARK,
            /*COLOR_SHORTCUTS_FOREGROUND*/                SV_WIRED_MOON_ORANGE,

            /*COLOR_TABS_PANEL_BACKGROUND*/               SV_WINDOWS_STANDARD,
            /*COLOR_TABS_PANEL_TAB_NOT_SELECTED*/         SV_BEIGE_2,
            /*COLOR_TABS_PANEL_TAB_SELECTED*/             SV_WINDOWS_STANDARD,

            /*COLOR_HOME_VIEW_TAB_BACKGROUND*/            Color.white ,

            /*COLOR_LIST_UNSELECTED_BACKGROUND_1*/        Color.white ,
            /*COLOR_LIST_UNSELECTED_BACKGROUND_2*/        Color.white ,

            /*COLOR_LIST_SELECTION_HILIGHT*/                SV_LIST_SELECTION_HILIGHT,
            /*COLOR_LIST_SELECTION_DISABLED_HILIGHT*/       SV_DISABLED_GRAY,
            /*COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE*/       SV_DISABLED_BLUE,

            /*COLOR_LIST_SELECTION_HILIGHT_TOP*/               SV_LIST_SELECTION_HILIGHT_TOP,
            /*COLOR_LIST_SELECTION_HILIGHT_BOTTOM*/            SV_LIST_SELECTION_HILIGHT_BOTTOM,

            /*COLOR_LIST_SELECTION_DISABLED_HILIGHT_TOP*/      SV_LIST_SELECTION_DISABLED_HILIGHT_TOP,
            /*COLOR_LIST_SELECTION_DISABLED_HILIGHT_BOTTOM*/   SV_LIST_SELECTION_DISABLED_HILIGHT_BOTTOM,

            /*COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_TOP*/      SV_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_TOP,
            /*COLOR_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_BOTTOM*/   SV_LIST_SELECTION_DISABLED_HILIGHT_NEED_UPGRADE_BOTTOM,


            /*COLOR_SHARING_TREE_BACKGROUND*/             Color.white,
            /*COLOR_SECURITY_MONITOR_TREE_BACKGROUND*/    Color.white,
            /*COLOR_SECURITY_MONITOR_TREE_FOREGROUND_MAJOR*/ Color.black,
            /*COLOR_SECURITY_MONITOR_TREE_FOREGROUND_MINOR*/ Color.black,
            /*COLOR_TOOLBAR_BACKGROUND*/                  SV_WINDOWS_STANDARD,

            /*COLOR_ABOUT_DIALOG_TEXT*/                   Color.white,
            /*COLOR_ONLINE_INDICATOR_TEXT*/               SV_DARK_GREEN,
            /*COLOR_OFFLINE_INDICATOR_TEXT*/              SV_DARK_RED,
            /*COLOR_INFO_FRAME_BACKGROUND*/               SV_WIRED_MOON_DARK_BLUE,
            /*COLOR_INFO_FRAME_FOREGROUND*/               Color.white,

            /*COLOR_REGISTRATION_WIZARD_TEXT_DETAIL*/     Color.blue.darker(),
            /*COLOR_REGISTRATION_WIZARD_TEXT*/            Color.black,
            /*COLOR_REGISTRATION_WIZARD_TITLE*/           new Color(0xE8F1F9),
            /*COLOR_REGISTRATION_WIZARD_DIALOG_BACKGROUND*/ SV_WINDOWS_DIALOG_GROUP_BOX_BACKGROUND,
            /*COLOR_REGISTRATION_WIZARD_LINK*/            SV_HELP_LINK,
            /*COLOR_REGISTRATION_WIZARD_SUCCESS_TITLE*/   Color.green.darker(),

            /*COLOR_DIALOG_BACKGROUND_1*/                 SV_WINDOWS_STANDARD,

            /*COLOR_DIALOG_BACKGROUND_2*/                 SV_WINDOWS_DIALOG_GROUP_BOX_BACKGROUND,
            /*COLOR_DIALOG_BACKGROUND_2_TOP*/                 SV_WINDOWS_TAB_OFF_WHITE_TOP,
            /*COLOR_DIALOG_BACKGROUND_2_BOTTOM*/                 SV_WINDOWS_TAB_OFF_WHITE_BOTTOM,

            /*COLOR_HELP_LINK*/                 SV_HELP_LINK,
            /*COLOR_HELP_LINK_ROLLOVER*/        SV_HELP_LINK_ROLLOVER,
            /*COLOR_QUICK_HELP_TEXT*/           Color.black,
            /*COLOR_QUICK_HELP_LINK*/           SV_HELP_LINK,
            /*COLOR_QUICK_HELP_LINK_ROLLOVER*/  SV_HELP_LINK.brighter(),

            /*COLOR_LIST_AND_TREE_BACKGROUND_TOP*/        SV_GRADIENT_WHITE_FADE_BRIGHT,
            /*COLOR_LIST_AND_TREE_BACKGROUND_BOTTOM*/     SV_GRADIENT_WHITE_FADE_DARK,
            /*COLOR_MOUNTING*/                            SV_MOUNTING,
            /*COLOR_35_STANDARD_TEXT*/                                  MN_35_STANDARD_TEXT,
            /*COLOR_35_INDICATOR_TEXT_NORMAL*/                          MN_35_INDICATOR_TEXT_BLUE,
            /*COLOR_35_INDICATOR_TEXT_ALERT*/                           Color.yellow,
            /*COLOR_35_INDICATOR_TEXT_OFFLINE*/                         MN_35_INDICATOR_TEXT_ORANGE,
            /*COLOR_35_INDICATOR_TEXT_GOOD*/                            new Color(0x0091D262),    // GREEN, NOT DARK GREEN...

            /*COLOR_35_HYPERTEXT_NORMAL*/                            MN_35_HYPERTEXT_NORMAL,
            /*COLOR_35_HYPERTEXT_HILIGHT*/                           MN_35_HYPERTEXT_HILIGHT,

            /*COLOR_35_THINGS_TO_DO_GRID_TEXT*/                      new Color(0xD4E1F0),
            /*COLOR_35_THINGS_TO_DO_GRID_TEXT_ROLLOVER*/                      new Color(0xFFFFFF),
            /*COLOR_35_THINGS_TO_DO_GRID_TEXT_DISABLED*/                      new Color(0xCCCCCC),


            /*COLOR_35_TAB_SELECTOR_GRADIENT_TOP*/              SV_LIGHT_BLUE,
            /*COLOR_35_TAB_SELECTOR_GRADIENT_BOTTOM*/              SV_BASE_BLUE,

            /*COLOR_35_TAB_INFORMATION_PANEL_GRADIENT_TOP*/              SV_TAB_INFORMATION_PANEL_TOP,
            /*COLOR_35_TAB_INFORMATION_PANEL_GRADIENT_BOTTOM*/              SV_TAB_INFORMATION_PANEL_BOTTOM,

            /*COLOR_35_TAB_INFORMATION_PANEL_TEXT_NORMAL*/              SV_TAB_INFORMATION_PANEL_TEXT_NORMAL,
            /*COLOR_35_TAB_INFORMATION_PANEL_TEXT_ROLLOVER*/            SV_TAB_INFORMATION_PANEL_TEXT_ROLLOVER,
            /*COLOR_35_TAB_INFORMATION_PANEL_TEXT_DISABLED*/            SV_TAB_INFORMATION_PANEL_TEXT_DISABLED,
            /*COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK*/                 new Color(255, 255, 0),

            /*COLOR_35_DEFAULT_BACKGROUND_COLOR*/             SV_35_DEFAULT_BACKGROUND,

            /*COLOR_35_TAB_GRADIENT_TOP*/                    SV_LIGHT_BLUE_TOP,
            /*COLOR_35_TAB_GRADIENT_BOTTOM*/                    SV_DARK_BLUE_BOTTOM,

            /*COLOR_35_TAB_BEVEL_LEFT*/                    SV_BLUE_LEFT_BEVEL,
            /*COLOR_35_TAB_BEVEL_RIGHT*/                    SV_BLUE_RIGHT_BEVEL,

            /*COLOR_35_TAB_HORIZONTAL_TOP*/                    SV_BLUE_HORIZONTAL_TOP,
            /*COLOR_35_TAB_HORIZONTAL_BOTTOM_1*/               SV_BLUE_HORIZONTAL_BOTTOM_1,
            /*COLOR_35_TAB_HORIZONTAL_BOTTOM_2*/               SV_BLUE_HORIZONTAL_BOTTOM_2,

            /*COLOR_35_TAB_UNSELECTED_TEXT*/                    SV_TAB_UNSELECTED_TEXT,
            /*COLOR_35_TAB_SELECTED_TEXT*/                    SV_TAB_SELECTED_TEXT,

            /*COLOR_35_BUSY_FRAME_TEXT*/                    SV_35_OFF_WHITE_1,
            
            /*COLOR_35_BUTTON_NORMAL_GRADIENT_TOP*/                    SV_BUTTON_NORMAL_GRADIENT_TOP,
            /*COLOR_35_BUTTON_NORMAL_GRADIENT_BOTTOM*/                    SV_BUTTON_NORMAL_GRADIENT_BOTTOM,

            /*COLOR_35_BUTTON_DISABLED_GRADIENT_TOP*/                    SV_BUTTON_DISABLED_GRADIENT_TOP,
            /*COLOR_35_BUTTON_DISABLED_GRADIENT_BOTTOM*/                    SV_BUTTON_DISABLED_GRADIENT_BOTTOM,

            /*COLOR_35_BUTTON_PRESSED_GRADIENT_TOP*/                    SV_BUTTON_PRESSED_GRADIENT_TOP,
            /*COLOR_35_BUTTON_PRESSED_GRADIENT_BOTTOM*/                    SV_BUTTON_PRESSED_GRADIENT_BOTTOM,

            /*COLOR_35_BUTTON_DEFAULT_GRADIENT_TOP*/                    SV_BUTTON_DEFAULT_GRADIENT_TOP,
            /*COLOR_35_BUTTON_DEFAULT_GRADIENT_BOTTOM*/                    SV_BUTTON_DEFAULT_GRADIENT_BOTTOM,

            /*COLOR_35_BUTTON_FOCUS_GRADIENT_TOP*/                    SV_BUTTON_FOCUS_GRADIENT_TOP,
            /*COLOR_35_BUTTON_FOCUS_GRADIENT_BOTTOM*/                    SV_BUTTON_FOCUS_GRADIENT_BOTTOM,

            /*COLOR_35_BUTTON_ROLLOVER_GRADIENT_TOP*/                    SV_BUTTON_ROLLOVER_GRADIENT_TOP,
            /*COLOR_35_BUTTON_ROLLOVER_GRADIENT_BOTTOM*/                    SV_BUTTON_ROLLOVER_GRADIENT_BOTTOM,

             /*COLOR_35_BUTTON_ROLLOVER_BORDER_TOP*/                    SV_BUTTON_ROLLOVER_BORDER_TOP,
            /*COLOR_35_BUTTON_ROLLOVER_BORDER_BOTTOM*/                    SV_BUTTON_ROLLOVER_BORDER_BOTTOM,

            /*COLOR_35_BUTTON_NORMAL_BORDER_TOP*/                    SV_BUTTON_NORMAL_BORDER_TOP,
            /*COLOR_35_BUTTON_NORMAL_BORDER_BOTTOM*/                    SV_BUTTON_NORMAL_BORDER_BOTTOM,

            /*COLOR_35_BUTTON_PRESSED_BORDER_TOP*/                    SV_BUTTON_PRESSED_BORDER_TOP,
            /*COLOR_35_BUTTON_PRESSED_BORDER_BOTTOM*/                    SV_BUTTON_PRESSED_BORDER_BOTTOM,

            /*COLOR_35_BUTTON_DISABLED_BORDER_TOP*/                    SV_BUTTON_DISABLED_BORDER_TOP,
            /*COLOR_35_BUTTON_DISABLED_BORDER_BOTTOM*/                    SV_BUTTON_DISABLED_BORDER_BOTTOM,

            /*COLOR_35_BUTTON_DEFAULT_BORDER_TOP*/                    SV_BUTTON_DEFAULT_BORDER_TOP,
            /*COLOR_35_BUTTON_DEFAULT_BORDER_BOTTOM*/                    SV_BUTTON_DEFAULT_BORDER_BOTTOM,

            /*COLOR_35_BUTTON_FOCUS_BORDER*/                    SV_BUTTON_FOCUS_BORDER,

            /*COLOR_35_BUTTON_TEXT_TOP*/                    SV_BUTTON_TEXT_TOP,
            /*COLOR_35_BUTTON_TEXT_MIDDLE*/                    SV_BUTTON_TEXT_MIDDLE,
            /*COLOR_35_BUTTON_TEXT_BOTTOM*/                    SV_BUTTON_TEXT_BOTTOM,

            /*COLOR_35_BUTTON_BORDER_OUTER*/                    SV_BUTTON_BORDER_OUTER,
            /*COLOR_35_BUTTON_BORDER_INNER*/                   SV_BUTTON_BORDER_INNER,

            /*COLOR_35_BUTTON_DISABLED_TEXT_TOP*/                    SV_BUTTON_DISABLED_TEXT_TOP,

            /*COLOR_35_DARK_TEXT_FOR_LIGHT_BACKGROUNDS*/               SV_35_DARK_TEXT,
            /*COLOR_35_MENU_TEXT*/                                       SV_35_DARK_TEXT,
            /*COLOR_35_MENU_SELECTION_BACKGROUND*/                       SV_DISABLED_GRAY,
            /*COLOR_35_MENUITEM_BACKGROUND*/                             SV_MENUITEM_BACKGROUND,
            /*COLOR_35_WIZARD_STEP_HILIGHT*/                             Color.white,
            /*COLOR_35_WIZARD_STEP_HILIGHT_FADED*/                             new Color(0x00C0D6ED),

            /*COLOR_35_MENUITEM_SELECTION_BACKGROUND_TOP*/                             SV_LIST_SELECTION_HILIGHT,
            /*COLOR_35_MENUITEM_SELECTION_BACKGROUND_BOTTOM*/                          SV_MENUITEM_SELECTION_BACKGROUND_BOTTOM,

            /*COLOR_35_MENUBAR_BACKGROUND_BOTTOM*/                             SV_MENUBAR_BACKGROUND_TOP,
            /*COLOR_35_MENUBAR_BACKGROUND_TOP*/                             SV_MENUBAR_BACKGROUND_BOTTOM,

            /*COLOR_35_POPUPMENU_INNER_BORDER*/                             SV_POPUPMENU_INNER_BORDER,
            /*COLOR_35_POPUPMENU_OUTER_BORDER*/                             SV_POPUPMENU_OUTER_BORDER
        };
    }

    /**
     * Briefly shows an empty untitled JFrame, because getInsets and getGraphics give usable values
     * only once the frame is displayable, then hides it and drops the reference. The captured
     * Graphics and Insets stay in the public static fields for other code.
     */
    public static void setupGraphicsTestFrame()
    {
        graphicsTestFrame = new JFrame("");
        
        //-----------------------
        // THE FRAME MUST BE SHOWN TO OBTAIN ITS INSETS AND GRAPHICS
        //-----------------------
        graphicsTestFrame.setVisible(true);
        globalDefaultJFrameInsets = graphicsTestFrame.getInsets();
        globalGraphicsContext = graphicsTestFrame.getGraphics();        
        
        graphicsTestFrame.setVisible(false);
        
        graphicsTestFrame = null;    
    }
    //--------------------
    // setters
    //--------------------
    public static void setBrandingStylesByAlliance()
    {
        // setAllForegroundTextColors writes the UIManager keys containing selectionForeground, so
        // setting them to white here replaces the COLOR_35_STANDARD_TEXT value that
        // assignCurrentOSsLookAndFeel wrote just before calling this.
        setAllForegroundTextColors(Color.white);
        // Rewrites each selectionBackground key with COLOR_LIST_SELECTION_HILIGHT, the same value
        // assignCurrentOSsLookAndFeel sets before calling this.
        setAllSelectionBackgroundColors(getColor(COLOR_LIST_SELECTION_HILIGHT));

        //"AWD" alliance branding
        if (getAlliance().equals("AWD"))
        {
            // Overrides change colors in place, so they last only until setupColors builds a new
            // array. The first code sets white wizard text and the SV_WD_LINK_ORANGE link; the
            // background it sets is the one setupColors already uses. Any other alliance keeps the
            // defaults.
            colors[COLOR_REGISTRATION_WIZARD_DIALOG_BACKGROUND] = SV_WINDOWS_DIALOG_GROUP_BOX_BACKGROUND;
            colors[COLOR_REGISTRATION_WIZARD_TEXT] = Color.white;
            colors[COLOR_REGISTRATION_WIZARD_LINK] = SV_WD_LINK_ORANGE;
        }
        //"ASD" alliance branding
        else if (getAlliance().equals("ASD"))
        {
            // The second code uses the RED_BASE constant declared with the other alliance colors
            // as the background, with white text and white links.
            colors[COLOR_REGISTRATION_WIZARD_DIALOG_BACKGROUND] = SV_SANDISK_RED_BASE;
            colors[COLOR_REGISTRATION_WIZARD_TEXT] = Color.white;
            colors[COLOR_REGISTRATION_WIZARD_LINK] = Color.white;
        }
    }

    /**
     * Writes Swing UIManager defaults from the fonts and colors arrays, so it must run after
     * setupFonts and setupColors. UIManager changes reach components created, or whose UI is
     * updated, afterwards; components built earlier keep their old look.
     */
    private static void assignCurrentOSsLookAndFeel()
    {
        //--------------------------------
        // MORE APPEALING BORDERS
        //--------------------------------
        UIManager.put ("SplitPaneDivider.border", BorderFactory.createEmptyBorder());
        // Together with the line before, empty borders remove the outlines around split panes and
        // their dividers.
        UIManager.put ("SplitPane.border", BorderFactory.createEmptyBorder());
        UIManager.put ("TabbedPane.tabsOverlapBorder", new Boolean(true));
        
        //--------------------------------
        // TOOLTIPS
        //--------------------------------
        UIManager.put ("ToolTip.font", fonts[FONT_BUTTON_STANDARD]);
        // Tooltips take the 11-point plain FONT_BUTTON_STANDARD font set just above and a fixed
        // opaque background, since Color(int) always gives full alpha.
        UIManager.put ("ToolTip.background", new Color(0xFFFFE1)); // a good yellow color
        
        //--------------------------------
        // OPTION PANE MESSAGE FONT
        //--------------------------------
        UIManager.put ("OptionPane.font", fonts[FONT_DIALOG_STANDARD]); 
        // Option pane text, messages and buttons all use the 14-point plain FONT_DIALOG_STANDARD
        // font.
        UIManager.put ("OptionPane.messageFont", fonts[FONT_DIALOG_STANDARD]); 
        UIManager.put ("OptionPane.buttonFont", fonts[FONT_DIALOG_STANDARD]); 
        
        //--------------------------------
        // COLOR ITEMS IN OPTION PANES
        //--------------------------------
        UIManager.put ("Panel.background", getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1)); 
        // Panel.background is the default for JPanels in general, not only those inside option
        // panes, so this sets the general panel color to COLOR_DIALOG_BACKGROUND_1.
        UIManager.put ("OptionPane.background", getColor(SVStyle.COLOR_DIALOG_BACKGROUND_1)); 
        
        //--------------------------------
        // MORE EXCITING MENUS 
        //--------------------------------
        UIManager.put("MenuUI", "lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleBasicMenuUI");
        // UIManager maps each UI class ID to a class name; when a menu, menu item or check box
        // menu item is created, Swing loads the named class and calls its static createUI, so
        // these classes must be on the classpath with that method.
        UIManager.put("MenuItemUI", "lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleBasicMenuItemUI");
        UIManager.put("CheckBoxMenuItemUI", "lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVBasicCheckBoxMenuItemUI");

        //Stuff for a better scroll bar treatment
        UIManager.put("ScrollBar.trackForeground", null);
        // Together with the line before, putting null removes the two track keys, because
        // UIDefaults.put treats a null value as removal.
        UIManager.put("ScrollBar.trackHighlightForeground", null);
        // Thumb colors are fixed values here rather than entries of the colors array.
        UIManager.put("ScrollBar.thumb", new Color(153, 153, 204));
        UIManager.put("ScrollBar.thumbShadow", new Color(102, 102, 153));
        UIManager.put("ScrollBar.thumbDarkShadow", new Color(102, 102, 102));
        UIManager.put("ScrollBar.thumbHighlight", new Color(204, 204, 255));

        
        //--------------------------------
        // MENU BAR UI = MAIN MENU BAR 
        //--------------------------------
        UIManager.put("Menu.background", Color.white);
        UIManager.put("MenuBar.background", Color.white);
        // Menu items and check box menu items share COLOR_35_MENUITEM_BACKGROUND, while menus, the
        // menu bar and popup menus use white.
        UIManager.put("MenuItem.background", getColor(SVStyle.COLOR_35_MENUITEM_BACKGROUND));
        UIManager.put("CheckBoxMenuItem.background", getColor(SVStyle.COLOR_35_MENUITEM_BACKGROUND));
        
        //--------------------------------
        // MENU UI 
        //--------------------------------
        UIManager.put("PopupMenu.background", Color.white);
        
        //--------------------------------
        // colors for foregrounds for icons and buttons
        //--------------------------------
        UIManager.put("Menu.foreground", getColor(SVStyle.COLOR_35_MENU_TEXT)); 
        // Menus, the menu bar and menu items use COLOR_35_MENU_TEXT; check box menu items get
        // white text instead. MenuItem.selectionForeground is later overwritten by the
        // selectionForeground loops, so it ends up white.
        UIManager.put("MenuItem.selectionForeground", getColor(SVStyle.COLOR_35_MENU_TEXT));
        UIManager.put("MenuBar.foreground", getColor(SVStyle.COLOR_35_MENU_TEXT)); 
        UIManager.put("MenuItem.foreground", getColor(SVStyle.COLOR_35_MENU_TEXT)); 
        UIManager.put("CheckBoxMenuItem.foreground", Color.white); 
        
        // setupColors fills COLOR_35_MENU_SELECTION_BACKGROUND with SV_DISABLED_GRAY, but the
        // later selectionBackground loops also match this key, so it ends up with
        // COLOR_LIST_SELECTION_HILIGHT.
        UIManager.put("Menu.selectionBackground", getColor(SVStyle.COLOR_35_MENU_SELECTION_BACKGROUND)); 
                
        //--------------------------------
        // Border Around the of the Menu Popup
        //--------------------------------
        UIManager.put("PopupMenu.border", 
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 1, 1, 1, getColor(SVStyle.COLOR_35_POPUPMENU_OUTER_BORDER)),
                BorderFactory.createMatteBorder(2, 2, 2, 2, getColor(SVStyle.COLOR_35_POPUPMENU_INNER_BORDER)))); 
        
        //--------------------------------
        // TEXT FOREGROUND COLORS
        //--------------------------------
        setAllForegroundTextColors(getColor(SVStyle.COLOR_35_STANDARD_TEXT));

        //--------------------------------
        // SELECTION HILIGHT COLOR
        //--------------------------------
        setAllSelectionBackgroundColors(getColor(SVStyle.COLOR_LIST_SELECTION_HILIGHT));
        
        //--------------------------------
        // Check to see if we need to make any branding stylye changes for the various companies
        //--------------------------------
        setBrandingStylesByAlliance();
    }
    //--------------------
    // getters
    //--------------------
    public static String getColorAsHexString(Color color)
    {
        // For an opaque color getRGB puts FF in the top byte, so toHexString gives eight digits
        // and substring(2, 8) keeps the red, green and blue pairs: 77,77,77 gives ff4d4d4d and
        // then 4d4d4d. The digits are lowercase and carry no # prefix.
        return Integer.toHexString(color.getRGB()).substring(2, 8);
        
    }
    //--------------------
    // getters
    //--------------------
    public static String getColorAsHexString(int colorIndex)
    {
        // Same conversion for a COLOR_* index; it needs the colors array from setupColors.
        return Integer.toHexString(getColor(colorIndex).getRGB()).substring(2, 8);
        
    }
    //--------------------
    // getters
    //--------------------
    public static Color getColor(int colorIndex)
    {
        // Returns the shared array entry directly; an index outside the COLOR_* range throws
        // ArrayIndexOutOfBoundsException.
        return colors[colorIndex];
    }
    //--------------------
    // getters
    //--------------------
    public static Color getComplementaryColor(Color colorIn)
    {           
        // Converts to hue, saturation and brightness, each between 0 and 1.
        float[] hsbColors = Color.RGBtoHSB(
            colorIn.getRed(),
            colorIn.getGreen(),
            colorIn.getBlue(),
            null);
            
        // Shifts each component by 0.5 modulo 1 and converts back to an opaque color. Example: hue
        // 0.2 becomes 0.7, and brightness 0.8 becomes 0.3 because 1.3 % 1.0 is 0.3; saturation
        // moves the same way, so a gray with saturation 0 comes back with saturation 0.5.
        Color colorOut = new Color(Color.HSBtoRGB((float)((hsbColors[0] + .5) % 1.0), 
            (float)((hsbColors[1] + .5) % 1.0), 
            (float)((hsbColors[2] + .5) % 1.0)));
            
        return colorOut;
    }

    public static TitledBorder getRoundedTitleBorder(SVStringID id)
    {
        // A one-pixel line border with rounded corners in a fixed color, titled with the UIStrings
        // text for the given id.
        TitledBorder border = BorderFactory.createTitledBorder(new LineBorder(new Color(0x405B91), 1, true),UIStrings.getString(id).toString());
        // The title font is FONT_BUTTON_STANDARD re-created in the current locale's family by
        // getFont(int, Locale), keeping its style and size.
        border.setTitleFont(getFont(SVStyle.FONT_BUTTON_STANDARD, getLocale()));
        border.setTitleColor(getColor(SVStyle.COLOR_35_STANDARD_TEXT));
        return border;
    }

    /**
     * Builds the border through getRoundedTitleBorder and then prefixes four spaces, so the room
     * left depends on the width of a space in the title font.
     */
    public static TitledBorder getRoundedTitleBorderWithImageOffset(SVStringID id)
    {
        //Leaves room for an icon in front of the title.
        String s = "    ";

        TitledBorder roundedTitleBorder = getRoundedTitleBorder(id);
        roundedTitleBorder.setTitle(s + roundedTitleBorder.getTitle());

        return roundedTitleBorder;
    }

    //--------------------
    // setters
    //--------------------
    private static void setAllForegroundTextColors(Color color)
    {
         // Changes only UIManager keys whose text contains selectionForeground, case-sensitively,
         // such as MenuItem.selectionForeground. Keys are turned into strings with toString, since
         // UIDefaults keys need not be Strings.
         Enumeration enumeration = UIManager.getDefaults().keys();
         
         while (enumeration.hasMoreElements())
         {
            String s = enumeration.nextElement().toString();
             if (s.indexOf("selectionForeground") != -1)
                 UIManager.put(s, color);
         }
    }
    //--------------------
    // setters
    //--------------------
    private static void setAllSelectionBackgroundColors(Color color)
    {
         // Same walk over the UIManager defaults, setting each key whose text contains
         // selectionBackground; keys added by earlier UIManager.put calls, such as
         // Menu.selectionBackground, are included.
         Enumeration enumeration = UIManager.getDefaults().keys();
         
         while (enumeration.hasMoreElements())
         {
            String s = enumeration.nextElement().toString();
             if (s.indexOf("selectionBackground") != -1)
                 UIManager.put(s, color);
         }
    }
    //--------------------
    // getters
    //--------------------
    public static String getLocaleResourceExtensionString()
    {
        // Starts with English's language code, so an unlisted language, or Chinese with a country
        // other than the two checked, yields the English extension.
        String localeResourceExtensionString = Locale.ENGLISH.getLanguage(); // normal
        
        if ( getLocale().getLanguage().equals (Locale.ENGLISH.getLanguage()) )
        {
            localeResourceExtensionString = Locale.ENGLISH.getLanguage(); // normal
        }
        else if ( getLocale().getLanguage().equals (Locale.GERMAN.getLanguage()) )
        {
            localeResourceExtensionString = Locale.GERMAN.getLanguage(); // de
        }
        else if ( getLocale().getLanguage().equals (GuiConstants.LOCALE_SPANISH.getLanguage()) )
        {
            localeResourceExtensionString = GuiConstants.LOCALE_SPANISH.getLanguage(); // es
        }
        else if ( getLocale().getLanguage().equals (Locale.FRENCH.getLanguage()) )
        {
            localeResourceExtensionString = Locale.FRENCH.getLanguage(); // fr         
        }
        else if ( getLocale().getLanguage().equals (Locale.ITALIAN.getLanguage()) )
        {
            localeResourceExtensionString = Locale.ITALIAN.getLanguage(); // it         
        }
        else if ( getLocale().getLanguage().equals (Locale.JAPANESE.getLanguage()) )
        {
            localeResourceExtensionString = Locale.JAPANESE.getLanguage(); // ja       
        }
        else if ( getLocale().getLanguage().equals (Locale.KOREAN.getLanguage()) )
        {
            localeResourceExtensionString = Locale.KOREAN.getLanguage(); // ko            
        }
        else if ( getLocale().getLanguage().equals (GuiConstants.LOCALE_DUTCH.getLanguage()) )
        {
            localeResourceExtensionString = GuiConstants.LOCALE_DUTCH.getLanguage();  // nl
        }
        else if ( getLocale().getLanguage().equals (GuiConstants.LOCALE_TURKISH.getLanguage()) )
        {
            localeResourceExtensionString = GuiConstants.LOCALE_TURKISH.getLanguage(); // tr         
        }
        else if ( getLocale().getLanguage().equals (GuiConstants.LOCALE_RUSSIAN.getLanguage()) )
        {
            localeResourceExtensionString = GuiConstants.LOCALE_RUSSIAN.getLanguage(); // ru  
        }        
        else if ( getLocale().getLanguage().equals (GuiConstants.LOCALE_PORTUGESE.getLanguage()) )
        {
            localeResourceExtensionString = GuiConstants.LOCALE_PORTUGESE.getLanguage(); // pt 
        }    
        else if ( getLocale().getLanguage().equals (Locale.CHINESE.getLanguage()) )
        {
            // For Chinese the whole locale string is used rather than just the language, so the
            // country part is kept and lower-cased.
            if (getLocale().getCountry().equals(Locale.TRADITIONAL_CHINESE.getCountry()))
                localeResourceExtensionString = Locale.TRADITIONAL_CHINESE.toString().toLowerCase(); //zh_tw 
            else if (getLocale().getCountry().equals(Locale.SIMPLIFIED_CHINESE.getCountry()))
                localeResourceExtensionString = Locale.SIMPLIFIED_CHINESE.toString().toLowerCase(); //zh_cn
        }        
        
        return localeResourceExtensionString;
    }
    //--------------------
    // getters
    //--------------------
    public static Locale getLocale()
    {
        return locale;
    }
    /**
     * Returns a new Font in the forced locale's family with the stored font's style and size; the
     * fonts array itself is left unchanged.
     */
    public static Font getFont(int fontIndex, Locale forcedLocale)
    {
        Font font = fonts[fontIndex];
        font = getFontWithChangedNameForGivenLocale(font, forcedLocale);
    
        return font;
    }
    //--------------------
    // getters
    //--------------------
    public static Font getFont(int fontIndex)
    {
        // Returns the shared entry of the fonts array; its family is the English fontName whatever
        // the locale.
        return fonts[fontIndex];
    }

    public static Dimension getDimensions(int dimensionIndex)
    {
        // Returns the shared mutable Dimension from the array, not a copy, so changing its width
        // or height changes it for every caller.
        return dimensions[dimensionIndex];
    }

    public static Image getApplicationIcon()
    {
        // Delegates to ImageUtilities for the icon stored under IMAGE_ICON_APPLICATION and returns
        // its AWT Image.
        return ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_APPLICATION).getImage();
    }

    /**
     * Prints each key and value of the current UIManager defaults, one per line, which lists the
     * key names that the selectionForeground and selectionBackground loops can match.
     */
    public static void main(String[] args)
    {
        Hashtable defaults = UIManager.getDefaults();
        Enumeration enumeration = defaults.keys();
        
        while (enumeration.hasMoreElements())
        {
            String s = enumeration.nextElement().toString();
            Object o = defaults.get(s);
            System.out.println(s + " = " + o);
        }       

        String[] ignoreThis =
            GraphicsEnvironment.getLocalGraphicsEnvironment().
                getAvailableFontFamilyNames();

        for(int i = 0; i < ignoreThis.length; ++i)
        {
        }



    }
}
