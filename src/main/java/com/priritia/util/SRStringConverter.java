package com.priritia.util;

import com.thoughtworks.xstream.converters.basic.AbstractSingleValueConverter;

/**
 * The XStream converter of Strings: the text as it is, with no cache of the strings read (XStream's
 * own StringConverter keeps them in a map).
 */
public class SRStringConverter extends AbstractSingleValueConverter {

    public boolean canConvert(Class type) {
        return type == String.class;
    }

    public Object fromString(String str) {
        return str;
    }
}
