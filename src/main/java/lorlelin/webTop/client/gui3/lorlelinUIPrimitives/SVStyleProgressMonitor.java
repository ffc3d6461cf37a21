package lorlelin.webTop.client.gui3.lorlelinUIPrimitives;

import java.awt.Component;

import javax.swing.ProgressMonitor;

/**
 * The progress monitor the client's windows use: Swing's ProgressMonitor (a dialog that pops up
 * when an operation takes a while, with a note and a cancel button).
 */
public class SVStyleProgressMonitor extends ProgressMonitor
{
	public SVStyleProgressMonitor(Component parent, Object message, String note, int min, int max)
	{
		super(parent, message, note, min, max);
	}
}
