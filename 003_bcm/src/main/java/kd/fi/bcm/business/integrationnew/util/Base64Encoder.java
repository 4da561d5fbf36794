/*
 * Converts between byte arrays and Base64 text using the JDK codec.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64, the text form that DesCrypto's cipher bytes and key travel in. */
public class Base64Encoder {
    public static String byteArrayToBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] base64ToByteArray(String text) {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped text decodes. Each char is mapped to one byte through ISO_8859_1.
        return Base64.getMimeDecoder().decode(text.getBytes(StandardCharsets.ISO_8859_1));
    }
}
