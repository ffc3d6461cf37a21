package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;

/** 
 * A label whose icon has transparency.
 * Called "non rectangular" since only parts of the label fill the bounding
 * rectangle.
 * 
 */
public class SVNonRectangularLabel extends JLabel
{
	private ImageIcon icon;
	
	/**
	 * Creates a label without an icon.
	 */
	public SVNonRectangularLabel()
	{
		super();
		icon = null;
	}
	
	/**
	 * Creates a label showing the icon of an image resource.
	 * @param iconID The image resource to use for the icon.
	 */
	public SVNonRectangularLabel(int iconID)
	{
		// The field is kept alongside setIcon because contains reads it.
		icon = ImageUtilities.getImageIcon(iconID);
		setIcon(icon);
	}
	
	/**
	 * Creates a label showing the given icon.
	 * @param newIcon The icon used for the label.
	 */
	public SVNonRectangularLabel(ImageIcon newIcon)
	{
		icon = newIcon;
		setIcon(icon);
	}
	
	/**
	 * Overridden for non rectangular image icons.
	 * Must return true if the pixel in the bounding rectangle actually
	 * contains an image icon and is not part of the transparent space
	 * around the image icon.
	 */
	public boolean contains(int x, int y)
	{
		if(icon != null)
		{
			boolean overADrawnPartOfTheButton = false;
			
			Image image = icon.getImage();
	
			// Only points inside the icon bounds can hit. The icon is drawn into an ARGB buffer so
			// its alpha can be read.
			if(x > 0 && y > 0
				&& x < icon.getIconWidth()
				&& y < icon.getIconHeight())
			{
				BufferedImage bufferedImage =
					new BufferedImage(
						icon.getIconWidth(),
						icon.getIconHeight(),
						BufferedImage.TYPE_INT_ARGB);
				
				bufferedImage.getGraphics().drawImage(image, 0, 0, this);
				
				int pixel = bufferedImage.getRGB(x, y);
				int alpha = bufferedImage.getColorModel().getAlpha(pixel);
	
				// Any non-zero alpha counts as a hit; fully transparent pixels pass events
				// through.
				if(alpha != 0)
				{
					overADrawnPartOfTheButton = true;
				}
			}	
			return overADrawnPartOfTheButton;		
		}
		else
		{
			// With no icon, including after the no-argument constructor, the label behaves as a
			// plain rectangle.
			return super.contains(x, y);
		}
	}
}
