/*
 * Helpers over HttpURLConnection for the key vault client. They open a POST whose body is already
 * written, or a GET that has not been sent yet, each with caller headers. They then map the status
 * code to a body stream, read that stream into a string, and split a WWW-Authenticate challenge
 * into an AuthChallenge. Callers get the connection back and call getResponseCode themselves.
 */
package adobe.jdbc.sqlserver.ce.azure.util;

import adobe.jdbc.sqlserver.ce.azure.json.AuthChallenge;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class HttpUtil {
   private HttpUtil() {
   }

   public static HttpURLConnection openPostConnection(String postUrl, String postBody, Map<String, String> headers) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)(new URL(postUrl)).openConnection();
      connection.setRequestProperty("Accept-Charset", "UTF-8");
      // A null header map means only Accept-Charset is sent.
      if (headers != null) {
         Iterator iterator = headers.entrySet().iterator();

         while(iterator.hasNext()) {
            Entry<String, String> param = (Entry)iterator.next();
            connection.setRequestProperty(param.getKey(), param.getValue());
         }
      }

      // getOutputStream below connects, and headers can no longer be set after that, so every
      // header must be set before this point.
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
      try {
         // A null body still opens and closes the output stream, so an empty POST is sent.
         if (postBody != null) {
            // writeBytes keeps only the low byte of each char, so the body is expected to hold
            // ASCII text.
            wr.writeBytes(postBody);
         }

         wr.flush();
      } finally {
         wr.close();
      }
      return connection;
   }

   public static HttpURLConnection openGetConnection(String postUrl, Map<String, String> headers) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)(new URL(postUrl)).openConnection();
      connection.setRequestProperty("Accept-Charset", "UTF-8");
      if (headers != null) {
         Iterator iterator = headers.entrySet().iterator();

         while(iterator.hasNext()) {
            Entry<String, String> param = (Entry)iterator.next();
            connection.setRequestProperty(param.getKey(), param.getValue());
         }
      }

      connection.setRequestMethod("GET");
      return connection;
   }

   public static String readAll(InputStream is) throws IOException {
      BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
      StringBuilder sb = new StringBuilder();

      String str;
      // Lines are appended without separators, so line breaks in the response are dropped.
      while((str = rd.readLine()) != null) {
         sb.append(str);
      }

      rd.close();
      return sb.toString();
   }

   public static InputStream getResponseStream(HttpURLConnection connection, int responseCode) throws IOException {
      InputStream inputStream = null;
      // Statuses 200 to 399 yield the body stream; any other status yields null, and callers check
      // for null to raise their own error.
      if (responseCode >= 200 && responseCode < 400) {
         inputStream = connection.getInputStream();
      }

      return inputStream;
   }

   /**
    * Splits on commas, then each pair on '='. For Bearer authorization="A", resource="R" the pairs
    * become [Bearer authorization, "A"] and [ resource, "R"], and the quotes are stripped. The
    * first pair sets authorization to A. Every other key, here " resource" with its leading space,
    * sets resource, so a later pair overwrites an earlier one. Pairs without '=' are skipped.
    */
   public static AuthChallenge parseChallenge(String challengeParams) {
      String[] params = challengeParams.split(",");
      AuthChallenge authChallenge = new AuthChallenge();
      String[] pairs = params;
      int count = params.length;

      for(int i = 0; i < count; ++i) {
         String pair = pairs[i];
         String[] pairSplit = pair.split("=");
         if (pairSplit.length >= 2) {
            pairSplit[1] = pairSplit[1].replace("\"", "");
            if ("Bearer authorization".equals(pairSplit[0])) {
               authChallenge.setAuthorization(pairSplit[1]);
            } else {
               authChallenge.setResource(pairSplit[1]);
            }
         }
      }

      return authChallenge;
   }
}
