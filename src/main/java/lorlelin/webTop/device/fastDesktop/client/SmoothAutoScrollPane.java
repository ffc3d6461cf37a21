package lorlelin.webTop.device.fastDesktop.client;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.border.Border;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * This class implements automatic scrolling towards a goal position derived
 * from the user's mouse cursor position near the edges of the view.
 * <p>
 * It extends JScrollPane to manage scroll bars, and listens to mouse motion on its
 * contents to determine the goal scroll values.
 * <p>
 * A timer moves the scroll bars towards the goal values with limited speed,
 * acceleration and deceleration so that the scrolling appears smooth.
 */
public class SmoothAutoScrollPane extends JScrollPane implements MouseMotionListener
{
	/**
	 * Timer period in milliseconds. The speed limits below are in scroll units per tick: a step
	 * never exceeds 150 and grows or shrinks by about 10 per tick.
	 */
	public int autoScrollTimeUnit = 50;
	double maxDeltaMag = 150;
	double maxAcceleration = 10;
	double maxDeceleration = 10;

	/**
	 * Pointer distances from a viewport edge. Within outerMargin the goal is scrolled fully to
	 * that edge; beyond innerMargin that edge asks for no scrolling.
	 */
	public int innerMargin = 80;
	public int outerMargin = 40;

	private Component contents;

	// Swing timer, so the scrolling runs on the event dispatch thread
	Timer scrollTimer;
	boolean isUpdaterRunning = false;

	public static final int NO_GOAL_SCROLL_VALUE = -1;
	/**
	 * doMotion checks only the x goal, so clearing it alone is enough to pause the timer's motion.
	 */
	private int xScrollGoalValue = NO_GOAL_SCROLL_VALUE;		// means no goal value set yet
	private int yScrollGoalValue = NO_GOAL_SCROLL_VALUE;		// means no goal value set yet

	// stores the original border so we can turn on and off the border
	// as needed without knowing the look and feel
	private Border originalBorder = null;



	/**
	 * Mouse events come from the contents, so their points are in content coordinates. The timer
	 * starts here and keeps running until stopUpdater.
	 */
	public SmoothAutoScrollPane(Component component, int verticalPolicy, int horizontalPolicy)
	{
		super(component, verticalPolicy, horizontalPolicy);
		contents = component;
		contents.addMouseMotionListener(this);

      startUpdater();
	}


	/**
	 * The first hide captures the look-and-feel border. Showing before any hide sets the border to
	 * null, because nothing has been captured yet.
	 */
	public void setBorderVisible(boolean isBorderVisible)
	{
		if(isBorderVisible)
		{
			setBorder(originalBorder);
		}
		else
		{
			if (originalBorder == null)
				originalBorder = getBorder();
			setBorder(null);
		}
	}

	private Window topmostParentWindow = null;

	public void mouseDragged(MouseEvent e)
	{
		// The window is looked up on the first event and cached. If the pane is not yet in a
		// window, the lookup is retried on the next event.
		if (topmostParentWindow == null)
			topmostParentWindow = getTopmostParentWindow(this);

		if (topmostParentWindow != null)
		{
			// Goals are only set while the window is active, so the pane does not scroll when the
			// pointer passes over an inactive window.
			if (topmostParentWindow.isActive())
			{
				scrollAsNeeded(e.getPoint());
			}
		}
	}

	public void mouseMoved(MouseEvent e)
	{
		if (topmostParentWindow == null)
			topmostParentWindow = getTopmostParentWindow(this);

		if (topmostParentWindow != null)
		{
			if (topmostParentWindow.isActive())
			{
				scrollAsNeeded(e.getPoint());
			}
		}
	}


	/**
	 * Walks up the parent chain and returns the first Window, or null if the component is not
	 * inside one.
	 */
	private static Window getTopmostParentWindow(Component c)
	{
		Component temp = c;
		do
		{
			if (temp instanceof Window)
			{
				return (Window) temp;
			}
			temp = temp.getParent();
		} while(temp != null);
		return null;
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(100,100);
	}

	public void scrollAsNeeded(Point mousePosInView)
	{
		JScrollBar xScroll = SmoothAutoScrollPane.this.getHorizontalScrollBar();
		JScrollBar yScroll = SmoothAutoScrollPane.this.getVerticalScrollBar();

		// Converts a content point to a position within the viewport. For example, content x 500
		// with scroll value 300 gives 200.
		int screenMousePosX = mousePosInView.x - xScroll.getValue();
		int screenMousePosY = mousePosInView.y - yScroll.getValue();

		scrollAsNeeded(screenMousePosX, screenMousePosY);
	}

	/**
	 * Only records the goals; the scrolling itself is done by the timer in doMotion.
	 */
	public void scrollAsNeeded(int screenMousePosX, int screenMousePosY)
	{
		JScrollBar xScroll = SmoothAutoScrollPane.this.getHorizontalScrollBar();
		JScrollBar yScroll = SmoothAutoScrollPane.this.getVerticalScrollBar();

		xScrollGoalValue = getGoalScrollValue(screenMousePosX, SmoothAutoScrollPane.this.getSize().width - yScroll.getWidth() * 2, xScroll);
		yScrollGoalValue = getGoalScrollValue(screenMousePosY, SmoothAutoScrollPane.this.getSize().height - xScroll.getHeight() * 2, yScroll);
	}


	/////////////////////////////////////////////////////////////////
	// scrolling timer related methods

	private void startUpdater()
	{
		// Can be called repeatedly. The timer is created once and reused after stopUpdater.
		if (isUpdaterRunning == true)
			return;

		if (scrollTimer == null)
		{
			scrollTimer = new Timer(autoScrollTimeUnit, new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					// do some scrolling
					doMotion();
				}
			});
		}
		isUpdaterRunning = true;
		scrollTimer.start();
	}

	int lastDx = 0;
	int lastDy = 0;

	int lastScrollValueX = -1;
	int lastScrollValueY = -1;

	/**
	 * Step size of the previous tick, used to limit how fast the speed may change.
	 */
	double lastDeltaMag;

	/**
	 * Runs every tick on the event dispatch thread and moves the scroll bars one limited step
	 * toward the goal.
	 */
	private void doMotion()
	{
		if (xScrollGoalValue == NO_GOAL_SCROLL_VALUE)
			return;

		JScrollBar xScroll = SmoothAutoScrollPane.this.getHorizontalScrollBar();
		JScrollBar yScroll = SmoothAutoScrollPane.this.getVerticalScrollBar();

		int xCurrent = xScroll.getValue();
		int yCurrent = yScroll.getValue();

		// check if the scroll values have been changed during our timer, meaning the user or
		// someone else has change the scroll, so that we MUST re-determine if we want to change the
		// scroll.
		if (lastScrollValueX != -1 && lastScrollValueX != xCurrent)
		{
			lastScrollValueX = xCurrent;
			xScrollGoalValue = NO_GOAL_SCROLL_VALUE;
			return;
		}
		if (lastScrollValueY != -1 && lastScrollValueY != yCurrent)
		{
			lastScrollValueY = yCurrent;
			xScrollGoalValue = NO_GOAL_SCROLL_VALUE;
			return;
		}

		// if it is at the goal, stop now
		if (xCurrent == xScrollGoalValue && yCurrent == yScrollGoalValue)
			return;

		// now we know it is not at the goal
		int dx = xScrollGoalValue - xCurrent;
		int dy = yScrollGoalValue - yCurrent;

		// Use lastDeltaMag to predict our current speed so that we can
		// slowly grow, or slowly shrink our current speed
		double deltaMagLimit = lastDeltaMag + maxAcceleration;

		// limit the max speed allowed
		if (deltaMagLimit > maxDeltaMag)
			deltaMagLimit = maxDeltaMag;

		// measure how far away we are from the goal
		double deltaMag = Math.sqrt( dx * dx + dy * dy );

		// find the speed allowed for decelleration given the distance and constant decelleration
		double deltaMagDecLimit = Math.sqrt(2 * deltaMag * maxDeceleration);

		// determine if we have to slow down because of the distance left to travel
		if (deltaMagLimit > deltaMagDecLimit)
			deltaMagLimit = deltaMagDecLimit;

		// limit the delta delta (to limit acceleration and Decceleration) 
		if (deltaMag > deltaMagLimit)
		{
			// Scales the step to the limit while keeping its direction. The int cast truncates
			// toward zero.
			dx = (int) (deltaMagLimit * dx / deltaMag);
			dy = (int) (deltaMagLimit * dy / deltaMag);
			lastDeltaMag = deltaMagLimit;
		}
		else
			lastDeltaMag = deltaMag;

      // calculate and set results 
		int newScrollValueX = xCurrent + dx;
		int newScrollValueY = yCurrent + dy;

		// set the scroll bars
		xScroll.setValue(newScrollValueX);
		yScroll.setValue(newScrollValueY);

		// keep track of the last scroll value so that we can check if the scroll value
		// has been changed b someone else besides our timer.
		lastScrollValueX = newScrollValueX;
		lastScrollValueY = newScrollValueY;

		// Receives the same step that was just applied to the scroll bars.
		if (inputManager != null)
			inputManager.processMoveDelta(dx, dy);
	}

	private InputManager inputManager = null;

	public void setInputManager(InputManager inputManager)
	{
		this.inputManager = inputManager;
	}


	public void stopUpdater()
	{
		if (isUpdaterRunning == false)
			return;

		isUpdaterRunning = false;
		scrollTimer.stop();
	}

	////////////////////////////////////////////////////////////////////////
	// manual edge scroll methods

	@SuppressWarnings("unchecked")
	private int getGoalScrollValue(int viewPos, int viewSize, Adjustable adjust)
	{
		int outer = outerMargin;
		int inner = innerMargin;

		// form a "ruler" that explains what we have to do
		// -----+------+--------------------------+--------------------+----------
		//   edge    outerMargin             innerMargin         viewSize
		if (viewSize < 4 * outer + 2)
		{
			outer = 0;
			inner = viewSize / 2;
		}
		else if (viewSize < 2 * outer + 2 * inner)
		{
			inner = (viewSize - 2 * outer) / 2;
		}

		// Contents fit entirely, so the current value stays the goal.
		if (adjust.getMaximum() - adjust.getMinimum() <= adjust.getVisibleAmount())
			return adjust.getValue();

		int hiddenSize = adjust.getValue() - adjust.getMinimum();
		int maxHiddenSize = adjust.getMaximum() - adjust.getMinimum() - adjust.getVisibleAmount();

		if (hiddenSize > 0)
		{
			int goodHiddenSize = maxHiddenSize * (viewPos - outer) / (inner - outer);
			if (goodHiddenSize < 0)
				goodHiddenSize = 0;
			if (hiddenSize > goodHiddenSize)
				return goodHiddenSize + adjust.getMinimum();
		}

		// flip for a positive value
		hiddenSize = maxHiddenSize - hiddenSize;

		if (hiddenSize > 0)
		{
			// Mirror of the near-edge rule, with the pointer measured from the far edge.
			int goodHiddenSize = maxHiddenSize * (viewSize - outer - viewPos) / (inner - outer);
			if (goodHiddenSize < 0)
				goodHiddenSize = 0;
			if (hiddenSize > goodHiddenSize)
				return adjust.getMaximum() - (goodHiddenSize + adjust.getVisibleAmount());
		}

		// no scroll needed
		return adjust.getValue();
	}


	////////////////////////////////////////////////////////////////////////
	// test methods

	public static JComponent getTestingContents()
	{
		// create contents
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(400,400));
		panel.add(new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TESTING, SVStyle.FONT_BUTTON_STANDARD, 0), "North");
		panel.add(new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TESTING, SVStyle.FONT_BUTTON_STANDARD, 0), "South");
		panel.add(new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TESTING, SVStyle.FONT_BUTTON_STANDARD, 0), "East");
		panel.add(new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TESTING, SVStyle.FONT_BUTTON_STANDARD, 0), "West");
		panel.add(new SVStyleLabel(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TESTING, SVStyle.FONT_BUTTON_STANDARD, 0), "Center");

		return panel;
	}

	public static void main(String[] args)
	{
		// create contents
		JFrame frame = new JFrame();

		// scroll panel to load
		JComponent insideComp = getTestingContents();

		SmoothAutoScrollPane autoScrollPane = new SmoothAutoScrollPane(insideComp, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		Container contents = frame.getContentPane();
		frame.setSize(400,400);
		contents.add(autoScrollPane);
		autoScrollPane.setSize(400,400);
		frame.show();
	}
}
