// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.encrypt;

import kd.bos.encrypt.impl.KAESEncrypter;

public class Encrypters {
    public static String decode(String text) { return new KAESEncrypter().decrypt(text); }
}
