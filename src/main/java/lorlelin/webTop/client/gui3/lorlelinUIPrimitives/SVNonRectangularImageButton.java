/*
 * Swing button drawn from four images (up, pressed, rollover, disabled), with its label painted
 * centered over them, whose clickable area follows the non-transparent pixels of the up image.
 * Images are given either as explicit ids or as a row of stanardButtonLookFaces chosen by a
 * BUTTON_* index. setImages resolves the ids through ImageUtilities and installs the icons. Every
 * constructor ends in continueConstruction, which turns off fill, focus painting and the visible
 * border so only the images and text show. A blue one-pixel focus border appears only after
 * setShowFocus(true).
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Description:
 * SVNonRectangularImageButton is a non-rectangular button.
 *
 */
public class SVNonRectangularImageButton
	extends JButton
	implements FocusListener
{
	// Attributes
	public static final int UP					= 0;
	/**
	 * Column indexes into each stanardButtonLookFaces row, in up, down, rollover, disabled order.
	 */
	public static final int DOWN				= 1;
	public static final int ROLLOVER			= 2;
	public static final int DISABLED			= 3;

	// Standard looks
	public final static int BUTTON_NON_STANDARD						= -1;
	/**
	 * Row indexes into stanardButtonLookFaces. BUTTON_NON_STANDARD (-1) has no row and marks
	 * buttons built from explicit image ids.
	 */
	public final static int BUTTON_STANDARD_GRAY_120x30 			= 0;
	public final static int BUTTON_STANDARD_GRAY_160x30 			= 1;
	public final static int BUTTON_TOOLBAR_GRAY_120x30  			= 2;
	public final static int BUTTON_MINIATURE_CLOSE  				= 3;
	public final static int BUTTON_RED_MINIATURE_CLOSE  			= 4;
	public final static int BUTTON_MINIATURE_MINIMIZE				= 5;
	public final static int BUTTON_MINIATURE_RESTORE				= 6;

	/**
	 * Row order must stay aligned with the BUTTON_* values 0 to 6, and column order with UP to
	 * DISABLED. For example, [BUTTON_MINIATURE_CLOSE][ROLLOVER] is
	 * IMAGE_BUTTON_MINIATURE_CLOSE_ROLLOVER.
	 */
	public final static int stanardButtonLookFaces[][] ={
														{
															ImageUtilities.IMAGE_BUTTON_STANDARD_GRAY_120x30_UP,
															ImageUtilities.IMAGE_BUTTON_STANDARD_GRAY_120x30_DOWN,
															ImageUtilities.IMAGE_BUTTON_STANDARD_GRAY_120x30_ROLLOVER,
															ImageUtilities.IMAGE_BUTTON_STANDARD_GRAY_120x30_DISABLED
														},

														{
															ImageUtilities.IMAGE_BUTTON_STANDARD_GRAY_160x30_UP,
															ImageUtilities.IMAGE_BUTTON_STANDARD_GRAY_160x30_DOWN,
															ImageUtilities.IMAGE_BUTTON_STANDARD_GRAY_160x30_ROLLOVER,
															ImageUtilities.IMAGE_BUTTON_STANDARD_GRAY_160x30_DISABLED
														},
														{
															ImageUtilities.IMAGE_BUTTON_TOOLBAR_GRAY_120x30_UP,
															ImageUtilities.IMAGE_BUTTON_TOOLBAR_GRAY_120x30_DOWN,
															ImageUtilities.IMAGE_BUTTON_TOOLBAR_GRAY_120x30_ROLLOVER,
															ImageUtilities.IMAGE_BUTTON_TOOLBAR_GRAY_120x30_DISABLED
														},
														{
															ImageUtilities.IMAGE_BUTTON_MINIATURE_CLOSE_UP,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_CLOSE_DOWN,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_CLOSE_ROLLOVER,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_CLOSE_DISABLED
														},

														{
															ImageUtilities.IMAGE_BUTTON_RED_MINIATURE_CLOSE_UP,
															ImageUtilities.IMAGE_BUTTON_RED_MINIATURE_CLOSE_DOWN,
															ImageUtilities.IMAGE_BUTTON_RED_MINIATURE_CLOSE_ROLLOVER,
															ImageUtilities.IMAGE_BUTTON_RED_MINIATURE_CLOSE_DISABLED
														},

														{
															ImageUtilities.IMAGE_BUTTON_MINIATURE_MINIMIZE_UP,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_MINIMIZE_DOWN,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_MINIMIZE_ROLLOVER,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_MINIMIZE_DISABLED
														},
														{
															ImageUtilities.IMAGE_BUTTON_MINIATURE_RESTORE_UP,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_RESTORE_DOWN,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_RESTORE_ROLLOVER,
															ImageUtilities.IMAGE_BUTTON_MINIATURE_RESTORE_DISABLED
														}
													};
	private int		standardButtonLook;

	private String	text;
	/**
	 * The ids are kept alongside the icons so the copy constructor can rebuild the same images
	 * through setImages.
	 */
	private int		upImageId,			downImageId,		rolloverImageId,		disabledImageId;
	private ImageIcon upImageIcon,		downImageIcon,		rolloverImageIcon,		disabledImageIcon;

	/**
	 * When false, gaining focus leaves the empty border in place.
	 */
	private boolean showFocus;


	public SVNonRectangularImageButton()
	{
		// With no icons set, contains() falls back to the rectangular bounds until setImages is
		// called.
		setIcon(null);
		text = "";

		standardButtonLook = BUTTON_NON_STANDARD;

		upImageId		= -1;
		downImageId		= -1;
		rolloverImageId	= -1;
		disabledImageId	= -1;

		upImageIcon = null;
		downImageIcon = null;
		rolloverImageIcon = null;
		disabledImageIcon = null;

		continueConstruction();
	}


	public SVNonRectangularImageButton(SVNonRectangularImageButton source)
	{
		standardButtonLook = source.standardButtonLook;
		// Copies the look, the image ids and the text. The font and listeners are not copied.
		setImages(source.upImageId, source.downImageId, source.rolloverImageId, source.disabledImageId);
		text = source.text;
		continueConstruction();
	}


	public SVNonRectangularImageButton(SVNonConstantString	string,
										int		fontID,
										int		newUpImageId,
										int		newDownImageId,
										int		newRolloverImageId,
										int		newDisabledImageId
								)
	{
		standardButtonLook = BUTTON_NON_STANDARD;
		setImages(newUpImageId,
				  newDownImageId,
				  newRolloverImageId,
				  newDisabledImageId);

		text = string.getString();
		setFont(SVStyle.getFont(fontID));
		continueConstruction();
	}


	public SVNonRectangularImageButton(SVStringID	stringID,
										int		fontID,
										int		newUpImageId,
										int		newDownImageId,
										int		newRolloverImageId,
										int		newDisabledImageId
								)
	{
		standardButtonLook = BUTTON_NON_STANDARD;
		setImages(newUpImageId,
				  newDownImageId,
				  newRolloverImageId,
				  newDisabledImageId);

		text = UIStrings.getString(stringID).getString();
		setFont(SVStyle.getFont(fontID));
		continueConstruction();
	}



	public SVNonRectangularImageButton(SVStringID	stringID,
										int		fontID,
										int		standardButtonLook
								)
	{
		// The look index picks a row of the face table. Any value outside 0 to 6, including
		// BUTTON_NON_STANDARD, throws ArrayIndexOutOfBoundsException.
		setImages(stanardButtonLookFaces[standardButtonLook][UP],
				  stanardButtonLookFaces[standardButtonLook][DOWN],
				  stanardButtonLookFaces[standardButtonLook][ROLLOVER],
				  stanardButtonLookFaces[standardButtonLook][DISABLED]);

		text = UIStrings.getString(stringID).getString();
		setFont(SVStyle.getFont(fontID));
		continueConstruction();
	}


	public SVNonRectangularImageButton(SVStringID		stringID,
										int				fontID,
										int				standardButtonLook,
										Container		parent,
										ActionListener	actionListener
								)
	{
		setImages(stanardButtonLookFaces[standardButtonLook][UP],
				  stanardButtonLookFaces[standardButtonLook][DOWN],
				  stanardButtonLookFaces[standardButtonLook][ROLLOVER],
				  stanardButtonLookFaces[standardButtonLook][DISABLED]);

		text = UIStrings.getString(stringID).getString();
		setFont(SVStyle.getFont(fontID));
		continueConstruction();

		// A null listener or parent is skipped, so the button can be built without wiring or
		// placement.
		if (actionListener != null)
			addActionListener(actionListener);

		if (parent != null)
			parent.add(this);
	}


	// Overrides
	public void paintComponent(Graphics g)
	{
		// super paints the icon for the current state first, and the text is then drawn over it.
		// The text is gray when the button is disabled; otherwise it uses whatever color g already
		// holds.
		super.paintComponent(g);

		Font buttonFont = getFont();
		if(buttonFont != null)
		{
			g.setFont(getFont());
		}

        if (!isEnabled()) g.setColor(Color.gray);


		// Draw text
		int stringWidth = g.getFontMetrics().stringWidth(text);
		int stringHeight = g.getFontMetrics().getHeight();
		int stringBaseline = g.getFontMetrics().getDescent();

		// Get size of button
		int buttonWidth = getWidth();
		int buttonHeight = getHeight();

		// Determine lower left position of string to be placed inside button
		int textLeftBound = (int)((float)buttonWidth / 2.0 - (float)stringWidth / 2.0);
		// Example: a 120 by 30 button with text 40 wide, 16 high and descent 4 gives left 60 - 20
		// = 40 and bottom 15 + 8 = 23. The baseline at 23 - 4 = 19 centers the text box
		// vertically.
		int textBottomBound = (int)((float)buttonHeight / 2.0 + (float)stringHeight / 2.0);

		// Finally paint text
		g.drawString(text, textLeftBound, textBottomBound-stringBaseline);
	}


	 public boolean contains(int x, int y)
	 {
		 // Without an up image, the hit test is the plain rectangle. With one, only points over
		 // pixels of nonzero alpha count, so clicks on transparent corners miss the button.
		 if (upImageIcon != null)
		 {
			 boolean overADrawnPartOfTheButton = false;
			 // Only points with x and y above zero and below the icon's width and height are
			 // sampled. All other points return false, even when they lie inside the component.
			 Image image = upImageIcon.getImage();

			 // If check is inside of the image bounding box, make sure check is inside non transparent part of image
			 if (0 < x && 0 < y && x < upImageIcon.getIconWidth() && y < upImageIcon.getIconHeight())
			 {
				 // Get all pixels of non rectangular button image in array
				 BufferedImage bufferedImage = new BufferedImage(upImageIcon.getIconWidth(), upImageIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				 // The image is redrawn into a fresh ARGB buffer on every call so its alpha can be
				 // read at (x, y). The cost grows with image size, and Swing may call contains()
				 // on each mouse event.
				 bufferedImage.getGraphics().drawImage(image, 0, 0, this);
				 int pixel = bufferedImage.getRGB(x, y);

				 // Get the alpha value of that pixel
				 int alpha = bufferedImage.getColorModel().getAlpha(pixel);

				 // If the alpha value is non zero, we are inside of a non-transparent part of the button image!
				 if (alpha != 0)
					 overADrawnPartOfTheButton = true;
			 }

			return overADrawnPartOfTheButton;
		}
		else return super.contains(x, y);
	 }




	// Methods
	public void setImages(int newUpImageId,
						   int newDownImageId,
						   int newRolloverImageId,
						   int newDisabledImageId
						   )
	{
		upImageId 		= newUpImageId;
		downImageId 	= newDownImageId;
		rolloverImageId = newRolloverImageId;
		disabledImageId = newDisabledImageId;

		// These icons replace the JButton's icons, and the up icon also defines the clickable
		// shape used by contains().
		upImageIcon 	  = ImageUtilities.getImageIcon(upImageId);
		downImageIcon 	  = ImageUtilities.getImageIcon(downImageId);
		rolloverImageIcon = ImageUtilities.getImageIcon(rolloverImageId);
		disabledImageIcon = ImageUtilities.getImageIcon(disabledImageId);

		setIcon(upImageIcon);
		setPressedIcon(downImageIcon);
		setRolloverIcon(rolloverImageIcon);
		setDisabledIcon(disabledImageIcon);
	}



	private void continueConstruction()
	{
		addFocusListener(this);

		setShowFocus(false);

		// The one-pixel empty border has the same insets as the blue focus border, so gaining or
		// losing focus does not shift the content.
		setBorder(BorderFactory.createEmptyBorder (1,1,1,1));

		// With content fill and focus painting off, only the images and the text from
		// paintComponent are visible.
		setContentAreaFilled(false);

		setFocusPainted(false);

	}


	public void setShowFocus(boolean newShowFocusState)
	{
		showFocus = newShowFocusState;
	}


	public void focusGained(FocusEvent e)
	{
		// If tracking focus, show border
		if(showFocus == true)
			setBorder(BorderFactory.createLineBorder(Color.blue, 1));
	}


	public void focusLost(FocusEvent e)
	{
		// Reset on every focus loss, whether or not a focus border was shown.
		setBorder(BorderFactory.createEmptyBorder (1,1,1,1));

	}



	public ImageIcon getUpImageIcon ()
	{
		// Returns null for a button built with the default constructor until setImages is called.
		return upImageIcon;
	}
}
