package unnamed;

import java.util.Arrays;

/** A response collected until it is complete; grows as it is written. */
public class BodyBuffer {
    byte[] data;
    public int size;

    public BodyBuffer(int capacity) {
        data = new byte[capacity];
    }

    public void write(byte[] bytes, int offset, int length) {
        if (size + length > data.length) {
            data = Arrays.copyOf(data, Math.max(size + length, data.length * 2));
        }
        System.arraycopy(bytes, offset, data, size, length);
        size += length;
    }
}
