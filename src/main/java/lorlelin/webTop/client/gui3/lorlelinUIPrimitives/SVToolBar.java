package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

//*********************************************/
//* Toolbar whose buttons can be shown or hidden
//* by right clicking on it and checking them in
//* a popup menu.
//*********************************************/

public class SVToolBar extends JToolBar implements ActionListener, MouseListener {

	public SVToolBar(){
		super();
		addMouseListener( this );
	}

	/** Mouse Events for this object **/
	public void mouseEntered( MouseEvent e ){ }
	public void mouseExited( MouseEvent e ) { }
	public void mousePressed( MouseEvent e ){ }
	public void mouseReleased( MouseEvent e ) { }


	/** When mouse is clicked give a popup menu with menu items aligned to the buttons
	 in this toolbar that can be check marked/unsused to choose which toolbar buttons
	 are visible. */
	public void mouseClicked( MouseEvent e )
	{
		// Only the right button opens the menu. A new menu is built on each click so the check
		// marks show current visibility.
		if ( e.getButton() == MouseEvent.BUTTON3 )
		{
			JPopupMenu toolbarButtonSelectionPopupMenu = new JPopupMenu();
	                addButtonNamesToMenu( toolbarButtonSelectionPopupMenu );

			// Display the popup menu
			toolbarButtonSelectionPopupMenu.show(this,e.getX(),e.getY());
		}
	}

	
	/** Go and iterate through all the components in this toolbar and look for
	 *  JLabels or SVToolbarButtons. Fetch there name and create a JCheckBox menu item.
	 *  For each button/label add it to the menuToAddToo of this method.  Also
	 *  set the name of the menu item to be the order number of the
	 *  component that it is displaying a component for.
	 */
	private int addButtonNamesToMenu( JPopupMenu menuToAddToo )
	{
		Component component;
		JCheckBoxMenuItem menuItem;
		JLabel cast;
		SVToolbarButton cast2;
		int buttonCount = 0;
		for(int i=0; i<this.getComponentCount();i++)
		{
			component = this.getComponent(i);
			// SVToolbarButton extends JLabel, so toolbar buttons also match this test.
			if(component instanceof JLabel)
			{
				cast = (JLabel) component;
				menuItem = new JCheckBoxMenuItem( cast.getText() );
				menuItem.setIcon( cast.getIcon() );
				if ( cast.isVisible() )
				{
					menuItem.setSelected ( true );
				}
				menuItem.addActionListener( this );
				menuItem.setName( Integer.toString( i ) );
				menuToAddToo.add( menuItem );
			}
			else if (component instanceof SVToolbarButton )
			{
				cast2 = (SVToolbarButton) component;
				menuItem = new JCheckBoxMenuItem( cast2.getText() );
				menuItem.setIcon( cast2.getIcon() );
				if ( cast2 .isVisible() )
				{
					menuItem.setSelected ( true );
				}
				menuItem.addActionListener( this );
				menuToAddToo.add( menuItem );
			}
		}
		return buttonCount;
	}

	public void actionPerformed(ActionEvent e){

		Object source;
		JCheckBoxMenuItem cast;
		Component referredComponent;
		source = e.getSource();

		if (source instanceof JCheckBoxMenuItem) {
			cast = (JCheckBoxMenuItem) source;
			// The name must be a decimal child index as set in addButtonNamesToMenu.
			referredComponent = this.getComponent(Integer.parseInt(cast.getName()));
			// Each click flips visibility, matching the check box state the menu showed.
			if (referredComponent.isVisible())
			{
				referredComponent.setVisible(false);
			}
			else
			{
				referredComponent.setVisible(true);
			}
		}
	}
}
