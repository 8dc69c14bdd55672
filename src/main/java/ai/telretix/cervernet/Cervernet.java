/*
 * Java entry points to native functions that generate a private key, derive its public key, and
 * start, query and stop a session using a tun file descriptor.
 */
package ai.telretix.cervernet;

import go.Seq;

public abstract class Cervernet {
    static {
        // Touching Seq first makes its static setup run before the native _init call.
        Seq.touch();
        _init();
    }

    private Cervernet() {}

    /**
     * Calling this empty method forces the static initializer above to run.
     */
    public static void touch() {}

    private static native void _init();

    public static native String newPrivateKey() throws Exception;

    public static native String publicKey(String privkeyHex) throws Exception;

    public static native void start(int tunFd, String privkeyHex, String gateway, String token, String name) throws Exception;

    public static native String status();

    public static native void stop();

}
