package lorlelin.webTop.client.gui3.d;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNoteItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NoteItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStringKeys;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTableResourceBundle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;

/**
 * The alert manager: the notes of the logged-in user (a NoteRow each: icon, subject, date), the
 * selected note's text, and for a note that invites the user to a share, the buttons that accept
 * or decline it. One dialog at a time (the singleton); it follows changes of the user's data.
 */
public class AlertManagerDialog extends JDialog implements ActionListener, ListSelectionListener, AuthorizationChangeNotifyListener {

	private static AlertManagerDialog alertManagerDialogSingleton = null;

	private DefaultTableModel tableModel;
	private JTable table;
	private Vector noteRows = new Vector();
	private JEditorPane noteText;
	private SVStyleButton acceptButton;
	private SVStyleButton declineButton;
	private SVStyleButton deleteButton;
	private SVStyleButton closeButton;

	public static synchronized AlertManagerDialog getAlertManagerDialogSingleton(Frame owner) {
		if (alertManagerDialogSingleton == null) {
			alertManagerDialogSingleton = new AlertManagerDialog(owner);
		}
		alertManagerDialogSingleton.refreshNotes();
		return alertManagerDialogSingleton;
	}

	/**
	 * The dialog with the note that goes with the grant (its invitation) selected.
	 */
	public static synchronized AlertManagerDialog getAlertManagerDialogSingleton(Frame owner, GrantItem grant) {
		AlertManagerDialog dialog = getAlertManagerDialogSingleton(owner);
		NoteItem note = (grant == null) ? null : GrantItemUtil.getAssociatedNote((ClientGrantItem)grant);
		if (note != null) {
			dialog.selectNote(note);
		}
		return dialog;
	}

	public static synchronized boolean isAlertManagerDialogSingletonVisible() {
		return (alertManagerDialogSingleton != null) && alertManagerDialogSingleton.isVisible();
	}

	public static synchronized void destroySingleton() {
		if (alertManagerDialogSingleton != null) {
			CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().removeDataSetListener(alertManagerDialogSingleton);
			alertManagerDialogSingleton.dispose();
			alertManagerDialogSingleton = null;
		}
	}

	private AlertManagerDialog(Frame owner) {
		super(owner, false);
		setTitle(StringTable.getString(UIStringKeys.STRING_ALERT_MANAGER_DIALOG_TITLE).toString());

		tableModel = new DefaultTableModel(new Object[] {"", "", ""}, 0) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		table = new JTable(tableModel);
		table.setTableHeader(null);
		table.setShowGrid(false);
		table.setDefaultRenderer(Object.class, new NoteCellRenderer());
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.getSelectionModel().addListSelectionListener(this);
		table.getColumnModel().getColumn(NoteRow.COLUMN_TYPE_TYPE).setMaxWidth(NoteRow.COLUMN_FIXED_WIDTH_TYPE);
		table.getColumnModel().getColumn(NoteRow.COLUMN_TYPE_SUBJECT).setPreferredWidth(NoteRow.COLUMN_FIXED_WIDTH_SUBJECT);
		table.getColumnModel().getColumn(NoteRow.COLUMN_TYPE_DATE).setMinWidth(NoteRow.COLUMN_MIN_WIDTH_DATE);

		noteText = new JEditorPane("text/html", "");
		noteText.setEditable(false);

		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), new JScrollPane(noteText));
		splitPane.setResizeWeight(0.6);

		acceptButton = new SVStyleButton(StringTable.STRING_NOTES_ACCEPT, SVStyle.FONT_BUTTON_STANDARD);
		declineButton = new SVStyleButton(StringTable.STRING_NOTES_DECLINE, SVStyle.FONT_BUTTON_STANDARD);
		deleteButton = new SVStyleButton(StringTableResourceBundle.STRING_BUTTON_DELETE, SVStyle.FONT_BUTTON_STANDARD);
		closeButton = new SVStyleButton(StringTableResourceBundle.STRING_BUTTON_OK, SVStyle.FONT_BUTTON_STANDARD);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		SVStyleButton[] buttons = {acceptButton, declineButton, deleteButton, closeButton};
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].addActionListener(this);
			buttonPanel.add(buttons[i]);
		}

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(splitPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setSize(new Dimension(520, 420));
		ComponentStyles.centerFrame(this);

		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addDataSetListener(this);
		updateSelection();
	}

	/**
	 * Fills the table with the root user's notes, keeping the selected note selected.
	 */
	private void refreshNotes() {
		NoteItem selected = getSelectedNote();
		noteRows.clear();
		tableModel.setRowCount(0);
		List notes = (AuthorizationUtil.getRootUser() == null) ? null : AuthorizationUtil.getRootUser().getNotes();
		if (notes != null) {
			for (int i = 0; i < notes.size(); i++) {
				NoteRow row = new NoteRow((NoteItem)notes.get(i));
				noteRows.add(row);
				tableModel.addRow(row);
			}
		}
		if (selected != null) {
			selectNote(selected);
		}
		updateSelection();
	}

	private void selectNote(NoteItem note) {
		for (int i = 0; i < noteRows.size(); i++) {
			if (((NoteRow)noteRows.get(i)).getNote().getNoteId().equals(note.getNoteId())) {
				table.getSelectionModel().setSelectionInterval(i, i);
				table.scrollRectToVisible(table.getCellRect(i, 0, true));
				return;
			}
		}
	}

	private NoteRow getSelectedRow() {
		int index = table.getSelectedRow();
		return (index < 0 || index >= noteRows.size()) ? null : (NoteRow)noteRows.get(index);
	}

	private NoteItem getSelectedNote() {
		NoteRow row = getSelectedRow();
		return (row == null) ? null : row.getNote();
	}

	/**
	 * The grant a note invites to, while it is not accepted yet; else null.
	 */
	private static GrantItem getPendingGrant(NoteItem note) {
		GrantItem grant = (note == null) ? null : NoteUtil.getAssociatedGrantItem(note);
		return (grant != null && !grant.isAccepted()) ? grant : null;
	}

	private void updateSelection() {
		NoteRow row = getSelectedRow();
		if (row == null) {
			noteText.setText("");
		} else {
			noteText.setText("<HTML>" + row.getFullDateString() + "<BR><BR>" + row.getSubject() + "<BR><BR>" + row.getPersonalNote() + "</HTML>");
			noteText.setCaretPosition(0);
		}
		boolean isInvitation = (row != null) && (getPendingGrant(row.getNote()) != null);
		acceptButton.setEnabled(isInvitation);
		declineButton.setEnabled(isInvitation);
		deleteButton.setEnabled(row != null);
	}

	/**
	 * Accepts or declines the grant of the selected invitation: the invitation note goes, the
	 * sharer gets the answer as a note, and the grant is accepted or deleted, in one transaction.
	 */
	private void respondToInvitation(boolean doAccept) throws Exception {
		NoteItem note = getSelectedNote();
		GrantItem grant = getPendingGrant(note);
		if (grant == null) {
			return;
		}
		AuthorizationAgent transactionAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
		ClientGrantItem grantItem = (ClientGrantItem)transactionAgent.getLocalReference(grant);
		((ClientNoteItem)transactionAgent.getLocalReference(note)).delete();
		NoteUtil.createGrantResponseNote(grantItem, null, doAccept);
		if (doAccept) {
			grantItem.setAccepted(true);
		} else {
			grantItem.delete();
		}
		transactionAgent.commitTransaction();
		refreshNotes();
	}

	private void deleteSelectedNote() throws Exception {
		NoteItem note = getSelectedNote();
		if (note == null) {
			return;
		}
		AuthorizationAgent transactionAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
		((ClientNoteItem)transactionAgent.getLocalReference(note)).delete();
		transactionAgent.commitTransaction();
		refreshNotes();
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == acceptButton) {
				respondToInvitation(true);
			} else if (e.getSource() == declineButton) {
				respondToInvitation(false);
			} else if (e.getSource() == deleteButton) {
				deleteSelectedNote();
			} else if (e.getSource() == closeButton) {
				setVisible(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void valueChanged(ListSelectionEvent e) {
		if (!e.getValueIsAdjusting()) {
			updateSelection();
		}
	}

	public void notifyAuthorizationChanged() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshNotes();
			}
		});
	}
}
