package com.priritia.util;

import com.priritia.util.performance.PackedClass;
import com.priritia.util.performance.Packable;

import java.io.IOException;

/**
 * Object to bytes, packed (PackedClass) when the object is Packable, else serialized.
 */
public class FastConverter {

    public static byte[] getBytes(Object object) throws IOException {
        if (object instanceof Packable) {
            return new PackedClass((Packable) object).getByteArray();
        }
        return Converter.getBytes(object);
    }
}
