/*
 * Contract for one unit of work that ActionTimer's threads time repeatedly.
 */
package lorlelin.util.testing;

public interface ActionTest {
	public void doActionTest();
}
