/*
 * Keeps group users as two parallel Vectors of user IDs and their types, where index i in one
 * matches index i in the other because every add and remove touches both. All methods are
 * synchronized on the registry, which keeps the pair aligned across threads. Registration ignores
 * an ID that is already known, so the first type given for a user is kept.
 */
package lorlelin.communication.client;

import java.util.Vector;

public class GroupUserRegistry
  {

    /**
     * Vector(10, 2) starts with capacity 10 and grows by 2.
     */
    private Vector groupUsers = new Vector(10, 2);

    private Vector groupUsersType = new Vector(10, 2);

    protected synchronized void registerGroupUser(int id, int type)
      {
        if (isGroupUserAvailable(id))
          {
            return;
          }
        groupUsers.addElement(new Integer(id));
        groupUsersType.addElement(new Integer(type));
      }

    /**
     * Removes the first entry with the ID from both vectors; the duplicate check in registration
     * means there is at most one.
     */
    protected synchronized void removeGroupUser(int id)
      {
        int tempID;
        for (int i = 0; i < groupUsers.size(); i++)
          {
            tempID = ((Integer) groupUsers.elementAt(i)).intValue();
            if (tempID == id)
              {
                groupUsers.removeElementAt(i);
                groupUsersType.removeElementAt(i);
                break;
              }
          }
      }

    protected synchronized void removeAllGroupUsers()
      {
        groupUsers.removeAllElements();
        groupUsersType.removeAllElements();
      }

    public synchronized boolean isGroupUserAvailable(int userID)
      {
        int tempID;
        for (int i = 0; i < groupUsers.size(); i++)
          {
            tempID = ((Integer) groupUsers.elementAt(i)).intValue();
            if (tempID == userID)
              {
                return true;
              }
          }
        return false;
      }

    /**
     * Searches the type vector; the loop bound uses groupUsers.size(), which always equals the
     * type vector's size.
     */
    public synchronized boolean isGroupUserTypeAvailable(int groupID)
      {
        int tempID;
        for (int i = 0; i < groupUsers.size(); i++)
          {
            tempID = ((Integer) groupUsersType.elementAt(i)).intValue();
            if (tempID == groupID)
              {
                return true;
              }
          }
        return false;
      }

    public synchronized int getGroupUsersCount()
      {
        return groupUsers.size();
      }

    /**
     * Each row is {userID, type} in registration order; an empty registry gives a zero-length
     * array.
     */
    public synchronized int[][] getGroupUsers()
      {
        int size = groupUsers.size();
        int[][] group = new int[size][2];
        for (int i = 0; i < size; i++)
          {
            group[i][0] = ((Integer) groupUsers.elementAt(i))
                .intValue();
            group[i][1] = ((Integer) groupUsersType.elementAt(i))
                .intValue();
          }
        return group;
      }

    /**
     * Returns the IDs of users with the given type in registration order, or null rather than an
     * empty array when none match.
     */
    public synchronized int[] getGroupUsers(int groupIDL)
      {
        int size = groupUsersType.size();
        int[] usersL;
        Vector result = new Vector();
        for (int i = 0; i < size; i++)
          {
            if (((Integer) groupUsersType.elementAt(i)).intValue() == groupIDL)
              {
                result.addElement(groupUsers.elementAt(i));
              }
          }
        if (result.size() > 0)
          {
            usersL = new int[result.size()];
            for (int i = 0; i < usersL.length; i++)
              {
                usersL[i] = ((Integer) result.elementAt(i)).intValue();
              }
            return usersL;
          }
        else
          {
            return null;
          }
      }

  }
