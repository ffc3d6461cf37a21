package lorlelin.webTop.client.autoUpdate;

/**
 * Receiver of progress reports; l passes offset values on to a parent of this type.
 */
public interface h {
	public void notifyOfMax(int progressMax);
	public void notifyOfCurrentProgress(int currentProgress);
	public void notifyDone();
}
