/*
 * Gson-mapped body for key vault operations; it is sent as the request (algorithm, value, optional
 * digest), and the reply's value field is read back into it.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

public class KeyOperationRequest {
    private String algorithm;
    private String value;
    /**
     * Set only for signature verification and left null for decryption, and by default Gson leaves
     * null fields out of the JSON.
     */
    private String digest;

    public String getAlgorithm() {
        return this.algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDigest() {
        return this.digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }
}
