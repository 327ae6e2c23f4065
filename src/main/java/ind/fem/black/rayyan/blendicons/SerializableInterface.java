/*
 * Converts HashMaps with Integer or String values to bytes through Java object serialization, and
 * turns such bytes back into maps. Each failure is reported as a null return instead of an
 * exception.
 */
package ind.fem.black.rayyan.blendicons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class SerializableInterface {

    /**
     * Returns null if writing fails.
     */
    public static byte[] serialize(HashMap<String, Integer> obj) {
        byte[] buf = null;
        try {
            ByteArrayOutputStream mem_out = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(mem_out);
            out.writeObject(obj);
            // Closing flushes the object stream's buffered data into mem_out, so toByteArray must
            // come after it.
            out.close();
            mem_out.close();
            buf = mem_out.toByteArray();
        } catch (IOException ignored) {
        }
        return buf;
    }

    /**
     * Returns null for unreadable bytes or an unknown class. buf must not be null, because the
     * ByteArrayInputStream constructor would throw NullPointerException, which is not caught. The
     * cast is unchecked, so a map holding other types passes here and fails only when its values
     * are used.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Integer> deserialize(byte[] buf) {
        HashMap<String, Integer> obj = null;
        try {
            ByteArrayInputStream mem_in = new ByteArrayInputStream(buf);
            ObjectInputStream in = new ObjectInputStream(mem_in);
            obj = (HashMap<String, Integer>) in.readObject();
            in.close();
            mem_in.close();
        } catch (ClassNotFoundException | IOException e) {
            obj = null;
        }
        return obj;
    }

    /**
     * Same as serialize, for String values; returns null if writing fails.
     */
    public static byte[] serializeString(HashMap<String, String> obj) {
        byte[] buf = null;
        try {
            ByteArrayOutputStream mem_out = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(mem_out);
            out.writeObject(obj);
            out.close();
            mem_out.close();
            buf = mem_out.toByteArray();
        } catch (IOException ignored) {
        }
        return buf;
    }

    /**
     * Same as deserialize, for String values, with the same null rules and unchecked cast.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> deserializeString(byte[] buf) {
        HashMap<String, String> obj = null;
        try {
            ByteArrayInputStream mem_in = new ByteArrayInputStream(buf);
            ObjectInputStream in = new ObjectInputStream(mem_in);
            obj = (HashMap<String, String>) in.readObject();
            in.close();
            mem_in.close();
        } catch (ClassNotFoundException | IOException e) {
            obj = null;
        }
        return obj;
    }
}
