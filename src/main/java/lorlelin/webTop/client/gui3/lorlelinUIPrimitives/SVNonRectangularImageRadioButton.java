package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/** 
 * A button controlled by images that has transparency.
 * Called "non rectangular" since only parts of the button fill the bounding
 * rectangle.
 * The button has label text; a focus border is drawn only if showFocus is
 * set and the button has focus.
 * 
 */
public class SVNonRectangularImageRadioButton extends JRadioButton implements FocusListener
{
	public static final int UP = 0;
	public static final int DOWN = 1;
	public static final int ROLLOVER = 2;
	public static final int DISABLED = 3;
	public static final int SELECTED = 4;
	
	public static final int BUTTON_NON_STANDARD = -1;
	public static final int BUTTON_RADIO_DEVICES = 0;
	public static final int BUTTON_RADIO_PEOPLE = 1;
	
	/**
	 * Rows are indexed by BUTTON_RADIO_DEVICES and BUTTON_RADIO_PEOPLE, and columns by UP through
	 * SELECTED. The column order must match the parameter order of setImages.
	 */
	public static final int[][] stanardButtonLookFaces =
	{
		{
			ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_UP,
			ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_DOWN,
			ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_ROLLOVER,
			ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_DISABLED,
			ImageUtilities.IMAGE_BUTTON_RADIO_DEVICES_SELECTED
		},
		{
			ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_UP,
			ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_DOWN,
			ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_ROLLOVER,
			ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_DISABLED,
			ImageUtilities.IMAGE_BUTTON_RADIO_PEOPLE_SELECTED
		}
	};

	private int standardButtonLook;
		
	private String text;

	private int upImageId;
	private int downImageId;
	private int rolloverImageId;
	private int disabledImageId;
	private int selectedImageId;
	
	private ImageIcon upImageIcon;
	private ImageIcon downImageIcon;
	private ImageIcon rolloverImageIcon;
	private ImageIcon disabledImageIcon;
	private ImageIcon selectedImageIcon;
	
	private boolean showFocus;
		
	/**
	 * Preferred constructor allowing labeled and non rectangular button
	 * See continueConstruction() method description for default values.
	 */
	public SVNonRectangularImageRadioButton()
	{
		super();
		
		setIcon(null);
		// With empty text and no icon, continueConstruction gives a preferred width of 0.
		text = "" ;
		standardButtonLook = BUTTON_NON_STANDARD;
		upImageId = -1;
		downImageId = -1;
		rolloverImageId = -1;
		disabledImageId = -1;
		selectedImageId = -1;
		upImageIcon = null;
		downImageIcon = null;
		rolloverImageIcon = null;
		disabledImageIcon = null;
		selectedImageIcon = null;
		
		continueConstruction();
	}
	
	/**
	 * Copy constructor.
	 */
	public SVNonRectangularImageRadioButton(
		SVNonRectangularImageRadioButton source)
	{		
		// The images are set from the source's ids rather than taken from its icon fields.
		this.standardButtonLook = source.standardButtonLook;
		
		setImages(
			source.upImageId,
			source.downImageId,
			source.rolloverImageId,
			source.disabledImageId,
			source.selectedImageId);
	
		this.text = source.text ;
		
		continueConstruction();
	}

	/**
	 * Preferred constructor for transparent buttons with label.
	 * @param string The label text.
	 * @param fontID The font of the button label.
	 * @param newUpImageId The up image resource ID
	 * @param newDownImageId The down image resource ID.
	 * @param newRolloverImageId The rollover image resource ID.
	 * @param newDisabledImageId The disabled image resource ID.
	 * @param newSelectedImageId The selected image resource ID.
	 */
	public SVNonRectangularImageRadioButton(
		String string,
		int fontID, 
		int newUpImageId,
		int newDownImageId,
		int newRolloverImageId,
		int newDisabledImageId,
		int newSelectedImageId)
	{	
		standardButtonLook = BUTTON_NON_STANDARD;
		
		setImages(
			newUpImageId, 
			newDownImageId, 
			newRolloverImageId, 
			newDisabledImageId, 
			newSelectedImageId);
		
		text = string ;
		// The font is set before continueConstruction so the preferred width is measured with it.
		setFont(SVStyle.getFont(fontID));
		continueConstruction();
	}
	
	/**
	 * Preferred constructor for transparent buttons with label.
	 * @param stringID The string ID used to lookup the label.
	 * @param fontID The font of the button label.
	 * @param newUpImageId The up image resource ID
	 * @param newDownImageId The down image resource ID.
	 * @param newRolloverImageId The rollover image resource ID.
	 * @param newDisabledImageId The disabled image resource ID.
	 * @param newSelectedImageId The selected image resource ID.
	 */
	public SVNonRectangularImageRadioButton(
				SVStringID stringID,
				int fontID, 
				int newUpImageId,
				int newDownImageId,
				int newRolloverImageId,
				int newDisabledImageId,
				int newSelectedImageId)
	{	
		standardButtonLook = BUTTON_NON_STANDARD;
		
		setImages(
			newUpImageId, 
			newDownImageId, 
			newRolloverImageId, 
			newDisabledImageId, 
			newSelectedImageId);
		
		text = UIStrings.getString(stringID).getString();
		setFont(SVStyle.getFont(fontID));
		continueConstruction();
	}
	
	/**
	 * Preferred constructor for standard non transparent buttons with label.
	 * @param stringID The string ID used to lookup the label.
	 * @param fontID The font of the button label.
	 * @param standardButtonLook The look of the button.
	 */
	public SVNonRectangularImageRadioButton(
		SVStringID stringID,
		int fontID,
		int standardButtonLook)
	{				
		// standardButtonLook selects a row, so only 0 or 1 are valid. BUTTON_NON_STANDARD (-1) or
		// any other value throws ArrayIndexOutOfBoundsException here.
		setImages(
			stanardButtonLookFaces[standardButtonLook][0],
			stanardButtonLookFaces[standardButtonLook][1],
			stanardButtonLookFaces[standardButtonLook][2],
			stanardButtonLookFaces[standardButtonLook][3],
			stanardButtonLookFaces[standardButtonLook][4]);
		
		text = UIStrings.getString(stringID).getString();
		setFont(SVStyle.getFont(fontID));
		
		continueConstruction();
	}
	
	/**
	 * Preferred constructor for standard non transparent buttons with label.
	 * @param stringID The string ID used to lookup the label.
	 * @param fontID The font of the button label.
	 * @param standardButtonLook The look of the button.
	 * @param parent The Container in which to add the button.
	 * @param actionListener The listener to add if a button is created
	 */
	public SVNonRectangularImageRadioButton(
		SVStringID stringID,
		int fontID,
		int standardButtonLook,
		Container parent,
		ActionListener actionListener)
	{				
		setImages(
			stanardButtonLookFaces[standardButtonLook][0],
			stanardButtonLookFaces[standardButtonLook][1],
			stanardButtonLookFaces[standardButtonLook][2],
			stanardButtonLookFaces[standardButtonLook][3],
			stanardButtonLookFaces[standardButtonLook][4]);
		
		text = UIStrings.getString(stringID).getString();
		setFont(SVStyle.getFont(fontID));
		
		// Listener and parent are attached only after the button is fully configured.
		continueConstruction();
		
		if(actionListener != null)
		{
			addActionListener(actionListener);
		}
		
		if(parent != null)
		{
			parent.add(this);
		}
	}

	/**
	 * Paints the label text to the right of the up icon, vertically
	 * centered, in gray when the button is disabled.
	 */
	public void paintComponent(Graphics g)
	{			
		super.paintComponent(g);

		Font buttonFont = getFont();
		if(buttonFont != null)
		{
			g.setFont(getFont());
		}
		
		if(!isEnabled())
		{
			g.setColor(Color.gray);
		}
				
		int stringHeight = g.getFontMetrics().getHeight();
		int stringBaseline = g.getFontMetrics().getDescent();
		int buttonHeight = getHeight();
		
		int iconWidth = getUpImageIcon() != null ? getUpImageIcon().getIconWidth() : 0;
		
		// The text starts right at the icon's edge with no gap. Without an up icon it starts at x
		// = 0.
		int textLeftBound = iconWidth;
		int textBottomBound =
			(int)(((float)buttonHeight / 2.0) + ((float)stringHeight / 2.0));
				
		// drawString takes the baseline, so the descent is subtracted from the bottom. For
		// example, height 20, font height 14 and descent 3 give a bottom of 17 and a baseline of
		// 14.
		g.drawString(text, textLeftBound, textBottomBound - stringBaseline);
	}
	
	/**
	 * Overridden for non rectangular image icons.
	 * Must return true if the pixel in the bounding rectangle actually
	 * contains an image icon and is not part of the transparent space
	 * around the image icon.
	 */
	public boolean contains(int x, int y)
	{
		if(upImageIcon != null)
		{
			boolean overADrawnPartOfTheButton = false;
			
			Image image = upImageIcon.getImage();
	
			// Only points inside the up icon count. Points over the label text to the right of the
			// icon return false, so clicking the text does not press the button.
			if(x > 0 && y > 0
				&& x < upImageIcon.getIconWidth()
				&& y < upImageIcon.getIconHeight())
			{
				// The icon is drawn into a TYPE_INT_ARGB buffer so that an alpha value can be read
				// whatever the source image type is. This happens on every call, so each hit test
				// allocates a full icon-sized image.
				BufferedImage bufferedImage =
					new BufferedImage(
						upImageIcon.getIconWidth(),
						upImageIcon.getIconHeight(),
						BufferedImage.TYPE_INT_ARGB);
				
				bufferedImage.getGraphics().drawImage(image, 0, 0, this);
				
				int pixel = bufferedImage.getRGB(x, y);
				int alpha = bufferedImage.getColorModel().getAlpha(pixel);
	
				// Any non-zero alpha counts as a hit, so only fully transparent pixels let events
				// pass through to what lies behind.
				if(alpha != 0)
				{
					overADrawnPartOfTheButton = true;
				}
			}	
			return overADrawnPartOfTheButton;		
		}
		else
		{
			// Without an up icon, the whole bounding rectangle is hit-testable.
			return super.contains(x, y);
		}
	}

	/**
	 * Set the images that the button displays in its different states.
	 * @param newUpImageId The up image resource ID
	 * @param newDownImageId The down image resource ID.
	 * @param newRolloverImageId The rollover image resource ID.
	 * @param newDisabledImageId The disabled image resource ID.
	 * @param newSelectedImageId The selected image resource ID.
	 */
	public void setImages(
		int newUpImageId,
		int newDownImageId,
		int newRolloverImageId,
		int newDisabledImageId,
		int newSelectedImageId)
	{
		upImageId = newUpImageId;
		downImageId = newDownImageId;
		rolloverImageId = newRolloverImageId;
		disabledImageId = newDisabledImageId;
		selectedImageId = newSelectedImageId;
	
		// The icon fields mirror the Swing icons; contains and paintComponent read upImageIcon.
		upImageIcon = ImageUtilities.getImageIcon(upImageId);
		downImageIcon = ImageUtilities.getImageIcon(downImageId);
		rolloverImageIcon = ImageUtilities.getImageIcon(rolloverImageId);
		disabledImageIcon = ImageUtilities.getImageIcon(disabledImageId);
		selectedImageIcon = ImageUtilities.getImageIcon(selectedImageId);
	
		setIcon(upImageIcon);
		setPressedIcon(downImageIcon);
		setRolloverIcon(rolloverImageIcon);
		setDisabledIcon(disabledImageIcon);
		setSelectedIcon(selectedImageIcon);
	}
	
	/**
	 * Finish the construction of the button.
	 * Called by all constructors.
	 * Default configuration values:
	 * Focus listener is added, which sets an empty border (1, 1, 1, 1) when
	 * losing focus and a blue line border when gaining focus if showFocus
	 * is set. showFocus is off by default.
	 */
	private void continueConstruction()
	{	
		// The preferred width is text width plus icon width, e.g. 60 + 24 = 84. The height keeps
		// Swing's computed preferred height. This is computed once, so text, font and images must
		// be set before this call.
		int stringWidth = getFontMetrics(getFont()).stringWidth(text);
		int iconWidth = getUpImageIcon() != null ? getUpImageIcon().getIconWidth() : 0;
		
		setPreferredSize(
			new Dimension(
				stringWidth + iconWidth,
				(int)getPreferredSize().getHeight()));
		
		addFocusListener(this);

		// showFocus only affects later focus gains. Call setShowFocus(true) after construction to
		// enable the border.
		setShowFocus(false);

		// The empty border is 1 pixel, the same as the focus line border, so toggling focus does
		// not shift the contents.
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		
		// The content area is left unfilled so the transparent parts of the icons show the parent
		// behind them.
		setContentAreaFilled(false);
		// Swing's own focus painting is off; focusGained draws a border instead.
		setFocusPainted(false);
	}

	public void setShowFocus(boolean newShowFocusState) 
	{
		showFocus = newShowFocusState;
	}
	
	//FocusListener
	public void focusGained(FocusEvent e)
	{
		if(showFocus)
		{
			setBorder(
				BorderFactory.createLineBorder(
					Color.blue, 1));
		}
	}
	
	//FocusListener
	public void focusLost(FocusEvent e)
	{
		// The border is reset even when showFocus is off, which leaves the border unchanged in
		// that case.
		setBorder(
			BorderFactory.createEmptyBorder(1, 1, 1, 1));
	}

	public ImageIcon getUpImageIcon()
	{
		return upImageIcon;
	}
}
