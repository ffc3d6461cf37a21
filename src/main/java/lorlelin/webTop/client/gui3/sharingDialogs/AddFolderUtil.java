/*
 * Lets the user pick a local folder and turn it into a folder device inside a cloned authorization
 * transaction, and can scan a local device's folder for restricted file types. processAddFolder
 * does the shared work: it checks that the local node belongs to the root user, asks for a folder,
 * rejects relative and non-fixed-drive paths, reuses a matching existing local folder device, or
 * else creates one through the transaction. processAddFolderTransaction and
 * processAddFolderAndGrantTransaction each clone the user agent, call processAddFolder, and commit
 * only when it returns a device (the second also requires a successful sharing dialog). Any
 * exception there is printed and turned into -1 or null. notifyIfRestrictionsFound runs on its own
 * and shows a Swing notice panel.
 */
package lorlelin.webTop.client.gui3.sharingDialogs;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.StringFunctions;
import lorlelin.util.io.RestrictedFileRoutines;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHyperlink;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

public class AddFolderUtil {

    /**
     * Returns the committed device's id, or -1 when the user cancels, a check fails or any step
     * throws; -1 stays in place because the commit line is skipped. The commit also runs when
     * processAddFolder hands back an existing device rather than a new one.
     */
    public static long processAddFolderTransaction(JFrame parent) {
        long processId = -1;
        try {
            // All work goes through a clone of the user agent, and nothing created through it is
            // committed until commitTransaction runs.
            final AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
   
            DeviceItem deviceData = processAddFolder(transactionAuthAgent, parent);
            // A null device covers every refusal in processAddFolder: not the owner, chooser
            // cancelled, relative path or non-fixed drive.
            if (deviceData == null) {
                processId = -1;
            }else {
            	transactionAuthAgent.commitTransaction();
                System.out.println("Process Transaction successful");
                processId = deviceData.getDeviceItemId();
            }

        } catch (Exception e) {
        	e.printStackTrace();
        }
        return processId;    	
    }
    
    /**
     * Scans a local device for restricted file types and shows the matching notice panel.
     * @param parent
     * @param deviceToCheckForRestrictedContent
     */
    public static void notifyIfRestrictionsFound( Component parent, DeviceItem deviceToCheckForRestrictedContent ) {
        String restrictionsString =  lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_RESTRICTED_FILE_EXTENSIONS).toString();
        restrictionsString.replaceAll(",", ",&nbsp;"); //$NON-NLS-1$ //$NON-NLS-2$
        // The setting is one comma-separated string, so splitting gives one entry per extension;
        // for example "exe,bat" becomes {"exe", "bat"}.
        String[] restrictions = restrictionsString.split(","); //$NON-NLS-1$

        boolean restrictedFilesFound = false;
        //time in microseconds
        int searchTimeoutMicroseconds = 5000;
        String unsupportedURL = URLManager.getURL("URL_UNSUPPORTED");           
        
        try {
            // Only a device on the local node, in the user app, is scanned. Any other case throws
            // on purpose, so it reaches the same could-not-scan notice as a failed scan.
            if (AppRegistry.isUserApp() && NodeUtil.isNodeLocal(deviceToCheckForRestrictedContent.getNode())) {
            	String localPath=deviceToCheckForRestrictedContent.getLocationStr();
            	restrictedFilesFound = RestrictedFileRoutines.containsFileType( localPath, restrictions, searchTimeoutMicroseconds);
                
            }else {
            	throw new Exception("Can't Search Remote As Service");
            }
        }catch (Exception searchException) {
        	// the scan could not be performed, show the could-not-scan notice
			GridBagLayout messagePanelLayout = new GridBagLayout();
			JPanel messagePanel = new JPanel( messagePanelLayout );
			SVStyleLabel label = new SVStyleLabel( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_RESTRICTED_TIMEOUT_BODY_TEXT, 
					SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
			SVHyperlink link = new SVHyperlink(new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_RESTRICTED_TIMEOUT_BODY_LINK),
											   new SVNonConstantString(unsupportedURL), messagePanel );
						
			link.setFont( SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD) );
			link.setLinkColor( SVStyle.getColor( SVStyle.COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK ) );

			label.setBackground( SVStyle.getColor( SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR) );
			messagePanel.setBackground( SVStyle.getColor( SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR) );
			
			messagePanel.add( label );
			messagePanel.add( link );
	        
			// The label spans two columns and two rows from 0,0, so the link goes at row 2 below
			// it. Weight 100 with HORIZONTAL fill stretches both across the panel.
			messagePanelLayout.setConstraints( label, new SVGridBagConstraints( 0, 0, 2, 2,
					100, 0, new Insets( 0, 5, 0, 5 ), 
							GridBagConstraints.WEST, 	//contraint to left anchor
							GridBagConstraints.HORIZONTAL) );//allow spread
			messagePanelLayout.setConstraints( link, new SVGridBagConstraints( 0, 2, 1, 1,
					100, 0, new Insets( 2, 5, 0, 5 ), GridBagConstraints.WEST, 
					GridBagConstraints.HORIZONTAL) );//allow spread			
			// After this dialog is dismissed, control falls through with restrictedFilesFound
			// still false, so the found notice below is skipped.
			JOptionPane.showMessageDialog( parent, messagePanel );
        }
        
        // This notice is shown only when the scan completed and found a restricted type; a failed
        // scan leaves the flag false.
        if (restrictedFilesFound) {
			GridBagLayout messagePanelLayout = new GridBagLayout();
			JPanel messagePanel = new JPanel( messagePanelLayout );
			SVStyleLabel label = new SVStyleLabel( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_RESTRICTED_FOUND_BODY_TEXT, 
					SVStyle.FONT_DIALOG_STANDARD, SwingConstants.LEFT, SVStyle.COLOR_35_STANDARD_TEXT);
			SVHyperlink link = new SVHyperlink( new SVNonConstantString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_RESTRICTED_FOUND_BODY_LINK),
											   new SVNonConstantString(unsupportedURL), messagePanel );
			
			link.setFont( SVStyle.getFont(SVStyle.FONT_DIALOG_STANDARD) );
			link.setLinkColor( SVStyle.getColor( SVStyle.COLOR_35_TAB_INFORMATION_PANEL_HYPERLINK ) );

			label.setBackground( SVStyle.getColor( SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR) );
	
			messagePanel.setBackground( SVStyle.getColor( SVStyle.COLOR_35_DEFAULT_BACKGROUND_COLOR) );
			
			messagePanel.add( label );
			messagePanel.add( link );
	        
			// Unlike the timeout notice, the label here takes a single cell, so the link sits
			// directly beneath it at row 1.
			messagePanelLayout.setConstraints( label, new SVGridBagConstraints( 0, 0, 1, 1,
					100, 0, new Insets( 0, 5, 0, 5 ), 
							GridBagConstraints.WEST, 	//contraint to left anchor
							GridBagConstraints.HORIZONTAL) );//allow spread
			messagePanelLayout.setConstraints( link, new SVGridBagConstraints( 0, 1, 1, 1,
					100, 0, new Insets( 2, 5, 0, 5 ), GridBagConstraints.WEST, 
					GridBagConstraints.HORIZONTAL) );//allow spread			
			JOptionPane.showMessageDialog( parent, messagePanel );
        }

    }
    
    /**
     * Returns the sharing result only when the folder step and the user dialog both succeed, and
     * commits at that point. Otherwise it returns null and the cloned transaction is never
     * committed.
     */
    public static SharingResult processAddFolderAndGrantTransaction( JFrame parent  ) {
        try {
        	final AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
                       
        	DeviceItem deviceData = processAddFolder( transactionAuthAgent, parent);
        	if (deviceData == null) {
        		return null;
        	}

        	// show the sharing dialog
        	SharingResult results = lorlelin.webTop.client.gui3.sharingDialogs.a.SelectUserDialog.doDialog( parent, deviceData, transactionAuthAgent );
        	if (results == null || results.isSuccessful == false) {
        		return null;
        	}else {
        		transactionAuthAgent.commitTransaction();
        		System.out.println("Process Transaction successful");
        	}
        	return results;
        	
		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
    }
    
    
    /**
     * Returns the DeviceItem for a folder chosen by the user, creating it in the
     * given transaction unless the folder is already shared.
     * @param transactionAuthAgent
     * @param parent
     * @return the DeviceItem or null.
     */
    public static DeviceItem processAddFolder( AuthorizationAgent transactionAuthAgent, Component parent ) {
        // Only the root owner of the local node may add folders; anyone else sees a message in
        // which the USERNAME token is replaced by the registered owner's full name.
        boolean isOwner = NodeUtil.isLocalNodeOwnedByRootUser();
        if (!isOwner) {
        	String registeredOwnerOfThisNode = lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().getRootNodeOwnerFullName();   
            SVOptionPane.showMessageDialog( parent,
               new SVNonConstantString(SVStyle.internationalizeText(
            		lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace( 
               				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_ONLY_THE_OWNER, "USERNAME", registeredOwnerOfThisNode).toString(),
               				true, false)),
               		lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_CANT_ADD_FOLDER,
               		0 );
            return null;
        }
	        
        String folderStr = FolderChooser.getChosenFolder( parent );
        //if the user didn't make a selection, let's return immediately
        if (folderStr == null) {
            return null;
        }
        File existenceTest = new File( folderStr );
        // A relative path such as "docs" fails here and is reported with its text in place of the
        // LOCATION token. An absolute path is never empty, so the charAt(0) calls below have a
        // first character to read.
        boolean isAFolder = existenceTest.isAbsolute();
        if (!isAFolder) {
            SVOptionPane.showMessageDialog( parent,
            		new SVNonConstantString(SVStyle.internationalizeText(
            				lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace( 
            						lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_DOESNT_MAP, "LOCATION", folderStr).toString(), true, false)),
            								lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_CANT_ADD_FOLDER,
            				0 );
            return null;
        }
        
        //only folders on fixed local drives can be added; paths starting with a backslash are not local
        boolean isLocalDrive = folderStr.charAt(0) != '\\';
        if (isLocalDrive) {
        	char driveLetter = folderStr.charAt(0);
        	isLocalDrive = WindowsUtil.isDriveFixed(driveLetter);
        }
	        
	        if (!isLocalDrive) {
	        	SVOptionPane.showMessageDialog( parent, new SVNonConstantString(SVStyle.internationalizeText(
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString( lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_ONLY_LOCAL ).toString(), true, false)),
					lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_FOLDER_TRANSACTION_MNGR_CANT_ADD_FOLDER,
					0 );
	        	return null;
	        }
        
        System.out.println("User selected new share: " + folderStr ); //$NON-NLS-1$
        
        //reuse a local folder device that is already shared for this location
        List deviceDatas = NodeUtil.getLocalNodeForUser().getDeviceItems();
        for (int i = 0; i < deviceDatas.size(); ++i) {
        	DeviceItem deviceItem = (DeviceItem) deviceDatas.get( i );
	        if (!NodeUtil.isNodeLocal( deviceItem.getNode() )) {
	        	continue;
	        }else {
	        	int deviceType = deviceItem.getType();
	        	if (deviceType == 14 || deviceType == 11) {
	        		if (StringFunctions.areFilesEqual( deviceItem.getLocationStr(), folderStr)) {
		        		return deviceItem;
	        		}
	        	}
	        }
        }
        
	        
	    //create the folder device, named after the leaf folder name
	    String endOfFolderStr = getDirectoryWithoutPath(folderStr);
	    NodeItem nodeData = NodeUtil.getLocalNodeForUser();
	    // Creation goes through the transaction agent's reference to the local node, so the new
	    // device belongs to the pending transaction.
	    ClientNodeItem transactionNode = (ClientNodeItem) transactionAuthAgent.getLocalReference( nodeData );
	    return DeviceItemUtil.transactionCreateOwnedFolder( transactionNode, folderStr, endOfFolderStr, false, endOfFolderStr );
    }

    /**
     * Takes the text after whichever separator, '/' or '\\', occurs last. With no separator the
     * input comes back unchanged; for example "C:\\a/b\\c" gives "c", and a trailing separator as
     * in "C:\\" gives "".
     */
    public static String getDirectoryWithoutPath( String fullDirectoryName ) {
        int index = fullDirectoryName.lastIndexOf('/');
        int index2 = fullDirectoryName.lastIndexOf( '\\' );
        if (index2 > index) {
        	index = index2;
        }
        if (index == -1) return fullDirectoryName;
        
        return fullDirectoryName.substring( index + 1, fullDirectoryName.length());
        
    }

}
