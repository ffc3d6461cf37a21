/*
 * Shows a small always-on-top window with the combined progress of file transfers, driven by a 500
 * ms Swing timer. notifyJobStarted records the start and starts the timer, and notifyJobFinished
 * clears the running flag. Each tick runs displaySubrun, which opens the window for a large enough
 * running job, refreshes the bar from TransferStatusTracker, and later closes the window and stops
 * the timer. All flags and timestamps are shared under the static synchObject lock, which also
 * guards the single instance handed out by getSingleton and torn down by destroySingleton.
 */
package lorlelin.webTop.client.gui3.l;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import lorlelin.nativeCode.WindowSourceNative;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.ui.support.GridBagUtil;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVDontBugMeDialog;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;

public class TransferStatusPopup extends JFrame implements ActionListener, WindowListener
{
	public static final boolean ENABLE_POPUP = false;
	/**
	 * Each tick reaches actionPerformed and then displaySubrun; the timer stops only when the
	 * popup hides itself or the singleton is destroyed.
	 */
	Timer displayTimer = new Timer(500, this);

	private boolean isManuallyDismissed = false; //don't reshow popup if manually dismissed
	
	/**
	 * Timestamps come from System.currentTimeMillis, and -1 means the event has not happened yet,
	 * which makes the elapsed-time checks in displaySubrun very large and so satisfied.
	 */
	private long latestJobFinishTimestamp = -1;
	private long latestJobStartTimestamp = -1;
	private long latestWindowShowTimestamp = -1;
	private boolean isJobStarted = false;

	public void notifyJobStarted()
	{
		synchronized(synchObject)
		{
			System.out.println("POPUP: START " + System.currentTimeMillis());
			
			latestJobStartTimestamp = System.currentTimeMillis();
			isJobStarted = true;
			
			// The timer is started only if it is idle, so back-to-back job starts share one
			// running timer.
			if(!displayTimer.isRunning())
			{
				displayTimer.start();
			}
		}
	}
	
	public void notifyJobFinished()
	{
		synchronized(synchObject)
		{
			System.out.println("POPUP: FINISH " + System.currentTimeMillis());

			latestJobFinishTimestamp = System.currentTimeMillis();
			// Clearing the flag does not hide the window itself; the next tick fills the bar to
			// 100 and hides the window once the delays in displaySubrun have passed.
			isJobStarted = false;
		}
	}
	
	private JProgressBar progressBar;
	private ProgressBarText progressText;
	
	/**
	 * One static lock is shared by the job notifications, the timer tick and the singleton
	 * methods, so each sees a consistent set of flags and timestamps.
	 */
	public static Object synchObject = new Object();
	private void updateProgressBar()
	{
		TransferStatusTracker guiTransferStatusManager = TransferStatusTracker.getSingleton();
		long totalSize = guiTransferStatusManager.getPopupFileTotalSize();
		long finishedSize = guiTransferStatusManager.getPopupFileFinishedSize();

		// A zero or negative total becomes 1 to avoid division by zero; e.g. finished 512000 of
		// total 1024000 gives 512000*100/1024000 = 50, while an empty total gives 0/1 = 0.
		if(totalSize <= 0)
		{
			totalSize = 1;
		}
		
		int value = (int)(finishedSize * 100 / totalSize);

		//	show finished progress bar when job finished
		if(!isJobStarted)
		{				
			value = 100;
		}
		
		// dt is the elapsed milliseconds since the tracker's popup start time, passed to
		// ProgressBarText along with the percentage.
		long dt = System.currentTimeMillis() - guiTransferStatusManager.getPopupStartTime();
		progressText.updateFileProgress(dt, value);
	}
	
	public void displaySubrun()
	{
		synchronized(synchObject)
		{
			long totalSize = TransferStatusTracker.getSingleton().getPopupFileTotalSize();
			// The preference is read on every tick, so turning it off keeps the window from
			// opening from the next tick on.
			boolean neverShowTransferPopup = !UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_PREFERENCES_FRAME_SHOW_FILE_TRANSFER_NOTIFICATION);
	
			//show the window if it is not currently visible and the user has not disabled it
			if(!isVisible() && !neverShowTransferPopup)
			{
				// The window opens only for a running job whose popup transfers total at least 200
				// * 1024 = 204800 bytes, so smaller transfers finish without a popup.
				boolean doShow = isJobStarted && totalSize >= 200 * 1024;
				if(isManuallyDismissed)
				{
					doShow = false;
				}
				
				if(doShow)
				{
					latestWindowShowTimestamp = System.currentTimeMillis();
					show();
				}
			}
	
			//		update progress bar
			updateProgressBar();

			// The window hides only after the job has finished, has been up for more than 2000 ms,
			// and the finish was more than 1000 ms ago; e.g. shown at 9500 and finished at 10000,
			// a tick at 11100 keeps it (1600 ms since show) and one at 11600 closes it.
			boolean doHide =
				!isJobStarted &&
				isVisible() &&
				System.currentTimeMillis() - latestWindowShowTimestamp > 2000 &&
				System.currentTimeMillis() - latestJobFinishTimestamp > 1000;
				
			if(doHide)
			{
				// The dismissal flag is cleared only on this automatic hide path, so a later job
				// can show the popup again.
				isManuallyDismissed = false;
	
				displayTimer.stop();
	
				if(isVisible())
				{
					dispose();
				}
			}
		}
	}
	
	public static void destroySingleton()
	{
		synchronized(synchObject)
		{
			if(singleton != null)
			{
				// The old instance is marked dismissed and its timer stopped so a tick from its timer
				// cannot show it again. The next getSingleton builds a new one.
				singleton.isManuallyDismissed = true;
				singleton.displayTimer.stop();
				if(singleton.isDisplayable())
				{
					singleton.dispose();
				}
				singleton = null;
			}
		}
	}

	private static TransferStatusPopup singleton = null;
	public static TransferStatusPopup getSingleton()
	{
		synchronized(synchObject)
		{
			if(singleton == null)
			{
				singleton = new TransferStatusPopup();
			}
			
			// This runs on every lookup, not only on creation, and passes the JVM's boot library
			// path from the system property.
			WindowsUtil.setAlwaysOnTop(singleton, System.getProperty("sun.boot.library.path"), true);

			return singleton;
		}
	}

	public TransferStatusPopup()
	{
		super();
		
		setIconImage(SVStyle.getApplicationIcon());

		String titleStr = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TRANSFER_STATUS_POPUP_TITLE).toString();
		setTitle(titleStr);
		
		// The native always-on-top call is made only when WindowSourceNative reports its library
		// loaded, and it receives the window title rather than the frame.
		if(WindowSourceNative.loadLibrary())
		{
			WindowsUtil2005.setWindowAlwaysOnTop(titleStr, true);
		}

		Container contents = getContentPane();
		contents.setLayout(new GridBagLayout());
		
		GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
		
		ImageIcon animationImage = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_PICTURE_TRANSFER_ANIMATION);
		JLabel animationLabel = new JLabel(animationImage);
		
		progressBar = new JProgressBar(0, 100);
		progressBar.setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_BOLD));
		progressText = new ProgressBarText(
			progressBar,
			lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils.isWesternDigitalAlliance(),
			lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils.isWesternDigitalAlliance());
			
		GridBagUtil.addComponent(animationLabel, contents, gbc, 0, 0, 2, 1);
		GridBagUtil.addComponent(progressBar, contents, gbc, 0, 1, 2, 1);
 
		// pack sizes the frame to its two components before it is made non-resizable and placed at
		// 100, 100.
		pack();
		
		setResizable(false);

		addWindowListener(this);
		
		setLocation(100, 100);
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// javax.swing.Timer delivers its events on the Swing event thread, so displaySubrun runs
		// there.
		if(e.getSource() == displayTimer)
		{
			displaySubrun();
		}
	}

	public void windowClosing(WindowEvent e)
	{
		// The flag is set before disposing so that displaySubrun's dismissal check keeps later
		// ticks from reopening the window.
		isManuallyDismissed = true;

		new SVDontBugMeDialog(this, 3, 1, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TRANSFER_STATUS_POPUP_DONT_BUG_ME_BODY, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TRANSFER_STATUS_POPUP_DONT_BUG_ME_TITLE, null);
		
		dispose();		
	}

	public void windowOpened(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
}
