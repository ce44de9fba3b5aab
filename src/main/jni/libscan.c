/* Native half of com.telnedex.webguard.netfilter.LibScan: the scan database (text: a version
 * line, then "<record type code> <key>" lines), record type ranking and binary type detection. */
#define _GNU_SOURCE
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_telnedex_webguard_netfilter_LibScan_##name

struct entry {
    int code;
    size_t length;
    char *key;
};

struct db {
    int loaded;
    int type;
    int version;
    int count;
    struct entry *entries;
};

/* dataSize, as far as data reaches */
static jsize clamp(JNIEnv *env, jbyteArray data, jlong dataSize, jsize most) {
    jsize length = (*env)->GetArrayLength(env, data);
    if (length > most)
        length = most;
    return dataSize < 0 ? 0 : dataSize < length ? (jsize) dataSize : length;
}

static struct db *db_of(JNIEnv *env, jobject buffer) {
    return buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jobject JNICALL FN(loadDB)(JNIEnv *env, jclass cls, jint dbType, jstring keys, jint flags) {
    if (keys == NULL)
        return NULL;
    const char *text = (*env)->GetStringUTFChars(env, keys, NULL);
    char *copy = strdup(text), *line, *rest = copy;
    (*env)->ReleaseStringUTFChars(env, keys, text);

    struct db *db = NULL;
    int version, code, key;
    if ((line = strsep(&rest, "\n")) != NULL && sscanf(line, "%d", &version) == 1) {
        db = calloc(1, sizeof(struct db));
        db->loaded = 1;
        db->type = dbType;
        db->version = version;
        while ((line = strsep(&rest, "\n")) != NULL) {
            line[strcspn(line, "\r")] = 0;
            if (sscanf(line, "%d %n", &code, &key) != 1 || line[key] == 0)
                continue;
            db->entries = realloc(db->entries, (db->count + 1) * sizeof(struct entry));
            db->entries[db->count++] = (struct entry) {code, strlen(line + key), strdup(line + key)};
        }
    }
    free(copy);
    return db == NULL ? NULL : (*env)->NewDirectByteBuffer(env, db, sizeof(struct db));
}

JNIEXPORT jboolean JNICALL FN(dbIsLoaded)(JNIEnv *env, jclass cls, jobject buffer) {
    struct db *db = db_of(env, buffer);
    return db != NULL && db->loaded;
}

JNIEXPORT jint JNICALL FN(dbGetVersion)(JNIEnv *env, jclass cls, jobject buffer) {
    struct db *db = db_of(env, buffer);
    return db != NULL && db->loaded ? db->version : -1;
}

JNIEXPORT jboolean JNICALL FN(unloadDB)(JNIEnv *env, jclass cls, jobject buffer) {
    struct db *db = db_of(env, buffer);
    if (db == NULL || !db->loaded)
        return JNI_FALSE;
    for (int i = 0; i < db->count; i++)
        free(db->entries[i].key);
    free(db->entries);
    /* the header stays, since Java still holds the buffer over it */
    *db = (struct db) {0};
    return JNI_TRUE;
}

static int rank(int type) {
    static const int ranked[] = {5, 4, 3, 6, 7, -1, 8, 2, 1, 255}; /* -1: the social types, 20..29 */
    if (type >= 20 && type <= 29)
        type = -1;
    for (int i = 0; i < 10; i++)
        if (ranked[i] == type)
            return 10 - i;
    return 0;
}

static int major(int a, int b) {
    return rank(b) > rank(a) ? b : a;
}

JNIEXPORT jshort JNICALL FN(recordTypeGetMajor)(JNIEnv *env, jclass cls, jint a, jint b) {
    return (jshort) major(a, b);
}

JNIEXPORT jintArray JNICALL FN(dbScanData)(JNIEnv *env, jclass cls, jobject buffer, jbyteArray data, jlong dataSize, jint scanType) {
    struct db *db = db_of(env, buffer);
    int count = db == NULL ? 0 : db->count, found = 0, codes[count + 1];
    if (count > 0) {
        jsize size = clamp(env, data, dataSize, 0x7fffffff);
        jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
        for (int i = 0; i < count; i++) {
            if (memmem(bytes, size, db->entries[i].key, db->entries[i].length) == NULL)
                continue;
            codes[found] = db->entries[i].code;
            if (found > 0 && major(codes[0], codes[found]) != codes[0]) {
                codes[found] = codes[0];
                codes[0] = db->entries[i].code;
            }
            found++;
        }
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
    jintArray result = (*env)->NewIntArray(env, found);
    (*env)->SetIntArrayRegion(env, result, 0, found, codes);
    return result;
}

JNIEXPORT jboolean JNICALL FN(recordTypeIsDangerous)(JNIEnv *env, jclass cls, jint type) {
    return type == 3 || type == 4 || type == 5;
}

JNIEXPORT jboolean JNICALL FN(recordTypeIsSocial)(JNIEnv *env, jclass cls, jint type) {
    return type >= 20 && type <= 29;
}

JNIEXPORT jboolean JNICALL FN(recordTypeIsAds)(JNIEnv *env, jclass cls, jint type) {
    return type == 6 || type == 7;
}

static const struct {
    int type, offset, length;
    const char *magic;
} heads[] = {
    {1, 0, 4, "PK\3\4"}, {2, 257, 5, "ustar"}, {3, 0, 2, "\x1f\x8b"}, {4, 0, 3, "BZh"},
    {6, 0, 8, "Rar!\x1a\x07\x01\x00"}, {5, 0, 7, "Rar!\x1a\x07\x00"}, {7, 0, 6, "7z\xbc\xaf\x27\x1c"},
    {8, 0, 4, "MSCF"}, {9, 0, 6, "\xfd" "7zXZ\0"}, {20, 0, 5, "\x7f" "ELF\1"}, {21, 0, 5, "\x7f" "ELF\2"},
    {22, 0, 8, "dex\n035\0"},
};

JNIEXPORT jshort JNICALL FN(binaryDataSearchType)(JNIEnv *env, jclass cls, jbyteArray data, jlong dataSize, jint scanType) {
    jbyte head[262];
    int size = clamp(env, data, dataSize, sizeof(head)), type = 0;
    (*env)->GetByteArrayRegion(env, data, 0, size, head);
    for (unsigned i = 0; i < sizeof(heads) / sizeof(heads[0]) && type == 0; i++)
        if (heads[i].offset + heads[i].length <= size && memcmp(head + heads[i].offset, heads[i].magic, heads[i].length) == 0)
            type = heads[i].type;
    return (jshort) type;
}

JNIEXPORT jboolean JNICALL FN(binaryTypeIsExecutable)(JNIEnv *env, jclass cls, jint type) {
    return type >= 20 && type <= 22;
}

JNIEXPORT jboolean JNICALL FN(binaryTypeIsArchive)(JNIEnv *env, jclass cls, jint type) {
    return type >= 1 && type <= 9;
}
