/*
 * Loads a properties file, looking first on the class path and then on the file system, and serves
 * typed lookups by key. The constructor must succeed before any getter is used. Each getter goes
 * through getStringValue(key). The overloads that take a default turn any exception, such as a
 * missing key or a value that does not parse, into that default. close empties the loaded
 * properties, so later lookups throw or fall back to their defaults.
 */
package lorlelin.util.configurationFile;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class ConfigurationFile {

	private Properties properties;
	
	public ConfigurationFile(String fileName) throws Exception {
		InputStream in = null;
			// A null class loader means the bootstrap loader, so the lookup then goes to the
			// system class loader instead.
			ClassLoader cl = this.getClass().getClassLoader();
		    if (cl != null) {
		    	in = cl.getResourceAsStream(fileName);
		    }
		    else {
		    	in = ClassLoader.getSystemResourceAsStream(fileName);
		    }
	    // The name is tried as a file path only when no class path resource was found; a failure
	    // there is printed and leaves in null.
	    if (in == null) {
	    	try {
				in = new FileInputStream(fileName);
			} 
	    	catch (Exception e) {
			    e.printStackTrace();
			    in = null;
			}
	    }
	    if (in == null) {
	    	throw new Exception("Configuration File Error: the file '" + fileName + "' not found");
	    }
	    properties = new Properties();
	    properties.load(in);
	    if (in != null) {try {in.close();} catch(Exception ex){}}
	}

	public Properties getProperties() {
		return properties;
	}

	public void close() {
	    // Removes the property names, so getProperties afterwards hands back the same, now
	    // emptied, instance.
	    Enumeration enumer = properties.propertyNames();
	    String propName = null;
	    while (enumer.hasMoreElements()) {
	    	propName = (String)enumer.nextElement();
	    	properties.remove(propName);
	    }
	}

	/**
	 * Any exception yields the default, not only a missing key.
	 */
	public String getStringValue(String key, String defaultValue)  {
		try {
			return getStringValue(key);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}
	public int getIntValue(String key, int defaultValue)  {
		try {
			return getIntValue(key);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}
	public long getLongValue(String key, long defaultValue)  {
		try {
			return getLongValue(key);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A null key, or properties never set, returns null without throwing; only a key absent from
	 * the loaded properties throws.
	 */
	public String getStringValue(String key) throws Exception {
		String value = null;
		if (properties != null && key != null) {
			value = properties.getProperty(key);
			if (value == null) {
		    	throw new Exception("Configuration File Error: the key '" + key + "' not found");
			}
		}
		return value;
	}

	public int getIntValue(String key) throws Exception {
		String value = getStringValue(key);
		// parseInt(null) throws NumberFormatException, so a null key ends at the default in the
		// two-argument overload; a value such as "abc" does the same.
		return Integer.parseInt(value);
	}
	public long getLongValue(String key) throws Exception {
		String value = getStringValue(key);
		return Long.parseLong(value);
	}

	public double getDoubleValue(String key) throws Exception {
		String value = getStringValue(key);
		// Double.valueOf(null) throws NullPointerException, which the overload with a default also
		// turns into its default.
		return Double.valueOf(value).doubleValue();
	}
	
	public double getDoubleValue(String key, double defaultValue) {
		try {
			return getDoubleValue(key);
		}
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Demo that reads three keys from Server.cfg and prints them; the first missing key or
	 * non-numeric port stops it and prints the exception.
	 */
	public static void main(String[] args) {
		String string1Here = null;
		ConfigurationFile configurationFile = null;
		try {
			configurationFile = new ConfigurationFile("Server.cfg");
			string1Here = configurationFile.getStringValue("ServerID");
			System.out.println("value: " + string1Here);
			string1Here = configurationFile.getStringValue("NumberOfContactTrialsPerLabServer");
			System.out.println("value: " + string1Here);
			int i = configurationFile.getIntValue("ServerPort");
			System.out.println("value: " + i);
			configurationFile.close();
		}
		catch (Exception e) {
			System.out.println(e);
		}
	}
}
