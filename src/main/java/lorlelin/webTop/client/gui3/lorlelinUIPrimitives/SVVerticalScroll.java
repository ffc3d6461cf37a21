/*
 * Wraps one component in a padded GridBag panel inside a scroll pane that scrolls only vertically,
 * and keeps the pane, viewport and panel backgrounds in step. The preferred size has zero width
 * and the panel's preferred height plus 6, and the first preferred size computed is kept as the
 * minimum size.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JScrollPane;

import lorlelin.ui.support.GridBagUtil;

public class SVVerticalScroll extends JScrollPane
{
  private SVHorizontallyRestrictedJPanel panel;

  public SVVerticalScroll( Component comp, int padX, int padY )
  {
	super ( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
		JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
	panel = new SVHorizontallyRestrictedJPanel(new GridBagLayout());
	GridBagConstraints gbc = GridBagUtil.getInsetConstraints( padY, padX, padY, padX);
	GridBagUtil.addComponent( comp, panel, gbc, 0, 0, 1, 1 );
	GridBagUtil.setColumnWeight( panel, 0, 1.0 );
	GridBagUtil.setRowWeight( panel, 0, 1.0 );
	this.getViewport().add( panel );
	this.setBackground( comp.getBackground());
	this.setVerticalScrollBar
	       	( new SVScrollBar( javax.swing.JScrollBar.VERTICAL ));
	this.setHorizontalScrollBar
		( new SVScrollBar( javax.swing.JScrollBar.HORIZONTAL ));
	int min = this.getVerticalScrollBar().getMinimum();
	int max = this.getVerticalScrollBar().getMaximum();
	int binc = this.getVerticalScrollBar().getBlockIncrement();
	int uinc = this.getVerticalScrollBar().getUnitIncrement();
	int vis = this.getVerticalScrollBar().getVisibleAmount();
	int val = this.getVerticalScrollBar().getValue();

	System.out.println("SCROLL: " + min + ", " +
			max + ", " +
			binc + ", " +
			uinc + ", " +
			vis + ", " +
			val);
  }
  public void setBackground( Color backgroundColor )
  {
    super.setBackground( backgroundColor );
    this.getViewport().setBackground( backgroundColor );
    // The panel field is still null if setBackground is called before the constructor assigns it,
    // for example while the superclass is being constructed.
    if( panel != null )
    {
      // A null color makes the panel non-opaque so whatever lies behind it shows through; any
      // other color makes it paint its own background in that color.
      if ( backgroundColor == null )
      {
	panel.setOpaque( false );
      }
      else
      {
	panel.setOpaque( true );
	panel.setBackground( backgroundColor );
      }
    }
  }
  public Dimension getPreferredSize()
  {
    Dimension panelPref = panel.getPreferredSize();
    // For example, a panel preferred height of 120 gives a preferred size of 0 by 126.
    Dimension prefSize =
	    new Dimension( 0, panelPref.height + 6 );
    // minSize is assigned only here and only while it is null, so later changes in the panel's
    // height do not change getMinimumSize.
    if ( minSize == null )
      minSize = prefSize;
    return prefSize;
  }
  Dimension minSize = null;
  public Dimension getMinimumSize()
  {
    if ( minSize == null )
      getPreferredSize();
    return minSize;
  }
}
