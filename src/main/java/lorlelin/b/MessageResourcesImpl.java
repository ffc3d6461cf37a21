package lorlelin.b;

import org.apache.struts.util.MessageResourcesFactory;
import org.apache.struts.util.PropertyMessageResources;

/**
 * The message bundles that ResourcesFactory gives Struts: property-file bundles, read as
 * Struts' PropertyMessageResources reads them.
 */
public class MessageResourcesImpl extends PropertyMessageResources {

  public MessageResourcesImpl(MessageResourcesFactory factory, String config) {
    super(factory, config);
  }
}
