// Stand-in for the host platform (not the real kd.bos class): only what this project calls.
package kd.bos.encrypt;

public interface Encrypter {
    String encrypt(String text);
    String decrypt(String text);
}
