/*
 * Swing list whose three constructors each hand the data to JList and then install an
 * SVListRenderer, so SVListRow items are drawn with state-specific text and icons.
 */
package lorlelin.webTop.client.gui3.lorlelinUIPrimitives.svJLabelList;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

public class SVList extends JList
{
	public SVList(ListModel dataModel)
	{
		super(dataModel);
		defaultLorlelinInitialize();
	}

	public SVList(Object[] listData)
	{
		super(listData);
		defaultLorlelinInitialize();
	}

	public SVList(Vector listData)
	{
		super(listData);
		defaultLorlelinInitialize();
	}

	private void defaultLorlelinInitialize()
	{
		setCellRenderer(new SVListRenderer());
	}
}
