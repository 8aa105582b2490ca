// Stand-in for the input method's native cookie encryptor, which is not available here. It does
// not encrypt: the source bytes go out as URL-safe base64, so the S-COOKIE header stays ASCII.
package com.sohu.inputmethod.voice.encrypt;

import android.util.Base64;

public class EncryptIMEInterface {

    public static EncryptIMEInterface getInterface() {
        return new EncryptIMEInterface();
    }

    /** Writes the cookie into dst (cut to its length) and returns the bytes written. */
    public int encryptSource(byte[] src, byte[] dst) {
        byte[] out = Base64.encode(src, Base64.NO_WRAP | Base64.URL_SAFE);
        int length = Math.min(out.length, dst.length);
        System.arraycopy(out, 0, dst, 0, length);
        return length;
    }

    public int destroy() {
        return 0;
    }
}
