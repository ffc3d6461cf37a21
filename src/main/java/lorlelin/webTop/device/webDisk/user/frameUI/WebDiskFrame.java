/*
 * A window that browses one folder tree of a file system and lets the user open, delete, rename,
 * create and drag items, and upload dropped local files in chunks. The static openDevice reuses
 * the frame for a root or builds a new one, sending a change watch once per root. Every live frame
 * sits in a shared registry that updateAllWebDiskFrames and closeAllWebDiskFrames scan by current
 * folder. navigate sets the current folder, queues a list rebuild on the event thread, chooses a
 * view type and may start a background thumbnail fetch. Open, delete, rename, download and upload
 * run as TimerScheduler jobs, and doClose must run to keep the registry and listener lists
 * consistent.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.SynchronizedFileSystem;
import com.priritia.fileSystem.FileSystemFactory;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.util.StringUtil;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleMenuItem;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.device.webDisk.user.frameUI.list.SimpleList;

/**
 * The frame is its own listener for buttons, keys, window events, list selection and SimpleList
 * callbacks, so each handler works out what to do from evt.getSource() or the callback arguments.
 */
public class WebDiskFrame extends SVRigidMinimumJFrame 
		implements
			AuthorizationChangeNotifyListener, ActionListener, KeyListener,WindowListener,ListSelectionListener,
					lorlelin.webTop.device.webDisk.user.frameUI.list.SimpleListListener {
    private static final boolean enableStreamingFileReader = false;
    
    /**
     * Created lazily by the no-argument openDevice and then shared, with the session below, by
     * every frame opened through it.
     */
    private static com.priritia.fileSystem.FileSystemInterface staticFileSystem = null;
    private static SessionIdentifier staticSessionIdentifer = null;
    
    public final static int MINIMUM_FRAME_WIDTH = 300;
    public final static int MINIMUM_FRAME_HEIGHT = 350;
    /**
     * Used for both upload and download. For example, a 300000-byte file goes as (300000 + 131071)
     * / 131072 = 3 chunks of 131072, 131072 and 37856 bytes.
     */
    public final static int CHUNK_SIZE = 128 * 1024; //128K per chunk
    /**
     * Registry of live frames. Entries are added at the end of the constructor and removed in
     * doClose. openDevice searches it by root, and the static update and close methods search it
     * by current folder.
     */
    private static Vector webDiskFrames = new Vector(10);
    /**
     * Roots that have already had a change-notification request sent; cleared only by
     * closeAllWebDiskFrames().
     */
    private static Set watchedDevices = new HashSet(10);
    
    
    private ClientDeviceItem clientDeviceItem;
    private FileIdentifier rootFileIdentifier;
    /**
     * Info for the folder currently shown. navigate replaces it, and every action aimed at the
     * current folder reads it, including the upload and thumbnail threads.
     */
    private GetFileInfoResponse currentGetFileInfoResponse;
    private SynchronizedFileSystem synchronizedFileSystem;
	
	private SVRoundedGradientImagePanel mainPanel;
	private GridBagLayout mainPanelLayout;
	private SVStyleLabel blurbLabel;
	
	private SVStyleButton upButton;
	private SVStyleButton deleteButton;
	private SVStyleButton newFolderButton;
	private SVStyleButton renameButton;
	private SVStyleLabel locationLabel;
	private JScrollPane scrollPane;
	private SimpleList mainList;
	private JPanel folderButtonPanel;
	private SVStyleButton slideShowButton;
	private SVStyleButton openButton;
	private SVStyleButton cancelButton;
	private PopupMenuButton viewStyleButton;
	
	/**
	 * True while a delete, rename or download job runs. Meanwhile actionPerformed ignores the
	 * delete and rename buttons.
	 */
	private boolean isModalActionPending = false;
	
	/**
	 * Toggled by F8. It sets the slide show button's visibility and decides whether the popup menu
	 * gets a fifth item.
	 */
	public boolean allowSlideShow = false;
	/**
	 * The icons (0) or list (1) view last picked from the view menu. getDefaultViewType falls back
	 * to it when a folder has too few images for thumbnails.
	 */
	private int defaultNonThumbnailViewType = 0;
	/**
	 * Builds the shared session and decorated file system on first use, then delegates to the
	 * three-argument overload. Any failure is printed and null is returned instead of an
	 * exception.
	 */
	public static WebDiskFrame openDevice(ClientDeviceItem clientDeviceItem) {
		try {
			String username = "demoUser";
			
			if(staticSessionIdentifer==null) {
				// Created once from the fixed user name and reused by all later calls.
				staticSessionIdentifer = new SessionIdentifier(username+"_0001",username);
			}
			
			if(staticFileSystem == null) {
				// The demo adapter is wrapped in a virtual-directory decorator and then a
				// LoggerDecorator. The result is stored only after all three steps succeed, so a
				// failure leaves the static field null and the next call tries again.
				com.priritia.fileSystem.FileSystemInterface tempFileSystem = FileSystemFactory.createDemoJavaFileAdapter(username);
				tempFileSystem = FileSystemFactory.createVirtualDirectoryDecorator2(staticSessionIdentifer,tempFileSystem,username);
				tempFileSystem = new com.priritia.fileSystem.implementations.b.LoggerDecorator(tempFileSystem,"Basic Demo: ");
				staticFileSystem = tempFileSystem; 			
				
			}
			
			return openDevice(staticSessionIdentifer,staticFileSystem,clientDeviceItem);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public static WebDiskFrame openDevice(
			SessionIdentifier session,
			com.priritia.fileSystem.FileSystemInterface fileSystem,
			ClientDeviceItem clientDeviceItem) throws Exception {
		FileIdentifier fileIdentifierToOpen;
		// Without a device item the frame opens the file system root "/". Otherwise
		// FileSystemUserStack supplies the path for that device.
		if (clientDeviceItem == null) {
			fileIdentifierToOpen = new FileIdentifier(session, "/");
		} else {
			fileIdentifierToOpen = new FileIdentifier(session,com.priritia.fileSystem.integration.FileSystemUserStack.getPath(clientDeviceItem));
		}
		
		//is already open?
		for (int i=0;i<webDiskFrames.size();i++) {
			WebDiskFrame webDiskFrame = (WebDiskFrame)webDiskFrames.elementAt(i);
			// Frames are matched by root, not by current folder. A second request for the same
			// device raises the existing window even if it has navigated into a subfolder.
			if (webDiskFrame.getRootFileIdentifier().equals(fileIdentifierToOpen)) {
				webDiskFrame.toFront();
				return webDiskFrame;
			}
		}
		
		// The watch is sent before the frame is built, so it stays recorded even if the
		// constructor then throws.
		addWatchForDevice(fileIdentifierToOpen,fileSystem);
		
		// Each frame gets its own SynchronizedFileSystem wrapper over the file system that was
		// passed in.
		SynchronizedFileSystem synchronizedFileSystem = new SynchronizedFileSystem(fileSystem,session);
		WebDiskFrame newFrame = new WebDiskFrame(clientDeviceItem,fileIdentifierToOpen,synchronizedFileSystem);
		newFrame.setVisible(true);
		return newFrame;
	}
	
	/**
	 * Sends at most one AddChangeNotificationRequest per distinct root. The root is recorded only
	 * after sendFileActions returns, so a send that throws leaves it unrecorded and a later open
	 * tries again.
	 */
	private static void addWatchForDevice(FileIdentifier device, com.priritia.fileSystem.FileSystemInterface fileSystem) {
		if (watchedDevices.contains(device)) {
			//already set to watch
			return;
		} else {
			List watchRequests = new ArrayList(1);
			watchRequests.add(new AddChangeNotificationRequest(device));
			
			fileSystem.sendFileActions(watchRequests);
			
			watchedDevices.add(device);
		}
	}
	
	/**
	 * Counts constructed frames modulo 5 and drives the cascade offset, so offsets run 0, 32, 64,
	 * 96, 128 pixels and the sixth frame lands back at the centred position.
	 */
	private static int displayOffset = 0;
	public static final int THUMBNAIL_FETCH_BLOCK_SIZE_FIRST = 3;
	public static final int THUMBNAIL_FETCH_BLOCK_SIZE = 6;

	/**
	 * Loads the root's info first, so an unreachable root throws before any listener or registry
	 * entry is added.
	 */
	private WebDiskFrame(
			ClientDeviceItem clientDeviceItem,
			FileIdentifier rootFileIdentifier,
			SynchronizedFileSystem synchronizedFileSystem) throws Exception {
		super(
				"",
				new Dimension(MINIMUM_FRAME_WIDTH,MINIMUM_FRAME_HEIGHT),
				UserPreferences.NAME_WEB_DISK_FRAME);
		this.rootFileIdentifier = rootFileIdentifier;
		this.clientDeviceItem = clientDeviceItem;
		this.synchronizedFileSystem = synchronizedFileSystem;
		currentGetFileInfoResponse = synchronizedFileSystem.getFileInfoResponse(rootFileIdentifier);
		
		// Registered here and removed in doClose. notifyAuthorizationChanged ignores the
		// notifications.
		AuthorizationAgent agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
		agent.addDataSetListener(this);
		
		setIconImage(SVStyle.getApplicationIcon());
		
		// "Test" stays as the title when clientDeviceItem is null or its node lookup throws,
		// because the catch swallows the failure.
		String title = "Test";
		try {
			NodeItem node = clientDeviceItem.getNode();
			String nodeName = node.getNodeName();
			title = nodeName + "-" + clientDeviceItem.getName();
		} catch (Exception ex) {
			//do nothing
		}
		setTitle(title);

		// Must run before setSimpleListListener, because setupMainPanel creates mainList.
		setupMainPanel();
		mainList.setSimpleListListener(this);
		
		addWindowListener(this);
		
		pack();
		
		//center frame, then offset each new window by 32 pixels, cycling through 5 positions
		ComponentStyles.centerFrame(this);
		
		setLocation(getLocation().x + (displayOffset * 32),getLocation().y + (displayOffset * 32));
		displayOffset = (++displayOffset) % 5;
		
		//set visible
		setVisible(true);
		
		
		// Added last, so a constructor that throws leaves nothing in the registry.
		webDiskFrames.addElement(this);
	}
	
	public FileIdentifier getCurrentFileIdentifier() {
		// Unlike getRootFileIdentifier, this changes with every navigation.
		return currentGetFileInfoResponse.getFile();
	}
	
	public FileIdentifier getRootFileIdentifier() {
		return rootFileIdentifier;
	}
	
	/**
	 * Lays out a GridBag column. Row 0 is the blurb, row 1 the folder buttons, row 2 the list (the
	 * only row with vertical weight), row 3 the location and row 4 the open and cancel buttons.
	 * Key listeners are added last, once all the buttons exist.
	 */
	private void setupMainPanel() {
		mainPanelLayout = new GridBagLayout();
		mainPanel = new SVRoundedGradientImagePanel(mainPanelLayout,10 * 2);
		mainPanel.setGradient(
				1,
				SVStyle.SV_CHANGED_WINDOW_COLOR,
				5,
				SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);		
		
		blurbLabel = new SVStyleLabel(UIStrings.STRING_WEB_DISK_FRAME_BLURB,SVStyle.FONT_BLURB_STANDARD,SwingConstants.LEFT,SVStyle.COLOR_35_STANDARD_TEXT);
		// Runs after mainPanel exists because the folder button panel takes its border colour from
		// mainPanel's background.
		setupFolderButtonPanel();
		mainList = new SimpleList();
		mainList.addListSelectionListener(this);
		locationLabel = new SVStyleLabel(UIStrings.STRING_EMPTY,SVStyle.FONT_BUTTON_STANDARD,SwingConstants.LEFT,SVStyle.COLOR_35_STANDARD_TEXT);
		// scrollPane is still null at this point, so navigate's inner try around the scroll reset
		// absorbs the resulting exception. The list rebuild that navigate queues runs later on the
		// event thread.
		navigate(currentGetFileInfoResponse);
		scrollPane = new JScrollPane(mainList,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		scrollPane.setVerticalScrollBar(new SVScrollBar(SVScrollBar.VERTICAL));
		scrollPane.setHorizontalScrollBar(new SVScrollBar(SVScrollBar.HORIZONTAL));
		scrollPane.getVerticalScrollBar().setUnitIncrement(5);
		scrollPane.setOpaque(false);
		scrollPane.setBackground(SVStyle.getColor(SVStyle.COLOR_LIST_UNSELECTED_BACKGROUND_2));
		
		mainPanel.add(blurbLabel);
		mainPanel.add(scrollPane);
		mainPanel.add(locationLabel);
		
		mainPanelLayout.setConstraints(blurbLabel,new GridBagConstraints(0,0,1,1,100,0,GridBagConstraints.WEST,GridBagConstraints.HORIZONTAL,new Insets(10,10,0,0),0,0));
		mainPanelLayout.setConstraints(scrollPane,new GridBagConstraints(0,2,1,1,100,100,GridBagConstraints.WEST,GridBagConstraints.BOTH,new Insets(10,10,0,10),0,0));
		mainPanelLayout.setConstraints(locationLabel,new GridBagConstraints(0,3,1,1,0,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(5,10,5,0),0,0));
		
		setupMainButtonPanel();
		
		setContentPane(mainPanel);
		
		// Each of these controls forwards keys to keyReleased, so F5, Delete and F8 work whichever
		// of them has focus.
		mainList.addKeyListener(this);
		upButton.addKeyListener(this);
		viewStyleButton.addKeyListener(this);
		deleteButton.addKeyListener(this);
		newFolderButton.addKeyListener(this);
		renameButton.addKeyListener(this);
		cancelButton.addKeyListener(this);
		
		openButton.addKeyListener(this);
	}
	
	private void setupFolderButtonPanel() {
		GridBagLayout folderButtonPanelLayout = new GridBagLayout();
		folderButtonPanel = new JPanel(folderButtonPanelLayout);
		folderButtonPanel.setOpaque(false);
		folderButtonPanel.setBorder(
				BorderFactory.createMatteBorder(
						0,
						0,
						1,
						0,
						mainPanel.getBackground().darker()));
		upButton = new SVStyleButton(UIStrings.STRING_EMPTY,UIStrings.STRING_BUTTON_UP,SVStyle.FONT_BUTTON_STANDARD,ImageUtilities.IMAGE_FILE_NAVIGATE_UP);
		deleteButton = new SVStyleButton(UIStrings.STRING_EMPTY,UIStrings.STRING_BUTTON_DELETE,SVStyle.FONT_BUTTON_STANDARD,ImageUtilities.IMAGE_FILE_NAVIGATE_DELETE_FOLDER);
		newFolderButton = new SVStyleButton(UIStrings.STRING_EMPTY,UIStrings.STRING_BUTTON_NEW,SVStyle.FONT_BUTTON_STANDARD,ImageUtilities.IMAGE_FILE_NAVIGATE_NEW);
		renameButton = new SVStyleButton(UIStrings.STRING_EMPTY,UIStrings.STRING_BUTTON_RENAME,SVStyle.FONT_BUTTON_STANDARD,ImageUtilities.IMAGE_FILE_NAVIGATE_RENAME);
		viewStyleButton = new PopupMenuButton(UIStrings.STRING_EMPTY,UIStrings.STRING_VIEW_STYLE_FOOTNOTE,SVStyle.FONT_BUTTON_STANDARD,ImageUtilities.IMAGE_VIEW_STYLE);
		// The menu order (thumbnails, icons, list) must match the index mapping in actionPerformed
		// and getViewMenuIndex. The initial getViewMenuIndex(1) = 2 checks list, and navigate
		// later resets it for the folder.
		viewStyleButton.setMenuOptions(
				new SVStringID[]{
						UIStrings.STRING_VIEW_STYLE_THUMBNAILS,
						UIStrings.STRING_VIEW_STYLE_ICONS,
						UIStrings.STRING_VIEW_STYLE_LIST},
				getViewMenuIndex(1));
		
		// These stay disabled until a list selection (valueChanged) enables delete and rename, or
		// updateListInternal enables up below the root.
		upButton.setEnabled(false);
		deleteButton.setEnabled(false);
		renameButton.setEnabled(false);
		
		upButton.addActionListener(this);
		viewStyleButton.addActionListener(this);
		deleteButton.addActionListener(this);
		newFolderButton.addActionListener(this);
		renameButton.addActionListener(this);
		
		folderButtonPanel.add(upButton);
		folderButtonPanel.add(viewStyleButton);
		folderButtonPanel.add(deleteButton);
		folderButtonPanel.add(newFolderButton);
		folderButtonPanel.add(renameButton);

		folderButtonPanelLayout.setConstraints(upButton,new GridBagConstraints(0,0,1,1,100,0,GridBagConstraints.WEST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		folderButtonPanelLayout.setConstraints(viewStyleButton,new GridBagConstraints(1,0,1,1,0,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		folderButtonPanelLayout.setConstraints(deleteButton,new GridBagConstraints(2,0,1,1,0,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		folderButtonPanelLayout.setConstraints(newFolderButton,new GridBagConstraints(3,0,1,1,0,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		folderButtonPanelLayout.setConstraints(renameButton,new GridBagConstraints(4,0,1,1,0,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
		
		
		mainPanel.add(folderButtonPanel);
		mainPanelLayout.setConstraints(folderButtonPanel,new GridBagConstraints(0,1,1,1,100,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.HORIZONTAL,new Insets(10,10,5,10),0,0));
	}

	/**
	 * Open starts disabled and valueChanged enables it. The slide show button is shown only if
	 * allowSlideShow is already set when this runs.
	 */
	private void setupMainButtonPanel() {
		FlowLayout buttonPanelLayout = new FlowLayout(FlowLayout.RIGHT,5,0);
		folderButtonPanel = new JPanel(buttonPanelLayout);
		folderButtonPanel.setOpaque(false);
		openButton = new SVStyleButton(UIStrings.STRING_BUTTON_OPEN,UIStrings.STRING_BUTTON_OPEN,SVStyle.FONT_BUTTON_STANDARD,ImageUtilities.IMAGE_ICON_BUTTON_OPEN_DEVICE_SMALL);
		cancelButton = new SVStyleButton(UIStrings.STRING_BUTTON_CANCEL,UIStrings.STRING_BUTTON_CANCEL,SVStyle.FONT_BUTTON_STANDARD,ImageUtilities.IMAGE_ICON_BUTTON_DECLINE_SMALL);
		slideShowButton = new SVStyleButton(UIStrings.STRING_SLIDE_SHOW,SVStyle.FONT_BUTTON_STANDARD);
		openButton.setEnabled(false);
		openButton.addActionListener(this);
		cancelButton.addActionListener(this);
		slideShowButton.addActionListener(this);
		folderButtonPanel.add(slideShowButton);
		folderButtonPanel.add(openButton);
		folderButtonPanel.add(cancelButton);
		slideShowButton.setVisible(allowSlideShow);
		mainPanel.add(folderButtonPanel);
		mainPanelLayout.setConstraints(folderButtonPanel,new GridBagConstraints(0,4,1,1,100,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.HORIZONTAL,new Insets(15,10,10,10),0,0));
	}
	
    /**
     * Closes every frame and forgets all watched roots, so the next openDevice sends change
     * requests again.
     */
    public static void closeAllWebDiskFrames() {
        WebDiskFrame webDiskFrame;
        // Iterates from the end because doClose removes the frame from webDiskFrames, and a
        // forward loop would skip the element that shifts into the freed slot.
        for (int i=webDiskFrames.size()-1;i>=0;i--) {
        	webDiskFrame = (WebDiskFrame)webDiskFrames.elementAt(i);
        	webDiskFrame.doClose();
        }
        watchedDevices.clear();
    }
    
    /**
     * Matches on current folder, so it closes frames that are inside a deleted folder.
     * watchedDevices is left unchanged.
     */
    public static void closeAllWebDiskFrames(FileIdentifier fileIdentifier) {
        WebDiskFrame webDiskFrame;
        for (int i=webDiskFrames.size()-1;i>=0;i--) {
        	webDiskFrame = (WebDiskFrame)webDiskFrames.elementAt(i);
        	if (webDiskFrame.getCurrentFileIdentifier().equals(fileIdentifier)) {
        		webDiskFrame.doClose();
        	}
        }
    }
    
    /**
     * Refreshes frames whose current folder equals the identifier. A frame that fails is printed
     * and the others are still refreshed.
     */
    public static void updateAllWebDiskFrames(FileIdentifier fileIdentifier) {
        WebDiskFrame webDiskFrame;
        for (int i=webDiskFrames.size()-1;i>=0;i--) {
        	webDiskFrame = (WebDiskFrame)webDiskFrames.elementAt(i);
        	if (webDiskFrame.getCurrentFileIdentifier().equals(fileIdentifier)) {
        		try {
					webDiskFrame.updateList();
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        }
    }

	/**
	 * Item positions are 0 open, 1 delete, 2 rename, 3 new folder and 4 slide show. These are the
	 * menuIndex values that popupMenuItemClicked switches on.
	 */
	public JMenuItem[] getPopupMenuItems(Object o,int index) {
		JMenuItem menu0 = new SVStyleMenuItem(
				UIStrings.STRING_WEB_DISK_FRAME_OPEN,
				SVStyle.FONT_BUTTON_STANDARD);
		JMenuItem menu1 = new SVStyleMenuItem(
				UIStrings.STRING_WEB_DISK_FRAME_DELETE,
				SVStyle.FONT_BUTTON_STANDARD);
		JMenuItem menu2 = new SVStyleMenuItem(
				UIStrings.STRING_WEB_DISK_FRAME_RENAME,
				SVStyle.FONT_BUTTON_STANDARD);
		JMenuItem menu3 = new SVStyleMenuItem(
				UIStrings.STRING_WEB_DISK_FRAME_CREATE_NEW_FOLDER,
				SVStyle.FONT_BUTTON_STANDARD);
		
		JMenuItem menu4 = null;
		if (allowSlideShow) {
			menu4 = new SVStyleMenuItem(
					UIStrings.STRING_SLIDE_SHOW,
					SVStyle.FONT_BUTTON_STANDARD);
		}
		
		// With nothing under the cursor, only new folder stays enabled.
		if (o == null) {
			//no item selected
			menu0.setEnabled(false);
			menu1.setEnabled(false);
			menu2.setEnabled(false);
			
			if (allowSlideShow) {
				menu4.setEnabled(false);
			}
		} else {
			if (allowSlideShow) {
				// The slide show item is enabled only if some child in the folder needs a
				// thumbnail.
				menu4.setEnabled(areAnyThumbnails());
			}
		}
		
		if (allowSlideShow) {
			return new JMenuItem[]{menu0,menu1,menu2,menu3,menu4};
		} else {
			return new JMenuItem[]{menu0,menu1,menu2,menu3};
		}
	}

	/**
	 * Returns true at the first child for which ThumbnailUtil reports that a thumbnail is needed.
	 * An empty folder or a listing failure gives false.
	 */
	public boolean areAnyThumbnails() {
		try {
			List children = synchronizedFileSystem.getChildren(currentGetFileInfoResponse.getFile());

			for (int i = 0; i < children.size(); i++) {
				GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse) children.get(i);

				boolean needsChildThumbnail = !ThumbnailUtil.isNoThumbnailNeeded(getFileInfoResponse);
				if (needsChildThumbnail) {
					return true;
				}
			}
			return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		
	}

	public void popupMenuItemClicked(JMenuItem selected,int menuIndex,Object clickedItem,int clickedIndex) {
		// Index 3 is handled first because clickedItem may be null when no row was clicked. Every
		// other index casts it to FileListItem.
		if (menuIndex == 3) {
			try {
				doCreateNewFolder();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		
		FileListItem clickedCell = (FileListItem)clickedItem;
		GetFileInfoResponse clickedGetFileInfoResponse = clickedCell.getGetFileInfoResponse();
		switch (menuIndex) {
			case 0:
				doOpenAction(clickedGetFileInfoResponse);				
				break;
			case 1:
				doDeleteActionOnSeparateThread(clickedGetFileInfoResponse);
				break;
			case 2:
				doRenameActionOnSeparateThread(clickedGetFileInfoResponse);
				break;
			case 4:
				if (ThumbnailUtil.isNoThumbnailNeeded(clickedGetFileInfoResponse)) {
					System.out.println("DO SLIDE SHOW HERE");
				} else {
					System.out.println("DO SLIDE SHOW HERE OF SELECTED FILES");
				}
				break;
			default:
				//ignore
		}
	}
	
	public void itemClicked(Object listItem,int listItemIndex,int buttonPressed) {
		// Right-click selects the clicked row, which updates the button state through
		// valueChanged.
		if (buttonPressed != MouseEvent.BUTTON3) {
			//if not right button ignore (it's already been handled)
			return;
		}
		
		mainList.setSelectedIndex(listItemIndex);
	}
	
	public void itemDoubleClicked(Object listItem,int listItemIndex,int buttonPressed) {
		// A left double-click opens the item: folders in this window, files through a background
		// job.
		if (buttonPressed != MouseEvent.BUTTON1) {
			//if not left button ignore
			return;
		}
		FileListItem clickedCell = (FileListItem)listItem;
		GetFileInfoResponse clickedGetFileInfoResponse = clickedCell.getGetFileInfoResponse();
		doOpenAction(clickedGetFileInfoResponse);
	}
	
	//action methods
	private void doOpenAction(GetFileInfoResponse clickedGetFileInfoResponse) {
		// Directories are shown in this same window. Files go to a scheduled job because they may
		// first have to be downloaded.
		if (clickedGetFileInfoResponse.isDirectory()) {
			navigate(clickedGetFileInfoResponse);
		} else {
			doOpenFileActionOnSeparateThread(clickedGetFileInfoResponse);
		}
		
	}

    /**
     * True while a thumbnail fetch loop runs, and clearing it asks the loop to stop at its next
     * pass. The up, icons and list actions clear it, and a thumbnails selection starts no second
     * fetch while it is set.
     */
    AtomicBoolean keepRun = new AtomicBoolean(false);
    private final Object thumbnailFetchLock = new Object();
    /**
     * Each call starts a new thread that waits on thumbnailFetchLock until any earlier fetch has
     * left its loop, so at most one fetch per frame is inside the loop at a time.
     */
    private void updateAllChildThumbnailsOnSeparateThread(){
    	//ask a running fetch to stop, the new one starts once it has returned
    	keepRun.set(false);
    	Thread thread = new Thread(){
            public void run() {
              synchronized (thumbnailFetchLock) {
            	keepRun.set(true);
                int numRemaining = -1;
                //stop fetching once the user has navigated to another folder
				GetFileInfoResponse initialPath = currentGetFileInfoResponse;
                do {
                	if(!keepRun.get()) return;
                    try {
                        // Fetches or reuses 96x96 child thumbnails. The result is treated as the
                        // count still to do, and the list is repainted after every pass so
                        // thumbnails appear as they arrive. An exception counts as nothing left,
                        // which ends the loop.
                        numRemaining = ThumbnailCache.getOrFetchChildThumbnails(WebDiskFrame.this,96,96);
                    } catch (Exception e) {
                    	numRemaining = 0;
                        e.printStackTrace();
                    }
                    
                    mainList.repaint();
                
                } while (numRemaining > 0 && initialPath.equals(currentGetFileInfoResponse));
                keepRun.set(false);
              }

            }
        };
        thread.start();
    }
    
    public SynchronizedFileSystem getSynchronizedFileSystem() {
    	return synchronizedFileSystem;
    }
    
    private void doOpenFileActionOnSeparateThread(GetFileInfoResponse clickedGetFileInfoResponse) {
    	// Copied to a final local so that the anonymous Runnable can capture it.
    	final GetFileInfoResponse tempResponse = clickedGetFileInfoResponse;
    	Runnable myRunnable = new Runnable() {
            public void run() {
                doOpenFileAction(tempResponse);
            }
        };
        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(myRunnable);
    }
    
    /**
     * Reuses the local copy that UploadManager already tracks, or downloads one with progress mode
     * 1. Returns false when no copy could be made or launching throws.
     */
    private boolean doOpenFileAction(GetFileInfoResponse clickedGetFileInfoResponse) {
		String path = null;
		
		path = lorlelin.webTop.device.webDisk.user.UploadManager.getSingleton().findAbsoluteTempFilePath(clickedGetFileInfoResponse);
		
		if (path == null) {
			path = createTempFile(clickedGetFileInfoResponse,1,this);
		}
		
		
		if (path == null) {
			return false;
		} else {	    	
			try {
				String os = System.getProperty("os.name").toUpperCase();
				
				// The OS name is upper-cased, so "Windows 98" (contains "9") and "Windows Me"
				// (contains " ME") take the start-command branch, while other Windows names use
				// rundll32.
				if (os.indexOf("WIN") != -1) {
					if (os.indexOf("9") == -1 && os.indexOf(" ME") == -1) {
						// Windows NT/2000
						Runtime.getRuntime().exec(new String[] { "rundll32", "SHELL32.dll,", "ShellExec_RunDLL", path });
					} else {
						// Windows 95/98/ME
						if (path.indexOf('"') != -1) {
							// Refused because the start command wraps the path in double quotes.
							return false;
						}
						Runtime.getRuntime().exec(new String[] { "Command", "/C", "start", "\""+path+"\"" });
					}
				}  else if (os.indexOf("MAC") != -1) {        	
					Runtime.getRuntime().exec(new String[] { "open" , path });
				}
				return true;
			} catch(Exception e) { 
				return false;
			}
		}    
    }
    
    /**
     * The flag is set inside the job, not when it is scheduled, so the buttons are blocked only
     * once the job actually starts. The finally block clears it even if the dialog or the delete
     * throws.
     */
    private void doDeleteActionOnSeparateThread(GetFileInfoResponse clickedGetFileInfoResponse) {
    	final GetFileInfoResponse tempResponse = clickedGetFileInfoResponse;
    	Runnable myRunnable = new Runnable() {
            public void run() {
                try {
                    isModalActionPending = true;
                    doDeleteAction(tempResponse);
                } catch(Exception ex) {
                    ex.printStackTrace();
                } finally {
                	isModalActionPending = false;
                }
            }
        };
        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(myRunnable);
    }
    
    /**
     * Write permission is checked on the folder being shown, not on the clicked item. A folder
     * must be empty, and nothing is deleted unless the confirmation returns OK.
     */
    private void doDeleteAction(GetFileInfoResponse clickedGetFileInfoResponse) throws Exception {
		//are we allowed to write?
		if (!isWriteAllowed()) {
			SVOptionPane.showMessageDialog(
					this,
					UIStrings.STRING_WEB_DISK_FRAME_NO_WRITE_PERMISSION_BODY,
					UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
					JOptionPane.OK_OPTION);
			return;
		}

		FileIdentifier clickedFileIdentifier = clickedGetFileInfoResponse.getFile();

		if (clickedGetFileInfoResponse.isDirectory()) {
			List children = synchronizedFileSystem.getChildren(clickedFileIdentifier);
			if (children.size() > 0) {
				SVOptionPane.showMessageDialog(
						this,
						UIStrings.STRING_WEB_DISK_FRAME_DELETE_ONLY_FOLDERS_BODY,
						UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
						JOptionPane.OK_OPTION);
				return;
			}
		}

		//if returns 0 then ok
		SVNonConstantString staticString = new SVNonConstantString(
				UIStrings.getStringWithTokenReplace(
						UIStrings.STRING_WEB_DISK_FRAME_CONFIRM_DELETE_BODY,
						"FILE_NAME",
						clickedFileIdentifier.getName()));
		if (SVOptionPane.showConfirmDialog(
				this,
				staticString,
				UIStrings.STRING_WEB_DISK_FRAME_CONFIRM_DELETE_TITLE,
				JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
			
			try {
				// Dropped before the remote delete, so the local tracking is gone even if the
				// delete then throws.
				lorlelin.webTop.device.webDisk.user.UploadManager.getSingleton().removeWatchedFile(clickedGetFileInfoResponse);

				synchronizedFileSystem.delete(clickedFileIdentifier);
				
				//close and refresh specific frames
				closeAllWebDiskFrames(clickedFileIdentifier);
				// Frames inside the deleted item are closed first, then frames showing its parent
				// are rebuilt without the entry.
				updateAllWebDiskFrames(clickedFileIdentifier.getParent());

			} catch (Exception e) {
				SVOptionPane.showMessageDialog(
						this,
						new SVNonConstantString(UIStrings.STRING_WEB_DISK_FRAME_ERROR_DELETE),
						UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
						JOptionPane.OK_OPTION);
			}
		}
    }

    private void doRenameActionOnSeparateThread(GetFileInfoResponse clickedGetFileInfoResponse) {
    	final GetFileInfoResponse tempResponse = clickedGetFileInfoResponse;
       	Runnable myRunnable = new Runnable() {
            public void run() {
                try {
                    isModalActionPending = true;
                	doRenameAction(tempResponse);
                } catch (Exception ex) {
                	ex.printStackTrace();
                } finally {
                	isModalActionPending = false;
                }
            }
        };
        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(myRunnable);
    }
    
    /**
     * Checks run in order: a cancel returns silently, then forbidden characters, then emptiness
     * after trimming, then a case-insensitive clash with a sibling, and only then does move run. A
     * name of only spaces passes the character check and is caught as empty.
     */
    private void doRenameAction(GetFileInfoResponse clickedGetFileInfoResponse) throws Exception {
		//are we allowed to write?
		if (!isWriteAllowed()) {
			SVOptionPane.showMessageDialog(
					this,
					UIStrings.STRING_WEB_DISK_FRAME_NO_WRITE_PERMISSION_BODY,
					UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
					JOptionPane.OK_OPTION);
			return;
		}

		Icon icon = null;
		FileIdentifier currentFileIdentifier = clickedGetFileInfoResponse.getFile();
		
		String currentName = currentFileIdentifier.getName();
		String newName = (String)SVOptionPane.showInputDialog(
				this,
				UIStrings.STRING_WEB_DISK_FRAME_RENAME_BODY,
				UIStrings.STRING_WEB_DISK_FRAME_RENAME_TITLE,
				JOptionPane.PLAIN_MESSAGE,
				icon,
				null,
				currentName);

		//cancel was pressed
		if (newName == null) {
			return;
		}
		
		//trim whitespace
		newName = newName.trim();
		
		//check to make sure new name doesn't contain a / \ : * ? < > " |
		if (StringFunctions.containsAnyCharacter(newName,"/\\:*?<>\"|")) {
			SVOptionPane.showMessageDialog(
					this,
					UIStrings.STRING_WEB_DISK_FRAME_MAY_NOT_INCLUDE_BODY,
					UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
					JOptionPane.OK_OPTION);
			return;
		}

		if (newName.length() == 0) {
			SVOptionPane.showMessageDialog(
					this,
					UIStrings.STRING_WEB_DISK_FRAME_MAY_NOT_BE_EMPTY_BODY,
					UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
					JOptionPane.OK_OPTION);
			return;
		}

		//check to see if there is already a file with the same name in folder
		if (!isNameUsable(currentFileIdentifier,newName)) {
			SVOptionPane.showMessageDialog(
					this,
					UIStrings.STRING_WEB_DISK_FRAME_FILE_EXISTS_BODY,
					UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
					JOptionPane.OK_OPTION);
			return;
		}

		// The new path keeps the same parent, so a rename never moves an item between folders. For
		// example, "/docs/a.txt" renamed to "b.txt" becomes "/docs/b.txt".
		String newPath = currentFileIdentifier.getParent().getChild(newName).getPathName();
		FileIdentifier newFileIdentifier = synchronizedFileSystem.move(currentFileIdentifier,newPath);
		
		//refresh specific frames
		updateAllWebDiskFrames(newFileIdentifier);
		updateAllWebDiskFrames(newFileIdentifier.getParent());
    }
    
    
    
    /**
     * Compares names case-insensitively and skips the file itself. So "a.txt" may be renamed to
     * "A.TXT", but not to "b.txt" when a sibling "B.txt" exists. An empty parent listing always
     * gives true.
     */
    public boolean isNameUsable(FileIdentifier currentFile,String newName) throws Exception {
    	FileIdentifier parentOfCurrentFile = currentFile.getParent();
		List list = synchronizedFileSystem.getChildren(parentOfCurrentFile);
		for (int i=0;i<list.size();i++) {
			GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse) list.get(i);
			if(getFileInfoResponse.getFile().equals(currentFile)) {
				continue;
			}
			
			if (getFileInfoResponse.getFile().getName().equalsIgnoreCase(newName)) {
				return false;
			}
		}
		return true;
    }
    
    /**
     * Creates the folder inside the folder being shown. Any failure from getChild onward is
     * printed and reported with the could-not-create dialog.
     */
    private void doCreateNewFolder() throws Exception {
		//are we allowed to write?
		if (!isWriteAllowed()) {
			SVOptionPane.showMessageDialog(
					this,
					UIStrings.STRING_WEB_DISK_FRAME_NO_WRITE_PERMISSION_BODY,
					UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
					JOptionPane.OK_OPTION);
			return;
		}

		Icon icon = null;
		String newName = (String)SVOptionPane.showInputDialog(
				this,
				UIStrings.STRING_WEB_DISK_FRAME_CHOOSE_NAME_BODY,
				UIStrings.STRING_WEB_DISK_FRAME_CREATE_NEW_FOLDER,
				JOptionPane.PLAIN_MESSAGE,
				icon,
				null,
				UIStrings.getString(UIStrings.STRING_WEB_DISK_FRAME_NEW_FOLDER).toString());
		
		//cancel was pressed
		if (newName == null) {
			return;
		}

		try {
			FileIdentifier currentDirectory = currentGetFileInfoResponse.getFile();
			FileIdentifier newFileIdentifer = currentDirectory.getChild(newName);
			synchronizedFileSystem.createDirectory(newFileIdentifer);
			
			updateAllWebDiskFrames(newFileIdentifer.getParent());
		} catch (Exception e) {
			e.printStackTrace();
			SVOptionPane.showMessageDialog(
					this,
					UIStrings.STRING_WEB_DISK_FRAME_COULD_NOT_CREATE_BODY,
					UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
					JOptionPane.OK_OPTION);
		}
    }

	/**
	 * Offers a drag only for an item that already has a local copy. Otherwise it starts a
	 * background download and returns null, so no drag begins. Any exception, including a failed
	 * cast, also yields null.
	 */
	public Transferable getDragAndDropSource(Object o,int index) {
		try {
			FileListItem clickedCell = (FileListItem)o;
			GetFileInfoResponse clickedGetFileInfoResponse = clickedCell.getGetFileInfoResponse();

			String path = lorlelin.webTop.device.webDisk.user.UploadManager.getSingleton().findAbsoluteTempFilePath(clickedGetFileInfoResponse);

			if (path == null) {
				//not downloaded yet: fetch it now, the user can drag once it is done
				createTempFileOnSeparateThread(clickedGetFileInfoResponse);
				return null;
			}
			File clickedGenericFile = new File(path);
			return new FileTransferable(clickedGenericFile);
		} catch (Exception ex) {
			return null;
		}
	}
	/**
	 * Downloads with progress mode 3 and, on success, tells the user the item can now be dragged.
	 * A cancelled or failed download shows nothing, because createTempFile then returns null.
	 */
	public void createTempFileOnSeparateThread(GetFileInfoResponse clickedGetFileInfoResponse) {
		final GetFileInfoResponse tempResponse = clickedGetFileInfoResponse;
		Runnable myRunnable = new Runnable() {
			public void run() {
				try {
					isModalActionPending = true;
				
					String path = createTempFile(tempResponse,3,WebDiskFrame.this);
					if (path != null) {
						if (tempResponse.isDirectory()) {
							SVOptionPane.showMessageDialog(
									WebDiskFrame.this,
									"<html>Transfer has been completed.<br>You may now drag the directory: "+tempResponse.getFile().getName()+"<html>",
									"Transfer Complete",
									JOptionPane.INFORMATION_MESSAGE);
						} else {
							SVOptionPane.showMessageDialog(
									WebDiskFrame.this,
									"<html>Transfer has been completed.<br>You may now drag the file: "+tempResponse.getFile().getName()+"<html>",
									"Transfer Complete",
									JOptionPane.INFORMATION_MESSAGE);
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					isModalActionPending = false;
				}
			}
		};
		lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(myRunnable);
	}
	
	public boolean isDropAcceptable(Transferable t,Object o,int index) {
		// Accepts any transfer that offers a file list. Write permission is checked later, in
		// processDrop.
		if (!t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Copies the dropped file list into an array. Any failure to read the transfer data gives
	 * null, which processDrop treats as nothing to do.
	 */
	private File[] getFiles(Transferable t) {
        try {
        	List fileList = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
        	int size = fileList.size();
        	File[] files = new File[size];
        	for (int i=0;i<fileList.size();i++) {
            	File file = (File)fileList.get(i);
            	files[i] = file;
        	}
			return files;
        } catch(Exception ex) { 
        	return null;
        }
	}
	
	/**
	 * Depends only on the read-only flag of the given response.
	 */
	public boolean isWriteAllowed(GetFileInfoResponse getFileInfoResponse) {
		boolean readOnly = getFileInfoResponse.isReadOnly();
		if (readOnly) {
			return false;
		} else {
			return true;
		}
	}
	
	private boolean isWriteAllowed() {
		return isWriteAllowed(currentGetFileInfoResponse);
	}
	
	
	/**
	 * Runs in this order: write permission on the shown folder, the file list, replace prompts for
	 * top-level items only, expansion of folders, and finally a scheduled UploadTask.
	 */
	public void processDrop(Transferable t,Object o,int index) {
        //build the list of files to upload; dropped folders are expanded into their children
        try {
	        //refuse the drop if the current folder is read only
			boolean isWriteable = isWriteAllowed();
			
			if(!isWriteable){
				SVOptionPane.showMessageDialog(
						this,
						UIStrings.STRING_WEB_DISK_FRAME_NO_WRITE_PERMISSION_BODY,
						UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
						JOptionPane.OK_OPTION);
				return;
			}
			
	        File[] rootFiles = getFiles(t);
	        if (rootFiles == null) {
	        	return;
	        }
	        
        	List fileTransferPairs = new ArrayList(rootFiles.length);
        	for (int i=0;i<rootFiles.length;i++) {
            	File rootFile = rootFiles[i];
            	
            	// Each dropped item targets the child of the current folder with the same name.
            	FileIdentifier rootFileIdentifier = 
            		currentGetFileInfoResponse.getFile().getChild(rootFile.getName());
            	
            	fileTransferPairs.add(new FileTransferPair(rootFileIdentifier,rootFile));
        	}
    		
        	//ask before replacing existing files
        	for (int i=fileTransferPairs.size()-1;i>=0;i--) {
    			FileTransferPair fileTransferPair = (FileTransferPair)fileTransferPairs.get(i);
    			
        		boolean alreadyExists = synchronizedFileSystem.exists(fileTransferPair.fileIdentifier);
        		if (alreadyExists) {
    				//if returns 0 then ok
    				SVNonConstantString staticString = new SVNonConstantString(UIStrings.getStringWithTokenReplace(UIStrings.STRING_WEB_DISK_FRAME_CONFIRM_REPLACE_BODY,"FILE_NAME",fileTransferPair.file.getName()));
    				int choice = SVOptionPane.showConfirmDialog(this,staticString,UIStrings.STRING_WEB_DISK_FRAME_CONFIRM_REPLACE_TITLE,JOptionPane.YES_NO_OPTION);
    				if (choice !=JOptionPane.OK_OPTION) {
    					// Declined replacements are removed. Because the loop runs backwards,
    					// remove(i) shifts only entries that were already checked.
    					fileTransferPairs.remove(i);
    				}
        		}
        	}
        	
    		// The size is read again on every pass, so children appended here are visited too and
    		// whole trees flatten with each folder before its contents. Dropping A, which holds
    		// b.txt and C/d.txt, yields A, A/b.txt, A/C, A/C/d.txt, so uploadFile creates each
    		// folder before writing into it.
    		for (int i=0;i<fileTransferPairs.size();i++) {
    			FileTransferPair fileTransferPair = (FileTransferPair)fileTransferPairs.get(i);
    			File file = fileTransferPair.file;
    			FileIdentifier fileIdentifier = fileTransferPair.fileIdentifier;
    			
    	    	if (file.isDirectory()) {
                	File[] files = file.listFiles();
    	    		for (int j=0;j<files.length;j++) {
    	    			File childFile = files[j];
                    	
    	    			FileIdentifier childFileIdentifer = fileIdentifier.getChild(childFile.getName());
    	    			
    	    			fileTransferPairs.add(new FileTransferPair(childFileIdentifer,childFile));
    	    		}
    			}
        	}
    		// The task schedules itself on TimerScheduler, so the drop handler returns without
    		// waiting.
    		new UploadTask(fileTransferPairs);
        } catch(Exception ex) { 
			ex.printStackTrace();
        }
	}
	
	/**
	 * Pairs a remote target with its local source. Lists of these drive processDrop, UploadTask
	 * and uploadFile.
	 */
	private static class FileTransferPair {
		public FileIdentifier fileIdentifier;
		public File file;
		
		public FileTransferPair(FileIdentifier fileIdentifier, File file) {
			this.fileIdentifier = fileIdentifier;
			this.file = file;
		}
	}
	
	/**
	 * Scans the whole model. If several rows match, the last one ends up selected, and no match
	 * leaves the selection as it was.
	 */
	public void setSelected(FileIdentifier fileIdentifier) {
		try {
			DefaultListModel dlm = mainList.getDefaultModel();
			for (int i=0,max=dlm.getSize();i<max;i++) {
				FileListItem cell = (FileListItem)dlm.get(i);
				if (cell.getGetFileInfoResponse().getFile().equals(fileIdentifier)) {
					mainList.setSelectedIndex(i);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public void actionPerformed(ActionEvent evt) {
		// Read up front; delete, rename and open act only when a row is selected.
		int index = mainList.getSelectedIndex();
		
		if (evt.getSource() == upButton) {
			try {
				// Stops a running thumbnail fetch before leaving the folder.
				keepRun.set(false);
				updatePathToParent();
			} catch (Exception ex) {
				//do nothing
			}
		}
		if (evt.getSource() == viewStyleButton) {
			int selectedIndex = viewStyleButton.getSelectedItemIndex();
			
			int viewType = 0;
			// Maps menu index to view type: 0 (thumbnails) gives 2, 1 (icons) gives 0 and 2 (list)
			// gives 1. Icons and list also become the default for folders with few images and stop
			// any fetch.
			if (selectedIndex == 0) {
				viewType = 2;	    
			} else if (selectedIndex == 1) {
				viewType = 0;
				this.defaultNonThumbnailViewType = 0;
				keepRun.set(false);
			} else if (selectedIndex == 2) {
				viewType = 1;
				this.defaultNonThumbnailViewType = 1;
				keepRun.set(false);
			} 
			
			mainList.setViewType(viewType);
			if(viewType == 2){
					// If keepRun is still true, a fetch loop is running, so no second one is
					// started.
					if(keepRun.get()) {
						System.out.println("*** The thread has started ,not start again this time.");
						return;
					}
					updateAllChildThumbnailsOnSeparateThread();
			}
		} else if (evt.getSource() == deleteButton) {
            if (isModalActionPending) return;
            if (index != -1) {
				doDeleteActionOnSeparateThread(getSelectedFile());
            }
		} else if (evt.getSource() == newFolderButton) {
			try {
				doCreateNewFolder();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (evt.getSource() == renameButton) {
            if (isModalActionPending) return;
			if (index != -1) {
				doRenameActionOnSeparateThread(getSelectedFile());
			}
		} else if (evt.getSource() == openButton) {
			//which one is selected
			if (index != -1) {
				doOpenAction(getSelectedFile());
			}
		} else if (evt.getSource() == cancelButton) {
			doClose();
		} else if (evt.getSource() == slideShowButton) {
		}
	}

	public void valueChanged(ListSelectionEvent listSelectionEvent) {
		// Keeps the buttons in step with the selection. The delete icon switches between its
		// folder and file images to match the selected item.
		int selectedIndex = mainList.getSelectedIndex();
		if (selectedIndex == -1) {
			openButton.setEnabled(false);
			deleteButton.setEnabled(false);
			renameButton.setEnabled(false);
		} else {
			openButton.setEnabled(true);
			renameButton.setEnabled(true);
			GetFileInfoResponse clickedGetFileInfoResponse = getSelectedFile();
			if (clickedGetFileInfoResponse.isDirectory()) {
				deleteButton.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_FILE_NAVIGATE_DELETE_FOLDER));
			} else {
				deleteButton.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_FILE_NAVIGATE_DELETE_FILE));
			}
			
			deleteButton.setEnabled(true);
		}
	}
	
	private GetFileInfoResponse getSelectedFile() {
		// Requires a selection, since with index -1 the model lookup fails. Callers check the
		// index before calling.
		int selectedIndex = mainList.getSelectedIndex();
		FileListItem cell = (FileListItem)mainList.getDefaultModel().getElementAt(selectedIndex);
		return cell.getGetFileInfoResponse();
	}

	/**
	 * Uploads one pair on the calling thread and returns whether it succeeded.
	 */
	public boolean uploadFiles(FileIdentifier fileIdentifier,File file) {
		List files = new ArrayList(1);
		files.add(new FileTransferPair(fileIdentifier,file));
		return uploadFile(files);
	}

	/**
	 * Returns at once; the upload runs later as a scheduled job.
	 */
	public void uploadFilesOnSeparateThread(List fileTransferPairs) {
		new UploadTask(fileTransferPairs);
	}
	
	/**
	 * Schedules itself from its constructor. An empty list schedules nothing, so uploadFile never
	 * receives an empty list from here.
	 */
	class UploadTask implements Runnable {
		private List fileTransferPairs;
		
		public UploadTask(List fileTransferPairs) {
			if (fileTransferPairs == null) {
				throw new IllegalArgumentException("List cannot be null");
			}
			if (fileTransferPairs.size() == 0) {
				return;
			}
			this.fileTransferPairs = fileTransferPairs;
			lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(this);
		}
		
		public void run() {
			uploadFile(fileTransferPairs);
			// uploadFile has already refreshed frames showing the current folder; frames showing
			// its parent are refreshed here as well.
			WebDiskFrame.updateAllWebDiskFrames(currentGetFileInfoResponse.getFile().getParent());
		}
	}
	
	
	/**
	 * Registers every pair with the progress monitor, then processes the pairs in list order. A
	 * failing pair marks the upload unsuccessful but the remaining pairs still run, while a cancel
	 * stops the chunk loop and all later pairs. The list must not be empty, because the first pair
	 * is selected at the end.
	 */
	public boolean uploadFile(List fileTransferPairs) {
		long connectBytes = 0;
		boolean successFullUpload = true;
				
		FileProgressMonitor progress = FileProgressMonitor.createFileProgressMonitor(this,2);

		boolean isCanceled = false;

		// Add the files to the list of files that need to be updated. Units are in bytes
		//  The l needs a size parameter to calculate percent complete
		for (int i = 0; i < fileTransferPairs.size(); i++) {
			FileTransferPair pair = (FileTransferPair)fileTransferPairs.get(i);
			File fileAccess = pair.file;

	        long filelength = -1;
	        if(fileAccess.isDirectory()) {
                	// Directories count as zero bytes, so the progress total is the sum of the
                	// file lengths.
                	filelength = 0;
            	} else {
			filelength = fileAccess.length();
        	}
            FileProgressPiece fileProgressPiece = new FileProgressPiece(pair, filelength, fileAccess.getName());
            progress.addFileProgressPiece(fileProgressPiece);
		}

		//
		// Tell the filesystem to upload the file
		//
		for (int n=0;(n<fileTransferPairs.size())&&(!isCanceled);n++) {
			try {
				FileTransferPair pair = (FileTransferPair)fileTransferPairs.get(n);
				File fileAccess = pair.file;
				FileIdentifier fileIdentifierToSendTo = pair.fileIdentifier;
				
	    	    if(fileAccess.isDirectory()){
	        		synchronizedFileSystem.createDirectory(fileIdentifierToSendTo);
	    	    } else {
	    	    	// An existing target is deleted and created afresh, so a replaced file never
	    	    	// keeps bytes from the old one.
	    	    	if (synchronizedFileSystem.exists(fileIdentifierToSendTo)) {
	    	    		synchronizedFileSystem.delete(fileIdentifierToSendTo);
	    	    	}
	    	    	synchronizedFileSystem.createFile(fileIdentifierToSendTo);
	    	    	
	    	    	long offset = 0;
	    	    	long length = fileAccess.length();
	    	    	int numChunks = (int)((length + (CHUNK_SIZE - 1)) / CHUNK_SIZE);
	    	    	RandomAccessFile randomAccessFile = new RandomAccessFile(fileAccess,"r");
	    	    	
	    	        long endOffset = offset;
	    	        int chunkLength;
	    	        for (int i=0;(i<numChunks)&&(!isCanceled);i++) {	        	
	    	            // The long cast keeps the offset from overflowing int once i reaches
	    	            // 16384, which is 2 GiB into the file.
	    	            offset = i * (long) CHUNK_SIZE;
	    	            endOffset = offset + CHUNK_SIZE;
	    	            if (endOffset > length) {
	    	        		//last chunk
	    	            	endOffset = length;
	    	            	// For a 300000-byte file, the third chunk starts at 262144 and is
	    	            	// 37856 bytes long.
	    	            	chunkLength = (int)(length - offset);
	    	            } else {
	    	            	//full chunk
	    	            	chunkLength = CHUNK_SIZE;
	    	            }
	    	        	
	        	        randomAccessFile.seek(offset);
	        	        byte[] bytes = new byte[chunkLength];
	        	        randomAccessFile.read(bytes,0,chunkLength);
	    	        	
	        	        synchronizedFileSystem.writeFile(fileIdentifierToSendTo,offset, chunkLength, bytes, 0);
	        	        
	        	        // Cancellation is checked after each written chunk. The throw goes to the
	        	        // catch below, which marks the upload failed, and isCanceled then ends the
	        	        // outer loop.
	        	        if (progress.isCanceled()) {
	        	        	isCanceled = true;
	                    	throw new Exception("Progress Cancelled");
	        	        } else {
	        	        	//update step count
	        	        	progress.setProgress(pair,offset+chunkLength);
	        	        }
	    	        }
	    	        
	                // Only files whose chunk loop finished add their length to the logged byte
	                // total.
	                connectBytes += length;
	
	    	        randomAccessFile.close();
	    	        
					synchronizedFileSystem.closeFile(fileIdentifierToSendTo);
					
					//keep the read only flag of the local file
					if (isReadOnly(fileAccess)) {
						List list = new ArrayList();
						list.add("readOnly=true");
						synchronizedFileSystem.setFileInfoRequest(fileIdentifierToSendTo,list);
					}
				}
			} catch (Exception e) {
    			successFullUpload = false;
				e.printStackTrace();
			}
		}
		
		progress.close();
		
		
      	// The action event is logged only when every pair succeeded. The pointer value depends on
      	// whether the session's user owns the device's node, and a null device item counts as
      	// owned.
      	if (successFullUpload) {
    		String userName = rootFileIdentifier.getSession().getUserName();
       		
    		boolean isOwned = true;
       		if (clientDeviceItem != null) {
       			isOwned = clientDeviceItem.getNode().getOwner().getUserName().equals(userName);
       		}
       		
       		int actionID = 122;
       		int pointerID = 
       			isOwned ?
       				100 :
       					101;
       		lorlelin.webTop.client.a.ActionLogger.getSingleton().addActionEvent(actionID,pointerID,connectBytes);
       	}
		
		// The first pair's target is selected; for a drop, that is the first dropped top-level
		// item.
		FileTransferPair firstPair = (FileTransferPair)fileTransferPairs.get(0);
		updateAllWebDiskFrames(currentGetFileInfoResponse.getFile());
		setSelected(firstPair.fileIdentifier); // update selection
		
		return successFullUpload;
	}

	private boolean isReadOnly(File file) {
		// Counts as read-only only when the file is readable but not writable; an unreadable file
		// does not count.
		if (file.canRead() && !file.canWrite()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Maps a view type to its menu position: 0→1, 1→2, 2→0, and anything else gives -1.
	 */
	private int getViewMenuIndex(int viewType) {
		switch (viewType) {
			case 0:
				return 1;
			case 1:
				return 2;
			case 2:
				return 0;
		}
		return -1;
	}

	/**
	 * Sets the current folder first, so updateList, getDefaultViewType and the thumbnail thread
	 * all see the new folder. Any failure is swallowed.
	 */
	public void navigate(GetFileInfoResponse newGetFileInfoResponse) {
		try {
			currentGetFileInfoResponse = newGetFileInfoResponse;
			updateList();
			
			int newViewType = getDefaultViewType();
			mainList.setViewType(newViewType);
			//scroll to top
			try {
				scrollPane.getVerticalScrollBar().setValue(0);
			} catch (Exception ex) {
				//do nothing
			}
			
			if (slideShowButton != null) {
				slideShowButton.setEnabled(areAnyThumbnails());
			}	
			
			// Keeps the view menu's checked item in line with the view chosen for this folder.
			viewStyleButton.setSelectedItemIndex(getViewMenuIndex(newViewType));
			
			if(newViewType == 2){
				updateAllChildThumbnailsOnSeparateThread();
			}
		} catch (Exception ex) {
			//do nothing
		}
	}

	/**
	 * Chooses thumbnails (2) when more than a third of the children have .JPG, .GIF or .PNG
	 * anywhere in their upper-cased names. For example, 4 images among 10 children gives 12 > 10,
	 * while 3 gives 9 and falls back to defaultNonThumbnailViewType. An empty folder gets the
	 * fallback, and a listing failure gets 2.
	 */
	public int getDefaultViewType() {
		try {
			List children = synchronizedFileSystem.getChildren(currentGetFileInfoResponse.getFile());

			int numImages = 0;
			int imageLimitForCheckingThumbnails = 3;
			
			for (int i = 0; i < children.size(); i++) {
				GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse) children.get(i);
				
				String fileName = getFileInfoResponse.getFile().getName().toUpperCase();
				
				boolean isJpg = fileName.indexOf(".JPG") != -1;
				boolean isGif = fileName.indexOf(".GIF") != -1;
				boolean isPng = fileName.indexOf(".PNG") != -1;
				
				if (isJpg || isGif || isPng) {
					numImages++;
				}
			}
			
			boolean isLargeEnoughNumberOfImagesForThumbnails = (numImages * imageLimitForCheckingThumbnails) > children.size();
			
			if (isLargeEnoughNumberOfImagesForThumbnails) {
				return 2;
			} else {
				return defaultNonThumbnailViewType;
			}
		} catch (Exception ex) {
			return 2;
		}
	}

	/**
	 * Reached from the up button, which is disabled at the root.
	 */
	public void updatePathToParent() throws Exception {
		FileIdentifier parentFileIdentifier = currentGetFileInfoResponse.getFile().getParent();
		GetFileInfoResponse parentGetFileInfoResponse = synchronizedFileSystem.getFileInfoResponse(parentFileIdentifier);
		navigate(parentGetFileInfoResponse);
	}
	
	
    /**
     * The Thread object is never started. invokeLater runs it as a plain Runnable on the event
     * dispatch thread, so the rebuild happens there after the current event finishes.
     */
    private void updateList() throws Exception {
		Thread workerThread = new Thread() {
		  public void run() {
		   try {
		    updateListInternal();
		   } catch (Exception e) {
		    e.printStackTrace();
		   }
		  }
		};
		SwingUtilities.invokeLater(workerThread);
    }

	private void updateListInternal() throws Exception {
		// Up is enabled only below the root.
		upButton.setEnabled(!currentGetFileInfoResponse.getFile().equals(rootFileIdentifier));
		//show the current location relative to the root
		String pathName = StringFunctions.replaceAll(currentGetFileInfoResponse.getFile().getPathName().substring(rootFileIdentifier.getPathName().length()),"/","\\");
		// With root "/dev" and current folder "/dev/pics/2", the text after the root prefix is
		// "/pics/2", shown as "\pics\2". At the root it is empty.
		String currentLocation = UIStrings.getStringWithTokenReplace(UIStrings.STRING_WEB_DISK_FRAME_CURRENT_LOCATION,"LOCATION",pathName);
		locationLabel.setText(currentLocation);
		List children = synchronizedFileSystem.getChildren(currentGetFileInfoResponse.getFile());
		// Sorts the fetched list in place, directories first.
		Collections.sort(children,new ResponseComparator());
		
		int numChildren = children.size();
		List list = new ArrayList();
		for (int i=0;i<numChildren;i++) {
			GetFileInfoResponse childDirectoryResponse = (GetFileInfoResponse) children.get(i);
			list.add(new FileListItem(childDirectoryResponse));
		}
		mainList.addCollection(list);
	}
	
	/**
	 * Orders directories before files, then by full path ignoring case. Since all entries share
	 * one parent, this amounts to ordering by name.
	 */
	private static class ResponseComparator implements Comparator {
		public int compare(Object o1,Object o2) {
			GetFileInfoResponse response1 = (GetFileInfoResponse)o1;
			GetFileInfoResponse response2 = (GetFileInfoResponse)o2;
			
			//directories go first, then by path name
			
			boolean response1IsDirectory = response1.isDirectory();
			boolean response2IsDirectory = response2.isDirectory();
			
			if (response1IsDirectory) {
				if (!response2IsDirectory) {
					return -1;
				}
			} else {
				if (response2IsDirectory) {
					return 1;
				}
			}
			
			return response1.getFile().getPathName().compareToIgnoreCase(response2.getFile().getPathName());
		}
	}

	/**
	 * Each call makes a new folder, named by the current time, under the temp path. deleteOnExit
	 * removes entries in reverse order of registration, so files registered later inside it are
	 * deleted before the folder itself.
	 */
	private static String createTempFolder() {
	  String path = ThumbnailUtil.getTempFilePath() + "PririTia"+File.separatorChar+System.currentTimeMillis();
	
	  File tempPath = new File(path);
	  if(!tempPath.exists()){
		   tempPath.mkdirs();
	  }
	
	  tempPath.deleteOnExit();
	  
	  return path;
	}

	private static File createTempFile(String fileName,String topFolder) {
    	String path = topFolder + File.separatorChar + fileName;
    	return new File(path);
    }

	/**
	 * Downloads the item, and for a folder everything below it, into a fresh temp folder, and
	 * registers the top item with UploadManager as a watched file. Returns its absolute local
	 * path, or null after a listing error, a transfer error or a cancel.
	 */
	private String createTempFile(GetFileInfoResponse clickedGetFileInfoResponse,int actionMode,Component componentListener) {
    	boolean isCanceled = false;
    	String topFileAbsoluteFilePath = null;
		List somethingList = new ArrayList(10);
		somethingList.add(clickedGetFileInfoResponse);
		
		//collect the item and, for directories, everything below it
		String rootFileName = clickedGetFileInfoResponse.getFile().getParent().getPathName();
		// The list grows while it is walked, collecting descendants breadth-first with each folder
		// before its contents, so mkdirs runs before any file is written beneath it.
		for (int i=0;i<somethingList.size();i++) {
			GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse)somethingList.get(i);
			if (getFileInfoResponse.isDirectory()) {
				try {
					List childList = synchronizedFileSystem.getChildren(getFileInfoResponse.getFile());
					for (int j=0;j<childList.size();j++) {
						GetFileInfoResponse childGetFileInfoResponse = (GetFileInfoResponse) childList.get(j);
						somethingList.add(childGetFileInfoResponse);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		
		// The progress total comes from the remote sizes reported for every collected item.
		FileProgressMonitor progressMonitor = 
			FileProgressMonitor.createFileProgressMonitor(componentListener,actionMode);
		
		for (int i = 0; i < somethingList.size(); i++) {
			GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse) somethingList.get(i);
			long length = getFileInfoResponse.getSize();
			progressMonitor.addFileProgressPiece(new FileProgressPiece(getFileInfoResponse, length, getFileInfoResponse.getFile().getName()));
		}

		String topFileAbsoluteFolderPath = createTempFolder();
        
		for (int i=0;i<somethingList.size()&&!isCanceled;i++) {
			GetFileInfoResponse getFileInfoResponse = (GetFileInfoResponse)somethingList.get(i);
			// Paths are made relative to the item's parent: parent "/docs" and item
			// "/docs/x/a.txt" give "x/a.txt". For parent "/" the slash is already counted, so
			// "/a.txt" gives "a.txt".
			File genericFile = createTempFile(
					StringUtil.replaceAll(
						getFileInfoResponse.getFile().getPathName().substring(rootFileName.length()+(rootFileName.endsWith("/")?0:1)),'/',File.separatorChar),
					topFileAbsoluteFolderPath);
			genericFile.deleteOnExit();
			try {
				if (getFileInfoResponse.isDirectory()) {
					genericFile.mkdirs();
				} else {
					long length = getFileInfoResponse.getSize();
					
					FileOutputStream fileOutputStream = new FileOutputStream(genericFile);
					int numChunks = (int)((length + (CHUNK_SIZE - 1)) / CHUNK_SIZE);
					
	    	        long endOffset = 0;
	    	        for (int ii=0;(ii<numChunks)&&(!isCanceled);ii++) {
	    	            long offset = ii * (long) CHUNK_SIZE;
	    	            endOffset = offset + CHUNK_SIZE;
	    	            // Uses the same chunk arithmetic as upload, and progress is reported as
	    	            // the end offset of each chunk read.
	    	            if (endOffset > length) {
	    	        		//last chunk
	    	            	endOffset = length;
	    	            }
		
	    	            byte[] writeBytes = synchronizedFileSystem.readFile(getFileInfoResponse.getFile(), offset, (int)(endOffset - offset));
						fileOutputStream.write(writeBytes);
						
		   	            if (progressMonitor != null) {
		   	            	progressMonitor.setProgress(getFileInfoResponse,endOffset);
		   	            	if (progressMonitor.isCanceled()) {
		   	            		isCanceled = true;
		   	            	}
		   	            }
	    	        }
					fileOutputStream.close();
				}
   	            // A read-only remote entry is copied as a read-only local file, and UploadManager
   	            // is told which way it went.
   	            boolean isReadOnly = !isWriteAllowed(getFileInfoResponse);
				if (isReadOnly) {
					//make read only
					genericFile.setReadOnly();
				}
				// Only the top item is tracked by UploadManager, and its path becomes the result.
				if (i==0) {
					//add watched file (of the top most file)
					topFileAbsoluteFilePath = genericFile.getAbsolutePath();
					lorlelin.webTop.device.webDisk.user.UploadManager.getSingleton().addWatchedFile(this,getFileInfoResponse,topFileAbsoluteFilePath,isReadOnly);
				}
				if (progressMonitor != null) {
	    	        if (progressMonitor.isCanceled()) {
	    	        	// A cancel seen here ends the loop with a null result.
	    	        	throw new Exception("Transfer Cancelled");
	    	        }
    	        }
			} catch (Exception e) {
				e.printStackTrace();
				topFileAbsoluteFilePath = null;
				break;
			}
		}
		
		if (progressMonitor != null) {
			progressMonitor.close();
		}
		
 	
		// On a cancel, the watched-file registration made for the top item is withdrawn as well.
		if (isCanceled) {
			//clean up the cancel
            try {
				lorlelin.webTop.device.webDisk.user.UploadManager.getSingleton().removeWatchedFile((GetFileInfoResponse)somethingList.get(0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		return topFileAbsoluteFilePath;
	}

	public void notifyAuthorizationChanged() {
		//ignore
	}
	
	public void windowClosing(WindowEvent evt) {
		doClose();
	}
	
	
	/**
	 * The single close path, reached from windowClosing, the cancel button and the static close
	 * methods. It disposes the window, drops the watched file, unregisters the authorization
	 * listener and removes the frame from the registry.
	 */
	public void doClose() {
    	this.dispose();
		try {
			lorlelin.webTop.device.webDisk.user.UploadManager.getSingleton().removeWatchedFile();
		} catch (Exception ex) {
			//do nothing
		}
		
		AuthorizationAgent agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
		agent.removeDataSetListener(this);
		
		webDiskFrames.removeElement(this);
	}

	public void keyPressed(KeyEvent evt) {
	}

	public void keyTyped(KeyEvent evt) {
	}

	public void keyReleased(KeyEvent evt) {
		int keyCode = evt.getKeyCode();
		
		
		// F5 queues a new list rebuild for the current folder.
		if (keyCode == KeyEvent.VK_F5) {
			try {
				updateList();
				mainList.repaint();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (keyCode == KeyEvent.VK_DELETE) {
            // Delete acts on the selected row through the same background delete job as the
            // button. Nothing happens without a selection.
            FileListItem clickedCell = (FileListItem)mainList.getSelectedValue();
            if (clickedCell != null) {
                GetFileInfoResponse clickedGetFileInfoResponse = clickedCell.getGetFileInfoResponse();
                doDeleteActionOnSeparateThread(clickedGetFileInfoResponse);
            }
		}
		
		//F8 toggles the slide show option
		if (keyCode == KeyEvent.VK_F8) {
			if (allowSlideShow) {
				allowSlideShow = false;
			} else {
				allowSlideShow = true;
			}
			slideShowButton.setVisible(allowSlideShow);
			// Navigating to the same folder again recomputes the slide show button's enabled state
			// and restarts the thumbnail fetch if thumbnails are chosen.
			navigate(currentGetFileInfoResponse);
			repaint();
		}
	}
	
	public void windowActivated(WindowEvent arg0) {
	}
	public void windowClosed(WindowEvent arg0) {
	}
	public void windowDeactivated(WindowEvent arg0) {
	}
	public void windowDeiconified(WindowEvent arg0) {
	}
	public void windowIconified(WindowEvent arg0) {
	}
	public void windowOpened(WindowEvent arg0) {
	}
}
