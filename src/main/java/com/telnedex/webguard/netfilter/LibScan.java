package com.telnedex.webguard.netfilter;

import java.nio.ByteBuffer;

public class LibScan {
    static {
        // Loading happens once, when the class is initialised, so every native method below is
        // bound before first use; if the library cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native");
    }

    /**
     * The helpers below pass a literal 0 as the scan type, which is the same code as UNKNOWN here.
     */
    public enum ScanType {
        UNKNOWN(0),
        DOMAIN(1),
        URL(2),
        HTML(3);

        private int code;

        private ScanType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }
    }


    public enum RecordType {
        UNKNOWN(0),
        TEST(1),
        WHITE(2),
        CHARGEABLE(3),
        FRAUD(4),
        MALWARE(5),
        ADS(6),
        ADS_TPARTY(7),
        ADS_OK(8),
        SOCIAL_OTHER(20),
        SOCIAL_GPLUS(21),
        SOCIAL_VK(22),
        SOCIAL_FB(23),
        SOCIAL_TWI(24),
        SOCIAL_ODNKLASS(25),
        SOCIAL_MAILRU(26),
        SOCIAL_LJ(27),
        SOCIAL_LINKEDIN(28),
        SOCIAL_MOIKRUG(29),
        CLEAN(255);

        private int code;

        private RecordType(int code) {
            this.code = code;
        }

        /**
         * Only the listed codes map to a named constant; gaps such as 9 to 19, 30 to 254, and
         * negative values all fall through to UNKNOWN, which the wrappers below turn into CLEAN.
         */
        public static RecordType fromCode(int code) {
            switch (code) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return TEST;
                case 2:
                    return WHITE;
                case 3:
                    return CHARGEABLE;
                case 4:
                    return FRAUD;
                case 5:
                    return MALWARE;
                case 6:
                    return ADS;
                case 7:
                    return ADS_TPARTY;
                case 8:
                    return ADS_OK;
                case 20:
                    return SOCIAL_OTHER;
                case 21:
                    return SOCIAL_GPLUS;
                case 22:
                    return SOCIAL_VK;
                case 23:
                    return SOCIAL_FB;
                case 24:
                    return SOCIAL_TWI;
                case 25:
                    return SOCIAL_ODNKLASS;
                case 26:
                    return SOCIAL_MAILRU;
                case 27:
                    return SOCIAL_LJ;
                case 28:
                    return SOCIAL_LINKEDIN;
                case 29:
                    return SOCIAL_MOIKRUG;
                case 255:
                    return CLEAN;
            }
            return UNKNOWN;
        }

        public final int getCode() {
            return this.code;
        }
    }

    public enum BinaryType {
        UNKNOWN(0),
        ZIP(1),
        TAR(2),
        GZIP(3),
        BZIP2(4),
        RAR4(5),
        RAR5(6),
        ZIP7(7),
        CAB(8),
        XZ(9),
        ELF32(20),
        ELF64(21),
        DEX035(22);

        private int code;

        private BinaryType(int code) {
            this.code = code;
        }

        /**
         * Codes 10 to 19 and anything above 22 or below 0 have no constant and come back as
         * UNKNOWN.
         */
        public static BinaryType fromCode(int code) {
            switch (code) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return ZIP;
                case 2:
                    return TAR;
                case 3:
                    return GZIP;
                case 4:
                    return BZIP2;
                case 5:
                    return RAR4;
                case 6:
                    return RAR5;
                case 7:
                    return ZIP7;
                case 8:
                    return CAB;
                case 9:
                    return XZ;
                case 20:
                    return ELF32;
                case 21:
                    return ELF64;
                case 22:
                    return DEX035;
            }
            return UNKNOWN;
        }

        public final int getCode() {
            return this.code;
        }
    }

    public static native ByteBuffer loadDB(final int dbType, final String keys, final int flags);

    public static native boolean dbIsLoaded(final ByteBuffer buffer);

    public static native int dbGetVersion(final ByteBuffer buffer);

    public static native int[] dbScanData(final ByteBuffer buffer, final byte[] data, final long dataSize, final int scanType);

    public static native boolean unloadDB(final ByteBuffer buffer);

    public static native short recordTypeGetMajor(final int recordType1, final int recordType2);

    public static native boolean recordTypeIsDangerous(final int recordType);

    public static native boolean recordTypeIsSocial(final int recordType);

    public static native boolean recordTypeIsAds(final int recordType);

    public static native short binaryDataSearchType(final byte[] data, final long dataSize, final int scanType);

    public static native boolean binaryTypeIsExecutable(final int binaryType);

    public static native boolean binaryTypeIsArchive(final int binaryType);


    /**
     * Only the first element of the native result is used. A null or empty array means no match
     * and gives CLEAN, and an unmapped code also gives CLEAN, so this never returns UNKNOWN. For
     * example, a result of {5, 2} yields MALWARE.
     */
    public static RecordType scanRecordType(ByteBuffer buffer, final byte[] data, final long dataSize) {
        RecordType scanRecordType = RecordType.CLEAN;

        int[] result = dbScanData(buffer, data, dataSize, 0);

        if (result != null && result.length != 0) {
            scanRecordType = RecordType.fromCode(result[0]);
            if (scanRecordType == RecordType.UNKNOWN) {
                scanRecordType = RecordType.CLEAN;
            }
        }

        return scanRecordType;
    }


    /**
     * The native call chooses which of the two codes dominates; if its answer has no constant, the
     * merge falls back to CLEAN rather than UNKNOWN.
     */
    public static RecordType mergeRecordTypes(final RecordType recordTypeOne, final RecordType recordTypeTwo) {
        RecordType mergeRecordType = RecordType.fromCode(recordTypeGetMajor(recordTypeOne.getCode(), recordTypeTwo.getCode()));

        if (mergeRecordType == RecordType.UNKNOWN) {
            mergeRecordType = RecordType.CLEAN;
        }

        return mergeRecordType;
    }

    /**
     * The native short is widened to int before lookup; an unrecognised signature becomes UNKNOWN,
     * not CLEAN.
     */
    public static BinaryType detectBinaryType(final byte[] data, final long dataSize) {
        return BinaryType.fromCode(binaryDataSearchType(data, dataSize, 0));
    }

    /**
     * The three record checks send only the enum's numeric code, so their results depend entirely
     * on the native rules for that code.
     */
    public static boolean isDangerousRecordType(final RecordType recordType) {
        return recordTypeIsDangerous(recordType.getCode());
    }

    public static boolean isSocialRecordType(final RecordType recordType) {
        return recordTypeIsSocial(recordType.getCode());
    }

    public static boolean isAdsRecordType(final RecordType recordType) {
        return recordTypeIsAds(recordType.getCode());
    }


    /**
     * Archive and executable tests likewise forward the BinaryType code unchanged.
     */
    public static boolean isArchiveType(final BinaryType binaryType) {
        return binaryTypeIsArchive(binaryType.getCode());
    }

    public static boolean isExecutableType(final BinaryType binaryType) {
        return binaryTypeIsExecutable(binaryType.getCode());
    }


    public static String normalizeUrl(final String uri) {
        String returnUri = uri.toLowerCase();

        if (returnUri.startsWith("http://www.")) {
            returnUri = returnUri.substring(11);
        } else if (returnUri.startsWith("http://")) {
            returnUri = returnUri.substring(7);
        } else if (returnUri.startsWith("https://www.")) {
            returnUri = returnUri.substring(12);
        } else if (returnUri.startsWith("https://")) {
            returnUri = returnUri.substring(8);
        } else if (returnUri.startsWith("www.")) {
            returnUri = returnUri.substring(4);
        }

        return returnUri;
    }


    public static String canonicalizeUrl(final String uri) {
        String returnUri = normalizeUrl(uri);

        // cut  GET params
        final int getIndex = returnUri.indexOf("?");
        final int hashIndex = returnUri.indexOf("#");
        // The cut point ends up as whichever of '#' or '?' appears first: hash if only it exists
        // or it precedes '?', otherwise '?', otherwise -1 when neither is present.
        int parIndex = hashIndex;

        if (hashIndex != -1 && getIndex != -1 && hashIndex < getIndex) { // hashIndex < getIndex remove more char post url
            parIndex = hashIndex;
        } else if (getIndex != -1) {
            parIndex = getIndex;
        }

        if (parIndex != -1) {
            returnUri = returnUri.substring(0, parIndex);
        }

        // Runs of slashes are collapsed because the scheme is already gone, so any "//" left is
        // inside the path; "a.com//b///c" becomes "a.com/b/c".
        if (returnUri.indexOf("//") != -1) {
            returnUri = returnUri.replaceAll("/+", "/");
        }

        // ending on /
        if (returnUri.endsWith("/")) {
            // After collapsing, at most one trailing slash can remain, so a single cut is enough.
            returnUri = returnUri.substring(0, returnUri.length() - 1);
        }

        // ending on :80
        if (returnUri.endsWith(":80"))
            returnUri = returnUri.substring(0, returnUri.length() - 3);

        // A ":80/" is dropped only when its slash is the first slash, which means the port sits in
        // the host part; the three characters ":80" go and the slash stays, so "a.com:80/x"
        // becomes "a.com/x".
        final int first_slash = returnUri.indexOf("/");

        if (first_slash != -1) {
            final int port_80_pos = returnUri.indexOf(":80/");
            if (port_80_pos != -1 && first_slash > port_80_pos) {
                returnUri = returnUri.substring(0, port_80_pos) + returnUri.substring(port_80_pos + 3);
            }
        }

        return returnUri;
    }

    /**
     * Returns the host and any port by cutting at the earlier of '/' and '?'.
     */
    public static String getHostWithPort(final String uri) {
        String normUri = normalizeUrl(uri);

        int first_slash = normUri.indexOf("/");
        int first_q = normUri.indexOf("?");
        int first_pos = first_slash;

        // The slash is used when it exists and no '?' comes before it; otherwise first_q is taken,
        // which is -1 when neither appears. For "a.com:8080?x=/y" the '?' at 10 precedes the slash
        // at 12, giving "a.com:8080".
        if ((first_q == -1 || first_slash == -1 || first_q >= first_slash) && first_slash != -1) {
            first_pos = first_slash;
        } else {
            first_pos = first_q;
        }

        if (first_pos != -1) {
            normUri = normUri.substring(0, first_pos);
        }

        return normUri;
    }

    /**
     * Like getHostWithPort but also cuts at ':', so the port is dropped; "a.com:8080/x" becomes
     * "a.com".
     */
    public static String getHostName(final String uri) {
        String normUri = normalizeUrl(uri);

        int first_slash = normUri.indexOf("/");
        int first_colon = normUri.indexOf(":");
        int first_q = normUri.indexOf("?");
        int first_pos = first_colon;

        // First step: take the earlier of ':' and '/', falling back to the colon index, possibly
        // -1, when there is no slash.
        if ((first_colon == -1 || first_slash == -1 || first_colon >= first_slash) && first_slash != -1) {
            first_pos = first_slash;
        } else {
            first_pos = first_colon;
        }

        // Second step: a '?' before that position wins, so "a.com?p=1:2" cuts at index 5 rather
        // than at the colon at 9.
        if ((first_q == -1 || first_pos == -1 || first_q >= first_pos) && first_pos != -1) {
            first_pos = first_pos;
        } else {
            first_pos = first_q;
        }


        // With no delimiter at all, the whole normalised string is returned as the host.
        if (first_pos != -1) {
            normUri = normUri.substring(0, first_pos);
        }

        return normUri;
    }

}
