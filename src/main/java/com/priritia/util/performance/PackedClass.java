package com.priritia.util.performance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

/**
 * A byte buffer that values are appended to (addInt, addString, ...) and read back in the same
 * order (getInt, getString, ...). pack writes a Packable's class name and its fields; unpack
 * creates the object again. Numbers are big-endian; strings are UTF-8 with a length; a length of
 * -1 stands for null; other objects are Java-serialized.
 */
public class PackedClass implements Serializable {

    private static final long serialVersionUID = 1L;

    private byte[] data;

    private int count;

    private int readPos;

    private String sourceIP;

    public PackedClass() {
        data = new byte[256];
    }

    /**
     * Packs the object.
     */
    public PackedClass(Packable object) {
        this();
        pack(object);
    }

    /**
     * Reads from packed bytes, such as those of getByteArray.
     */
    public PackedClass(byte[] buffer) {
        data = buffer;
        count = buffer.length;
    }

    /**
     * Appends the object's class name and fields.
     */
    public void pack(Packable object) {
        addString(object.getClass().getName());
        object.addTo(this);
    }

    /**
     * Creates the packed object again, reading from the start; it may be called more than once.
     */
    public Object unpack() {
        PackedClass reader = new PackedClass(getByteArray());
        reader.sourceIP = sourceIP;
        try {
            return reader.unpack(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a class name and that class's fields from packed, as written by pack or by an addTo
     * that wrote a class name before a nested Packable.
     */
    public Object unpack(PackedClass packed) throws IOException {
        String className = packed.getString();
        Packable object;
        try {
            Class<?> type = Class.forName(className, false, PackedClass.class.getClassLoader());
            Constructor constructor = type.asSubclass(Packable.class).getDeclaredConstructor(new Class[0]);
            constructor.setAccessible(true);
            object = (Packable) constructor.newInstance(new Object[0]);
        } catch (Exception e) {
            throw new IOException("cannot create " + className, e);
        }
        object.getFrom(packed);
        return object;
    }

    /**
     * @return the packed bytes
     */
    public byte[] getByteArray() {
        if (count == data.length) {
            return data;
        }
        byte[] result = new byte[count];
        System.arraycopy(data, 0, result, 0, count);
        return result;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    /**
     * The address the packed bytes came from, for messages about them.
     */
    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    // writing

    private void ensureCapacity(int more) {
        if (count + more > data.length) {
            byte[] bigger = new byte[Math.max(data.length * 2, count + more)];
            System.arraycopy(data, 0, bigger, 0, count);
            data = bigger;
        }
    }

    private void write(long value, int size) {
        ensureCapacity(size);
        for (int i = size - 1; i >= 0; i--) {
            data[count++] = (byte) (value >>> (8 * i));
        }
    }

    public void addBoolean(boolean value) {
        write(value ? 1 : 0, 1);
    }

    public void addShort(short value) {
        write(value, 2);
    }

    public void addInt(int value) {
        write(value, 4);
    }

    public void addLong(long value) {
        write(value, 8);
    }

    public void addBytes(byte[] value) {
        if (value == null) {
            addInt(-1);
            return;
        }
        addInt(value.length);
        ensureCapacity(value.length);
        System.arraycopy(value, 0, data, count, value.length);
        count += value.length;
    }

    public void addString(String value) {
        addBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends a Serializable object (or null).
     */
    public void addObject(Object value) {
        if (value == null) {
            addBytes(null);
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            addBytes(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize " + value.getClass().getName(), e);
        }
    }

    // reading

    private long read(int size) {
        if (readPos + size > count) {
            throw new IllegalStateException("packed data ends at " + count + ", read of " + size
                    + " bytes at " + readPos);
        }
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (data[readPos++] & 0xff);
        }
        return value;
    }

    public boolean getBoolean() {
        return read(1) != 0;
    }

    public short getShort() {
        return (short) read(2);
    }

    public int getInt() {
        return (int) read(4);
    }

    public long getLong() {
        return read(8);
    }

    public byte[] getBytes() {
        int length = getInt();
        if (length < 0) {
            return null;
        }
        if (readPos + length > count) {
            throw new IllegalStateException("packed data ends at " + count + ", read of " + length
                    + " bytes at " + readPos);
        }
        byte[] value = new byte[length];
        System.arraycopy(data, readPos, value, 0, length);
        readPos += length;
        return value;
    }

    public String getString() {
        byte[] bytes = getBytes();
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public Object getObject() throws IOException {
        byte[] bytes = getBytes();
        if (bytes == null) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    /**
     * Keeps only the packed bytes when serialized.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        data = getByteArray();
        out.defaultWriteObject();
    }
}
