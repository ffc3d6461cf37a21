package com.priritia.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * Bean helpers: set a property from its text form, and describe an object's properties.
 */
public class ObjectUtil {

    /**
     * Calls target's setter of the property with value converted to the setter's type (String,
     * a primitive or its wrapper).
     *
     * @throws Exception when the target has no such setter or the value does not convert
     */
    public static void invokeSetMethod(String property, String value, Object target) throws Exception {
        PropertyDescriptor descriptor = findProperty(target.getClass(), property);
        Method setter = descriptor == null ? null : descriptor.getWriteMethod();
        if (setter == null) {
            throw new NoSuchMethodException(target.getClass().getName() + " has no property " + property);
        }
        setter.setAccessible(true);
        setter.invoke(target, new Object[] { convert(value, setter.getParameterTypes()[0]) });
    }

    private static PropertyDescriptor findProperty(Class clazz, String property) throws Exception {
        BeanInfo info = Introspector.getBeanInfo(clazz);
        PropertyDescriptor[] descriptors = info.getPropertyDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (descriptors[i].getName().equals(property)) {
                return descriptors[i];
            }
        }
        return null;
    }

    private static Object convert(String value, Class type) {
        if (type == String.class || type == Object.class) {
            return value;
        } else if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value.trim());
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(value.trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.trim());
        } else if (type == short.class || type == Short.class) {
            return Short.valueOf(value.trim());
        } else if (type == double.class || type == Double.class) {
            return Double.valueOf(value.trim());
        } else if (type == float.class || type == Float.class) {
            return Float.valueOf(value.trim());
        }
        throw new IllegalArgumentException("cannot set a " + type.getName() + " from text");
    }

    /**
     * @return a map's entries, or an object's class and readable properties, one a line
     */
    public static String dump(Object object) {
        if (object == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        if (object instanceof Map) {
            for (Iterator iter = ((Map) object).entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            return sb.toString();
        }
        sb.append(object.getClass().getName()).append('\n');
        try {
            PropertyDescriptor[] descriptors = Introspector.getBeanInfo(object.getClass(), Object.class)
                    .getPropertyDescriptors();
            for (int i = 0; i < descriptors.length; i++) {
                Method getter = descriptors[i].getReadMethod();
                if (getter != null) {
                    getter.setAccessible(true);
                    sb.append(descriptors[i].getName()).append('=')
                            .append(getter.invoke(object, new Object[0])).append('\n');
                }
            }
        } catch (Exception e) {
            sb.append(e);
        }
        return sb.toString();
    }
}
