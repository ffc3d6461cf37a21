package lorlelin.webTop.client.gui3;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JFrame;
import javax.swing.JPanel;

import lorlelin.webTop.client.apps.portable.PortableApp;
import lorlelin.webTop.client.apps.portable.PortableLauncher;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHyperlink;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleComboBox;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

/**
 * The frame that is displayed prior to installation of a USB application.
 * The user may elect to install then, or defer the install
 * to a subsequent time via a scheduled reminder.
 **/
public class USBInstallerFrame 
    extends JFrame
    implements ActionListener, WindowListener {

    private SVRoundedGradientImagePanel mainPanel;
    private GridBagLayout               mainPanelLayout;

    private SVStyleButton installButton;
    private SVHyperlink learnMoreLink;
    private SVStyleComboBox reminderCombo;


    /**
     * This function should never be used in production code.
     * It exists so that the window can be set up sensibly while
     * testing.
     **/
    private static void doInitializationForTesting() {
	lorlelin.webTop.client.apps.DefaultApp.init();
	SVStyle.setupStyle();
	UIStrings.setupStringTable();
	ImageUtilities.setupImageLoader();
	URLManager.setupURLs();
    }//doInitializationForTesting




    /**
     * Create an empty {@code USBInstallerFrame}.
     **/
    public USBInstallerFrame() {
	// pack() and centering come after setupMainPanel, because the frame is sized from its content.
	// As the default button, installButton is triggered by Enter.
	super();
	setTitle( UIStrings.getString(UIStrings.STRING_USB_INSTALLER_FRAME_TITLE).toString());
	setIconImage(SVStyle.getApplicationIcon());
	addWindowListener(this);
	setupMainPanel();
	getRootPane().setDefaultButton(installButton);
	pack();
	ComponentStyles.centerFrame(this);
	setResizable(false);
	show();

	// Focus is requested after show(), because a component can only take focus once its window is
	// displayed.
	installButton.requestFocusInWindow();
	installButton.requestFocus();
    }//constructor




    /**
     * Define the main panel for this window.
     **/
    private void setupMainPanel() {
	mainPanelLayout = new GridBagLayout();
	mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout, 20);
	
	// The APUSB alliance gets its own backdrop image; any other value gets the default one.
	if ( SVStyle.getAlliance().equals("APUSB") ) {
	    mainPanel.setWatermark(ImageUtilities.IMAGE_PICTURE_USB_INSTALLER_BACKDROP_PHILIPS, 8);
	} else {
	    mainPanel.setWatermark(ImageUtilities.IMAGE_PICTURE_USB_INSTALLER_BACKDROP, 8);
	}
	mainPanel.setOpaque(false);

	learnMoreLink = 
	           new SVHyperlink(new SVNonConstantString(UIStrings.STRING_USB_INSTALLER_FRAME_LEARN_MORE),
			           new SVNonConstantString(URLManager.getURL("URL_PRIRITIA_USB_INSTALL_LEARN_MORE")),
			           mainPanel);

	SVStyleLabel blurb = new SVStyleLabel(UIStrings.STRING_USB_INSTALLER_FRAME_BLURB,
					      SVStyle.FONT_BLURB_STANDARD);        


	// Rows in mainPanel are: blurb 1, install panel 2, learn-more link 3, reminder panel 4. No
	// component uses row 0.
	mainPanel.add(learnMoreLink);
	mainPanel.add(blurb);

	mainPanelLayout.setConstraints(learnMoreLink,
				       new GridBagConstraints(0, 
							      3, 
							      1, 
							      1, 
							      0, 
							      0, 
							      GridBagConstraints.NORTHWEST, 
							      GridBagConstraints.NONE,
							      new Insets(0, 10, 0, 0), 
							      0, 
							      0));

	mainPanelLayout.setConstraints(blurb,
				       new GridBagConstraints(0, 
							      1, 
							      1, 
							      1, 
							      0, 
							      0, 
							      GridBagConstraints.NORTHWEST, 
							      GridBagConstraints.HORIZONTAL,
							      new Insets(85, 10, 10, 10), 
							      0, 
							      0));
 
	setupInstallPanel();
	setupReminderCombo();

	setContentPane(mainPanel);
    }//setupMainPanel






    /**
     * Create the combo box that the user may use to delay
     * the installation until a more convenient time.
     **/
    private void setupReminderCombo() {
	FlowLayout reminderPanelLayout = 
	   new FlowLayout(FlowLayout.LEFT, 5, 0);
	JPanel reminderPanel =
	   new JPanel(reminderPanelLayout);

	// Item order is the index setReminder switches on: 0 next hour, 1 tomorrow, 2 never.
	// Reordering these strings changes what each choice schedules.
	String items[] = { UIStrings.getString(UIStrings.STRING_USB_INSTALLER_FRAME_REMINDER_0).toString(),
		           UIStrings.getString(UIStrings.STRING_USB_INSTALLER_FRAME_REMINDER_1).toString(),
		           UIStrings.getString(UIStrings.STRING_USB_INSTALLER_FRAME_REMINDER_2).toString()
	};

	SVStyleLabel reminderLabel = 
	    new SVStyleLabel(UIStrings.STRING_USB_INSTALLER_FRAME_REMINDER_LABEL,
		 	     SVStyle.FONT_BUTTON_SMALL);
	    

	reminderCombo = new SVStyleComboBox(items, SVStyle.FONT_BUTTON_SMALL);
	// actionPerformed ignores combo events; the selection is read only when the window is closing.
	reminderCombo.addActionListener(this);

	reminderPanel.add(reminderLabel);
	reminderPanel.add(reminderCombo);

	mainPanel.add(reminderPanel);
	mainPanelLayout.setConstraints(reminderPanel,
				       new GridBagConstraints(0, 
							      4, 
							      1, 
							      1, 
							      0, 
							      0, 
							      GridBagConstraints.SOUTHWEST, 
							      GridBagConstraints.NONE,
							      new Insets(0, 10, 10, 0), 
							      0, 
							      0));
    }//setupReminderCombo




    /** 
     * Define the display panel that offers the user a button to
     * perform the installation.
     **/
    private void setupInstallPanel() {
	GridBagLayout installPanelLayout =
	   new GridBagLayout();

	JPanel installPanel =
	   new JPanel(installPanelLayout);
	installPanel.setOpaque(false);

	SVStyleLabel installBlurb =
	   new SVStyleLabel(UIStrings.STRING_USB_INSTALLER_FRAME_INSTALL_BLURB,
		 	    SVStyle.FONT_BUTTON_BOLD,
		 	    2);
	    

	installButton = 
	   new SVStyleButton(UIStrings.STRING_USB_INSTALLER_FRAME_INSTALL_BUTTON,
		 	     SVStyle.FONT_BLURB_STANDARD,
		 	     ImageUtilities.IMAGE_ICON_BUTTON_NEXT_SMALL);
	installButton.addActionListener(this);
	
	installPanel.add(installBlurb);
	installPanel.add(installButton);

	installPanelLayout.setConstraints(installBlurb,
					  new GridBagConstraints(0, 
							         0, 
							         1, 
							         1, 
							         100, 
							         0, 
							         GridBagConstraints.NORTHWEST, 
							         GridBagConstraints.NONE,
							         new Insets(5, 5, 0, 5), 
							         0, 
							         0));

	installPanelLayout.setConstraints(installButton,
					  new GridBagConstraints(0, 
							         1, 
							         1, 
							         1, 
							         100, 
							         0, 
							         GridBagConstraints.EAST, 
							         GridBagConstraints.NONE,
							         new Insets(15, 0, 0, 5), 
							         0, 
							         0));

	mainPanel.add(installPanel);
	mainPanelLayout.setConstraints(installPanel,
				       new GridBagConstraints(0, 
							      2, 
							      1, 
							      1, 
							      0, 
							      0, 
							      GridBagConstraints.NORTHWEST, 
							      GridBagConstraints.HORIZONTAL,
							      new Insets(0, 10, 0, 10), 
							      0, 
							      0));
    }//setupInstallPanel





    /**
     * Take action when the user has indicated that they want to
     * run the installation.
     **/
    public void actionPerformed(ActionEvent event) {
	// Installing closes through doClose, which disposes without firing windowClosing, so no
	// reminder is scheduled.
	if ( event.getSource() == installButton ) {

	    PortableLauncher.startInstallerOnSeparateThread();

	    doClose();
	}//if -- the user wants to install
    }//actionPerformed




    /**
     * Set a reminder to notify the user that they can choose to
     * install now, if they so desire.
     * We use a task scheduled in the operating system to
     * run {@code Launcher.exe}.
     *
     * @param which The user's desired reminder delay, according to
     * the combo box ordering.
     **/
    private void setReminder(int which) {
	String startTime = "";
	String startDate = "";
	String executable = PortableLauncher.workingDirectory + File.separatorChar + "Launcher.exe";

	GregorianCalendar calendar = new GregorianCalendar();

	// Any index other than 0, 1 or 2, including -1 when nothing is selected, leaves the calendar
	// at the current time. Adding an hour rolls the date: 23:30 on the 31st becomes 00:30 on the
	// 1st.
	switch ( which ) {
	case 0:
	    //next hour
	    calendar.add(GregorianCalendar.HOUR, 1);
	    break;
	case 1:
	    //tomorrow
	    calendar.add(GregorianCalendar.DAY_OF_MONTH, 1);
	    break;
	case 2:
	    //never
	    return;
	}//switch

	Date date = calendar.getTime();
	// Example: 14:30:00 on the 6th gives "at 14:30:00 /interactive /next:06 <dir>\Launcher.exe".
	// Only the day of the month is passed, not the month or year.
	SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
	startTime = formatter.format(date);
	formatter = new SimpleDateFormat("dd");
	startDate = formatter.format(date);

	String[] taskCommand = { "at", startTime, "/interactive", "/next:" + startDate, executable };

	try { 
	    Process process = Runtime.getRuntime().exec(taskCommand);

	    InputStream inputStream = process.getInputStream();
	    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		
	    String resultString = bufferedReader.readLine();
	    if ( resultString == null ) {
		return;
	    }//if

	    // the new task's ID is the last word of the first output line
	    int lastSpace = resultString.lastIndexOf(' ');
	    String idString = resultString.substring(lastSpace + 1);

	    // The new task is scheduled first and older IDs below it are removed afterwards, so only
	    // the newest Launcher.exe reminder is left.
	    int id = Integer.parseInt(idString);

	    killAllOfOurScheduledTasksUpToButNotIncluding(id);

	} catch (IOException ioe ) {
	    // A failed launch or read is only logged, and the window still closes.
	    ioe.printStackTrace();
	} catch (NumberFormatException nfe ) {
	    nfe.printStackTrace();
	}//try
    }//setReminder






    /**
     * Remove those of our scheduled tasks whose IDs run from 1
     * up to (but not including) the task ID provided.
     **/
    private void killAllOfOurScheduledTasksUpToButNotIncluding(int lastScheduledTask) {
	// One at query runs per ID, so the number of processes started grows with the new task's ID. A
	// new task with ID 1 runs no queries.
	for (int taskID = 1; taskID < lastScheduledTask; taskID++) {
	    killScheduledTask(Integer.toString(taskID));
	}//for
    }//killAllOfOurScheduledTasksUpToButNotIncluding






    /**
     * Determine if the scheduled task with the given ID
     * was generated by us, i.e. its command ends with
     * {@code Launcher.exe}.
     * If so, then delete it.
     * This routine is written for the Windows {@code at} command.
     **/
    private void killScheduledTask(String taskID) {
	String queryCommand = "at " + taskID;
	String killCommand = queryCommand + " /delete";

	try {
	    Process process = Runtime.getRuntime().exec(queryCommand);

	    // Only tasks whose listing ends with Launcher.exe are deleted; other scheduled tasks stay.
	    boolean taskBelongsToUs = doesTaskCommandEndWithLauncher(process);

	    if ( taskBelongsToUs ) {
		// The delete command's output is never read.
		Runtime.getRuntime().exec(killCommand);
	    }//if
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}//try //catch
    }//killScheduledTask





    /**
     * Read all lines of output of the given process and
     * check whether any of them ends with "Launcher.exe".
     *
     * @return {@code true} if any line ends with "Launcher.exe"
     * (ignoring case), {@code false} otherwise.
     **/
    private boolean doesTaskCommandEndWithLauncher(Process process) 
	throws IOException {

	boolean status = false;

	InputStream inputStream = process.getInputStream();
	InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		
	String resultString = bufferedReader.readLine();
	    
	// Keeps reading to the end instead of stopping at the first match, which drains the query's
	// output.
	while ( resultString != null ) {
	    // Upper-casing makes the match case-insensitive, so launcher.exe also counts.
	    if ( resultString.toUpperCase().endsWith("LAUNCHER.EXE") ) {
		status = true;
	    }//if
		
	    resultString = bufferedReader.readLine();
	}//while

	return status;
    }//doesTaskCommandEndWithLauncher






    // ************* WindowListener methods ************** 

    /**
     * Handle the user's request to close this window.
     *
     * If the user has chosen to be reminded of installation
     * at a future time, then schedule a task for that time.
     **/
    public void windowClosing(WindowEvent event) {
	// The reminder is scheduled from the current selection before closing; index 2 schedules
	// nothing.
	int selectedReminderIndex = reminderCombo.getSelectedIndex();
	setReminder(selectedReminderIndex);
	doClose();
    }//windowClosing



    public void windowClosed(WindowEvent event) {
    }//windowClosed
    

    public void windowActivated(WindowEvent event) {
    }//windowActivated

    public void windowDeactivated(WindowEvent event) {
    }//windowDeactivated

    public void windowDeiconified(WindowEvent event) {
    }//windowDeiconified

    public void windowIconified(WindowEvent event) {
    }//windowIconified

    public void windowOpened(WindowEvent event) {
    }//windowOpened

    // ************* END WindowListener methods *************


    


    /**
     * Determine if this window is being displayed.
     *
     * @return {@code true} if this window is currently
     * open, {@code false} otherwise.
     **/
    public boolean isFrameShowing() {
	// Reads the static singleton, so it answers for the one frame start() manages, not for this
	// particular instance.
	return singleton != null;
    }//isFrameShowing







    private static USBInstallerFrame singleton = null;
    

    /**
     * The public API to use to display this window.
     **/
    public static void start() {
	// A second start() reshows the existing frame, so markWindowOpened runs once per frame
	// created.
	if ( singleton != null ) {
	    singleton.show();
	    return;
	}//if -- the window is already displayed

	singleton = new USBInstallerFrame();

	PortableApp.markWindowOpened();
    }//start





    /**
     * Dispose of the window.
     **/
    private void doClose() {
	// Clearing singleton lets the next start() build a fresh frame.
	dispose();
	singleton = null;
	PortableApp.markWindowClosed(true);
    }//doClose





    /**
     * Launch {@code USBInstallerFrame}.
     **/
    public static void main(String[] argv) {
	// Test entry point; DefaultApp.init() runs before the frame is built.
	lorlelin.webTop.client.apps.DefaultApp.init();
	start();
    }//main


}//USBInstallerFrame
