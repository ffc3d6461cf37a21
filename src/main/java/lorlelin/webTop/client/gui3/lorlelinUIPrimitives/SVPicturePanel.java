package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.LayoutManager;

/**
 * Panel showing one picture, by image id, at a SwingConstants position behind its contents.
 */
public class SVPicturePanel extends SVRoundedGradientImagePanel
{
	public SVPicturePanel(LayoutManager layout, int pictureID, int position)
	{
		super(layout);
		setWatermark(pictureID, position);
	}
}
