/*
 * Builds and runs one wizard step that lets the user pick which permissions to grant on a single
 * device to one or more users, then creates the grants. initialize() reads the device, users and
 * authorization agent from the wizard payload and rebuilds the whole panel, creating one checkbox
 * per permission that applies to the device type. Checkbox clicks flow through actionPerformed
 * into setCheckBox, which keeps the permission hierarchy consistent and toggles the wizard's
 * progress button. process() turns the checked permissions, the advanced-dialog admin flag and the
 * personal note into grants, records them in the payload and commits them in one transaction.
 */
package lorlelin.webTop.client.gui35.mn123Dialog.a;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.util.exception.PririTiaAuthorizationException;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.PermissionUtil;
import lorlelin.webTop.client.gui3.Upsell;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonRectangularLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckBox;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardStep;

public class ShareNewPermissionsStep extends SVRoundedGradientImagePanel implements ActionListener, WizardStep
{
	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;

	private GridBagLayout subjectAndOptionsBackgroundPanelLayout;
	private SVRoundedGradientImagePanel subjectAndOptionsBackgroundPanel;
	private JPanel wizardActionButtonPanel;
	
	private JPanel subjectPanel;
	
	private SVNonRectangularLabel deviceImage;
	private SVNonRectangularLabel actionImage;
	private SVNonRectangularLabel granteeImage;
	
	private SVStyleLabel deviceName;
	private SVStyleLabel granteeName;
	
	private JPanel optionsPanel;
	private SVStyleLabel optionsLabel;
	/**
	 * Index i of this array and of permissionIDsForEachCheckBox and initialCheckBoxStates always
	 * refers to the same permission; all three are rebuilt together in setupOptionsPanel.
	 */
	private SVStyleCheckBox[] permissionCheckBoxes;
	private int[] permissionIDsForEachCheckBox; //one to one relationship with checkboxes
	private SVStyleButton buttonAdvanced;
	private JPanel buttonPanel;
	
	private AuthorizationAgent authorizationAgent;
	
	private DeviceItem deviceData;
	private Vector userData;
	/**
	 * Starts true and is not reassigned anywhere in this class, so getIsCancelled reports true.
	 */
	private boolean isCancelled = true;
	/**
	 * Captured after the device type's default permission has been pre-selected, so a step that is
	 * only viewed reports no change.
	 */
	private boolean [] initialCheckBoxStates;//used to determine if checkbox is changed
	private String personalizedNoteText;
	private boolean isOwner;
	/**
	 * Not reset by initialize(), so an admin choice made in the advanced dialog still applies
	 * after the step is rebuilt, even if the admin checkbox is later cleared.
	 */
	private boolean adminPrivilegeCheckedInAdvancedDialog;		//adminPrivilege is selected from advanced dialog
	
	private WizardDialog wizardDialog;
	
    private void initialize(DeviceItem deviceDataIn, Vector userDataIn, AuthorizationAgent authorizationAgentIn)
    {
    	// The fields must be assigned before setupMainPanel, because the subject and options
    	// panels read deviceData, userData and the device type while they are built.
    	this.deviceData = deviceDataIn;
    	this.userData = userDataIn;
    	this.authorizationAgent = authorizationAgentIn;
		this.setupMainPanel();
		setupHelpAction();
    }

    public void setupHelpAction() {
    	String HELP_ACTION_KEY = "HELP_ACTION_KEY";

    	KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false);
    	// The binding is made on the dialog's root pane with WHEN_IN_FOCUSED_WINDOW, so F1 works
    	// whichever child has focus; calling this again replaces the same map entries rather than
    	// adding new ones.
    	wizardDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, HELP_ACTION_KEY);

    	AbstractAction abstractAction = new AbstractAction() { public void actionPerformed(ActionEvent e) { AppRegistry.getTheAppUser().openHelp();} };
    	
    	wizardDialog.getRootPane().getActionMap().put(HELP_ACTION_KEY, abstractAction);
    	
    }
    
	private void setupMainPanel()
	{
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);
		
		//middle panel
		this.setupSubjectAndOptionsBackgroundPanel();
		
		this.setupButtonPanel();	
		this.setupOptionsPanel();
		setupSubjectPanel();
		setupDividerPanel();
	}
	
	private void setupDividerPanel()
	{
		JPanel dividerPanel = new JPanel();	
		dividerPanel.setOpaque(false);
		// The empty, transparent panel only shows its one-pixel bottom matte border, which draws a
		// gray line between the subject row and the options below it.
		dividerPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.gray));
		
		subjectAndOptionsBackgroundPanel.add(dividerPanel);
		subjectAndOptionsBackgroundPanelLayout.setConstraints(dividerPanel, new SVGridBagConstraints(0,1,1,1,100,0,new Insets(0,12,0,12),10,2));
	}
	
	private void setupSubjectAndOptionsBackgroundPanel()
	{
		subjectAndOptionsBackgroundPanelLayout = new GridBagLayout();
		subjectAndOptionsBackgroundPanel = new SVRoundedGradientImagePanel(subjectAndOptionsBackgroundPanelLayout, 20);
		
		subjectAndOptionsBackgroundPanel.setWatermark(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_TEXTURE_CRINKLY_PAPER,1313);
		
		// mainPanel is this step itself (see the constructor), so the rounded background panel
		// becomes a direct child of the step.
		mainPanel.add(subjectAndOptionsBackgroundPanel);
		mainPanelLayout.setConstraints(subjectAndOptionsBackgroundPanel, new SVGridBagConstraints(0,0,1,1,100,100,new Insets(0,0,0,0),10,1));	

	}
	
	public static final int SHARE_STEP_TYPE_NEW  = 1;
	public static final int SHARE_STEP_TYPE_EDIT = 2;
	
	private void setupSubjectPanel()
	{
		GridBagLayout subjectPanelLayout = new GridBagLayout();
		subjectPanel = new JPanel(subjectPanelLayout);
		subjectPanel.setOpaque(false);
		
		//deviceImage
		//deviceName
		
		GridBagLayout devicePanelLayout = new GridBagLayout();
		JPanel devicePanel = new JPanel(devicePanelLayout);
		devicePanel.setOpaque(false);
		
		deviceImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getLargeDeviceIconID(deviceData));
		deviceImage.setHorizontalAlignment(SwingConstants.CENTER);
				
		SVNonConstantString deviceNameString = new SVNonConstantString(SVStyle.internationalizeText(deviceData.getName(), true, false, SVStyle.FONT_BUTTON_BOLD));
		deviceName = new SVStyleLabel(deviceNameString, SVStyle.FONT_BUTTON_BOLD, 2);
		deviceName.setHorizontalAlignment(SwingConstants.CENTER);
		deviceName.setVerticalAlignment(SwingConstants.TOP);
		deviceName.setToolTipText(deviceData.getName());
		
		devicePanel.add(deviceImage);
		devicePanel.add(deviceName);
		devicePanelLayout.setConstraints(deviceImage, new SVGridBagConstraints(0,0,1,1,100,0,new Insets(0,0,0,0),11,1));
		devicePanelLayout.setConstraints(deviceName, new SVGridBagConstraints(0,1,1,1,100,100,new Insets(0,0,0,0),11,1));

		subjectPanel.add(devicePanel);
		
		//actionImage
		actionImage = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_ARROW_RIGHT);
		actionImage.setHorizontalAlignment(SwingConstants.CENTER);
		subjectPanel.add(actionImage);
		
		//granteeImage
		GridBagLayout granteePanelLayout = new GridBagLayout();
		JPanel granteePanel = new JPanel(granteePanelLayout);
		granteePanel.setOpaque(false);
		
		// A group icon is used when there is more than one grantee, and a single-person icon
		// otherwise, including when the vector is empty.
		if( userData.size() > 1)
			granteeImage  = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_TAB_THEIR_STUFF_MEDIUM);
		else
			granteeImage  = new SVNonRectangularLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_PERSON_MEDIUM);
		
		granteeImage.setHorizontalAlignment(SwingConstants.CENTER);
		
		
		// The label shows at most two names and then "...": with users A, B, C, D the loop gives
		// "<DIV align='center'>A<BR>B<BR>...</DIV>". With users A and B it gives "A<BR>B" and no
		// trailing break, because the break is only added before a later element. A user whose
		// full name is empty shows as "?".
		String displayedGranteeNames = "<DIV align='center'>";
		for(int i=0;i<userData.size();i++)
		{
			if(i < 2)
			{
				if(UserItemUtil.getFullName((ClientUserItem)userData.elementAt(i)).length() == 0)
					displayedGranteeNames += "?";
				else
					displayedGranteeNames += UserItemUtil.getFullName((ClientUserItem)userData.elementAt(i));

				if(i < userData.size() - 1)
					displayedGranteeNames += "<BR>";
			}
			else if (i == 2)
			{
				displayedGranteeNames += "...";
			}
		}
		displayedGranteeNames += "</DIV>";

	
		SVNonConstantString granteeNameString = new SVNonConstantString(SVStyle.internationalizeText(displayedGranteeNames, true, true, SVStyle.FONT_BUTTON_BOLD));
		granteeName = new SVStyleLabel(granteeNameString, SVStyle.FONT_BUTTON_STANDARD, 2);
		
		// Unlike the label, the tooltip lists every grantee, one per line, with the same "?"
		// substitution for empty names.
		String tooltipGranteeNames = "<DIV align='center'>";
		for(int i=0;i<userData.size();i++)
		{
			if(UserItemUtil.getFullName((ClientUserItem)userData.elementAt(i)).length() == 0)
				tooltipGranteeNames += "?";
			else
				tooltipGranteeNames += UserItemUtil.getFullName((ClientUserItem)userData.elementAt(i));

			if(i < userData.size() - 1)
				tooltipGranteeNames += "<BR>";
		}
		tooltipGranteeNames += "</DIV>";
		
		granteeName.setToolTipText(tooltipGranteeNames);
		granteeName.setHorizontalAlignment(SwingConstants.CENTER);
		//granteePanelLayout
		granteePanel.add(granteeImage);
		granteePanel.add(granteeName);
		
		granteePanelLayout.setConstraints(granteeImage, new SVGridBagConstraints(0,0,1,1,100,0,new Insets(0,0,0,0),10,2));
		granteePanelLayout.setConstraints(granteeName, new SVGridBagConstraints(0,1,1,1,100,0,new Insets(0,0,0,0),10,2));
		
		subjectPanel.add(granteePanel);
		
		//setting constraints for deviceImage, actionImage and grantee Image
		subjectPanelLayout.setConstraints(devicePanel, new SVGridBagConstraints(0,0,1,1,0,100,new Insets(0,0,0,0),15,3));
		
		subjectPanelLayout.setConstraints(actionImage, new SVGridBagConstraints(1,0,1,1,0,0,new Insets(0,10,0,10),10,0));
		subjectPanelLayout.setConstraints(granteePanel, new SVGridBagConstraints(2,0,1,1,0,0,new Insets(0,0,0,8),15,0));
		
		// Fixing the minimum size at the preferred size keeps the device, arrow and grantee group
		// from being squeezed when the dialog shrinks.
		subjectPanel.setMinimumSize(subjectPanel.getPreferredSize());
		subjectAndOptionsBackgroundPanel.add(subjectPanel);
		subjectAndOptionsBackgroundPanelLayout.setConstraints(subjectPanel, new SVGridBagConstraints(0,0,1,1,0,0,new Insets(15,10,0,10),17,0));
		
	}

	private void setupOptionsPanel()
	{
		GridBagLayout optionsPanelLayout = new GridBagLayout();
		optionsPanel = new JPanel(optionsPanelLayout);
		optionsPanel.setOpaque(false);
        
		//////////////////////
		//optionsLabel
		///////////////////////

		optionsLabel = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PERMISSIONS,SVStyle.FONT_BUTTON_STANDARD,2);
		optionsLabel.setOpaque(false);
		
		optionsPanel.add(optionsLabel);
		optionsPanelLayout.setConstraints(optionsLabel, new SVGridBagConstraints(0,0,1,1,100,0,new Insets(0,0,0,5),17,0));
			
		//////////////////////
		//checkboxes
		/////////////////////


		permissionIDsForEachCheckBox = AuthorizationUtil.getApplicablePermissions(deviceData.getType());
		
		//add permission checkboxes
		int checkBoxCount = permissionIDsForEachCheckBox.length;
		
		permissionCheckBoxes= new SVStyleCheckBox[checkBoxCount];
		initialCheckBoxStates = new boolean[checkBoxCount];
		int i=0;
		for (i=0; i< checkBoxCount; i++)
		{
			permissionCheckBoxes[i] = new SVStyleCheckBox(new SVNonConstantString(PermissionUtil.getPermissionName(permissionIDsForEachCheckBox[i])), SVStyle.FONT_BUTTON_STANDARD, false);
			permissionCheckBoxes[i].addActionListener(this);
			// Only the device type's default permission starts checked; if it is not among the
			// applicable IDs, every checkbox starts unchecked.
			if (permissionIDsForEachCheckBox[i]==AuthorizationUtil.getDefaultPermission(deviceData.getType().intValue()))
					permissionCheckBoxes[i].setSelected(true);
			initialCheckBoxStates[i] = permissionCheckBoxes[i].isSelected();
			//permissions 0 and 1 (admin) get no visible checkbox
			if ((permissionIDsForEachCheckBox[i] != 0) && (permissionIDsForEachCheckBox[i] != 1))
			{
				optionsPanel.add(permissionCheckBoxes[i]);
				// Each visible box is placed at position i+1, below the label, so skipped
				// permissions 0 and 1 leave unused positions rather than shifting later boxes.
				optionsPanelLayout.setConstraints(permissionCheckBoxes[i], new SVGridBagConstraints(0,i+1,1,1,100,0,new Insets(0,0,0,5),17,2));
			}
		}
		
		/////////////////////
		//advanced permissions
		////////////////////
		
		buttonAdvanced = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DIALOG_SHARE_PERMISSIONS_ADVANCED,SVStyle.FONT_BUTTON_STANDARD,lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_ICON_BUTTON_ADVACED_PREFERENCES_SMALL);
		buttonAdvanced.addActionListener(this);
		optionsPanel.add(buttonAdvanced);
		// After the loop i equals checkBoxCount, so the advanced button lands below every checkbox
		// position and the spacer goes one position further down.
		optionsPanelLayout.setConstraints(buttonAdvanced, new SVGridBagConstraints(0,i+1,1,1,100,0,new Insets(5,5,0,5),13,0));
		
		
		//force other components to be at the top of optionpanel to scale with parent in vertical dimension
		JPanel bottomSpacer = new JPanel();
		bottomSpacer.setOpaque(false);
		
		optionsPanel.add(bottomSpacer);
		optionsPanelLayout.setConstraints(bottomSpacer, new SVGridBagConstraints(0,i+2,1,1,100,100,new Insets(5,0,0,5),15,1));				
		
		subjectAndOptionsBackgroundPanel.add(optionsPanel);
		subjectAndOptionsBackgroundPanelLayout.setConstraints(optionsPanel, new SVGridBagConstraints(0,2,1,1,100,100,new Insets(15,10,10,10),18,1));
		
	}
	
	private void setupButtonPanel()
	{
		FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT, 5, 0);
		this.buttonPanel = new JPanel(buttonPanelLayout);
		buttonPanel.setOpaque(false);

		//add to this panel
		mainPanel.add(buttonPanel);
		mainPanelLayout.setConstraints(this.buttonPanel, new SVGridBagConstraints(0,1,1,1,100,0,new Insets(10,0,0,0),13,0));
		
		
	}
	
	public ShareNewPermissionsStep(WizardDialog wizardDialog)
	{
		super(new GridBagLayout());
		// The layout passed to super is kept as mainPanelLayout, and mainPanel is an alias for
		// this, so the setup methods add their panels directly to the step.
		mainPanelLayout = (GridBagLayout) this.getLayout();
		mainPanel = this;
		this.wizardDialog = wizardDialog;

	}
	
	public String getPersonalizedNoteText()
	{
		return personalizedNoteText;
	}
		
	//maps user selection the master permissions list
	private int getIndex(SVStyleCheckBox checkBox)
	{
		//find index that this checkbox belongs to
		SVStyleCheckBox checkBoxPermission;
		for(int i=0;i < permissionCheckBoxes.length;i++)
		{
			checkBoxPermission = permissionCheckBoxes[i];
			if(checkBoxPermission == checkBox)
				return i;  
		}
		return -1;
	}
	
	//maps master permission list to user selection 
	private int getIndex(int permissionID)
	{
		for(int i=0;i < permissionIDsForEachCheckBox.length;i++)
		{
			if(permissionID == permissionIDsForEachCheckBox[i])
				return i;
		}
		
		return -1;
	}
	
	//uncheck all containing user selected permissions
	private void processUncheck(int index)
	{
		//get the ID for this checkbox
		int permissionID = permissionIDsForEachCheckBox[index];
		
		//next, find out if this permission is contained by parent permissions
		int[] parentPemrissions = PermissionUtil.getContainingPermissions(permissionID);
		
		//go thru all of the containing permissions and get the index of each one
		for(int i=0;i<parentPemrissions.length;i++)
		{
			int parentPermissionID = parentPemrissions[i];
			if(parentPermissionID != 0) //null permission
			{
				int parentIndex = getIndex(parentPermissionID);
				if(parentIndex != -1)
				{
					SVStyleCheckBox parentCheckBox  = this.permissionCheckBoxes[parentIndex];
					if(parentCheckBox.isSelected()) //if parent is not checked, it is automatically satisfied
						parentCheckBox.setSelected(false);
				}
			}
		}
	}
	
	//check all contained permissions
	private void processCheck(int index)
	{
		//get the ID for this checkbox
		int permissionID = permissionIDsForEachCheckBox[index];
		
		//next, find out if there are any permissions contained by this permission
		int[] childPermissions = PermissionUtil.getContainedPermissions(permissionID);
		
		//go thru all of the contained permissions and get the index of each child that belongs
		//to the user selectable ones
		for(int i=0;i<childPermissions.length;i++)
		{
			int childPermissionID = childPermissions[i];
			int childIndex = getIndex(childPermissionID);
			if(childIndex == -1)
			{
				continue;
			}
			else
			{
				//we have the child index now
				//we should check this child
				SVStyleCheckBox childCheckBox = permissionCheckBoxes[childIndex];
				if(!childCheckBox.isSelected())
				{
					childCheckBox.setSelected(true);
				}
			}
		}
	}
	
	//inv: checkbox event was received
	//get permission that belongs to the checkbox
	private int getIDFromCheckBox(SVStyleCheckBox checkBox)
	{
		int permissionID = -1;
		for(int i=0;i < permissionCheckBoxes.length;i++)
		{
			if(checkBox ==  this.permissionCheckBoxes[i])
				permissionID =   permissionIDsForEachCheckBox[i];
		}
		return permissionID;
	}
	
	/**
	 * Checking a permission checks everything it contains, and unchecking one unchecks everything
	 * that contains it. Because setCheckboxForGivenPermissionID calls back into this method, the
	 * change carries on through further levels. For example, if X contains Y and Y contains Z,
	 * checking X checks Y and then Z, and unchecking Z unchecks Y and then X.
	 */
	private void setCheckBox(SVStyleCheckBox checkBox, boolean set)
	{
		checkBox.setSelected(set);
		
		//remember the permission this checkbox has
		//we need to uncheck or check all affected permissions 
		int permissionID  = getIDFromCheckBox(checkBox);
		int[] containedPermissions;
		int[] containingPermissions;
		if(permissionID != -1)
		{
			if(set)	//find all contained permissions and check them
			{
				//get all contained permissions
				containedPermissions  = PermissionUtil.getContainedPermissions(permissionID);
				
				// The null checks let a permission with no related permissions skip the cascade;
				// only the progress-button update that follows still runs.
				if(containedPermissions != null)
				{
					for(int i=0; i < containedPermissions.length; i++)
						setCheckboxForGivenPermissionID(containedPermissions[i], true);
				}
			}
			else  //find all parent permissions and uncheck them 
			{
				//get all containing permissions
				containingPermissions  = PermissionUtil.getContainingPermissions(permissionID);
				if(containingPermissions != null)
				{
					for(int i=0; i < containingPermissions.length; i++)
						setCheckboxForGivenPermissionID(containingPermissions[i], false);
				}
			}
		}
		
		//disable progressbutton if all checkboxes are unchecked
		if(isAllCheckBoxesUnchecked())
			wizardDialog.setProgressButtonEnabled(false);
		else
			wizardDialog.setProgressButtonEnabled(true);
	}
	
	//return true, if all checkboxes are unchecked
	private boolean isAllCheckBoxesUnchecked()
	{
		boolean allCheckBoxesAreUnchecked = true;
		for(int i=0; i<permissionCheckBoxes.length;i++)
		{
			if(permissionCheckBoxes[i].isSelected())
				allCheckBoxesAreUnchecked  = false;
		}
		return allCheckBoxesAreUnchecked;
	}
	
	public boolean getIsCancelled()
	{
		return this.isCancelled;
	}
	
	//get checkbox state that belongs to permissionID
	private boolean getCheckBoxState(int permissionID)
	{
		boolean checkBoxState = false;
		for(int i=0;i<this.permissionIDsForEachCheckBox.length;i++)
		{
			if(permissionID  == this.permissionIDsForEachCheckBox[i])
				checkBoxState = this.permissionCheckBoxes[i].isSelected();
		}
		
		return checkBoxState;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		// A checkbox click passes the state the box already has after the click to setCheckBox,
		// which then applies the related permission changes.
		if(e.getSource() instanceof SVStyleCheckBox)
		{
			SVStyleCheckBox cast  = (SVStyleCheckBox)e.getSource();
			setCheckBox(cast,cast.isSelected());
		}
		else if(e.getSource() == this.buttonAdvanced)
		{	
			//permission 1 is the admin permission
			lorlelin.webTop.client.gui3.sharingDialogs.a.a.AdvancedShareDialog newAdvancedPermissionsDialog = new lorlelin.webTop.client.gui3.sharingDialogs.a.a.AdvancedShareDialog(wizardDialog, getCheckBoxState(1),"");
			this.setPersonalizedNoteText(newAdvancedPermissionsDialog.getPersonalizedMessage());
			adminPrivilegeCheckedInAdvancedDialog = newAdvancedPermissionsDialog.isAdminChecked();
			setCheckboxForGivenPermissionID(1, newAdvancedPermissionsDialog.isAdminChecked());
			
		}
	}

	public boolean isOwner()
	{
		return this.isOwner;
	}
	
	public boolean isAdministrator()
	{
		// Assumes permission 1 is among the device type's applicable permissions, since the index
		// from getIndex is used without a -1 check.
		int index = getIndex(1);
		SVStyleCheckBox checkBox = this.permissionCheckBoxes[index];
		return checkBox.isSelected();
	}
	
	public void setAdministrator(boolean isSelected)
	{
		System.out.println("Setting administrator to "+isSelected);;
		int index = getIndex(1);
		SVStyleCheckBox checkBox = this.permissionCheckBoxes[index];
		// Sets the admin box directly, so unlike setCheckBox it does not change related
		// permissions or the progress button.
		checkBox.setSelected(isSelected);
	}
	
	public void setPersonalizedNoteText(String personalizedNoteText)
	{
		this.personalizedNoteText = personalizedNoteText;
	}
	
	public boolean isPermissionChecked(int index)
	{
		// index is a checkbox position, not a permission ID; positions follow the order of the
		// device type's applicable permissions.
		return this.permissionCheckBoxes[index].isSelected();
	}
	
	public boolean isPermissionChanged(int index)
	{
		// Compares against the state captured when the checkboxes were built, so toggling a box
		// twice counts as unchanged.
		if(this.isPermissionChecked(index) != this.initialCheckBoxStates[index])
			return true;
		
		return false;
	}
	
	public boolean isDataChanged()
	{
		// Returns as soon as one position differs from its initial state; hidden permissions 0 and
		// 1 are included.
		for(int i=0;i<permissionCheckBoxes.length;i++)
		{
			if(this.isPermissionChanged(i))
				return true;
		}
		
		return false;
	}
	
	public int getCheckedPermissionCount()
	{
		int checkedCount = 0;
		for(int i=0;i<permissionCheckBoxes.length;i++)
		{
			if(this.isPermissionChecked(i))
				checkedCount++;
		}
		
		return checkedCount;
	}
	
	public void insertActionButtons()
  	{
  		wizardActionButtonPanel = this.wizardDialog.getActionButtonPanel();
  		// A Swing component has only one parent, so adding buttonAdvanced here takes it out of the
  		// options panel and shows it among the wizard's action buttons; invalidate marks the panel
  		// for re-layout.
  		wizardActionButtonPanel.add(buttonAdvanced);
  		wizardActionButtonPanel.invalidate();
  	}
	
	//press next
	public void initialize()
	{
		// removeAll clears the step itself, since this is mainPanel, so every visit rebuilds all
		// child panels and resets the checkboxes and their initial states from the payload.
		this.removeAll();
		
		//retrieve data from WizardPayload
		Vector userData = this.wizardDialog.getWizardPayload().getUsersToShareWith();
		DeviceItem deviceData = this.wizardDialog.getWizardPayload().getDeviceToShare();
		AuthorizationAgent authorizationAgent = this.wizardDialog.getWizardPayload().getAuthorizationAgent();
		// The payload values are passed to the three-argument overload, which stores them in
		// fields before building the UI.
		initialize(deviceData, userData, authorizationAgent);
	}
	
	//press next
	public void process()
	{
		//perform upsell
		if(DeviceItemUtil.isUpgradeNeedExpected(deviceData) && lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils.isWesternDigitalAlliance())
		{
			Upsell.doUpsell(5);
		}
		if(getCheckedPermissionCount() == 0)
		{
			//no permission is selected; nothing is done here
		}
		
		for(int i=0; i < userData.size();i++)
		{
			//construct a new grant
			ClientUserItem individualUserData = (ClientUserItem)this.userData.elementAt(i);
			// An existing grant for this user and device is reused as is: no email is added and
			// its permissions are not changed, but it still gets a creation note and is recorded
			// as made.
			ClientGrantItem grantData = (ClientGrantItem)GrantItemUtil.findGrant(individualUserData, this.deviceData);
			
			if(grantData == null)  //grant was not found for this deviceData-grantee combo
			{
				// The standard share email is appended only while the agent's email list is empty.
				if(authorizationAgent.getEmailListSize() == 0)
				{
					//generate a customized standard email
					lorlelin.webTop.client.gui3.sharingDialogs.SelectDeviceDialog.appendShareEmail(individualUserData, deviceData, authorizationAgent);
				}

				//1. create an unapproved grant
				grantData = GrantItemUtil.createUnapprovedGrant((ClientDeviceItem)this.deviceData, individualUserData);
				
				//2.b get permissionID from the checkbox
				Vector selectedPermissions = getCheckedPermissionIDs();
				
				//2.c attach the permissions to the new grant
				for(int j=0;j < selectedPermissions.size();j++)
				{
					Integer permissionID = (Integer)selectedPermissions.elementAt(j);
					grantData.addTransmitPermissionCodes(permissionID);
				}
			}
			
			//3. create note
			NoteUtil.createGrantCreationNote(grantData, this.getPersonalizedNoteText());
			//add this grant to WizardPayload
			this.wizardDialog.getWizardPayload().addToGrantsSuccessfullyMade(grantData);
			
			//track the deviceData-grantee pair
			this.wizardDialog.getWizardPayload().addToUsersSuccessfullySharedWith(individualUserData);
			// Set to true inside the loop, so an empty user list leaves the completed flag
			// untouched.
			this.wizardDialog.getWizardPayload().setWizardCompleted(true);
		}
		//4. commit changes
		try
		{
			// One commit covers every grant from the loop. The payload already lists those grants
			// before this call; a failed commit is printed and leaves the wizard not completed.
			authorizationAgent.commitTransaction();
			System.out.println("ShareNewPermissionsStep::Process Transaction successful");
		}
		catch (PririTiaAuthorizationException e)
		{
			e.printStackTrace();
			this.wizardDialog.getWizardPayload().setWizardCompleted(false);
		}
	}

	/**
	 * Calls setCheckBox for every position holding permissionID, so related permissions follow
	 * too; the returned value is -1 whatever happens.
	 */
	private int setCheckboxForGivenPermissionID(int permissionID,boolean set)
	{
		for(int i=0;i < permissionIDsForEachCheckBox.length;i++)
		{
			if(permissionID == permissionIDsForEachCheckBox[i])
				this.setCheckBox(permissionCheckBoxes[i], set);
		}
		
		return -1;
	}
	
	//return a list of all checked permissions
	public Vector getCheckedPermissionIDs()
	{
		// Each ID is wrapped in an Integer, and contains compares by value, so each permission
		// appears at most once even if it held more than one checkbox position.
		Vector checkedPermissionIDs = new Vector(0,1);

		for(int i=0;i < permissionIDsForEachCheckBox.length;i++)
		{

			if((this.permissionCheckBoxes[i].isSelected()) && (!checkedPermissionIDs.contains(new Integer(permissionIDsForEachCheckBox[i]))))
			{
 					//add this permissionID to the list
					checkedPermissionIDs.add(new Integer(permissionIDsForEachCheckBox[i]));
			}
		}
		//handle adminPrivilegeCheckedInAdvancedDialog separately
		if(adminPrivilegeCheckedInAdvancedDialog)
		{
			//make sure there is no duplication of the admin permission
			if(!checkedPermissionIDs.contains(new Integer(1)))
				checkedPermissionIDs.add(new Integer(1));
		}
		
		return checkedPermissionIDs;
	}
	
	public WizardDialog getParentWizardDialog()
	{
		return this.wizardDialog;
	}
	
}
