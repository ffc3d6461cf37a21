/*
 * Shows a small undecorated dialog telling the user how many notes are waiting. MessagingCenter
 * calls showPopupNoteSingleton, which waits out the first ten seconds after this class loads and
 * any open modal dialog, then makeVisible on the event thread builds the single dialog if needed,
 * refreshes its count and text, places it and shows it. Clicking the dialog body closes it and
 * brings up the app's top-level frame and the alert manager dialog; the close button only closes
 * it. destroySingleton disposes the dialog so the next request builds a new one.
 */
package lorlelin.webTop.client.gui3.c;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.ThreadUtil;
import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui3.d.AlertManagerDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularImageButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class PopupNoteDialog extends JDialog implements ActionListener, MouseListener
	{
	/**
	 * Token in the note strings that updateNoteText replaces with the count.
	 */
	private static final String TOKEN_NOTE_COUNT = "NOTE_COUNT";

	public final static boolean SINGULAR = false;
	public final static boolean PLURAL = true;

	/**
	 * Created on first display and reused afterwards; dispose from a click keeps the reference,
	 * only destroySingleton clears it.
	 */
	private static PopupNoteDialog popupNoteSingleton; // persisted during popup notes.
	
	private SVStyleLabel noteTitle;
	private SVNonRectangularImageButton closeButton;
	private SVStyleLabel noteText;
	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;
	private Rectangle boundingRect;

	/**
	 * Size the dialog needs, computed once in createNoteText from the first text;
	 * setupBoundingRect places the window from it.
	 */
	private Dimension fullSize;
	private int noteCount;

	/**
	 * The title bar must be built before the note text, because createNoteText reads the title and
	 * close-button constraints to work out fullSize; the close-button cursor needs the button to
	 * exist.
	 */
	private void init()
		{
		// construct foundation of frame
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout); 
		mainPanel.addMouseListener(this);
		mainPanel.setOpaque(true);
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		setBackground(SVStyle.getColor(SVStyle.COLOR_NOTE_POPUP_BACKGROUND));
		
		mainPanel.setBorder(BorderFactory.createLineBorder(Color.black, 2));
		
		setContentPane(mainPanel);

		setUndecorated(true);	// yes, undecorated
		setupNoteTitleBar();
		createNoteText();
		pack();
		setupBackgroundCursor();
		setupCloseButtonCursor();
		}

  // when instantiating the window, the note count is set in the constructor.
	private PopupNoteDialog(int noteCountIn) throws InvocationTargetException, InterruptedException
		{
		// Owned by the app's top-level frame in the applet and portable cases, unowned otherwise;
		// the last argument makes it non-modal.
		super((AppRegistry.isApplet() || AppRegistry.isPortable()) ? AppRegistry.getTheAppUser().getTopLevelFrame() : null, UIStrings.getString(UIStrings.STRING_NOTE_TITLE).getString(), false);
		// noteCount is set before init runs, because createNoteText calls updateNoteText and reads
		// it.
		noteCount = noteCountIn;

		Runnable runner = new Runnable()
			{
			public void run()
				{
				init();
				}
			};

		ThreadUtil.runOnEventThread(runner);
		}
	
	private void setupBackgroundCursor()
		{
	  ImageIcon textcursor = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_HAND_POINTER);      
    // The hotspot sits at x 16, y 1 of the cursor image.
    Cursor custom = Toolkit.getDefaultToolkit().createCustomCursor(textcursor.getImage(), new Point(16, 1), "test");
    setCursor(custom);
		}
	
	private void setupCloseButtonCursor()
		{
    ImageIcon textcursor = lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_CURSOR_LEFT_POINTER);      
    Cursor custom = Toolkit.getDefaultToolkit().createCustomCursor(textcursor.getImage(), new Point(16, 1), "test");
    closeButton.setCursor(custom);
		}

	// make sure only one popupnote gets made.
	// use this, not the constructor, to get the popup note singleton.
	private static long startTime = System.currentTimeMillis();
	
	/**
	 * With 4000 ms since class load, the timer job is scheduled 6000 ms ahead; its thread then
	 * polls AppRegistry.modalDialogOpen once a second before calling makeVisible. After ten
	 * seconds makeVisible is called directly.
	 */
	public static synchronized void showPopupNoteSingleton()
		{
		// don't want annoying flashes if the user's just done somthing.
		// notes appear no sooner than 10 seconds after startup.
		int minimumTimeSinceOpening = 10*1000;
		// startTime is fixed when this class is first loaded, so the delay counts from then.
		int timeSinceOpening = (int)(System.currentTimeMillis()-startTime);

		if (timeSinceOpening < minimumTimeSinceOpening)
			{
			Thread thread = new Thread()
				{
				public void run()
					{
					// wait for a modal dialog to close
					while (AppRegistry.modalDialogOpen)
						{
						try
							{
							sleep(1000L);
							} 
						catch (InterruptedException e)
							{
							e.printStackTrace();
							}
						}
					
					makeVisible();
					}
				};
			
			// get the timer, set it.
			TimerScheduler timer = TimerScheduler.getSingleton();
			timer.addTimerJob(2, thread, (minimumTimeSinceOpening - timeSinceOpening), -1L);
			}
		else
			{
			makeVisible();
			}
		}
	
	/**
	 * Runs on the event thread; it gives up when the alert manager dialog is visible or there are
	 * no notes, and takes the count from a fresh MessagingCenter access.
	 */
	private static void makeVisible()
		{
		SwingUtilities.invokeLater(new Runnable()
			{
			public void run()
				{
				// if the alert manager dialog is visible, don't display.
				
				if (AlertManagerDialog.isAlertManagerDialogSingletonVisible()) return;
				
				// determine whether there are notes to display; retain the note count at that particular moment.
				
				int count = MessagingCenter.getMessagingCenterSingleton().getLastUpdatedNoteCount();
				
				if (count == 0)
					{
					// don't show the popup frame if there are no notes
				  return;
					}
				
			  if (popupNoteSingleton == null)
					{
					try
						{
						popupNoteSingleton = new PopupNoteDialog(count);
						
						// in the user app, keep the popup above other windows.
						
						if (AppRegistry.isUserApp())
							{
							try
								{
								// the native library is loaded from the boot library path
								WindowsUtil.setAlwaysOnTop(popupNoteSingleton, System.getProperty("sun.boot.library.path"), true);
								} 
							catch (Throwable t)
								{
								t.printStackTrace();
								}
							}
						} 
					catch (InvocationTargetException e)
						{
						e.printStackTrace();
						} 
					catch (InterruptedException e)
						{
						e.printStackTrace();
						}
					}
				
				popupNoteSingleton.setNoteCount(count);
				popupNoteSingleton.updateNoteText();
				popupNoteSingleton.setupBoundingRect();
				// The flag is raised around setVisible so the delayed thread in
				// showPopupNoteSingleton sees a dialog as open.
				AppRegistry.modalDialogOpen = true;
				popupNoteSingleton.setVisible(true);
				AppRegistry.modalDialogOpen = false;
				}				
			});			
		}
	
	// disposes of the popup note singleton.
	public static synchronized void destroySingleton()
		{
		// put it on the event thread.
		SwingUtilities.invokeLater(new Runnable()
			{
			public void run()
				{
			  if (popupNoteSingleton != null)
			  	{
			  	// Only a displayable dialog is disposed; clearing the reference makes makeVisible
			  	// build a fresh one next time.
			  	if (popupNoteSingleton.isDisplayable()) popupNoteSingleton.dispose();
			  	popupNoteSingleton = null;
			  	}
				}				
			});			
		}

	/**
	 * Puts the window at the screen's bottom-right corner minus the buffer: a 1920x1080 screen,
	 * fullSize 300x120 and buffer 10x40 give x 1610, y 920, width 300, height 135. In applet or
	 * portable mode it is centred instead: x 960-150 = 810, y 540-67 = 473.
	 */
	private void setupBoundingRect()
		{
		Dimension screenDimensions = Toolkit.getDefaultToolkit().getScreenSize();
		boundingRect = new Rectangle(0,0,0,0);
		boundingRect.x = (int)(screenDimensions.getWidth()-fullSize.width-SVStyle.getDimensions(SVStyle.DIMENSION_NOTE_FUDGE_BUFFER).getWidth());
		boundingRect.y = (int)(screenDimensions.getHeight()-fullSize.height-SVStyle.getDimensions(SVStyle.DIMENSION_NOTE_FUDGE_BUFFER).getHeight());
		boundingRect.width = (int)fullSize.getWidth();
		boundingRect.height = fullSize.height + 15;
	
		if (AppRegistry.isApplet() || AppRegistry.isPortable())
			{
			boundingRect.x = (screenDimensions.width/2)-(boundingRect.width/2);
			boundingRect.y = (screenDimensions.height/2)-(boundingRect.height/2);
			}
		
		setBounds(boundingRect);		  			  
		}
	
	private void setupNoteTitleBar()
		{
		noteTitle = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_MESSAGE_TYPE_INFORMATION_MEDIUM, UIStrings.STRING_NOTE_TITLE, SVStyle.FONT_BALLOON_TITLE, 2);
		noteTitle.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
		mainPanel.add(noteTitle);
		// actionPerformed closes the dialog when the event source is this button.
		closeButton = new SVNonRectangularImageButton(UIStrings.STRING_EMPTY, SVStyle.FONT_BUTTON_STANDARD, 3, mainPanel, this);
		// The title takes all spare width (weight 100) at the top left; the close button gets none
		// and sits at the top right.
		mainPanelLayout.setConstraints(noteTitle, new SVGridBagConstraints(0,0,1,1,100,0, new Insets(5,3,0,0),GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL));
		mainPanelLayout.setConstraints(closeButton, new SVGridBagConstraints(1,0,1,1,0,0, new Insets(5,0,0,5), GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL));
		}

	private void createNoteText()
		{
		noteText = new SVStyleLabel(SVStyle.FONT_NOTE);
		noteText.setHorizontalAlignment(SwingConstants.LEFT);
		noteText.setVerticalAlignment(SwingConstants.TOP);
		noteText.setForeground(SVStyle.getColor(SVStyle.COLOR_35_STANDARD_TEXT));
		updateNoteText();
		int leftRightInset = 5;
		int topInset = 15;
		int bottomInset = 5;
		// Starts from the text's preferred size and adds the text insets, panel insets, border
		// insets and title and button insets, plus the title height.
		fullSize = noteText.getPreferredSize();
		fullSize.width += (leftRightInset*2);
		fullSize.width += mainPanel.getInsets().left+mainPanel.getInsets().right;
		fullSize.width += mainPanel.getBorder().getBorderInsets(mainPanel).left + mainPanel.getBorder().getBorderInsets(mainPanel).right; 
		fullSize.width += mainPanelLayout.getConstraints(noteTitle).insets.left + mainPanelLayout.getConstraints(noteTitle).insets.right;
		fullSize.width += mainPanelLayout.getConstraints(closeButton).insets.left + mainPanelLayout.getConstraints(closeButton).insets.right;
		fullSize.height += (topInset+bottomInset);
		fullSize.height += mainPanel.getInsets().top+mainPanel.getInsets().bottom;
		fullSize.height += mainPanel.getBorder().getBorderInsets(mainPanel).top + mainPanel.getBorder().getBorderInsets(mainPanel).bottom; 
		fullSize.height += mainPanelLayout.getConstraints(noteTitle).insets.top + mainPanelLayout.getConstraints(noteTitle).insets.bottom;
		fullSize.height += noteTitle.getPreferredSize().getHeight();
		
    // Placed before noteText is added, since it needs only fullSize.
    setupBoundingRect();
		
		mainPanel.add(noteText);
		// The text fills row 1 across both columns under the title and the close button.
		mainPanelLayout.setConstraints(noteText, new SVGridBagConstraints(0,1,2,2,100,100, new Insets(topInset,leftRightInset,bottomInset,leftRightInset), GridBagConstraints.CENTER, GridBagConstraints.BOTH));
		}
	
	private void setNoteCount(int noteCount)
		{
		this.noteCount = noteCount;
		}
		
	private void updateNoteText()
		{
		// One note uses the singular string; any other count, including zero, uses the plural.
		if (noteCount == 1)
			{
			// only one note
			
			noteText.setText(UIStrings.getStringWithTokenReplace(UIStrings.STRING_NOTE_ARRIVED_SINGULAR, TOKEN_NOTE_COUNT, Integer.toString(noteCount)));
			}
		else
			{
			// more than one note
			// use the note count to customize.
			noteText.setText(UIStrings.getStringWithTokenReplace(UIStrings.STRING_NOTE_ARRIVED_PLURAL, TOKEN_NOTE_COUNT, Integer.toString(noteCount)));
			}
		}
	
	/**
	 * A click anywhere on the panel closes the popup, shows and restores the top-level frame if it
	 * was iconified, and opens the alert manager dialog.
	 */
	public void mouseClicked(MouseEvent e) 
		{ 
		this.dispose();
		
		Frame homeFrame = AppRegistry.getTheAppUser().getTopLevelFrame(); // the app's top-level frame
		homeFrame.setVisible(true);
		
		if (homeFrame.getExtendedState() == Frame.ICONIFIED) homeFrame.setExtendedState(Frame.NORMAL);
		
		// show the alert manager dialog.
		AlertManagerDialog.getAlertManagerDialogSingleton(homeFrame).setVisible(true);
		}
	public void mouseEntered(MouseEvent e) { ; }
	public void mouseExited(MouseEvent e) { ; }
	public void mousePressed(MouseEvent e) { ; }
	public void mouseReleased(MouseEvent e) { ; }

	public void actionPerformed(ActionEvent e)
		{ if (e.getSource() == closeButton) this.dispose(); } 
	}
