/*
 * Wizard step that lists the computers offered by the wizard manager and registers the one the
 * user picks. prepareForDisplay loads the choices into the list, remembers which entry was
 * registered before and preselects one; selection events then enable Next. doNextAction reads the
 * selection back by index from the same Vector, asks for confirmation when it differs from the
 * remembered entry, and registers the chosen node ID with the server while a busy frame is shown.
 * Clicking the panel area around the list clears the selection.
 */
package lorlelin.webTop.client.gui3.registrationWizard;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.registration.NodeRegistration;
import lorlelin.webTop.client.registration.NodeSummaryData;

public class NodeSelectionPanel extends WizardPanel implements MouseListener, ListSelectionListener
{
	private SVStyleLabel	labelInstructions;
	
	/**
	 * The Vector shown in the list; list indices map directly onto its elements, which
	 * doNextAction casts to NodeSummaryData, so the two must always be set together as
	 * prepareForDisplay does.
	 */
	private Vector					nodeSummaries;
	private JList 					list;
	private JPanel					listPanel;
	
	public void setInitialFocus() { 
		list.requestFocus();	
	}

	/**
	 * Index of the previously registered entry in nodeSummaries, refreshed each time
	 * prepareForDisplay runs; -1 means there is none, and doNextAction then skips its confirmation
	 * dialog.
	 */
	int defaultIndex = -1;
	
	public void prepareForDisplay()
	{
		wizardManager.setEnabledButtonBack(true);
		// Next starts disabled here; the preselection below fires valueChanged, which enables it
		// again only when an entry actually ends up selected, so this call must come before the
		// selection is set.
		wizardManager.setEnabledButtonNext(false);
		wizardManager.setIsFinish(false);
		
		nodeSummaries = wizardManager.getInstallChoices();
		list.setListData(nodeSummaries);

		defaultIndex = WizardManager.getIndexOfPreviousName(nodeSummaries);
		int index = WizardManager.getIndexOfName(nodeSummaries);
		list.setSelectedIndex(index);
		
		setTitle(UIStrings.STRING_WIZARD_PANEL_INSTALL_OLD_IDENTIFY);

		lorlelin.webTop.client.apps.nas.a.UnregisteredNASConnectionGUI.launchDetectorOnSeparateThread(wizardManager);
	}
	
	/**
	 * Builds the instruction label above a scrolling list; the list is placed in listPanel, which
	 * fills the scroll pane, and the label and scroll pane occupy rows 1 and 2 of the inherited
	 * scrollPanel layout, with only the list row taking extra vertical space.
	 */
	public NodeSelectionPanel(WizardManager wizardManager)
	{
		super(wizardManager);

		labelInstructions = new SVStyleLabel(	UIStrings.STRING_WIZARD_PANEL_INSTALL_OLD_SELECT,
	                              SVStyle.FONT_REGISTRATION_WIZARD_BLURB, 
	                              2, 
	                              SVStyle.COLOR_REGISTRATION_WIZARD_TEXT);

		list = new JList();
		list.setBorder(BorderFactory.createLoweredBevelBorder());
		list.setFont(SVStyle.getFont(SVStyle.FONT_REGISTRATION_WIZARD_QUESTIONS, SVStyle.getLocale()));
		list.addListSelectionListener(this);
		list.setBorder(null);
		
		GridBagLayout listPanelLayout = new GridBagLayout();
		listPanel = new JPanel(listPanelLayout);
		// The list sits inside this white panel, so clicks on the empty area beneath the items
		// reach this listener and clear the selection in mouseClicked.
		listPanel.addMouseListener(this);
		listPanel.add(list);
		listPanelLayout.setConstraints(list, 
		                               new SVGridBagConstraints( 0, 0, 1, 1, 100, 100, 
                                                           new Insets(0, 0, 0, 0), 
                                                           18,
                                                           2));
		
		listPanel.setBackground(Color.white);
		
		JScrollPane listScrollPane = new JScrollPane(listPanel, 
				                                         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				                                         JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED); 
		listScrollPane.setPreferredSize(new Dimension(200,200));
		listScrollPane.getVerticalScrollBar().setFocusable(false);
		
    listScrollPane.setVerticalScrollBar(new SVScrollBar(1));
    listScrollPane.setHorizontalScrollBar(new SVScrollBar(0));
    listScrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		// Neither the list nor the scroll pane paints its own background, letting the white list
		// panel show through behind the items.
		list.setOpaque(false);
		listScrollPane.setOpaque(false);

		scrollPanel.add(labelInstructions);
		scrollPanel.add(listScrollPane);
		
	  	scrollPanelLayout.setConstraints(labelInstructions, 
                                         new SVGridBagConstraints( 0, 1, 1, 1, 100, 0, 
                                                                   new Insets(12, 30, 0, 0),
                                                                   17,
                                                                   2));
	  	
	  	scrollPanelLayout.setConstraints(listScrollPane, 
	  	                                 new SVGridBagConstraints( 0, 2, 1, 1, 100, 100, 
		                                                           new Insets(20, 40, 20, 40),
                                                               17, 
                                                               1));
	}
	
  /** Called when the user clicks "Next".
    * Registers the selected computer, asking for confirmation first if it differs
    * from the previously registered one.
    *
    * @return  true if the registration succeeded, false otherwise
    */
	public boolean doNextAction() {

		int selectedIndex = list.getSelectedIndex();
		// With no selection there is nothing to register, so the wizard stays on this page.
		if (selectedIndex < 0) return false;
		
		// The cast relies on getInstallChoices filling the Vector with NodeSummaryData objects.
		NodeSummaryData nodeSummaryData = (NodeSummaryData)nodeSummaries.elementAt(selectedIndex);
		String newName = nodeSummaryData.getName();
		// Confirmation is needed only when a previous entry exists and the user picked a different
		// one; for example, with the previous entry at 0 and a pick of 2, the dialog names both
		// computers, and any answer but Yes keeps the wizard on this page.
		if (defaultIndex != -1 && selectedIndex != defaultIndex) {
			NodeSummaryData oldNodeSummaryData = (NodeSummaryData)nodeSummaries.elementAt(defaultIndex);
			String oldName = oldNodeSummaryData.getName();
			String message = UIStrings.getStringWithTokenReplace(   UIStrings.STRING_WIZARD_PANEL_INSTALL_OLD_PREVIOUSLY_REGISTERED_BODY, 
                                                    "PREVIOUS_COMPUTER_NAME", 
                                                    oldName, 
                                                    "NEW_COMPUTER_NAME", 
                                                    newName);
			int result = SVOptionPane.showConfirmDialog(this, 
                                                  new SVNonConstantString(message),
                                                  UIStrings.STRING_WIZARD_PANEL_INSTALL_OLD_PREVIOUSLY_REGISTERED_TITLE, 
                                                  JOptionPane.YES_NO_OPTION);
			if (result != JOptionPane.YES_OPTION) return false;
		}
		int nodeID = nodeSummaryData.getNodeID();
		
    // The busy frame is ended on both the success and the failure path, before returning or before
    // showing the error dialog.
    BusyFrame busyFrame = new BusyFrame( UIStrings.getString(UIStrings.STRING_REGISTRATION_AUTHENTICATION_CONNECTING).toString(), 
                                         UIStrings.getString(UIStrings.STRING_REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS).toString());
		NodeRegistration nodeRegistration = new NodeRegistration(WizardManager.getServerURL());
		// On success the registration results are saved and the chosen name is stored before Next
		// proceeds; on failure the user sees an error and stays on this page.
		boolean isSuccess = nodeRegistration.registerNode(nodeID);
		if (isSuccess) {
			nodeRegistration.saveAllResults();
			InstallNewPanel.storeInstalledNodeName(newName);
			busyFrame.end();
			return true;
		} else {
			busyFrame.end();
			SVOptionPane.showMessageDialog(this,
					UIStrings.STRING_WIZARD_PANEL_INSTALL_OLD_UNABLE_TO_REGISTER_BODY,
					UIStrings.STRING_WIZARD_PANEL_INSTALL_OLD_UNABLE_TO_REGISTER_TITLE,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}	

	/**
	 * Only ever enables Next; it is disabled again each time prepareForDisplay runs.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (list.getSelectedIndices().length > 0) {
			wizardManager.setEnabledButtonNext(true);
		}
	}

	public void mouseClicked(MouseEvent e) {
		// Only clicks on the surrounding panel count here; clicks on list items are handled by the
		// list itself.
		if (e.getSource() == listPanel) list.clearSelection();
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
}
