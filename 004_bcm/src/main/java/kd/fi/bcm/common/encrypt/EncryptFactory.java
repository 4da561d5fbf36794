/*
 * Returns Encrypt_Five for the name "Encrypt_Five" and the pass-through Encrypt_Empty for any
 * other name; a null name throws NullPointerException.
 */
package kd.fi.bcm.common.encrypt;

public class EncryptFactory {
    public static final String Encrypt_Five = "Encrypt_Five";

    public static Encrypt getInstance(String encryptType) {
        switch (encryptType) {
            case Encrypt_Five:
                return new Encrypt_Five();
        }
        return new Encrypt_Empty();
    }

}
