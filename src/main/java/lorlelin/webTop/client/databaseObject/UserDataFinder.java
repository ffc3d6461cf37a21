package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.util.io.LegacyServiceCalls;

/**
*  Finds users when searched by 
*  email address, username, and/or first/last name.
*/
public class UserDataFinder
{
  // stores the results in the search
  private Vector foundUserData = new Vector(10, 10);

  // retrieve the managers from the tableSetManager
  private UserManager userManager;
  private TableSetManager tableSetManager;

  /**
  * Constructor.
  *
  * @param _tableSetManager  the TableSetManager whose user manager creates the found users
  */
  public UserDataFinder(TableSetManager _tableSetManager)
  {
    tableSetManager = _tableSetManager;
    // The user manager is fetched once here, so the TableSetManager must already have one when
    // this finder is built.
    userManager = tableSetManager.getUserManager();
  }

  /**
  *  Does a user lookup for the given email address.
  *  Stores the results in this UserDataFinder.  
  *  
  *  @return true on success, though results may contain zero users
  */
  public boolean doEmailLookup(String emailAddress)
  {
    // Email lookups send an empty second string so every request has the same layout: the type
    // code followed by two strings.
    return doLookup(LOOKUP_TYPE_EMAIL, emailAddress, "");
  }

  /**
  *  Does a user lookup for the given username.
  *  Stores the results in this UserDataFinder.  
  *  
  *  @return true on success, though results may contain zero users
  */
  public boolean doUsernameLookup(String username)
  {
    return doLookup(LOOKUP_TYPE_USERNAME, username, "");
  }

  /**
  *  Does a user lookup for the given first and last names.
  *  Stores the results in this UserDataFinder.  
  *  
  *  @return true on success, though results may contain zero users
  */
  public boolean doNameLookup(String firstName, String lastName)
  {
    return doLookup(LOOKUP_TYPE_FIRSTLAST, firstName, lastName);
  }

  /**
  *  Does the specified type of user lookup through a service call.
  *  Stores the results in this UserDataFinder.  
  */
  private boolean doLookup(int lookupType, String matchStr1, String matchStr2)
  {
    // remove old results that were previously stored
    foundUserData.removeAllElements();

    // create the service message to send
    Message message = MessageFactory.createInputMessage(10018L);

    // attach parameters
    message.addParameterInt(lookupType);
    // The parameters go in a fixed order: lookup type, then the first match string, then the
    // second.
    message.addParameterString(matchStr1);
    message.addParameterString(matchStr2);

    // send the message to the servers and retrieve the response
    Message resultMessage = 
           LegacyServiceCalls.callServiceToServers(
                               message, 
                               10018L, 
                               10019L);

    // make sure service call completed successfully (message type 2 marks a failure)
    if (resultMessage == null || resultMessage.getMessageType() == 2) 
    {
      // The old results were cleared before the call, so after a false return getFoundSize() is 0.
      System.out.println("UserDataFinder.doLookup ERROR in service call");
      return false;
    }

    // start at the first available parameter
    int parameterIndex = 0;

    // get the number of users found
    int foundCount = resultMessage.getParameterInt(parameterIndex++);

System.out.println("FOUND USERS FOUND USERS"+foundCount);

    // if none were found, we're done
    if (foundCount == 0)
      return true;

    // loop through all the found users to retrieve the data
    for (int i = 0; i < foundCount; i++)
    {
      // retrieve the user's info
      int userItemID 
              = resultMessage.getParameterInt(parameterIndex++);
      // Each user takes five parameters in a row: id, username, first name, last name, email.
      // Index 0 holds the count, so the first user uses 1 to 5 and the second starts at 6.
      String username 
              = resultMessage.getParameterString(parameterIndex++);
      String firstName 
              = resultMessage.getParameterString(parameterIndex++);
      String lastName 
              = resultMessage.getParameterString(parameterIndex++);
      String email 
              = resultMessage.getParameterString(parameterIndex++);

      // create a temporary user data instance for this user
      UserData userData 
           = userManager.createTemporaryUser(
                            userItemID, 
                            firstName, lastName, email, username);

System.out.println("   GOT HIM: id="+userItemID+" isTemp="+userData.getIsTemporary());
System.out.println("       HIM: id="+userData.getInstanceID());

      // add him to this vector of users that have been found
      foundUserData.addElement(userData);
    }

    return true;
  }

  public int getFoundSize()
  { return foundUserData.size(); }

  /**
   * This returns the live vector, not a copy. The next lookup empties it.
   */
  public Vector getMatchingUserData()
  { return foundUserData; }

  /**
  *  Creates and returns a vector of all matching users that are
  *  not temporary.
  */
  public Vector getExistingMatchingUserData()
  {
    // create a temporary vector
    Vector temp = new Vector(10, 10);

    // go through every found user
    for (int i = 0; i < foundUserData.size(); i++)
    {
      // This method and getNewMatchingUserData split the found users by the temporary flag, so
      // together they cover every found user.
      UserData userData = (UserData)foundUserData.elementAt(i);
      if (!userData.getIsTemporary())
        temp.addElement(userData);
    }

    return temp;
  }

  /**
  *  Creates and returns a vector of all matching users that are
  *  temporary.
  */
  public Vector getNewMatchingUserData()
  {
    // create a temporary vector
    Vector temp = new Vector(10, 10);

    // go through every found user
    for (int i = 0; i < foundUserData.size(); i++)
    {
      UserData userData = (UserData)foundUserData.elementAt(i);
      if (userData.getIsTemporary())
        temp.addElement(userData);
    }

    return temp;
  }

  /**
   * The lookup code is sent as the first parameter of the service message.
   */
  public static final int LOOKUP_TYPE_EMAIL = 1;
  public static final int LOOKUP_TYPE_USERNAME = 2;
  public static final int LOOKUP_TYPE_FIRSTLAST = 3;
}
