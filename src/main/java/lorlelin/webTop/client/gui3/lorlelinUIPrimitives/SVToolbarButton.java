package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

//**************************************************************************
// Toolbar button with simulated mouse over raised/lowered border
//**************************************************************************

public class SVToolbarButton extends JLabel
{
  //*************************
  // CLASS SCOPE VARIABLES
  //*************************

  private static Border emptyBorder   = new EmptyBorder(3,3,3,3);

  /**
   * Border objects are static and shared by every button; the mouse handlers swap between the
   * three.
   */
  private static Border      raisedBorder   = new SoftBevelBorder(BevelBorder.RAISED);

  private static Border loweredBorder   = new SoftBevelBorder(BevelBorder.LOWERED);

  
  //************************
  // INSTANCE VARIABLES
  //************************

  private Vector listeners = new Vector(5,5);
  /**
   * Only updated while enabled, so it keeps its last value if the button is disabled under the
   * pointer.
   */
  private boolean isMouseInside = false;
  private String disabledExplanation = "";

  //*************************
  // CONSTRUCTOR UTILITY
  //*************************

  /** Create a button with text label, tooltip, icon 
   *  Horiz. Alignment = one of the JLabel.XXX_ALIGNMENT stuff
   */
  public SVToolbarButton( SVStringID textID,
			  SVStringID tipID, 
			  Icon img, 
			  int horizontalAlignment,
			  Container parent,
			  ActionListener actionListener )
  {
    this( UIStrings.getString(textID), UIStrings.getString(tipID), img, horizontalAlignment, parent, actionListener );
  }

  /** Create a button with text label, tooltip, icon 
   *  Horiz. Alignment = one of the JLabel.XXX_ALIGNMENT stuff
   */
  public SVToolbarButton( SVNonConstantString text, 
			  SVNonConstantString tipText, 
			  Icon img, 
			  int horizontalAlignment, 
			  Container parent,
			  ActionListener actionListener )
  {
    // text must not be null; tipText may be.
    this( text, tipText, img, horizontalAlignment );

    if (actionListener!=null)
    {
      // The listener is registered before the button is added to parent.
      addActionListener( actionListener );
    }

    if (parent!=null)
    {
      parent.add( this );
    }
  }

  /** Constructor for buttons that use Icons and tooltips 
   *  Horiz. Alignment = one of the JLabel.XXX_ALIGNMENT stuff
   */
  public SVToolbarButton( SVNonConstantString text, 
			  SVNonConstantString tipText, 
			  Icon img, 
			  int horizontalAlignment )
    {
      super( text.getString(), img, horizontalAlignment );
      if ( tipText!=null ) { setToolTipText( tipText.getString() ); }
      setBorder( this.emptyBorder );

      this.addMouseListener(new MouseAdapter(){

	  public void mousePressed(MouseEvent ev){

	    // Only an enabled left-button press shows the lowered border.
	    if((ev.getButton() == MouseEvent.BUTTON1) && (isEnabled()))
	    {
	      setBorder(loweredBorder);
	    }
	  }

	  public void mouseReleased( MouseEvent ev )
	  {
	    if( isEnabled() )
	    {
	      if((ev.getButton() == MouseEvent.BUTTON1))
	      {
		setBorder(emptyBorder);

		// Inform listeners of an actionPerformed 
		// if the mouse is still inside the button
		if(isMouseInside)
		{
		  informListeners();
		}
	      }
	    }
	    else if (disabledExplanation != null && !disabledExplanation.equals(""))
	    {
	      new SVWhyDisabledContextMenu(ev.getComponent(), disabledExplanation);
	    }
	  }
      
	  public void mouseEntered(MouseEvent ev){
	    if(isEnabled())
	    {
	      isMouseInside = true;
	      setBorder(raisedBorder);
	    }
	  }

	  public void mouseExited(MouseEvent ev){
	    if(isEnabled())
	    {
	      isMouseInside = false;
	      setBorder(emptyBorder);
	    }
	  }
	}
						    );
    }

  //***************************
  // HELPER METHOD TO INFORM ACTIONLISTENERS
  //***************************

  /** Inform the action listeners attached to this button
      that it has been clicked. */
  private void informListeners(){

    if(isEnabled())
    {
      // ACTION_FIRST equals ACTION_PERFORMED. The command string is null.
      ActionEvent e = new ActionEvent(this,ActionEvent.ACTION_FIRST,null);

      // Listeners run in the order added; one added twice is called twice.
      for(int i=0;i<listeners.size();i++)
      {
	ActionListener al = (ActionListener) listeners.elementAt(i);
	al.actionPerformed(e);
      }
    }
  }

  //*******************************
  // EVENT LISTENER INTERFACES
  //*******************************

  /** add an action listener */
  public void addActionListener(ActionListener al)
  {
    listeners.addElement(al);
  }
  
  /** Remove an action listener */
  public void removeActionListener(ActionListener al)
  {
    // Removes only the first occurrence of a listener added more than once.
    listeners.removeElement(al);
  }

  public void setDisabledExplanation( String disabledExplanationIn )
  {
    disabledExplanation = disabledExplanationIn;
  }




}
