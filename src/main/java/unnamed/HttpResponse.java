/*
 * Parsed response header fields; checkResponse acts only on a non-negative headerLength.
 */
package unnamed;

public class HttpResponse {
    public int statusCode;
    public String contentType;
    public int contentLength;
    public String contentEncoding;
    public boolean chunked;
    public String fileName;
    public int headerLength;
}
