package lorlelin.webTop.device.fastDesktop.client;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * This class implements an automatically scrolling behavior around the edge
 * of a JScrollPane. 
 * <p>
 * It extends JScrollPane to manage scroll bars, and listens to mouse motion on its contents
 * for automatic scrolling.  It behaves much like an invisible two dimensional JSlider.
 * <p>
 * The view scrolls automatically as the user moves the mouse near the edges, without the need
 * to manually grab the scroll bars.
 */

public class EdgeScrollPane extends JScrollPane implements MouseMotionListener
{
	// outter size of the inner area (the inner area is where there is no action)
	public int innerMargin = 60;
	public int outerMargin = 15;

	private Component contents;

	// stores the original border so we can turn on and off the border
	// as needed without knowing the look and feel
	private Border originalBorder = null;


	public EdgeScrollPane(Component component, int verticalPolicy, int horizontalPolicy)
	{
		super(component, verticalPolicy, horizontalPolicy);
		contents = component;
		contents.addMouseMotionListener(this);
	}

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

	public void mouseDragged(MouseEvent e)
	{
		// Drags scroll exactly like moves.
		mouseMoved(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		// Pointer converted from content to viewport coordinates, one axis per call.
		scrollAsNeeded(
				e.getPoint().x - getHorizontalScrollBar().getValue(),
				getSize().width - getVerticalScrollBar().getWidth() * 2,
				getHorizontalScrollBar());
		scrollAsNeeded(
				e.getPoint().y - getVerticalScrollBar().getValue(),
				getSize().height - getHorizontalScrollBar().getHeight() * 2,
				getVerticalScrollBar());
	}

	public Dimension getMinimumSize()
	{
		return new Dimension(100,100);
	}


	////////////////////////////////////////////////////////////////////////
	// manual edge scroll methods

	@SuppressWarnings("unchecked")
	private void scrollAsNeeded(int viewPos, int viewSize, Adjustable adjust)
	{
		int outer = outerMargin;
		int inner = innerMargin;

		// form a "ruler" that explains what we have to do
		// -----+------+--------------------------+--------------------+----------
		//   edge    outerMargin             innerMargin         viewSize
		if (viewSize < 4 * outer)
		{
			outer = 0;
			inner = viewSize / 2;
		}
		else if (viewSize < 2 * outer + 2 * inner)
		{
			inner = (viewSize - 2 * outer) / 2;
		}

		if (adjust.getMaximum() - adjust.getMinimum() <= adjust.getVisibleAmount())
			return;

  	 int hiddenSize = adjust.getValue() - adjust.getMinimum();
  	 int maxHiddenSize = adjust.getMaximum() - adjust.getMinimum() - adjust.getVisibleAmount();

  	 if (hiddenSize > 0)
		 {
			 int goodHiddenSize = maxHiddenSize * (viewPos - outer) / (inner - outer);
			 if (goodHiddenSize < 0)
				goodHiddenSize = 0;
			 if (hiddenSize > goodHiddenSize)
				 adjust.setValue(goodHiddenSize + adjust.getMinimum());
		 }

  	 // flip for a positive value
  	 hiddenSize = maxHiddenSize - hiddenSize;
  	 
  	 if (hiddenSize > 0)
		 {
			 int goodHiddenSize = maxHiddenSize * (viewSize - outer - viewPos) / (inner - outer);
			 if (goodHiddenSize < 0)
				 goodHiddenSize = 0;
			 if (hiddenSize > goodHiddenSize)
				 adjust.setValue(adjust.getMaximum() - (goodHiddenSize + adjust.getVisibleAmount()));
		 }
	}
}
