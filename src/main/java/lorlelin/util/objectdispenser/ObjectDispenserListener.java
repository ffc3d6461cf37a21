package lorlelin.util.objectdispenser;

/**
 * An ObjectDispenserListener can be registered with an ObjectDispenser.
 */

public interface ObjectDispenserListener {
  /**
   * Called once per dispensed object on the dispenser's thread. A slow implementation delays every
   * later object.
   */
  public abstract void getObject(Object object);
}
