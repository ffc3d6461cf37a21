/*
 * Shows a one-item popup menu at a given point and, when that item is chosen, deletes one user's
 * sharing grants inside a transaction. The constructor builds and shows the menu at once and
 * passes itself to the menu item. actionPerformed clones the authorization agent, maps the stored
 * user into that clone, and commits only if the grant deletion reports success.
 */
package lorlelin.webTop.client.gui3.m;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPopupMenu;

import lorlelin.webTop.client.gui3.e.SharingTab;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleMenuItem;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class RemoveSharesPopup implements ActionListener
{
	private UserItem userData;
	
	private SVStyleMenuItem menuItemRemoveShares;
	
	
	
	
	public RemoveSharesPopup(UserItem userData, Component parentComponent, Point location)
	{
		this.userData = userData;
		
		final JPopupMenu menu = new JPopupMenu();
		
		// Menu Item for removing all shares
		menuItemRemoveShares = new SVStyleMenuItem(UIStrings.STRING_REMOVE_ALL_SHARES, SVStyle.FONT_BUTTON_STANDARD, this, menu);
		
		
		menu.show(parentComponent, location.x, location.y);
	}
	
	
	
	
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		
		if(source == menuItemRemoveShares)
		{
			try
			{
				// Working on a cloned agent keeps the changes apart until commitTransaction; a
				// false result from the deletion leaves them uncommitted.
				AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
				
				ClientUserItem userTransaction = (ClientUserItem) transactionAuthAgent.getLocalReference(userData);
				
				boolean success = SharingTab.guiDeleteUserGrants(userTransaction);
				
				if(success == true)
				{
					transactionAuthAgent.commitTransaction();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}


}
