package lorlelin.webTop.client.gui3.k;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.server.database.hibernate.NodeItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStringKeys;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTableResourceBundle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;

/**
 * The remove-computer dialog (File menu): lists the computers the user owns and removes the one
 * chosen from the account. The computer in use and a computer that is running are not removed.
 */
public class RemoveComputerDialog extends JDialog implements ActionListener {

	private DefaultListModel listModel = new DefaultListModel();
	private JList nodeList;
	private SVStyleButton removeButton;
	private SVStyleButton cancelButton;

	public RemoveComputerDialog(Frame owner) {
		super(owner, true);
		setTitle(StringTable.getString(UIStringKeys.STRING_MENU_ITEM_REMOVE_COMPUTER).toString());
		nodeList = new JList(listModel);
		nodeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		nodeList.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(list, ((NodeItem)value).getNodeName(), index, isSelected, cellHasFocus);
			}
		});
		fillList();

		removeButton = new SVStyleButton(StringTableResourceBundle.STRING_BUTTON_DELETE, SVStyle.FONT_BUTTON_STANDARD);
		cancelButton = new SVStyleButton(StringTableResourceBundle.STRING_BUTTON_CANCEL, SVStyle.FONT_BUTTON_STANDARD);
		removeButton.addActionListener(this);
		cancelButton.addActionListener(this);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(removeButton);
		buttonPanel.add(cancelButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(nodeList), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setSize(320, 260);
		ComponentStyles.centerFrame(this);
		setVisible(true);
	}

	private void fillList() {
		listModel.clear();
		List nodes = AuthorizationUtil.getRootUser().getNodes();
		for (int i = 0; i < nodes.size(); i++) {
			NodeItem node = (NodeItem)nodes.get(i);
			if (NodeUtil.isOwnedByRootUser(node) && !node.isGroupNode()) {
				listModel.addElement(node);
			}
		}
	}

	private void removeSelectedNode() throws Exception {
		NodeItem node = (NodeItem)nodeList.getSelectedValue();
		if (node == null) {
			return;
		}
		if (NodeUtil.isNodeLocal(node)) {
			SVOptionPane.showMessageDialog(this, UIStringKeys.STRING_CANNOT_DELETE_COMPUTER_YOU_ARE_USING, UIStringKeys.STRING_MENU_ITEM_REMOVE_COMPUTER, 0);
			return;
		}
		if (NodeUtil.isConnected(node)) {
			SVOptionPane.showMessageDialog(this, UIStringKeys.STRING_CANNOT_DELETE_RUNNING_COMPUTER, UIStringKeys.STRING_MENU_ITEM_REMOVE_COMPUTER, 0);
			return;
		}
		AuthorizationAgent transactionAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
		((ClientNodeItem)transactionAgent.getLocalReference(node)).delete();
		transactionAgent.commitTransaction();
		fillList();
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == removeButton) {
				removeSelectedNode();
			} else if (e.getSource() == cancelButton) {
				dispose();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
