package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

// This class is more like FlowUpLayout than FlowLayout as it
// resizes so you don't have weird wrapping occuring when the
// layout gets too small the components just wrap off the bottom
public class SVVerticallyResizingFlowLayoutJPanel extends JPanel implements ComponentListener {
	
	  public SVVerticallyResizingFlowLayoutJPanel( int align, int hGap, int vGap){

		super( new FlowLayout( align, hGap, vGap ));
		this.addComponentListener( this );
	}

	 // ComponentListener methods
 	// Get notified when a container is resized

  	public void componentResized(ComponentEvent e)
  	{
  		// Preferred height becomes the lowest child bottom edge and width at least the widest
  		// child, so wrapped rows add height instead of being cut off.
  		int componentCount = this.getComponentCount();
  		int tallestHeight = 0;
  		int minimumWidth = 0;
  		Component component;
  		for ( int i = 0; i < componentCount; i++)
  		{
  			component = this.getComponent( i );
  			if ( component.getHeight() > tallestHeight )
  			{
  				tallestHeight = component.getHeight();
  			}
  			if ( component.getWidth() > minimumWidth )
  			{
  				minimumWidth = component.getWidth();
  			}
  			// Bottom edge of this child; a child at y 40 with height 25 needs 65 pixels.
  			if ( component.getLocation().getY() + component.getHeight() > tallestHeight )
  			{
  				tallestHeight = (int)(component.getLocation().getY() + component.getHeight() );
  			}
  		}

  		// Prevent from sizing smaller than width of buttons
  		if ( this.getWidth() < minimumWidth)
  		  this.setPreferredSize( new Dimension( minimumWidth, tallestHeight ));
  		else
  		  this.setPreferredSize( new Dimension( this.getWidth(), tallestHeight ));
  		this.setMinimumSize( new Dimension( minimumWidth, tallestHeight ));
  		// Makes the parent lay out again with the new preferred size.
  		this.revalidate();
  	}

  public void componentHidden(ComponentEvent e) { }
  public void componentMoved(ComponentEvent e) { }
  public void componentShown(ComponentEvent e) { }
}
