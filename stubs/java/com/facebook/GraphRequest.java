// Stand-in for the Facebook SDK's GraphRequest: the Graph API is an outside service. Requests go
// to the replacement server at <api.base>/graph/<path> (system property "api.base", default
// "http://127.0.0.1:8080"): GET with the parameters and access_token in the query string, POST
// with them as a form body. A paged request follows the full "next" link the server gave.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    private static final String TAG = "GraphRequest";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    final AccessToken accessToken;
    private final String graphPath;
    final String pagingUrl;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this(accessToken, graphPath, null, parameters, httpMethod, callback);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, String pagingUrl, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.pagingUrl = pagingUrl;
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
        setParameters(parameters);
    }

    static GraphRequest forPagingUrl(AccessToken accessToken, String url) {
        return new GraphRequest(accessToken, null, url, null, HttpMethod.GET, null);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, null, HttpMethod.GET,
                callback == null ? null : response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters != null ? parameters : new Bundle();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Sends on a new thread; the callback set now gets the response on the main looper. */
    public void executeAsync() {
        // Returns nothing, where the real SDK's executeAsync returns a GraphRequestAsyncTask.
        final Callback target = callback;
        new Thread(() -> {
            final GraphResponse response = executeAndWait();
            if (target != null) {
                new Handler(Looper.getMainLooper()).post(() -> target.onCompleted(response));
            }
        }, TAG).start();
    }

    public GraphResponse executeAndWait() {
        HttpURLConnection connection = null;
        try {
            String query = query();
            String url;
            if (pagingUrl != null) {
                url = pagingUrl.contains("access_token=") || accessToken == null ? pagingUrl
                        : pagingUrl + (pagingUrl.contains("?") ? "&" : "?") + "access_token=" + URLEncoder.encode(accessToken.getToken(), "UTF-8");
            } else {
                url = System.getProperty("api.base", "http://127.0.0.1:8080") + "/graph/" + graphPath.replaceFirst("^/", "")
                        + (httpMethod == HttpMethod.GET && !query.isEmpty() ? "?" + query : "");
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(httpMethod.name());
            if (httpMethod == HttpMethod.POST) {
                connection.setDoOutput(true);
                // A POST body here is URL-encoded form data, while the real SDK sends POST
                // parameters as multipart/form-data.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(query.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status >= 400) {
                // The error message is the whole raw response body, where the real SDK takes the
                // message field out of the returned error JSON.
                return new GraphResponse(this, null, new FacebookRequestError(status, body));
            }
            Object value = new JSONTokener(body).nextValue();
            JSONObject object = value instanceof JSONObject ? (JSONObject) value : new JSONObject().put("FACEBOOK_NON_JSON_RESULT", value);
            return new GraphResponse(this, object, null);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "graph request " + (pagingUrl != null ? pagingUrl : graphPath) + " failed", e);
            return new GraphResponse(this, null, new FacebookRequestError(-1, e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String query() throws IOException {
        StringBuilder query = new StringBuilder();
        for (String key : parameters.keySet()) {
            query.append(query.length() > 0 ? "&" : "").append(URLEncoder.encode(key, "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
        }
        if (accessToken != null && pagingUrl == null) {
            query.append(query.length() > 0 ? "&" : "").append("access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
        }
        return query.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + (pagingUrl != null ? pagingUrl : graphPath) + ", httpMethod: " + httpMethod + ", parameters: " + parameters + "}";
    }
}
