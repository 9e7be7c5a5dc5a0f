// Stand-in for cryptokit.jni.JNIInit of the native crypto kit (a JNI layer over OpenSSL that cannot be had):
// "initialising OpenSSL" only sets a flag that JNISymAlg checks.
package cryptokit.jni;

public class JNIInit {

    private static volatile boolean initialized;

    public static void initOpenSSL() {
        initialized = true;
    }

    public static void unInitOpenSSL() {
        initialized = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
