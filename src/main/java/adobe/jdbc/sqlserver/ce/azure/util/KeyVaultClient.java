/*
 * Talks to a key vault REST endpoint in the order its types chain. parseAuthChallenge sends an
 * unauthenticated POST to the key path and reads the 401 challenge. requestToken then exchanges
 * client credentials at the challenge's authority for an access token. That token authorizes
 * getKeyModulus, decryptKey and verifySignature against the same key path. Request bodies are JSON
 * built with Gson, except the token request, which is a form-encoded string. Failures surface as
 * IOException or as driver SQLExceptions built from the channel's connection, with the master key
 * path as the message argument.
 */
package adobe.jdbc.sqlserver.ce.azure.util;

import adobe.jdbc.sqlserver.ce.azure.json.AccessTokenResponse;
import adobe.jdbc.sqlserver.ce.azure.json.AuthChallenge;
import adobe.jdbc.sqlserver.ce.azure.json.KeyOperationRequest;
import adobe.jdbc.sqlserver.ce.azure.json.VerifyResponse;
import adobe.jdbc.sqlserver.tds.TdsChannel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class KeyVaultClient {
   public static final String AUTHORIZATION_HEADER = "authorization";
   public static final String BEARER_PREFIX = "Bearer";
   private static final String JSON_CONTENT_TYPE = "application/json";
   private static final String CONTENT_TYPE_HEADER = "Content-Type";
   private static final String API_VERSION_PARAM = "api-version";
   private static final String DECRYPT_OPERATION = "decrypt";
   private static final String VERIFY_OPERATION = "verify";

   private KeyVaultClient() {
   }

   /**
    * Joins URL-encoded pairs with '&'. For {a: "x y", b: "1&2"} it yields a=x+y&b=1%262, with pair
    * order following the map's iteration order; an empty map yields an empty string.
    */
   public static String buildQueryString(Map<String, String> params) {
      StringBuilder queryBuilder = new StringBuilder();
      boolean firstPair = true;
      Iterator iterator = params.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<String, String> param = (Entry)iterator.next();
         if (firstPair) {
            firstPair = false;
         } else {
            queryBuilder.append('&');
         }

         // Encoding keeps a '&' or '=' inside a secret from splitting the pair.
         queryBuilder.append(urlEncode(param.getKey()) + '=' + urlEncode(param.getValue()));
      }

      return queryBuilder.toString();
   }

   // Form-encodes a single key or value so that characters like '&', '+' or '=' survive the request body
   private static String urlEncode(String value) {
      try {
         // String.valueOf turns a null value into the text null rather than throwing.
         return URLEncoder.encode(String.valueOf(value), "UTF-8");
      } catch (UnsupportedEncodingException e) {
         // The JVM always supports UTF-8, so this branch is not expected to run.
         throw new IllegalStateException(e);
      }
   }

   /**
    * Sends the wrapped key bytes to the key's decrypt operation with RSA-OAEP and returns the
    * unwrapped bytes taken from the reply's value field.
    */
   public static byte[] decryptKey(String keyPath, byte[] key, AccessTokenResponse accessToken) throws IOException {
      // The vault exchanges binary values as base64url text, both in this request and in the reply
      // decoded below.
      String plainTextKeyBase64UrlEncoded = Base64.getUrlEncoder().encodeToString(key);
      KeyOperationRequest kvRequest = new KeyOperationRequest();
      kvRequest.setAlgorithm("RSA-OAEP");
      kvRequest.setValue(plainTextKeyBase64UrlEncoded);
      Map<String, String> headers = new HashMap<>();
      // The header name is lowercase, which works because HTTP header names are case-insensitive.
      headers.put("authorization", "Bearer " + accessToken.getAccessToken());
      headers.put("Content-Type", "application/json");
      Gson gson = new Gson();
      HttpURLConnection connection = HttpUtil.openPostConnection(buildOperationUrl(keyPath, "decrypt"), gson.toJson(kvRequest), headers);
      // getResponseCode completes the exchange. A status outside 200 to 399 gives a null stream
      // and an IOException naming that status.
      InputStream inputStream = HttpUtil.getResponseStream(connection, connection.getResponseCode());
      if (null == inputStream) {
         throw new IOException("Key vault decrypt request failed with HTTP status " + connection.getResponseCode());
      }
      String responseString = HttpUtil.readAll(inputStream);
      KeyOperationRequest kvResponse = gson.fromJson(responseString, KeyOperationRequest.class);
      // getBytes uses the platform charset, which makes no difference here because base64url text
      // is ASCII.
      return Base64.getUrlDecoder().decode(kvResponse.getValue().getBytes());
   }

   /**
    * Asks the vault to check an RS256 signature over a precomputed hash. The digest and signature
    * are sent base64url-encoded. The result is the reply's value parsed as a boolean, so any text
    * other than true (in any letter case) gives false.
    */
   public static boolean verifySignature(byte[] hash, byte[] signature, String keyPath, AccessTokenResponse accessToken) throws IOException {
      String hashEncoded = Base64.getUrlEncoder().encodeToString(hash);
      String signatureEncoded = Base64.getUrlEncoder().encodeToString(signature);
      KeyOperationRequest kvRequest = new KeyOperationRequest();
      kvRequest.setAlgorithm("RS256");
      kvRequest.setValue(signatureEncoded);
      kvRequest.setDigest(hashEncoded);
      Map<String, String> headers = new HashMap<>();
      headers.put("authorization", "Bearer " + accessToken.getAccessToken());
      headers.put("Content-Type", "application/json");
      Gson gson = new Gson();
      HttpURLConnection connection = HttpUtil.openPostConnection(buildOperationUrl(keyPath, "verify"), gson.toJson(kvRequest), headers);
      InputStream inputStream = HttpUtil.getResponseStream(connection, connection.getResponseCode());
      if (null == inputStream) {
         throw new IOException("Key vault verify request failed with HTTP status " + connection.getResponseCode());
      }
      String responseString = HttpUtil.readAll(inputStream);
      VerifyResponse kvResponse = gson.fromJson(responseString, VerifyResponse.class);
      return Boolean.parseBoolean(kvResponse.getValue());
   }

   /**
    * Appends the operation and the API version; for example, base K with decrypt gives
    * K/decrypt?api-version=7.0. The base is expected to carry no query string of its own.
    */
   public static String buildOperationUrl(String baseUrl, String operation) {
      return new StringBuilder().append(baseUrl).append('/').append(operation).append('?').append("api-version").append("=7.0").toString();
   }

   /**
    * Posts client_id, client_secret, resource and grant_type=client_credentials as a form body to
    * the challenge authority plus /oauth2/token, with no extra headers. A status outside 200 to
    * 399 raises driver exception 7083 for the master key path.
    */
   public static AccessTokenResponse requestToken(AuthChallenge authChallenge, String clientId, String clientKey, String masterKeyPath, TdsChannel channel) throws IOException, SQLException {
      Gson gson = new Gson();
      AccessTokenResponse accessTokenResponse = null;
      Map<String, String> parameters = new HashMap<>();
      parameters.put("client_id", clientId);
      parameters.put("client_secret", clientKey);
      parameters.put("resource", authChallenge.getResource());
      parameters.put("grant_type", "client_credentials");
      String query = buildQueryString(parameters);
      HttpURLConnection connection = HttpUtil.openPostConnection(authChallenge.getAuthorization() + "/oauth2/token", query, null);
      InputStream inputStream = HttpUtil.getResponseStream(connection, connection.getResponseCode());
      if (null == inputStream) {
         String[] msgArgs = new String[]{masterKeyPath};
         throw channel.connection.getExceptions().createException(7083, msgArgs);
      } else {
         accessTokenResponse = gson.fromJson(HttpUtil.readAll(inputStream), AccessTokenResponse.class);
         return accessTokenResponse;
      }
   }

   /**
    * Fetches the key with a GET and returns its JSON key.n member as text. A failed status raises
    * 7088, and a missing or null key object or n member raises 7087.
    */
   public static String getKeyModulus(String keyPath, AccessTokenResponse accessTokenResponse, String masterKeyPath, TdsChannel channel) throws IOException, SQLException {
      String modulus = null;
      Map<String, String> headers = new HashMap<>();
      headers.put("authorization", "Bearer " + accessTokenResponse.getAccessToken());
      headers.put("Content-Type", "application/json");
      // Builds the same query as buildOperationUrl but with no operation segment, so the key
      // itself is read.
      String getKeyUrl = new StringBuilder().append(keyPath).append("?").append("api-version").append('=').append("7.0").toString();
      HttpURLConnection connection = HttpUtil.openGetConnection(getKeyUrl, headers);
      InputStream inputStream = HttpUtil.getResponseStream(connection, connection.getResponseCode());
      if (null == inputStream) {
         String[] msgArgs = new String[]{masterKeyPath};
         throw channel.connection.getExceptions().createException(7088, msgArgs);
      } else {
         String responseString = HttpUtil.readAll(inputStream);
         JsonObject responseJson = (new JsonParser()).parse(responseString).getAsJsonObject();
         JsonObject responseKey = responseJson.getAsJsonObject("key");
         if (null != responseKey && !responseKey.isJsonNull()) {
            JsonElement responseKeyModulus = responseKey.get("n");
            if (null != responseKeyModulus && !responseKeyModulus.isJsonNull()) {
               modulus = responseKeyModulus.getAsString();
               return modulus;
            } else {
               String[] msgArgs = new String[]{masterKeyPath};
               throw channel.connection.getExceptions().createException(7087, msgArgs);
            }
         } else {
            String[] msgArgs = new String[]{masterKeyPath};
            throw channel.connection.getExceptions().createException(7087, msgArgs);
         }
      }
   }

   /**
    * Probes the key path with an empty POST that carries no credentials. Only a 401 reply counts
    * as success, because its WWW-Authenticate header carries the authority and resource that
    * requestToken needs. Any other status raises 7082.
    */
   public static AuthChallenge parseAuthChallenge(String keyPath, String masterKeyPath, TdsChannel channel) throws IOException, SQLException {
      HttpURLConnection connection = HttpUtil.openPostConnection(keyPath, null, null);
      int responseCode = connection.getResponseCode();
      String challengeParams = connection.getHeaderField("WWW-Authenticate");
      if (401 == responseCode) {
         return HttpUtil.parseChallenge(challengeParams);
      } else {
         String[] msgArgs = new String[]{masterKeyPath};
         throw channel.connection.getExceptions().createException(7082, msgArgs);
      }
   }
}
