package com.priritia.util.performance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priritia.communication.MessageImpl;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.CrawlDatabaseResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * What the pipes and file actions rely on: a Packable packed into bytes comes back whole, nested
 * Packables (class name + fields, as MessageImpl writes its attributes) included.
 */
public class PackedClassRoundTripTest {

    /** A packable shaped like the file actions: every value kind, a nested packable. */
    public static class Sample implements Packable {
        boolean flag;
        short priority;
        int count;
        long time;
        String name;
        String missing;
        byte[] data;
        Object list;
        Sample child;

        public void addTo(PackedClass packed) {
            packed.addBoolean(flag);
            packed.addShort(priority);
            packed.addInt(count);
            packed.addLong(time);
            packed.addString(name);
            packed.addString(missing);
            packed.addBytes(data);
            packed.addObject(list);
            packed.addBoolean(child != null);
            if (child != null) {
                packed.addString(child.getClass().getName());
                child.addTo(packed);
            }
        }

        public void getFrom(PackedClass packed) throws IOException {
            flag = packed.getBoolean();
            priority = packed.getShort();
            count = packed.getInt();
            time = packed.getLong();
            name = packed.getString();
            missing = packed.getString();
            data = packed.getBytes();
            list = packed.getObject();
            if (packed.getBoolean()) {
                child = (Sample) new PackedClass().unpack(packed);
            }
        }
    }

    private static Sample sample() {
        Sample s = new Sample();
        s.flag = true;
        s.priority = -10;
        s.count = -123456789;
        s.time = 0x0123456789abcdefL;
        s.name = "nåme ü";
        s.data = new byte[] { 0, (byte) 0xfe, 127, -128 };
        s.list = new ArrayList(Arrays.asList(new Object[] { "a", new Integer(2) }));
        s.child = new Sample();
        s.child.name = "child";
        s.child.count = 7;
        return s;
    }

    private static void assertSame(Sample expected, Sample actual) {
        assertEquals(expected.flag, actual.flag);
        assertEquals(expected.priority, actual.priority);
        assertEquals(expected.count, actual.count);
        assertEquals(expected.time, actual.time);
        assertEquals(expected.name, actual.name);
        assertNull(actual.missing);
        assertArrayEquals(expected.data, actual.data);
        assertEquals(expected.list, actual.list);
    }

    @Test
    public void packedBytesUnpackToAnEqualObject() {
        Sample original = sample();
        byte[] bytes = new PackedClass(original).getByteArray();

        // the receiving side builds the PackedClass from the bytes it read
        Sample copy = (Sample) new PackedClass(bytes).unpack();
        assertSame(original, copy);
        assertEquals("child", copy.child.name);
        assertEquals(7, copy.child.count);
        assertNull(copy.child.child);
    }

    @Test
    public void unpackCanBeRepeatedAndSurvivesSerialization() throws Exception {
        // a packed file action rides as a message attribute and is unpacked by debug and receiver
        PackedClass packed = new PackedClass(sample());
        assertSame(sample(), (Sample) packed.unpack());
        assertSame(sample(), (Sample) packed.unpack());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(packed);
        out.close();
        PackedClass received = (PackedClass) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
                .readObject();
        assertSame(sample(), (Sample) received.unpack());
    }

    @Test
    public void aCrawlDatabaseResponseArrivesWithItsFlags() {
        // the device answers while the database copy is still being made, then fails a zipped request
        FileIdentifier file = new FileIdentifier(new SessionIdentifier("session-1", "alice"), "/Public");
        CrawlDatabaseResponse inProcess = (CrawlDatabaseResponse) new PackedClass(new PackedClass(
                new CrawlDatabaseResponse(file, 7, true, true, 1234L, 0)).getByteArray()).unpack();
        assertTrue(inProcess.inProcess());
        assertTrue(inProcess.isZipped());
        assertEquals(1234L, inProcess.getDbFileSize());

        CrawlDatabaseResponse failed = (CrawlDatabaseResponse) new PackedClass(new PackedClass(
                new CrawlDatabaseResponse(file, 8, false, true, 1, new IOException("no copy"))).getByteArray())
                .unpack();
        assertFalse(failed.inProcess());
        assertTrue(failed.isZipped());
        assertEquals(1, failed.getResult());
    }

    @Test
    public void truncatedOrUnknownDataFails() {
        byte[] bytes = new PackedClass(sample()).getByteArray();
        try {
            new PackedClass(Arrays.copyOf(bytes, bytes.length - 3)).unpack();
            fail("truncated data unpacked");
        } catch (RuntimeException expected) {
        }
        PackedClass unknown = new PackedClass();
        unknown.addString("no.such.Packable");
        try {
            unknown.unpack();
            fail("unknown class unpacked");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().indexOf("no.such.Packable") >= 0);
        }
    }

    @Test
    public void aTruncatedMessageFails() {
        MessageImpl message = new MessageImpl();
        message.addAttribute("text", "hello");
        byte[] bytes = new PackedClass(message).getByteArray();
        try {
            new PackedClass(Arrays.copyOf(bytes, bytes.length - 3)).unpack();
            fail("truncated message unpacked");
        } catch (RuntimeException expected) {
        }
    }
}
