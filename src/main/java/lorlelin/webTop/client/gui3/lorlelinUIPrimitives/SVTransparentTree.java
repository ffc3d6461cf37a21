/*
 * Paints a JTree over translucent horizontal stripes. Before the normal tree painting, each
 * even-numbered row gets a light grey band with alpha 100 and each odd row a fully transparent
 * one, so the tree's own drawing lands on top of the bands.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

//****************************************************
// CLASS TO IMPLEMENT A TRANSPARENT JTree that paints
// alternating translucent stripes behind its rows
//****************************************************

public class SVTransparentTree  extends JTree {
	
	public SVTransparentTree( TreeNode root ) { super( root );  }

    public void update( Graphics g ){
    	super.update( g );
    }

  	public void paint(Graphics g){
    	for (int i=0;i<this.getRowCount();i++){
    		if (i % 2 == 0)
    		{
                g.setColor(new Color(210,210,210,100));  
    		}
    		else
    		{
                g.setColor(new Color(255,255,255,0));
    		}
            // Each band spans the full component width and takes its y position and height from
            // that row's bounds.
            g.fillRect(0,this.getRowBounds(i).y,this.getWidth(),this.getRowBounds(i).height);
    	}
        super.paint( g );
  	}
}
