/*
 * Holds the two values parsed from an authentication challenge: the authority that tokens are
 * requested from and the resource a token is requested for.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

public class AuthChallenge {
    private String authorization;
    private String resource;

    public String getAuthorization() {
        return this.authorization;
    }

    public void setAuthorization(String authorization) {
        this.authorization = authorization;
    }

    public String getResource() {
        return this.resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
