/*
 * Captures keyboard, mouse and wheel input from a component and queues it as KeyEventData and
 * PointerEvent objects in two FIFO lists, each guarded by locking the list itself. A background
 * thread, started by startRunning, sleeps on this object's monitor and wakes the
 * PendingEventListener whenever the oldest event in a queue is ready; the listener then drains it
 * through the get/removeOldest methods. An event is ready once keyDelay or mouseDelay has passed
 * since its timestamp, or at once if flagged isReadyNow. Key releases and mouse clicks flag
 * themselves and everything queued before them. Held keys and buttons are tracked so they can all
 * be released on demand.
 */
package lorlelin.webTop.device.fastDesktop.client;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.LinkedList;

import lorlelin.nativeCode.WindowSourceNative;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.device.fastDesktop.FastDesktopConstants;

/**
 * This class is responsible for intercepting keyboard and mouse events from a component.
 * Has options to change timing of keyboard and mouse events.
 */

public class InputManager implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener,
		Runnable {

	/**
	 * Minimum age of the oldest queued key event before it is reported, unless a later release has
	 * already flagged it ready.
	 */
	private int keyDelay = 5; // in ms
	private int mouseDelay = 50; // in ms

	private LinkedList pendingKeyInputEvents;
	private LinkedList pendingMouseInputEvents;
	private PendingEventListener inputListener;
	private Thread thread;
	private boolean isExitPending;
	private Component eventSource;

	/**
	 * Only registers the listeners; the delivery thread does not run until startRunning is called.
	 */
	public InputManager(PendingEventListener inputListener, Component eventSource) {
		this.inputListener = inputListener;
		this.eventSource = eventSource;

		// Attach listeners to component
		eventSource.addMouseListener(this);
		eventSource.addMouseMotionListener(this);
		eventSource.addKeyListener(this);
		eventSource.addMouseWheelListener(this);

		pendingKeyInputEvents = new LinkedList();
		pendingMouseInputEvents = new LinkedList();

	}

	/**
	 * Peeks without removing; returns null on an empty queue.
	 */
	public KeyEventData getOldestPendingKeyInputEvent() {
		synchronized (pendingKeyInputEvents) {
			if (pendingKeyInputEvents.size() == 0) {
				return null;
			}

			return (KeyEventData) pendingKeyInputEvents.getFirst();
		}
	}

	/**
	 * Consumer side of the key queue, normally called by the listener after a notification.
	 */
	public KeyEventData removeOldestPendingKeyInputEvent() {
		synchronized (pendingKeyInputEvents) {
			if (pendingKeyInputEvents.size() == 0) {
				return null;
			}
			return (KeyEventData) pendingKeyInputEvents.removeFirst();
		}
	}

	public PointerEvent getOldestPendingMouseInputEvent() {
		synchronized (pendingMouseInputEvents) {
			if (pendingMouseInputEvents.size() == 0) {
				return null;
			}

			return (PointerEvent) pendingMouseInputEvents.getFirst();
		}
	}

	public PointerEvent removeOldestPendingMouseInputEvent() {
		synchronized (pendingMouseInputEvents) {
			if (pendingMouseInputEvents.size() == 0) {
				return null;
			}
			return (PointerEvent) pendingMouseInputEvents.removeFirst();
		}
	}

	/**
	 * Lets keyReleased tell whether Alt was pressed and released with no other key pressed in
	 * between.
	 */
	int lastKeyCodePressed = -1;
	/**
	 * Starts at -1 so the current time minus it is far above 50 and nothing is filtered until an
	 * Escape has been simulated.
	 */
	long timeStampOfSimulatedEscape = -1;
	public static final int KEY_CODE_ESC = 0x1B;
	public static final int KEY_CODE_ALT =18;
	
	/**
	 * An Escape seen within 50 ms of the injected stroke is treated as that stroke coming back
	 * through the component, so it is not queued.
	 */
	private boolean wasEscapeSimulatedRecently(){
		return (System.currentTimeMillis() - timeStampOfSimulatedEscape)<50;
	}
	
	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		lastKeyCodePressed = code;
		if(code==KEY_CODE_ESC && wasEscapeSimulatedRecently())return;
		processKey(code, true);
	}

	public void keyReleased(KeyEvent e) {
		int code = e.getKeyCode();
		if(code==KEY_CODE_ESC && wasEscapeSimulatedRecently())return;
		processKey(e.getKeyCode(), false);
		// A lone Alt press and release makes a new thread inject a native Escape press and release
		// about 10 ms apart; the timestamp is set first so both resulting events fall inside the
		// filter window.
		if(e.getKeyCode()==KEY_CODE_ALT && lastKeyCodePressed==KEY_CODE_ALT) {
			System.out.println("REACTING");
			Thread thread = new Thread(){
				public void run(){
					// simulate escape
					timeStampOfSimulatedEscape = System.currentTimeMillis();
					WindowSourceNative.simulateKeyStroke(KEY_CODE_ESC, true, -1);
					ThreadUtil.snore(10);
					WindowSourceNative.simulateKeyStroke(KEY_CODE_ESC, false, -1);
				}
			};
			thread.start();
		}
	}

	/**
	 * Only key codes from press and release are forwarded, so typed characters are ignored.
	 */
	public void keyTyped(KeyEvent e) {

	}

	/**
	 * Motion is forwarded only while the component owns focus.
	 */
	public void mouseDragged(MouseEvent e) {
		if (eventSource.isFocusOwner()) {
			processMouseMotion(FastDesktopConstants.MESSAGE_ID_MOUSE_MOVE, e.getX(), e.getY()); // mouse moved
		}
	}

	public void mouseMoved(MouseEvent e) {
		if (eventSource.isFocusOwner()) {
			processMouseMotion(FastDesktopConstants.MESSAGE_ID_MOUSE_MOVE, e.getX(), e.getY()); // mouse moved
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		if (eventSource.isFocusOwner()) {
			int rotation = e.getWheelRotation();
			// The wheel goes through the click path, so the rotation becomes the scroll value and
			// the event is ready at once.
			processMouseClick(FastDesktopConstants.MESSAGE_ID_MOUSE_SCROLL, e.getX(), e.getY(), rotation); // mouse scrolled
		}
	}

	public void mousePressed(MouseEvent e) {
		// Requesting focus here lets later key and motion events pass the focus checks.
		if (!eventSource.hasFocus()) {
			eventSource.requestFocus();
		}

		int messageID = FastDesktopConstants.MESSAGE_ID_MOUSE_LEFT_DOWN; // default: left button down
		if (e.getButton() == MouseEvent.BUTTON3) {
			messageID = FastDesktopConstants.MESSAGE_ID_MOUSE_RIGHT_DOWN; // right button down
		}
		// Middle is checked last. With neither right nor middle as the event's button, left is
		// assumed.
		if (e.getButton() == MouseEvent.BUTTON2) {
			messageID = FastDesktopConstants.MESSAGE_ID_MOUSE_MIDDLE_DOWN; // middle button down
		}

		processMouseClick(messageID, e.getX(), e.getY());
	}

	/**
	 * Releases are forwarded even without focus, so a drag ending outside still releases the
	 * button.
	 */
	public void mouseReleased(MouseEvent e) {
		int messageID = FastDesktopConstants.MESSAGE_ID_MOUSE_LEFT_UP; // default: left button up

		if (e.getButton() == MouseEvent.BUTTON3) {
			messageID = FastDesktopConstants.MESSAGE_ID_MOUSE_RIGHT_UP; // right button up
		}
		if (e.getButton() == MouseEvent.BUTTON2) {
			messageID = FastDesktopConstants.MESSAGE_ID_MOUSE_MIDDLE_UP; // middle button up
		}

		processMouseClick(messageID, e.getX(), e.getY());
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	private void processMouseMotion(int actionType, int x, int y) {
		processMouseMotion(actionType, x, y, -1);
	}

	/**
	 * Moves relative to the last motion position, which starts at (100, 100); a delta of (5, -3)
	 * queues a move to (105, 97).
	 */
	public void processMoveDelta(int dx, int dy) {
		processMouseMotion(FastDesktopConstants.MESSAGE_ID_MOUSE_MOVE, lastMouseMotionX+dx, lastMouseMotionY+dy);
	}
	int lastMouseMotionX = 100;
	int lastMouseMotionY = 100;
	/**
	 * Consecutive moves are merged so continuous motion keeps at most one move at the queue's end.
	 */
	private void processMouseMotion(int actionType, int x, int y, int scroll) {
		lastMouseMotionX =x;
		lastMouseMotionY =y;
		synchronized (pendingMouseInputEvents) {
			// check if we can combine this input with previous input
			PointerEvent newestEvent = null;

			if (areMouseInputEventsPending()) {
				newestEvent = (PointerEvent) pendingMouseInputEvents.getLast();
			}

			// The existing event object is reused, so its timestamp is left unchanged and the
			// merged move is not pushed further back by newer motion.
			if (newestEvent != null && newestEvent.actionType == FastDesktopConstants.MESSAGE_ID_MOUSE_MOVE) {
				// update input object
				newestEvent.x = x;
				newestEvent.y = y;
			} else {

				// add the event
				PointerEvent mouseInputEvent = new PointerEvent(actionType, x, y, scroll);

				pendingMouseInputEvents.addLast(mouseInputEvent);
			}

		}

		// notify thread
		synchronized (this) {
			notifyAll();
		}

	}

	private void processMouseClick(int actionType, int x, int y) {
		processMouseClick(actionType, x, y, -1);
	}

	private boolean isLeftMouseButtonCurrentlyDown = false;
	private boolean isMiddleMouseButtonCurrentlyDown = false;
	private boolean isRightMouseButtonCurrentlyDown = false;

	/**
	 * Position of the last button or wheel event, used when release-all has to send button-up
	 * events.
	 */
	private int lastMouseX = 1, lastMouseY = 1;

	private void processMouseClick(int actionType, int x, int y, int scroll) {

		synchronized (pendingMouseInputEvents) {

			// save current mouse pos, needed when simulating releases of mouse
			// buttons
			lastMouseX = x;
			lastMouseY = y;

			// keep track of mouse buttons that are down at the moment
			switch (actionType) {
			case FastDesktopConstants.MESSAGE_ID_MOUSE_LEFT_DOWN: // left down
				isLeftMouseButtonCurrentlyDown = true;
				break;
			case FastDesktopConstants.MESSAGE_ID_MOUSE_RIGHT_DOWN: // right down
				isRightMouseButtonCurrentlyDown = true;
				break;
			case FastDesktopConstants.MESSAGE_ID_MOUSE_MIDDLE_DOWN: // middle down
				isMiddleMouseButtonCurrentlyDown = true;
				break;
			case FastDesktopConstants.MESSAGE_ID_MOUSE_LEFT_UP: // left up
				isLeftMouseButtonCurrentlyDown = false;
				break;
			case FastDesktopConstants.MESSAGE_ID_MOUSE_RIGHT_UP: // right up
				isRightMouseButtonCurrentlyDown = false;
				break;
			case FastDesktopConstants.MESSAGE_ID_MOUSE_MIDDLE_UP: // middle up
				isMiddleMouseButtonCurrentlyDown = false;
				break;
			}

			PointerEvent mouseInputEvent = new PointerEvent(actionType, x, y, scroll);

			// we want to make sure that mouse clicks get processed right away
			// while synching input event queue
			mouseInputEvent.isReadyNow = true;

			if (areMouseInputEventsPending()) {
				for (int i = 0; i < pendingMouseInputEvents.size(); i++) {
					PointerEvent event = (PointerEvent) pendingMouseInputEvents.get(i);
					event.isReadyNow = true;
				}
			}

			pendingMouseInputEvents.addLast(mouseInputEvent);
		}

		// notify thread
		synchronized (this) {
			notifyAll();
		}

	}
	/**
	 * Codes of keys currently held, added on each press and removed on release.
	 */
	lorlelin.util.b.IntVector currentlyDownKeyCodes = new lorlelin.util.b.IntVector(10, 10);

	/**
	 * Releases all keys and mouse buttons that are currently down
	 */
	public void simulateReleaseofAllKeysAndMouseButtons() {
		// release all keys
		for (int i = currentlyDownKeyCodes.size() - 1; i >= 0; i--) {
			int code = currentlyDownKeyCodes.getInt(i);
			processKey(code, false);
		}

		// release all mouse buttons
		if (isLeftMouseButtonCurrentlyDown) {
			processMouseClick(FastDesktopConstants.MESSAGE_ID_MOUSE_LEFT_UP, lastMouseX, lastMouseY);
		}
		if (isMiddleMouseButtonCurrentlyDown) {
			processMouseClick(FastDesktopConstants.MESSAGE_ID_MOUSE_MIDDLE_UP, lastMouseX, lastMouseY);
		}
		if (isRightMouseButtonCurrentlyDown) {
			processMouseClick(FastDesktopConstants.MESSAGE_ID_MOUSE_RIGHT_UP, lastMouseX, lastMouseY);
		}

	}

	private void processKey(int code, boolean isDown) {

		synchronized (pendingKeyInputEvents) {
			boolean isUp = !isDown;
			// filter out case when release event happens without down event
			// preceeding it
			boolean isCurrentlyDown = currentlyDownKeyCodes.indexOf(code) != -1;
			boolean isCurrentlyUp = !isCurrentlyDown;
			if (isUp && isCurrentlyUp) {
				// do nothing
				return;
			}

			if (isDown) {
				currentlyDownKeyCodes.add(code);
			} else {
				currentlyDownKeyCodes.removeValue(code);
			}

			KeyEventData keyInputEvent = new KeyEventData(code, isDown);

			// a release is ready right away, together with all events queued before it
			if (isUp) {
				keyInputEvent.isReadyNow = true;

				if (areKeyInputEventsPending()) {
					for (int i = 0; i < pendingKeyInputEvents.size(); i++) {
						KeyEventData event = (KeyEventData) pendingKeyInputEvents.get(i);
						event.isReadyNow = true;
					}
				}

			}

			pendingKeyInputEvents.addLast(keyInputEvent);
		}

		// notify thread
		synchronized (this) {
			notifyAll();
		}

	}

	/**
	 * Clears the exit flag and starts a fresh delivery thread on each call.
	 */
	public void startRunning() {
		isExitPending = false;
		thread = new Thread(this, "InputManager: fast desktop key delays");
		thread.start();
	}

	/**
	 * Must follow startRunning, since the thread is only assigned there; the notify ends any wait,
	 * and the join blocks until run returns.
	 */
	public void stopRunning() {
		isExitPending = true;

		synchronized (this) {
			notifyAll();
		}

		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Helper methods for working with pending keyboard events

	private boolean areKeyInputEventsPending() {
		synchronized (pendingKeyInputEvents) {
			return pendingKeyInputEvents.size() > 0;
		}
	}

	/**
	 * Not locked itself; the process methods call it while already holding the list's lock.
	 */
	private boolean areMouseInputEventsPending() {
		return pendingMouseInputEvents.size() > 0;
	}

	/**
	 * With keyDelay 5 and an event stamped at t, this turns true at t+5, or earlier if a release
	 * flagged it.
	 */
	public boolean isPendingKeyInputEventReady() {

		synchronized (pendingKeyInputEvents) {
			if (pendingKeyInputEvents.size() == 0) {
				return false;
			}

			KeyEventData event = getOldestPendingKeyInputEvent();
			return event.isReadyNow || System.currentTimeMillis() >= event.timestamp + keyDelay;
		}
	}

	public boolean isPendingMouseEventReady() {

		synchronized (pendingMouseInputEvents) {
			if (pendingMouseInputEvents.size() == 0) {
				return false;
			}

			PointerEvent event = getOldestPendingMouseInputEvent();
			return event.isReadyNow || System.currentTimeMillis() >= event.timestamp + mouseDelay;
		}
	}

	/**
	 * Returns -1 for an empty queue, 0 when flagged, otherwise the remaining ms, which is zero or
	 * negative once overdue.
	 */
	private int getPendingKeyInputDelay() {
		synchronized (pendingKeyInputEvents) {
			if (pendingKeyInputEvents.size() == 0) {
				return -1;
			}

			KeyEventData event = getOldestPendingKeyInputEvent();

			if (event.isReadyNow) {
				return 0;
			} else {
				return (int) (event.timestamp + keyDelay - System.currentTimeMillis());
			}
		}
	}

	private int getPendingMouseInputDelay() {
		synchronized (pendingMouseInputEvents) {
			if (pendingMouseInputEvents.size() == 0) {
				return -1;
			}

			PointerEvent event = getOldestPendingMouseInputEvent();
			if (event.isReadyNow) {
				return 0;
			} else {
				return (int) (event.timestamp + mouseDelay - System.currentTimeMillis());
			}
		}

	}

	// /////////////////////////////////////////////////////////////////////////////////
	// Wait to send every keyboard and mouse event to have a delay after it.
	public void run() {
		while (true) {
			// Waits at most 10 s, or less when a queue is waiting; a key event 2 ms old gives 3
			// and a mouse event 10 ms old gives 40, so the loop waits 3 ms.
			int delay = 10000;

			if (areKeyInputEventsPending()) {
				delay = getPendingKeyInputDelay();
			}

			if (areMouseInputEventsPending()) {
				int mouseDelay = getPendingMouseInputDelay();
				if (mouseDelay < delay) {
					delay = mouseDelay;
				}
			}

			// A zero or negative delay means something is already due, so the wait is skipped.
			if (delay > 0) {
				try {
					synchronized (this) {
						wait(delay);
					}
				} catch (InterruptedException e) {

				}
			}

			// Checked after the wait so stopRunning's notify ends the loop promptly.
			if (isExitPending) {
				return;
			}

			// notify listener if input events are ready
			if (isPendingKeyInputEventReady()) {
				inputListener.notifyKeystrokeEventsPending();
			}

			if (isPendingMouseEventReady()) {
				inputListener.notifyMouseEventsPending();
			}
		}
	}
}
