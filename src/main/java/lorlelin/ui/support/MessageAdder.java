/*
 * Callback that adds its messages when invoked with no arguments.
 */
package lorlelin.ui.support;

public interface MessageAdder {
	public void addMessages();
}
