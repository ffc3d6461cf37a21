/*
 * Default desktop App: init puts WebtopProperties into PropertyInterfaceHolder, registers a new
 * DefaultApp with AppRegistry, then loads styles, strings, URLs and the image loader. Its property
 * getters read WebtopProperties on each call and fall back to a fixed value when that is null. The
 * desktop actions launch Windows commands through Runtime.exec and only print failures. It
 * implements App but not UserApp, so AppRegistry.getTheAppUser returns null while it is
 * registered.
 */
package lorlelin.webTop.client.apps;

import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.gui3.TXHomeFrame;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.device.disksharing.DiskNameTracker;

public class DefaultApp implements App
{

    /**
     * Registers this instance before loading resources, so AppRegistry queries made during setup
     * find an App.
     */
    public static void init()
	{
        // Setup the default properties class
        lorlelin.webTop.client.WebtopProperties theGProperties =  lorlelin.webTop.client.WebtopProperties.getWebtopProperties();
        PropertyInterfaceHolder.setPropertyInterface(theGProperties);

        // Setup the main class
        DefaultApp theTopLevelClass = new DefaultApp();
        AppRegistry.setTopLevelClass(theTopLevelClass);
        
        setupResources();
    }
    
    
    
    public static void setupResources()
    {
        SVStyle.setupStyle();
        UIStrings.setupStringTable();
        URLManager.setupURLs();
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.setupImageLoader();
    }

    /**
     * Loads resources again, then obtains the home frame singleton and refreshes what it displays.
     */
    public void startUI()
    {
        setupResources();

        TXHomeFrame theFrame = TXHomeFrame.getTXHomeFrameSingleton();

        theFrame.updateDisplayedInfo();
    }

    /**
     * Discards the current home frame singleton before running startUI again.
     */
    public void restartUI()
    {
        TXHomeFrame.destroyTXHomeFrameSingleton();
        startUI();
    }

    /**
     * Returns "" when properties are unavailable, as the App contract asks.
     */
    public String getSecurityServerURL()
    {
        lorlelin.webTop.client.WebtopProperties theGProperties =  lorlelin.webTop.client.WebtopProperties.getWebtopProperties();
        if (theGProperties == null)
        {
            return "";
        }
        return theGProperties.getSecurityServerURL();
    }

    public String getMarketingURL()
    {
        lorlelin.webTop.client.WebtopProperties theGProperties =  lorlelin.webTop.client.WebtopProperties.getWebtopProperties();
        if (theGProperties == null)
        {
            return "";
        }
        return theGProperties.getMarketingUrl("");
    }

    /**
     * "A1" is both the fallback when properties are missing and the default passed to getAlliance;
     * AppRegistry.getAlliance caches the result.
     */
    public String getInitialAlliance()
    {
        lorlelin.webTop.client.WebtopProperties theGProperties =  lorlelin.webTop.client.WebtopProperties.getWebtopProperties();
        if (theGProperties == null)
        {
            return "A1";
        }
        return theGProperties.getAlliance("A1");
    }

    public Frame getTopLevelFrame()
    {
        return TXHomeFrame.getTXHomeFrameSingleton();
    }

    /**
     * @see lorlelin.webTop.client.apps.App#getApplicationType()
     */
    public int getApplicationType()
    {
        // Makes AppRegistry.isApplication return true for this App.
        return AppRegistry.APPLICATION_TYPE_APPLICATION;
    }

    /**
     * @see lorlelin.webTop.client.apps.App#isExitPending()
     */
    public boolean isExitPending()
    {
        return false;
    }

    /**
     * Returns the same singleton as getTopLevelFrame, typed as Window.
     */
    public Window getTopLevelWindow()
    {
        return TXHomeFrame.getTXHomeFrameSingleton();
    }

    public void saveUserMessage(int paramUserMessageID, int version, lorlelin.service.b.Message message)
    {
    }

    public void openURL(String URL, boolean moveBrowserToTop)
    {
        String theScheme;
        try {
            theScheme = new URI(URL).getScheme();
        } catch (URISyntaxException use) {
            use.printStackTrace();
            return;
        }
        if (theScheme == null
                || !(theScheme.equalsIgnoreCase("http") || theScheme.equalsIgnoreCase("https")))
        {
            System.out.println("Unsupported URL: " + URL);
            return;
        }
        String[] theCommand;
        if (moveBrowserToTop)
        {
            theCommand = new String[] { "rundll32", "SHELL32.DLL,ShellExec_RunDLL", URL, "TOP" };
        }
        else
        {
            theCommand = new String[] { "rundll32", "SHELL32.DLL,ShellExec_RunDLL", URL };
        }
        try {
            Runtime.getRuntime().exec(theCommand);
        } catch (IOException ioe)  {
            ioe.printStackTrace();
        }
    }

    public void openHelp()
    {
        // The single command string is split on whitespace by Runtime.exec; "TOP" is always
        // appended and the scheme is not checked.
        String theURLStr = URLManager.getURL("URL_HELP");
        String theCommand = "rundll32 SHELL32.DLL,ShellExec_RunDLL " + theURLStr + " TOP";
        try {
            Runtime.getRuntime().exec(theCommand);
        } catch (IOException ioe)  {
            ioe.printStackTrace();
        }
    }

    public void doLogout()
    {
    }

    /**
     * Picks a drive through getFirstSuccessfullyMountedDrive('C'); with drive D and doExplore true
     * the command is "explorer /E, /SELECT, D:", and with doExplore false it uses "/N,".
     */
    public void openMyComputer(boolean doExplore) {

        DiskNameTracker theTracker = DiskNameTracker.getDiskNameTracker();
        char letter = theTracker.getFirstSuccessfullyMountedDrive('C');

        String strDrivePath = "" + letter + ":";

        String explorerParam = doExplore ? "/E," : "/N,";

        String cmdExec		 = "explorer " + explorerParam + " /SELECT, "
                + strDrivePath;


        try
        {
            Runtime.getRuntime().exec(cmdExec);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * -1 marks "not yet recorded"; the first getFirstConnectionTime call stores the current time
     * and later calls return that same value.
     */
    private long firstConnectionTime = -1L;
    public long getFirstConnectionTime()
    {
        if (firstConnectionTime == -1L)
        {
            firstConnectionTime = System.currentTimeMillis();
        }
        return firstConnectionTime;
    }

}
