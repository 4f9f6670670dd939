/*
 * Holds the value field of a JSON response, read through getValue.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

public class VerifyResponse {
    private String value;

    public String getValue() {
        return this.value;
    }
}
