package lorlelin.webTop.client.gui3.sharingDialogs.a;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.EmailElement;
import com.priritia.communication.authorization.UserFinder;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.List;
import java.util.Vector;

import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.StringVector;

/*
Used to analyze the stuff they've stuck in the typed in field
For now it figures who is registered or not.
*/

public class UserListAnalyzer
{
	AuthorizationAgent transactionAuthAgent;
	DeviceItem deviceData;
	
	public StringVector invalidEmails = null;
	public StringVector invitationEmails = null;
	
	/*
	Filled up by createInvitations.
	*/
	public Vector invitationUserItems = null;
	
	public StringVector registeredEmails = null;
	/*
	Filled up on analyze.
	*/
	public Vector registeredUserItems = null;
	
	
	

	/*
	Uses the authorization agent passed in for all lookups and invitations.
	*/
	public UserListAnalyzer(AuthorizationAgent transactionAuthAgent, DeviceItem deviceData)	
	{
		this.transactionAuthAgent = transactionAuthAgent;
		this.deviceData = deviceData;
	}

	
	
	private char[] separatorCharacters =
	{
		' ',
		',',
		';'
	};

	/*
	Characters that make an email address invalid.
	*/
	private char[] invalidChars =
	{
		'<',
		'>',
		'[',
		']',
		'(',
		')',
		':',
		'/',
		'\\',
		'"'

	};


	/**
	 * Every call discards earlier results. Blank input leaves all lists empty. A token lands in
	 * invalidEmails, registeredEmails or invitationEmails. If the lookup fails it lands in none of
	 * them.
	 */
	public void analyze(String userListStr)
	{
		String [] emailStrings;
		String emailStr;
		
		invalidEmails = new StringVector(5,5);
		invitationEmails = new StringVector(5,5);
		registeredEmails = new StringVector(5,5);
		registeredUserItems = new Vector(5,5);
			
		int i, badCharIndex;
		
		if (userListStr.trim().length() == 0)
			return;
		else
		{
			// Space, comma and semicolon all separate addresses; each piece is trimmed below.
			emailStrings = StringFunctions.separate(userListStr, separatorCharacters, false);
			
			for (i = 0; i < emailStrings.length; i++)
			{
				emailStr = emailStrings[i].trim();
				
				/*
				Is email even syntaxically correct?
				(Can't even check from here if this is a real email on the net.)
				*/
				badCharIndex = StringFunctions.getIndex (emailStr, invalidChars);
				// The forbidden-character check runs before the syntax check. Either failure marks
				// the address invalid.
				if (badCharIndex != -1)
					this.invalidEmails.add(emailStr);
				else
				
				if (!DataFormatCheck.isEmailSyntaxValid (emailStr))
					invalidEmails.add(emailStr);				
				else
				{
					/*
					Is email a known registered user?
					*/
					UserFinder userDataFinder = UserFinder.createEmailUserFinder (emailStr);
					try
					{
						// One lookup through the authorization agent for each syntactically valid
						// address.
						List foundUserItems = userDataFinder.getFoundClientDataObjects (transactionAuthAgent);
									
						/*
						Only the first match is used.
						*/
						int foundCount = foundUserItems.size();	
						if (foundCount > 0)
						{
							registeredEmails.add(emailStr);
							
							// Added together with registeredEmails, so both lists keep the same
							// indexes.
							registeredUserItems.add(foundUserItems.get(0));
						}
						else
						{
							/*
							Not a registered user, set aside for invitation.
							*/
							invitationEmails.add(emailStr);
						}
					}
					catch (Exception ex)
					{
						// The address is only printed here and is not added to any list.
						ex.printStackTrace();
					}
				}
			}
		}
		
	}
	


	/**
	 * Must follow analyze, because it reads invitationEmails. It replaces invitationUserItems,
	 * whose indexes match invitationEmails. Each address gets a created user item named "INVITEE"
	 * and one email queued on the agent.
	 */
	public void createInvitations (String subjectStr, String bodyStr)
	{
		invitationUserItems = new Vector(invitationEmails.size());
		UserItem sender;
		ClientUserItem invitationUserItem;
		
		// The agent's root object is cast to UserItem and is the sender of every invitation.
		sender = (UserItem) transactionAuthAgent.getRootDataObject();
					
		for (int i = 0; i < invitationEmails.size(); i++)
		{
			String invitationEmail = this.invitationEmails.getString(i);
			invitationUserItem = new ClientUserItem();
			invitationUserItem.setAuthorizationAgent(transactionAuthAgent);
			
			invitationUserItem.setUserName("INVITEE");

			invitationUserItem.setEmail(invitationEmail);
			invitationUserItem.create();
			
			String [] destinations = {
				invitationEmail
			};
			EmailElement email = new EmailElement(
				sender,
				destinations,
				subjectStr,
				bodyStr,
				bodyStr
				);
			transactionAuthAgent.addEmailElement(email);

			invitationUserItems.addElement(invitationUserItem);

		}
	}
}
