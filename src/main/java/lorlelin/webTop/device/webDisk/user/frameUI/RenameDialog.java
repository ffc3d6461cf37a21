/*
 * Lays out the rename dialog in a GridBagLayout: an info label, a text field prefilled with the
 * old name, and OK and Cancel buttons, placed through GridBagUtil. The constructor only builds and
 * arranges these components. It does not size or show the dialog, and it attaches no listeners to
 * the buttons or the field.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * This class implements the webdisk 'rename file' dialog.
 */
public class RenameDialog extends JDialog {

    //
    //  Instance variables.
    //
    private SVStyleLabel info;
    private JTextField name;
    private SVStyleButton okButton;
    private SVStyleButton cancelButton;

    /**
     * Dialog constructor.
     */
    public RenameDialog(String oldName, JFrame owner) {
        // With a JFrame owner the dialog stays tied to that frame, and it is modeless because no
        // modality is passed.
        super(owner);
        // Reads the title through UIStrings and converts it with toString, so the string table
        // must already be loaded; ShellApplication.initialize does this via setupStringTable.
        setTitle(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_RENAME_DIALOG_TITLE).toString());
        info = new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_RENAME_DIALOG_INFO, SVStyle.FONT_BUTTON_STANDARD);
        // The column count sets only the preferred width; the text a user types is not limited to
        // 40 characters.
        name = new JTextField(oldName, 40);
        okButton = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_OK, SVStyle.FONT_BUTTON_STANDARD);
        cancelButton = new SVStyleButton(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_CANCEL, SVStyle.FONT_BUTTON_STANDARD);
        Container contents = getContentPane();
        contents.setLayout(new GridBagLayout());
        // A single constraints object is passed to all four additions, and each call supplies the
        // cell position and span for its component.
        GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
        GridBagUtil.addComponent(info, contents, gbc, 0, 0, 2, 1);
        GridBagUtil.addComponent(name, contents, gbc, 0, 1, 2, 1);
        GridBagUtil.addComponent(okButton, contents, gbc, 0, 2, 1, 1);
        GridBagUtil.addComponent(cancelButton, contents, gbc, 1, 2, 1, 1);
    }
}
