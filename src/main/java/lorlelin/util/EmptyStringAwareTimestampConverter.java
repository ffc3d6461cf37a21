/*
 * Bean-utils converter that turns strings StringFunctions.isEmpty reports empty into null, and
 * hands every other value to a SqlTimestampConverter.
 */
package lorlelin.util;

import org.apache.commons.beanutils.Converter;
import org.apache.commons.beanutils.converters.SqlTimestampConverter;

public class EmptyStringAwareTimestampConverter implements Converter {
	/**
	 * One shared delegate serves every instance of this converter.
	 */
	private static SqlTimestampConverter sqlTimestampConverter = new SqlTimestampConverter();
	public Object convert(Class type, Object value) {
		if (value instanceof String) {
			String valueString = (String)value;
			if (StringFunctions.isEmpty(valueString)) {
				return null;
			}
		}
		
		
		
		return sqlTimestampConverter.convert(type, value);
	}

}
