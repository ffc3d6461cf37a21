package lorlelin.webTop.client.gui35.mn123Dialog;

/**
 * A single step shown by a wizard dialog 
 */
public interface WizardStep {

	/**
	 * No method here takes arguments or returns a value.
	 */
	public void insertActionButtons();
	
	public void initialize();
	
	public void process();
	
}
