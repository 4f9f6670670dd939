/*
 * Groups an initialization vector, an authentication tag and a ciphertext; the constructor and
 * getters store and return the given arrays themselves, without copying.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

public class EncryptedBlob {
   byte[] iv;
   byte[] authTag;
   byte[] cipherText;

   public EncryptedBlob(byte[] iv, byte[] authTag, byte[] cipherText) {
      this.iv = iv;
      this.authTag = authTag;
      this.cipherText = cipherText;
   }

   public byte[] getIv() {
      return this.iv;
   }

   public byte[] getAuthTag() {
      return this.authTag;
   }

   public byte[] getCipherText() {
      return this.cipherText;
   }
}
