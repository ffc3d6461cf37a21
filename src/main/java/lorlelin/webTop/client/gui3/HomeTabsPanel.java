/*
 * Builds the home frame's tab area: a JTabbedPane with four panels (things to do, my stuff, their
 * stuff, sharing) placed in a JLayeredPane, with a translucent shade panel on the palette layer
 * above it. The constructor creates each panel with this object as its argument and adds them in
 * the order the TAB_ constants expect. It then registers itself as the pane's change listener, so
 * each later selection change is saved to user preferences and the tab backgrounds are recolored.
 * Online state, updates and close are passed on to the my stuff, their stuff and sharing panels,
 * but not to the things-to-do panel.
 */
package lorlelin.webTop.client.gui3;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import lorlelin.webTop.client.gui3.e.SharingTab;
import lorlelin.webTop.client.gui3.g.TheirStuffPanel;
import lorlelin.webTop.client.gui3.h.ThingsToDoPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScreenShadeV3;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svTabbedPane.SVTabbedPaneUI;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;

/** Tabs in the home frame: things to do, my stuff, their stuff and sharing,
       with a translucent cover panel layered above them.
      */

public class HomeTabsPanel extends JLayeredPane implements ChangeListener
    {
    /**
     * Starting value of the result in getIndexOf; for a panel that is not found, that method
     * returns this value minus the number of non-panel components it counted, so the result can be
     * below -1.
     */
    public static final int TAB_NOT_FOUND = -1;

    /**
     * These are tab positions inside the tabbed pane, and they hold only because the constructor
     * calls addTab in this same order. getTab, setSelectedTab and the setEnabledAt calls in
     * showTranslucentCoverPanel all depend on it, so reordering the addTab calls would break them.
     */
    public static final int TAB_THINGS_TO_DO = 0;
    public static final int TAB_MY_STUFF = 1;
    public static final int TAB_THEIR_STUFF = 2;
    public static final int TAB_SHARING = 3;

    /**
     * Bounds of the valid tab constants, 0 to 3 inclusive.
     */
    public static final int TAB_FIRST = TAB_THINGS_TO_DO;
    public static final int TAB_LAST = TAB_SHARING;

    /**
     * The tabbed pane and the four panels are created once in the constructor and then reused;
     * every getter hands out these same instances.
     */
    private JTabbedPane tabbedPane;
    private ThingsToDoPanel thingsToDoTab;
    private lorlelin.webTop.client.gui3.a.MyStuffPanel myStuffTab;
    private TheirStuffPanel theirStuffTab;
    private SharingTab sharingTab;





        //Layout
    private GridBagLayout mainPanelLayout;


        //resizability stuff

    private int minimumWidth;
    /**
     * Set from the constructor arguments and returned by getMinimumSize on each call.
     */
    private int minimumHeight;

    public static final int maxPreferredHeight = 500;


        //Add a translucent cover panel to make us go pale
    private SVScreenShadeV3 translucentCoverPanel;



    /**
     * initialize()
     *      1. Variables
     *      2. Layout and border
     *      3. Tabbed pane with the four tabs
     *      4. Translucent cover panel
     *
     * @brief Constructor. Everything is initialized here.
     */

    public HomeTabsPanel(
                     final int minimumWidthIn,
                     final int minimumHeightIn)
        {
            //1. Variables


            //2. Layout

        setLayout(new GridBagLayout());
        // The layout is kept in a field so that constraints can be set on both children after they
        // are added.
        mainPanelLayout = (GridBagLayout) (this.getLayout());

        setBorder(null);

        // Opaque, so the background color set later is actually painted behind the pane.
        setOpaque(true);


            //resizability stuff

        minimumWidth  = minimumWidthIn;
        minimumHeight = minimumHeightIn;

            //Make a tabbed pane

            tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT)
                { //Always use our own tab UI
                // Swing calls updateUI while the JTabbedPane is being built and again when the
                // look and feel changes. Installing a new SVTabbedPaneUI each time keeps the
                // custom tab drawing after such a switch.
                public void updateUI()
                    {
                    super.updateUI();
                    SVTabbedPaneUI svTabbedPaneUI = new SVTabbedPaneUI(this);
                    svTabbedPaneUI.setTabLook(0);
                    setUI(svTabbedPaneUI);
                    }
                };
            tabbedPane.setFont(SVStyle.getFont(SVStyle.FONT_MN35_TAB_STANDARD));
            tabbedPane.setForeground(SVStyle.getColor(SVStyle.COLOR_35_TAB_UNSELECTED_TEXT));

                //3a. Things to do tab

            thingsToDoTab = new ThingsToDoPanel(this);

                                //Make the tab panel
            myStuffTab =
                new lorlelin.webTop.client.gui3.a.MyStuffPanel(this);

            theirStuffTab = new TheirStuffPanel(this);

                //Make the tab panel
            sharingTab =
                new SharingTab(this);




                 //Make titles and and tabtips in appropriate language/localization

            String thingsToDoTitle =
                SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_THINGS_TO_DO_TITLE).toString() + "  ", true, false, SVStyle.FONT_HOMEPAGE_TAB);
            // Each title gets two trailing spaces and is passed the homepage tab font. Each tip
            // uses the three-argument form, which takes no font.
            String thingsToDoTip =
                SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_THINGS_TO_DO_ALT).toString(), true, false);


            String myStuffTitle =
                SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_MY_STUFF_TITLE).toString() + "  ", true, false, SVStyle.FONT_HOMEPAGE_TAB);
            String myStuffTip =
                SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_MY_STUFF_ALT).toString(), true, false);

            String theirStuffTitle =
                SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_THEIR_STUFF_TITLE).toString() + "  ", true, false, SVStyle.FONT_HOMEPAGE_TAB);
            String theirStuffTip =
                SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_THEIR_STUFF_ALT).toString(), true, false);

            String sharingTitle =
                SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_SHARING_TITLE).toString() + "  ", true, false, SVStyle.FONT_HOMEPAGE_TAB);
            String sharingTip =
                SVStyle.internationalizeText(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TAB_SHARING_ALT).toString(), true, false);


            // The icons start as null, and both branches below assign all four of them.
            ImageIcon thingsToDoIcon = null;
            ImageIcon myStuffIcon = null;
            ImageIcon theirStuffIcon = null;
            ImageIcon sharingIcon = null;


                //Blanks in applet, full in stand alone
            if(lorlelin.webTop.client.apps.AppRegistry.isApplet())
                {
                // When running as an applet, all four tabs get the same small blank icon;
                // otherwise each tab gets its own medium icon.
                thingsToDoIcon =
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BLANK_SMALL);
                myStuffIcon =
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BLANK_SMALL);
                theirStuffIcon =
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BLANK_SMALL);
                sharingIcon =
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BLANK_SMALL);
                }
             else
                {
                thingsToDoIcon =
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_TAB_THINGS_TO_DO_MEDIUM);
                myStuffIcon =
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_TAB_MY_STUFF_MEDIUM);
                theirStuffIcon =
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_TAB_THEIR_STUFF_MEDIUM);
                sharingIcon =
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_TAB_SHARING_MEDIUM);
                }



            // The order of these four addTab calls gives the indices 0 to 3, matching
            // TAB_THINGS_TO_DO through TAB_SHARING.
            tabbedPane.addTab(thingsToDoTitle,
                                    thingsToDoIcon,
                                    thingsToDoTab,
                                    thingsToDoTip);


            tabbedPane.addTab(myStuffTitle,
                                    myStuffIcon,
                                    myStuffTab,
                                    myStuffTip);


            tabbedPane.addTab(theirStuffTitle,
                                              theirStuffIcon,
                                              theirStuffTab,
                                              theirStuffTip);

            tabbedPane.addTab(sharingTitle,
                                              sharingIcon,
                                              sharingTab,
                                              sharingTip);



            // Not opaque, so the layered pane's own background shows through around the tabs.
            tabbedPane.setOpaque(false);

                    //I want to be able to color the tabs individually

            for(int i = 0; i < tabbedPane.getTabCount(); i++)
                tabbedPane.setBackgroundAt(i, SVStyle.getColor(SVStyle.COLOR_TABS_PANEL_TAB_NOT_SELECTED));

            // JTabbedPane selects the first tab when it is added, so getSelectedIndex returns 0
            // here and the things-to-do tab starts with the selected color. After that,
            // stateChanged takes over the coloring.
            tabbedPane.setBackgroundAt(tabbedPane.getSelectedIndex(), SVStyle.getColor(SVStyle.COLOR_TABS_PANEL_TAB_SELECTED));

            tabbedPane.setFont(SVStyle.getFont(SVStyle.FONT_HOMEPAGE_TAB));

                //Create the translucent panel

            translucentCoverPanel = new SVScreenShadeV3();

            // Both children are added at index 0; the layer assignment on the next step decides
            // which one paints on top.
            add(tabbedPane, 0);
            add(translucentCoverPanel, 0);


            // PALETTE_LAYER sits above the default layer that holds the tabbed pane, so the shade
            // panel paints over the tabs.
            setLayer(translucentCoverPanel, PALETTE_LAYER.intValue());


            setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);





            // Both children use grid cell 0,0 with BOTH fill and equal weights, so the shade
            // covers the same area as the tabbed pane. The pane gets 1-pixel insets, and the shade
            // gets no insets argument.
            mainPanelLayout.setConstraints(tabbedPane,
                                           new SVGridBagConstraints(0,  0,
                                                                        1, 1,
                                                                        100, 100,
                                                                        new Insets(1, 1, 1, 1),
                                                                        java.awt.GridBagConstraints.CENTER,
                                                                        java.awt.GridBagConstraints.BOTH));


            mainPanelLayout.setConstraints(translucentCoverPanel,
                                                new SVGridBagConstraints(0,  0,
                                                1, 1,
                                                100, 100,
                                                null,
                                                java.awt.GridBagConstraints.CENTER,
                                                java.awt.GridBagConstraints.BOTH));


                //Finish up



            setMinimumSize(new Dimension(minimumWidth, minimumHeight));


            // The listener is registered after all tabs are added, so the automatic first
            // selection during construction never reaches stateChanged and does not write a
            // preference.
            tabbedPane.addChangeListener(this);
        }


        //Negative insets let the tabs intrude on the borders
    public Insets getInsets() {return new Insets(1,-7,-4,-5);}

        //Wide if we have to
    public Dimension getPreferredSize()
        {
        // Only the width is raised; the height is left as the layout reports it. For example, a
        // layout width of 500 becomes 650, while 800 stays 800.
        final int minimumPreferredSize = 650;

        Dimension pref = super.getPreferredSize();

        if (pref.width < minimumPreferredSize)
            pref.width = minimumPreferredSize;

        return(pref);
        }





    /**
     * Only the my stuff, their stuff and sharing panels are told about online state; the
     * things-to-do panel is not.
     */
    public void setOnline(boolean online)
        {
        myStuffTab.setOnline(online);
        theirStuffTab.setOnline(online);
        sharingTab.setOnline(online);
        }



        //Show or hide the translucent panel

     public void showTranslucentCoverPanel(final boolean show)
        {
                 // The tabs are addressed by their TAB_ positions. Showing fades the shade in and
                 // disables the first three tabs, while the sharing tab stays enabled. Hiding
                 // removes the shade at once, without a fade, and enables those same three tabs
                 // again.
                 if(show)
                    { //Show it

                    translucentCoverPanel.fadeIn();
                    tabbedPane.setEnabledAt(TAB_THINGS_TO_DO, false);
                    tabbedPane.setEnabledAt(TAB_MY_STUFF, false);
                    tabbedPane.setEnabledAt(TAB_THEIR_STUFF, false);
                    }
                else
                    { //Hide it
                    translucentCoverPanel.instantOut();
                    tabbedPane.setEnabledAt(TAB_THINGS_TO_DO, true);
                    tabbedPane.setEnabledAt(TAB_MY_STUFF, true);
                    tabbedPane.setEnabledAt(TAB_THEIR_STUFF, true);
                    }
            }



    /**
     * Closes the my stuff, their stuff and sharing panels; the things-to-do panel has no close
     * call here.
     */
    public void close()
        {
        myStuffTab.close();
        theirStuffTab.close();
        sharingTab.close();
        }


    public ThingsToDoPanel getThingsToDoTab()
        {
        return(thingsToDoTab);
        }


    public SharingTab getSharingTab()
        {
        return(sharingTab);
        }

    public lorlelin.webTop.client.gui3.a.MyStuffPanel getMyStuffTab()
        {
        return(myStuffTab);
        }


    public TheirStuffPanel getTheirStuffTab()
        {
        return(theirStuffTab);
        }

    /**
     * Empty body, so calling this has no effect.
     */
    public void flashNotesTabIcon()
        {
        }


        /*
         *
         *  Stuff for moving to specific tabs
         *
         */

    public void setSelectedTab(final int whichTab)
        {
        // Values outside 0 to 3 are ignored: nothing is selected and no preference is written.
        if(whichTab >= 0 && whichTab <= 3)
            {
            // Inside the checked range, getTab returns one of the four panels, never null.
            JPanel tabToSelect = getTab(whichTab);

            //If the tab isn't in the tabbed pane we get an IllegalArgumentException, in which case select my stuff.
            try
                { tabbedPane.setSelectedComponent(tabToSelect); }
            catch(IllegalArgumentException iae)
                {
                // setSelectedComponent throws IllegalArgumentException when the panel is not in
                // the pane. In that case the my stuff panel is selected instead, but the
                // preference below still records the requested whichTab.
                tabToSelect = getTab(TAB_MY_STUFF);
                tabbedPane.setSelectedComponent(tabToSelect);
                }

            // A real change of selection also fires stateChanged, which saves the chosen panel's
            // constant. The explicit write below then stores whichTab again, and it is the only
            // write when the tab was already selected.
            tabToSelect.requestFocus();

                //Make the static tab preferecne = whichTab

            UserPreferences.getUserPreferencesSingleton().setInt(UserPreferences.NAME_HOME_FRAME_CURRENT_TAB, whichTab, true);
            }
        }


    /**
     * Maps a TAB_ constant to its panel. Any other value falls through the switch and returns
     * null.
     */
    public JPanel getTab(final int whichTab)
        {
        JPanel tab = null;
        switch(whichTab) {
            case TAB_THINGS_TO_DO:
                tab = thingsToDoTab;
                break;
            case TAB_MY_STUFF:
                tab = myStuffTab;
                break;
            case TAB_THEIR_STUFF:
                tab = theirStuffTab;
                break;
            case TAB_SHARING:
                tab = sharingTab;
                break;
            } // end switch

         return tab;
         }

    /**
     * @brief Returns the index of the tab specified by tab
     * @param tab
     * @return Integer index of specified tab, or a negative value if it isn't found
     */

        //Components of the tabbed pane that aren't panels are not counted

    public int getIndexOf(final JPanel tab)
        {
        // The result is the component's position minus the number of non-JPanel components in the
        // pane. That count includes non-panels after the match, not just those before it. For
        // example, with components [panelA, label, panelC], looking up panelC gives 2 - 1 = 1. If
        // the panel is absent, the result is -1 minus that count, such as -2 here.
        int index = TAB_NOT_FOUND;

        int modifier = 0;

        Component tabs[] = tabbedPane.getComponents();

            //If we find the component to the index as expected, if not
            //increment modifier (number of non tabs seen)
        for(int i = 0; i < tabs.length; i++)
            if (tabs[i] == tab)
                index = i;
            else if(!(tabs[i] instanceof JPanel))
                modifier++;

        return(index - modifier);
        }






    /**
     * Reacts only to events from this tabbed pane. It stores the selected panel as the current
     * home tab, then recolors every tab.
     */
    public void stateChanged(ChangeEvent e)
        {
        if (e.getSource() == tabbedPane)
            {
            JTabbedPane cast = (JTabbedPane) e.getSource();


            // The preference chain below matches on panel identity rather than on selectedIndex. A
            // selected component that is none of the four panels writes nothing. If no tab is
            // selected the index is -1, and the loop gives every tab the unselected color.
            int selectedIndex = cast.getSelectedIndex();


            //Store in the static preferences that the open tab is the selected one

            if(cast.getSelectedComponent() == thingsToDoTab)
                UserPreferences.getUserPreferencesSingleton().setInt(UserPreferences.NAME_HOME_FRAME_CURRENT_TAB, TAB_THINGS_TO_DO, true);
            else if(cast.getSelectedComponent() == myStuffTab)
                UserPreferences.getUserPreferencesSingleton().setInt(UserPreferences.NAME_HOME_FRAME_CURRENT_TAB, TAB_MY_STUFF, true);
            else if(cast.getSelectedComponent() == theirStuffTab)
                UserPreferences.getUserPreferencesSingleton().setInt(UserPreferences.NAME_HOME_FRAME_CURRENT_TAB, TAB_THEIR_STUFF, true);
            else if(cast.getSelectedComponent() == sharingTab)
                UserPreferences.getUserPreferencesSingleton().setInt(UserPreferences.NAME_HOME_FRAME_CURRENT_TAB, TAB_SHARING, true);


            // Only the background color differs between the selected tab and the others; the
            // foreground is set to black in both branches.
            int tabCount = cast.getTabCount();
            for (int i = 0; i < tabCount; i++)
                {
                if (i == selectedIndex)
                    {

                    tabbedPane.setBackgroundAt(i, SVStyle.getColor(SVStyle.COLOR_TABS_PANEL_TAB_SELECTED));
                    tabbedPane.setForegroundAt(i, Color.black);

                    }
                else
                    {
                    tabbedPane.setBackgroundAt(i, SVStyle.getColor(SVStyle.COLOR_TABS_PANEL_TAB_NOT_SELECTED));
                    tabbedPane.setForegroundAt(i, Color.black);
                    }
                }
            }
        }


    /**
     * Returns a new Dimension built from the constructor arguments on each call.
     */
    public Dimension getMinimumSize()
        {
        return(new Dimension(minimumWidth, minimumHeight));
        }

    /**
     * Refreshes the my stuff, their stuff and sharing panels; the things-to-do panel is not
     * refreshed here.
     */
    public void updateAllTabs()
        {
        myStuffTab.updateTab();
        theirStuffTab.updateTab();
        sharingTab.updateTab();
        }

    }
