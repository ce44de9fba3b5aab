/* Native half of com.telnedex.webguard.netfilter.LibNative: checksums, packet headers,
 * socket owner lookup (NETLINK_SOCK_DIAG), user names and blocking mode. */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <fcntl.h>
#include <pwd.h>
#include <netinet/in.h>
#include <sys/socket.h>
#include <linux/netlink.h>
#include <linux/sock_diag.h>
#include <linux/inet_diag.h>

#define FN(name) Java_com_telnedex_webguard_netfilter_LibNative_##name

static uint32_t sum16(const uint8_t *p, int size, uint32_t sum) {
    for (; size > 1; p += 2, size -= 2)
        sum += (p[0] << 8) | p[1];
    if (size > 0)
        sum += p[0] << 8;
    return sum;
}

static uint16_t fold(uint32_t sum) {
    while (sum >> 16)
        sum = (sum & 0xffff) + (sum >> 16);
    return (uint16_t) ~sum;
}

/* TCP/UDP checksum of segment, with the pseudo-header of the IP header ip */
static uint16_t l4_checksum(int version, const uint8_t *ip, const uint8_t *segment, int size) {
    uint32_t sum;
    if (version == 6)
        sum = sum16(ip + 8, 32, 0) + ip[6] + (size >> 16) + (size & 0xffff);
    else
        sum = sum16(ip + 12, 8, 0) + ip[9] + size;
    return fold(sum16(segment, size, sum));
}

JNIEXPORT jshort JNICALL FN(calcCheckSum)(JNIEnv *env, jclass cls, jint ipVersion, jbyteArray data, jint offset, jint size) {
    uint8_t *p = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    uint16_t sum = l4_checksum(ipVersion, p, p + offset, size);
    (*env)->ReleasePrimitiveArrayCritical(env, data, p, JNI_ABORT);
    return (jshort) sum;
}

static void put16(uint8_t *p, int v) {
    p[0] = v >> 8;
    p[1] = v;
}

static void put32(uint8_t *p, uint32_t v) {
    put16(p, v >> 16);
    put16(p + 2, v);
}

JNIEXPORT jint JNICALL FN(addIpTcpHeaderNative)(JNIEnv *env, jclass cls, jbyteArray ipHeaders, jbyteArray tcpHeaders,
        jint tcpHeadersOffset, jbyteArray buffer, jint payloadOffset, jint payloadSize, jint srcPort, jint dstPort,
        jint tcpFlags, jint ack) {
    uint8_t addresses[8], tcp[20];
    (*env)->GetByteArrayRegion(env, ipHeaders, 12, 8, (jbyte *) addresses);
    (*env)->GetByteArrayRegion(env, tcpHeaders, tcpHeadersOffset, 20, (jbyte *) tcp);

    uint8_t *data = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
    uint8_t *ip = data + payloadOffset - 40, *th = ip + 20;
    memset(ip, 0, 40);
    ip[0] = 0x45;
    put16(ip + 2, payloadSize + 40);
    ip[8] = 64;
    ip[9] = IPPROTO_TCP;
    memcpy(ip + 12, addresses, 8);
    put16(ip + 10, fold(sum16(ip, 20, 0)));

    put16(th, srcPort);
    put16(th + 2, dstPort);
    memcpy(th + 4, tcp + 4, 4);
    put32(th + 8, ack);
    th[12] = 5 << 4;
    th[13] = tcpFlags;
    memcpy(th + 14, tcp + 14, 2);
    put16(th + 16, l4_checksum(4, ip, th, payloadSize + 20));
    (*env)->ReleasePrimitiveArrayCritical(env, buffer, data, 0);
    return payloadSize + 40;
}

JNIEXPORT jint JNICALL FN(netlinkFindUid)(JNIEnv *env, jclass cls, jbyteArray packet, jint packetSize, jboolean readIPv6) {
    uint8_t p[64];
    int size = packetSize < 64 ? packetSize : 64;
    if (size < 28)
        return -1;
    (*env)->GetByteArrayRegion(env, packet, 0, size, (jbyte *) p);

    struct {
        struct nlmsghdr nlh;
        struct inet_diag_req_v2 req;
    } msg = {
        .nlh = {.nlmsg_len = sizeof(msg), .nlmsg_type = SOCK_DIAG_BY_FAMILY, .nlmsg_flags = NLM_F_REQUEST},
        .req = {.idiag_states = ~0U, .id = {.idiag_cookie = {INET_DIAG_NOCOOKIE, INET_DIAG_NOCOOKIE}}},
    };
    int ports;
    if (readIPv6 && p[0] >> 4 == 6) {
        msg.req.sdiag_family = AF_INET6;
        msg.req.sdiag_protocol = p[6];
        memcpy(msg.req.id.idiag_src, p + 8, 16);
        memcpy(msg.req.id.idiag_dst, p + 24, 16);
        ports = 40;
    } else {
        msg.req.sdiag_family = AF_INET;
        msg.req.sdiag_protocol = p[9];
        memcpy(msg.req.id.idiag_src, p + 12, 4);
        memcpy(msg.req.id.idiag_dst, p + 16, 4);
        ports = (p[0] & 0x0f) * 4;
    }
    if (ports + 4 > size || (msg.req.sdiag_protocol != IPPROTO_TCP && msg.req.sdiag_protocol != IPPROTO_UDP))
        return -1;
    memcpy(&msg.req.id.idiag_sport, p + ports, 2);
    memcpy(&msg.req.id.idiag_dport, p + ports + 2, 2);

    int fd = socket(AF_NETLINK, SOCK_DGRAM | SOCK_CLOEXEC, NETLINK_SOCK_DIAG);
    if (fd < 0)
        return -1;
    int uid = -1;
    union {
        struct nlmsghdr nlh;
        char bytes[8192];
    } reply;
    struct sockaddr_nl kernel = {.nl_family = AF_NETLINK};
    if (sendto(fd, &msg, sizeof(msg), 0, (struct sockaddr *) &kernel, sizeof(kernel)) == sizeof(msg)) {
        ssize_t n = recv(fd, &reply, sizeof(reply), 0);
        if (n >= (ssize_t) NLMSG_LENGTH(sizeof(struct inet_diag_msg)) && reply.nlh.nlmsg_type == SOCK_DIAG_BY_FAMILY)
            uid = ((struct inet_diag_msg *) NLMSG_DATA(&reply.nlh))->idiag_uid;
    }
    close(fd);
    return uid;
}

JNIEXPORT jobjectArray JNICALL FN(getNameFromUid)(JNIEnv *env, jclass cls, jint uid) {
    char names[64][64];
    int count = 0;
    struct passwd *pw;
    setpwent();
    while ((pw = getpwent()) != NULL && count < 64)
        if ((jint) pw->pw_uid == uid) {
            strncpy(names[count], pw->pw_name, 63);
            names[count++][63] = 0;
        }
    endpwent();

    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, names[i]));
    return result;
}

JNIEXPORT void JNICALL FN(setBlocking)(JNIEnv *env, jclass cls, jint fd) {
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) & ~O_NONBLOCK);
}
