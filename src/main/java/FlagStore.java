import javax.microedition.rms.RecordStoreException;

/**
 * The stored option bits (record "opt"): bit 0 music, bit 1 sound effects, bit 2 the mission
 * screen's option. Every change is written at once.
 */
public class FlagStore {

    static final String RECORD = "opt";
    static boolean loaded;

    static boolean readBit(int[] flags, int bit) {
        return (flags[bit >> 5] & (1 << (bit & 31))) != 0;
    }

    static void setFlag(int[] flags, int bit, boolean on) {
        int old = flags[bit >> 5];
        if (on) {
            flags[bit >> 5] |= 1 << (bit & 31);
        } else {
            flags[bit >> 5] &= ~(1 << (bit & 31));
        }
        if (flags == Game.flagBits && flags[bit >> 5] != old) {
            save();
        }
    }

    /** Reads the bits once; without a record the defaults (both sound toggles on) stay. */
    static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        byte[] data = Platform.readRecord(RECORD);
        if (data == null) {
            return;
        }
        for (int i = 0; i < Game.flagBits.length && i * 4 + 3 < data.length; i++) {
            Game.flagBits[i] = ((data[i * 4] & 0xFF) << 24) | ((data[i * 4 + 1] & 0xFF) << 16)
                    | ((data[i * 4 + 2] & 0xFF) << 8) | (data[i * 4 + 3] & 0xFF);
        }
    }

    static void save() {
        byte[] data = new byte[Game.flagBits.length * 4];
        for (int i = 0; i < Game.flagBits.length; i++) {
            data[i * 4] = (byte) (Game.flagBits[i] >> 24);
            data[i * 4 + 1] = (byte) (Game.flagBits[i] >> 16);
            data[i * 4 + 2] = (byte) (Game.flagBits[i] >> 8);
            data[i * 4 + 3] = (byte) Game.flagBits[i];
        }
        try {
            Platform.writeRecord(RECORD, data);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
