/*
 * Each call returns a new heap ByteBuffer; nothing is reused.
 */
package unnamed;

import java.nio.ByteBuffer;

public class BufferPool {
    public static ByteBuffer allocate(int size) {
        return ByteBuffer.allocate(size);
    }
}
