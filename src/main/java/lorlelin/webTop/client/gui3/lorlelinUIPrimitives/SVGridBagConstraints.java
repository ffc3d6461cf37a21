/*
 * Builds GridBagConstraints from positional arguments, where DEFAULT (or null for insets) leaves
 * the field at the value GridBagConstraints gives it. The constructors differ only in how many
 * fields they accept. The two- and three-argument forms assign without checking for DEFAULT.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class SVGridBagConstraints extends GridBagConstraints
{
	/**
	 * The sentinel equals Integer.MIN_VALUE + 1, so it cannot be confused with real grid
	 * positions, sizes or GridBagConstraints constants. Any field passed as DEFAULT is not
	 * assigned.
	 */
	public static final int DEFAULT=-Integer.MAX_VALUE;

	public SVGridBagConstraints(int x, int y)
	{
		// No DEFAULT check here, so passing DEFAULT stores it as the grid position.
		gridx=x; gridy=y;
	}
	
	public SVGridBagConstraints(int x, int y, int anchor)
	{
		gridx=x; gridy=y;
		this.anchor=anchor;
	}
	
	public SVGridBagConstraints(int x, int y, int width, int height)
	{
		if(x!=DEFAULT)							gridx=x;
		if(y!=DEFAULT)							gridy=y;
		if(width!=DEFAULT)						gridwidth=width;
		if(height!=DEFAULT)						gridheight=height;
	}

	public SVGridBagConstraints(int x, int y, int width, int height, Insets insets, int anchor)
	{
		if(x!=DEFAULT)							gridx=x;
		if(y!=DEFAULT)							gridy=y;
		if(width!=DEFAULT)						gridwidth=width;
		if(height!=DEFAULT)						gridheight=height;
		if(insets!=null)						this.insets=insets;
		if(anchor!=DEFAULT)						this.anchor=anchor;
	}
	
	public SVGridBagConstraints(int x, int y, int width, int height, int weight_x, int weight_y, Insets insets, int anchor, int fill)
	{
		if(x!=DEFAULT)							gridx=x;
		if(y!=DEFAULT)							gridy=y;
		if(width!=DEFAULT)						gridwidth=width;
		if(height!=DEFAULT)						gridheight=height;
		// The weights arrive as int and widen to double, so fractional weights cannot be given: 1
		// becomes 1.0.
		if(weight_x!=DEFAULT)					weightx=weight_x;
		if(weight_y!=DEFAULT)					weighty=weight_y;
		if(insets!=null)						this.insets=insets;
		if(anchor!=DEFAULT)						this.anchor=anchor;
		if(fill!=DEFAULT)						this.fill=fill;
	}

	public SVGridBagConstraints(int x, int y, int width, int height, int weight_x, int weight_y, int padding_x, int padding_y, Insets insets, int anchor, int fill)
	{
		if(x!=DEFAULT)							gridx=x;
		if(y!=DEFAULT)							gridy=y;
		if(width!=DEFAULT)						gridwidth=width;
		if(height!=DEFAULT)						gridheight=height;
		if(weight_x!=DEFAULT)					weightx=weight_x;
		if(weight_y!=DEFAULT)					weighty=weight_y;
		// These set the internal padding ipadx and ipady, which GridBagLayout adds to the
		// component's minimum size. They are not the outer insets.
		if(padding_x!=DEFAULT)					ipadx=padding_x;
		if(padding_y!=DEFAULT)					ipady=padding_y;
		if(insets!=null)						this.insets=insets;
		if(anchor!=DEFAULT)						this.anchor=anchor;
		if(fill!=DEFAULT)						this.fill=fill;
	}
}
