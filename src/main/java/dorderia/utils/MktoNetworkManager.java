package dorderia.utils;

import android.content.Context;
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class MktoNetworkManager {

    /**
     * The %s placeholder is replaced by the munchkin id stored in preferences.
     */
    private static final String SERVER = "https://%s.mktomma.com";
    private static final String INTERNAL_ERROR = "Internal error occurred";
    private static final String IO_EXCEPTION = "IOException";
    private static final String JSON_EXCEPTION = "JSONException";
    private static final String IMAGE_CURROPTED = "Corrupted Image ";

    private enum HttpMethodType {
        PLANE_POST,
        FORM_POST,
        GET
    }

    /**
     * An empty stored id throws here, before any connection is opened.
     */
    private static String createServerBaseUrl(Context context) throws MktoException {
        String customerMunchkinId = MktoUtils.readPreference(context, "mkto.munchkinid");
        if (TextUtils.isEmpty(customerMunchkinId)) {
            throw new MktoException("Invalid munchkinId or endpoint");
        }
        return String.format(SERVER, customerMunchkinId);
    }
/*-------------------------------------------------------------------------------------------

 DORDERIA SDK SERVER INTERACTION METHODS. ( GET/POST/FILEDOWNLOAD REQUESTS )

-------------------------------------------------------------------------------------------*/

    /**
     * Constructs an Server URL out of given params and opens an HttpURLConnection on that URL
     * and calls HTTP 'GET' request.
     *
     * @param endApi
     * @throws MktoException
     */
    public static JSONObject getRequest(String endApi, Context context) throws MktoException {
        // Checked before the base URL is built, so an empty endpoint never reaches the network.
        if (TextUtils.isEmpty(endApi)) {
            throw new MktoException("Invalid munchkinId or endpoint");
        }
        String serverUrl = createServerBaseUrl(context);
        return get(serverUrl + endApi, context);
    }

    /**
     * Creates a HttpsURLConnection on given URL and reads data from.
     * A 304 response is reported as a plain success object.
     * @param endApi the Url of the endPoint
     */
    public static JSONObject get(String endApi, Context context) throws MktoException {
        try {
            HttpsURLConnection conn = getHttpsURLConnection(endApi);
            MktoUtils.setHeaders(context, true, conn);

            ResponseObject response = executeHttpRequest(conn, HttpMethodType.GET, null);
            if (response == null) {
                return null;
            } else if (response.statusCode == 0 || response.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                JSONObject respJson = parseResponse(response.response);
                if (respJson != null) {
                    try {
                        // The server's ETag header is added to the returned JSON as "etag".
                        String etagResp = conn.getHeaderField("ETag");
                        if (etagResp != null) {
                            MktoUtils.writeDebugLog("Etag is " + etagResp);
                            respJson.put("etag", etagResp);
                        }
                    } catch (Exception e) {
                        MktoUtils.writeDebugLog("failed to save etag");
                        throw new MktoException(INTERNAL_ERROR);
                    }
                }
                return respJson;
            } else { //304
                // A 304 has no body to parse, so a plain success object is built instead.
                MktoUtils.writeDebugLog("No update is available");
                JSONObject obj = new JSONObject();
                try {
                    obj.put("success", true);
                } catch (JSONException e) {
                    MktoUtils.writeDebugLog(e.getMessage());
                    throw new MktoException(INTERNAL_ERROR);
                }
                return obj;
            }
        } catch (IOException e) {
            throw new MktoException(IO_EXCEPTION);
        }
    }

    /**
     * Always disconnects, even on failure. A status of 400 or above makes getInputStream throw, so
     * the error body is never read and callers see an IOException.
     */
    private static ResponseObject executeHttpRequest(HttpURLConnection connection, HttpMethodType httpMethodType, String body) throws IOException {
        ResponseObject response = new ResponseObject();
        try {
            connection.setReadTimeout(Dorderia.getNetworkTimeout());
            connection.setConnectTimeout(Dorderia.getNetworkTimeout());
            connection.setRequestProperty("User-Agent", "DorderiaSDK 0.8.1");
            connection.setDoInput(true);

            switch (httpMethodType) {
                case PLANE_POST:
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    break;
                case FORM_POST:
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                    connection.setRequestProperty("Accept-Charset", "utf-8");
                    break;
                case GET:
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    break;
            }

            // An empty body sends a POST with no payload.
            if ((httpMethodType == HttpMethodType.FORM_POST || httpMethodType == HttpMethodType.PLANE_POST) && !TextUtils.isEmpty(body)) {
                // getOutputStream already opens the connection, so the body goes out first and the
                // later connect() call does nothing more.
                writeStream(new BufferedOutputStream(connection.getOutputStream()), body);
            }

            connection.connect();

            response.statusCode = connection.getResponseCode();

            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            response.response = readStream(inputStream);
        } finally {
            connection.disconnect();
        }
        return response;
    }

    //convert the http responce to string
    private static String readStream(InputStream inputStream) throws IOException {
        // readLine drops line breaks, so a multi-line body is joined into one line before JSON
        // parsing.
        StringBuilder sb = new StringBuilder("");
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String line = in.readLine();

        while (line != null) {
            sb.append(line);
            line = in.readLine();
        }
        in.close();
        return sb.toString();
    }

    //write the string to output stream
    private static void writeStream(OutputStream out, String body) throws IOException {
        BufferedOutputStream buffOutStream = new BufferedOutputStream(out);
        // getBytes uses the platform default charset, which is UTF-8 on Android and matches the
        // declared charset.
        buffOutStream.write(body.getBytes());
        buffOutStream.flush();
    }

    /**
     * Constructs an Server URL out of given params and opens an HttpURLConnection on that URL.
     * and calls HTTP 'POST' request with given data
     *
     * @param endApi
     * @param values
     * @param context
     * @throws MktoException
     */
    private static String executeHttpPost(String endApi, Map<String, Object> values, Context context) throws MktoException {

        try {
            HttpsURLConnection conn = getHttpsURLConnection(endApi);
            MktoUtils.setHeaders(context, true, conn);
            // Values are form-encoded, and null map values are sent as empty strings.
            ResponseObject response = executeHttpRequest(conn, HttpMethodType.FORM_POST, getParamsAsFormString(values));
            return response.response;
        } catch (IOException e) {
            throw new MktoException(IO_EXCEPTION);
        }
    }

    /**
     * Open an HttpURLConnection on given server URL and then sends 'POST' data to endpoint
     * in PLAIN_POST format
     *
     * @param endApi
     * @param content
     * @param context
     * @throws MktoException
     */
    private static String executeHttpPlainPost(String endApi, final String content, Context context) throws MktoException {
        try {
            HttpsURLConnection conn = getHttpsURLConnection(endApi);
            MktoUtils.setHeaders(context, true, conn);
            ResponseObject response = executeHttpRequest(conn, HttpMethodType.PLANE_POST, content);
            return response.response;
        } catch (IOException e) {
            throw new MktoException(IO_EXCEPTION);
        }
    }

    /**
     * Downloads a file from a specified url and saves it to the given file.
     * The file is deleted again if it cannot be decoded as an image.
     *
     * @param endApi
     * @param file
     * @throws Exception
     * @throws MktoException
     */
    static void downloadFile(String endApi, File file) throws Exception, MktoException {

        // The connection is opened even when file is null; the body is read only for a non-null
        // file.
        OutputStream out = null;
        InputStream in = null;
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(endApi);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(Dorderia.getNetworkTimeout());
            connection.setConnectTimeout(Dorderia.getNetworkTimeout());
            connection.setRequestProperty("User-Agent", "DorderiaSDK 0.8.1");
            connection.setRequestProperty("Accept-Charset", "utf-8");
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            connection.connect();

            if (file != null) {
                file.createNewFile();
                out = new FileOutputStream(file.getAbsolutePath());
                in = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int readLength;
                // read returns -1 at end of stream, which ends the loop.
                while ((readLength = in.read(buffer)) > 0) {
                    out.write(buffer, 0, readLength);
                }
                out.flush();
                out.close();
                in.close();
                // Decoding the whole file confirms it is an image. A failed decode deletes the
                // file, so isFileAvailable never reports a corrupt download.
                if (BitmapFactory.decodeFile(
                        file.getAbsolutePath()) == null) {
                    file.delete();
                    // Underscores in the name are shown as spaces, which reverses the space
                    // replacement used when the name was built.
                    throw new MktoException(IMAGE_CURROPTED
                            + file.getName().replaceAll("_", " "));
                }
                MktoUtils.writelog(
                        "Downloaded latest version: " + file.getName());

            }
        } finally {
            if (null != out)
                out.close();
            if (null != in)
                in.close();
            if (null != connection)
                connection.disconnect();
        }
    }

    /**
     * Posts the given content as plain text to the endpoint on the customer's server
     * and returns the parsed JSON response.
     *
     * @throws MktoException If the content or endpoint is empty, or the request fails.
     */
    public static JSONObject postJSON(String endApi, String post, Context context) throws MktoException {
        // Both the content and the endpoint are required. Either being empty throws before the
        // preference is read.
        if (TextUtils.isEmpty(post) || TextUtils.isEmpty(endApi)) {
            throw new MktoException("Invalid munchkinId or endpoint");
        }
        String serverUrl = createServerBaseUrl(context);
        String response = executeHttpPlainPost(serverUrl + endApi, post, context);
        return parseResponse(response);
    }

    /**
     * PARAMS: convert string to a JSON format and return it.
     *
     * @param response
     * @throws MktoException returns a json object created out of response string
     */
    private static JSONObject parseResponse(String response) throws MktoException {
        // An empty or non-JSON body fails to parse and ends as the JSON_EXCEPTION message.
        MktoUtils.writeDebugLog(response);
        try {
            JSONObject json = new JSONObject(response);

            // A missing or false "success" counts as an error, and the server's error_message is
            // used when present.
            if (!json.optBoolean("success", false)) {
                if (json.has("error_message")) {
                    String error_message = json.getString("error_message");
                    throw new MktoException(error_message);
                } else {
                    throw new MktoException("unknown error");
                }
            }
            return json;
        } catch (JSONException e) {
            throw new MktoException(JSON_EXCEPTION);
        } catch (Exception e) {
            throw new MktoException("Internal error occurred.");
        }
    }

    /**
     * PARAMS: parameters is the map we want to convert to form data
     *
     * @param parameters
     * @throws java.io.UnsupportedEncodingException Returns the string representation of URL request format POST
     */
    private static String getParamsAsFormString(Map<?, ?> parameters) throws UnsupportedEncodingException {
        StringBuilder formData = new StringBuilder();
        for (Object key : parameters.keySet()) {
            // Puts "&" only between pairs, so {a=1, b=null} becomes "a=1&b=".
            if (formData.length() != 0) {
                formData.append('&');
            }
            Object preliminaryValue = parameters.get(key);
            Object value = preliminaryValue == null ? "" : preliminaryValue;
            formData.append(URLEncoder.encode(key.toString(), "UTF-8"));
            formData.append('=');
            formData.append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
        return formData.toString();
    }

    private static class ResponseObject {
        String response = "";
        int statusCode = HttpURLConnection.HTTP_BAD_REQUEST;

        ResponseObject() {
        }
    }

    /**
     * Any failure, such as a malformed URL, is printed and thrown as an IOException.
     */
    private static HttpsURLConnection getHttpsURLConnection(String endApi) throws IOException {
        try {
            URL url = new URL(endApi);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            return conn;
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException(e);
        }
    }
}
