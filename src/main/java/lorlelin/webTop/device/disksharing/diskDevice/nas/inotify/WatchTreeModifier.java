/*
 * Keeps the list of folders the peer process should watch and reports every change by sending
 * ADD_FOLDER or REMOVE_FOLDER records through ServerForC. A single shared instance comes from get,
 * and ServerForC calls addAllFoldersAgain after each new connection so the peer rebuilds its watch
 * list. The main method and the test helper drive these calls by hand from the console.
 */
package lorlelin.webTop.device.disksharing.diskDevice.nas.inotify;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import lorlelin.nativeCode.ChangeNotifyNative;

public class WatchTreeModifier implements WatchTreeModifierInterface {

	
  public static  WatchTreeModifier modifer_S = null;
  
  /**
   * Created on first call; synchronized so that two threads cannot each build an instance.
   */
  public static synchronized WatchTreeModifierInterface get(){
      if(modifer_S==null){
          modifer_S= new WatchTreeModifier(); 
      }
          return modifer_S;
  }
  
  
  public void terminate() {
	  System.out.println(" <()> WatchTreeModifier: terminate");
  }
	
  /**
   * Folder paths in insertion order, matched by equals; each Vector call is synchronized.
   */
  Vector watchedTrees = new Vector(10);

  /**
   * The path is stored once, but the ADD_FOLDER record is sent on every call, duplicates included.
   * A failed send is only logged and the path stays recorded, so the next connection sends it
   * again.
   */
  public void addFolder(String path) {
	  if( watchedTrees.indexOf(path) == -1)
	   watchedTrees.addElement(path);
	  
	  System.out.println(" <()> WatchTreeModifier: addFolder: " + path);
	  
	  try {
		ServerForC.sendWachedFolderEvent(ServerForC.CHANGE_TYPE_ADD_FOLDER, path);
	} catch (IOException e) {
		e.printStackTrace();
	}
  }

 
  public void addAllFoldersAgain() {
	  // Each stored path is already present, so addFolder leaves the list unchanged and only the
	  // records are sent.
	  for( int i = 0; i < watchedTrees.size(); i ++) {
		  System.out.println("addAllFoldersAgain " + i + " of " + watchedTrees.size());
		  String s =  (String) watchedTrees.elementAt(i);
		  addFolder(s);
	  }
  }
  
  
  
  /**
   * Removes the first equal entry and sends REMOVE_FOLDER whether or not the path was recorded.
   */
  public void removeFolder(String path) {
	  watchedTrees.removeElement(path);
	  
	  System.out.println(" <()> WatchTreeModifier: removeFolder: " + path);
	  
	  try {
		ServerForC.sendWachedFolderEvent(ServerForC.CHANGE_TYPE_REMOVE_FOLDER, path);
	} catch (IOException e) {
		e.printStackTrace();
	}
  }
  
  
  /**
   * Waits 30 seconds, adds a fixed folder, waits 20 more seconds and then starts a shell script.
   */
  public static void test_addTreeToTestJNI() {
	  System.out.println(" [WatchTreeModifier] test_addTreeToTestJNI() called : ");
	  System.out.println(" Waiting 30 secs ......");
	  try {          Thread.sleep(30 * 1000);     }     catch (Throwable t) {        t.printStackTrace();    }
	  
	  WatchTreeModifier.get().addFolder("/shares/internal/PUBLIC/JniTest");
	  
	  System.out.println(" Waiting another 20 secs ......");
	  try {          Thread.sleep(20 * 1000);     }     catch (Throwable t) {        t.printStackTrace();    }
	  
	  
	  try {
		  
		  String callStr = "/usr/priritia/copyFiles.sh" ;
		  System.out.println("run shell file : " + callStr );
		  
		  Runtime.getRuntime().exec( callStr );
		  
		  
	} catch (Exception e) {
		e.printStackTrace();
	}
	  
  }
  
	  
  /**
   * Returns 0 for an empty line and 1 for n, and exits the JVM on q; any other text prompts again
   * and keeps reading.
   */
  private static int console_input() {
               BufferedReader in = new BufferedReader(
                               new InputStreamReader(System.in) );

               System.out.flush();
               String input = "";
               System.out.print(" TYPE \"n\" for next or \"q\" to quit< ");

               while (true){
                   try {
                      input = in.readLine();
                    if ( "".equals(input) )
                        return 0;
                    
                       else if ( "n".equals(input) )
                    	   return 1;
                       else if ( "q".equals(input) )
                    	   System.exit(0);
                       
                   
                    System.out.print("2 TYPE \"ok\" to next step< ");
                   } catch (IOException e) {
                               e.printStackTrace();
                   }
               }
       }
  
  
  public static void main(String[] args)
  {
	  
	  
	  
    System.out.println(">>11 Testing dynamic watched folder for inotify.");
	
    BufferedReader in = new BufferedReader(
                       new InputStreamReader(System.in) );

       System.out.flush();
       String input = "";

    // Loads and opens the native library and adds /shares/internal directly through it, outside
    // the watch list. Each pass then waits for n, adds a test folder, waits for n again and
    // removes a folder.
    ChangeNotifyNative.loadLibrary();
    
	
    ChangeNotifyNative.open(); // open the library
    
    // Always watch /shares/internal.
    ChangeNotifyNative.addWatchedTree( "/shares/internal");
    
    while(true) {
    	
    	  if(    console_input()   == 0 )
    	    continue;
    	    
       System.out.print(" \n\n\n\n ======================================= \n\n\n\n ");
       
       
        
    	WatchTreeModifier.get().addFolder( "/shares/internal/PUBLIC/TestDIR111/TestDIR222" );
    	
    	
        // wait for the user to type "n"
        while ( console_input() == 0 );
        
        System.out.print(" \n\n\n\n ======================================= \n\n\n\n ");
        WatchTreeModifier.get().removeFolder( "/shares/internal/PUBLIC/TestDIR111/TestDIR222/" );
    }
  }
}
