package lorlelin.b;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.PropertyMessageResourcesFactory;

/** Subclass of the standard MessageResourcesFactory from Struts. Just overrides the createResources method
 * to use our MessageResourcesImpl class.
 */
public class ResourcesFactory extends PropertyMessageResourcesFactory {
  /**
   * Every message bundle Struts builds through this factory is a MessageResourcesImpl made from
   * the given config.
   */
  public MessageResources createResources(String config) {
    return new MessageResourcesImpl(this, config);
  }
}
