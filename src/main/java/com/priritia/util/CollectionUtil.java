package com.priritia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Checks and log descriptions of collections.
 */
public class CollectionUtil {

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyList(List list) {
        return isEmpty(list);
    }

    /**
     * @return the elements joined by commas, "" for none
     */
    public static String toCSVString(Collection collection) {
        StringBuffer sb = new StringBuffer();
        if (collection != null) {
            for (Iterator iter = collection.iterator(); iter.hasNext();) {
                sb.append(iter.next());
                if (iter.hasNext()) {
                    sb.append(',');
                }
            }
        }
        return sb.toString();
    }

    /**
     * @return the size and then each element on a line
     */
    public static String toDescription(Collection collection) {
        if (collection == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("size=").append(collection.size()).append('\n');
        for (Iterator iter = collection.iterator(); iter.hasNext();) {
            sb.append('\t').append(iter.next()).append('\n');
        }
        return sb.toString();
    }

    /**
     * @return the size and then each key=value on a line
     */
    public static String toDescription(Map map) {
        if (map == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        sb.append("size=").append(map.size()).append('\n');
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append('\t').append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Describes each element with the name of its status: element i gets names[statuses[i]].
     */
    public static String toDescription(List elements, int[] statuses, String[] names) {
        if (elements == null || statuses == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.size() && i < statuses.length; i++) {
            int status = statuses[i];
            String name = (status >= 0 && status < names.length) ? names[status] : String.valueOf(status);
            sb.append('\t').append(elements.get(i)).append(": ").append(name).append('\n');
        }
        return sb.toString();
    }
}
