package lorlelin.webTop.client.gui3.registrationWizard;

import javax.swing.JComboBox;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 *  A JComboBox specialized for application styles.
 */
public class StyledComboBox extends JComboBox
{
    
    /**
     *  Constructs the StyledComboBox using the given items in the list and the given fontID reference. <br>  
     *
     *@param  itemsIn   An array representing the choices available in the combo box
     *		(drop down list).
     *@param  fontIDIn  An integer reference to the SVStyle font object. The SVStyle
     *      font determines the initial font of this component.
     *@see lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle
     */
    public StyledComboBox( Object[] itemsIn, int fontIDIn )
    {
        super( itemsIn );
        // The font is looked up from SVStyle once, when the box is built.
        setFont( SVStyle.getFont( fontIDIn ) );
        // The box is not opaque, so the background of the containing panel shows behind it.
        setOpaque( false );  
    } 
    
}
