/*
 * Builds a WizardDialog for an integer wizard type. getWizard creates an untitled dialog, then a
 * switch on the type puts an authorization agent on the dialog's payload, sets a title from
 * UIStrings, and adds an ordered list of steps. Each step pairs a numbered WizardStepPanel header
 * with a content panel. Every content panel is given the dialog itself, so it can reach the shared
 * payload. Types that build a new share get a clone of the user authorization agent and end with
 * ShareNewPermissionsStep. The access, control, watch and edit types put the singleton agent
 * itself on the payload.
 */
package lorlelin.webTop.client.gui35.mn123Dialog;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;

import java.awt.Frame;

import lorlelin.webTop.client.databaseObject.DeviceManager;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.gui35.mn123Dialog.a.PermissionsPanel;
import lorlelin.webTop.client.gui35.mn123Dialog.a.SelectUserPanel;
import lorlelin.webTop.client.gui35.mn123Dialog.a.SelectFolderPanel;
import lorlelin.webTop.client.gui35.mn123Dialog.a.ShareNewPermissionsStep;
import lorlelin.webTop.client.gui35.mn123Dialog.a.SelectDevicePanel;

/**
 * Factory which creates a WizardDialog and populates it with steps 
 * for a given wizard type 
 *
 */
public class WizardFactory {

	
	/**
	 * Wizard type codes accepted by getWizard. They run from 1 to 17 with no repeats, which the
	 * switch needs because Java rejects duplicate case labels. A value that matches no case still
	 * yields a dialog, but an empty one (see the default branch).
	 */
	public static final int WIZARD_TYPE_SHARE_PHOTOS			= 1;
	public static final int WIZARD_TYPE_ACCESS_MY_FILES			= 2;
	public static final int WIZARD_TYPE_CONTROL_REMOTE_PC		= 3;
	public static final int WIZARD_TYPE_START_ONLINE_MEETING	= 4;
	public static final int WIZARD_TYPE_TRANSFER_FILES			= 5;
	public static final int WIZARD_TYPE_GET_COMPUTER_HELP		= 6;
	public static final int WIZARD_TYPE_ONLINE_HELP_TUTORIALS	= 7;
	public static final int WIZARD_TYPE_WATCH_MY_WEBCAM			= 8;
	public static final int WIZARD_TYPE_SHARE_MY_WEBCAM			= 9;
	public static final int WIZARD_TYPE_EDIT_TRANSFER_FILES		= 10;
	public static final int WIZARD_TYPE_EDIT_START_ONLINE_MEETING		= 11;
	public static final int WIZARD_TYPE_EDIT_SHARE_MY_WEBCAM			= 12;
	public static final int WIZARD_TYPE_SHARE_FOLDERS			= 13;
	/**
	 * The _2_STEPS variants of folder, desktop and webcam sharing drop the first selection step,
	 * so the wizard starts at user selection.
	 */
	public static final int WIZARD_TYPE_SHARE_FOLDERS_2_STEPS	= 14;
	public static final int WIZARD_TYPE_SHARE_DESKTOP			= 15;
	public static final int WIZARD_TYPE_SHARE_DESKTOP_2_STEPS	= 16;
	public static final int WIZARD_TYPE_SHARE_MY_WEBCAM_2_STEPS	= 17;
	
	
	
	/**
	 * Returns a new dialog for wizardID and never returns null. The title starts as an empty
	 * string and each case replaces it, so an unmatched ID leaves both the title and the step list
	 * empty. Steps follow the order of the addStep calls, and in every case only the first
	 * WizardStepPanel is passed true.
	 */
	public static WizardDialog getWizard(Frame parentIn,int wizardID){
		
		WizardDialog aWizard = new WizardDialog(parentIn,"");
		
		switch(wizardID){
			case WIZARD_TYPE_SHARE_PHOTOS:
				
				// The agent is placed on the payload before any step panel is constructed, so
				// those panels can already find it there. Here it is the result of
				// getClonedUserAuthorizationAgent rather than the singleton itself, and it is null
				// if cloning threw.
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_SHARE_PHOTOS).toString());
				
				// Every folder-selection and device-selection step in this factory passes the same
				// trailing value, 2, to its panel.
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_1,true),
						new SelectFolderPanel(aWizard, 2));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_PHOTOS_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));
				
				break;	
				
			case WIZARD_TYPE_SHARE_FOLDERS:
				
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.SHARE_FOLDERS_TITLE).toString());
				
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.SHARE_FOLDERS_WIZARD_STEP_1,true),
						new SelectFolderPanel(aWizard, 2));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.SHARE_FOLDERS_WIZARD_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.SHARE_FOLDERS_WIZARD_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));
								
				break;
				
			case WIZARD_TYPE_SHARE_FOLDERS_2_STEPS:
				
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.SHARE_FOLDERS_TITLE).toString());
				
				// With folder selection removed, the user step is renumbered 1, flagged true, and
				// reuses the step-2 string; the permissions step becomes 2 and keeps the step-3
				// string.
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.SHARE_FOLDERS_WIZARD_STEP_2,true),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.SHARE_FOLDERS_WIZARD_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));
								
				break;
				
			case WIZARD_TYPE_SHARE_DESKTOP:
				
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.SHARE_DESKTOP_TITLE).toString());

				// SelectDevicePanel is limited to DeviceManager.DEVICE_TYPE_DESKTOP here. The user
				// and permissions steps that follow reuse the SHARE_FOLDERS step strings rather
				// than desktop-specific ones.
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.SHARE_DESKTOP_WIZARD_STEP_1,true),
						new SelectDevicePanel(aWizard,DeviceManager.DEVICE_TYPE_DESKTOP, 2 ));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.SHARE_FOLDERS_WIZARD_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.SHARE_FOLDERS_WIZARD_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));

				break;
				
			case WIZARD_TYPE_SHARE_DESKTOP_2_STEPS:
				
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.SHARE_DESKTOP_TITLE).toString());
				
				// Same two-step layout as WIZARD_TYPE_SHARE_FOLDERS_2_STEPS; only the title
				// differs.
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.SHARE_FOLDERS_WIZARD_STEP_2,true),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.SHARE_FOLDERS_WIZARD_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));

				break;				
				
			case WIZARD_TYPE_CONTROL_REMOTE_PC:
				
				// One-step wizards such as this one take the singleton agent directly, not a
				// clone, so the payload holds the same object that
				// getUserAuthorizationAgentSingleton returns.
				aWizard.getWizardPayload().setAuthorizationAgent(CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_CONTROL_REMOTE_PC).toString());

				// SelectDriveOrDesktopPanel gets 2 here, 1 for WIZARD_TYPE_ACCESS_MY_FILES and 3
				// for WIZARD_TYPE_WATCH_MY_WEBCAM. Apart from the title and header strings, that
				// value is the only thing that tells these three one-step wizards apart.
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_1,true),
						new lorlelin.webTop.client.gui35.mn123Dialog.a.SelectDriveOrDesktopPanel(aWizard,2));
				
				break;
			
			case WIZARD_TYPE_ACCESS_MY_FILES:
				
				aWizard.getWizardPayload().setAuthorizationAgent(CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_ACCESS_MY_FILES).toString());

				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_ACCESS_MY_FILES_STEP_1,true),
						new lorlelin.webTop.client.gui35.mn123Dialog.a.SelectDriveOrDesktopPanel(aWizard,1));
				
				break;
				
				
			// The meeting, computer-help and desktop-share wizards build the same three panels: a
			// desktop-only SelectDevicePanel, then SelectUserPanel, then ShareNewPermissionsStep.
			// They differ only in their title and step strings.
			case WIZARD_TYPE_START_ONLINE_MEETING:
			
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_START_ONLINE_MEETING).toString());
				
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_1,true),
						new SelectDevicePanel(aWizard,DeviceManager.DEVICE_TYPE_DESKTOP, 2 ));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));
				
				break;	
				
				
			case WIZARD_TYPE_SHARE_MY_WEBCAM:
			
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_SHARE_MY_WEBCAM).toString());
				
				// Differs from the meeting and help wizards only by passing
				// DeviceManager.DEVICE_TYPE_VIDEO to SelectDevicePanel, plus its own title and
				// step strings.
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_1,true),
						new SelectDevicePanel(aWizard,DeviceManager.DEVICE_TYPE_VIDEO, 2 ));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));
				
				break;	
		
			case WIZARD_TYPE_SHARE_MY_WEBCAM_2_STEPS:
				
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_SHARE_MY_WEBCAM).toString());
				
				// Same two-step layout as WIZARD_TYPE_SHARE_FOLDERS_2_STEPS, including the reused
				// SHARE_FOLDERS step strings, under the webcam title.
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.SHARE_FOLDERS_WIZARD_STEP_2,true),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.SHARE_FOLDERS_WIZARD_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));
								
				break;
				
			case WIZARD_TYPE_WATCH_MY_WEBCAM:
				
				aWizard.getWizardPayload().setAuthorizationAgent(CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_WATCH_WEBCAM).toString());

				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_WATCH_WEBCAM_STEP_1,true),
						new lorlelin.webTop.client.gui35.mn123Dialog.a.SelectDriveOrDesktopPanel(aWizard,3));
				
				break;
			
			case WIZARD_TYPE_GET_COMPUTER_HELP:
				
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_GET_COMPUTER_HELP).toString());
				
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_1,true),
						new SelectDevicePanel(aWizard,DeviceManager.DEVICE_TYPE_DESKTOP, 2 ));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.STRING_THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.STRING_THINGS_TO_DO_WIZARD_GET_COMPUTER_HELP_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));
				
				break;
		
				
			// Uses the same three panels as the photo and folder sharing wizards, with
			// transfer-specific title and step strings.
			case WIZARD_TYPE_TRANSFER_FILES:
				
				aWizard.getWizardPayload().setAuthorizationAgent(getClonedUserAuthorizationAgent());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_TRANSFER_FILES).toString());
				
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_1,true),
						new SelectFolderPanel(aWizard, 2));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_3,false),
						new ShareNewPermissionsStep(aWizard));
				
				break;
			
		
			// Each edit variant mirrors its create wizard step for step. The differences are that
			// it puts the singleton agent on the payload and ends with PermissionsPanel in place
			// of ShareNewPermissionsStep.
			case WIZARD_TYPE_EDIT_TRANSFER_FILES:
				
				aWizard.getWizardPayload().setAuthorizationAgent(CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_TRANSFER_FILES).toString());
				
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_1,true),
						new SelectFolderPanel(aWizard, 2));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.STRING_THINGS_TO_DO_WIZARD_TRANSFER_FILES_STEP_3,false),
						new PermissionsPanel(aWizard));
				
				break;
			
		
			case WIZARD_TYPE_EDIT_START_ONLINE_MEETING:
				
				aWizard.getWizardPayload().setAuthorizationAgent(CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_GET_COMPUTER_HELP).toString());
				
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_1,true),
						new SelectDevicePanel(aWizard,DeviceManager.DEVICE_TYPE_DESKTOP, 2 ));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.STRING_THINGS_TO_DO_WIZARD_START_ONLINE_MEETING_STEP_3,false),
						new PermissionsPanel(aWizard));
				
				break;
			
			
			case WIZARD_TYPE_EDIT_SHARE_MY_WEBCAM:
				
				aWizard.getWizardPayload().setAuthorizationAgent(CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton());
				aWizard.setTitle(UIStrings.getString(UIStrings.STRING_THINGS_TO_DO_GRID_SHARE_MY_WEBCAM).toString());
				
				aWizard.addStep(
						new WizardStepPanel(1,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_1,true),
						new SelectDevicePanel(aWizard,DeviceManager.DEVICE_TYPE_VIDEO, 2 ));
				
				aWizard.addStep(
						new WizardStepPanel(2,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_2,false),
						new SelectUserPanel(aWizard));
				
				aWizard.addStep(
						new WizardStepPanel(3,UIStrings.STRING_THINGS_TO_DO_WIZARD_SHARE_WEBCAM_STEP_3,false),
						new PermissionsPanel(aWizard));
				
				break;
			// An unknown ID is only logged to standard output. Nothing is thrown, so the caller
			// still receives the empty, untitled dialog built above.
			default:
				System.out.println("Uknown wizardID: '"+wizardID+"' requested in MN123WizardFactory:getWizard()");
				break;
	
			
		}
		
		return aWizard;
	}
	
	

	/**
	 * Fetches the user authorization agent from the CommunicationFactory singleton and returns its
	 * getClone(). Any Exception from this chain is printed as a stack trace and swallowed, and
	 * null is returned. The calling cases then store that null agent on the payload.
	 */
	private static AuthorizationAgent getClonedUserAuthorizationAgent() {
		
		try {
			return CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
