package com.priritia.util;

import java.util.Iterator;
import java.util.List;

/**
 * List helpers.
 */
public class ListUtil {

    /**
     * Adds to target each element of source that target does not hold yet.
     */
    public static void addAllWithoutDuplicates(List target, List source) {
        if (source == null) {
            return;
        }
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            Object element = iter.next();
            if (!target.contains(element)) {
                target.add(element);
            }
        }
    }
}
