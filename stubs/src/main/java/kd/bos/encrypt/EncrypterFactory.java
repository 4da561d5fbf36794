// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.encrypt;

import kd.bos.encrypt.impl.KAESEncrypter;

public class EncrypterFactory {
    private static final Encrypter AES = new KAESEncrypter();

    public static Encrypter getAesEncrypter() { return AES; }
}
