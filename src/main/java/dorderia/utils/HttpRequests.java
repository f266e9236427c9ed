/*
 * Sends the SDK's GET and POST requests to a per-account host built from the stored munchkin ID,
 * and downloads image files. getJson and postJson resolve the host through getEndpoint and attach
 * headers from SdkUtils.buildHeaders. Each request runs on a new DefaultHttpClient configured by
 * createParams, and the body is turned into a JSONObject by readBody and parseJson, which throws
 * MktoException unless the body sets success to true. GET requests carry the stored ETag, so a 304
 * reply short-circuits into a synthetic success object. Failures surface as MktoException carrying
 * a short category message.
 */
package dorderia.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequests {
  static AsyncTask<Void, Integer, Boolean> pendingTask = null;

  /**
   * Returns the URL to use according to the currently set munchkin ID.
   * 
   * @param context
   *          Pass the context of the application calling this method
   */
  private static String getEndpoint(Context context) throws MktoException {
    // getString returns an empty string when the key is missing and null when there is no context.
    // isEmpty rejects both, so no URL is built without an ID.
    String munchkinId = SdkUtils.getString(context, "mkto.munchkinid");
    if (TextUtils.isEmpty(munchkinId)) {
      throw new MktoException("Invalid munchkinId or endpoint");
    }
    // The ID becomes the leftmost label of the HTTPS host. The path is appended directly, so it
    // must bring its own leading slash.
    return String.format("https://%s.mktomma.com", munchkinId);
  }

  /**
   * Resolves path against the endpoint and fetches it as a conditional GET. An empty path is
   * refused before any stored value is read.
   */
  public static JSONObject getJson(String path, Context context) throws MktoException {
    if (TextUtils.isEmpty(path)) {
      throw new MktoException("Invalid munchkinId or endpoint");
    }

    String endpoint = getEndpoint(context);
    String fullUrl = endpoint + path;
    return getWithEtag(fullUrl, context);
  }

  private static JSONObject getWithEtag(String url, Context context) throws MktoException {
    // Passing true adds If-None-Match with the stored initETag value, which is what makes a 304
    // reply possible.
    List<Header> headers = SdkUtils.buildHeaders(context, true);
    String bodyJson = null;
    JSONObject result = null;
    HttpResponse response = null;

    try {
      response = executeGet(url, headers);

      // A null response yields null rather than an exception, so callers must check for it.
      if (response == null) {
        return null;
      }

      // A 304 Not Modified reply has no body to parse. A bare {"success":true} stands in for it
      // and carries no etag key.
      if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 304) {
        result = new JSONObject();
        try {
          result.put("success", true);
        } catch (JSONException e) {
          throw new MktoException("Internal error occurred");
        }
        return result;
      }

      // Past this point, a body whose success flag is missing or false has already thrown, so
      // result is non-null below.
      bodyJson = readBody(response);
      result = parseJson(bodyJson);

      try {
        // The ETag response header is copied into the returned object under etag, alongside the
        // parsed data.
        Header etag = response.getFirstHeader("ETag");
        if (etag != null) {
          result.put("etag", etag.getValue());
        }
      } catch (Exception e) {
        throw new MktoException("Internal error occurred");
      }
    } catch (IOException e) {
      throw new MktoException("IOException");
    }

    return result;
  }

  /**
   * Builds a fresh client per call, with the shared timeout applied to both connect and socket
   * read. It returns the response with its entity still unread, so the caller consumes the body.
   * Both transport failures become MktoException.
   */
  private static HttpResponse executeGet(String url, List<Header> headers) throws MktoException {

    HttpRequestBase request = null;
    HttpParams params = createParams();
    HttpClient client = null;

    HttpResponse response = null;

    client = new DefaultHttpClient(params);
    HttpConnectionParams.setConnectionTimeout(client.getParams(), Dorderia.getNetworkTimeout());
    HttpConnectionParams.setSoTimeout(client.getParams(), Dorderia.getNetworkTimeout());

    request = new HttpGet(url);

    for (Header header : headers) {
      request.addHeader(header);
    }

    try {
      response = client.execute(request);
      return response;
    } catch (ClientProtocolException e) {
      throw new MktoException("ClientProtocolException");
    } catch (IOException e) {
      throw new MktoException("IOException");
    }
  }

  /**
   * Streams the GET body into file in 1 KB chunks, then checks that it decodes as a bitmap. An
   * undecodable file is deleted and MktoException is thrown with underscores in the name shown as
   * spaces, e.g. promo_banner.png is reported as promo banner.png. With a null file the request
   * still runs but nothing is written.
   */
  public static void downloadFile(String url, File file) throws UnsupportedEncodingException,
      ClientProtocolException, IOException, Exception, MktoException {

    HttpRequestBase request = null;
    HttpParams params = createParams();
    HttpClient client = null;

    client = new DefaultHttpClient(params);
    HttpConnectionParams.setConnectionTimeout(client.getParams(), Dorderia.getNetworkTimeout());
    HttpConnectionParams.setSoTimeout(client.getParams(), Dorderia.getNetworkTimeout());
    request = new HttpGet(url);

    request.setParams(params);
    try {
      HttpEntity entity = client.execute(request).getEntity();
      if (file != null) {
        file.createNewFile();
        OutputStream out = new FileOutputStream(file.getAbsolutePath());
        InputStream in = entity.getContent();
        // Read bytes to the Buffer until there is nothing more to read
        byte[] buf = new byte[1024];
        int len;

        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        out.flush();
        out.close();
        in.close();

        if (BitmapFactory.decodeFile(file.getAbsolutePath()) == null) {
          file.delete();
          throw new MktoException("Corrupted Image " + file.getName().replaceAll("_", " "));
        }
        SdkUtils.logDebug("Downloaded latest version: " + file.getName());
      }
    } finally {
      if (client != null) {
        // Shutting down the connection manager releases this call's connections whether the
        // download succeeded, failed decoding or threw.
        client.getConnectionManager().shutdown();
      }
    }
  }

  /**
   * Unlike getJson, this sends no If-None-Match header. Any body goes through parseJson, including
   * the empty string returned for a null response, so an empty reply fails as JSONException.
   */
  public static JSONObject postJson(String path, String json, Context context) throws MktoException {
    if (TextUtils.isEmpty(json) || TextUtils.isEmpty(path)) {
      throw new MktoException("Invalid munchkinId or endpoint");
    }
    String endpoint = getEndpoint(context);
    String fullUrl = endpoint + path;
    List<Header> headers = SdkUtils.buildHeaders(context, false);
    String bodyJson = executePost(fullUrl, json, headers);
    return parseJson(bodyJson);
  }

  private static JSONObject parseJson(String body) throws MktoException {
    JSONObject result = null;
    try {
      result = new JSONObject(body);
      // A missing success key counts as false, so any body without an explicit true is an error.
      // error_message becomes the exception text when present.
      boolean success = result.optBoolean("success", false);
      if (!success) {
        if (result.has("error_message")) {
          String errorMsg = result.getString("error_message");
          throw new MktoException(errorMsg);
        } else {
          throw new MktoException("unknown error");
        }
      }
    } catch (MktoException e) {
      throw e;
    } catch (JSONException e) {
      throw new MktoException("JSONException");
    } catch (Exception e) {
      throw new MktoException("Internal error occurred.");
    }
    return result;
  }

  private static String executePost(String url, String json, List<Header> headers) throws MktoException {
    HttpRequestBase request = null;
    HttpParams params = createParams();
    HttpClient client = null;

    String responseBodyStr = "";

    HttpResponse httpResponse = null;
    try {
      client = new DefaultHttpClient(params);

      HttpConnectionParams.setConnectionTimeout(client.getParams(), Dorderia.getNetworkTimeout());
      HttpConnectionParams.setSoTimeout(client.getParams(), Dorderia.getNetworkTimeout());
      request = new HttpPost(url);
      // setHeader runs first and the loop uses addHeader, so a Content-Type among headers would be
      // added alongside this one rather than replace it.
      request.setHeader("Content-Type", "text/plain");
      for (Header header : headers) {
        request.addHeader(header);
      }
      request.setParams(params);
      ((HttpPost) request).setEntity(new StringEntity(json, "UTF-8"));
      httpResponse = client.execute(request);

      if (httpResponse == null) {
        return responseBodyStr;
      }
      responseBodyStr = readBody(httpResponse);
    } catch (UnsupportedEncodingException e) {
      throw new MktoException("UnsupportedEncodingException");
    } catch (ClientProtocolException e) {
      throw new MktoException("ClientProtocolException");
    } catch (IOException e) {
      throw new MktoException("IOException");
    } catch (Exception e) {
      throw new MktoException("ClientProtocolException");
    } finally {
      // This runs after readBody has copied the whole body into a string, so closing the
      // connections here cannot cut off the response.
      if (client != null) {
        client.getConnectionManager().shutdown();
      }
    }
    return responseBodyStr;
  }

  private static String readBody(HttpResponse response) throws IOException {
    // InputStreamReader without a charset decodes with the platform default.
    BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
    StringBuffer sb = new StringBuffer("");
    String line = "";

    // readLine drops line terminators, so a multi-line body is joined without newlines. JSON still
    // parses, since newlines there are only whitespace between tokens.
    while ((line = reader.readLine()) != null) {
      sb.append(line);
    }
    reader.close();

    String responseBodyStr = sb.toString();

    return responseBodyStr;
  }

  private static HttpParams createParams() {
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setUserAgent(params, "DorderiaSDK 0.6.3");
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
    // Disabling Expect: 100-continue sends POST bodies at once instead of waiting for an interim
    // server reply.
    HttpProtocolParams.setUseExpectContinue(params, false);

    // Each request builds its own client, so these limits apply per client, allowing up to 30
    // connections to any one host.
    ConnManagerParams.setMaxTotalConnections(params, 30);
    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
    return params;
  }
}
