/*
 * Turns remote-desktop update messages into an on-screen image and sends local mouse and keyboard
 * input back to the remote device. Messages are queued by addWindowUpdateMessageForProcessing and
 * decoded in order on one background thread, which fills a padded pixel array from compressed,
 * cached or unchanged 64x64 blocks and draws or moves the remote cursor in that array. A
 * MemoryImageSource over the same array feeds a Swing panel that scales it by a size factor out of
 * 64. The currentData array is the lock shared by decoding, cursor drawing and painting. Nothing
 * but a restart packet is drawn until the first restart has set up the image size and buffers.
 */
package lorlelin.webTop.device.fastDesktop.client;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;
import java.util.zip.Inflater;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.device.fastDesktop.FastDesktopConstants;

/**
 * Swing panel that shows the remote screen and is the listener for its own focus changes, pending
 * input events and the update thread.
 */
public class RemoteWindow
	extends JPanel
	implements FocusListener, Runnable, PendingEventListener {

	private static Logger log = LoggerFactory.getLogger(RemoteWindow.class);

	/**
	 * Sync-call timeout in milliseconds: 60 * 1000 = 60 seconds.
	 */
	private static final int serviceCallTimeout = 60 * 1000;
	/**
	 * True while the update thread is alive; set by the compareAndSet that starts the thread and
	 * cleared when its loop ends.
	 */
	private final AtomicBoolean isRunning = new AtomicBoolean(false);
	/**
	 * Set by stopRunning so a waiting update thread returns at its next check instead of taking
	 * another message.
	 */
	private final AtomicBoolean isExitPending = new AtomicBoolean(false);
	/**
	 * FIFO of received update messages; it is also the monitor the update thread waits on and
	 * producers notify.
	 */
	private LinkedList pendingMessages;
	public InputManager inputManager;
	private BlockBuffer blockBufferManager;
	private Thread thread;

	/**
	 * Decoded screen pixels, roundedImagePixelWidth per row, in 0xRRGGBB form. The same object is
	 * the lock for every change to or read of the image and cursor.
	 */
	private int[] currentData;
	/**
	 * Remote screen size in device pixels. It starts at -1 so the first restart never matches and
	 * always builds the buffers.
	 */
	private int imagePixelWidth = -1;
	private int imagePixelHeight = -1;
	/**
	 * Screen size padded up to whole 64-pixel blocks; these are the real dimensions of
	 * currentData.
	 */
	private int roundedImagePixelWidth;
	private int roundedImagePixelHeight;
	/**
	 * Screen size in blocks, rounded up. For example, a width of 1000 gives (1000 + 63) / 64 = 16.
	 */
	private int imageBlockWidth;
	private int imageBlockHeight;
	/**
	 * Number of array entries in one row of blocks: 64 rows times the padded width.
	 */
	private int pixelsPerBlockRow;

	private CursorRenderer cursorManager;

	/**
	 * Rectangles in device pixels that cursor operations fill with the areas they changed, so
	 * repaintBothRects can repaint them.
	 */
	Rectangle repaintRect1;
	Rectangle repaintRect2;

	// Scaling ratios fractions will all use a denominator of 64
	public final static int BLOCK_PIXEL_WIDTH = 64;
	/**
	 * Block edge in device pixels. It also serves as the denominator of the size factors, so 64
	 * means no scaling.
	 */
	public final static int BLOCK_PIXEL_HEIGHT = 64;

	public final static int SIZE_FACTOR_AUTOMATIC = -1;

	/**
	 * When true, respondToSizeChange recomputes the size factor so the image fits the scroll pane.
	 */
	private boolean doAutoSize = true;
	// = 64 means a blockPixel is mapped to exactly one on-screen pixel
	private int sizeFactorX = 64;
	/**
	 * View pixels per 64 device pixels. For example, 50 shows a 1024-pixel-wide screen as 1024 *
	 * 50 / 64 = 800 pixels.
	 */
	private int sizeFactorY = 64;
	private ManagementFrame managementFrame;

	/**
	 * 32-bit RGB model with no alpha mask, so the unused top byte written by decodeImageFilterFull
	 * doesn't make pixels transparent.
	 */
	ColorModel cm = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff);

	//the "dot" cursor and the original cursor before it was changed to a dot
	private Cursor dotCursor;
	/**
	 * The panel's cursor from before the constructor replaced it, restored whenever the dot cursor
	 * is turned off.
	 */
	private Cursor originalCursor;

	public final static int cornerPixelSize = 6;

	private boolean isAspectRatioFixed = true;

	/**
	 * First byte of each record in an update message; it selects which handler reads the bytes
	 * that follow.
	 */
	public final static byte PACKET_DATA_TYPE_SETTINGS = 0x00;
	public final static byte PACKET_DATA_TYPE_CURSOR_MOTION = 0x01;
	public final static byte PACKET_DATA_TYPE_NEW_CURSOR = 0x02;
	public final static byte PACKET_DATA_TYPE_EXISTING_CURSOR = 0x03;
	public final static byte PACKET_DATA_TYPE_BLOCK_SET = 0x04;
	public final static byte PACKET_DATA_TYPE_END = 0x05;
	public final static byte PACKET_DATA_TYPE_RESTART = 0x06;

	/**
	 * First byte of each block in a block set; it selects raw, clipped, cached or unchanged pixel
	 * data.
	 */
	public final static byte PACKET_BLOCK_TYPE_DATA = 0x00;
	public final static byte PACKET_BLOCK_TYPE_CLIPPED_DATA = 0x20;
	public final static byte PACKET_BLOCK_TYPE_REFERENCE = 0x40;
	public final static byte PACKET_BLOCK_TYPE_CLIPPED_REFERENCE = 0x60;
	public final static byte PACKET_BLOCK_TYPE_UNCHANGED = (byte) 0x80;

	/**
	 * True until a restart packet arrives, and while true, drawing packets are not handled.
	 */
	private boolean isWaitingForRestart = true;

	/**
	 * Animated image source over currentData with partial updates, so newPixels can push single
	 * changed rectangles to fullSizedImage.
	 */
	private MemoryImageSource imageSource = null;
	private Image fullSizedImage = null;
	private boolean imageDone = false;

	/**
	 * Records whether the most recent cursor position from the device carried the local-motion
	 * offset; notifyMouseEventsPending reads it to decide whether to draw the cursor itself.
	 */
	private boolean isLastReceivedMouseMovementLocal = false;

	/**
	 * Sets event listeners and creates cursor manager
	 */
	public RemoteWindow(ManagementFrame managementFrame) {

		// The panel listens to its own focus changes to update the border, the cursor shape and
		// the held keys.
		addFocusListener(this);
		//traversal keys are not consumed locally so they can reach the remote desktop
		Set emptySet = Collections.EMPTY_SET;
		// Empty traversal key sets stop Tab and similar keys from moving focus, so they reach the
		// input listeners.
		setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, emptySet);
		setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, emptySet);
		setFocusTraversalKeys(KeyboardFocusManager.UP_CYCLE_TRAVERSAL_KEYS, emptySet);
		setFocusTraversalKeys(KeyboardFocusManager.DOWN_CYCLE_TRAVERSAL_KEYS, emptySet);

		this.managementFrame = managementFrame;
		cursorManager = new CursorRenderer();
		repaintRect1 = new Rectangle();
		repaintRect2 = new Rectangle();

		pendingMessages = new LinkedList();
		// The panel is given to the input manager twice and is notified through the
		// PendingEventListener methods when input is queued.
		inputManager = new InputManager(this, this);
		inputManager.startRunning();

		setFocusable(true);

		//cursors
		originalCursor = getCursor();
		// A 2x2 opaque black dot in a transparent 32x32 image, with its hotspot at the top-left.
		// The remote cursor drawn into the image then shows where the pointer is.
		dotCursor = Toolkit.getDefaultToolkit().createCustomCursor(getRectImage(2, 2, 0, 0, 0), new Point(0, 0), "dot");
		setCursor(dotCursor);

	}

	/**
	 * Focus shows as a blue line. Without focus the line takes the background color, so a 2-pixel
	 * border stays either way and the insets used by the coordinate conversions don't change.
	 */
	public void enableBorder(boolean turnBorderOn) {
		Color activeColor = new Color(64, 64, 255);
		if (turnBorderOn) {
			setBorder(BorderFactory.createLineBorder(hasFocus() ? activeColor : this.getBackground(), 2));
		}
		else {
			setBorder(null);
		}
	}

	/**
	 * Refreshes the border color only if a border is on, so a panel with no border is left without
	 * one.
	 */
	public void updateBorderColor() {
		if (getBorder() == null) {
			return;
		}
		else {
			enableBorder(true);
		}
	}

	/**
	 * Gaining focus updates the border, tells the management frame to send a controlling-user
	 * update from another thread, and shows the dot cursor only if this user controls the desktop.
	 */
	public void focusGained(FocusEvent e) {
		updateBorderColor();
		if(managementFrame != null)
			managementFrame.sendControllingUserUpdateOnSeparateThread();

		useDotCursor(managementFrame.isControllingUser());
	}

	/**
	 * On focus loss, keys and buttons still held are released through the input manager, so the
	 * remote side isn't left with them pressed.
	 */
	public void focusLost(FocusEvent e) {
		updateBorderColor();
		useDotCursor(false);

		simulateReleaseofAllKeysAndMouseButtons();
	}

	//turn on/off "dot" cursor
	public void useDotCursor(boolean isDotCursor) {
		if(isDotCursor) {
			setCursor(dotCursor);
		}
		else {
			setCursor(originalCursor);
		}
	}

	/**
	 * Builds a 32x32 cursor image that is all transparent except for an opaque width-by-height
	 * rectangle of the given color at the top-left.
	 */
	private Image getRectImage(int width, int height, int r, int g, int b) {

		int fullSize = 32 * 32;
		int[] rectData = new int[fullSize];
		for (int i = 0; i < fullSize; i++) {
			rectData[i] = 0x00000000;
		}

		// Alpha 0xff makes the rectangle opaque; the rest of the array keeps alpha 0.
		int val = 0xff000000 + (r << 16) + (g << 8) + (b);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				rectData[x + y * 32] = val;
			}
		}
		return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(32, 32, rectData, 0, 32));
	}
	//////////////////////////////////////////////////////////
	//AUTO SIZING and SIZE FACTOR Section
	/**
	 *  Returns the doAutoSize.
	 *  @return boolean
	 */
	public boolean isDoAutoSize() {
		return doAutoSize;
	}

	/**
	 *  Sets the doAutoSize.
	 *  @param doAutoSize The doAutoSize to set
	 */
	public void setDoAutoSize(boolean doAutoSize) {
		this.doAutoSize = doAutoSize;
	}
	/**
	 * Responds to a window resize by autosizing; does nothing if
	 * autosizing is off.
	 */
	public void respondToSizeChange() {
		// Called after the scroll pane changes size; with auto-size off, the current size factor
		// is kept.
		if (doAutoSize) {
			setSizeFactorToScale();
		}
	}
	/**
	 * Modifies the size factor so that the entire image fits on the screen.
	 */
	private void setSizeFactorToScale() {
		// Fits the image to the scroll pane. For example, an 800x600 pane with a 1024x768 screen
		// gives sfx = 800 * 64 / 1024 = 50 and sfy = 600 * 64 / 768 = 50, so the screen is shown
		// at 50/64 scale.
		int sfx;
		int sfy;

		Insets insets = getInsets();

		// The scroll pane size is read from the management frame, and this panel's insets are
		// taken off it.
		Dimension panelSize = managementFrame.scrollPane.getSize();
		int panelWidth = panelSize.width - (insets.left + insets.right);
		int panelHeight = panelSize.height - (insets.top + insets.bottom);

		if(panelWidth <= 0 || panelHeight <=0) {
			return;
		}
		//width size factor
		sfx = ((panelWidth) * BLOCK_PIXEL_WIDTH) / imagePixelWidth;

		//height size factor
		sfy = ((panelHeight) * BLOCK_PIXEL_HEIGHT) / imagePixelHeight;

		//use the smaller to prevent scroll bars from popping in as size corrections begin to have an effect
		if (isAspectRatioFixed) {
			// With a fixed aspect ratio, both factors are set to the smaller one, so the whole
			// image fits in both directions.
			if (sfx > sfy) {
				sfx = sfy;
			}
			if (sfy > sfx) {
				sfy = sfx;
			}
		}

		// Below 48/64 the image is shown at full size and scrolls instead. For example, a
		// 600-pixel pane with a 1024-pixel screen gives 37, which becomes 64.
		if(sfx < 48) { //64 *0.75
			sfx = 64;
			sfy = 64;
		}

		// Passing the factors through setSizeFactor makes them take effect at once.
		setSizeFactor(sfx, sfy);
	}
	/**
	 *  Gets the sizeFactorX.
	 *  @return int
	 */
	public int getSizeFactorX() {
		return sizeFactorX;
	}

	/**
	 * Used to set <code>sizeFactorX</code> and <code>sizeFactorY</code>.
	 * Immediately make modified input take effect.
	 * @param sizeFactorX size factor in x-direction
	 * @param sizeFactorY size factor in y-direction
	 */
	public void setSizeFactor(int sizeFactorX, int sizeFactorY) {
		// Every conversion between view and device coordinates reads these factors, so the layout
		// is invalidated and the panel repainted right away.
		this.sizeFactorX = sizeFactorX;
		this.sizeFactorY = sizeFactorY;
		invalidate();
		repaint();
	}

	//End of Section
	//////////////////////////////////////////////////////////

	
	public void close() {
		// The update and input threads are stopped first, and stopRunning waits for the update
		// thread to end, so the references dropped below are not in use by them.
		try {
			stopRunning();
			inputManager.stopRunning();

			// The buffer manager is null if no restart ever arrived, because only processSettings
			// creates it.
			if(blockBufferManager != null) {
				blockBufferManager.dataBuffer = null;
				blockBufferManager.dataBufferIndexes = null;
				blockBufferManager.regionIndexes = null;
				blockBufferManager.dataBufferIndexFromOrder = null;
				blockBufferManager.orderFromDataBufferIndex = null;
				blockBufferManager = null;
			}

			cursorManager.originalData = null;
			cursorManager.currentData = null;
			cursorManager = null;

			pendingMessages.clear();
			pendingMessages = null;

			fullSizedImage = null;
			imageSource = null;
			currentData = null;
			
		}
		catch (RuntimeException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Clears the running flag, sets the exit flag, wakes a waiting update thread and blocks until
	 * it ends. It must not be called on the update thread, because it joins that thread.
	 */
	public void stopRunning() {
		isRunning.set(false);
		isExitPending.set(true);
		// The notify is needed because an idle update thread waits with no timeout.
		synchronized (pendingMessages) {
			pendingMessages.notify();
		}
		try {
			if(thread != null)
				thread.join();
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Processes commands received from the server
	 */
	public void run() {
		// Update thread loop: messages are taken one at a time under the queue lock and decoded
		// outside it, so producers can keep adding while a message is processed.
		try {
			while (isRunning.get()) {
				try {
					Message message = null;
					synchronized (pendingMessages) {
						// The exit flag is checked under the lock, the same lock stopRunning
						// notifies under, so the thread returns instead of waiting again.
						if(isExitPending.get()) {
							return;
						}
						if(pendingMessages.size() > 0) {
							message = (Message)pendingMessages.removeFirst();
						}
						else {
							// An empty queue makes the thread wait. After it wakes, the loop runs
							// again and takes the message on the next pass.
							pendingMessages.wait();
						}
					}
					// Decoding errors are caught per message, so one bad message doesn't end the
					// thread.
					if(message !=null) {
						internalProcessMessage(message);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		finally {
			isRunning.set(false);
		}
	}

	/**
	 * Notify the class that one or more mouse events are available
	 */
	public void notifyMouseEventsPending() {
		// Drains every queued mouse event. Each one is converted to device coordinates, checked
		// against control and permission, and then forwarded.
		while(inputManager.isPendingMouseEventReady()) {
			PointerEvent mouseInputEvent = inputManager.removeOldestPendingMouseInputEvent();

            boolean isMotion = (mouseInputEvent.actionType == FastDesktopConstants.MESSAGE_ID_MOUSE_MOVE);
			int allowedControlLevel = managementFrame.getAllowedControlLevel();
			// Motion needs at least CONTROL_LEVEL_MOVE; clicks and other actions need
			// CONTROL_LEVEL_FULL exactly.
			boolean isAllowed = (
			    isMotion
			    ? (allowedControlLevel >= FastDesktopConstants.CONTROL_LEVEL_MOVE)
                : (allowedControlLevel == FastDesktopConstants.CONTROL_LEVEL_FULL));
			//translate to coordinates in the full scale remote image
			int deviceX = toDeviceX(mouseInputEvent.x);
			int deviceY = toDeviceY(mouseInputEvent.y);

			// A user counts as the controller for 250 ms after losing control, so events queued
			// just before the handover still go through.
			boolean isController = managementFrame.isControllingUser() 
				|| ((System.currentTimeMillis() - managementFrame.getTimeOfLosingControl()) < 250);

            // A non-controlling user gets a warning only for non-motion events. Which warning
            // depends on whether their level would allow the action.
            if (!isController && !isMotion) {
                if (isAllowed) {
                    managementFrame.showControlRequiredWarning();
                }
                else {
                    managementFrame.showPermissionWarningForDesktopControl();
                }
			}
			if(isController) {
				// If the device's last position report was not marked local, the cursor is moved
				// here at once from the local pointer, under the pixel lock, instead of waiting
				// for the device.
				if (!isLastReceivedMouseMovementLocal()) {
					synchronized (currentData) {
                        cursorManager.moveCursor(deviceX, deviceY,  repaintRect1, repaintRect2);
					}
				}
				// repaintBothRects runs whether or not the cursor moved here, and repaints
				// whatever the two rectangles last held.
				repaintBothRects();

				if (isAllowed) {
					sendMouseInputEvent(mouseInputEvent);
				}
				else {
					log.info("Ignoring mouse event from low-permission user: " +
							 managementFrame.getControllingDesktopSubscriberID());					
				}
			}
			else {
				log.info("Ignoring mouse event from non-controlling user: " +
						 managementFrame.getControllingDesktopSubscriberID());
			}
		}
	}

	/**
	 * Notify the class that one or more keystroke events are available
	 */
	public void notifyKeystrokeEventsPending() {
		// Drains queued key events, forwarding each only for the controller, or for 250 ms after
		// losing control, and only at allowed control level 3.
		while(inputManager.isPendingKeyInputEventReady()) {
			KeyEventData keyInputEvent = inputManager.removeOldestPendingKeyInputEvent();
			boolean isController = managementFrame.isControllingUser() 
				|| ((System.currentTimeMillis() - managementFrame.getTimeOfLosingControl()) < 250);
			
			if(isController) {
				if (managementFrame.getAllowedControlLevel() == 3) {
					sendKeyInputEvent(keyInputEvent);
				}
				else {
					log.info("Ignoring key event from low-permission user: " +
							 managementFrame.getControllingDesktopSubscriberID());	
				}
			}
			else {
				log.info("Ignoring key event from non-controlling user: " +
						 managementFrame.getControllingDesktopSubscriberID());
			}
		}
	}

	/**
	 * Dispatches a keystroke event to the remote desktop device
	 * @param keyInputEvent KeyInputEvent object containing information on what button was pressed, released, or typed
	 */
	private void sendKeyInputEvent(KeyEventData keyInputEvent) {
		// Builds the device message from the key event and tags it with the root user's id before
		// sending. Any failure is swallowed, and the event is dropped.
		try {
			Message message = keyInputEvent.createInputMessage();

			ClientUserItem userData = AuthorizationUtil.getRootUser();
			message.addAttribute("USER_ITEM_ID", userData.getUserItemId());

			//send key event to remote device
			try {
				// Asynchronous send to the desktop device participant; a send error is printed and
				// the event is not retried.
				managementFrame.subscriptionChannel.sendASyncMessage(message,
                        managementFrame.desktopDeviceParticipantId);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		catch (Exception e) {
		}
	}

	/**
	 * Dispatches a mouse event to the remote desktop device
	 * @param mouseInputEvent MouseInputEvent object containing information on the mouse action
	 */
	private void sendMouseInputEvent(PointerEvent mouseInputEvent) {
		try {
			// The event builds its own message, given this panel; the panel is what provides the
			// view-to-device conversions.
			Message message = mouseInputEvent.createInputMessage(this);
			ClientUserItem userData = AuthorizationUtil.getRootUser();
			message.addAttribute("USER_ITEM_ID", userData.getUserItemId());

			//send mouse event to remote device
			try {
				managementFrame.subscriptionChannel.sendASyncMessage(message,
                        managementFrame.desktopDeviceParticipantId);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

		}
		catch (Exception e) {
		}

	}

	/**
	 * Notify the class that an update to the current image is available in a message
	 *
	 * @param message Message object containing the image
	 * @see com.priritia.communication.Message
	 */
	public void addWindowUpdateMessageForProcessing(Message message) {
		// Messages with no desktop byte array are dropped here, so the update thread only ever
		// sees messages with data.
		byte[] data = (byte[])message.getAttribute("Desktop");
		if(data==null) {
			log.info("IGNORING MESSAGE WITH NULL BYTE ARRAY");
			return;
		}

		// Adds the message to the end of the queue and wakes the update thread under the queue
		// lock, keeping arrival order.
		synchronized (pendingMessages) {
			pendingMessages.addLast(message);
			pendingMessages.notify();
		}

		// The update thread starts lazily with the first message. compareAndSet ensures only one
		// caller starts it.
		if(isRunning.compareAndSet(false, true)) {
			//start the thread that processes the screen update messages
			thread = new Thread(this, "RemoteWindow: update message processor");
			thread.start();
		}

	}

	/**
	 * Process any pending command lines in a byte array of commands received by the server
	 * @param message Message object containing the update commands
	 * @see com.priritia.communication.Message
	 */
	private void internalProcessMessage(Message message) {

		// The attribute was checked for null before the message was queued.
		byte[] updateData = (byte[])message.getAttribute("Desktop");
		processUpdateMessage(updateData);
	}

	/**
	 * Process any pending command lines in a byte array of commands received by the server
	 * @param data Byte array containing the update commands
	 */
	private void processUpdateMessage(byte[] data) {
		// Reads type-tagged records until an END byte. Running out of data before END, or any
		// handler error, ends up in the catch below, and the rest of the message is dropped.
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(data);
			DataInputStream dataInput = new DataInputStream(input);

			while(true) {
				byte dataType = dataInput.readByte();
				if (dataType == PACKET_DATA_TYPE_END) {
					break;
				}

				switch (dataType) {
				case PACKET_DATA_TYPE_CURSOR_MOTION:
					// Before the first restart, cursor records are not handled.
					if(!isWaitingForRestart) {
						processMouseMovement(dataInput);
					}
					break;
				case PACKET_DATA_TYPE_NEW_CURSOR:
					if(!isWaitingForRestart) {
						processNewCursor(dataInput);
					}
					break;
				case PACKET_DATA_TYPE_EXISTING_CURSOR:
					if(!isWaitingForRestart) {
						processExistingCursor(dataInput);
					}
					break;
				case PACKET_DATA_TYPE_BLOCK_SET:
					if(!isWaitingForRestart) {
						processBlockSet(dataInput);
					}
					else {
						// A block set that arrives before a restart ends processing of the rest of
						// this message.
						return;
					}
					break;
				case PACKET_DATA_TYPE_RESTART:
					// Restart records are always handled, which is how the waiting state ends.
					processRestart(dataInput);
					break;
				default:
					log.info("RemoteWindow.ProcessUpdateMessage(): dataType = " +
							"UNKNOWN DATA TYPE <" + dataType + ">");
					break;
				}
			}

		}
		catch(Exception e) {
			log.info("RemoteWindow.ProcessUpdateMessage() Exception: " + e);
			e.printStackTrace();
		}
	}

	// command handlers

	private void processRestart(DataInputStream dataInput) throws Exception {

		// Restart layout: a version byte followed by the screen width and height as signed shorts.
		byte version = dataInput.readByte();
		int width = dataInput.readShort();
		int height = dataInput.readShort();

		// The size must be applied before the caches are reset, because processSettings creates
		// the block buffer when the size is new.
		processSettings(version, width, height);

		// Cached cursors and blocks from before the restart are discarded, so later references
		// only point to data sent after it.
		cursorManager.resetCursorCache();
		blockBufferManager.resetBlockBuffer();
		isWaitingForRestart = false;

		//if the frame is not visible yet, show it
		if(!managementFrame.isVisible()) {
			// The frame is laid out and shown on the Swing event thread, because this method runs
			// on the update thread.
			Runnable runnable =
				new Runnable() {
				public void run() {
					managementFrame.doLayout();
					managementFrame.pack();
					managementFrame.show();
				}
			};
			// For a frame that is already visible, the size factor is recomputed for the possibly
			// new screen size instead.
			SwingUtilities.invokeLater(runnable);
		}
		else {
			//make sure the size reflects the new settings
			respondToSizeChange();
		}
	}

	/**
	 * Sizes the pixel array and buffers for a width-by-height screen. A size equal to the current
	 * one keeps all existing buffers and images.
	 */
	private void processSettings(int version, int width, int height) throws Exception {
		if(width <= 0 || height <= 0) {
			throw new IOException("RemoteWindow: invalid screen size " + width + "x" + height);
		}
		// Because this return keeps the old buffers, a restart to the same size relies on the
		// caller's reset calls.
		if(width == imagePixelWidth && height == imagePixelHeight) {
			return;
		}

		imagePixelWidth = width;
		imagePixelHeight = height;
		// Ceiling division by 64. For example, 1000 x 700 gives 16 x 11 blocks, so the array is
		// 1024 x 704.
		imageBlockWidth = (imagePixelWidth + BLOCK_PIXEL_WIDTH - 1) / BLOCK_PIXEL_WIDTH;
		imageBlockHeight = (imagePixelHeight + BLOCK_PIXEL_HEIGHT - 1) / BLOCK_PIXEL_HEIGHT;

		roundedImagePixelWidth = (imageBlockWidth * BLOCK_PIXEL_WIDTH);
		roundedImagePixelHeight = (imageBlockHeight * BLOCK_PIXEL_HEIGHT);

		// Moving one block down skips this many array entries. For example, with a padded width of
		// 1024 it is 64 * 1024 = 65536.
		pixelsPerBlockRow = BLOCK_PIXEL_HEIGHT * roundedImagePixelWidth;

		log.info("roundedImagePixelHeight: " + roundedImagePixelHeight + "   roundedImagePixelWidth: " + roundedImagePixelWidth);
		// A new array replaces the old one, so the pixel lock object changes with the screen size.
		currentData = new int[roundedImagePixelHeight * roundedImagePixelWidth];
		blockBufferManager = new BlockBuffer((imageBlockWidth * imageBlockHeight));

		// The cursor renderer draws into the same array, with the padded dimensions.
		cursorManager.setCurrentData(currentData, roundedImagePixelWidth, roundedImagePixelHeight);

		// imagesource
		imageSource = new MemoryImageSource(roundedImagePixelWidth,
                                            roundedImagePixelHeight,
											cm,
                                            currentData, 0, roundedImagePixelWidth);
		// Animated mode with partial updates lets repaintAfterScaling push only changed rectangles
		// through newPixels.
		imageSource.setAnimated(true);
		imageSource.setFullBufferUpdates(false);
		fullSizedImage = Toolkit.getDefaultToolkit().createImage(imageSource);
	}

	/**
	 * Repaints the areas in repaintRect1 and repaintRect2 with the fewest pixels. For example, two
	 * 10x10 rectangles at (0,0) and (100,100) cover 200 pixels while their union covers 110 * 110
	 * = 12100, so they are repainted apart. Rectangles at (0,0) and (2,2) give a union of 144 <
	 * 200, so one repaint covers both.
	 */
	void repaintBothRects() {
		int repaintRect1Area       = repaintRect1.width * repaintRect1.height;
		int repaintRect2Area       = repaintRect2.width * repaintRect2.height;
		Rectangle repaintRectUnion = repaintRect1.union(repaintRect2);
		int repaintRectUnionArea   = repaintRectUnion.width * repaintRectUnion.height;

		//repaint separately only when the union would cover more area than both rects together
		if ( (repaintRect1Area + repaintRect2Area) < repaintRectUnionArea) {
			// Empty rectangles are skipped, so nothing is repainted for them.
			if (repaintRect1Area != 0)
				repaintAfterScaling(repaintRect1);
			if (repaintRect2Area != 0)
				repaintAfterScaling(repaintRect2);
		}
		else {
			if (repaintRectUnionArea != 0) {
				repaintAfterScaling(repaintRectUnion);
			}
		}
	}

	/**
	 * Read by notifyMouseEventsPending on the input side; written by the cursor handlers on the
	 * update thread.
	 */
	public boolean isLastReceivedMouseMovementLocal() 
	{
		return isLastReceivedMouseMovementLocal;
	}

	/**
	 * Cursor-motion record: x and y as signed shorts. An x above 16384 marks motion the device
	 * reports as local, and that offset is subtracted to get the real x.
	 */
	private void processMouseMovement(DataInputStream dataInput) throws Exception {
		int x = dataInput.readShort();
		int y = dataInput.readShort();
		boolean isLocalMotion = false;

		// For example, a received x of 16484 becomes local motion at x = 100.
		if(x > 16384) //absurd value for x coordinate
        {
			isLocalMotion = true;
			x = x - 16384;
		}
		isLastReceivedMouseMovementLocal = isLocalMotion;

		// The controller's own cursor is drawn by notifyMouseEventsPending, so here the cursor
		// only moves for local motion or for users who are only observing.
		synchronized (currentData) {
			boolean isObserver = !managementFrame.isControllingUser();
			if (isLocalMotion || isObserver)
            {
				cursorManager.moveCursor(x, y, repaintRect1, repaintRect2);
            }
		}
		repaintBothRects();
	}

	/**
	 * Shape change to a cursor already in the cache: an index byte, then x and y encoded the same
	 * way as in processMouseMovement.
	 */
	void processExistingCursor(DataInputStream dataInput) throws Exception {
		int cursorIndex = dataInput.readByte();
		int x = dataInput.readShort();
		int y = dataInput.readShort();
		boolean isLocalMotion = false;

		if(x > 16384) //absurd value for x coordinate
        {
			isLocalMotion = true;
			x = x - 16384;
		}
		isLastReceivedMouseMovementLocal = isLocalMotion;
		synchronized (currentData) {
			boolean isObserver = !managementFrame.isControllingUser();
			// For the controller, non-local motion keeps the cursor where it was last drawn, and
			// only its image changes.
			if (!isLocalMotion && !isObserver) {
				x = cursorManager.lastDrawnCursorX;
				y = cursorManager.lastDrawnCursorY;
			}
			// The old cursor is removed before the new one is drawn. The two changed areas go into
			// repaintRect1 and repaintRect2 for repaintBothRects.
			cursorManager.unDrawCursor(repaintRect1);
			CursorImage cursorInfo = cursorManager.getCursorInfo(cursorIndex);
			// Using a cached cursor raises its cache priority.
			cursorManager.incrementCachePriority(cursorIndex);
			cursorManager.drawCursor(x, y, cursorInfo, repaintRect2);
		}
		repaintBothRects();
	}

	/**
	 * Shape change with new cursor pixels: width, height and hotspot bytes, a length-prefixed
	 * compressed image, then x and y encoded the same way as in processMouseMovement.
	 */
	void processNewCursor(DataInputStream dataInput) throws Exception {
		int cursorWidth  = dataInput.readByte();
		int cursorHeight = dataInput.readByte();
		int cursorHotX   = dataInput.readByte();
		int cursorHotY   = dataInput.readByte();

		// The cursor image is decoded with its own width as the row width, so its pixels are
		// packed with no padding.
		byte[] compressedData = readByteArray(dataInput);
		int length = compressedData.length;
		int[] cursorData = new int[cursorWidth * cursorHeight];

		decodeImageFilterFull(compressedData, 0,
							  length,
							  cursorData, 0,
							  cursorWidth, cursorHeight, cursorWidth);
		CursorImage cursorInfo =
			new CursorImage(cursorWidth, cursorHeight,
						 cursorHotX, cursorHotY,
						 cursorData);

		int x = dataInput.readShort();
		int y = dataInput.readShort();
		boolean isLocalMotion = false;

		if(x > 16384) //absurd value for x coordinate
        {
			isLocalMotion = true;
			x = x - 16384;
		}
		isLastReceivedMouseMovementLocal = isLocalMotion;

		synchronized (currentData) {
			boolean isObserver = !managementFrame.isControllingUser();
			// The same position rule as processExistingCursor: the controller's cursor stays at
			// its last drawn spot unless the motion is local.
			if (!isLocalMotion && !isObserver) {
				x = cursorManager.lastDrawnCursorX;
				y = cursorManager.lastDrawnCursorY;
			}
			cursorManager.unDrawCursor(repaintRect1);
			// The cursor is added to the cache before it is drawn, so later existing-cursor
			// records can point to it.
			cursorManager.addNewCursorToCache(cursorInfo);
			cursorManager.drawCursor(x, y, cursorInfo, repaintRect2);
		}

		repaintBothRects();
	}

	/**
	 * Block-set record: position and size in blocks, one byte each, then one typed block per cell,
	 * row by row, left to right.
	 */
	private void processBlockSet(DataInputStream dataInput) throws Exception {
		int  blockSetPositionX =   dataInput.readByte();
		int  blockSetPositionY =   dataInput.readByte();
		int  blockSetWidth     =   dataInput.readByte();
		int  blockSetHeight    =   dataInput.readByte();

		// Device-pixel area of the whole set, used for the final repaint.
		int  pixelX = blockSetPositionX * BLOCK_PIXEL_WIDTH;
		int  pixelY = blockSetPositionY * BLOCK_PIXEL_HEIGHT;
		int  pixelWidth  = blockSetWidth * BLOCK_PIXEL_WIDTH;
		int  pixelHeight = blockSetHeight * BLOCK_PIXEL_HEIGHT;

		// The set is rejected if it reaches past the block grid set by the last restart. The
		// exception ends processing of the message.
		if (blockSetPositionX < 0 || blockSetPositionY < 0 || blockSetWidth < 0 || blockSetHeight < 0
				|| blockSetPositionX + blockSetWidth > imageBlockWidth
				|| blockSetPositionY + blockSetHeight > imageBlockHeight) {
			throw new IOException("RemoteWindow: block set outside of image");
		}

		log.info("Processing Block set width: " + pixelWidth + " height: " + pixelHeight);

		// Every block is written under the pixel lock, so painting and cursor moves never see a
		// set half applied.
		synchronized (currentData) {
			// The flag is always true, so the cursor is always taken out of the array before
			// blocks are written and drawn back after.
			boolean doesOverlapCursor = true;

			if (doesOverlapCursor) {
				cursorManager.unDrawCursor(null);
			}

			byte    blockType;
			int     bufferID;
			// final pixel location to be put into currentData
			int     destinationIndex, unclippedWidth, unclippedHeight;

			int 	blockIndexX, blockIndexY;
			int     regionIndex;
			byte[] 	compressedData;
			int     size;

			// One ClipInfo is reused for every clipped block in this set.
			ClipInfo clipInfo = new ClipInfo();

			for (int h = 0; h < blockSetHeight; h++) {
				for (int w = 0; w < blockSetWidth; w++) {
					blockType = dataInput.readByte();

					blockIndexX            = blockSetPositionX + w;
					blockIndexY            = blockSetPositionY + h;

					// Index of the block within the block grid, row-major. For example, block
					// (2,1) in a 16-block-wide grid is region 18.
					regionIndex            = blockIndexX + blockIndexY * imageBlockWidth;

					// Array index of the block's top-left pixel. For example, block (2,1) with a
					// padded width of 1024 starts at 65536 + 128 = 65664.
					destinationIndex   = blockIndexY * pixelsPerBlockRow + blockIndexX * BLOCK_PIXEL_WIDTH;

					switch (blockType) {
					case PACKET_BLOCK_TYPE_DATA:
						{
							// Full block: 64x64 pixels are decoded in place, then the block is
							// copied into the buffer manager under its region index.
							compressedData = readByteArray(dataInput);
							size = compressedData.length;

							decodeImageFilterFull(compressedData, 0, size,
												  currentData,
												  destinationIndex, BLOCK_PIXEL_WIDTH, BLOCK_PIXEL_HEIGHT,
												  roundedImagePixelWidth);

							blockBufferManager.add(currentData, destinationIndex , roundedImagePixelWidth, regionIndex);
						}

						break;

					case PACKET_BLOCK_TYPE_CLIPPED_DATA:
						{
							//extract height and width and move destination index down and over relative to clipping
							clipInfo.analyze(dataInput);

							// And now the data:
							compressedData = readByteArray(dataInput);
							size = compressedData.length;

							// Clipped block: only the inner rectangle is sent. The destination
							// moves right by left and down by top, and the size shrinks by both
							// margins. For example, left 19 and right 5 leave 40 columns.
							destinationIndex += clipInfo.left + clipInfo.top * roundedImagePixelWidth;
							unclippedWidth = BLOCK_PIXEL_WIDTH - (clipInfo.left + clipInfo.right);
							unclippedHeight = BLOCK_PIXEL_HEIGHT - (clipInfo.top + clipInfo.bottom);

							decodeImageFilterFull(compressedData, 0, size,
												  currentData,
												  destinationIndex,
												  unclippedWidth, unclippedHeight,
												  roundedImagePixelWidth);

							// The whole block is stored from its unclipped top-left corner, so
							// cached copies keep whatever the clipped margins already held.
							blockBufferManager.add(currentData, destinationIndex - clipInfo.left - clipInfo.top * roundedImagePixelWidth,
												   roundedImagePixelWidth, regionIndex);

						}
						break;

					// Clipped cached block: a signed-short buffer id, then clip margins. Only the
					// inner rectangle is copied from that buffer.
					case PACKET_BLOCK_TYPE_CLIPPED_REFERENCE:
						{
							//extract buffer index
							bufferID = dataInput.readShort();

							//extract height and width and move destination index down and over relative to clipping
							clipInfo.analyze(dataInput);

							destinationIndex += clipInfo.left + clipInfo.top * roundedImagePixelWidth;
							unclippedWidth = BLOCK_PIXEL_WIDTH - (clipInfo.left + clipInfo.right);
							unclippedHeight = BLOCK_PIXEL_HEIGHT - (clipInfo.top + clipInfo.bottom);

							blockBufferManager.copyFromBufferClipped(bufferID, currentData, destinationIndex,
									roundedImagePixelWidth,
									clipInfo.left, clipInfo.top, unclippedWidth, unclippedHeight);
						}
						break;

					// Cached block: the whole 64x64 block is copied from the given buffer id.
					case PACKET_BLOCK_TYPE_REFERENCE:
						{
							//extract buffer index
							bufferID = dataInput.readShort();

							blockBufferManager.copyFromBuffer(bufferID, currentData, destinationIndex, roundedImagePixelWidth);
						}

						break;
					// Unchanged block: no bytes follow, and the pixels stay as they are.
					case PACKET_BLOCK_TYPE_UNCHANGED:
						// no data present
						break;

					default:
						log.info("Problem");
					}
				}
			}

			// The cursor is redrawn over the new pixels before the lock is released.
			if (doesOverlapCursor) {
				cursorManager.drawCursor(null);
			}
		} //end synchronized
		log.info("Done Processing Block set width: " + pixelWidth + " height: " + pixelHeight);
		// The set's rectangle is repainted after the lock is released.
		repaintAfterScaling(pixelX, pixelY, pixelWidth, pixelHeight);
	}

	// data extractor

	/**
	 * decodeImageFilterFull
	 *
	 * @param compressedData byte[]
	 * @param startIndex int
	 * @param length int
	 * @param destinationData int[]
	 * @param destinationIndex int
	 * @param maxWidth int
	 * @param maxHeight int
	 * @param roundRowWidth int
	 * @return int number of decoded pixels, or -1 on failure
	 */
	private int decodeImageFilterFull(byte[] compressedData,
									  int  startIndex,
									  int  length,
									  int[] destinationData,
									  int  destinationIndex,
									  int  maxWidth,
									  int  maxHeight,
									  int  roundRowWidth) {
		// Inflates one compressed image and writes it into a larger array. Rows are read bottom-up
		// and written at roundRowWidth spacing. It returns maxWidth * maxHeight, or -1 on any
		// failure, and the pixels already written are left as they are.
		int unzippedDataSize;
		int tempCounter;
		byte[] decompressedData;

		try {

			// 4 bytes per pixel
			unzippedDataSize = 4 * maxWidth * maxHeight;

			// Four bytes per pixel, so the buffer holds exactly one image. Data that inflates to
			// more than this makes inflateData fail.
			decompressedData = new byte[unzippedDataSize];

			inflateData(compressedData, startIndex, length,
						decompressedData, 0);

			// Read position in the inflated bytes. It moves 4 per pixel, and the fourth byte is
			// skipped.
			tempCounter = 0;

			// rows are stored bottom-up
			destinationIndex += roundRowWidth * (maxHeight - 1);

			// The first source row goes to the last destination row. For example, a 64-high block
			// at index 65664 in a 1024-wide array starts at 65664 + 63 * 1024.
			for (int y = 0; y < maxHeight; y++) {
				for (int x = 0; x < maxWidth; x++) {
					// Bytes are in blue, green, red order, and & 0xFF turns each signed byte into
					// 0 to 255.
					int blue  = (decompressedData[tempCounter]) & 0xFF;
					int green = (decompressedData[tempCounter + 1]) & 0xFF;
					int red   = (decompressedData[tempCounter + 2]) & 0xFF;

					// Packed as 0xRRGGBB for the color model cm; the top byte stays zero.
					destinationData[destinationIndex + x] =
						blue +
						(green << 8) +
						(red << 16);
					tempCounter += 4;
				}

				// Moves up one row in the destination for the next source row.
				destinationIndex -= roundRowWidth;
			}

		}
		catch (Exception ex1) {
			// Errors from inflating or from writing outside the destination only change the return
			// value. The callers shown ignore it.
			return -1;
		}

		return maxWidth * maxHeight;
	}

	/**
	 * Inflate the incoming message data
	 *
	 * @param srcData byte[]
	 * @param srcIndex int
	 * @param srcSize int
	 * @param dest byte[]
	 * @param destIndex int
	 * @return total number of inflated bytes
	 * @throws Exception
	 */
	public static int inflateData(byte[] srcData, int srcIndex, int srcSize, byte[] dest,
								  int destIndex) throws Exception {
		// Inflates the given range into dest starting at destIndex and returns the number of bytes
		// written.
		Inflater inflater = new Inflater();
		inflater.setInput(srcData, srcIndex, srcSize);

		int len    = 0;
		int result = 0;

		// Loops until the compressed stream ends. A call that produces no bytes first, because of
		// truncated input or a full destination, raises an exception.
		while (!inflater.finished()) {
			// Each call writes after the bytes already written and is limited to the space left in
			// dest.
			len = inflater.inflate(dest, result + destIndex, dest.length - result - destIndex);

			if (len > 0) {
				result += len;
			}
			else {
				throw new Exception("RemoteWindow: unzipData");
			}
		}

		return result;
	}

	/**
	 * Reads a signed-short length and then exactly that many bytes. Lengths run from 0 to 32767,
	 * and a short stream raises EOFException.
	 */
	byte[] readByteArray(DataInputStream dis) throws java.io.IOException {
		int length     = dis.readShort();
		if (length < 0) {
			throw new IOException("RemoteWindow: invalid data length " + length);
		}
		byte[] temp = new byte[length];
		dis.readFully(temp, 0, length);

		return temp;
	}

	//////////////////////////
	// COORDINATE CONVERSION
	public Dimension getPreferredSize() {
		// Preferred and minimum sizes are the scaled screen size plus the insets. toViewX already
		// adds the left inset, so only the right one is added here.
		Insets insets = getInsets();
		return new Dimension(toViewX(imagePixelWidth) + insets.right,
									   toViewY(imagePixelHeight) + insets.bottom);
	}

	public Dimension getMinimumSize() {
		Insets insets = getInsets();
		return new Dimension(toViewX(imagePixelWidth) + insets.right,
									   toViewY(imagePixelHeight) + insets.bottom);
	}

	/**
	 * Ceiling form of toViewX for right and bottom edges, so partly covered view pixels are
	 * repainted. For example, device x 100 at factor 50 gives 5063 / 64 = 79, where toViewX gives
	 * 78.
	 */
	public int toViewXRoundUp(int coordinate) {
		// added shift for insets
		return ( (coordinate * sizeFactorX +
				  (BLOCK_PIXEL_WIDTH - 1)) / BLOCK_PIXEL_WIDTH
		   ) + getInsets().left;
	}

	public int toViewYRoundUp(int coordinate) {
		// added shift for insets
		return ( (coordinate * sizeFactorY +
				  (BLOCK_PIXEL_HEIGHT - 1)) / BLOCK_PIXEL_HEIGHT
		   ) + getInsets().top;
	}

	/**
	 * Device to view: multiplied by the factor over 64, then shifted by the left inset. For
	 * example, 100 * 50 / 64 = 78.
	 */
	public int toViewX(int coordinate) {
		// added shift for insets
		return (coordinate * sizeFactorX) / BLOCK_PIXEL_WIDTH + getInsets().left;
	}

	public int toViewY(int coordinate) {
		// added shift for insets
		return (coordinate * sizeFactorY) / BLOCK_PIXEL_HEIGHT + getInsets().top;
	}

	/**
	 * View to device: the inset is removed, then scaled by 64 over the factor. For example, view
	 * 78 at factor 50 gives 78 * 64 / 50 = 99, so the round trip can lose a pixel.
	 */
	public int toDeviceX(int coordinate) {
		// added shift for insets
		return ( (coordinate - getInsets().left) * BLOCK_PIXEL_WIDTH / sizeFactorX);
	}

	public int toDeviceY(int coordinate) {
		// added shift for insets
		return ( (coordinate - getInsets().top) * BLOCK_PIXEL_HEIGHT / sizeFactorY);
	}

	// These functions are exclusively made to use rects
	public void repaintAfterScaling(Rectangle rect) {
		// The rectangle is in device pixels.
		repaintAfterScaling(rect.x,
							 rect.y,
							 rect.width,
							 rect.height);
	}

	/**
	 * Pushes a device-pixel rectangle of currentData to the image, then repaints the matching view
	 * area, rounded outward.
	 */
	public void repaintAfterScaling(int deviceX, int deviceY, int deviceWidth, int deviceHeight) {
		// The false argument marks this as a partial update, which matches the image source being
		// set to partial updates.
		imageSource.newPixels(deviceX, deviceY, deviceWidth, deviceHeight, false);

		int fromViewX = toViewX(deviceX);
		int fromViewY = toViewY(deviceY);
		// The right and bottom edges are rounded up and the left and top rounded down, so the view
		// rectangle covers every pixel the device rectangle touches.
		int deviceRightViewX = toViewXRoundUp(deviceX + deviceWidth);
		int deviceBottomViewY = toViewYRoundUp(deviceY + deviceHeight);

		repaint(fromViewX, fromViewY,
				deviceRightViewX - fromViewX,
				deviceBottomViewY - fromViewY);
	}
	/**
	 * Paints only the clip area, or the whole panel when there is no clip.
	 */
	public void paint(Graphics g) {
		Rectangle rect = g.getClipBounds(); //the area that needs repainting
		if(rect == null) {
			paintWithinBounds(g, 0, 0, getWidth(), getHeight());
		}
		else {
			paintWithinBounds(g, rect.x, rect.y, rect.width, rect.height);
		}
	}

	/**
	 * Snaps the requested view area out to whole blocks, draws that part of the scaled image, and
	 * fills any part past the image with the background. One 64-pixel block covers sizeFactor view
	 * pixels, so block indexes come from dividing view offsets by the factor.
	 */
	private void paintWithinBounds(Graphics g, int boundsX, int boundsY, int boundsWidth, int boundsHeight) {
		Graphics2D g2 = (Graphics2D) g;
		// Bilinear interpolation smooths the image when the factor is not 64.
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// For example, boundsX 120 at factor 50 with no inset gives block 2. A right edge of 300
		// gives (300 + 49) / 50 = 6.
		int deviceLeftBlockIndex   = (boundsX - getInsets().left) /
			sizeFactorX;
		int deviceTopBlockIndex    = (boundsY - getInsets().top) /
			sizeFactorY;
		int deviceRightBlockIndex  = (boundsX + boundsWidth - getInsets().
									  left + sizeFactorX - 1) /
			sizeFactorX;
		int deviceBottomBlockIndex = (boundsY + boundsHeight - getInsets().top +
									  sizeFactorY - 1) /
			sizeFactorY;

		// The right and bottom block indexes are clamped to the grid, so the source rectangle
		// stays inside currentData.
		if (deviceRightBlockIndex > imageBlockWidth) {
			deviceRightBlockIndex = imageBlockWidth;
		}

		if (deviceBottomBlockIndex > imageBlockHeight) {
			deviceBottomBlockIndex = imageBlockHeight;
		}

		// Source rectangle in device pixels, in whole blocks.
		int leftDataOffset   = deviceLeftBlockIndex * BLOCK_PIXEL_WIDTH;
		int topDataOffset    = deviceTopBlockIndex * BLOCK_PIXEL_HEIGHT;
		int rightDataOffset  = deviceRightBlockIndex * BLOCK_PIXEL_WIDTH;
		int bottomDataOffset = deviceBottomBlockIndex * BLOCK_PIXEL_HEIGHT;

		// Destination rectangle in view pixels, in whole blocks scaled by the factor and shifted
		// by the insets.
		int leftViewX   = deviceLeftBlockIndex * sizeFactorX +
			getInsets().left;
		int topViewY    = deviceTopBlockIndex * sizeFactorY + getInsets().top;
		int rightViewX = deviceRightBlockIndex * sizeFactorX + getInsets().left;
		int bottomViewY = deviceBottomBlockIndex * sizeFactorY + getInsets().top;

		// the drawing section
		// parts out of bounds
		if (boundsX + boundsWidth > rightViewX) {
			// The area right of the image is filled with the background.
			g.setColor(getBackground());
			g.fillRect(rightViewX,
					   boundsY,
					   boundsX + boundsWidth - rightViewX,
					   boundsHeight);
		}

		// The area below the image is filled with the background.
		if (boundsY + boundsHeight > bottomViewY) {
			g.setColor(getBackground());
			g.fillRect(boundsX,
					   bottomViewY,
					   boundsWidth,
					   boundsY + boundsHeight - bottomViewY);
		}

		// The image is only drawn when the area starts inside the block grid.
		if (deviceLeftBlockIndex < imageBlockWidth &&
			deviceTopBlockIndex < imageBlockHeight) {
			// Drawing holds the pixel lock, so the array isn't changed by the update thread in the
			// middle of a draw.
			synchronized (currentData) {
				// Waits until the image is ready before scaling it into the panel.
				lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.waitForImage(fullSizedImage, this);
				g.drawImage(fullSizedImage,
										leftViewX, // end point 1
										topViewY,
										rightViewX,
										bottomViewY,
										leftDataOffset, // end point 2
										topDataOffset,
										rightDataOffset,
										bottomDataOffset,
										this
					);
			}
			//draw border over image
			paintBorder(g);
		}
	}

	/**
	 * Builds a separate image of the screen at its real size, leaving out the padding, with rows
	 * read at the padded width.
	 */
	public Image getFullScreenImage() {
		Image image = null;

		synchronized (currentData) {
			image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(imagePixelWidth,
					imagePixelHeight, cm, currentData, 0, roundedImagePixelWidth));
		}
		return image;
	}
	/**
	 * Encodes the whole padded array, padding included, under the pixel lock.
	 */
	public byte[] getGifData() {
		byte[] imageData = null;
		synchronized(currentData) {
			imageData = lorlelin.util.compression.a.GifEncoder.encodeAsGif(currentData,
								roundedImagePixelWidth, roundedImagePixelHeight, false);

		}
		return imageData;
	}

	/**
	 * Asks the device for Ctrl-Alt-Del with a synchronous call tagged with the root user's id. A
	 * reply with any other MESSAGE_ID shows a dialog, and any exception is only printed.
	 */
	public void sendCtlAltDel() {
		try {
			Message message = CommunicationFactory.getSingleton().createMessage();
			message.addAttribute("MESSAGE_ID", FastDesktopConstants.MESSAGE_ID_REQUEST_CTLALTDEL);
			ClientUserItem userData = AuthorizationUtil.getRootUser();
			message.addAttribute("USER_ITEM_ID", userData.getUserItemId());

			Message seclockresp = null;

			seclockresp = managementFrame.subscriptionChannel.sendSyncMessage(message,
                    managementFrame.desktopDeviceParticipantId);
			// The reply's MESSAGE_ID is compared with the expected response id.
			int command = seclockresp.getIntegerAttribute("MESSAGE_ID");
			if (command != FastDesktopConstants.MESSAGE_ID_RESPOND_CTLALTDEL) {
				SVOptionPane.showMessageDialog(this,
										  lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_REMOTE_WINDOW_BODY,
										  lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_REMOTE_WINDOW_TITLE,
										  0);
			}
			return;
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Lets the input manager send releases for every key and button it holds as pressed.
	 */
	public void simulateReleaseofAllKeysAndMouseButtons() {
		inputManager.simulateReleaseofAllKeysAndMouseButtons();
	}

	/**
	 * Pixel margins cut from a 64x64 block by a clipped block record.
	 */
	class ClipInfo {
		public int left;
		public int top;
		public int right;
		public int bottom;

		public ClipInfo() {
		}

		/**
		 * Reads three bytes and unpacks four 6-bit margins from 0 to 63. For example, lr 0x35, tb
		 * 0x12 and msb 0x40 give left 3 | 16 = 19, right 5, bottom 1 and top 2.
		 */
		public void analyze(DataInputStream dataInput) throws IOException {
			// readByte is signed, so adding 256 to negative values gives 0 to 255 before bits are
			// pulled out.
			int lr = dataInput.readByte();
			if(lr < 0) {
				lr += 256;
			}
			int tb = dataInput.readByte();
			if(tb < 0) {
				tb += 256;
			}
			int msb = dataInput.readByte();
			if(msb < 0) {
				msb += 256;
			}

			// each value: 4 low bits from lr/tb, 2 high bits from msb
			left = (lr >> 4) |
				   ( (msb & 0xC0) >> 2);
			right = (lr & 0xF) |
					( (msb & 0x30));
			bottom = (tb >> 4) |
					 ( (msb & 0xC) << 2);
			top = (tb & 0xF) |
				  ( (msb & 0x3) << 4);

			// Margins that add up to more than a block are rejected, so the inner width and height
			// are never negative.
			if (left + right > BLOCK_PIXEL_WIDTH || top + bottom > BLOCK_PIXEL_HEIGHT) {
				throw new IOException("RemoteWindow: invalid clipping");
			}

		}
	}
}
