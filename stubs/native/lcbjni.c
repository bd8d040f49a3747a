/*
 * STAND-IN for the database server's native client library (liblcbjni / liblcbjnit), which can't
 * be had here. Every native method of the client is implemented here by handing the call on to
 * the static method of the same name in the Java stand-in kernel (stubs/java/stubs/Kernel.java),
 * with the calling object as first argument. All kernel logic is Java; this file only forwards.
 */
#include <jni.h>

static jclass kernel;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    jclass found = (*env)->FindClass(env, "stubs/Kernel");
    if (found == NULL) return JNI_ERR;
    kernel = (*env)->NewGlobalRef(env, found);
    return JNI_VERSION_1_8;
}

static jmethodID find(JNIEnv *env, const char *name, const char *sig) {
    return (*env)->GetStaticMethodID(env, kernel, name, sig);
}

#define O "Ljava/lang/Object;"
#define S "Ljava/lang/String;"
/* a native returning a value, and one returning nothing: the kernel method NAME of signature SIG */
#define K(C, NAME, SIG, ...) { static jmethodID id; \
    if (id == NULL && (id = find(env, NAME, SIG)) == NULL) return 0; \
    return (*env)->CallStatic##C##Method(env, kernel, id, self, ##__VA_ARGS__); }
#define KV(NAME, SIG, ...) { static jmethodID id; \
    if (id == NULL && (id = find(env, NAME, SIG)) == NULL) return; \
    (*env)->CallStaticVoidMethod(env, kernel, id, self, ##__VA_ARGS__); }

#define NR(name) JNICALL Java_com_selberix_globals_internal_NodeReferenceJNI_##name
#define ARGS JNIEnv *env, jobject self

JNIEXPORT void NR(initImpl__)(ARGS) KV("initImpl", "(" O ")V")
JNIEXPORT void NR(initImpl__Ljava_lang_String_2)(ARGS, jstring n) KV("initImpl", "(" O S ")V", n)
JNIEXPORT void NR(initImpl__J)(ARGS, jlong c) KV("initImpl", "(" O "J)V", c)
JNIEXPORT void NR(initImpl__JLjava_lang_String_2)(ARGS, jlong c, jstring n) KV("initImpl", "(" O "J" S ")V", c, n)
JNIEXPORT void NR(setNameImpl)(ARGS, jlong i, jstring n) KV("setNameImpl", "(" O "J" S ")V", i, n)
JNIEXPORT jstring NR(getNameImpl)(ARGS, jlong i) K(Object, "getNameImpl", "(" O "J)" S, i)
JNIEXPORT void NR(closeImpl)(ARGS, jlong i) KV("closeImpl", "(" O "J)V", i)
JNIEXPORT jstring NR(getStringImpl)(ARGS, jlong i) K(Object, "getStringImpl", "(" O "J)" S, i)
JNIEXPORT jlong NR(getListImpl__J)(ARGS, jlong i) K(Long, "getListImpl", "(" O "J)J", i)
JNIEXPORT jboolean NR(getListImpl__JJ)(ARGS, jlong i, jlong l) K(Boolean, "getListImpl", "(" O "JJ)Z", i, l)
JNIEXPORT jboolean NR(getListImpl__JLcom_selberix_globals_impl_ValueListImpl_2)(ARGS, jlong i, jobject l)
    K(Boolean, "getListImpl", "(" O "J" O ")Z", i, l)
JNIEXPORT jobject NR(getObjectImpl)(ARGS, jlong i) K(Object, "getObjectImpl", "(" O "J)" O, i)
JNIEXPORT jint NR(getIntImpl)(ARGS, jlong i) K(Int, "getIntImpl", "(" O "J)I", i)
JNIEXPORT jlong NR(getLongImpl)(ARGS, jlong i) K(Long, "getLongImpl", "(" O "J)J", i)
JNIEXPORT jdouble NR(getDoubleImpl)(ARGS, jlong i) K(Double, "getDoubleImpl", "(" O "J)D", i)
JNIEXPORT jbyteArray NR(getBytesImpl)(ARGS, jlong i) K(Object, "getBytesImpl", "(" O "J)[B", i)
JNIEXPORT void NR(setStringImpl)(ARGS, jlong i, jstring v) KV("setStringImpl", "(" O "J" S ")V", i, v)
JNIEXPORT void NR(setListImpl__JJ)(ARGS, jlong i, jlong l) KV("setListImpl", "(" O "JJ)V", i, l)
JNIEXPORT void NR(setListImpl__JLcom_selberix_globals_impl_ValueListImpl_2)(ARGS, jlong i, jobject l)
    KV("setListImpl", "(" O "J" O ")V", i, l)
JNIEXPORT void NR(setIntImpl)(ARGS, jlong i, jint v) KV("setIntImpl", "(" O "JI)V", i, v)
JNIEXPORT void NR(setLongImpl)(ARGS, jlong i, jlong v) KV("setLongImpl", "(" O "JJ)V", i, v)
JNIEXPORT void NR(setDoubleImpl)(ARGS, jlong i, jdouble v) KV("setDoubleImpl", "(" O "JD)V", i, v)
JNIEXPORT void NR(setBytesImpl)(ARGS, jlong i, jbyteArray v) KV("setBytesImpl", "(" O "J[B)V", i, v)
JNIEXPORT void NR(appendSubscriptImpl__JI)(ARGS, jlong i, jint v) KV("appendSubscriptImpl", "(" O "JI)V", i, v)
JNIEXPORT void NR(appendSubscriptImpl__JJ)(ARGS, jlong i, jlong v) KV("appendSubscriptImpl", "(" O "JJ)V", i, v)
JNIEXPORT void NR(appendSubscriptImpl__JD)(ARGS, jlong i, jdouble v) KV("appendSubscriptImpl", "(" O "JD)V", i, v)
JNIEXPORT void NR(appendSubscriptImpl__JLjava_lang_String_2)(ARGS, jlong i, jstring v)
    KV("appendSubscriptImpl", "(" O "J" S ")V", i, v)
JNIEXPORT void NR(setSubscriptImpl__JII)(ARGS, jlong i, jint n, jint v) KV("setSubscriptImpl", "(" O "JII)V", i, n, v)
JNIEXPORT void NR(setSubscriptImpl__JIJ)(ARGS, jlong i, jint n, jlong v) KV("setSubscriptImpl", "(" O "JIJ)V", i, n, v)
JNIEXPORT void NR(setSubscriptImpl__JID)(ARGS, jlong i, jint n, jdouble v) KV("setSubscriptImpl", "(" O "JID)V", i, n, v)
JNIEXPORT void NR(setSubscriptImpl__JILjava_lang_String_2)(ARGS, jlong i, jint n, jstring v)
    KV("setSubscriptImpl", "(" O "JI" S ")V", i, n, v)
JNIEXPORT void NR(setSubscriptCountImpl)(ARGS, jlong i, jint n) KV("setSubscriptCountImpl", "(" O "JI)V", i, n)
JNIEXPORT jint NR(getIntSubscriptImpl)(ARGS, jlong i, jint n) K(Int, "getIntSubscriptImpl", "(" O "JI)I", i, n)
JNIEXPORT jlong NR(getLongSubscriptImpl)(ARGS, jlong i, jint n) K(Long, "getLongSubscriptImpl", "(" O "JI)J", i, n)
JNIEXPORT jdouble NR(getDoubleSubscriptImpl)(ARGS, jlong i, jint n) K(Double, "getDoubleSubscriptImpl", "(" O "JI)D", i, n)
JNIEXPORT jstring NR(getStringSubscriptImpl)(ARGS, jlong i, jint n) K(Object, "getStringSubscriptImpl", "(" O "JI)" S, i, n)
JNIEXPORT jobject NR(getObjectSubscriptImpl)(ARGS, jlong i, jint n) K(Object, "getObjectSubscriptImpl", "(" O "JI)" O, i, n)
JNIEXPORT void NR(killImpl)(ARGS, jlong i) KV("killImpl", "(" O "J)V", i)
JNIEXPORT void NR(killNodeImpl)(ARGS, jlong i) KV("killNodeImpl", "(" O "J)V", i)
JNIEXPORT jlong NR(incrementImpl)(ARGS, jlong i, jint n) K(Long, "incrementImpl", "(" O "JI)J", i, n)
JNIEXPORT jstring NR(nextSubscriptImpl)(ARGS, jlong i) K(Object, "nextSubscriptImpl", "(" O "J)" S, i)
JNIEXPORT jstring NR(previousSubscriptImpl)(ARGS, jlong i) K(Object, "previousSubscriptImpl", "(" O "J)" S, i)
JNIEXPORT jstring NR(nextNodeSubscriptsImpl)(ARGS, jlong i) K(Object, "nextNodeSubscriptsImpl", "(" O "J)" S, i)
JNIEXPORT jstring NR(previousNodeSubscriptsImpl)(ARGS, jlong i) K(Object, "previousNodeSubscriptsImpl", "(" O "J)" S, i)
JNIEXPORT jint NR(dataImpl)(ARGS, jlong i) K(Int, "dataImpl", "(" O "J)I", i)
JNIEXPORT void NR(acquireLockImpl)(ARGS, jlong i, jint o, jint t) KV("acquireLockImpl", "(" O "JII)V", i, o, t)
JNIEXPORT void NR(releaseLockImpl)(ARGS, jlong i, jint o) KV("releaseLockImpl", "(" O "JI)V", i, o)

#define SE(name) JNICALL Java_com_selberix_globals_internal_Session_##name
JNIEXPORT jlong SE(connectImpl)(ARGS, jstring n, jstring u, jstring p, jboolean w)
    K(Long, "connectImpl", "(" O S S S "Z)J", n, u, p, w)
JNIEXPORT void SE(closeImpl)(ARGS, jlong h) KV("closeImpl", "(" O "J)V", h)
JNIEXPORT void SE(setNamespaceImpl)(ARGS, jlong h, jstring n) KV("setNamespaceImpl", "(" O "J" S ")V", h, n)
JNIEXPORT jstring SE(getNamespaceImpl)(ARGS, jlong h) K(Object, "getNamespaceImpl", "(" O "J)" S, h)
JNIEXPORT void SE(startTransactionImpl)(ARGS, jlong h) KV("startTransactionImpl", "(" O "J)V", h)
JNIEXPORT void SE(commitImpl)(ARGS, jlong h) KV("commitImpl", "(" O "J)V", h)
JNIEXPORT void SE(rollbackImpl)(ARGS, jlong h, jint n) KV("rollbackImpl", "(" O "JI)V", h, n)
JNIEXPORT jint SE(transactionLevelImpl)(ARGS, jlong h) K(Int, "transactionLevelImpl", "(" O "J)I", h)
JNIEXPORT void SE(releaseAllLocksImpl)(ARGS, jlong h) KV("releaseAllLocksImpl", "(" O "J)V", h)
JNIEXPORT jlong SE(createListImpl)(ARGS, jlong h) K(Long, "createListImpl", "(" O "J)J", h)
JNIEXPORT jobject SE(callImpl)(ARGS, jlong h, jint k, jstring n, jstring r, jobjectArray a)
    K(Object, "callImpl", "(" O "JI" S S "[" O ")" O, h, k, n, r, a)
JNIEXPORT jstring SE(getProductVersionImpl)(ARGS, jlong h) K(Object, "getProductVersionImpl", "(" O "J)" S, h)

#define VL(name) JNICALL Java_com_selberix_globals_internal_ValueListJNI_##name
JNIEXPORT void VL(appendImpl)(ARGS, jlong i, jobject v) KV("appendImpl", "(" O "J" O ")V", i, v)
JNIEXPORT jobject VL(nextImpl)(ARGS, jlong i, jobject r) K(Object, "nextImpl", "(" O "J" O ")" O, i, r)
JNIEXPORT void VL(skipImpl)(ARGS, jlong i, jint n) KV("skipImpl", "(" O "JI)V", i, n)
JNIEXPORT void VL(resetImpl)(ARGS, jlong i) KV("resetImpl", "(" O "J)V", i)
JNIEXPORT jint VL(lengthImpl)(ARGS, jlong i) K(Int, "lengthImpl", "(" O "J)I", i)
JNIEXPORT void VL(clearImpl)(ARGS, jlong i) KV("clearImpl", "(" O "J)V", i)
JNIEXPORT void VL(closeImpl)(ARGS, jlong i) KV("closeImpl", "(" O "J)V", i)

JNIEXPORT jstring JNICALL Java_com_selberix_globals_internal_GlobalsDirectoryJNI_globalNameImpl(ARGS, jlong h, jstring n, jboolean f)
    K(Object, "globalNameImpl", "(" O "J" S "Z)" S, h, n, f)

#define DC(name) JNICALL Java_com_selberix_internal_lcbjni_LCBJNIDatabaseConnection_##name
JNIEXPORT jlong DC(connectImpl)(ARGS, jstring n, jstring u, jstring p) K(Long, "connectImpl", "(" O S S S ")J", n, u, p)
JNIEXPORT void DC(disconnectImpl)(ARGS, jlong h) KV("disconnectImpl", "(" O "J)V", h)
JNIEXPORT void DC(buildIndicesImpl)(ARGS, jlong h, jstring c) KV("buildIndicesImpl", "(" O "J" S ")V", h, c)
JNIEXPORT void DC(startTransactionImpl)(ARGS, jlong h) KV("startTransactionImpl", "(" O "J)V", h)
JNIEXPORT void DC(commitImpl)(ARGS, jlong h) KV("commitImpl", "(" O "J)V", h)
JNIEXPORT void DC(rollbackImpl)(ARGS, jlong h) KV("rollbackImpl", "(" O "J)V", h)
JNIEXPORT jint DC(transactionLevelImpl)(ARGS, jlong h) K(Int, "transactionLevelImpl", "(" O "J)I", h)
JNIEXPORT void DC(setDefaultConcurrencyLevelImpl)(ARGS, jlong h, jint l) KV("setDefaultConcurrencyLevelImpl", "(" O "JI)V", h, l)
JNIEXPORT jint DC(getDefaultConcurrencyLevelImpl)(ARGS, jlong h) K(Int, "getDefaultConcurrencyLevelImpl", "(" O "J)I", h)

#define SO(name) JNICALL Java_com_selberix_internal_lcbjni_LCBJNISocket_##name
JNIEXPORT jlong SO(connect)(ARGS, jstring n, jstring u, jstring p, jstring e) K(Long, "connect", "(" O S S S S ")J", n, u, p, e)
JNIEXPORT void SO(disconnect)(ARGS, jlong h) KV("disconnect", "(" O "J)V", h)
JNIEXPORT jint JNICALL Java_com_selberix_internal_lcbjni_LCBJNIInputStream_readImpl(ARGS, jlong h, jbyteArray b, jint o, jint l)
    K(Int, "readImpl", "(" O "J[BII)I", h, b, o, l)
JNIEXPORT void JNICALL Java_com_selberix_internal_lcbjni_LCBJNIOutputStream_writeImpl(ARGS, jlong h, jbyteArray b, jint o, jint l)
    KV("writeImpl", "(" O "J[BII)V", h, b, o, l)
