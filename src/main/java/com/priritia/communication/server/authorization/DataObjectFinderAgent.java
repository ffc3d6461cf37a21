/*
 * Answers finder requests. Only a UserItem query object is looked up, through the shared database
 * agent. Each returned UserItem has its password cleared. The response code starts at 1 and
 * becomes 2 only when the lookup returns a list, which may be empty.
 */
package com.priritia.communication.server.authorization;

import com.priritia.communication.authorization.FinderRequest;
import com.priritia.communication.authorization.FinderResponse;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.List;

public class DataObjectFinderAgent
{
  /**
   * Created eagerly when the class loads, so the null check in the getter does not run into an
   * unset field.
   */
  private static DataObjectFinderAgent dataFinderAgent = new DataObjectFinderAgent();
  private static DatabaseAgent databaseAgent = 
    DatabaseAgentImpl.getDatabaseAgentSingleton();
  
  private DataObjectFinderAgent() {}
  
  public static DataObjectFinderAgent getDataObjectFinderAgentSingleTon()
  {
    if (dataFinderAgent == null) {
      dataFinderAgent = new DataObjectFinderAgent();
    }
    return dataFinderAgent;
  }
  
  public FinderResponse getDataObjects(FinderRequest finderRequest)
  {
    Object queryObject = finderRequest.getQueryObject();
    FinderResponse fResponse = new FinderResponse();
    // Stays 1 for a non-UserItem query object, a null query object, or a null result list.
    fResponse.setResponseCode(1);
    if ((queryObject instanceof UserItem))
    {
      UserItem userItem = (UserItem)queryObject;
      List userItemList = 
        databaseAgent.findUserItemByQueryField(userItem);
      if (userItemList != null) {
        for (int i = 0; i < userItemList.size(); i++)
        {
          UserItem curUserItem = (UserItem)userItemList.get(i);
          // Clears the password on the list's own objects in place before they are placed in the
          // response.
          curUserItem.setPassword(null);
        }
      }
      if (userItemList != null)
      {
        // An empty but non-null list still counts as success.
        fResponse.setResponseCode(2);
        fResponse.setReturnDataObjects(userItemList);
      }
    }
    return fResponse;
  }
}
