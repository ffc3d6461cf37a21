/*
 * Builds the Things To Do tab as a two-row grid of seven ThingsToDoButtons beside an
 * InfoAreaPanel, and handles the mouse events from those buttons or their text panes in this one
 * panel. The constructor hands init to ThreadUtil.runOnEventThread, and init fills the fields that
 * every handler later reads. Entering a button shows its topic and rollover text and sets state 2.
 * Leaving a button restores the parking text and state 1, and state 3 blocks both the hover look
 * and clicks. A left click opens a WizardFactory wizard or help, and a completed wizard shows a
 * share result and switches tabs.
 */
package lorlelin.webTop.client.gui3.h;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.gui3.HomeTabsPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHTMLTextPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardFactory;

/**
 * This is the main holder for all the contents of the "Things To Do" tab panel. The look and feel currently provides icon "buttons"
 * that when invoked will take the user to the most likely location to complete the action.
 *
 * Also, there is an information area beside the buttons that provides details about the current button being hovered over.
 * When no button is hovered over, it shows the default (parking) text.
 *
 * This panel serves as the mouse listener for ALL things to do buttons. When a mouse event happens, the event
 * is translated to the ThingsToDoButton that got it, and that button's state is updated accordingly.
 */
public class ThingsToDoPanel extends SVRoundedGradientImagePanel
	implements ActionListener, MouseListener {

	// the container of this tabs panel, used for signaling tab switches.
	private HomeTabsPanel tabsPanelParent;
	// holder for subcomponents.
	private GridBagLayout mainPanelLayout;
	/**
	 * Left column of this panel's grid; it holds the button grid built by setupThingsToDoLinks.
	 */
	private JPanel interiorPanel;

	/**
	 * One field per action button; mouse handlers identify the target by reference equality
	 * against these fields, so each must keep pointing at the instance actually added to the
	 * panel.
	 */
	private ThingsToDoButton thingsToDo_TransferFiles;
	private ThingsToDoButton thingsToDo_SharePhotos;
	private ThingsToDoButton thingsToDo_AccessMyFiles;
	private ThingsToDoButton thingsToDo_ControlRemotePC;
	private ThingsToDoButton thingsToDo_StartOnlineMeeting;
	private ThingsToDoButton thingsToDo_OnlineHelpTutorials;
	private ThingsToDoButton thingsToDo_WatchMyWebcam;
	private ThingsToDoButton thingsToDo_GetComputerHelp;

	/**
	 * Single shared information area that hover handlers overwrite with a button's topic and text
	 * and that mouseExited resets to the parking text.
	 */
	private lorlelin.webTop.client.gui35.a.InfoAreaPanel	tabInformationArea;

	/**
	 * The GridBagLayout passed to super is the one init later fetches with getLayout and casts, so
	 * the superclass layout must stay a GridBagLayout.
	 */
	public ThingsToDoPanel(HomeTabsPanel tabsPanelParentIn ) // create sub panels
	{
		super( new GridBagLayout() );
		System.out.println("CREATING MY STUFF TAB");
		tabsPanelParent = tabsPanelParentIn;
		// All component construction is deferred to the event thread; fields such as
		// tabInformationArea stay null until init has run there.
		Runnable runner = new Runnable() {
			public void run() {
				init();
			}
		};
		ThreadUtil.runOnEventThread(runner);
	}

	/**
	 * Builds both children, adds them, then attaches constraints; GridBagLayout applies
	 * constraints at layout time, so setting them after add still takes effect.
	 */
	private void init(){
		// Background and gradient use the same SV_CHANGED_WINDOW_COLOR family, so the panel blends
		// into the surrounding window color.
		setBackground( SVStyle.SV_CHANGED_WINDOW_COLOR );
		setGradient( 1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM );

		// Reuses the layout given in the constructor instead of creating a new one, so the
		// constraints below apply to this panel.
		mainPanelLayout = (GridBagLayout) getLayout();

		interiorPanel = setupThingsToDoLinks();
		tabInformationArea = setupTabInformationArea();

		add( interiorPanel );
		add( tabInformationArea );


		// setup layout
		mainPanelLayout.setConstraints( interiorPanel, new GridBagConstraints(
								   0, 0, 1, 1, 100, 0,
								   GridBagConstraints.CENTER, GridBagConstraints.NONE,
								   new Insets(16,5,16,5), 0, 0 ));
		// Column 0 has weightx 100 and column 1 has 0, so extra width goes to the button grid,
		// which stays centered, while the information area keeps its width and, with weighty 100
		// and VERTICAL fill, stretches to full height at the top-right.
		mainPanelLayout.setConstraints( tabInformationArea, new GridBagConstraints(
										1, 0, 1, 1, 0.0, 100,
										GridBagConstraints.NORTHEAST, GridBagConstraints.VERTICAL,
										new Insets(16,0,16,17), 0, 0 ));

	}

	/**
	 * Starts the information area with the same parking icon, title and text that mouseExited
	 * restores, so these two places must change together.
	 */
	private lorlelin.webTop.client.gui35.a.InfoAreaPanel setupTabInformationArea(){
		lorlelin.webTop.client.gui35.a.InfoAreaPanel newInfoArea;
		newInfoArea = new lorlelin.webTop.client.gui35.a.InfoAreaPanel();
		newInfoArea.setTopic( ImageUtilities.IMAGE_ICON_TAB_THINGS_TO_DO_MEDIUM, UIStrings.STRING_THINGS_TO_DO_GRID_PARKING);
		newInfoArea.setText( UIStrings.STRING_THINGS_TO_DO_GRID_PARKING_TEXT );
		return newInfoArea;
	}

	/**
	 * Creates every button with this panel as its first argument and places seven of them on a
	 * transparent GridBagLayout panel; screen positions come only from the constraints, not from
	 * the order of the add calls.
	 */
	private JPanel setupThingsToDoLinks()
	{
		GridBagLayout newInteriorPanelLayout;
		JPanel newInteriorPanel;

		newInteriorPanelLayout = new GridBagLayout();
		newInteriorPanel = new JPanel( newInteriorPanelLayout );
		// Non-opaque so the rounded gradient of the enclosing panel shows through behind the
		// buttons.
		newInteriorPanel.setOpaque(false);

		// create components
		thingsToDo_OnlineHelpTutorials = new ThingsToDoButton(
			this, ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_NORMAL,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_ROLLOVER,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_DISABLED,
			UIStrings.STRING_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_CENTERED);
		// Each button takes normal, rollover and disabled icons plus a centered caption, which
		// match states 1, 2 and 3 used by the mouse handlers.
		newInteriorPanel.add( thingsToDo_OnlineHelpTutorials );

		thingsToDo_StartOnlineMeeting = new ThingsToDoButton(
			this, ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_START_ONLINE_MEETING_NORMAL,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_START_ONLINE_MEETING_ROLLOVER,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_START_ONLINE_MEETING_DISABLED,
			UIStrings.STRING_THINGS_TO_DO_GRID_START_ONLINE_MEETING_CENTERED);
		newInteriorPanel.add( thingsToDo_StartOnlineMeeting );

		thingsToDo_ControlRemotePC = new ThingsToDoButton(
			this, ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_NORMAL,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_ROLLOVER,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_DISABLED,
			UIStrings.STRING_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_CENTERED);
		newInteriorPanel.add( thingsToDo_ControlRemotePC );

		thingsToDo_AccessMyFiles = new ThingsToDoButton(
			this, ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_ACCESS_MY_FILES_NORMAL,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_ACCESS_MY_FILES_ROLLOVER,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_ACCESS_MY_FILES_DISABLED,
			UIStrings.STRING_THINGS_TO_DO_GRID_ACCESS_MY_FILES_CENTERED);
		newInteriorPanel.add( thingsToDo_AccessMyFiles );

		thingsToDo_SharePhotos = new ThingsToDoButton(
			this, ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_SHARE_PHOTOS_NORMAL,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_SHARE_PHOTOS_ROLLOVER,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_SHARE_PHOTOS_DISABLED,
			UIStrings.STRING_THINGS_TO_DO_GRID_SHARE_PHOTOS_CENTERED);
		newInteriorPanel.add( thingsToDo_SharePhotos );

		thingsToDo_TransferFiles = new ThingsToDoButton(
			this, ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_TRANSFER_FILES_NORMAL,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_TRANSFER_FILES_ROLLOVER,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_TRANSFER_FILES_DISABLED,
			UIStrings.STRING_THINGS_TO_DO_GRID_TRANSFER_FILES_CENTERED);
		newInteriorPanel.add( thingsToDo_TransferFiles );

		thingsToDo_GetComputerHelp = new ThingsToDoButton(
			this, ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_NORMAL,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_ROLLOVER,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_DISABLED,
			UIStrings.STRING_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_CENTERED);
		newInteriorPanel.add( thingsToDo_GetComputerHelp );

		// created but not added to the panel
		thingsToDo_WatchMyWebcam = new ThingsToDoButton(
			this, ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_WATCH_WEBCAM_NORMAL,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_WATCH_WEBCAM_ROLLOVER,
			ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_WATCH_WEBCAM_DISABLED,
			UIStrings.STRING_THINGS_TO_DO_GRID_WATCH_WEBCAM_CENTERED);

		// add components to panel
		newInteriorPanelLayout.setConstraints( thingsToDo_AccessMyFiles, new GridBagConstraints(
			  0, 0, 1, 1, 0, 0,
			  GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			  new Insets(0,0,20,0), 0, 0 ));

		// Row 0 is AccessMyFiles, SharePhotos, TransferFiles, OnlineHelpTutorials in columns 0 to
		// 3; each later column gets a left inset of 14 and the whole row a bottom inset of 20 to
		// separate it from row 1.
		newInteriorPanelLayout.setConstraints( thingsToDo_SharePhotos, new GridBagConstraints(
			  1, 0, 1, 1, 0, 0,
			  GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			  new Insets(0,14,20,0), 0, 0 ));

		newInteriorPanelLayout.setConstraints( thingsToDo_TransferFiles, new GridBagConstraints(
			  2, 0, 1, 1, 0, 0,
			  GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			  new Insets(0,14,20,0), 0, 0 ));

		newInteriorPanelLayout.setConstraints( thingsToDo_OnlineHelpTutorials, new GridBagConstraints(
			  3, 0, 1, 1, 0, 0,
			  GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			  new Insets(0,14,20,0), 0, 0 ));

		// Row 1 holds ControlRemotePC, StartOnlineMeeting and GetComputerHelp in columns 0 to 2
		// with no bottom inset, leaving column 3 of that row empty.
		newInteriorPanelLayout.setConstraints( thingsToDo_ControlRemotePC, new GridBagConstraints(
			  0, 1, 1, 1, 0, 0,
			  GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			  new Insets(0,0,0,0), 0, 0 ));

		newInteriorPanelLayout.setConstraints( thingsToDo_StartOnlineMeeting, new GridBagConstraints(
			  1, 1, 1, 1, 0, 0,
			  GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			  new Insets(0,14,0,0), 0, 0 ));

		newInteriorPanelLayout.setConstraints( thingsToDo_GetComputerHelp, new GridBagConstraints(
			  2, 1, 1, 1, 0, 0,
			  GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			  new Insets(0,14,0,0), 0, 0 ));

		// A 540 by 350 minimum keeps the grid from being squeezed below that size when the outer
		// layout is short of space.
		newInteriorPanel.setMinimumSize( new Dimension( 540,350 ) );

		return newInteriorPanel;
	}

	public void actionPerformed(ActionEvent event)
	{


	}

	/**
	 * Only left clicks act. A click on a button's text pane counts as a click on the enclosing
	 * ThingsToDoButton, and a button in state 3 (disabled) starts nothing.
	 */
	public void mouseClicked(MouseEvent e) {
		// Right and middle clicks return here, before any wizard or help is opened.
		if (e.getButton() != MouseEvent.BUTTON1)
			return;
		// A text pane is mapped to its parent so that a click on a caption acts like a click on
		// the button itself.
		Object source = null;

		if (e.getSource()  instanceof SVHTMLTextPane)
			source = ((SVHTMLTextPane)e.getSource()).getParent();
		else if (e.getSource()	instanceof ThingsToDoButton)
			source = e.getSource();

		// ignore events from buttons that are disabled.
		if (((ThingsToDoButton)source).getState() == 3)
			return;

		// Stays null for the help branch and for unmatched sources, which skips the completion
		// handling below.
		WizardDialog dialog = null;

		if( source == thingsToDo_TransferFiles )
		{
			// Each branch passes the top-level frame and a different fixed wizard identifier to
			// WizardFactory, then starts the wizard at step 0.
			dialog = WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
									5 );
			dialog.startModalWizard(0);
		}
		else if( source == thingsToDo_SharePhotos )
		{
			dialog = WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
									1 );
			dialog.startModalWizard(0);
		}
		else if( source == thingsToDo_AccessMyFiles )
		{
			dialog = WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
									2 );
			dialog.startModalWizard(0);
		}
		else if( source == thingsToDo_ControlRemotePC )
		{
			dialog = WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
									3 );
			dialog.startModalWizard(0);
		}
		else if( source == thingsToDo_StartOnlineMeeting )
		{
			dialog = WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
									4 );
			dialog.startModalWizard(0);
		}
		else if( source == thingsToDo_OnlineHelpTutorials )
		{
			// Help opens directly through the app user rather than through a wizard.
			lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().openHelp();
		}
		else if( source == thingsToDo_WatchMyWebcam )
		{
			dialog = WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
									8 );
			dialog.startModalWizard(0);
		}
		else if( source == thingsToDo_GetComputerHelp )
		{
			dialog = WizardFactory.getWizard( lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
									6 );
			dialog.startModalWizard(0);
		}

		// catch the share dialog results if a wizard was shown.
		// this block of code executes regardless of which wizard above was started.
		if (dialog != null)
		{
			// The payload is read as soon as startModalWizard returns; a wizard that did not
			// complete leaves the current tab unchanged.
			boolean completed = dialog.getWizardPayload().didWizardComplete();
			if( completed )
			{
				// On completion the result dialog gets the shared device and the users it was
				// shared with, the sharing tab is told to select the entry just added, and only
				// then is tab index 3 selected.
				lorlelin.webTop.client.gui3.a.MyStuffPanel.displaySuccessfulShareDialog( dialog.getWizardPayload().getDeviceToShare(), dialog.getWizardPayload().getUsersSuccessfullySharedWith() ) ;
				// switch to sharing tab
				tabsPanelParent.getSharingTab().selectIDJustAdded();
				tabsPanelParent.setSelectedTab( 3 );
			}
		}

	}

	public void mouseEntered(MouseEvent event)
	{
		// A text pane is only accepted when its parent is a ThingsToDoButton; any other parent makes this cast
		// throw. Events from any other source are ignored.
		ThingsToDoButton source = null;

		if (event.getSource()	instanceof SVHTMLTextPane)
			source = (ThingsToDoButton)((SVHTMLTextPane)event.getSource()).getParent();
		else if (event.getSource()	instanceof ThingsToDoButton)
			source = (ThingsToDoButton)event.getSource();
		else
			return;

		// Each branch sets a small icon, the action title and its rollover description; for a
		// disabled button the text still changes and only the visual state below is guarded.
		if( source == thingsToDo_TransferFiles )
		{
			tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_TRANSFER_FILES,
											UIStrings.STRING_THINGS_TO_DO_GRID_TRANSFER_FILES );
			tabInformationArea.setText( UIStrings.STRING_THINGS_TO_DO_GRID_TRANSFER_FILES_ROLLOVER );
		}
		else if( source == thingsToDo_SharePhotos )
		{
			tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_SHARE_PHOTOS,
											UIStrings.STRING_THINGS_TO_DO_GRID_SHARE_PHOTOS );
			// The share-photos description has its TERMS_OF_USE token replaced with the URL that
			// URLManager returns for URL_TERMS_OF_USE, so that text depends on the URL being
			// configured.
			tabInformationArea.setText( UIStrings.getStringWithTokenReplace(
				UIStrings.STRING_THINGS_TO_DO_GRID_SHARE_PHOTOS_ROLLOVER,
				"TERMS_OF_USE",
				URLManager.getURL( "URL_TERMS_OF_USE" ) ) );
		}
		else if( source == thingsToDo_AccessMyFiles )
		{
			tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_ACCESS_MY_FILES,
											UIStrings.STRING_THINGS_TO_DO_GRID_ACCESS_MY_FILES );
			tabInformationArea.setText( UIStrings.STRING_THINGS_TO_DO_GRID_ACCESS_MY_FILES_ROLLOVER );
		}
		else if( source == thingsToDo_ControlRemotePC )
		{
			tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_CONTROL_REMOTE_PC,
											UIStrings.STRING_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC );
			tabInformationArea.setText( UIStrings.STRING_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC_ROLLOVER );
		}
		else if( source == thingsToDo_StartOnlineMeeting )
		{
			tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_START_ONLINE_MEETING,
											UIStrings.STRING_THINGS_TO_DO_GRID_START_ONLINE_MEETING );
			tabInformationArea.setText( UIStrings.STRING_THINGS_TO_DO_GRID_START_ONLINE_MEETING_ROLLOVER );
		}
		else if( source == thingsToDo_OnlineHelpTutorials )
		{
			tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_ONLINE_HELP_TUTORIALS,
											UIStrings.STRING_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS );
			tabInformationArea.setText( UIStrings.STRING_THINGS_TO_DO_GRID_ONLINE_HELP_TUTORIALS_ROLLOVER );
		}
		else if( source == thingsToDo_WatchMyWebcam )
		{
			tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_WATCH_WEBCAM,
											UIStrings.STRING_THINGS_TO_DO_GRID_WATCH_WEBCAM );
			tabInformationArea.setText( UIStrings.STRING_THINGS_TO_DO_GRID_WATCH_WEBCAM_ROLLOVER );
		}
		else if( source == thingsToDo_GetComputerHelp )
		{
			tabInformationArea.setTopic( ImageUtilities.IMAGE_ICON_THINGS_TO_DO_GRID_MINIES_GET_COMPUTER_HELP,
											UIStrings.STRING_THINGS_TO_DO_GRID_GET_COMPUTER_HELP );
			tabInformationArea.setText( UIStrings.STRING_THINGS_TO_DO_GRID_GET_COMPUTER_HELP_ROLLOVER );
		}

		// don't change to mouse-over if it is disabled right now.
		if (source.getState() != 3) {
				// State 2 selects the rollover look; a disabled button keeps state 3 so it never
				// looks active.
				source.setState(2);
		}
	}

	/**
	 * Mirrors mouseEntered, mapping a text pane to its parent button; moving from a button onto
	 * its own caption can fire exit then enter, which resets and then reapplies the hover text.
	 */
	public void mouseExited(MouseEvent e)
	{
		ThingsToDoButton source = null;

		if (e.getSource() instanceof SVHTMLTextPane)
			source = (ThingsToDoButton)((SVHTMLTextPane)e.getSource()).getParent();
		else if (e.getSource() instanceof ThingsToDoButton)
			source = (ThingsToDoButton)e.getSource();
		else
			return;
		// only put us back to normal if it isn't disabled.
		if (source.getState() != 3)
			source.setState(1);


		// reset to neutral icons/text
		tabInformationArea.setTopic (ImageUtilities.IMAGE_ICON_TAB_THINGS_TO_DO_MEDIUM, UIStrings.STRING_THINGS_TO_DO_GRID_PARKING);
		// Always resets to the parking text, even for a disabled button, so the area never keeps a
		// stale description.
		tabInformationArea.setText ( UIStrings.STRING_THINGS_TO_DO_GRID_PARKING_TEXT );
	}

	/**
	 * Presses and releases change no state; the only click action comes from mouseClicked.
	 */
	public void mousePressed  (MouseEvent e) {}
	public void mouseReleased (MouseEvent e) {}


}
