/*
 * Keeps running MD5 and SHA-1 digests and a byte count of everything passed to update, in the
 * order it was fed; callers read the results from the public fields.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** MD5 and SHA-1 of a response body, fed as it passes. */
public class ContentDigester {
    public final MessageDigest md5Digest;
    public final MessageDigest sha1Digest;
    public long byteCount;

    public ContentDigester() {
        try {
            md5Digest = MessageDigest.getInstance("MD5");
            sha1Digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide both algorithms, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data, int offset, int length) {
        md5Digest.update(data, offset, length);
        sha1Digest.update(data, offset, length);
        byteCount += length;
    }
}
