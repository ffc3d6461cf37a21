/*
 * A scroll bar that always uses its own SVScrollBarUI and reports a fixed 17-pixel thickness. When
 * placed in a JScrollPane, it listens to the pane's component events and sets the block increment
 * to the pane's visible height, so a page step moves one screen. Vertical bars start with an
 * 18-pixel unit step.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.ScrollBarUI;

public class SVScrollBar extends JScrollBar implements ComponentListener, AncestorListener
{
  /**
   * Created once per bar and reinstalled whenever Swing tries to change the UI.
   */
  SVScrollBarUI svUI;

  public SVScrollBar(int orientation)
  {
    super(orientation);
    svUI = new SVScrollBarUI();
    init();
  }

  public SVScrollBar(int orientation, int value, int extent, int min, int max)
  {
    super(orientation, value, extent, min, max);
    svUI = new SVScrollBarUI();
    init();
  }

  public SVScrollBar()
  {
    super();
    svUI = new SVScrollBarUI();
    init();
  }

  private void init()
  {
    setUI(svUI);
    addAncestorListener(this);
    if(getOrientation()==VERTICAL)
    {
      setUnitIncrement(18);
      // Gives a block step of 180 until the bar joins a scroll pane and recalculates it.
      setBlockIncrement(getUnitIncrement()*10);
    }
  }

  public void setUI(ScrollBarUI ui)
  {
    // The argument is ignored so that look-and-feel changes cannot replace the custom UI.
    super.setUI(svUI);
  }

  public void updateUI()
  {
    super.updateUI();
    super.setUI(svUI);
  }

  public int getHeight()
  {
    // Reports a fixed thickness of 17 whatever size the layout gave it.
    if(orientation==HORIZONTAL)
      return 17;

    return super.getHeight();
  }

  public int getWidth()
  {
    if(orientation==VERTICAL)
      return 17;

    return super.getWidth();
  }

  private void recalculateIncrements()
  {
    if(getParent() instanceof JScrollPane)
    {
      JScrollPane p = (JScrollPane)getParent();
      // Uses the pane's visible height for either orientation; a 400-pixel-high pane gives a block
      // step of 400.
      setBlockIncrement( p.getVisibleRect().height );
    }
  }
  //ComponentListener
  public void componentResized(ComponentEvent e)
  {
    recalculateIncrements();
  }

  public void componentMoved(ComponentEvent e)
  {
    recalculateIncrements();
  }

  public void componentShown(ComponentEvent e)
  {
    recalculateIncrements();
  }

  public void componentHidden(ComponentEvent e)
  {
    recalculateIncrements();
  }


  // AncestorListener
  public void ancestorAdded(AncestorEvent event)
  {
    // The pane listener added here is removed again in ancestorRemoved, so the bar reacts to pane
    // events only while it sits in the pane's hierarchy.
    if(getParent() instanceof JScrollPane)
    {
      JScrollPane p = (JScrollPane)getParent();
      p.addComponentListener(this);
      recalculateIncrements();
    }
  }

  public void ancestorRemoved(AncestorEvent event)
  {
    if(getParent() instanceof JScrollPane)
    {
      JScrollPane p = (JScrollPane)getParent();
      p.removeComponentListener(this);
    }
  }
  public void ancestorMoved(AncestorEvent event)
  {
  }
}
