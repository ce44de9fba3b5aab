package unnamed;

import java.nio.charset.StandardCharsets;

/** Reads the CRLF-ended lines of a header from data. */
public class LineReader {
    private final byte[] data;
    private int offset;

    public LineReader(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    /** @return the next line without its CRLF; null at the blank line that ends the header, or at the end of the data */
    public String readLine() {
        for (int end = offset; end + 1 < data.length; end++) {
            if (data[end] == '\r' && data[end + 1] == '\n') {
                String line = new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
                offset = end + 2;
                return line.isEmpty() ? null : line;
            }
        }
        return null;
    }
}
