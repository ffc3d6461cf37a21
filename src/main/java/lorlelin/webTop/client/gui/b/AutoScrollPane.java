package lorlelin.webTop.client.gui.b;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * The AutoScrollPane is a modified version of a java.awt.ScrollPane that adds
 * automatic scrolling, which is useful for drag interactions.
 * Any mouse movement over the contents triggers an autoscroll if the mouse position
 * is within the innerMargin width of the top/left/right/bottom (excluding scroll bars).
 * The closer the mouse gets to an edge, the further the view is scrolled towards it;
 * within outerMargin of the edge the view is scrolled all the way.
 */
public class AutoScrollPane extends ScrollPane implements MouseMotionListener {

  /**
   * The width from the top/left/right/bottom (excluding scroll bars) where we begin to autoscroll.
   * Set this value to override the default.
   */
  public int innerMargin = 60;

  /**
   * The distance from the top/left/right/bottom within which autoscrolling takes us to the
   * very edge.
   */
  public int outerMargin = 2;

  /**
   * The one and only component we will scroll through.
   */
  private Component contents;

  /**
   * Defers to {@link  ScrollPane#ScrollPane(int)}.
   *
   * @param scrollbarDisplayPolicy The policy used to display scrollbars.
   */
  public AutoScrollPane(final int scrollbarDisplayPolicy) {
    super(scrollbarDisplayPolicy);
  }

  /**
   * Sets {@code contents} as the one and only component we can scroll through and
   * listens to its mouse motion.
   * @param contents The contents of this {@link ScrollPane}.
   */
  public void setContents(final Component contents) {
    this.contents = contents;
    // The listener goes on the contents because mouse motion over the child is delivered to the
    // child, not to the pane. A null contents throws here.
    contents.addMouseMotionListener(this);
    add(contents);
  }

  public void mouseDragged(final MouseEvent e) {
    // Drags scroll exactly like plain moves. Scrolling only happens on mouse events, so the view
    // stops when the mouse stops.
    mouseMoved(e);
  }

  /**
   * Trigger autoscrolling if the mouse movement was within the autoscroll region.
   * @param mouseEvent The triggering mouse event.
   */
  public void mouseMoved(final MouseEvent mouseEvent) {
    // x = mouse distance from left edge of the visible area
    // viewSizeX = pane width minus twice the vertical scrollbar width
    // y = mouse distance from top edge of the visible area
    // viewSizeY = pane height minus twice the horizontal scrollbar height
    scrollAsNeeded(mouseEvent.getPoint().x - getScrollPosition().x, getSize().width - getVScrollbarWidth() * 2, getHAdjustable());
    // The event point is in the contents' coordinates, so subtracting the scroll offset makes the
    // position relative to the visible area.
    scrollAsNeeded(mouseEvent.getPoint().y - getScrollPosition().y, getSize().height - getHScrollbarHeight() * 2, getVAdjustable());
  }

  /**
   * Scrolls the view in one direction if the mouse event happened
   * near its edge. For more information, see {@link  #innerMargin}
   * @param viewPos The mouse event's current distance from the view's top
   * @param viewSize The view's current size
   * @param adjust The {@link Adjustable} to scroll
   */
  private void scrollAsNeeded(final int viewPos, final int viewSize, final Adjustable adjust) {
    // shrink the margins for small viewports
    int OUTER_MARGIN = outerMargin;
    int INNER_MARGIN = innerMargin;
    // Shrink the margins so the top and bottom autoscroll regions never overlap. With the
    // defaults, a viewSize of 100 is below 2 * 2 + 2 * 60 = 124, so INNER_MARGIN becomes (100 - 4)
    // / 2 = 48.
    if (viewSize < 4 * outerMargin) {
      OUTER_MARGIN = 0;
      INNER_MARGIN = viewSize / 2;
    } else if (viewSize < 2 * outerMargin + 2 * INNER_MARGIN) {
      INNER_MARGIN = (viewSize - 2 * outerMargin) / 2;
    }

    // if there's nothing to scroll, bail out
    if (adjust.getMaximum() - adjust.getMinimum() <= adjust.getVisibleAmount()) {
      return;
    }

    // hiddenSize = current scroll distance from the start
    int hiddenSize = adjust.getValue() - adjust.getMinimum();
    // maxHiddenSize = total travel possible
    final int maxHiddenSize = adjust.getMaximum() - adjust.getMinimum() - adjust.getVisibleAmount();
    // Example: with maxHiddenSize 400, margins 2 and 60, and viewPos 31, the target is 400 * 29 /
    // 58 = 200, so a view scrolled 300 from the start moves back to 200. A viewPos of 60 or more
    // gives a target of at least 400, so nothing moves; a viewPos of 2 or less gives 0.
    if (hiddenSize > 0) {
      // if it's possible to scroll upwards
      // goodHiddenSize = total possible travel * how much we expect to travel towards the top
      int goodHiddenSize =
          maxHiddenSize * (viewPos - OUTER_MARGIN) / (INNER_MARGIN - OUTER_MARGIN);
      if (goodHiddenSize < 0) {
        goodHiddenSize = 0;
      }
      // if there's more than we expect as determined by how far the mouse is from the top
      if (hiddenSize > goodHiddenSize) {
        // This only ever scrolls toward the edge; a target beyond the current position leaves the
        // view alone.
        adjust.setValue(goodHiddenSize + adjust.getMinimum());
      }
    }

    // hiddenSize = remaining scroll distance to the end
    hiddenSize = maxHiddenSize - hiddenSize;
    if (hiddenSize > 0) {
      // if it's possible to scroll downwards
      // goodHiddenSize = total possible travel * how much we expect to travel towards the bottom
      int goodHiddenSize =
          maxHiddenSize * (viewSize - OUTER_MARGIN - viewPos) / (INNER_MARGIN - OUTER_MARGIN);
      if (goodHiddenSize < 0) {
        goodHiddenSize = 0;
      }
      // if there's more than we expect as determined by how far the mouse is from the bottom
      if (hiddenSize > goodHiddenSize) {
        // This leaves goodHiddenSize of travel before the end, so the value becomes minimum +
        // maxHiddenSize - goodHiddenSize.
        adjust.setValue(adjust.getMaximum() - (goodHiddenSize + adjust.getVisibleAmount()));
      }
    }
  }
}
