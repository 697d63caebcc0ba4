package app.network;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One protocol message: a map of 16-bit keys to values. The high byte of a key fixes the type of
 * its value, so every value is stored (and read back) as that type:
 * 0x01 Boolean, 0x02-0x04 Integer, 0x05-0x06 Long, 0x07-0x08 String, 0x09 nested WlanMessage;
 * any other class is kept as a String.
 *
 * <p>Body layout (big-endian), one entry after another: key (2 bytes), then the value: Boolean 1
 * byte, Integer 4 bytes, Long 8 bytes, String 4-byte length + UTF-8 bytes, nested message 4-byte
 * length + its own body.
 */
public class WlanMessage {
    /** Key of the opcode; the frame carries it, so the wire body leaves it out. */
    public static final int KEY_OPCODE = 772;

    private static final int TYPE_BOOLEAN = 1;
    private static final int TYPE_INT = 2;
    private static final int TYPE_LONG = 3;
    private static final int TYPE_STRING = 4;
    private static final int TYPE_MESSAGE = 5;

    private final Map<Integer, Object> values = new LinkedHashMap<>();

    public WlanMessage() {
    }

    /**
     * The value type that the key's high byte stands for.
     */
    private static int typeOf(int key) {
        switch ((key >> 8) & 0xFF) {
            case 0x01:
                return TYPE_BOOLEAN;
            case 0x02:
            case 0x03:
            case 0x04:
                return TYPE_INT;
            case 0x05:
            case 0x06:
                return TYPE_LONG;
            case 0x09:
                return TYPE_MESSAGE;
            default:
                return TYPE_STRING;
        }
    }

    /**
     * Stores the value as the key's type; numbers are converted (an int put under a Long key reads
     * back as a Long). A null value removes the key.
     */
    public synchronized WlanMessage put(int key, Object value) {
        key &= 0xFFFF;
        if (value == null) {
            values.remove(key);
            return this;
        }
        values.put(key, coerce(key, value));
        return this;
    }

    public synchronized Object get(int key) {
        return values.get(key & 0xFFFF);
    }

    public synchronized void clear() {
        values.clear();
    }

    private static Object coerce(int key, Object value) {
        switch (typeOf(key)) {
            case TYPE_BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue() != 0;
                }
                return Boolean.parseBoolean(value.toString());
            case TYPE_INT:
                if (value instanceof Number) {
                    return ((Number) value).intValue();
                }
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? 1 : 0;
                }
                return Integer.parseInt(value.toString().trim());
            case TYPE_LONG:
                if (value instanceof Number) {
                    return ((Number) value).longValue();
                }
                if (value instanceof Boolean) {
                    return ((Boolean) value) ? 1L : 0L;
                }
                return Long.parseLong(value.toString().trim());
            case TYPE_MESSAGE:
                if (value instanceof WlanMessage) {
                    return value;
                }
                throw new IllegalArgumentException("Key " + key + " takes a WlanMessage, not " + value);
            default:
                return value.toString();
        }
    }

    /**
     * Encodes the body. With withOpcode false the opcode key (772) is left out, as the frame
     * header carries it; nested messages always keep all their keys.
     */
    public synchronized byte[] toBytes(boolean withOpcode) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Map.Entry<Integer, Object> entry : values.entrySet()) {
                int key = entry.getKey();
                if (!withOpcode && key == KEY_OPCODE) {
                    continue;
                }
                Object value = entry.getValue();
                out.writeShort(key);
                switch (typeOf(key)) {
                    case TYPE_BOOLEAN:
                        out.writeByte(((Boolean) value) ? 1 : 0);
                        break;
                    case TYPE_INT:
                        out.writeInt((Integer) value);
                        break;
                    case TYPE_LONG:
                        out.writeLong((Long) value);
                        break;
                    case TYPE_MESSAGE: {
                        byte[] nested = ((WlanMessage) value).toBytes(true);
                        out.writeInt(nested.length);
                        out.write(nested);
                        break;
                    }
                    default: {
                        byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
                        out.writeInt(text.length);
                        out.write(text);
                        break;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // A ByteArrayOutputStream does not throw.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Reads a body written by toBytes into this message, adding to the keys it already holds.
     * Throws IllegalArgumentException on a truncated or malformed body.
     */
    public synchronized void parse(byte[] body) {
        parse(body, 0, body.length);
    }

    private void parse(byte[] body, int offset, int length) {
        ByteBuffer in = ByteBuffer.wrap(body, offset, length);
        try {
            while (in.hasRemaining()) {
                int key = in.getShort() & 0xFFFF;
                switch (typeOf(key)) {
                    case TYPE_BOOLEAN:
                        values.put(key, in.get() != 0);
                        break;
                    case TYPE_INT:
                        values.put(key, in.getInt());
                        break;
                    case TYPE_LONG:
                        values.put(key, in.getLong());
                        break;
                    case TYPE_MESSAGE: {
                        int len = in.getInt();
                        if (len < 0 || len > in.remaining()) {
                            throw new IllegalArgumentException("Bad nested length " + len + " for key " + key);
                        }
                        WlanMessage nested = new WlanMessage();
                        nested.parse(body, in.position(), len);
                        in.position(in.position() + len);
                        values.put(key, nested);
                        break;
                    }
                    default: {
                        int len = in.getInt();
                        if (len < 0 || len > in.remaining()) {
                            throw new IllegalArgumentException("Bad string length " + len + " for key " + key);
                        }
                        values.put(key, new String(body, in.position(), len, StandardCharsets.UTF_8));
                        in.position(in.position() + len);
                        break;
                    }
                }
            }
        } catch (java.nio.BufferUnderflowException e) {
            throw new IllegalArgumentException("Truncated message body", e);
        }
    }

    @Override
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof WlanMessage)) {
            return false;
        }
        WlanMessage other = (WlanMessage) obj;
        synchronized (other) {
            return values.equals(other.values);
        }
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }

    @Override
    public synchronized String toString() {
        return "WlanMessage" + values;
    }
}
