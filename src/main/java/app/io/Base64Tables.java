package app.io;

/**
 * Base64 alphabets (standard and URL-safe).
 */
public abstract class Base64Tables {

    /** Standard Base64 alphabet as bytes. */
    public static final byte[] standardAlphabet;

    static {
        // Touches ByteString so that it is initialized first.
        ByteString shared = ByteString.instance;
        // Standard alphabet: A to Z, a to z, 0 to 9, then + and /, 64 symbols in all.
        standardAlphabet = m0.q_2.v("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").c;
        m0.q_2.v("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_");
    }
}
