/*
 * Panel that paints its whole area, after the normal background, with a left-to-right gradient
 * between two fixed blues. Both gradient points sit at half height, so the colour changes only
 * horizontally.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class SVGradientPanel extends JPanel{
    
    public SVGradientPanel( LayoutManager layout){
        super(layout);
    }
    
    public void paintComponent( Graphics g){
        super.paintComponent(g);
        
        GradientPaint gp= new GradientPaint(0, getHeight()/2, new Color(0,73,181), getWidth(), getHeight()/2, new Color(41,93,206));
        Graphics2D g2d=(Graphics2D)g;
        g2d.setPaint(gp);
        g.fillRect( 0,0,getWidth(),getHeight());   
    }
}
