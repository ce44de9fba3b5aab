/*
 * Checks four things in the scanner library: its pure URL helpers, its record database loaded from
 * the shipped scan.db resource, the ranking and classing of record types, and file-type detection
 * from leading bytes. The database test loads, queries and unloads one buffer in that order. It
 * then checks that an unloaded or unparseable database fails quietly with false, an empty array or
 * null. The file heads are built in memory, except the ELF one, which is read from /bin/sh.
 */
package com.telnedex.webguard.netfilter;

import static com.telnedex.webguard.netfilter.LibScan.RecordType.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnedex.webguard.netfilter.LibScan.BinaryType;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LibScanTest {
    /**
     * ISO-8859-1 maps each char to exactly one byte, so lengths in chars and in bytes agree for
     * the scan calls.
     */
    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void urlHelpers() {
        assertEquals("example.test/a", LibScan.normalizeUrl("HTTP://www.Example.test/A"));
        assertEquals("x.test/", LibScan.normalizeUrl("https://x.test/"));
        assertEquals("x.test", LibScan.normalizeUrl("www.x.test"));
        assertEquals("ftp://x.test", LibScan.normalizeUrl("ftp://x.test"));

        // Repeated slashes collapse, query and fragment are removed, and a trailing slash is
        // dropped.
        assertEquals("a.test/b/c", LibScan.canonicalizeUrl("http://www.a.test//b///c/?q=//1#f"));
        // The fragment is cut at '#' first, so a '?' after it goes too.
        assertEquals("a.test/x", LibScan.canonicalizeUrl("http://a.test/x#f?q"));
        // Port 80 is removed from the host whether or not a path follows; a ":80" after the first
        // path slash is kept.
        assertEquals("a.test", LibScan.canonicalizeUrl("http://a.test:80/"));
        assertEquals("a.test/x", LibScan.canonicalizeUrl("http://a.test:80/x"));
        assertEquals("a.test/p:80/x", LibScan.canonicalizeUrl("a.test/p:80/x"));

        // A non-default port is kept, and the host ends at '/' or '?' even when the query itself
        // holds a slash.
        assertEquals("a.test:8080", LibScan.getHostWithPort("http://www.a.test:8080/x?y"));
        assertEquals("a.test", LibScan.getHostWithPort("a.test?q=/x"));
        assertEquals("a.test", LibScan.getHostWithPort("https://a.test"));

        // The port is dropped; colons after the host, in the path or the query, are not taken as a
        // port.
        assertEquals("a.test", LibScan.getHostName("http://a.test:8080/x"));
        assertEquals("a.test", LibScan.getHostName("https://a.test/x:1"));
        assertEquals("a.test", LibScan.getHostName("a.test?x=1:2"));
        assertEquals("a.test", LibScan.getHostName("www.a.test"));
    }

    @Test
    public void shippedDatabase() throws Exception {
        // The database ships as UTF-8 text on the classpath and loadDB parses it into a buffer
        // that every later call takes.
        String text = new String(LibScan.class.getResourceAsStream("/scan.db").readAllBytes(), StandardCharsets.UTF_8);
        ByteBuffer db = LibScan.loadDB(0, text, 0);
        assertTrue(LibScan.dbIsLoaded(db));
        assertEquals(1, LibScan.dbGetVersion(db));

        byte[] host = bytes("malware.test");
        assertEquals(MALWARE, LibScan.scanRecordType(db, host, host.length));
        // The same host gives different types by path: this path is expected as FRAUD, while the
        // cart path below is CLEAN.
        byte[] url = bytes("shop.test/pay/now");
        assertEquals(FRAUD, LibScan.scanRecordType(db, url, url.length));
        byte[] clean = bytes("shop.test/cart");
        assertEquals(CLEAN, LibScan.scanRecordType(db, clean, clean.length));
        byte[] both = bytes("<a href=//ads.test/>x</a><a href=//malware.test/>");
        assertArrayEquals(new int[] {5, 6}, LibScan.dbScanData(db, both, both.length, LibScan.ScanType.HTML.getCode()));
        // The first 20 bytes end just after the ads.test link, so only that link's code, 6, is
        // found; the 5 in the full scan thus comes from the malware.test link.
        assertArrayEquals(new int[] {6}, LibScan.dbScanData(db, both, 20, 0));

        // A second unload of the same buffer returns false, and scanning it afterwards yields an
        // empty array rather than failing.
        assertTrue(LibScan.unloadDB(db));
        assertFalse(LibScan.dbIsLoaded(db));
        assertFalse(LibScan.unloadDB(db));
        assertEquals(0, LibScan.dbScanData(db, host, host.length, 0).length);
        assertNull(LibScan.loadDB(0, null, 0));
        // Text without a version line is rejected with null, as is null text.
        assertNull(LibScan.loadDB(0, "no version\n5 x.test", 0));
    }

    @Test
    public void recordTypeRanksAndClasses() {
        // Merging keeps the higher-ranked type of the two, so dangerous types beat ads and
        // third-party ads beat a social type; UNKNOWN merged with itself becomes CLEAN.
        assertEquals(FRAUD, LibScan.mergeRecordTypes(ADS, FRAUD));
        assertEquals(MALWARE, LibScan.mergeRecordTypes(MALWARE, CHARGEABLE));
        assertEquals(ADS_TPARTY, LibScan.mergeRecordTypes(SOCIAL_FB, ADS_TPARTY));
        assertEquals(SOCIAL_LJ, LibScan.mergeRecordTypes(ADS_OK, SOCIAL_LJ));
        assertEquals(WHITE, LibScan.mergeRecordTypes(WHITE, TEST));
        assertEquals(CLEAN, LibScan.mergeRecordTypes(UNKNOWN, UNKNOWN));

        // Checks each classifier against every enum constant, with the constant's name as the
        // assertion message so a failure names it.
        for (LibScan.RecordType type : LibScan.RecordType.values()) {
            assertEquals(type.name(), type == CHARGEABLE || type == FRAUD || type == MALWARE,
                    LibScan.isDangerousRecordType(type));
            assertEquals(type.name(), type.name().startsWith("SOCIAL"), LibScan.isSocialRecordType(type));
            assertEquals(type.name(), type == ADS || type == ADS_TPARTY, LibScan.isAdsRecordType(type));
        }
    }

    @Test
    public void binaryTypesFromFileHeads() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip has one entry, so its stream starts with a local file header.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
        }
        ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        // Even an empty gzip stream begins with the gzip header.
        new GZIPOutputStream(gzip).close();
        // The tar magic "ustar" sits at offset 257 of the first 512-byte block.
        byte[] tar = new byte[512];
        System.arraycopy(bytes("ustar"), 0, tar, 257, 5);
        // These are the first 64 bytes of /bin/sh; expecting ELF64 assumes a 64-bit shell.
        byte[] elf = Arrays.copyOf(Files.readAllBytes(Path.of("/bin/sh")), 64);
        byte[] dex = bytes("dex\n035\0\0\0\0\0");
        // "PK" anywhere but the start must not count as a zip.
        byte[] html = bytes("<html><body>PK</body></html>");

        Object[][] cases = {
                {zip.toByteArray(), BinaryType.ZIP}, {gzip.toByteArray(), BinaryType.GZIP},
                {tar, BinaryType.TAR}, {elf, BinaryType.ELF64}, {dex, BinaryType.DEX035},
                {html, BinaryType.UNKNOWN}, {Arrays.copyOf(tar, 261), BinaryType.UNKNOWN},
        };
        for (Object[] c : cases) {
            byte[] data = (byte[]) c[0];
            BinaryType type = LibScan.detectBinaryType(data, data.length);
            assertEquals(c[1], type);
            // Archive types carry codes 1 to 9, and executable types carry codes 20 and up.
            assertEquals(type.name(), type.getCode() >= 1 && type.getCode() <= 9, LibScan.isArchiveType(type));
            assertEquals(type.name(), type.getCode() >= 20, LibScan.isExecutableType(type));
        }
        // Three bytes are too few to recognise the ELF head.
        assertEquals(BinaryType.UNKNOWN, LibScan.detectBinaryType(elf, 3));
    }
}
