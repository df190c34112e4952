package unnamed;

public class ByteUtils {

    /**
     * The signed 16-bit value stored as a high and a low byte.
     */
    public static short combine(byte hi, byte lo) {
        // lo is masked so its sign bit cannot spread into the high byte; hi 1 and lo -1 give 511.
        return (short) ((hi << 8) | (lo & 0xff));
    }
}
