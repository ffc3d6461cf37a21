/*
 * Runs the user-facing flow that finds an unregistered NAS and registers it under a name the user
 * picks. The launch methods store the modal parent, or the applet and generation, in static fields
 * and pass launchDetector or launchAppletDetector to the WorkDistributor so discovery does not
 * block the caller. Both paths get a connection from UnregisteredNASConnection.
 * processUnregisteredNASConnection then refreshes the device status and rejects the WAN-error,
 * update and registration-in-progress states. It then loops on a name dialog until the name is
 * non-empty, unused and valid, registers the device and reloads the user's authorization data.
 * Failure and success messages are shown while an AppRegistry SYNCH_1 UI hold is taken.
 */
package lorlelin.webTop.client.apps.nas.a;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;

import lorlelin.util.DataFormatCheck;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.gui3.registrationWizard.WizardManager;
import lorlelin.webTop.client.gui3.registrationWizard.InstallNewPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVInputDialog;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Finds and processes new NAS devices that are connected to the user's network.
 */
public class UnregisteredNASConnectionGUI {

   /**
	 * Logger reference
	 */
	private static Logger log;

	/**
	 * Parent window initialized such that the UnregisteredNASConnectionGUI knows which window to modal with.
	 */
	private static Frame modalParentFrame;
	/**
	 * Only one of the two parents is set by a launch; the name dialog uses this dialog when it is
	 * non-null, otherwise the frame, which may itself be null.
	 */
	private static JDialog modalParentDialog;

	/**
	 * These carry the applet launch arguments to the worker thread; the Runnable reads the statics
	 * when it runs rather than capturing locals.
	 */
	private static int tempGeneration;

	private static Applet tempApplet;


	static {
		//---- Initialize log
		log = LoggerFactory.getLogger(UnregisteredNASConnectionGUI.class);
	}



/**
 *
 * Executes launchDetector on internal WorkThread so UI is not blocked.
 *
 */
public static void launchDetectorOnSeparateThread(Frame modalParent)
{
	//----
	modalParentFrame	= modalParent;
	// Clearing the dialog parent makes the name dialog fall back to this frame.
	modalParentDialog	= null;

	Runnable r = new Runnable()
	{
		public void run()
		{
			launchDetector();
		}
	};

	//---- Execute on a separate thread
	WorkDistributor.getWorkDistributorSingleton().doWork(2, r);
}




/**
 * Executes launchDetector on internal WorkThread so UI is not blocked.
 */
public static void launchDetectorOnSeparateThread()
{
	//----
	modalParentFrame	= null;
	// With both parents null, the name dialog is created with a null frame.
	modalParentDialog	= null;

	Runnable r = new Runnable()
	{
		public void run()
		{
			launchDetector();
		}
	};

	//---- Execute on a separate thread
	WorkDistributor.getWorkDistributorSingleton().doWork(2, r);
}





/**
 *
 * Executes launchDetector on internal WorkThread so UI is not blocked.
 *
 */
public static void launchDetectorOnSeparateThread(JDialog modalParent)
{
	//----
	modalParentFrame	= null;
	// Clearing the frame parent also means no WizardManager is told the new name after
	// registration.
	modalParentDialog	= modalParent;

	Runnable r = new Runnable()
	{
		public void run()
		{
			launchDetector();
		}
	};

	//---- Execute on a separate thread
	WorkDistributor.getWorkDistributorSingleton().doWork(2, r);
}





/*
 * Launches and executes the applet version of the detector on a separate thread.
 */
public static void launchAppletDetectorOnSeparateThread(int generation, Applet applet)
{
	//----
	tempGeneration	= generation;
	tempApplet		= applet;

	Runnable r = new Runnable()
	{
		public void run()
		{
			launchAppletDetector(tempGeneration, tempApplet);
		}
	};

	//---- Execute on a separate thread
	WorkDistributor.getWorkDistributorSingleton().doWork(2, r);
}




/**
 * Loops until it has a usable connection or a reason to stop. A WAN error ends the loop with no
 * connection, and an update in progress shows a message and searches again. When nothing is found,
 * a WDNAS user on the first generation with no NAS registered is offered a rescan.
 */
public static void launchAppletDetector(int generation, Applet applet)
{
	//---- Do detection
	boolean					isFirstGeneration				= (generation <= 1);
	// Counted once before the loop, so a rescan still uses this value.
	boolean					areNASDevicesRegistered			= getNASDeviceCount() > 0;
	UnregisteredNASConnection	unregisteredNASConnection	= null;

	while(true)
	{
		//---- Look for a non-registered device
			ProgressMonitor busy = null;

			// A generation of 0 or 1, or any negative value, counts as the first.
			if(isFirstGeneration)
			{
				//---- Show progress monitor only on the first generation
					busy = showBusyGUI(applet);
			}

			unregisteredNASConnection = UnregisteredNASConnection.findUnregisteredNASConnection();

			if(busy != null)
			{
				//---- Close progress meter
					closeBusyGUI(busy);
			}

		if(unregisteredNASConnection != null)
		{
			//---- Check to see if in detection states
				unregisteredNASConnection.updateNASStatusCode();

			//---- Is a WAN error?
				boolean isWANError = unregisteredNASConnection.isStatusWANError();
				if(isWANError)
				{
					log.info("WAN ERROR LOG: " + unregisteredNASConnection.getNetworkConfigStr());

					//---- Pass on and stop - network error for no go
						unregisteredNASConnection.close();
						unregisteredNASConnection = null;

					//---- Display message to user
						SVOptionPane.showMessageDialog(applet,
							 UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_WAN_ERROR_MESSAGE,
						 	 UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_WAN_ERROR_TITLE,
							 JOptionPane.ERROR_MESSAGE);
					break;
				}
		 	 //---- Is an update in progress?
			 	boolean isUpdateInProgress	= unregisteredNASConnection.isStatusUpdateInProgress();
			 	// Continuing skips the rescan prompt, so while the device keeps reporting an
			 	// update the user sees this message on every pass.
			 	if(isUpdateInProgress)
				{
					//---- Pass on and continue - update is blocking
				 		unregisteredNASConnection.close();
						unregisteredNASConnection = null;

					//---- Display message to user
						SVOptionPane.showMessageDialog(applet,
							 UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_UPDATE_MESSAGE,
						 	 UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_UPDATE_TITLE,
						 		 JOptionPane.ERROR_MESSAGE);
					 continue;
				}

		}
		 else
		 {
		 	//---- WDNAS ONLY:
		   	boolean	isWDNAS	= PropertyInterfaceHolder.getPropertyInterface().getAlliance("").equals("AWDNAS");

			//---- If first time AND there are no NAS devices registered, ask if user wants to rescan
				if(!areNASDevicesRegistered && isFirstGeneration && isWDNAS)
				{
						// Yes repeats discovery; No falls through to the break with a null
						// connection, so nothing is processed.
						boolean doRescan = doesUserWantRescan(applet);
						if(doRescan)
						{
							//---- Attempt to find again
								continue;
						}
				}
		 }

		//---- We should be done now
			 break;
	}

	//---- Open Registration
	if(unregisteredNASConnection != null)
	{
		// Reached only with a connection whose status was neither a WAN error nor an update in
		// progress; the remaining status checks happen inside.
		processUnregisteredNASConnection(unregisteredNASConnection);
	}
}






private static ProgressMonitor showBusyGUI(Component parent)
{
	//---- No progress dialog is currently shown
	 ProgressMonitor	pm = null;

	return pm;
}




private static void closeBusyGUI(ProgressMonitor pm)
{
	pm.close();
}








/**
 * Counts the NodeItems whose isNAS() is true in the root data object's node list, where a null
 * list counts as zero. The root object is cast to UserItem, so a root of another type throws
 * ClassCastException.
 */
private static int getNASDeviceCount()
{
	//---- Initializations
		int result = 0;

	//---- Get root data object - should be a user
		UserItem 	userItem = (UserItem) (CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getRootDataObject());

	//---- Get list of nodes
		List nodes = userItem.getNodes();

	//---- Loop and count NAS devices
		for(int i = 0; i < (nodes == null ? 0 : nodes.size()); i++)
		{
			NodeItem nodeData  = (NodeItem) nodes.get(i);

			if(nodeData.isNAS())
			{
				++result;
			}
		}

	return result;
}







public static boolean doesUserWantRescan(Component parent)
{
	int result = SVOptionPane.showConfirmDialog(parent,
												UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_DIALOG_MESSAGE,
											 	UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_DIALOG_TITLE,
												JOptionPane.YES_NO_OPTION);

	// Only a result of 0 means rescan; any other return value means no rescan.
	return (result == 0);
}




/**
 *
 * Used to launch the detector window.
 *
 */
public static boolean launchDetector()
{
	//---- Look for a non-registered device
	UnregisteredNASConnection unregisteredNASConnection = UnregisteredNASConnection.findUnregisteredNASConnection();

	// Returns false with no message when neither UDP nor the registration server yields a socket.
	if(unregisteredNASConnection == null)
	{
	 	return false;
	}

	//---- Process
		return processUnregisteredNASConnection(unregisteredNASConnection);
}



/**
 * Returns true if a node with this name already exists among the user's nodes
 */
private static boolean isNameAlreadyTaken(String name)
{
	//---- Get the UserItem that represents the current user
		UserItem userItem = (UserItem) (CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getRootDataObject());

	//---- Get a list of nodes associated with this user (e.g., PC, NAS device etc.)
		java.util.List ownedNodes = userItem.getNodes();

	//---- Does this node name exist?
		for(int i = 0; i < ownedNodes.size(); i++)
		{
			NodeItem nodeItem = (NodeItem) ownedNodes.get(i);
			// Only the candidate is trimmed and case is ignored, so " NAS1 " matches an existing
			// "nas1", but a stored name with trailing spaces never matches.
			if(nodeItem.getNodeName().equalsIgnoreCase(name.trim()))
			{
				//---- Node name already appears in our list of user nodes
					return true;
			}
		}
		//---- If we got here, then no node was found that had this name
			return false;
}


/**
 * Processes the discovery of an unregistered device by putting up dialogs and executing the
 * registration.
 *
 * @return		false if the process failed or if the user backed out.
 *
 * @param unregisteredNASConnection - connection to the new, unregistered, nas.
 *
 */
private static boolean processUnregisteredNASConnection(UnregisteredNASConnection unregisteredNASConnection)
{
	//---- Check to see if it's status is ok for registration
		unregisteredNASConnection.updateNASStatusCode();

	//---- Check for WAN error
		if(unregisteredNASConnection.isStatusWANError())
		{
			//---- Display message to user
			SVOptionPane.showMessageDialog(null,
				 UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_WAN_ERROR_MESSAGE,
			 	 UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_NAS_WAN_ERROR_TITLE,
				 JOptionPane.ERROR_MESSAGE);
			return false;
		}

	//---- Check for no go
		if(unregisteredNASConnection.isStatusUpdateInProgress())
		{
			//---- Display message to user
				SVOptionPane.showMessageDialog(null,
								 UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_CONNECTION_IN_PROGRESS_MESSAGE,
								 UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_CONNECTION_IN_PROGRESS_TITLE,
								 JOptionPane.PLAIN_MESSAGE);
			return false;
		}

	//---- Check for no go
		if(unregisteredNASConnection.isStatusRegistrationInProgress())
		{
			//---- Display message to user
				SVOptionPane.showMessageDialog(null,
												 UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_IN_PROGRESS_MESSAGE,
												 UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_IN_PROGRESS_TITLE,
												 JOptionPane.PLAIN_MESSAGE);
			return false;
		}

	//---- Do we have an unregistered NAS?
	  	if(!unregisteredNASConnection.isStatusReady())
		{
		 	// Any status other than 51, including -1 after a failed status request, ends here with
		 	// only a log line.
		 	log.info("UnregisteredNASConnection: ERROR device not ready for registration.");
			return false;
		}

	//---- Initializations
		boolean	continueTrying		= true;
		// Every exit from the loop other than break returns false, so registration only ever gets
		// a name that passed all three checks.
		String	selectedName		= "";

	//---- Ask for device name
		while(continueTrying)
		{
			//---- Initializations
				SVInputDialog	nidConstructor	= null;
				// Fetched on every pass, so after a rejected entry the dialog shows the default
				// again rather than the user's text.
				String			defaultNASName	= InstallNewPanel.getDefaultNASName();

			//---- Get strings
				String	titleStr	= UIStrings.getString(UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_NAME_STORAGE_DEVICE_TITLE).toString();
				String	messageStr	= UIStrings.getString(UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_NAME_STORAGE_DEVICE_MESSAGE).toString();


			//---- Open dialog
				if(modalParentDialog != null)
				{
					// The dialog is modal and is built the same way whichever parent is chosen.
					nidConstructor = new SVInputDialog(modalParentDialog,
														true,
														titleStr,
														messageStr,
														defaultNASName);
				}
				else
				{
					nidConstructor = new SVInputDialog(modalParentFrame,
														true,
														titleStr,
														messageStr,
														defaultNASName);
				}

			//---- 1 means the user confirmed the dialog
			if(nidConstructor.getReturnCode() != 1)
			{
			 // Any return code other than 1, such as cancel, abandons registration.
			 return false;
			}

			//---- Get the user-specified name from the dialog
				selectedName = nidConstructor.getAnswerText();
				log.info("Got Name: " + selectedName);

			//---- Did the name pass the filter?
			 	if(selectedName.length() == 0)
				{
				 	// An empty name shows an error and reopens the dialog; the name is not trimmed
				 	// first, so a name of only spaces passes this check.
				 	SVOptionPane.showMessageDialog(modalParentDialog,
									  UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_BODY,
									  UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_EMPTY_ERROR_TITLE,
									  JOptionPane.ERROR_MESSAGE);
					continue;
			 	}
			 		else if(isNameAlreadyTaken(selectedName))
					{
						// A name already used by one of the user's nodes, compared without case,
						// reopens the dialog after the error.
						SVOptionPane.showMessageDialog(modalParentDialog,
										 	 UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_BODY,
										 	 UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_CANNOT_USE_AGAIN_TITLE,
									 		 JOptionPane.ERROR_MESSAGE);
						continue;
					}
				//---- Is it valid according to NAS device name restrictions?
				if(!DataFormatCheck.isValidWDNASDeviceName(selectedName))
				{
						// Both rule strings are joined and substituted for ALL_ERRORS in the body,
						// and the try-again prompt is appended; any answer other than NO_OPTION
						// returns to the name dialog.
						String nasErrors = "";
						nasErrors = nasErrors + UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_DEVICENAME_NO_START_NUMBER).toString();
						nasErrors = nasErrors + UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_DEVICENAME_INVALID_CHARACTERS).toString();
						String errorString = UIStrings.getStringWithTokenReplace(
								UIStrings.STRING_WIZARD_PANEL_INSTALL_NEW_ERROR_BODY_PLEASE_CORRECT,
								"ALL_ERRORS",
								nasErrors);
						errorString = errorString + UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_TRY_AGAIN).toString();

						int userDecision = SVOptionPane.showConfirmDialog(null,
									  errorString,
									  UIStrings.getString(UIStrings.STRING_OXFORD_NAS_STRINGS_TRY_AGAIN_TITLE).toString(),
									  JOptionPane.YES_NO_OPTION,
									  JOptionPane.PLAIN_MESSAGE);
						if(userDecision == JOptionPane.NO_OPTION)
							return false;
						else
							continue;
				}
				break;
			}

	//---- Create internal node and perform registration step
		int	nodeID = unregisteredNASConnection.doRegistration(selectedName);

		// doRegistration returns -1 for any exception, including a reply code other than 43.
		if(nodeID == -1)
		{
			// Waits for any current SYNCH_1 hold to end, takes the hold for the dialog and
			// releases it afterwards.
			lorlelin.webTop.client.apps.AppRegistry.waitForUIHoldToEnd(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1);
			lorlelin.webTop.client.apps.AppRegistry.holdAllUI(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1, true);
			SVOptionPane.showMessageDialog(null,
										   UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_FAILED_MESSAGE,
										   UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_FAILED_TITLE,
										   JOptionPane.PLAIN_MESSAGE);
			lorlelin.webTop.client.apps.AppRegistry.holdAllUI(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1, false);
			return false;
		}

	// Only a WizardManager frame is told the new name; a dialog or null parent is skipped.
	if(modalParentFrame instanceof WizardManager)
			((WizardManager)modalParentFrame).setNewNASName(selectedName);

	//---- Update local data
		updateUserInfo();

	// The same hold pattern as the failure path, around the success message with the chosen name
	// in place of DEVICE_NAME.
	lorlelin.webTop.client.apps.AppRegistry.waitForUIHoldToEnd(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1);
	lorlelin.webTop.client.apps.AppRegistry.holdAllUI(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1, true);
		//---- Display success message
			SVOptionPane.showMessageDialog(null,
							new SVNonConstantString(UIStrings.getStringWithTokenReplace(UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_SUCCESSFUL_MESSAGE,
									 								     "DEVICE_NAME",
									 								     selectedName)),
							 UIStrings.STRING_UNREGISTERED_NAS_CONNECTION_GUI_REGISTRATION_SUCCESSFUL_TITLE,
									   JOptionPane.PLAIN_MESSAGE);
	lorlelin.webTop.client.apps.AppRegistry.holdAllUI(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1, false);
		return true;
}



public static void updateUserInfo()
{
	try
	{
		// Reloads a clone of the user authorization agent; failures are only printed, so the
		// success dialog still follows.
		AuthorizationAgent agent	= (CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone());
							agent.reload();
	}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
}



}
