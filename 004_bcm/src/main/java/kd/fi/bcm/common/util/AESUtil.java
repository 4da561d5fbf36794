/*
 * Encrypts and decrypts UTF-8 strings with AES in GCM mode and exchanges ciphertext as Base64
 * text. Key material is read once, at class load, from the public_key field of the
 * bcm/aes_key.json resource; init seeds a SHA1PRNG generator with those bytes to derive the AES
 * key and passes the same bytes as the GCM nonce, so encrypt and decrypt arrive at the same key
 * and parameters.
 */
package kd.fi.bcm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.apache.commons.io.IOUtils;

public class AESUtil {

    private static final String PUBLIC_KEY;
    private static final String ALG_NAME = "AES";
    private static final String AES_CIPHER_GCM_PADDING = "AES/GCM/PKCS5Padding";

    static {
        String res = getStringFromResources("bcm/aes_key.json");
        JSONObject object = JSON.parseObject(res);
        PUBLIC_KEY = object.get("public_key").toString();
    }

    private static byte[] init(byte[] message, byte[] initKey, int opMode) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALG_NAME);
        SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
        secureRandom.setSeed(initKey);
        keyGenerator.init(secureRandom);
        SecretKey secretKey = keyGenerator.generateKey();
        // A 128-bit tag is appended on encryption, so the ciphertext is 16 bytes longer than the
        // message.
        GCMParameterSpec encryptSpec = new GCMParameterSpec(128, initKey);
        Cipher cipher = Cipher.getInstance(AES_CIPHER_GCM_PADDING);
        cipher.init(opMode, secretKey, encryptSpec);
        // When decrypting, doFinal checks the tag and throws AEADBadTagException, a
        // BadPaddingException, if the text or key differ.
        return cipher.doFinal(message);
    }

    public static String encrypt(String message) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        byte[] cipherBytes = init(message.getBytes(StandardCharsets.UTF_8), PUBLIC_KEY.getBytes(StandardCharsets.UTF_8), Cipher.ENCRYPT_MODE);
        return Base64.getEncoder().encodeToString(cipherBytes);
    }

    public static String decrypt(String cipherStr) throws InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, BadPaddingException, InvalidKeyException {
        byte[] cipherBytes = Base64.getDecoder().decode(cipherStr);
        byte[] dataBytes = init(cipherBytes, PUBLIC_KEY.getBytes(StandardCharsets.UTF_8), Cipher.DECRYPT_MODE);
        return new String(dataBytes, StandardCharsets.UTF_8);
    }

    /**
     * An IOException while reading is rethrown as KDBizException with a localised message.
     */
    public static String getStringFromResources(String path) {
        try (InputStream in = AESUtil.class.getClassLoader().getResourceAsStream(path)) {
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("资源文件读取失败。", "AESUtil_1", "fi-bcm-common", new Object[0]));
        }
    }
}
