/*
 * Sends HTTPS requests to the Dorderia server and turns the replies into JSONObject. Server paths
 * are appended to getEndpoint, which is built from the stored "mkto.munchkinid". fetchJsonFromUrl
 * sends a GET, and postAndParse sends a plain-text POST through postForBody. Both go through
 * sendRequest, which sets timeouts, User-Agent and content type, writes any body and reads the
 * reply as one string. parseResponse accepts a reply only when its "success" field is true.
 * downloadFile streams a URL into a file and keeps it only if it decodes as a bitmap.
 */
package dorderia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTPS helpers for the Dorderia endpoint. JSON replies must carry "success": true or they raise
 * MktoException.
 */
public final class DorderiaApi {

    /**
     * Chooses the request method and Content-Type in sendRequest: GET sends no body, and both POST
     * kinds enable output and differ only in Content-Type.
     */
    private enum HttpMethod {
        PLANE_POST, FORM_POST, GET
    }

    private static class HttpResponse {

        String body = "";
        int statusCode = 400;

        HttpResponse() {
        }
    }

    /**
     * Create a default endpoint url
     *
     * @param context Application's Activity
     * @return String of Production Dorderia Endpoint Url
     */
    private static String getEndpoint(Context context) throws MktoException {
        // A stored, non-empty id is required; without one an exception is thrown before any
        // request is made.
        String id = DorderiaUtils.loadString(context, "mkto.munchkinid");

        if (TextUtils.isEmpty(id)) throw new MktoException("Invalid munchkinId or endpoint");

        // The "dorderia.endpoint" system property, when set, replaces the server address; a %s
        // in it takes the munchkin id.
        String endpoint = System.getProperty("dorderia.endpoint");
        if (!TextUtils.isEmpty(endpoint)) return String.format(endpoint, id);

        return String.format("https://%s.mktomma.com", id);
    }

    /**
     * Fetch Dorderia JSON Data from dorderia server
     *
     * @param path    String
     * @param context Application's Activity
     * @return JSONObject
     */
    public static JSONObject fetchJson(String path, Context context) throws MktoException {
        // An empty path is rejected before the endpoint is looked up.
        if (TextUtils.isEmpty(path))
            throw new MktoException("Invalid munchkinId or endpoint");

        String endpoint = getEndpoint(context);
        String url = endpoint + path;
        return fetchJsonFromUrl(url, context);
    }

    /**
     * Fetch Dorderia JSON Data from dorderia server
     *
     * @param url     String
     * @param context Application's Activity
     * @return JSONObject
     */
    public static JSONObject fetchJsonFromUrl(String url, Context context) throws MktoException {
        HttpResponse response;
        HttpsURLConnection conn;

        try {
            URL targetUrl = new URL(url);
            // Only https URLs yield an HttpsURLConnection for this cast.
            conn = (HttpsURLConnection) targetUrl.openConnection();

            DorderiaUtils.applyRequestHeaders(context, true, conn);

            response = sendRequest(conn, HttpMethod.GET, null);
        } catch (IOException e) {
            throw new MktoException("IOException");
        }

        if (response == null) return null;

        JSONObject responseJSON;

        // Any status other than 304 is parsed as a JSON body. A 304 becomes a bare {"success":
        // true}, so callers can treat it as no change.
        if (response.statusCode == 0 || response.statusCode != 304) {
            responseJSON = parseResponse(response.body);
            if (responseJSON != null) {
                String etag;
                try {
                    // The ETag header, if present, is copied into the returned JSON under the key
                    // "etag".
                    etag = conn.getHeaderField("ETag");
                    if (etag != null) {
                        DorderiaUtils.logVerbose("Etag is " + etag);
                        responseJSON.put("etag", etag);
                    }
                } catch (Exception e) {
                    DorderiaUtils.logVerbose("failed to save etag");

                    throw new MktoException("Internal error occurred");
                }
            }
        } else {
            DorderiaUtils.logVerbose("No update is available");
            responseJSON = new JSONObject();
            try {
                responseJSON.put("success", true);
            } catch (JSONException e) {
                DorderiaUtils.logVerbose(e.getMessage());
                throw new MktoException("Internal error occurred");
            }
        }

        return responseJSON;
    }

    /**
     * Send the request to given connection.
     *
     * @param conn          a HttpConnection
     * @param requestMethod an HTTP method
     * @return an {@link HttpResponse}
     * @throws IOException
     */
    private static HttpResponse sendRequest(HttpURLConnection conn, HttpMethod requestMethod, String body)
            throws IOException {
        HttpResponse response = new HttpResponse();

        try {
            // The same network timeout from Dorderia is used for both connecting and reading.
            conn.setReadTimeout(Dorderia.getNetworkTimeout());
            conn.setConnectTimeout(Dorderia.getNetworkTimeout());

            conn.setRequestProperty("User-Agent", "DorderiaSDK 0.7.4");
            conn.setDoInput(true);

            switch (requestMethod) {
                case GET:
                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    break;

                case PLANE_POST:
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    break;

                case FORM_POST:
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    conn.setRequestProperty("Accept-Charset", "utf-8");
                    break;
            }

            // A body is written only for POST and only when non-empty; an empty POST sends no
            // body.
            if (requestMethod == HttpMethod.PLANE_POST || requestMethod == HttpMethod.FORM_POST) {
                if (!TextUtils.isEmpty(body)) {
                    OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                    writeStream(out, body);
                }
            }

            // Actual connection
            conn.connect();

            // Read result
            response.statusCode = conn.getResponseCode();
            // HttpURLConnection.getInputStream throws IOException for error statuses such as 4xx
            // and 5xx, so those replies reach callers as IOException, not as a response.
            InputStream in = new BufferedInputStream(conn.getInputStream());
            response.body = readStream(in);
        } finally {
            // Disconnect runs whether reading succeeded or threw.
            conn.disconnect();
        }

        return response;
    }

    /**
     * Lines are joined without their line breaks, so a multi-line body comes back as one line; the
     * reader decodes with the default charset.
     */
    private static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder("");

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = reader.readLine();
        while (line != null) {
            sb.append(line);
            line = reader.readLine();
        }
        reader.close();

        return sb.toString();
    }

    private static void writeStream(OutputStream os, String data) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(os);
        // getBytes uses the default charset; the stream is flushed here but not closed.
        out.write(data.getBytes());
        out.flush();
    }

    /**
     * Post method
     */
    private static String postForBody(String targetUrl, String body, Context context) throws MktoException {
        HttpResponse response = null;
        try {
            URL url = new URL(targetUrl);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            DorderiaUtils.applyRequestHeaders(context, true, conn);
            response = sendRequest(conn, HttpMethod.PLANE_POST, body);
        } catch (IOException e) {
            throw new MktoException("IOException");
        }
        return response.body;
    }

    /**
     * Downloads url into fileToDownload, overwriting earlier content; with a null file the request
     * is still made, but nothing is written. The file is kept only if BitmapFactory can decode it;
     * otherwise it is deleted and MktoException is thrown.
     */
    static void downloadFile(final String url,
                             final File fileToDownload) throws Exception, MktoException {
        HttpsURLConnection conn = null;
        try {
            URL downloadUrl = new URL(url);
            conn = (HttpsURLConnection) downloadUrl.openConnection();
            conn.setReadTimeout(Dorderia.getNetworkTimeout());
            conn.setConnectTimeout(Dorderia.getNetworkTimeout());

            // Common
            conn.setRequestProperty("User-Agent", "DorderiaSDK 0.7.4");
            conn.setRequestProperty("Accept-Charset", "utf-8");
            conn.setDoInput(true);

            // GET
            conn.setRequestMethod("GET");

            // Actual connection
            conn.connect();

			/* Write file */
            if (fileToDownload != null) {
                // createNewFile does nothing if the file already exists; FileOutputStream then
                // truncates it.
                fileToDownload.createNewFile();
                OutputStream os = new FileOutputStream(fileToDownload.getAbsolutePath());
                InputStream is = null;
                try {
                    is = conn.getInputStream();
                    byte buffer[] = new byte[1024];
                    int bytesRead;
                    // read returns -1 at end of stream; the loop also stops on a 0-byte read.
                    while ((bytesRead = is.read(buffer)) > 0) {
                        os.write(buffer, 0, bytesRead);
                    }
                    os.flush();
                } catch (IOException e) {
                    // No partial file stays behind to be taken for a cached image.
                    fileToDownload.delete();
                    throw e;
                } finally {
                    os.close();
                    if (is != null) {
                        is.close();
                    }
                }

                // Decoding the whole file serves as the validity check; the bitmap itself is not
                // kept.
                Bitmap validBitmap = BitmapFactory.decodeFile(fileToDownload.getAbsolutePath());
                if (validBitmap == null) {
                    fileToDownload.delete();
                    // Underscores in the name become spaces in the message, so
                    // "Spring_Sale_logo.png" shows as "Spring Sale logo.png".
                    throw new MktoException("Corrupted Image " + fileToDownload.getName().replaceAll("_", " "));
                }
                DorderiaUtils.logDebug("Downloaded latest version: " + fileToDownload.getName());
            }
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
    }

    public static JSONObject postAndParse(String targetUrl, String body, Context context)
            throws MktoException {
        String result;

        // Both body and path must be non-empty; if either is missing, the same "Invalid munchkinId
        // or endpoint" error is thrown.
        if (!TextUtils.isEmpty(body) && !TextUtils.isEmpty(targetUrl)) {
            String endpoint = getEndpoint(context);
            String endpointUrl = endpoint + targetUrl;

            result = postForBody(endpointUrl, body, context);
        } else {
            throw new MktoException("Invalid munchkinId or endpoint");
        }

        return parseResponse(result);
    }

    /**
     * Convert the string to Appropriate JSONObject
     *
     * @param response dorderia server response
     * @return JSONObject
     * @throws MktoException
     */
    private static JSONObject parseResponse(String response) throws MktoException {
        // The full reply is logged at verbose level before parsing.
        DorderiaUtils.logVerbose(response);

        JSONObject resultObj;

        try {
            resultObj = new JSONObject(response);

            // A missing or false "success" makes the reply a failure, raised as MktoException.
            if (!resultObj.optBoolean("success", false)) {
                if (resultObj.has("error_message")) {
                    String message = resultObj.getString("error_message");
                    throw new MktoException(message);
                } else {
                    throw new MktoException("unknown error");
                }
            }
        } catch (JSONException e) {
            throw new MktoException("JSONException");
        } catch (Exception e) {
            throw new MktoException("Internal error occurred.");
        }

        return resultObj;
    }

}
