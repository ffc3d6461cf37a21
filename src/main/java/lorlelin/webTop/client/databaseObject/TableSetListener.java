package lorlelin.webTop.client.databaseObject;

/**
*  TableSetListener interface is implemented by any class that wishes 
*  to be notified of changes in the cache of data that it is watching.
*/
public interface TableSetListener 
{
  /**
  * Notifies the listener that the table set it is monitoring has 
  * changed.
  */
  public void respondToTableSetUpdate();
}
