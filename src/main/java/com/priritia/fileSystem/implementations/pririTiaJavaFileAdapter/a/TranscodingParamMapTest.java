/*
 * Each case sits in its own try block. A call that should be rejected is followed by fail, so the
 * case passes only if a PririTiaException is thrown and swallowed by the empty catch; any other
 * exception escapes and errors the test. The accepted cases then read values back from the
 * returned or supplied map and compare them.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.a;

import com.priritia.util.exception.PririTiaException;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

/**
 * Pins down how TranscodingUtils parses transcode strings, name=value pairs and hex colors, and what it
 * rejects. Every rejection must be a PririTiaException.
 */
public class TranscodingParamMapTest extends TestCase {

    public TranscodingParamMapTest() {
    }

    /**
     * Test method for TranscodingUtils.getTranscodingParamMap(String).
     */
    public void testGetTranscodingParamMap() {
        String transcodingstr;
        Map map=null;
        
        try {
            // A single token with no separator is rejected.
            transcodingstr = "justatesttranscodingstr";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }

        try {
            // Several bare words without any name=value pair are rejected.
            transcodingstr = "just a test transcoding string";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // One valid pair does not save the string: the bare words before it make the whole
            // input fail.
            transcodingstr = "just a type=test";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // Single quotes must be balanced. An opening quote without a closing one is rejected,
            // and so is the reverse case below.
            transcodingstr = "type='test";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            transcodingstr = "type=test'";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // Double quotes obey the same balance rule as single quotes.
            transcodingstr = "type=\"test";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            transcodingstr = "type=test\"";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // A value opened with one quote kind and closed with the other is rejected in either
            // order.
            transcodingstr = "type='test\"";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }

        try {
            transcodingstr = "type=\"test'";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // A comma-joined string that repeats the name type is rejected. The accepted case
            // below uses only spaces between pairs.
            transcodingstr = "type=test1, type=test2";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // Double-quoted, single-quoted and unquoted values are all accepted, and the quotes
            // are stripped. For example, test2='test2' stores "test2" under the name "test2".
            transcodingstr = "test1=\"test1\" test2='test2' test3=test3";
            map = TranscodingUtils
                    .getTranscodingParamMap(transcodingstr);
            assertEquals("test1",map.get("test1"));
            assertEquals("test2",map.get("test2"));
            assertEquals("test3",map.get("test3"));
        } catch (PririTiaException ex) {
            fail("unexceped exception thrown");
        }

    }

    /**
     * Test method for TranscodingUtils.setNameValueString.
     */
    public void testSetNameValueString() {
        // Every failing case here starts from a fresh five-entry map, so an earlier insert cannot
        // affect it.
        String nameValueStr = null;
        HashMap map = null;
        String splitChar = "=";

        try {
            // A null pair string is rejected rather than ignored.
            nameValueStr = null;
            map = new HashMap(5);
            TranscodingUtils.setNameValueString(nameValueStr, map, splitChar);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }

        try {
            nameValueStr = "key=value";
            map = new HashMap(5);
            // A null target map is rejected, even when the pair itself is valid.
            TranscodingUtils.setNameValueString(nameValueStr, null, splitChar);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }

        try {
            // A pair without the split character is rejected.
            nameValueStr = "key value";
            map = new HashMap(5);
            TranscodingUtils.setNameValueString(nameValueStr, map, splitChar);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }

        try {
            // An empty name before the separator is rejected.
            nameValueStr = "=value";
            map = new HashMap(5);
            TranscodingUtils.setNameValueString(nameValueStr, map, splitChar);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }

        // An empty value after the separator is rejected.
        try {nameValueStr = "key=";
            map = new HashMap(5);
            TranscodingUtils.setNameValueString(nameValueStr, map, splitChar);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }

        try {
            map = new HashMap(5);
            // The first insert of "key" succeeds. The second, with a different value, must throw
            // rather than overwrite the existing entry.
            nameValueStr = "key=" + "value1";
            TranscodingUtils.setNameValueString(nameValueStr, map, splitChar);
            nameValueStr = "key=" + "value2";
            TranscodingUtils.setNameValueString(nameValueStr, map, splitChar);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }

        try {
            // A valid pair is stored as name to value, so "key=value" puts "value" under "key".
            nameValueStr = "key=value";
            map = new HashMap(5);
            TranscodingUtils.setNameValueString(nameValueStr, map, splitChar);
            assertEquals("value", map.get("key"));
        } catch (PririTiaException ex) {
            fail("unexcepted exception thrown");
        }

    }

    /**
     * Test method for TranscodingUtils.toHexInt(String).
     */
    public void testToHexInt() {

        String hexStr = null;
        int result = -1;
        try {
            // Only five hex digits follow the 0x prefix here, and the input is rejected. The
            // accepted case below has six.
            hexStr = "0xfffFF";
            result = TranscodingUtils.toHexInt(hexStr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // Six hex digits without the 0x prefix are rejected, so the prefix is required.
            hexStr = "ffffFF";
            result = TranscodingUtils.toHexInt(hexStr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // Non-hex characters after the prefix are rejected.
            hexStr = "0xjustok";
            result = TranscodingUtils.toHexInt(hexStr);
            fail("no excepted exception thrown");
        } catch (PririTiaException ex) {
        }
        
        try {
            // A prefixed six-digit value is accepted and converted to its integer value, 0 in this
            // case.
            hexStr = "0x000000";
            result = TranscodingUtils.toHexInt(hexStr);
            assertEquals(0,result);
        } catch (PririTiaException ex) {
            fail("unexcepted exception thrown");
        }
    }

}
