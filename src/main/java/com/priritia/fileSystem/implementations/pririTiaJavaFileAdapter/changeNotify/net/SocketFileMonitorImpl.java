/*
 * Turns change notifications from a native watcher into SocketFileEvent objects and passes them to
 * the inherited fileChanged dispatch. SocketServerForC delivers each notification as two names and
 * a change type. In the other direction, the class sends folder watch commands through the
 * server's static send methods. It remembers the last watched folder in static fields so that a
 * reconnecting client can be armed again. Creating the first instance starts the server thread.
 * Until the native client connects, every send fails with an IOException, which addWatch turns
 * into false.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.net;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.PririTiaFileMonitorImpl;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileEvent;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileMonitor;
import com.priritia.util.StringUtil;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SocketFileMonitorImpl extends PririTiaFileMonitorImpl {

  private static final Logger LOGGER = LoggerFactory.getLogger(SocketFileMonitorImpl.class);

  /**
   * Created lazily under the class lock by getInstance or getMyInstance, which both return this
   * same object.
   */
  private static SocketFileMonitorImpl myInstance = null;
  private static SocketServerForC  server = null;

  private static boolean isLibraryLoaded=false;

  // Shared Library Name
  private static final String libraryName = "ChangeNotifyDll";
  private static String inotifyWatchFolder = null;

  private static boolean isVerbose=false;
  /**
   * Every event built from the socket carries this mask, because the wire message has no mask
   * field.
   */
  private static int NO_SOCKET_EVENT_MASK     = -1;
  /**
   * Holds the last folder given to addWatch or setWatchFolder, and stays null until then;
   * addCurrentWatchedFolderAgain replays it when a client connects.
   */
  private static String currentWatchedFolder = null;
  private static boolean isCurrentWatchedFolderRecursive = false;


  /**
   * Pending "moved from" events (type 16) that wait for a matching "moved to" event;
   * createRenameEvent guards the list with its own monitor.
   */
  private final List renameFileList = new ArrayList();

  public static synchronized FileMonitor getInstance() {
    if (myInstance == null) {
      System.out.println("[SocketFileMonitorImpl] getInstance()");
      myInstance = new SocketFileMonitorImpl();
    }// if

    return myInstance;
  }// getInstance



  public static synchronized SocketFileMonitorImpl getMyInstance() {
    if (myInstance == null) {
      System.out.println("[SocketFileMonitorImpl] getInstance()");
      myInstance = new SocketFileMonitorImpl();
    }// if

    return myInstance;
  }// getMyInstance




  public  SocketFileMonitorImpl() {
    System.out.println("[SocketFileMonitorImpl] SocketFileMonitorImpl()");

    // Starts the listener thread at once; that thread blocks in accept until the native client
    // connects on the loopback port.
    server = new SocketServerForC();
  }


  private void setCurrentWachedFolerInfo(String filePath, boolean recursive) {
    SocketFileMonitorImpl.currentWatchedFolder = filePath;
    SocketFileMonitorImpl.isCurrentWatchedFolderRecursive = recursive;
  }

   
   
  public boolean addWatch(File  file, boolean recursive) throws IOException {

    String filePath = file.getAbsolutePath();

    // The folder is recorded before the send. If the send fails because no client is connected
    // yet, the folder is still replayed once a client connects.
    setCurrentWachedFolerInfo(filePath, recursive);

    if (getVerboseStatus() ){
       System.out.println(" <()> [SocketFileMonitorImpl]: addFolder1: " + filePath);
    }

    // A failed send, including the IOException thrown when no client is connected, is reported as
    // false and not rethrown, despite the throws clause.
    try {
       if (recursive) {
         SocketServerForC.sendWachedFolderEvent(SocketServerForC.CHANGE_TYPE_ADD_FOLDER_RECURSIVE, filePath);
       } else {
         SocketServerForC.sendWachedFolderEvent(SocketServerForC.CHANGE_TYPE_ADD_FOLDER, filePath);
       }
       return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Behaves like the File overload, but sends the path exactly as given, without making it
   * absolute.
   */
  public boolean addWatch(String filePath, boolean recursive) throws IOException {

    setCurrentWachedFolerInfo(filePath, recursive);

    if (getVerboseStatus() ){
      System.out.println(" <()> [SocketFileMonitorImpl]: addFolder2: " + filePath);
    }
    try {
       if (recursive) {
         SocketServerForC.sendWachedFolderEvent(SocketServerForC.CHANGE_TYPE_ADD_FOLDER_RECURSIVE, filePath);
       } else {
         SocketServerForC.sendWachedFolderEvent(SocketServerForC.CHANGE_TYPE_ADD_FOLDER, filePath);
       }
       return true;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    }
  }
   

  /**
   * The server thread calls this right after each accept, so a client that starts or restarts
   * receives the last watch. Errors are swallowed so that the socket loop can still begin reading.
   */
  public void addCurrentWatchedFolderAgain() {
    if (currentWatchedFolder != null) {
        try {
            System.out.println(" <()> [SocketFileMonitorImpl]: re-add current watched foler: " + currentWatchedFolder);
            addWatch(currentWatchedFolder, isCurrentWatchedFolderRecursive);
        } catch (Exception e) { 
            e.getMessage();
        }
    }
  }

  public void removeWatch(String filePath) {
   try {
       SocketServerForC.sendWachedFolderEvent(SocketServerForC.CHANGE_TYPE_REMOVE_FOLDER, filePath);
   } catch (IOException e) {
     e.printStackTrace();
   }
  }

  /**
   * Clears watches by stopping and restarting the native watcher through two shell scripts, not by
   * sending a command on the socket. runExec catches its own errors, so ok stays true unless
   * something else throws.
   */
  public boolean removeAllWatches() {
    boolean ok = true;
    try {
       if (getVerboseStatus()) {
         System.out.println("<()> [SocketFileMonitorImpl]:  removeAllWatches()");
       }
       
       runExec("/usr/priritia/killInotify.sh");
       runExec("/usr/priritia/runInotify.sh");
    } catch (Exception e){
      ok = false;
      e.printStackTrace();
    }
    return ok;
  }

  private static String runExec(String command) {

    try{
       if (getVerboseStatus()) {
          System.out.println("Trying to execute command :" + command);
       }

       // waitFor blocks the caller until the command exits, so the kill script finishes before the
       // run script starts.
       Process process = Runtime.getRuntime().exec(command);
       process.waitFor();
    } catch(Exception e){
      System.out.println("Exception while trying to execute e=" +e.getMessage());
    }
  return null;
  }


  /**
   * Create a SocketFileEvent event. - does the logic to match rename events
   * - it assumes both rename events will be adjacent in the fileList but this
   * is no guarantee although this should work well in most sitations.
   * @param lastFileEvent - FileEvent to add to native event list
   * 
   * @return the combined rename event (type 48) once a "moved to" event matches
   *         a pending "moved from" event, otherwise null.
   */
   private SocketFileEvent createRenameEvent(SocketFileEvent lastFileEvent) {
    SocketFileEvent replyEvent = null;
    synchronized (renameFileList) {

      // Pairing is first-in, first-out: a type 32 event always matches the oldest pending type 16
      // event, whatever its path. Example: moved-from a.txt, then moved-to b.txt, yields one type
      // 48 event with file a.txt, destination b.txt, and the mask and source of the moved-to
      // event. A type 32 event with no pending entry, and every other type, returns null.
      if(lastFileEvent.getType() == 16){    // native "moved from"
          // Keep the event in the rename list
          renameFileList.add(lastFileEvent);
      }else if(lastFileEvent.getType() == 32 && !renameFileList.isEmpty()){ // native "moved to"
          // Remove the rename event from the rename list as a match has been found
          SocketFileEvent firstRenameEvent = (SocketFileEvent)renameFileList.remove(0);

          // create one rename event.
          replyEvent = new SocketFileEvent(firstRenameEvent.getFile(), lastFileEvent.getSourceFile(), 48, lastFileEvent.getFileMask(), lastFileEvent.getSource());
      }
    }
    return replyEvent;
  }


  /**
   * Single path to the parent's listeners. When verbose is on, the event is cast to
   * SocketFileEvent, so only that type may be passed here.
   */
  public void processFileEvent(FileEvent event) {
    if (getVerboseStatus()) {
       filePriritiaEventVerbose((SocketFileEvent)event);
    }// if

    super.fileChanged(event);
  }//processFileEvent

 


  public void processFileSocketEvent(String filename1, String filename2, int changeType) {
    if (getVerboseStatus()) {
      fileSocketEventVerbose(filename1, filename2, changeType);
    }// if

    SocketFileEvent priritiaEvent = null;
    File file = new File(filename1);
    int type = 0;
    int mask = NO_SOCKET_EVENT_MASK;

    // Map the socket change type to the file event type:
    // 1 = create, 2 = delete, 4 = modify, 16 = moved from, 32 = moved to, 48 = renamed
    switch(changeType){
     case SocketServerForC.CHANGE_TYPE_CREATE :         type = 1;   break;
     case SocketServerForC.CHANGE_TYPE_DELETE :         type = 2;   break;
     case SocketServerForC.CHANGE_TYPE_MOVE   :         
           // A move with an empty destination is reported as a delete (2). Otherwise it becomes a
           // single rename (48) carrying both names, without going through the moved-from/moved-to
           // pairing.
           if (StringUtil.isEmpty(filename2) ) {
             type = 2;
           } else {
              type = 48;  
           }
           break;
     case SocketServerForC.CHANGE_TYPE_ADMIN_DATA_CHANGE:
                                                        type = 4;   break;
     case SocketServerForC.CHANGE_TYPE_CONTENT_DATA_CHANGE:
                                                        type = 4;   break;
     // The two halves of a split move are passed on separately as types 16 and 32; this method
     // does not pair them.
     case SocketServerForC.CHANGE_TYPE_MOVED_FROM:      type = 16;  break;
     case SocketServerForC.CHANGE_TYPE_MOVED_TO:        type = 32;   break;
     // An unknown code is logged but still dispatched, with type left at 0.
     default:    LOGGER.error("Unexpected action: changeType= " + changeType);
    }

    if (type == 48) {
       if (StringUtil.isEmpty(filename2)) {
         LOGGER.error("Unexpected action, No destination file: changeType= " + changeType);
         return;
       }
       File file2 = new File(filename2);
       // Example: a move of /a/x with destination /a/y becomes file /a/x, destination /a/y, type
       // 48, mask -1 and source this monitor.
       priritiaEvent = new SocketFileEvent(file, file2, type, mask, this);
    } else {
       priritiaEvent = new SocketFileEvent(file, type, mask, this);
    }
    
    processFileEvent(priritiaEvent);
  }//processFileSocketEvent


   /**
    * Prints labels only for codes 1 to 5, and uses the arrow form only for a move (3); other codes
    * print just the first name.
    */
   public void fileSocketEventVerbose(String filename1, String filename2, int changeType) {
      String out = "SocketFileMonitorImpl.fileSocketEventVerbose() : ";

     if(changeType == 1){out = out + " CREATE "; };
     if(changeType == 2){out = out + " DELETE "; };
     if(changeType == 3){out = out + " MOVE   "; };
     if(changeType == 4){out = out + " ADMIN  "; };
     if(changeType == 5){out = out + " EDIT   "; };
     if(changeType == 3){out = out + filename1 + " => " + filename2;
     }else              {out = out + filename1; };

     System.out.println(out);
   }//fileSocketEventVerbose



   /**
    * The destination is read only for type 48, the one case where processFileSocketEvent always
    * sets it.
    */
   public void filePriritiaEventVerbose(SocketFileEvent priritiaEvent) {
      String out = "SocketFileMonitorImpl.filePriritiaEventVerbose() : ";

      out = out + " file1 = " + priritiaEvent.getFile().getAbsolutePath();
      if (priritiaEvent.getType() == 48) {
         out = out + ", file2 = " + priritiaEvent.getDestinationFile().getAbsolutePath();
      }
      out = out + ", type = " + priritiaEvent.getType();
      out = out + ", mask = " + priritiaEvent.getFileMask();
      System.out.println(out);
   }//filePriritiaEventVerbose

   /**
    * Also switches the server's verbose flag, so one call controls logging on both sides of the
    * socket.
    */
   public static void setVerboseStatus(boolean bool) {
       isVerbose = bool;

       SocketServerForC.setVerboseStatus(bool);
       System.out.println("==> Changenotify-Socket VERBOSE =" + isVerbose);
   }

   public static boolean getVerboseStatus() {
     return isVerbose;
   }

   // Testing
   public static void setWatchFolder(String folder, boolean isCurrentWatchedFolderRecursive) {
       // Sets the replay folder directly without sending anything, so the next client connection
       // receives it.
       SocketFileMonitorImpl.currentWatchedFolder = folder;
       SocketFileMonitorImpl.isCurrentWatchedFolderRecursive = isCurrentWatchedFolderRecursive;
       System.out.println("==>> Changenotify-Socket WATCH FOLDER for TESTING = " + SocketFileMonitorImpl.inotifyWatchFolder);
   }


   /**
    * Manual test. It starts the server, waits for a client, then alternates add-folder commands
    * with removeAllWatches restarts. Any exception, including a send made before a client
    * connects, ends it silently.
    */
   public static void main(String[] args) {

     SocketFileMonitorImpl.getInstance();
     int eve[] = new int[1];
     eve[0] = 1;
     try {


       Thread.sleep(5000);
       SocketServerForC.sendWachedFolderEvent(SocketServerForC.CHANGE_TYPE_ADD_FOLDER, "/shares/Public");
       Thread.sleep(30000);

       ((SocketFileMonitorImpl)SocketFileMonitorImpl.getInstance()).removeAllWatches();
       System.out.println("Sleeping 15 sec");
       Thread.sleep(15000);

       System.out.println("SocketServerForC.sendWachedFolderEvent(CHANGE_TYPE_ADD_FOLDER, \"/shares/Public\");");
       SocketServerForC.sendWachedFolderEvent(SocketServerForC.CHANGE_TYPE_ADD_FOLDER, "/shares/Public");
       Thread.sleep(30000);

       ((SocketFileMonitorImpl)SocketFileMonitorImpl.getInstance()).removeAllWatches();
       System.out.println("Sleeping 15 sec");
       Thread.sleep(15000);

       System.out.println("SocketServerForC.sendWachedFolderEvent(CHANGE_TYPE_ADD_FOLDER_RECURSIVE, \"/shares/Public\");");
       SocketServerForC.sendWachedFolderEvent(SocketServerForC.CHANGE_TYPE_ADD_FOLDER_RECURSIVE, "/shares/Public");

     } catch (Exception e ) {}

   }//main

}
