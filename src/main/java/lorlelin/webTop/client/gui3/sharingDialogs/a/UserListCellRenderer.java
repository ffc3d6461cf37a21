/*
 * Renders each UserListEntry row of the user list by reusing one panel with a single label.
 * getListCellRendererComponent fills the label and stores the selection state in isSelectedItem,
 * and paintComponent reads that flag to draw a gradient behind selected rows. This shared state
 * only holds for the cell most recently prepared, so painting must follow the matching renderer
 * call.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.a;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class UserListCellRenderer
	extends JPanel
	implements ListCellRenderer
{
	SVStyleLabel label;
	/*
	Whether the cell being painted is selected; read by paintComponent.
	*/
	boolean isSelectedItem = false;
	
	public UserListCellRenderer()
	{
		// Left alignment with zero gaps puts the label flush against the cell's left edge.
		super(new FlowLayout(FlowLayout.LEFT, 0,0));
		this.label = new SVStyleLabel (SVStyle.FONT_BUTTON_STANDARD);
		label.setHorizontalAlignment (SwingConstants.LEFT);
		label.setIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_PERSON_SMALL));
		this.add (label);
		
	}
	
	
	
	
    public Component getListCellRendererComponent (JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
    	

		// Values that are not UserListEntry get null instead of a component.
		if (value instanceof UserListEntry)
		{
			UserListEntry entry = (UserListEntry) value;
			
	        label.setText (entry.name);
	        
	        label.setEnabled(entry.enabled);
	        
	        if (entry.enabled)
	        	this.setToolTipText(null);
	        else
	        {
	        	// Disabled entries explain themselves through a tooltip with the entry name put in
	        	// place of the PERSON token.
	        	this.setToolTipText( "<HTML>&nbsp; "+UIStrings.getStringWithTokenReplace(UIStrings.STRING_USER_LIST_RENDERER_ALREADY_SHARING, "PERSON", entry.name) + "&nbsp; </HTML>");
	        }
	        
	        /*
	        Basic background alternation color scheme.
	        */
	        if (index % 2  == 0 && !isSelected)
	        	this.setBackground(new Color(210, 210, 210, 100));
	        else
	        	this.setBackground(new Color(255, 255, 255, 0));
	        	
	        /*
	        Selected cells get a gradient background drawn in paintComponent.
	        */
	        if (isSelected)
	        {
				// For selected rows the background above is fully transparent (alpha 0), so the
				// gradient shows through; for example, row 4 selected gets no gray stripe even
				// though 4 % 2 is 0.
				label.setForeground(Color.white);
				
				isSelectedItem = true;
	        }
	        else
	        {
	        	isSelectedItem = false;
	        	label.setForeground(Color.black);
	        }
	        
	        
	       	/* 
	       	Return ourselves to paint our fancy background.
	       	Needed the access to the "isSelected" var.
	       	*/  
			return this;

		}
		else
			return null;
    }
    
    
    
    
    public void paintComponent(Graphics g)
    {
    	// Only the width and height are used, so the gradient always runs from the cell's top down
    	// to its bottom.
    	Rectangle rect = this.getBounds();
    	if (isSelectedItem)
    	{
			GradientPaint gradient = new GradientPaint(0,0, SVStyle.getColor (SVStyle.COLOR_LIST_SELECTION_HILIGHT_TOP),
												   0, rect.height, SVStyle.getColor (SVStyle.COLOR_LIST_SELECTION_HILIGHT_BOTTOM));
												   
			Graphics2D rend = (Graphics2D) g;
			rend.setPaint (gradient);
			rend.fillRect(0,0, rect.width, rect.height);
    	}
    	
    	// The gradient is filled first so the label paints on top of it.
    	super.paintComponent(g);
    }
    
}
