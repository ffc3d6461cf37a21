/*
 * Shows a greeting label stacked above a logo image in one GridBagLayout column. Both cells get
 * the same weights, so each takes an equal share of the panel's height. The text is aligned and
 * anchored to the bottom of its cell and the image to the top of its cell, so the two meet near
 * the vertical middle.
 */
package lorlelin.webTop.client.gui3.f;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVGridBagConstraints;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStyleLabel;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class WelcomePanel
	extends JPanel
{
	/**
	 * Field initializers run after the super(new GridBagLayout()) call, so getLayout already
	 * returns that layout and the cast succeeds.
	 */
	private GridBagLayout mainPanelLayout = (GridBagLayout)this.getLayout();
	private SVStyleLabel logoText;
	private JLabel logoImage;
	
	public WelcomePanel()
	{
		super(new GridBagLayout());
		this.setBackground(SVStyle.getColor(SVStyle.COLOR_TAB_BACKGROUND_TOP));
		logoText = new SVStyleLabel(UIStrings.getString(UIStrings.STRING_HOME_VIEW_TAB_GREETINGS), SVStyle.FONT_LOGO_TEXT);
		logoText.setHorizontalAlignment(SVStyleLabel.CENTER);
		logoText.setVerticalAlignment(SVStyleLabel.BOTTOM);
		logoText.setOpaque(false);
		logoImage = new JLabel(ImageUtilities.getImageIcon(ImageUtilities.IMAGE_ICON_TEXOO_LOGO));
		logoImage.setVerticalAlignment(SwingConstants.TOP);
		logoImage.setOpaque(false);
		this.add(logoText);
		this.add(logoImage);
		// The two constraint sets differ only in their second argument and anchor, SOUTH for the
		// text and NORTH for the image.
		mainPanelLayout.setConstraints(logoText, new SVGridBagConstraints(0, 0, 1, 1, 100, 100, null, GridBagConstraints.SOUTH, GridBagConstraints.BOTH));
		mainPanelLayout.setConstraints(logoImage, new SVGridBagConstraints(0, 1, 1, 1, 100, 100, null, GridBagConstraints.NORTH, GridBagConstraints.BOTH));
	}
}
