/*
 * Shows decoded camera frames in a Swing component and offers a right-click popup menu for
 * choosing resolution, frame rate and minimum quality. processVideoDataUpdate hands raw bytes to
 * the decoder, turns the returned pixels into an Image through drawImage and repaints; paint
 * scales that image to the component or, before any frame, draws a centred searching message. The
 * active command strings hold the current selection; processVideoTypeUpdate,
 * processVideoDataUpdate and changeSelectItem change them and setActiveMenuItems pushes them into
 * the checkbox items. Menu choices reach VideoInputListener objects as numeric command and value
 * pairs, and left clicks reach them as scaled coordinates.
 */
package lorlelin.webTop.device.video;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.MemoryImageSource;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleMenu;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckboxMenuItem;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class VideoComponent extends JComponent implements
		ActionListener, ItemListener, MouseListener {
	private static Logger log = LoggerFactory.getLogger(VideoComponent.class);

	/**
	 * Last frame built by drawImage; paint reads it only once isFirstImageReady is true, and
	 * drawImage assigns it before setting that flag.
	 */
	private Image image;

	private boolean isFirstImageReady = false;

	public Color borderColor = Color.black;

	private lorlelin.device.camera.f decoder; // decoder object for this camera

	private lorlelin.ui.support.ResizeListener resizeListener = null; // hook to handle the resizing
	// of this component

	private JPopupMenu menu;

	/**
	 * When false, right clicks are ignored instead of opening the menu; left-click reporting is
	 * unaffected.
	 */
	private boolean popupMenuActive = true;

	/**
	 * Foreground of the most recently created menu item, restored when setMenuState re-enables an
	 * item that had been greyed out.
	 */
	private Color origForeground; // original foreground of the menu items

	// Store listeners for mouse click and menu commands.
	private Vector listeners = new Vector(10, 10);

	//	storing command strings for all menu items in this class
	public static final String commandStrResolutionHigh = "ResolutionHigh";

	public static final String commandStrResolutionMedium = "ResolutionMedium";

	public static final String commandStrResolutionLow = "ResolutionLow";

	public static final String commandStrFrameRateHigh = "FrameRateHigh";

	public static final String commandStrFrameRateMedium = "FrameRateMedium";

	public static final String commandStrFrameRateLow = "FrameRateLow";

	public static final String commandStrQualityBest = "QualityBest";

	public static final String commandStrQualityGood = "QualityGood";

	public static final String commandStrQualityNormal = "QualityNormal";

	public static final String commandStrQualityPoor = "QualityPoor";

	/**
	 * Current selections as command strings; setMenuState checks the item whose action command
	 * equals the matching one of these.
	 */
	private String activeCommandStrResolution = commandStrResolutionMedium;

	private String activeCommandStrFrameRate = commandStrFrameRateMedium;

	private String activeCommandStrQuality = commandStrQualityGood;

	private SVStyleMenu sizeMenu;

	private SVStyleMenu speedMenu;

	private SVStyleMenu qualityMenu;

	/**
	 * When false, setActiveMenuItems disables and greys every item it updates.
	 */
	boolean canChangeSettings = true;

	int lastWidth = -1;

	int lastHeight = -1;

	/**
	 * addPopupMenu calls setActiveMenuItems only after all three sub-menus exist, since that
	 * method indexes into each of them.
	 */
	public VideoComponent() {
		setFont(SVStyle.getFont(SVStyle.FONT_BUTTON_STANDARD, SVStyle
				.getLocale()));
		addMouseListener(this);
		decoder = new lorlelin.device.camera.f();
		addPopupMenu();
	}

	private void addPopupMenu() {
		log.info("********addPopupMenu be called*********");
		menu = new JPopupMenu();

		// Forces Swing to use a heavyweight popup window rather than drawing the menu as a
		// lightweight component.
		menu.setLightWeightPopupEnabled(false);

		//	menu item size
		sizeMenu = new SVStyleMenu(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_SIZE,
				SVStyle.FONT_MENU, menu);
		// Item order matters because setActiveMenuItems refers to items by index: size 0 large and
		// 1 medium, speed 0 fast to 2 slow, quality 0 best to 2 normal.
		makeMenuItem(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_SIZE_LARGE,
				commandStrResolutionHigh, sizeMenu);
		makeMenuItem(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_SIZE_MEDIUM,
				commandStrResolutionMedium, sizeMenu);

		//		menu item speed
		speedMenu = new SVStyleMenu(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_SPEED,
				SVStyle.FONT_MENU, menu);
		makeMenuItem(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_SPEED_FAST,
				commandStrFrameRateHigh, speedMenu);
		makeMenuItem(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_SPEED_MEDIUM,
				commandStrFrameRateMedium, speedMenu);
		makeMenuItem(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_SPEED_SLOW,
				commandStrFrameRateLow, speedMenu);

		//	menu item quality
		qualityMenu = new SVStyleMenu(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY,
				SVStyle.FONT_MENU, menu);
		makeMenuItem(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_BEST,
				commandStrQualityBest, qualityMenu);
		makeMenuItem(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_GOOD,
				commandStrQualityGood, qualityMenu);
		makeMenuItem(
				UIStrings.STRING_VIDEO_COMPONENT_CONTEXT_MENU_MINIMUM_QUALITY_NORMAL,
				commandStrQualityNormal, qualityMenu);

		setActiveMenuItems();
		add(menu);
	}

	/**
	 * The action command set here is what changeSelectItem and processMenuEvent later match
	 * against; each call overwrites origForeground, so it keeps the colour of the last item
	 * created.
	 */
	private void makeMenuItem(SVStringID label,
			String command, JComponent parent) {
		log.info("********makeMenuItem be called*********");
		SVStyleCheckboxMenuItem item = new SVStyleCheckboxMenuItem(label,
				SVStyle.FONT_MENU_ITEM, this, parent);
		origForeground = item.getForeground();
		item.setActionCommand(command);
		item.addItemListener(this);
	}

	public void setCanChangeSettings(boolean canChangeSettings) {
		log.info("********setCanChangeSettings be called*********");
		this.canChangeSettings = canChangeSettings;
		setActiveMenuItems();
	}

	/**
	 * Checks the item matching each active command string, unchecks the rest and applies
	 * canChangeSettings to each listed index; for example with activeCommandStrFrameRate equal to
	 * FrameRateLow, only speed item 2 ends up checked.
	 */
	private void setActiveMenuItems() {
		log.info("********setActiveMenuItems be called*********");
		setMenuState(sizeMenu, 0, activeCommandStrResolution,
				canChangeSettings);
		setMenuState(sizeMenu, 1, activeCommandStrResolution,
				canChangeSettings);

		setMenuState(speedMenu, 0, activeCommandStrFrameRate,
				canChangeSettings);
		setMenuState(speedMenu, 1, activeCommandStrFrameRate,
				canChangeSettings);
		setMenuState(speedMenu, 2, activeCommandStrFrameRate,
				canChangeSettings);

		setMenuState(qualityMenu, 0, activeCommandStrQuality,
				canChangeSettings);
		setMenuState(qualityMenu, 1, activeCommandStrQuality,
				canChangeSettings);
		setMenuState(qualityMenu, 2, activeCommandStrQuality,
				canChangeSettings);
	}

	/**
	 * State and enabled flag are written only when they differ, and the foreground is swapped only
	 * on an enabled change, so repeated calls with the same values leave the item untouched.
	 */
	private void setMenuState(SVStyleMenu menu, int itemIndex,
			String activeCommandStr, boolean isEnabled) {
		log.info("********setMenuState be called*********");
		SVStyleCheckboxMenuItem menuItem = (SVStyleCheckboxMenuItem) menu
				.getItem(itemIndex);

		//		set menu item state
		//		in case menu item is for active command string, set it to true=checked
		boolean state = menuItem.getActionCommand().equals(activeCommandStr);
		boolean currentState = menuItem.getState();
		if (currentState != state) {
			menuItem.setState(state);
		}

		//		update the enabled state and its foreground color
		boolean currentEnabled = menuItem.isEnabled();
		if (currentEnabled != isEnabled) {
			menuItem.setEnabled(isEnabled);
			if (isEnabled)
				menuItem.setForeground(origForeground);
			else
				menuItem.setForeground(Color.gray);
		}
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/**
	 * Falls back to 320 by 240 for a negative width or height from the decoder; getMinimumSize
	 * returns this same value.
	 */
	public Dimension getPreferredSize() {
		int viewWidth = decoder.getImageWidth();
		if (viewWidth < 0)
			viewWidth = 320;
		int viewHeight = decoder.getImageHeight();
		if (viewHeight < 0)
			viewHeight = 240;
		log.info("Preferred size of VideoComponent: "
				+ viewWidth + ", " + viewHeight);
		return new Dimension(viewWidth, viewHeight);
	}

	//	set resolution, speed and quality menu based on given values
	public void processVideoTypeUpdate(int resolution, int frameRate,
			int quality) {
		log.info("********processVideoTypeUpdate be called*********");
		// Values other than those listed leave the previous selection in place; for example
		// resolution 160 keeps the current size item checked, while 640 checks the large item.
		switch (resolution) {
			case 320:
				activeCommandStrResolution = VideoComponent.commandStrResolutionMedium;
			break;
			case 640:
				activeCommandStrResolution = VideoComponent.commandStrResolutionHigh;
			break;
		}
		switch (frameRate) {
			case 1:
				activeCommandStrFrameRate = VideoComponent.commandStrFrameRateLow;
			break;
			case 5:
				activeCommandStrFrameRate = VideoComponent.commandStrFrameRateMedium;
			break;
			case 10:
				activeCommandStrFrameRate = VideoComponent.commandStrFrameRateHigh;
			break;
		}
		// Quality 4 maps to QualityPoor, which has no menu item, so after it none of the three
		// quality items is checked.
		switch (quality) {
			case 1:
				activeCommandStrQuality = commandStrQualityBest;
			break;
			case 2:
				activeCommandStrQuality = commandStrQualityGood;
			break;
			case 3:
				activeCommandStrQuality = commandStrQualityNormal;
			break;
			case 4:
				activeCommandStrQuality = commandStrQualityPoor;
			break;
		}
		setActiveMenuItems();
	}

	/**
	 * Sizes are read before and after decoding so a change in frame dimensions can be detected;
	 * only then is the resize listener told and the size selection re-derived from the new width
	 * with the same 320 and 640 mapping as processVideoTypeUpdate.
	 */
	public void processVideoDataUpdate(byte byteArrayData[]) {
		int oldWidth = this.decoder.getImageWidth();
		int oldHeight = this.decoder.getImageHeight();
		int[] imagedata = decoder.Decode(byteArrayData);
		int newWidth = this.decoder.getImageWidth();
		int newHeight = this.decoder.getImageHeight();

		if ((oldWidth != newWidth) || (oldHeight != newHeight)) {
			if (this.resizeListener != null) {
				this.resizeListener.resizeNotify(this);
			}
			//			update the resolution menu to match the new width
			switch (newWidth) {
				case 320:
					activeCommandStrResolution = VideoComponent.commandStrResolutionMedium;
				break;
				case 640:
					activeCommandStrResolution = VideoComponent.commandStrResolutionHigh;
				break;
			}
			setActiveMenuItems();
		}
		// The frame is drawn on every call, whether or not its size changed.
		this.drawImage(imagedata, newWidth, newHeight);
	}

	public void setResizeListener(lorlelin.ui.support.ResizeListener resz) {
		this.resizeListener = resz;
	}

	/**
	 * A null Graphics is ignored; drawing goes to a copy from create, so the font change below
	 * does not alter the caller's context.
	 */
	public void paint(Graphics graphics) {
		if (graphics == null)
			return;

		Graphics gc = graphics.create();

		// The painted area is one pixel smaller than the component in each direction.
		int paintWidth = this.getSize().width - 1;
		int paintHeight = this.getSize().height - 1;

		if (this.isFirstImageReady) {
			//			get the resized image to paint
			Image scaledImage = image.getScaledInstance(paintWidth, paintHeight,
					0);
			if (scaledImage == null)
				return;
			gc.drawImage(scaledImage, 0, 0, paintWidth, paintHeight, null);
		} else {
			// Before the first frame the message is drawn at 14 points in the current font's
			// family and style, centred horizontally by its measured width, with its baseline at
			// half the height.
			String messageString = UIStrings.getString(
					UIStrings.STRING_VIDEO_COMPONENT_SEARCHING_FOR_VIDEO_ELLIPSIS)
			.toString();

			Font currentFont = gc.getFont();
			Font myFont = new Font(currentFont.getName(), currentFont.getStyle(),
					14);
			FontMetrics fm = gc.getFontMetrics(myFont);
			int messageWidth = fm.stringWidth(messageString);

			gc.setFont(myFont);
			gc.drawString(messageString, (paintWidth - messageWidth) / 2,
					(paintHeight) / 2);
		}

	}

	public void update(Graphics graphics) {
		paint(graphics);
	}

	//	draw image using memory image source and repaint the image
	public synchronized void drawImage(int[] imagedata, int width, int height) {
		if ((width != lastWidth) || (height != lastHeight)) {
			lastWidth = width;
			lastHeight = height;
		}
		// The scan width equals width, so imagedata must hold at least width times height pixels
		// row by row; for example 320 by 240 needs 76800 ints.
		MemoryImageSource source = new MemoryImageSource(width, height,
				imagedata, 0, width);
		image = Toolkit.getDefaultToolkit().createImage(source);
		// Setting the flag is what makes paint switch from the searching message to the frame.
		isFirstImageReady = true;
		this.repaint();
	}

	//	item state changes are not handled here
	public void itemStateChanged(ItemEvent e) {
	}

	/**
	 * Every action event is cast to a checkbox menu item, so any other source throws
	 * ClassCastException; the local selection and checkmarks are updated before listeners hear of
	 * the choice.
	 */
	public void actionPerformed(ActionEvent e) {
		SVStyleCheckboxMenuItem item = (SVStyleCheckboxMenuItem) e
				.getSource();
		changeSelectItem(item);
		processMenuEvent(e.getActionCommand());
	}

	/**
	 * Maps a command string to a category code and value: 10 with the width for size, 20 with the
	 * frame-rate value processVideoTypeUpdate accepts, 30 with a rank from 1 for best to 4 for
	 * poor; for example FrameRateMedium gives 20 and 5, and an unmatched command still reaches
	 * listeners as -1 and -1.
	 */
	private void processMenuEvent(String command) {
		log.info("********processMenuEvent be called*********");
		//		check which item was selected from the menu
		//		so then be able to send an appropriate menu event to the listeners
		int commandID = -1;
		int value = -1;
		if (command.equals(commandStrResolutionHigh)) {
			commandID = 10;
			value = 640;
		}
		if (command.equals(commandStrResolutionMedium)) {
			commandID = 10;
			value = 320;
		}
		if (command.equals(commandStrFrameRateHigh)) {
			commandID = 20;
			value = 10;
		}
		if (command.equals(commandStrFrameRateMedium)) {
			commandID = 20;
			value = 5;
		}
		if (command.equals(commandStrFrameRateLow)) {
			commandID = 20;
			value = 1;
		}
		if (command.equals(commandStrQualityBest)) {
			commandID = 30;
			value = 1;
		}
		if (command.equals(commandStrQualityGood)) {
			commandID = 30;
			value = 2;
		}
		if (command.equals(commandStrQualityNormal)) {
			commandID = 30;
			value = 3;
		}
		if (command.equals(commandStrQualityPoor)) {
			commandID = 30;
			value = 4;
		}
		sendMenuEventToListeners(commandID, value);
	}

	/**
	 * Only the category of the chosen command changes; the other two selections stay as they were
	 * before every item is re-synchronised.
	 */
	private void changeSelectItem(SVStyleCheckboxMenuItem item) {
		log.info("********changeSelectItem be called*********");
		String command = item.getActionCommand();
		if (command.equals(commandStrResolutionHigh)) {
			this.activeCommandStrResolution = commandStrResolutionHigh;
		}
		if (command.equals(commandStrResolutionMedium)) {
			this.activeCommandStrResolution = commandStrResolutionMedium;
		}
		if (command.equals(commandStrFrameRateHigh)) {
			this.activeCommandStrFrameRate = commandStrFrameRateHigh;
		}
		if (command.equals(commandStrFrameRateMedium)) {
			this.activeCommandStrFrameRate = commandStrFrameRateMedium;
		}
		if (command.equals(commandStrFrameRateLow)) {
			this.activeCommandStrFrameRate = commandStrFrameRateLow;
		}
		if (command.equals(commandStrQualityBest)) {
			this.activeCommandStrQuality = commandStrQualityBest;
		}
		if (command.equals(commandStrQualityGood)) {
			this.activeCommandStrQuality = commandStrQualityGood;
		}
		if (command.equals(commandStrQualityNormal)) {
			this.activeCommandStrQuality = commandStrQualityNormal;
		}
		if (command.equals(commandStrQualityPoor)) {
			this.activeCommandStrQuality = commandStrQualityPoor;
		}
		setActiveMenuItems();
	}

	//	empty implementation
	public void mouseEntered(MouseEvent e) {
	}

	//	empty implementation
	public void mouseExited(MouseEvent e) {
	}

	//	empty implementation
	public void mouseReleased(MouseEvent e) {
	}

	//	empty implementation
	public void mousePressed(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();

		//		in case left mouse button was clicked,
		//		send the click position scaled to 0..999 to the listeners
		if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
			log.info("mouseClicked:Left Click");
			// Coordinates are scaled to thousandths of the component size and clamped to 0..999;
			// for example x = 160 on a 320-pixel-wide component gives 160 * 1000 / 320 = 500.
			int res = 1000;
			int xi = restrictRange(x * res / this.getSize().width, 0, res - 1);
			int yi = restrictRange(y * res / this.getSize().height, 0, res - 1);
			sendMouseClickToListeners(xi, yi);
		}

		//		in case right mouse button was clicked, show menu if it is active
		if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) != 0) {
			log.info("mouseClicked:Right Click");
			if (popupMenuActive) {
				menu.show(this, x, y);
			}
			return;
		}
	}

	/**
	 * Clamps x into the inclusive range from min to max.
	 */
	private int restrictRange(int x, int min, int max) {
		if (x < min)
			return min;
		else if (x > max)
			return max;
		else
			return x;
	}

	public boolean isPopupMenuActive() {
		return popupMenuActive;
	}

	public void setPopupMenuActive(boolean popupMenuActive) {
		this.popupMenuActive = popupMenuActive;
	}

	public void addListener(VideoInputListener listener) {
		listeners.addElement(listener);
	}

	public void removeListener(VideoInputListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Listeners are called synchronously in the order added; one added twice is called twice.
	 */
	private void sendMenuEventToListeners(int commandID, int value) {
		for (int i = 0; i < listeners.size(); i++) {
			VideoInputListener videoComponentListener = (VideoInputListener) listeners
			.elementAt(i);
			videoComponentListener.menuEvent(commandID, value);
		}
	}

	private void sendMouseClickToListeners(int x, int y) {
		for (int i = 0; i < listeners.size(); i++) {
			VideoInputListener videoComponentListener = (VideoInputListener) listeners
			.elementAt(i);
			videoComponentListener.mouseClick(x, y);
		}
	}
}
