/*
 * Loads resource bundles by base name and caches each one in a shared table. Values are read from
 * them with fallbacks instead of exceptions: a missing string becomes a placeholder text, and a
 * missing or non-numeric integer becomes 0. getProperties copies a bundle's keys into a Properties
 * object. getResourceURL looks a path up through this class's loader, then the system loader, and
 * returns null if neither finds it.
 */
package lorlelin.communication.util;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This is a simple resource utilities class that wraps
 * {@link ResourceBundle} to provide caching and additional
 * functionality.
 * 
 */
public class ResourceUtilities
{
  ////////////////////
  // Class Fields
  ////////////////////
  /**
   * Error message for resources which cannot be found.
   */
  private final static String RESOURCENOTFOUND =
    "[RESOURCE NOT FOUND]";

  /**
   * Global map of resources bundles that have already been loaded.
   */
  public static Hashtable
    resourcesMap = new Hashtable();

  private static Class resourceUtilitiesClass;

  ////////////////////
  // Class methods
  ////////////////////
  /**
   * Get a resource bundle which can be used for most common
   * applications.
   */
  public static ResourceBundle
    getResourceBundle(String baseName)
  {
    ResourceBundle resources;
    // The bundle is loaded for the default locale on the first request; later calls return that
    // cached bundle even if the default locale has since changed.
    if (resourcesMap.containsKey(baseName) == true)
    {
      resources = (ResourceBundle)resourcesMap.get(baseName);
    }
    else
    {
      resources = ResourceBundle.getBundle(baseName);
      resourcesMap.put(baseName, resources);
    }

    return resources;
  }

  /**
   * Get a resource contained in a resource bundle.
   */
  public static String getResourceString(String baseName, String key)
  {
    String resourceStr;
    // Loaded outside the try, so a missing bundle still throws MissingResourceException to the
    // caller.
    ResourceBundle resources = getResourceBundle(baseName);
    try
    {
      resourceStr = resources.getString(key);
    }
    catch (RuntimeException e)
    {
      resourceStr = RESOURCENOTFOUND;
    }

    return resourceStr;
  }

  /**
   * Get a resource, converting it to an integer.
   */
  public static int
    getResourceInt(String baseName, String key)
  {
    int resourceInt;
    ResourceBundle resources =
      getResourceBundle(baseName);
    try
    {
      resourceInt =
        Integer.parseInt(resources.getString(key));
    }

    catch (Exception e)
    {
      // A stored value of 0 and a missing key give the same result.
      resourceInt = 0;
    }

    return resourceInt;
  }

  public static Properties getProperties(String baseName)
  {
    Properties properties = new Properties();
    ResourceBundle resources = getResourceBundle(baseName);
    if (resources != null)
    {
      // getKeys also yields keys inherited from parent bundles, so those are copied too.
      Enumeration keys = resources.getKeys();
      while (keys.hasMoreElements())
      {
        String tmpKey = (String) keys.nextElement();
        Object tmpValue = resources.getObject(tmpKey);
        properties.put(tmpKey, tmpValue);
      }
    }
    return properties;
  }

  public static URL
    getResourceURL(String relativePath)
  {
    URL resourceURL = null;
    // Look the resource up through this class's own loader first

    ClassLoader currentClassLoader = getResourceUtilitiesClass()
      .getClassLoader();
    resourceURL =
      currentClassLoader.getResource(relativePath);

    // If the above failed, try the standard way next
    if (resourceURL == null)
    {
      resourceURL =
        ClassLoader.getSystemResource(relativePath);
    }

    return resourceURL;
  }

  private static Class getResourceUtilitiesClass() {
    if (resourceUtilitiesClass == null)
    {
        try {
          // Resolved once by name and kept in the static field; a failure is rethrown as an error
          // with the original cause attached.
          resourceUtilitiesClass =
            Class.forName("lorlelin.communication.util.ResourceUtilities");
        } catch (ClassNotFoundException e) {
          throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
    return resourceUtilitiesClass;
  }
}
