package cylalio.mobile;

import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Random numbers and persistence of game properties in a RecordStore.
 */
public final class GameStore {

    private static Random random = new Random();

    private GameStore() {
    }


    /**
     * n must be positive; 0 throws ArithmeticException.
     */
    public static int randomInt(int n) {
        return Math.abs(random.nextInt() % n);
    }

    /**
     * Stores the data as the first record of the named store.
     */
    private static boolean writeRecord(String name, byte[] buf) {
        RecordStore rs = null;
        try {
            // The store holds a single record. The first add in a new store gets record ID 1,
            // which the update below relies on.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(1, buf, 0, buf.length);
            }
            return true;
        } catch (Exception e) {
            // Any RecordStore error, including a full store, is reported only as false.
            return false;
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    private static byte[] readRecord(String name) {
        byte[] buf = null;
        RecordStore rs = null;
        try {
            // Opening with create set makes an empty store if none exists. getRecord(1) then
            // throws, and null is returned.
            rs = RecordStore.openRecordStore(name, true);
            buf = rs.getRecord(1);
        } catch (Exception e) {
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
        return buf;
    }

    /**
     * Returns the saved properties string, or null if none is stored.
     */
    public static String readProps() {
        byte[] buf = readRecord("GAMEPROPS");
        if (buf != null) {
            // Decoded with the platform default encoding, the same one getBytes uses in saveProps.
            return new String(buf);
        }
        return null;
    }

    /**
     * Saves the properties string; null is ignored.
     */
    public static void saveProps(String prop) {
        if (prop != null) {
            writeRecord("GAMEPROPS", prop.getBytes());
        }
    }

    /**
     * Returns the value stored under "[index]=" up to the next '[', or the default if absent.
     */
    private static String getField(String store, int index, String defaultVal) {
        String fieldKey;
        // The brackets keep "[1]=" from matching inside "[11]=". Example: in "[1]=5[2]=0", index 2
        // gives "0".
        fieldKey = "[" + index + "]=";
        int start, end;

        if (store != null) {
            if (-1 == (start = store.indexOf(fieldKey))) {
                return defaultVal;
            }
        } else {
            return defaultVal;
        }

        // A value ends at the next '['; a value containing '[' would be read back cut short.
        if (-1 != (end = store.indexOf("[", start + 1))) {
            return store.substring(start + fieldKey.length(), end);
        } else {
            return store.substring(start + fieldKey.length());
        }
    }

    /**
     * Returns the store with the value under "[index]=" replaced or appended.
     */
    private static String setField(String store, int index, String strValue) {
        String result;
        String fieldKey = "[" + index + "]=";
        if (store == null) {
            store = "";
        }
        // Example: setting index 1 to "7" in "[1]=5[2]=0" gives "[1]=7[2]=0". A missing index is
        // appended at the end.
        int start = store.indexOf(fieldKey);

        if (-1 == start) {
            return store + fieldKey + strValue;
        }
        int end = store.indexOf("[", start + 1);
        if (-1 == end) {
            result = store.substring(0, start) + fieldKey + strValue;
        } else {
            result = store.substring(0, start) + fieldKey + strValue + store.substring(end);
        }
        return result;
    }

    /**
     * Reads a field as a boolean (non-zero is true).
     */
    public static boolean getFlag(String store, int index, boolean defaultValue) {
        String value = getField(store, index, null);
        if (value == null) {
            return defaultValue;
        } else if (0 != Integer.parseInt(value)) {
            return true;
        }
        return false;
    }

    /**
     * Stores a boolean field as "1" or "0".
     */
    public static String withFlag(String store, int index, boolean value) {
        return setField(store, index, value ? "1" : "0");
    }
}
