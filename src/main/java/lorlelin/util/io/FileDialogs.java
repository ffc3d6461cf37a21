/*
 * Shows modal file dialogs and returns the chosen path, or null when the user cancels.
 * getFolderSwing picks a directory with JFileChooser. The two save-name helpers use either
 * JFileChooser or an AWT FileDialog, each with a filter by file extension. The static save helpers
 * go through a lazily created shared instance because the filter classes are inner classes, and
 * inner classes can only be constructed from an instance of the outer class.
 */
package lorlelin.util.io;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileDialogs {
  
  private static FileDialogs singleton = null;
  /**
   * Synchronized so that concurrent first calls create only one instance.
   */
  private static synchronized FileDialogs getSingleton() {
    if (singleton == null) {
      singleton = new FileDialogs();
    }
    return singleton;
  }
  
  public static String getFolderSwing(String title,String initialPath,Component parent) {
    
    JFileChooser jFileChooser = new JFileChooser(initialPath);
    jFileChooser.setMultiSelectionEnabled(false);
    jFileChooser.setDialogTitle(title);
    jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);    
    // Blocks until the dialog closes. Any result other than approval, such as cancelling or
    // closing the window, yields null.
    int returnVal = jFileChooser.showOpenDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = jFileChooser.getSelectedFile();      
      return file.getPath();
    } else 
      return null;
    
  }
  
  public static String getSaveFileNameSwing(String dialogTitle,String initialFilename,
    String initialDirectory,String filterDescription,String filterExtension,Component parent) {
    
    return getSingleton().getSaveFileNameSwingStatic(
      dialogTitle,initialFilename,initialDirectory,filterDescription,
      filterExtension,parent
    );
  }
  
  public String getSaveFileNameSwingStatic(String dialogTitle,String initialFilename,
    String initialDirectory,String filterDescription,String filterExtension,Component parent) {
    JFileChooser jFileChooser = new JFileChooser(initialDirectory);
    jFileChooser.setMultiSelectionEnabled(false);
    jFileChooser.setDialogTitle(dialogTitle);
    // Preselects the directory, a separator and the suggested name, so the name field starts
    // filled in.
    jFileChooser.setSelectedFile(new File(
      new StringBuffer().append(initialDirectory).append(File.separatorChar).append(
      initialFilename).toString()));
    // Adds the extension filter to the chooser's filter list, labelled with the text from
    // getDescription.
    jFileChooser.addChoosableFileFilter(new 
      ExtensionFileFilter(filterExtension,filterDescription));  
    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);    
    int returnVal = jFileChooser.showSaveDialog(parent);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      File file = jFileChooser.getSelectedFile();      
      return file.getPath();
    } else 
      return null;
  }
  
  public static String getSaveFileNameAwt(String dialogTitle,String initialFilename,
    String initialDirectory,String filterDescription,String filterExtension,Frame parent) {
    
    return getSingleton().getSaveFileNameAwtStatic(
      dialogTitle,initialFilename,initialDirectory,filterDescription,
      filterExtension,parent
    );
  }
  
  public String getSaveFileNameAwtStatic(String dialogTitle,String initialFilename,
    String initialDirectory,String filterDescription,String filterExtension,Frame parent) {
    FileDialog fileDialog = new FileDialog(parent,dialogTitle,FileDialog.SAVE);
    fileDialog.setFile(initialFilename);
    fileDialog.setDirectory(initialDirectory);
    fileDialog.setFilenameFilter(new ExtensionFilenameFilter(
      filterExtension,filterDescription));
    // The dialog is modal, so this call blocks until the user closes it; a null file then means
    // cancel.
    fileDialog.show();
    if (fileDialog.getFile()==null)
      return null;
    
    // The directory and file name are joined as given, with no separator inserted.
    String filename=
      new StringBuffer().append(fileDialog.getDirectory()).append(
      fileDialog.getFile()).toString();
    
    return filename;
  }
  
  /**
   * Filters names for the AWT dialog: directories pass, and files pass only when their extension
   * matches, ignoring case.
   */
  class ExtensionFilenameFilter implements FilenameFilter {
    
    String extensionStr;
    String descriptionStr;
    
    public ExtensionFilenameFilter(String extensionStr,String descriptionStr) {
      // Lowercased once here so that accept compares case-insensitively against the lowercased
      // extension.
      this.extensionStr=extensionStr.toLowerCase();
      this.descriptionStr=descriptionStr;
    }
    
    public boolean accept(File file) {
      String extension="";
      String path=file.getName();
      int foundIndex=path.lastIndexOf('.');    
      // A dot at position 0 does not count, so '.profile' has no extension, while 'Map.PNG' gives
      // 'png'.
      if (foundIndex>0) {
        extension=path.substring(foundIndex+1).toLowerCase();
      }    
      
      if (!extension.equals(""))
        return extension.equals(extensionStr) || file.isDirectory();
      else
        return file.isDirectory();
    }
    
    /**
     * Rebuilds the full path from the directory and name so that the check can test isDirectory.
     */
    public boolean accept(File dir,String name) {
      return accept(new File(
        new StringBuffer().append(dir.toString()).append(
        File.separatorChar).append(name).toString()));
    }
    
  }
  
  /**
   * Applies the same extension rule for JFileChooser, which also shows getDescription in its
   * filter list.
   */
  class ExtensionFileFilter extends FileFilter {
    
    String extensionStr;
    String descriptionStr;
    
    public ExtensionFileFilter(String extensionStr,String descriptionStr) {
      this.extensionStr=extensionStr.toLowerCase();
      this.descriptionStr=descriptionStr;
    }
    
    public boolean accept(File file) {
      String extension="";
      String path=file.getName();
      int foundIndex=path.lastIndexOf('.');    
      if (foundIndex>0) {
        extension=path.substring(foundIndex+1).toLowerCase();
      }    
      
      if (!extension.equals(""))
        return extension.equals(extensionStr) || file.isDirectory();
      else
        return file.isDirectory();
    }
    
    public String getDescription() {
      // Example: 'Images' and 'png' give 'Images (*.png)'.
      return new StringBuffer().append(descriptionStr).append(" (*.").append(
        extensionStr).append(")").toString();
    }
    
  }
  
}
