package lorlelin.webTop.device.fastDesktop.client;

import java.awt.Rectangle;

/**
 * This class keeps track of how the remote cursor image is rendered
 * and supports rendering and unrendering the cursor image.
 */
public class CursorRenderer
{
	// a continuous range of numbers, starting from 0, new numbers always assumed to be a new cache index

	public static final int CURSOR_MEMORY_SIZE = 0x10;

	// when a new cursor needs to be cached in CursorRenderer, it is inserted at this index
	public static final int INSERT_INDEX = 0x08;

	public static final int NOT_RECENT_CURSOR = -1;

	// cursor specific variables
 	private CursorImage[] recentCursors;

	public static final int SPECIAL_COLOR_COMPARISON_MASK = 0x00808080;

	// this is the color used in cursor maps to indicate a transparent pixel
	public static final int TRANSPARENT_COLOR = 0x00ff00ff;

	// this is the color used in cursor maps to indicate that a pixel should be inverted (XORed)
	public static final int XOR_COLOR = 0x0000ff00;

 	// use an x and y of -1 to indicate that it has not been drawn yet
 	int lastDrawnCursorX = -1;
 	/**
 	 * The position is the hotspot, not the top-left corner.
 	 */
 	int lastDrawnCursorY = -1;
 	CursorImage lastDrawnCursorInfo;

 	// we will reallocate the originalData as needed
 	int originalDataAllocatedSize = -1;
 	/**
 	 * Holds the screen pixels saved from under the drawn cursor, laid out at the cursor's own
 	 * width.
 	 */
 	int[] originalData;

	// cursor Renderer will have a reference to the backing image data used by DesktopRenderer
	// when cursor rendering is called, this array will be modified using a rendering algorithm
	// with the cursor map
	int[] currentData;

	int currentDataWidth;
	int currentDataHeight;

	public CursorRenderer()
	{
		recentCursors = new CursorImage[CURSOR_MEMORY_SIZE];
		resetCursorCache();
	}

	/**
	 * width must be the row stride of currentData, since every index is computed from it.
	 */
	public void setCurrentData(int[] currentData, int width, int height)
	{
		this.currentData = currentData;
		currentDataWidth = width;
		currentDataHeight = height;
	}

	/**
	 * Comparisons are inclusive, so a cursor that only touches the rectangle counts as
	 * overlapping.
	 */
	boolean doesLastDrawnCursorOverlap(int x, int y, int w, int h)
	{
		if (lastDrawnCursorInfo == null)
			return false;

		int cursorMinX = lastDrawnCursorX - lastDrawnCursorInfo.hotX;
		int cursorMinY = lastDrawnCursorY - lastDrawnCursorInfo.hotY;
		int cursorMaxX = cursorMinX + lastDrawnCursorInfo.width;
		int cursorMaxY = cursorMinY + lastDrawnCursorInfo.height;

		// if the cursor is all before or all after the rectangle, then therre is no hit
		if (cursorMaxX < x)
			return false;
		if (cursorMaxY < y)
			return false;
		if (cursorMinX > x + w)
			return false;
		if (cursorMinY > y + h)
			return false;

		return true;
	}

	private void drawCursor(int x, int y, CursorImage info, int[] cursorData, Rectangle repaintRect, boolean doTransparency, boolean doFlip)
	{
		// shift position to get cursor top left origin
		int minX = x - info.hotX;
		int minY = y - info.hotY;
		int maxX = minX + info.width;
		int maxY = minY + info.height;

		// determine the clipping region
		int clipMinX = minX < 0 ? -minX : 0;
		int clipMinY = minY < 0 ? -minY : 0;
		int clipMaxX = maxX > currentDataWidth ? maxX - currentDataWidth : 0;
		int clipMaxY = maxY > currentDataHeight ? maxY - currentDataHeight : 0;

		// With doFlip the cursor rows are read bottom-up, so the first stored row to use is past
		// the rows clipped at the bottom.
		int cursorIndex = clipMinX + (doFlip ? clipMaxY : clipMinY) * info.width;
		int currentDataIndex = minX + clipMinX + (minY + clipMinY) * currentDataWidth;

		// clip the maximum
		int clippedWidth = info.width - clipMinX - clipMaxX;
		int clippedHeight = info.height - clipMinY - clipMaxY;

		// actually do the copy from the given cursor data into the current data
		if (doFlip)
		{
			if (doTransparency)
				BlockBuffer.imageDataCopyWithTransparencyFlipped(currentData, cursorData, currentDataIndex, cursorIndex, clippedWidth, clippedHeight, currentDataWidth, info.width);
			else
				BlockBuffer.imageDataCopyFlipped(currentData, cursorData, currentDataIndex, cursorIndex, clippedWidth, clippedHeight, currentDataWidth, info.width);
		}
		else
		{
			if (doTransparency)
				BlockBuffer.imageDataCopyWithTransparency(currentData, cursorData, currentDataIndex, cursorIndex, clippedWidth, clippedHeight, currentDataWidth, info.width);
			else
				BlockBuffer.imageDataCopy(currentData, cursorData, currentDataIndex, cursorIndex, clippedWidth, clippedHeight, currentDataWidth, info.width);
		}

		// Reports only the clipped area that was actually written.
		if (repaintRect != null)
		{
			repaintRect.x = minX + clipMinX;
			repaintRect.y = minY + clipMinY;
			repaintRect.width = clippedWidth;
			repaintRect.height = clippedHeight;
		}
	}


	/**
	 * Saves the pixels under the cursor in the same unflipped layout that unDrawCursor copies
	 * back.
	 */
	private void copyOriginal(int x, int y, CursorImage info)
	{
		// shift position to get cursor top left origin
		int minX = x - info.hotX;
		int minY = y - info.hotY;
		int maxX = minX + info.width;
		int maxY = minY + info.height;

		// determine the clipping region
		int clipMinX = minX < 0 ? -minX : 0;
		int clipMinY = minY < 0 ? -minY : 0;
		int clipMaxX = maxX > currentDataWidth ? maxX - currentDataWidth : 0;
		int clipMaxY = maxY > currentDataHeight ? maxY - currentDataHeight : 0;

		int cursorIndex = clipMinX + clipMinY * info.width;
		int currentDataIndex = minX + clipMinX + (minY + clipMinY) * currentDataWidth;

		// clip the maximum
		int clippedWidth = info.width - clipMinX - clipMaxX;
		int clippedHeight = info.height - clipMinY - clipMaxY;

		// if we need to reallocate the original data, do so now.
		if (originalDataAllocatedSize != info.width * info.height)
			originalData = new int[info.width * info.height];

		// save the pixels under the cursor so they can be restored later
		BlockBuffer.imageDataCopy(originalData, currentData, cursorIndex, currentDataIndex, clippedWidth, clippedHeight, info.width, currentDataWidth);
	}


	// undraws the last drawn cursor
	public void unDrawCursor(Rectangle repaintRect)
	{
		if (lastDrawnCursorInfo == null)
		{
			if (repaintRect != null)
			{
				repaintRect.width = 0;
				repaintRect.height = 0;
			}
			return;
		}

		// lastDrawnCursorInfo stays set, so drawCursor(repaintRect) can later redraw the cursor at
		// the same spot.
		drawCursor(lastDrawnCursorX, lastDrawnCursorY, lastDrawnCursorInfo, originalData, repaintRect, false, false);
	}

 	public void moveCursor(int x, int y, Rectangle undrawRect, Rectangle redrawRect)
 	{
 		// Same position: nothing is redrawn, and both rectangles are reported empty.
 		if (x == lastDrawnCursorX && y == lastDrawnCursorY)
 		{
			if (undrawRect != null)
			{
				undrawRect.width = 0;
				undrawRect.height = 0;
			}
 			if (redrawRect != null)
 			{
 				redrawRect.width = 0;
 				redrawRect.height = 0;
  			}
 			return;
 		}

 		// The old cursor must be restored first. Otherwise an overlapping new position would save
 		// old cursor pixels as background.
 		unDrawCursor(undrawRect);
 		drawCursor(x, y, lastDrawnCursorInfo, redrawRect);
 	}

 	public void drawCursor(Rectangle repaintRect)
 	{
 		drawCursor(lastDrawnCursorX, lastDrawnCursorY, lastDrawnCursorInfo, repaintRect);
 	}

	public void drawCursor(CursorImage info, Rectangle repaintRect)
 	{
 		drawCursor(lastDrawnCursorX, lastDrawnCursorY, info, repaintRect);
 	}

 	public void drawCursor(int x, int y, Rectangle repaintRect)
 	{
 		drawCursor(x, y, lastDrawnCursorInfo, repaintRect);
 	}

 	public void drawCursor(int x, int y, CursorImage info, Rectangle repaintRect)
 	{
 		if (info == null)
 		{
 			if (repaintRect != null)
 			{
 				repaintRect.width = 0;
 				repaintRect.height = 0;
 			}
 			return;
 		}
 		// The background must be saved before the cursor image overwrites it.
 		copyOriginal(x, y, info);
 		lastDrawnCursorX = x;
 		lastDrawnCursorY = y;
 		lastDrawnCursorInfo = info;
 		drawCursor(x, y, info, info.imageData, repaintRect, true, true);
 	}



	public CursorImage getCursorInfo(int index)
	{
		return recentCursors[index];
	}

	public int getCursorCacheIndex(CursorImage theCursor)
	{
		for(int i = 0; i < CURSOR_MEMORY_SIZE; i++)
		{
			// Matches by identity, not equals.
			if(theCursor == recentCursors[i])
				return i;
		}

		return NOT_RECENT_CURSOR;
	}

	public int incrementCachePriority(int currentIndex)
	{
		// Index 0 is already the top. Otherwise the entry swaps with its neighbour, and the caller
		// must use the returned index.
		if (currentIndex == 0)
			return currentIndex;

		int newIndex = currentIndex - 1;
		CursorImage temp = recentCursors[newIndex];
		recentCursors[newIndex] = recentCursors[currentIndex];
		recentCursors[currentIndex] = temp;

		return newIndex;
	}

	public int addNewCursorToCache(CursorImage theCursor)
	{
		// shift the entries from INSERT_INDEX upward by one, dropping the last entry
		// from the cache
		for (int i = CURSOR_MEMORY_SIZE - 2; i >= INSERT_INDEX; i--)
		{
			recentCursors[i + 1] = recentCursors[i];
		}

		// put the cursor in the INSERT_INDEX index
		recentCursors[INSERT_INDEX] = theCursor;

		return INSERT_INDEX;
	}


	public void resetCursorCache()
	{
		for (int i = 0; i < CURSOR_MEMORY_SIZE; i++)
			recentCursors[i] = null;
	}
}
