package unnamed;

import com.telnedex.webguard.NotifyActivity;
import com.telnedex.webguard.netfilter.LibScan;

public class BodyBufferFactory {
    public static BodyBuffer create(int capacity) {
        return new BodyBuffer(capacity);
    }

    /** Scans a complete page; a dangerous record type found in it is shown to the user. */
    public static void process(BodyBuffer bodyBuffer) {
        int[] found = LibScan.dbScanData(ProxyPolicy.db, bodyBuffer.data, bodyBuffer.size,
                LibScan.ScanType.HTML.getCode());
        if (found.length > 0) {
            LibScan.RecordType type = LibScan.RecordType.fromCode(found[0]);
            if (LibScan.isDangerousRecordType(type)) {
                NotifyActivity.show("Page contains " + type + " content", null);
            }
        }
    }
}
