package lorlelin.webTop.client.gui3.sharingDialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 *  File chooser that only allows the selection of a folder
 */
public class FolderChooser extends JFileChooser
{
	/**
	 *  Queries the user for a directory and returns the selection.
	 *
	 *  @param parent       The component that this dialog is shown in front of, may be null.
	 *
	 *  @return The path of the chosen directory, or null if none was chosen.
	 */
	public static String getChosenFolder( Component parent )
	{
		// Null means the user cancelled, or approved without a selection.
		String rootPath = null;

		FolderChooser folderChooser = new FolderChooser();
		int choiceMade = folderChooser.showDialog( parent );
		// Cancel, error and close all return null.
		if (choiceMade != JFileChooser.APPROVE_OPTION)
				return null;

		File result = folderChooser.getSelectedFile();
		if ( result == null )
				return null;

		rootPath = result.toString();
		return rootPath;
	}

	/**
	 *  Builds the chooser and hides the parts not needed for picking a folder.
	 */
	public FolderChooser()
	{
		// Replace the title and text field panels with empty covers
		if ( getComponent(2) != null && getComponent(2) instanceof JPanel ){
                    JPanel panel = (JPanel)getComponent(2);
                    if ( panel.getComponent(2) != null && panel.getComponent(2) instanceof JPanel ){
                        JPanel filesPanel = (JPanel)panel.getComponent(2);
                        if ( filesPanel.getComponent(2) != null && filesPanel.getComponent(2) instanceof
                        JPanel ){
                            JPanel titlesPanel = (JPanel)filesPanel.getComponent(0);
                            JPanel titlesCover = new JPanel();
                            // Not opaque, so its red background never shows.
                            titlesCover.setOpaque(false);
                            titlesCover.setBackground(Color.red);
                            // The cover keeps the old preferred size, so the surrounding layout
                            // does not shift.
                            titlesCover.setPreferredSize(titlesPanel.getPreferredSize());
                            titlesPanel.removeAll();
                            titlesPanel.add(titlesCover);
                        }
                        if ( filesPanel.getComponent(2) != null && filesPanel.getComponent(2) instanceof
                        JPanel ){
                            JPanel textFieldsPanel = (JPanel)filesPanel.getComponent(2);
                            JPanel textFieldsCover = new JPanel();
                            textFieldsCover.setOpaque(false);
                            textFieldsCover.setBackground(Color.red);
                            textFieldsCover.setPreferredSize(textFieldsPanel.getPreferredSize());
                            textFieldsPanel.removeAll();
                            textFieldsPanel.add(textFieldsCover);
                        }
                    }
		}

		// Hide toolbar buttons
		if ( getComponent(0) != null && getComponent(0) instanceof JToolBar )
		{
                    JToolBar toolBar = (JToolBar)getComponent(0);
                    // Toolbar children 1 to 4 are hidden. Child 0 stays visible.
                    toolBar.getComponent(1).setVisible( false );
                    toolBar.getComponent(2).setVisible( false );
                    toolBar.getComponent(3).setVisible( false );
                    toolBar.getComponent(4).setVisible( false );
		}

		// Hide the second component
		if ( getComponent(1) != null )
			getComponent(1).setVisible( false );

		// Without the accept-all filter, only the chooser's folder listing remains.
		setAcceptAllFileFilterUsed( false );
		setApproveButtonToolTipText( UIStrings.getString( UIStrings.STRING_FOLDER_CHOOSER_CHOOSE_FOLDER ).toString() );
		// 'S' matches the Share button label used by showDialog.
		setApproveButtonMnemonic( 'S' );
		setDialogTitle( UIStrings.getString( UIStrings.STRING_FOLDER_CHOOSER_CHOOSE_FOLDER ).toString() );
		setMultiSelectionEnabled( false );
		// Only directories can be approved, and with multi-selection off getSelectedFile returns a
		// single folder.
		setFileSelectionMode( DIRECTORIES_ONLY );
		// The chooser always starts at this fixed path.
		setCurrentDirectory( new File( "C:\\" ) );
	}

	public int showDialog(Component parent) throws HeadlessException
	{
		// Every call through this overload shows the share text on the approve button. The tooltip
		// still reads as choose folder.
		String button = UIStrings.getString( UIStrings.STRING_FOLDER_CHOOSER_SHARE ).toString();
		return super.showDialog( parent, button );
	}
}
