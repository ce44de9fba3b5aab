package unnamed;

public class ByteUtils {
    /** @return the index just past the first CRLFCRLF in data[from, to), or -1 */
    public static int findHeaderEnd(byte[] data, int from, int to) {
        for (int i = from; i + 4 <= to; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                return i + 4;
            }
        }
        return -1;
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
