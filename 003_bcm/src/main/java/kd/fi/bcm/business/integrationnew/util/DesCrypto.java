/*
 * Encrypts and decrypts strings with DES, producing and accepting Base64 text. The key is rebuilt
 * on every call: a property is read from the classpath resource bcm/cm.properties, a fixed prefix
 * is added, and the result is Base64-decoded into key bytes.
 */
package kd.fi.bcm.business.integrationnew.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DesCrypto {
    private static final String algorithm = "DES";

    private byte[] getBytesKey() {
        return Base64Encoder.base64ToByteArray(this.getKey());
    }

    private String getKey() {
        Properties properties = new Properties();
        // Any IOException while loading the resource is rethrown as KDBizException carrying the
        // exception text.
        try (InputStream in = DesCrypto.class.getClassLoader().getResourceAsStream("bcm/cm.properties");) {
            properties.load(in);
            StringBuilder sb = (new StringBuilder()).append("rpt").append(properties.getProperty("qwertyuiop"));
            return sb.toString();
        } catch (IOException e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    public String encrypt(String key, String srcStr) throws Exception {

        SecretKey deskey = new SecretKeySpec(this.getBytesKey(), algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, deskey);
        // getBytes here and new String in decrypt both use the platform default charset, so text
        // only round-trips when both sides run with the same charset.
        byte[] resByte = cipher.doFinal(srcStr.getBytes());
        return Base64Encoder.byteArrayToBase64(resByte);

    }

    public String decrypt(String key, String encStr) throws Exception {

        SecretKey deskey = new SecretKeySpec(this.getBytesKey(), algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, deskey);
        byte[] sourceByte = Base64Encoder.base64ToByteArray(encStr);
        return new String(cipher.doFinal(sourceByte));
    }
}
