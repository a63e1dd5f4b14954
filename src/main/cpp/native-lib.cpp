// native-lib: WorkerService's backup index and file times, ServerConnect's link to the app's server.
//
// Backup index bytes (little endian): "VKBI", version 1, name, count_parts i32, data_time i64, android_ver i32, tree.
// tree = i32 count, then per entity: u8 kind (0 folder, 1 file), name, then a folder's tree or a file's backup_name
// and parts (i32 count, -1 = null, then i32 each). A string is i32 byte length (-1 = null) and UTF-8 bytes.
//
// App server protocol, TCP to the "vkbackup.server" setting (host:port). Lines end with LF, fields are split by TAB,
// and inside a field \ TAB LF CR are sent as \\ \t \n \r (UTF-8). Each call opens its own connection.
//   client: HELLO <hex of the key bytes>    server: OK, or DENIED and closes
//   client: STAT <code> [<text>]            no answer (no text field: no text)
//   client: NEWS                            server: announcements, then END; an announcement is one of
//           UPDATE <version name> <version code> <priority> <changelog> | MESSAGE <title> <text> | DONAT | SHARE
//   client: APK                             server: SIZE <n> and n raw bytes, or NONE
#include <jni.h>
#include <algorithm>
#include <atomic>
#include <cstdarg>
#include <cstdio>
#include <cstdlib>
#include <mutex>
#include <string>
#include <thread>
#include <vector>
#include <netdb.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>
#include <fcntl.h>

#define JFUN(cls, name) extern "C" JNIEXPORT auto JNICALL Java_com_dordevex_vkbackup_##cls##_00024Companion_##name

static jbyteArray bytes(JNIEnv* e, const std::string& s) {
    jbyteArray a = e->NewByteArray((jsize) s.size());
    e->SetByteArrayRegion(a, 0, (jsize) s.size(), (const jbyte*) s.data());
    return a;
}

static std::string str(JNIEnv* e, jbyteArray a) {
    std::string r(e->GetArrayLength(a), '\0');
    e->GetByteArrayRegion(a, 0, (jsize) r.size(), (jbyte*) &r[0]);
    return r;
}

static std::string utf8(JNIEnv* e, jstring s) {
    e->PushLocalFrame(8);
    jmethodID m = e->GetMethodID(e->GetObjectClass(s), "getBytes", "(Ljava/lang/String;)[B");
    std::string r = str(e, (jbyteArray) e->CallObjectMethod(s, m, e->NewStringUTF("UTF-8")));
    e->PopLocalFrame(nullptr);
    return r;
}

static jstring jstr(JNIEnv* e, const std::string& s) {
    e->PushLocalFrame(8);
    jclass c = e->FindClass("java/lang/String");
    jobject r = e->NewObject(c, e->GetMethodID(c, "<init>", "([BLjava/lang/String;)V"), bytes(e, s), e->NewStringUTF("UTF-8"));
    return (jstring) e->PopLocalFrame(r);
}

// ---------------- backup index

struct Out {
    std::string b;
    void num(uint64_t v, int k) { while (k--) { b += (char) v; v >>= 8; } }
    void str(JNIEnv* e, jobject s) {
        if (!s) return num(~0u, 4);
        std::string u = utf8(e, (jstring) s);
        num(u.size(), 4);
        b += u;
    }
};

struct In {
    const uint8_t* p; size_t n, pos; bool bad;
    bool need(uint64_t k) { if (n - pos < k) bad = true; return !bad; }
    uint64_t num(int k) {
        uint64_t v = 0;
        if (need(k)) for (int i = 0; i < k; i++) v |= (uint64_t) p[pos++] << 8 * i;
        return v;
    }
    jstring str(JNIEnv* e) {
        uint32_t len = (uint32_t) num(4);
        if (len == ~0u || !need(len)) return nullptr;
        pos += len;
        return jstr(e, std::string((const char*) p + pos - len, len));
    }
};

struct J {
    JNIEnv* e;
    jclass list = c("java/util/ArrayList"), ilist = c("java/util/List"), ent = c("com/dordevex/vkbackup/BackupEntity"),
        integer = c("java/lang/Integer"), ints = c("[I"), idx = c("com/dordevex/vkbackup/BackupIndex");
    jmethodID size = m(ilist, "size", "()I"), get = m(ilist, "get", "(I)Ljava/lang/Object;"),
        add = m(ilist, "add", "(Ljava/lang/Object;)Z"), newList = m(list, "<init>", "(I)V"),
        intValue = m(c("java/lang/Number"), "intValue", "()I"),
        valueOf = e->GetStaticMethodID(integer, "valueOf", "(I)Ljava/lang/Integer;"),
        newEnt = m(ent, "<init>", "(Ljava/lang/String;Z)V"), name = m(ent, "getName", "()Ljava/lang/String;"),
        tree = m(ent, "getTree", "()Ljava/util/ArrayList;"), backup = m(ent, "getBackup_name", "()Ljava/lang/String;"),
        parts = m(ent, "getParts", "()Ljava/lang/Object;"), setTree = m(ent, "setTree", "(Ljava/util/ArrayList;)V"),
        setBackup = m(ent, "setBackup_name", "(Ljava/lang/String;)V"), setParts = m(ent, "setParts", "(Ljava/lang/Object;)V");
    jclass c(const char* n) { return e->FindClass(n); }
    jmethodID m(jclass k, const char* n, const char* s) { return e->GetMethodID(k, n, s); }
};

static void writeTree(J& j, jobject tree, Out& o) {
    JNIEnv* e = j.e;
    jint n = e->CallIntMethod(tree, j.size);
    o.num(n, 4);
    for (jint i = 0; i < n && !e->ExceptionCheck(); i++) {
        e->PushLocalFrame(16);
        jobject ent = e->CallObjectMethod(tree, j.get, i), sub = e->CallObjectMethod(ent, j.tree);
        o.num(sub ? 0 : 1, 1);
        o.str(e, e->CallObjectMethod(ent, j.name));
        if (sub) writeTree(j, sub, o);
        else {
            o.str(e, e->CallObjectMethod(ent, j.backup));
            jobject p = e->CallObjectMethod(ent, j.parts);
            bool arr = p && e->IsInstanceOf(p, j.ints);
            jint k = !p ? -1 : arr ? e->GetArrayLength((jarray) p) : e->CallIntMethod(p, j.size);
            o.num(k, 4);
            for (jint x = 0; x < k && !e->ExceptionCheck(); x++) {
                jint v = 0;
                if (arr) e->GetIntArrayRegion((jintArray) p, x, 1, &v);
                else {
                    jobject it = e->CallObjectMethod(p, j.get, x);
                    v = e->CallIntMethod(it, j.intValue);
                    e->DeleteLocalRef(it);
                }
                o.num(v, 4);
            }
        }
        e->PopLocalFrame(nullptr);
    }
}

static jobject readTree(J& j, In& in, int depth) {
    JNIEnv* e = j.e;
    uint32_t n = (uint32_t) in.num(4);
    if (depth > 1000 || !in.need(n)) return in.bad = true, nullptr;   // an entity takes a byte at least
    jobject list = e->NewObject(j.list, j.newList, (jint) n);
    for (uint32_t i = 0; i < n && !in.bad && !e->ExceptionCheck(); i++) {
        e->PushLocalFrame(16);
        int kind = (int) in.num(1);
        jstring name = in.str(e);
        if (!name || kind > 1) in.bad = true;
        else {
            jobject ent = e->NewObject(j.ent, j.newEnt, name, (jboolean) (kind == 0));
            if (kind == 0) e->CallVoidMethod(ent, j.setTree, readTree(j, in, depth + 1));
            else {
                e->CallVoidMethod(ent, j.setBackup, in.str(e));
                uint32_t k = (uint32_t) in.num(4);
                jobject parts = nullptr;
                if (k != ~0u && in.need(4ull * k)) {
                    parts = e->NewObject(j.list, j.newList, (jint) k);
                    while (k--) {
                        jobject v = e->CallStaticObjectMethod(j.integer, j.valueOf, (jint) in.num(4));
                        e->CallBooleanMethod(parts, j.add, v);
                        e->DeleteLocalRef(v);
                    }
                }
                e->CallVoidMethod(ent, j.setParts, parts);
            }
            e->CallBooleanMethod(list, j.add, ent);
        }
        e->PopLocalFrame(nullptr);
    }
    return in.bad || e->ExceptionCheck() ? nullptr : list;
}

JFUN(WorkerService, genBackupIndex)(JNIEnv* e, jobject, jobject index) -> jbyteArray {
    J j{e};
    Out o{std::string("VKBI\1")};
    o.str(e, e->CallObjectMethod(index, j.m(j.idx, "getName", "()Ljava/lang/String;")));
    o.num(e->CallIntMethod(index, j.m(j.idx, "getCount_parts", "()I")), 4);
    o.num(e->CallLongMethod(index, j.m(j.idx, "getData_time", "()J")), 8);
    o.num(e->CallIntMethod(index, j.m(j.idx, "getAndroid_ver", "()I")), 4);
    writeTree(j, e->CallObjectMethod(index, j.m(j.idx, "getTree", "()Ljava/util/ArrayList;")), o);
    return e->ExceptionCheck() ? nullptr : bytes(e, o.b);
}

JFUN(WorkerService, genIndexByData)(JNIEnv* e, jobject, jbyteArray data) -> jobject {
    J j{e};
    std::string b = str(e, data);
    In in{(const uint8_t*) b.data(), b.size(), 5, b.size() < 5 || b.compare(0, 5, "VKBI\1") != 0};
    jstring name = in.str(e);
    jint parts = (jint) in.num(4);
    jlong time = (jlong) in.num(8);
    jint ver = (jint) in.num(4);
    jobject tree = name ? readTree(j, in, 0) : nullptr, idx = nullptr;
    if (tree && in.pos == in.n) {
        idx = e->NewObject(j.idx, j.m(j.idx, "<init>", "(Ljava/util/ArrayList;Ljava/lang/String;)V"), tree, name);
        e->CallVoidMethod(idx, j.m(j.idx, "setName", "(Ljava/lang/String;)V"), name);
        e->CallVoidMethod(idx, j.m(j.idx, "setCount_parts", "(I)V"), parts);
        e->CallVoidMethod(idx, j.m(j.idx, "setData_time", "(J)V"), time);
        e->CallVoidMethod(idx, j.m(j.idx, "setAndroid_ver", "(I)V"), ver);
    }
    if (!idx && !e->ExceptionCheck())
        e->ThrowNew(e->FindClass("java/lang/IllegalArgumentException"), "not a backup index");
    return e->ExceptionCheck() ? nullptr : idx;
}

JFUN(WorkerService, getFileTimeCreate)(JNIEnv*, jobject, jint fd) -> jlong {
#if defined(STATX_BTIME) && (!defined(__ANDROID__) || __ANDROID_API__ >= 30)
    struct statx sx{};
    if (statx(fd, "", AT_EMPTY_PATH, STATX_BTIME | STATX_CTIME, &sx) == 0) {
        auto& t = (sx.stx_mask & STATX_BTIME) ? sx.stx_btime : sx.stx_ctime;
        return (jlong) t.tv_sec * 1000 + t.tv_nsec / 1000000;
    }
#endif
    struct stat st{};
    if (fstat(fd, &st) != 0) return 0;
    return (jlong) st.st_ctim.tv_sec * 1000 + st.st_ctim.tv_nsec / 1000000;
}

// ---------------- app server

static std::mutex mu;
static std::string filesDir, keyHex;
static std::atomic<bool> stopDownload{false};
static int downloadFd = -1;

struct Conn {
    int fd = -1;
    std::string buf;
    ~Conn() { if (fd >= 0) close(fd); }
    bool open(const std::string& addr) {
        size_t c = addr.rfind(':');
        addrinfo hints{}, *res;
        hints.ai_socktype = SOCK_STREAM;
        if (c == std::string::npos || getaddrinfo(addr.substr(0, c).c_str(), addr.c_str() + c + 1, &hints, &res))
            return false;
        timeval tv{15, 0};
        for (addrinfo* a = res; a && fd < 0; a = a->ai_next) {
            fd = socket(a->ai_family, SOCK_STREAM | SOCK_CLOEXEC, 0);
            setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
            if (fd >= 0 && connect(fd, a->ai_addr, a->ai_addrlen) != 0) close(fd), fd = -1;
        }
        freeaddrinfo(res);
        return fd >= 0;
    }
    bool send(const std::string& s) {
        ssize_t n = 0;
        for (size_t d = 0; d < s.size() && n >= 0; d += n) n = ::send(fd, s.data() + d, s.size() - d, MSG_NOSIGNAL);
        return n >= 0;
    }
    long raw(char* dst, size_t max) {
        if (buf.empty()) return recv(fd, dst, max, 0);
        size_t n = buf.copy(dst, max);
        buf.erase(0, n);
        return (long) n;
    }
    bool line(std::string& l) {
        size_t p;
        char t[4096];
        for (ssize_t n; (p = buf.find('\n')) == std::string::npos; buf.append(t, n))
            if ((n = recv(fd, t, sizeof t, 0)) <= 0) return false;
        l = buf.substr(0, p);
        buf.erase(0, p + 1);
        return true;
    }
};

static const std::string plain = "\\\t\n\r", escaped = "\\tnr";

static std::string esc(const std::string& s) {
    std::string r;
    for (char c : s) {
        size_t i = plain.find(c);
        r += i == std::string::npos ? std::string(1, c) : std::string{'\\', escaped[i]};
    }
    return r;
}

static std::vector<std::string> fields(const std::string& l) {
    std::vector<std::string> f(1);
    for (size_t i = 0; i < l.size(); i++) {
        size_t k = l[i] == '\\' && i + 1 < l.size() ? escaped.find(l[++i]) : std::string::npos;
        if (l[i] == '\t' && k == std::string::npos) f.emplace_back();
        else f.back() += k == std::string::npos ? l[i] : plain[k];
    }
    return f;
}

// the hello line and the server address, or "" when there is no server setting or no key
static std::string hello(JNIEnv* e, jobject comp, std::string& addr) {
    jclass sys = e->FindClass("java/lang/System");
    auto v = (jstring) e->CallStaticObjectMethod(sys, e->GetStaticMethodID(sys, "getProperty",
        "(Ljava/lang/String;)Ljava/lang/String;"), e->NewStringUTF("vkbackup.server"));
    addr = v ? utf8(e, v) : "";
    std::lock_guard<std::mutex> g(mu);
    if (!addr.empty() && keyHex.empty()) {
        auto key = (jbyteArray) e->CallObjectMethod(comp, e->GetMethodID(e->GetObjectClass(comp), "getKeyFD", "()[B"));
        if (e->ExceptionCheck()) return e->ExceptionClear(), "";
        char h[3];
        for (char c : str(e, key)) snprintf(h, 3, "%02x", (uint8_t) c), keyHex += h;
    }
    return addr.empty() || keyHex.empty() ? "" : "HELLO\t" + keyHex + "\n";
}

static bool call(JNIEnv* e, jobject comp, const char* name, const char* sig = "()V", ...) {
    va_list args;
    va_start(args, sig);
    e->CallVoidMethodV(comp, e->GetMethodID(e->GetObjectClass(comp), name, sig), args);
    va_end(args);
    return !e->ExceptionCheck();
}

JFUN(ServerConnect, sendStatistic)(JNIEnv* e, jobject comp, jint code, jstring msg) -> void {
    std::string addr, h = hello(e, comp, addr);
    if (h.empty()) return;
    h += "STAT\t" + std::to_string(code) + (msg ? "\t" + esc(utf8(e, msg)) : "") + "\n";
    std::thread([addr, h] {
        Conn c;
        std::string l;
        if (c.open(addr) && c.send(h) && shutdown(c.fd, SHUT_WR) == 0) while (c.line(l)) {}
    }).detach();
}

JFUN(ServerConnect, connectServer)(JNIEnv* e, jobject comp, jstring dir) -> void {
    std::string d = utf8(e, dir), addr, h = hello(e, comp, addr), l;
    { std::lock_guard<std::mutex> g(mu); filesDir = d; }
    if (h.empty()) return;
    jclass ver = e->FindClass("android/os/Build$VERSION"), build = e->FindClass("android/os/Build");
    jint sdk = e->GetStaticIntField(ver, e->GetStaticFieldID(ver, "SDK_INT", "I"));
    auto model = (jstring) e->GetStaticObjectField(build, e->GetStaticFieldID(build, "MODEL", "Ljava/lang/String;"));
    std::vector<std::vector<std::string>> news;
    {
        Conn c;
        h += "STAT\t6\t" + std::to_string(sdk) + "\nSTAT\t7\t" + esc(model ? utf8(e, model) : "") + "\nNEWS\n";
        if (!c.open(addr) || !c.send(h) || !c.line(l) || l != "OK") return;
        while (c.line(l) && l != "END") news.push_back(fields(l));
    }
    jmethodID buildCode = e->GetMethodID(e->GetObjectClass(comp), "getBuildCode", "()J");
    for (auto& f : news) {
        f.resize(5);
        bool ok = true;
        if (f[0] == "UPDATE") {
            jlong current = e->CallLongMethod(comp, buildCode);
            ok = !e->ExceptionCheck() && (atoll(f[2].c_str()) <= current || call(e, comp, "setUpdate",
                "(Ljava/lang/String;ILjava/lang/String;)V", jstr(e, f[1]), atoi(f[3].c_str()), jstr(e, f[4])));
        } else if (f[0] == "MESSAGE")
            ok = call(e, comp, "sendMessage", "(Ljava/lang/String;Ljava/lang/String;)V", jstr(e, f[1]), jstr(e, f[2]));
        else if (f[0] == "DONAT") ok = call(e, comp, "sendDonatMsg");
        else if (f[0] == "SHARE") ok = call(e, comp, "shareApp");
        if (!ok) return;
    }
}

// 0 done, 1 failed, 2 cancelled, 3 a Java exception is pending
static int download(JNIEnv* e, jobject comp, const std::string& addr, const std::string& h, const std::string& path) {
    Conn c;
    std::string l;
    if (h.empty() || !c.open(addr) || !c.send(h + "APK\n") || !c.line(l) || l != "OK" || !c.line(l)) return 1;
    auto f = fields(l);
    FILE* out = f.size() == 2 && f[0] == "SIZE" ? fopen(path.c_str(), "wb") : nullptr;
    if (!out) return 1;
    { std::lock_guard<std::mutex> g(mu); downloadFd = c.fd; }
    long long size = atoll(f[1].c_str()), got = 0;
    int pct = -1, res = 0;
    char buf[16384];
    while (!res) {
        int p = size > 0 ? (int) (got * 100 / size) : 100;
        if (stopDownload) res = 2;
        else if (p != pct && !call(e, comp, "setUpdateProgress", "(I)V", pct = p)) res = 3;
        if (res || got >= size) break;
        long n = c.raw(buf, (size_t) std::min<long long>(sizeof buf, size - got));
        if (stopDownload) res = 2;
        else if (n <= 0 || fwrite(buf, 1, n, out) != (size_t) n) res = 1;
        else got += n;
    }
    { std::lock_guard<std::mutex> g(mu); downloadFd = -1; }
    if (fclose(out) != 0 && !res) res = 1;
    if (res) remove(path.c_str());
    return res;
}

JFUN(ServerConnect, updateAppThread)(JNIEnv* e, jobject comp) -> void {
    stopDownload = false;
    if (!call(e, comp, "startUpdate")) return;
    std::string addr, h = hello(e, comp, addr), dir;
    { std::lock_guard<std::mutex> g(mu); dir = filesDir; }
    int r = download(e, comp, addr, h, dir + "/update.apk");
    if (r < 3) call(e, comp, r == 0 ? "startInstall" : r == 2 ? "notifyCancelUpdate" : "updateError");
}

JFUN(ServerConnect, stopDownloadUpdate)(JNIEnv*, jobject) -> void {
    stopDownload = true;
    std::lock_guard<std::mutex> g(mu);
    if (downloadFd >= 0) shutdown(downloadFd, SHUT_RDWR);
}
