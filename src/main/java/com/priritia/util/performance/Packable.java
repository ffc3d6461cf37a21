package com.priritia.util.performance;

import java.io.IOException;

/**
 * An object that writes its fields into a PackedClass and reads them back in the same order; a
 * faster and smaller form than Java serialization for the objects sent most often.
 */
public interface Packable {

    void addTo(PackedClass packed);

    void getFrom(PackedClass packed) throws IOException;
}
