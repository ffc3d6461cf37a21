/*
 * Makes a viewport show the part of a given background panel that lies behind it, by drawing that
 * panel's background into the viewport's graphics in place of a plain fill.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicViewportUI;

public class SVViewportUI extends BasicViewportUI {

  SVRoundedGradientImagePanel backgroundComponent;
    
  public SVViewportUI( SVRoundedGradientImagePanel backgroundComponentIn )
  {
    backgroundComponent = backgroundComponentIn;
  }

  public void update( Graphics g, JComponent c )
  {
    Shape originalClip = g.getClip();
    // The offset comes from screen locations, so both components must be showing. A viewport at
    // (50,80) over a panel at (10,20) gives (40,60), and translating by minus that lines up the
    // panel's coordinates.
    Point offset =
	    new Point( c.getLocationOnScreen().x-backgroundComponent.getLocationOnScreen().x,
		       c.getLocationOnScreen().y-backgroundComponent.getLocationOnScreen().y );
    g.setClip(0, 0, c.getWidth(), c.getHeight());
    g.translate(-offset.x, -offset.y);
    backgroundComponent.drawBackground( g, new Area( backgroundComponent.getBounds()));
    g.translate(offset.x, offset.y);
    g.setClip( originalClip );
  }
}
