package lorlelin.webTop.client.autoUpdate;

/**
 * Receiver of progress reports; SubProgressListener passes offset values on to a parent of this type.
 */
public interface ProgressListener {
	public void notifyOfMax(int progressMax);
	public void notifyOfCurrentProgress(int currentProgress);
	public void notifyDone();
}
