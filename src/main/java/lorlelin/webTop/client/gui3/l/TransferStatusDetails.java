package lorlelin.webTop.client.gui3.l;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import lorlelin.ui.support.GridBagUtil;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVHorizontallyRestrictedJPanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRigidMinimumJFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVScrollBar;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.device.disksharing.util.transferStatus.DeviceTransfer;

public class TransferStatusDetails extends SVRigidMinimumJFrame implements ActionListener, WindowListener {

	/******** Singleton Implementation *********/
	private static TransferStatusDetails singleton = null;

	private Timer displayTimer = new Timer(500, this); // 1/2 Second

	// This will delete the singleton; it is recreated on the next request
	public synchronized static void destroySingleton() {
		if (singleton != null) {
			if (singleton.isDisplayable()) {
				singleton.dispose();
			}

			singleton = null;
		}
	}

	public static void showDetails(JFrame parentIn) {
		TransferStatusDetails transferStatusDetails = getSingleton(parentIn);
		transferStatusDetails.startShowing();

	}

	public synchronized static TransferStatusDetails getSingleton(
			JFrame parentIn) {
		if (singleton == null) {
			singleton = new TransferStatusDetails(parentIn);
		}

		return singleton;
	}

	private boolean isShowing = false;
	public synchronized void startShowing() {
		if (isShowing == true) {
			// Restores the window when minimized. The test passes only when the state is NORMAL or
			// ICONIFIED alone, so a maximized window is left as it is.
			if ((getExtendedState() | JFrame.ICONIFIED) == JFrame.ICONIFIED) {
				setExtendedState(JFrame.NORMAL);
		
			}
			requestFocus();
	
			// Already visible: do not run a second update or restart the timer.
			return;
		}
		// Fill the lists before the window appears, so the first paint shows current transfers,
		// not the placeholder.
		updateDisplay();
		show();
		isShowing = true;
		// Every tick calls actionPerformed, which calls updateDisplay, until stopShowing.
		displayTimer.start();
	}

	public synchronized void stopShowing() {
		if (isShowing == false) {
			return;
		}

		// Stop the timer before dispose so no further tick updates a disposed frame. The singleton
		// is kept, so startShowing can show it again.
		displayTimer.stop();
		dispose();
		isShowing = false;

	}

	/******** End Singleton Implementation *********/
	Vector displayedComponents = new Vector(10);
	/**
	 * Index i in this Vector, in displayedComponents and among the children of scrollContents
	 * always refers to the same transfer; sortItems reads the component by child index and relies
	 * on this.
	 */
	Vector displayedTransferEvents = new Vector(10, 10);
	JScrollPane scroll;
	
	SVStyleButton buttonOK;
    JPanel scrollContents;

    SVStyleLabel labelNone;


	

	private boolean isDisplayEmpty() {
		return displayedComponents.size() == 0;
	}

	private void updateDisplay() {
		boolean isNewLayoutNeeded = false;

		// Retrieve the current data set from the transfer manager
		DeviceTransfer[] transferEvents = TransferStatusTracker
				.getSingleton().getDeviceTransfers();

		// displayedTransferEvents and displayedComponents are parallel lists,
        // matched by index
		for (int i = displayedTransferEvents.size() - 1; i >= 0; i--) {
			// Runs from the end because removeElementAt shifts later entries down, and going
			// backwards keeps the unvisited indexes valid.
			DeviceTransfer displayedTransferEvent = (DeviceTransfer) (displayedTransferEvents
					.elementAt(i));
			TransferElement displayedComponent = (TransferElement)(displayedComponents
					.elementAt(i));

            // Test if this displayedTransferEvent is still in the master list
			int foundIndex = getIndex(displayedTransferEvent, transferEvents);

			if (foundIndex == -1) { // This was in our old list,{transferEvent1, transferEvent2, transferEvent3} , but not the new list,{transferEvent1, transferEvent3} 

                                    // So, we need to remove the GUI list, for this transfer event, and the Vector lists
				scrollContents.remove(displayedComponent);
				displayedComponents.removeElementAt(i);
				displayedTransferEvents.removeElementAt(i);
				isNewLayoutNeeded = true;

				// The viewport shows labelNone exactly when both lists are empty.
				if (isDisplayEmpty()) {
					scroll.setViewportView(labelNone);
				}
			} else { // Data is still being updated, so update GUI for that

				updateComponent(displayedComponent, displayedTransferEvent);
				displayedComponent.repaint();
			}
		}

        // Now deal with new transfer events.  These are ones that are in the master list,
        // but not shown
		for (int i = 0; i < transferEvents.length; i++) {
			DeviceTransfer transferEvent = transferEvents[i];
			int guiIndex = getIndex(transferEvent, displayedTransferEvents);
			boolean isNewEvent = (guiIndex == -1);

			if (isNewEvent) {
				try {
				    TransferElement element = createComponent(transferEvent);

					// Checked before the add, because afterwards the display is no longer empty
					// and the swap back to scrollContents would never happen.
					if (isDisplayEmpty()) {
						scroll.setViewportView(scrollContents);
					}

					scrollContents.add(element);
					displayedComponents.addElement(element);
					displayedTransferEvents.addElement(transferEvent);
					isNewLayoutNeeded = true;
				} catch (Exception e) {
					System.out
						.println("TransferStatusDetails: Unable to create component: " + transferEvent.getPath());
				}
			}
		}
        
        // We make an attempt here to keep our Vector displayedTransferEvents (and consequently, the GUI)
        // as well sorted as possible
        //
        // For now, we do a simple N^2 sort, using an insertion sort
		sortItems();

		if (isNewLayoutNeeded) {
			scrollContents.revalidate();
			scrollContents.repaint();
		}

	}

	/**
	 * The sign is reversed from the usual comparator: a start of 1000 against 2000 gives 1.
	 * sortItems and getInsertBeforeIndex move an item only on a negative result. Equal start times
	 * give 0, so their order is kept.
	 */
	private static int compareForGui(DeviceTransfer x, DeviceTransfer y) {
		long tx = x.getStartTime();
		long ty = y.getStartTime();

		// Earlier start times sort first
		if (tx < ty)
			return 1;
		if (tx > ty)
			return -1;
		return 0;
	}

	/**
	 * A single pass is enough because the prefix 0..i-1 is already sorted when i is checked.
	 * Example start times [1, 3, 2]: at i=2, compare(3, 2) is -1, the insert index is 1, and the
	 * result is [1, 2, 3]. After the move, slot i holds the former i-1, which has already been
	 * checked.
	 */
	private void sortItems() {
		for (int i = 1; i < displayedTransferEvents.size(); i++) {
			DeviceTransfer previousDisplayedTransferEvent = (DeviceTransfer) (displayedTransferEvents
					.elementAt(i - 1));
			DeviceTransfer displayedTransferEvent = (DeviceTransfer) (displayedTransferEvents
					.elementAt(i));
			int comparison = compareForGui(previousDisplayedTransferEvent,
					displayedTransferEvent);

            
            // A negative comparison means the previous event started later,
            // so this one is out of place
			if (comparison < 0) {
                int newIndex = getInsertBeforeIndex(0, i,
						displayedTransferEvent);
				TransferElement element = (TransferElement) scrollContents
						.getComponent(i);

				scrollContents.remove(element);
				displayedComponents.removeElementAt(i);
				displayedTransferEvents.removeElementAt(i);

				scrollContents.add(element, newIndex);
				displayedComponents.insertElementAt(element, newIndex);
				displayedTransferEvents.insertElementAt(
						displayedTransferEvent, newIndex);

			}
		}
	}

    // A linear search to find the insertion index
	private int getInsertBeforeIndex(int startIndex, int endIndex,
			DeviceTransfer displayedTransferEvent) {
		// Returns the first position whose transfer started later. In sortItems, position i-1 is
		// always such a position, so endIndex is not reached there.
		for (int i = startIndex; i < endIndex; i++) {
			DeviceTransfer loopTransferEvent = (DeviceTransfer) (displayedTransferEvents
					.elementAt(i));
			int comparison = compareForGui(loopTransferEvent,
					displayedTransferEvent);

			if (comparison < 0) {
				return i;
			}
		}
		return endIndex;
	}

	private void updateComponent(TransferElement element,
			DeviceTransfer transferEvent) {
		// Elapsed milliseconds since the transfer started, measured against the local clock.
		long duration = System.currentTimeMillis()
				- transferEvent.getStartTime();
		element.updateTimeProgress(duration);
	}

	private TransferElement createComponent(DeviceTransfer transferEvent)
			throws Exception {
		String deviceSidePath = "";

		int deviceType = transferEvent.getDeviceType();
		int direction = transferEvent.getDirection();

		// Device types 10 and 12 show no device side path
		switch (deviceType) {
		// These two types get an empty path. Every other type uses getPath().
		case 10:
		case 12:
			deviceSidePath = "";
			break;
		default:
			deviceSidePath = transferEvent.getPath();
			break;
		}

		// Only -1 maps to receiving. Any other direction value is shown as sending.
		int directionForNewElement = (direction == -1) ? TransferElement.TRANSFER_DIRECTION_RECEIVING
				: TransferElement.TRANSFER_DIRECTION_SENDING; // Its either sending or receiving
        // The first argument is always true, so every element is treated as started by the local
        // user.
        TransferElement element = new TransferElement(true
				, transferEvent.getDeviceType(), transferEvent
				.getName(), transferEvent.getUserItemDisplayName(),
				directionForNewElement, deviceSidePath);

		// Sets the elapsed time right away so a new row does not wait up to 500 ms for its first
		// tick.
		updateComponent(element, transferEvent);

		return element;
	}

	private int getIndex(DeviceTransfer findMe, DeviceTransfer[] events) {
		for (int i = 0; i < events.length; i++) {
			DeviceTransfer event = events[i];

			if (event.equals(findMe)) {
				return i;
			}
		}

		return -1;
	}

	private int getIndex(DeviceTransfer findMe, Vector events) {
		for (int i = 0; i < events.size(); i++) {
			DeviceTransfer event = (DeviceTransfer) (events.elementAt(i));

			if (event.equals(findMe)) {
				return i;
			}
		}

		return -1; // It wasn't there
	}

	
	private TransferStatusDetails(JFrame parentIn) {

		super(
				UIStrings.getString(UIStrings.STRING_EMPTY).toString(),
				new Dimension(400, 300), UserPreferences.NAME_DEVICE_PICKER_DIALOG); // (the 400x300 is the default, real size is set later, the string is thrown out essentially)

		setIconImage(SVStyle.getApplicationIcon());

        String titleStr = UIStrings.getString(
				UIStrings.STRING_TRANSFER_STATUS_DETAILS_TITLE).toString();
		setTitle(titleStr);

		GridBagLayout mainPanelLayout = new GridBagLayout();
		SVRoundedGradientImagePanel mainPanel = new SVRoundedGradientImagePanel(
				mainPanelLayout, 20);
		mainPanel.setBackground(SVStyle.SV_CHANGED_WINDOW_COLOR);
		mainPanel.setGradient(1, SVStyle.SV_CHANGED_WINDOW_COLOR, 5, SVStyle.SV_CHANGED_WINDOW_COLOR_BOTTOM);

		setContentPane(mainPanel);

		// Because mainPanel was just installed, contents is mainPanel, and the layout set below
		// replaces mainPanelLayout.
		Container contents = getContentPane();
		setContentPane(mainPanel);
		contents.setLayout(new GridBagLayout());

		GridBagConstraints gbc = GridBagUtil.getDefaultConstraints();
        
        // To deal with cases where all transfers finished
		labelNone = new SVStyleLabel(
				UIStrings.STRING_TRANSFER_STATUS_DETAILS_NO_TRANSFERS_IN_PROGRESS, SVStyle.FONT_DIALOG_STANDARD);
        
		labelNone.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_2));
		labelNone.setHorizontalAlignment(SwingConstants.CENTER);

        // The elements are stacked vertically with a BoxLayout
		scrollContents = new SVHorizontallyRestrictedJPanel(new FlowLayout());
		scrollContents.setBackground(SVStyle.getColor(SVStyle.COLOR_DIALOG_BACKGROUND_2));
		// BoxLayout needs the container it lays out, so it can only be created after the panel
		// exists. It replaces the FlowLayout given to the constructor.
		scrollContents.setLayout(new BoxLayout(scrollContents, BoxLayout.Y_AXIS));
		
		scroll = new JScrollPane(scrollContents,
				JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		scroll.getVerticalScrollBar().setUnitIncrement(5);
		scroll.setVerticalScrollBar(new SVScrollBar(SwingConstants.VERTICAL));
		scroll.setHorizontalScrollBar(new SVScrollBar(SwingConstants.HORIZONTAL));
		scroll.setBorder(BorderFactory.createLoweredBevelBorder());
		
		buttonOK = new SVStyleButton(UIStrings.STRING_OK, SVStyle.FONT_BUTTON_STANDARD, ImageUtilities.IMAGE_ICON_BUTTON_OK_SMALL );


		// No transfers are known yet. updateDisplay swaps in scrollContents when the first element
		// is added.
		scroll.setViewportView(labelNone);
        
		GridBagUtil.addComponent(scroll, contents,gbc, 0, 0, 2, 1);
		GridBagUtil.addComponent(buttonOK, contents,gbc, 1, 1, 1, 1, GridBagConstraints.EAST,GridBagConstraints.VERTICAL);
		
		
		GridBagUtil.setColumnWeight(contents, 0, 1.0);
		GridBagUtil.setRowWeight(contents, 0, 1.0);
		GridBagUtil.setColumnMinWidth(contents, 0, 200);
		GridBagUtil.setRowMinHeight(contents, 0, 200);
		
		
		
		buttonOK.addActionListener(this);
		addWindowListener(this);
		
		this.pack();
		
		// Relative to TransferStatus this is arbitrary, just pick something reasonable
		setSize(400, 300);
		ComponentStyles.centerFrame(this);
	}
	
	
	public void actionPerformed(ActionEvent e) {

		// The timer and the OK button share this listener. The event source tells them apart.
		if (e.getSource() == displayTimer) {
			updateDisplay();
		}
		
		if (e.getSource() == buttonOK) {
			stopShowing();
		}
		
		
		
	}


    // For WindowListener
    public void windowClosing(WindowEvent e) {
        stopShowing();
    }
	
	// The following 6 funtions is for WindowListener, they don't do anything here
	public void windowOpened(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

}
