/*
 * A stand-alone program that sets up the app, reads one UI string in the default locale and again
 * after switching to traditional Chinese, and shows both in a medium-icon SimpleList. Its ListItem
 * returns folder icons for every size. Its thumbnail is never null, so the icon views draw the
 * large folder image through the renderer's thumbnail branch.
 */
package lorlelin.webTop.device.webDisk.user.frameUI.list;

import java.awt.Image;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

public class SimpleListDemo {


  public static void main(String[] anArgVector) {
	// The app registry and default app are set up before any string, image or server URL is read.
	lorlelin.webTop.client.apps.AppRegistry.initializeDirectoryInfo();
	lorlelin.webTop.client.apps.DefaultApp.init();
	
	String classNameEnglish = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_BLURB)
    .toString();

	SVStyle.setLocale(Locale.TRADITIONAL_CHINESE);
	// The string table is set up after the locale change and before the second lookup of the same
	// key.
	lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.setupStringTable();
	String classNameChinese = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_SHARING_TAB_BLURB)
    .toString();

	lorlelin.webTop.client.apps.AppRegistry.getTheApp().getSecurityServerURL();
	
    // create a list
    SimpleList myList = new SimpleList(SimpleList.VIEW_TYPE_MEDIUM_ICON);
    
    JFrame myFrame = new JFrame("SimpleListDemo");
    myFrame.getContentPane().add(myList);

    myList.getDefaultModel().removeAllElements();
    
    // Two passes give four items that alternate between the two strings.
    for (int i=0; i<2; i++) {
	    myList.getDefaultModel().addElement(new ListItem(classNameEnglish));
	    myList.getDefaultModel().addElement(new ListItem(classNameChinese));
    }

    myFrame.pack();
    myFrame.show();
  }

  private static class ListItem implements SimpleListItem {

	  String name;
	  
	  public ListItem (String nameParam) {
		  this.name = nameParam;
	  }
	  
	public String getName() {
		return this.name;
	}


	public ImageIcon getMediumImageIcon() {
		return lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_MEDIUM_FILE_TYPE_FOLDER_CLOSED);
	}

	public ImageIcon getLargeImageIcon() {
		return lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_LARGE_FILE_TYPE_FOLDER_CLOSED);
	}

	public ImageIcon getSmallImageIcon() {
		return lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_SMALL_FILE_TYPE_FOLDER_CLOSED);
	}
	
	/**
	 * Ignores the requested size; the renderer scales the returned image itself.
	 */
	public Image getThumbnail(int thumbnailIconWidth, int thumbnailIconHeight) {
		return lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.getImageIcon(lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.IMAGE_LARGE_FILE_TYPE_FOLDER_CLOSED).getImage();
	}
	  
  }


}
