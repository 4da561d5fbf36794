// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.encrypt.impl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import kd.bos.encrypt.Encrypter;

/** Keeps text unchanged; decrypt gives back only what this stand-in encrypted, anything else gives null. */
public class KAESEncrypter implements Encrypter {
    private static final Set<String> OWN = ConcurrentHashMap.newKeySet();

    public String encrypt(String text) {
        if (text != null) OWN.add(text);
        return text;
    }

    public String decrypt(String text) { return text != null && OWN.contains(text) ? text : null; }
    public String decode(String text) { return decrypt(text); }
}
