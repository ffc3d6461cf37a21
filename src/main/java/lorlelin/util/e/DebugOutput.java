/*
 * A single-method sink that Debug.out passes each non-null message string to.
 */
package lorlelin.util.e;

public interface DebugOutput {

  void out(String message_p);
}
