package adobe.jdbc.sqlserver;

public class SQLServerSymmetricKey {
    private byte[] keyBytes;

    /**
     * The array is kept, not copied, so clearKey zeroes the caller's array too.
     */
    public SQLServerSymmetricKey(byte[] in_keyValue) {
        keyBytes = in_keyValue;
    }

    // return raw key bytes
    public byte[] getKeyBytes() {
        return keyBytes;
    }

    // zero out the key bytes
    void clearKey() {
        // With a null key, clearing does nothing.
        int length = (keyBytes != null) ? keyBytes.length : 0;
        for (int i = 0; i < length; i++) {
            keyBytes[i] = 0;
        }
    }
}
