/*
 * Holds the access token that Gson fills from a JSON response's access_token field.
 */
package adobe.jdbc.sqlserver.ce.azure.json;

import com.google.gson.annotations.SerializedName;

public class AccessTokenResponse {
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return this.accessToken;
    }
}
