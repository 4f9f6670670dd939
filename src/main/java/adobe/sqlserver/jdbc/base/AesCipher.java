/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding and returns the ciphertext as text
 * from CharsetUtil.encodeBytes. decrypt reverses this by parsing that text back to bytes with
 * BaseData.parseBytes and decoding the plaintext with CharsetUtil.decode. Both methods log any
 * exception and return null instead of throwing, so callers must treat null as failure.
 */
package adobe.sqlserver.jdbc.base;

import adobe.sqlserver.util.CharsetUtil;
import adobe.sqlserver.util.ExceptionLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {

    private static final byte[] iv = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static final byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    /**
     * Built once in the constructor and reused by every init call in both directions.
     */
    private IvParameterSpec ivSpec;
    /**
     * Shared by encrypt and decrypt, which each re-initialise it in their own mode on every call,
     * so one instance must not be used by two threads at once.
     */
    private Cipher cipher;

    public AesCipher() {
        try {
            ivSpec = new IvParameterSpec(iv);
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (Exception ex) {
            ExceptionLogger.log(ex);
        }
    }

    public String encrypt(String valueToEnc) {

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            byte[] inputBytes = valueToEnc.getBytes();
            byte[] encrypted = cipher.doFinal(inputBytes);
            return CharsetUtil.encodeBytes(encrypted, encrypted.length);

        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return null;
    }

    public String decrypt(String encryptedValue) {

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            byte[] byteValue = BaseData.parseBytes(encryptedValue, null, null);
            byte[] original = cipher.doFinal(byteValue);
            return CharsetUtil.decode(original, original.length);
        } catch (Exception e) {
            ExceptionLogger.log(e);
        }
        return null;
    }
}
