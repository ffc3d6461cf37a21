/*
 * Writes each file action in a received list to standard output: first a header line, then for
 * each action its class and action ID. Moves and copies also print their source and destination
 * identifiers, and any other action prints its file.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import com.priritia.fileSystem.priritiaFileAction.CopyChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;

import java.util.List;

/**
 * Prints every received file action to standard output.
 */
public class FileActionPrinter implements com.priritia.fileSystem.FileActionListener
{

  /**
   * Every element must be a PririTiaChangeNotification, or the cast below throws ClassCastException.
   * An empty list prints only the header line.
   */
  public void receiveFileActions(List fileActionList)
  {
    System.out.println("Receive a file action list.");
    for(int i = 0; i < fileActionList.size(); i++) {
      PririTiaChangeNotification fileAction = (PririTiaChangeNotification)fileActionList.get(i); 
      System.out.println(fileAction.getClass());
      System.out.println("\t"  + fileAction.getActionID());
      // Moves and copies are checked first because they carry two identifiers instead of one file.
      // Any other notification type falls through to getFile.
      if (fileAction instanceof MoveChangeNotification) {
        System.out.println("\t"  + ((MoveChangeNotification)fileAction).getSourceFileIdentifier());
        System.out.println("\t"  + ((MoveChangeNotification)fileAction).getDestinationFileIdentifier());
      } else if (fileAction instanceof CopyChangeNotification) 
      {
        System.out.println("\t"  + ((CopyChangeNotification)fileAction).getSourceFileIdentifier());
        System.out.println("\t"  + ((CopyChangeNotification)fileAction).getDestinationFileIdentifier());
      } else 
      {
        System.out.println("\t"  + fileAction.getFile());
      }
    }
  }
}
