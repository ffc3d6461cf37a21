package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

/**
 * Panel that paints its own background: a rounded rectangle (radius 0 gives square corners),
 * filled with the background colour or with a gradient between two compass points, with an
 * optional watermark image placed at a compass point or, for any other position, tiled.
 */
public class SVRoundedGradientImagePanel extends JPanel
{
	private int radius;
	private boolean hasGradient = false;
	private int gradientFrom;
	private Color gradientFromColor;
	private int gradientTo;
	private Color gradientToColor;
	private Image watermark;
	private int watermarkPosition;
	private Color borderColor;
	private int borderWidth;

	public SVRoundedGradientImagePanel(LayoutManager layout)
	{
		this(layout, 0);
	}

	public SVRoundedGradientImagePanel(LayoutManager layout, int radiusIn)
	{
		super(layout);
		radius = radiusIn;
		setOpaque(false);
	}

	/** Gradient from one compass point (SwingConstants) to another, in colours */
	public void setGradient(int from, Color fromColor, int to, Color toColor)
	{
		gradientFrom = from;
		gradientFromColor = fromColor;
		gradientTo = to;
		gradientToColor = toColor;
		hasGradient = true;
		repaint();
	}

	/** Gradient from one compass point to another, in SVStyle colour ids */
	public void setGradient(int from, int fromColorID, int to, int toColorID)
	{
		setGradient(from, SVStyle.getColor(fromColorID), to, SVStyle.getColor(toColorID));
	}

	/** Watermark image by id, at a compass point (SwingConstants); any other position tiles it */
	public void setWatermark(int imageID, int position)
	{
		ImageIcon icon = ImageUtilities.getImageIcon(imageID);
		watermark = (icon == null) ? null : icon.getImage();
		watermarkPosition = position;
		repaint();
	}

	public void setBorder(Color color, int width)
	{
		borderColor = color;
		borderWidth = width;
		repaint();
	}

	public void setRadius(int radiusIn)
	{
		radius = radiusIn;
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		drawBackground(g);
		super.paintComponent(g);
	}

	/** Paints the background into g, which the caller has clipped to the area it needs */
	public void drawBackground(Graphics g, Shape area)
	{
		drawBackground(g);
	}

	/** Paints the rounded background, the gradient or colour, the watermark and the border */
	public void drawBackground(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			RoundRectangle2D shape = new RoundRectangle2D.Float(0, 0, w, h, radius, radius);
			if (hasGradient)
			{
				int[] p1 = point(gradientFrom, w, h);
				int[] p2 = point(gradientTo, w, h);
				g2.setPaint(new GradientPaint(p1[0], p1[1], gradientFromColor, p2[0], p2[1], gradientToColor));
			}
			else
			{
				g2.setColor(getBackground());
			}
			g2.fill(shape);
			if (watermark != null)
			{
				g2.clip(shape);
				int iw = watermark.getWidth(this);
				int ih = watermark.getHeight(this);
				if (iw > 0 && ih > 0)
				{
					if (watermarkPosition >= SwingConstants.CENTER && watermarkPosition <= SwingConstants.NORTH_WEST)
					{
						int[] p = point(watermarkPosition, w - iw, h - ih);
						g2.drawImage(watermark, p[0], p[1], this);
					}
					else
					{
						for (int y = 0; y < h; y += ih)
							for (int x = 0; x < w; x += iw)
								g2.drawImage(watermark, x, y, this);
					}
				}
			}
			if (borderColor != null && borderWidth > 0)
			{
				g2.setClip(null);
				g2.setColor(borderColor);
				g2.setStroke(new BasicStroke(borderWidth));
				g2.draw(new RoundRectangle2D.Float(borderWidth / 2f, borderWidth / 2f,
						w - borderWidth, h - borderWidth, radius, radius));
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	/** The point of a w x h area that a SwingConstants compass value names */
	private static int[] point(int position, int w, int h)
	{
		switch (position)
		{
			case SwingConstants.NORTH:      return new int[] {w / 2, 0};
			case SwingConstants.NORTH_EAST: return new int[] {w, 0};
			case SwingConstants.EAST:       return new int[] {w, h / 2};
			case SwingConstants.SOUTH_EAST: return new int[] {w, h};
			case SwingConstants.SOUTH:      return new int[] {w / 2, h};
			case SwingConstants.SOUTH_WEST: return new int[] {0, h};
			case SwingConstants.WEST:       return new int[] {0, h / 2};
			case SwingConstants.NORTH_WEST: return new int[] {0, 0};
			default:                        return new int[] {w / 2, h / 2};
		}
	}
}
