/*
 * Serializable record of one usage limit: a device type, its maximum unit count and an XML
 * attribute string. The constructor sets all three and nothing changes them afterwards; toString
 * prints them on one line that ends in a newline.
 */
package lorlelin.webTop.device.usageSystemClient.internals.b;

import java.io.Serializable;

public class UsageRestriction implements Serializable
{
	static final long serialVersionUID = 2259061472683949562L;
	
	private Integer deviceType;
	private Integer units;
	private String xmlAttribtues;
	
	public UsageRestriction( int deviceType, int units, String xmlAttribs )
	{
		this.deviceType = new Integer( deviceType );
		this.units = new Integer( units );
		this.xmlAttribtues = xmlAttribs;
	}
	
	public Integer getDeviceType()
	{
		return deviceType;
	}
	
	/**
	 * Returns the units value given to the constructor, read here as the cap for that device type.
	 */
	public Integer getMaxAvailableUnits()
	{
		return units;
	}
	
	public String getXmlAttribtues()
	{
		return xmlAttribtues;
	}
	
	public String toString()
	{
		return new StringBuffer().append( "[UsageRestriction: deviceType=" ).append( deviceType )
			.append( " units=" ).append( units )
			.append( " xmlAttribs=" ).append( xmlAttribtues )
			.append( " ]\n" ).toString();
	}
}
