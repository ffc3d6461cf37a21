/*
 * Forwards a sub-task's progress to a parent listener shifted by a fixed offset, so its counts
 * continue from where the parent already stands; maximum and done reports stay local.
 */
package lorlelin.webTop.client.autoUpdate;

public class SubProgressListener implements ProgressListener{
	int parentProgress;
	ProgressListener parent;
	int progress = 0;
	
	public SubProgressListener(ProgressListener parent){
		this.parent = parent;
	}
	
	public void setParentProgress(int parentProgress){
		this.parentProgress = parentProgress;
		progress = parentProgress;
	}

	public void notifyOfMax(int progressMax) {
		// don't propagate this up
	}

	public void notifyOfCurrentProgress(int currentProgress) {
		// An offset of 40 plus sub-progress 15 sends 55 upward; with a null parent the sum is only
		// kept for getProgress.
		progress = parentProgress + currentProgress;
		if(parent != null){
			parent.notifyOfCurrentProgress(progress);
		}
	}
	
	public void notifyDone() {
		// don't propagate this up
	}
	
	public int getProgress(){
		return progress;
	}

}
