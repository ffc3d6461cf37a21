/*
 * Declares JNA mappings for Windows calls: option maps that choose Unicode or ASCII string
 * handling, shared handle constants, and integer types sized to native widths. Handle and
 * HandleByReference both turn a native -1 pointer into the single INVALID_HANDLE_VALUE instance,
 * so callers can compare with ==. The two constants block setPointer, so their values can't be
 * changed through the shared instances. The integer types take their byte width from IntegerType's
 * size argument. That width is either fixed at 2 or 4, or equal to Native.POINTER_SIZE.
 */
package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a;

import com.sun.jna.FromNativeContext;
import com.sun.jna.IntegerType;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;
import com.sun.jna.ptr.ByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIFunctionMapper;
import com.sun.jna.win32.W32APITypeMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Extends StdCallLibrary so libraries loaded with these options use the stdcall convention, and
 * WinErrors so the error codes can be used unqualified.
 */
public interface WinNativeLibrary extends WinErrors, StdCallLibrary {
    /**
     * Options map for loading a library: the W32API mappers pass Java strings as wide characters
     * and map function names to their W-suffixed variants.
     */
    static final Map UNICODE_OPTIONS =
            new HashMap() {
                {
                    put(OPTION_TYPE_MAPPER, W32APITypeMapper.UNICODE);
                    put(OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.UNICODE);
                }
            };

    static final Map ASCII_OPTIONS =
            new HashMap() {
                {
                    put(OPTION_TYPE_MAPPER, W32APITypeMapper.ASCII);
                    put(OPTION_FUNCTION_MAPPER, W32APIFunctionMapper.ASCII);
                }
            };

    /**
     * Boolean.getBoolean is true only when the system property w32.ascii is set to "true" in any
     * case. An unset property or any other value selects the Unicode options, and the property is
     * read once, when the interface is initialized.
     */
    static final Map DEFAULT_OPTIONS =
            Boolean.getBoolean("w32.ascii") ? ASCII_OPTIONS : UNICODE_OPTIONS;

    /**
     * Special handle value used to signal an invalid handle
     */
    static final Handle INVALID_HANDLE_VALUE =
            new Handle() {
                { super.setPointer(Pointer.createConstant(-1L)); }
                // The initializer stores -1 through super.setPointer, going around this override.
                // After that, any setPointer call throws, so the shared constant keeps its value.
                @Override
                public void setPointer(Pointer p) {
                    throw new UnsupportedOperationException("Immutable reference");
                }
            };

    /**
     * Same pattern as INVALID_HANDLE_VALUE, fixed to the pointer value 0xFFFF (65535).
     */
    static final HWND HWND_BROADCAST =
            new HWND() {
                { super.setPointer(Pointer.createConstant(0xFFFFL)); }
                @Override
                public void setPointer(Pointer p) {
                    throw new UnsupportedOperationException("Immutable reference");
                }
            };

    /**
     * Native handle value. Values equal to {@link #INVALID_HANDLE_VALUE},
     * the special constant used to signal an invalid handle, are mapped to it.
     */
    public static class Handle extends PointerType {
        /**
         * PointerType.equals compares the wrapped pointers. A native -1 therefore returns the
         * shared INVALID_HANDLE_VALUE instance rather than a new object, so identity checks
         * against the constant hold; any other result is returned as built.
         */
        @Override
        public Object fromNative(Object nativeValue, FromNativeContext context) {
            Object o = super.fromNative(nativeValue, context);
            if (INVALID_HANDLE_VALUE.equals(o)) {
                return INVALID_HANDLE_VALUE;
            }
            return o;
        }
    }

    /**
     * Handle value used to reference windows instances.
     */
    public static class HWND extends Handle {  }

    /**
     * 16-bit integer value
     */
    public static class Word extends IntegerType {
        /**
         * IntegerType with a 2-byte width; the no-arg form holds 0.
         */
        public Word() { this(0); }
        public Word(long value) { super(2, value); }
    }

    /**
     * Same as Word, but with a 4-byte width.
     */
    public static class DWord extends IntegerType {
        public DWord() { this(0); }
        public DWord(long value) { super(4, value); }
    }

    public static class HandleL extends Handle {  }

    public static class HandleJ extends Handle {  }

    public static class HandleH extends Handle {  }

    public static class HandleF extends Handle {  }

    public static class HandleM extends Handle {  }

    public static class HandleP extends HandleM {  }

    /**
     * A {@link ByReference} for a {@link Handle}; a native value equal to
     * {@link #INVALID_HANDLE_VALUE} is returned as {@link #INVALID_HANDLE_VALUE}.
     */
    public static class HandleByReference extends ByReference {
        /**
         * Starts with a null pointer stored in the slot.
         */
        public HandleByReference() {
            this(null);
        }

        public HandleByReference(Handle h) {
            // Allocates one pointer-sized slot (4 or 8 bytes) that native code writes the handle
            // into.
            super(Native.POINTER_SIZE);
            setValue(h);
        }

        public void setValue(Handle h) {
            // A null handle writes a null pointer into the slot.
            getPointer().setPointer(0, (h != null) ? h.getPointer() : null);
        }

        /**
         * Reads the slot back: null stays null, and -1 becomes the shared INVALID_HANDLE_VALUE.
         * Any other value is wrapped in a new plain Handle, not in the subclass that was stored.
         */
        public Handle getValue() {
            Pointer p = getPointer().getPointer(0);
            if (p == null) {
                return null;
            }
            if (INVALID_HANDLE_VALUE.getPointer().equals(p)) {
                return INVALID_HANDLE_VALUE;
            }

            Handle h = new Handle();
            h.setPointer(p);
            return h;
        }
    }

    /**
     * Integer-type that uses pointer's size. This way we can have
     * "native" size types.
     */
    public static class PointerSizedInt extends IntegerType {
        /**
         * The width follows Native.POINTER_SIZE, so the value is 4 bytes in a 32-bit JVM and 8 in
         * a 64-bit one. IntegerType rejects a value that doesn't fit that width.
         */
        public PointerSizedInt() { this(0L); }
        public PointerSizedInt(long value) { super(Native.POINTER_SIZE, value); }
    }

    public static class PointerSizedIntWrapper extends PointerSizedInt {
        public PointerSizedIntWrapper() { this(0L); }
        public PointerSizedIntWrapper(long value) { super(value); }
    }

    public static class PointerSizedLong extends IntegerType {
        public PointerSizedLong() { this(0L); }
        public PointerSizedLong(long value) { super(Native.POINTER_SIZE, value); }
    }

    public static class PointerSizedLongWrapper extends PointerSizedLong {
        public PointerSizedLongWrapper() { this(0L); }
        public PointerSizedLongWrapper(long value) { super(value); }
    }

    public static class PointerSizedIntR extends PointerSizedInt {
        public PointerSizedIntR() { this(0L); }
        public PointerSizedIntR(long value) { super(value); }
    }

    public static class PointerSizedIntO extends PointerSizedInt {
        public PointerSizedIntO() { this(0L); }
        public PointerSizedIntO(long value) { super(value); }
    }

    /**
     * Integer-type that represents a raw value that can be converted to
     * a {@link Pointer}
     */
    public static class PointerValue extends IntegerType {
        /**
         * The no-arg constructor leaves the value at zero.
         */
        public PointerValue() { super(Native.POINTER_SIZE); }
        public PointerValue(long value) { super(Native.POINTER_SIZE, value); }

        /**
         * Builds a constant Pointer at the stored address; for example, 4096 gives a pointer to
         * address 4096. A constant pointer can't be used to read or write memory.
         */
        public Pointer toPointer() {
            return Pointer.createConstant(longValue());
        }
    }

    public static class PointerValueWrapper extends PointerValue {
        public PointerValueWrapper() { this(0L); }
        public PointerValueWrapper(long value) { super(value); }
    }

}
