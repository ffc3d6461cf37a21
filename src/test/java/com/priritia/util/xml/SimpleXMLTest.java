package com.priritia.util.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The xml string edited like an object (device and note data of the authorization client).
 */
public class SimpleXMLTest {

    @Test
    public void deletingAKeyThatIsNotThereLeavesTheXmlAsItIs() {
        assertEquals("<x>47</x>", SimpleXML.delete("<x>47</x>", "y", null));
    }
}
