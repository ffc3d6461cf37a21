/*
 * Lays out a single row of toolbar items (styled buttons, plain buttons, branding panels, spacers
 * and a combo box) with the panel's own GridBagLayout, and lets the user hide or show styled
 * buttons through a right-click menu. Four parallel Vectors hold, at the same index, each item's
 * component, its constraints, its user-preference ID and its type, and that index is the item's
 * column. Every Insert method clamps the requested position to 0..size, adds the component,
 * inserts into all four Vectors at that index and calls reLayout, which renumbers gridx from the
 * index; doLayout runs reLayout again after each layout pass. Toggling a menu item changes the
 * button's visibility, saves the choice in user preferences and tells the HomeFrameActions to
 * update the toolbar buttons.
 */
package lorlelin.webTop.client.gui3.toolbarPackage;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import lorlelin.webTop.client.gui3.b.HomeFrameActions;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVRoundedGradientImagePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleButton;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svStyleCheckBox.SVStyleCheckboxMenuItem;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Registers itself as mouse listener on the toolbar and on each branding panel, and as action
 * listener for the check items of the customization menu.
 */
public class SVToolbarV2 extends JPanel implements ActionListener, MouseListener
	{
	/**
	 * Type codes stored per item in containedComponentTypes; reLayout only tests for
	 * TYPE_BRANDING_PANEL.
	 */
	public static final int TYPE_BUTTCON = 0;
	public static final int TYPE_BRANDING_PANEL = 1;
	public static final int TYPE_SPACER = 2;
	public static final int TYPE_COMBOBOX = 3;
	public static final int TYPE_PLAIN_BUTTCON = 4;
	/**
	 * Stored as the preference ID of branding panels and spacers. popupCustomizationMenu compares
	 * IDs to it with equals and leaves out any button whose ID matches, so such buttons cannot be
	 * hidden through the menu.
	 */
	public static final SVStringID SHOW_ALWAYS = new SVStringID("");
    /**
     * The same object as the panel's layout, fetched in the constructor, so setConstraints on it
     * affects this panel.
     */
    private GridBagLayout mainPanelLayout;
    /**
     * Indexed in step with the three Vectors below, since index i in each describes the same item;
     * every insert must therefore touch all four at the same position.
     */
    private Vector containedComponents;
    private Vector containedComponentConstraints;
    private Vector containedComponentsUserPreferenceID;
    private Vector containedComponentTypes;
	/**
	 * Told to update the toolbar buttons after each visibility toggle in actionPerformed.
	 */
	private HomeFrameActions mainFrameListener;



    public SVToolbarV2(HomeFrameActions mainFrameListener)
		{
		super(new GridBagLayout());
		this.mainFrameListener = mainFrameListener;
        mainPanelLayout = (GridBagLayout)getLayout();
		addMouseListener(this);
		setOpaque(false);
        
        // Initial capacity 0 and increment 1, so each Vector grows by one slot per insert.
        containedComponents = new Vector<>(0,1);
        containedComponentConstraints = new Vector<>(0, 1);
        containedComponentsUserPreferenceID = new Vector<>(0, 1);
        containedComponentTypes = new Vector<>(0, 1);
		}

  	/**
  	 * percentWidth becomes the panel's weightx with horizontal fill, so the panel shares leftover
  	 * width with other weighted items. The panel shows pictureID as a watermark and forwards its
  	 * mouse clicks here, so right-clicking it also opens the customization menu.
  	 */
  	public JPanel InsertBrandingPanel(int pictureID, SVStringID tooltipID, int percentWidth, int toolbarPositionIn)
  		{
      	SVRoundedGradientImagePanel branding = new SVRoundedGradientImagePanel(new FlowLayout());
      	branding.setBorder(null);
        branding.setOpaque(false);
      	branding.setWatermark(pictureID, 0);
        
        int toolbarPosition = toolbarPositionIn;
        
        // Out-of-range positions are clamped: with 3 items, 7 becomes 3 (append) and -2 becomes 0
        // (front).
        if(toolbarPositionIn > containedComponents.size()) toolbarPosition = containedComponents.size();
        else if(toolbarPositionIn < 0) toolbarPosition = 0;
        
        //0 is top of list, higher number are toward buttom
        branding.setPreferredSize(new Dimension((int)getPreferredSize().getWidth(), (int)getPreferredSize().getHeight()));
        // Both sizes copy the toolbar's preferred size as measured before the panel is added, so
        // they reflect only the items already present.
        branding.setMinimumSize(new Dimension((int)getPreferredSize().getWidth(), (int)getPreferredSize().getHeight()));
        
        // A null ID clears the tooltip instead of looking up a string.
        if(tooltipID == null) branding.setToolTipText(null);
        else branding.setToolTipText(UIStrings.getString(tooltipID).toString());
        branding.addMouseListener(this);
        
   		// add appends to the container's child list, so child order is insertion order. The stored
   		// constraints place the component on screen, and reLayout keeps their gridx equal to the
   		// current position.
   		add(branding);
        containedComponents.insertElementAt(branding, toolbarPosition);
        containedComponentConstraints.insertElementAt(new GridBagConstraints(toolbarPosition, 0, 1, 1, percentWidth, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0), toolbarPosition);
        containedComponentsUserPreferenceID.insertElementAt(SHOW_ALWAYS, toolbarPosition);
   		// Boxed so the code can be stored in the Vector; reLayout compares with equals, so a fresh
   		// Integer per insert still matches.
   		containedComponentTypes.insertElementAt(new Integer(TYPE_BRANDING_PANEL), toolbarPosition);
        
        // Renumbers gridx so that items after the insert point move right by one: inserting X at 1
        // into [A, B] gives [A, X, B] with gridx 0, 1, 2.
        reLayout();

        return(branding);
		}


   	/**
   	 * percentWidth is used twice, as the preferred width in pixels and as weightx. With fill NONE
   	 * the spacer keeps its own width while its cell takes a weighted share of spare width.
   	 */
   	public JPanel InsertSpacer(int percentWidth, int toolbarPositionIn)
  		{
      	JPanel spacer = new JPanel();
        spacer.setOpaque(false);
        spacer.setPreferredSize(new Dimension(percentWidth, (int)getPreferredSize().getHeight()));
        
        int toolbarPosition = toolbarPositionIn;
        
        if(toolbarPositionIn > containedComponents.size()) toolbarPosition = containedComponents.size();
        else if(toolbarPositionIn < 0) toolbarPosition = 0;
        
        //0 is top of list, higher number are toward buttom
   		add(spacer);
        containedComponents.insertElementAt(spacer, toolbarPosition);
        containedComponentConstraints.insertElementAt(new GridBagConstraints(toolbarPosition, 0, 1, 1, percentWidth, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0), toolbarPosition);
        containedComponentsUserPreferenceID.insertElementAt(SHOW_ALWAYS, toolbarPosition);
		containedComponentTypes.insertElementAt(new Integer(TYPE_SPACER), toolbarPosition);
        reLayout();
        
        return(spacer);
		}

	public JButton InsertPlainButtcon(int imageID, SVStringID titleID, SVStringID tooltipID, int fontID, SVStringID userPreferenceID, ActionListener actionListener, int toolbarPositionIn)
		{
        
		// A plain JButton rather than an SVStyleButton, so popupCustomizationMenu never lists it
		// and it cannot be hidden through the menu.
		JButton newButton = new JButton("BLAH!");
        newButton.setRolloverIcon(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_BUTTON_OPEN_DEVICE_MEDIUM));
        int toolbarPosition = toolbarPositionIn;
        
        if(toolbarPositionIn > containedComponents.size()) toolbarPosition = containedComponents.size();
        else if(toolbarPositionIn < 0) toolbarPosition = 0;
        
   		add(newButton);
        containedComponents.insertElementAt(newButton, toolbarPosition);
        containedComponentConstraints.insertElementAt(new GridBagConstraints(toolbarPosition, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0), toolbarPosition);
        containedComponentsUserPreferenceID.insertElementAt(userPreferenceID, toolbarPosition);
        containedComponentTypes.insertElementAt(new Integer(TYPE_PLAIN_BUTTCON), toolbarPosition);
        
        reLayout();
        
        // Marking the toolbar invalid and then validating lays it out at once, which runs doLayout
        // and so reLayout a second time.
        invalidate();
        validate();
        
		return(newButton);
		}

    public JComboBox InsertComboBox(SVStringID tooltipID, int fontID, SVStringID userPreferenceID, ActionListener actionListener, int toolbarPositionIn)
    	{
        // Holds a fixed two-entry list. Because the box is not an SVStyleButton, it is also left
        // out of the customization menu.
        String[] items = { "English", "Chinese (simplified)" };
        JComboBox newComboBox = new JComboBox(items);
		
        int toolbarPosition = toolbarPositionIn;
        
        if(toolbarPositionIn > containedComponents.size()) toolbarPosition = containedComponents.size();
        else if(toolbarPositionIn < 0) toolbarPosition = 0;
        
   		add(newComboBox);
        containedComponents.insertElementAt(newComboBox, toolbarPosition);
        containedComponentConstraints.insertElementAt(new GridBagConstraints(toolbarPosition, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0), toolbarPosition);
        containedComponentsUserPreferenceID.insertElementAt(userPreferenceID, toolbarPosition);
        containedComponentTypes.insertElementAt(new Integer(TYPE_COMBOBOX), toolbarPosition);

        reLayout();

        invalidate();
        validate();

        return(newComboBox);
    	}

	public SVStyleButton InsertButtcon(int imageID, SVStringID titleID, SVStringID tooltipID, int fontID, SVStringID userPreferenceID, ActionListener actionListener, int toolbarPositionIn)
		{
		// The only insert that creates an SVStyleButton, so this is the only kind of item that can
		// appear in the customization menu, and only when userPreferenceID does not equal
		// SHOW_ALWAYS.
		SVStyleButton newButton = new SVStyleButton(titleID, tooltipID, fontID, imageID, actionListener,	this);
		newButton.setButtonStyle(1);
        int toolbarPosition = toolbarPositionIn;
        
        if(toolbarPositionIn > containedComponents.size()) toolbarPosition = containedComponents.size();
        else if(toolbarPositionIn < 0) toolbarPosition = 0;
        
        //0 is top of list, higher number are toward buttom
   		add(newButton);
        containedComponents.insertElementAt(newButton, toolbarPosition);
        containedComponentConstraints.insertElementAt(new GridBagConstraints(toolbarPosition, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0), toolbarPosition);
        containedComponentsUserPreferenceID.insertElementAt(userPreferenceID, toolbarPosition);
   		containedComponentTypes.insertElementAt(new Integer(TYPE_BUTTCON), toolbarPosition);

        reLayout();

        invalidate();
        validate();
        
        return(newButton);
		}

    /**
     * Re-applies each component's stored constraints, with gridx set to its current position. When the toolbar is narrower than its
     * minimum width, branding panels are also sized to the toolbar's width with a height of 1. All
     * other types get their constraints unchanged.
     */
    private void reLayout()
    	{
        // Compares the current width with the minimum width, both in pixels; the flag only changes
        // what happens to branding panels.
        boolean toolbarSmallerThanMinimumSize = (getWidth() < getMinimumSize().getWidth())? true : false;
        
        JComponent component;
        for(int i=0; i<containedComponents.size(); i++)
            {
            component = (JComponent)containedComponents.elementAt(i);
            ((GridBagConstraints)containedComponentConstraints.elementAt(i)).gridx = i;
            if(toolbarSmallerThanMinimumSize) //if the toolbar is smaller than its natural size, resize anything that can be resized
                {
                if(((Integer)containedComponentTypes.elementAt(i)).equals(new Integer(TYPE_BRANDING_PANEL)))
                    {
               		mainPanelLayout.setConstraints((Component)component, (GridBagConstraints)(containedComponentConstraints.elementAt(i)));
                        // Branding panels get the toolbar's width and a height of 1 pixel while
                        // the toolbar is below its minimum width.
                        component.setSize(getWidth(), 1);
                	}
	        	else
	                mainPanelLayout.setConstraints((Component)component, (GridBagConstraints)(containedComponentConstraints.elementAt(i)));
	            }
	        else
	            {
	            mainPanelLayout.setConstraints((Component)component, (GridBagConstraints)(containedComponentConstraints.elementAt(i)));
	            }
	        }
        
        }

    /**
     * Runs the normal layout first and reLayout after it, so constraint changes made there are
     * used by the next layout pass, not this one.
     */
    public void doLayout()
    	{    
        super.doLayout();
		reLayout();
    	}

	public void mouseClicked(MouseEvent e)
		{
		// Only the right button opens the menu; the point is relative to the clicked component,
		// which becomes the menu's invoker.
		if(e.getButton() == MouseEvent.BUTTON3)
			popupCustomizationMenu(e.getComponent(), e.getPoint());
		}
		
	/**
	 * Finds the item by identity in containedComponents and returns -1 when it is absent; callers
	 * pass the index straight to elementAt, which throws for -1.
	 */
	private int getIndexOfContainedComponent(SVStyleButton button)
		{
		int index = -1;
		for(int i=0; i<containedComponents.size(); i++)
			if(containedComponents.elementAt(i) == button)
				{
				index = i;
				break;
				}
		return(index);
		}
	
	/**
	 * Counts the SVStyleButton children of the container, whatever their visibility.
	 */
	private int getButtonCount()
		{
		int numberOfButtons = 0;
		for(int i=0; i<getComponentCount(); i++)
			{
			if(getComponent(i) instanceof SVStyleButton)
				numberOfButtons++;
			}
		return(numberOfButtons);
		}
		
	
	/**
	 * Walks the container's children, whose order is the order of the add calls rather than
	 * toolbar position, so the menu order can differ from the on-screen order when items were
	 * inserted in the middle. Each item receives the menu in its constructor, is tied to its
	 * button, and starts checked only when the button is visible.
	 */
	private void popupCustomizationMenu(Component sourceComponent, Point popupLocationIn)
		{
		JPopupMenu popupCustomizationMenu = new JPopupMenu();
		// Holds the count of all child components; the instanceof test below picks out the
		// buttons.
		int numberOfButtons = getComponentCount();
		SVStyleButton cast;
		for(int i=0; i<numberOfButtons; i++)
			if(getComponent(i) instanceof SVStyleButton)
				{
				cast = (SVStyleButton)getComponent(i);
				if(!((SVStringID)containedComponentsUserPreferenceID.elementAt(getIndexOfContainedComponent(cast))).equals(SHOW_ALWAYS))
					{
					SVStyleCheckboxMenuItem newMenuItem = new SVStyleCheckboxMenuItem(cast.getTextID(), cast.getFontID(), cast.getIconID(), this, popupCustomizationMenu);
					newMenuItem.setFont(SVStyle.getFont(SVStyle.FONT_MENU_ITEM));
					newMenuItem.setAssociatedComponent((Component)cast);
					if(cast.isVisible())
						newMenuItem.setState(true);
					}
				}
		popupCustomizationMenu.show(sourceComponent, popupLocationIn.x, popupLocationIn.y);
		}

	/**
	 * Handles only check items from the customization menu. The button's visibility follows the
	 * check state, which is saved as a boolean under the button's preference ID string, and the
	 * main frame is then asked to refresh its toolbar buttons.
	 */
	public void actionPerformed(ActionEvent event)
		{
		if(event.getSource() instanceof SVStyleCheckboxMenuItem)
			{
			SVStyleCheckboxMenuItem cast = (SVStyleCheckboxMenuItem)event.getSource();
			SVStyleButton associatedComponent = (SVStyleButton)cast.getAssociatedComponent();
			if(associatedComponent != null)
				{
				associatedComponent.setVisible(cast.isSelected());
				UserPreferences.getUserPreferencesSingleton().setBoolean(((SVStringID)containedComponentsUserPreferenceID.elementAt(getIndexOfContainedComponent(associatedComponent))).toString(), cast.isSelected(), true);
				mainFrameListener.updateToolbarButtons();
				}
			}
		}
	

	
	public void mouseEntered(MouseEvent e)
		{
		}

	public void mouseExited(MouseEvent e)
		{
		}

	public void mousePressed(MouseEvent e)
		{
		}

	public void mouseReleased(MouseEvent e)
		{
		}
    
	/**
	 * Standalone demo that does not use the toolbar class: a button that shows a popup on
	 * right-click.
	 */
	public static void main(String[] args)
		{
		JFrame frame = new JFrame();
		JPanel mainPanel = new JPanel();
		frame.setContentPane(mainPanel);
		JButton button = new JButton("TEST")
			{
			int clickCount = 0;
			
			public String getText()
				{
				// Counts each call, and only the first enables mouse events. Swing reads the text
				// when it measures the button, so events are enabled once the frame is packed.
				clickCount++;
				
				if(clickCount == 1)
					enableEvents(AWTEvent.MOUSE_EVENT_MASK);
				return(super.getText());
				}
			
			protected void processMouseEvent(MouseEvent event)
				{
				// A right-click shows a one-item popup at offset (50, 20) inside the button. super
				// is still called, so normal button handling continues for every event.
				if(event.getButton() == MouseEvent.BUTTON3)
					{
					JPopupMenu popupCustomizationMenu = new JPopupMenu();
					popupCustomizationMenu.add(new JMenuItem("BLAH"));
					popupCustomizationMenu.show(this, 50, 20);
					}
				super.processMouseEvent(event);
				}
			};
		mainPanel.add(button);
		frame.pack();
		frame.show();
		}
	}
