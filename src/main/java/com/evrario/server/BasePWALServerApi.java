/*
 * Shared HTTP layer for the server API: thin protected wrappers pick a method and a return type,
 * and all of them funnel into performHttpMethod, which returns a Gson-parsed object, or
 * performHttpMethodForJsonObject, which returns a raw JSONObject. Each call builds a fresh OkHttp
 * client with timeouts and a TLS socket factory, then a request with a Basic Authorization header,
 * an optional X-Auth header and a body typed by the Java class of the payload. Any failure is
 * logged and becomes a null result, so callers must handle null rather than exceptions. An
 * api.base system property redirects both API and Graph URLs to another host.
 */
package com.evrario.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evrario.model.responses.PwalResponse;
import com.evrario.util.Log;
import com.evrario.util.MySSLSocketFactory;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class BasePWALServerApi {

    /**
     * Applied as the connect timeout in getSslOkHttpClient, replacing the 30 seconds set in
     * getOkHttpClient; the read and write timeouts stay at 30 seconds.
     */
    private static final int TIMEOUT_MSEC = 60 * 1000; // 60 seconds
    /**
     * Fixed client credentials sent as the Basic Authorization header on every request, separate
     * from the per-user X-Auth value.
     */
    private static final AuthHeader authHeader = new AuthHeader("android", "API_PASSWORD_PLACEHOLDER");
    private static final String TAG = "BasePWALServerApi";

    protected static PwalResponse performHttpPost(String userAuth, String path, String parameters) {
        return performHttpPost(userAuth, path, parameters, PwalResponse.class);
    }

    protected static PwalResponse performHttpPost(String userAuth, String path, JSONObject parameters) {
        return performHttpPost(userAuth, path, parameters, PwalResponse.class);
    }

    protected static PwalResponse performMultiPartPost(String userAuth, String url, File imageFile, boolean patchMethod) {
        return performMultiPartPost(userAuth, url, imageFile, patchMethod, PwalResponse.class);
    }

    protected static PwalResponse performHttpPut(String userAuth, String path, String parameters) {
        return performHttpPut(userAuth, path, parameters, PwalResponse.class);
    }

    /**
     * Sends no user auth. Returns true only when the reply is JSON with a true "sent" field, so a
     * network error, a null result or a missing field all give false.
     */
    protected static boolean performHttpPutForEmaiLLogin(String path, String parameters) {
        boolean result = false;
        JSONObject jsonObject = performHttpMethodForJsonObject("PUT", null, path, parameters);
        if ((jsonObject != null) && (jsonObject.optBoolean("sent"))) result = true;
        return result;
    }


    protected static PwalResponse performHttpGet(String userAuth, String path) {
        return performHttpGet(userAuth, path, PwalResponse.class);
    }

    protected static JSONObject performHttpGetJSON(String userAuth, String path) {
        return performHttpMethodForJsonObject("GET", userAuth, path, null);
    }

    protected static PwalResponse performHttpDelete(String userAuth, String path){
        return performHttpDelete(userAuth, path, PwalResponse.class);
    }

    protected static JSONObject performHttpDeleteJSON(String userAuth, String path){
        return performHttpMethodForJsonObject("DELETE", userAuth, path, null);
    }

    protected static JSONObject performHttpPostJSON(String userAuth, String path, JSONObject parameters) {
        return performHttpMethodForJsonObject("POST", userAuth, path, parameters);
    }

    protected static JSONObject performHttpPutJSON(String userAuth, String path, JSONObject parameters) {
        return performHttpMethodForJsonObject("PUT", userAuth, path, parameters);
    }

    /**
     * parameters may be a String, a JSONObject or a byte array; anything else is sent as an empty
     * body by getRequestBody.
     */
    protected static <T> T performHttpPost(String userAuth, String path, Object parameters, Class<T> classToReturn) {
        return performHttpMethod("POST", userAuth, path, parameters, classToReturn);
    }

    /**
     * Reads the whole file into memory, with its length cast to int; a file that cannot be read
     * gives null and sends nothing. patchMethod selects PUT, not PATCH. The byte array body is
     * sent as text/plain by getRequestBody.
     */
    protected static <T> T performMultiPartPost(String userAuth, String url, File imageFile, boolean patchMethod, Class<T> classToReturn) {
        byte[] bytes = new byte[0];
        try {
            int size = (int) imageFile.length();
            bytes = new byte[size];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(imageFile));
            buf.read(bytes, 0, bytes.length);
            buf.close();

            if (bytes == null) throw new Exception("bytes is null");
        } catch (Throwable e) {
            Log.e(TAG, "Failed to get bytes from file in performMultiPartPost", e);
            return null;
        }
        return performHttpMethod(patchMethod ? "PUT" : "POST", userAuth, url, bytes, classToReturn);
    }

    protected static <T> T performHttpPut(String userAuth, String path, String parameters, Class<T> classToReturn) {
        return performHttpMethod("PUT", userAuth, path, parameters, classToReturn);
    }

    protected static <T> T performHttpGet(String userAuth, String path, Class<T> classToReturn) {
        return performHttpMethod("GET", userAuth, path, null, classToReturn);
    }

    protected static <T> T performHttpDelete(String userAuth, String path, Class<T> classToReturn) {
        return performHttpMethod("DELETE", userAuth, path, null, classToReturn);
    }

    /**
     * The Graph host that image URLs are built on; a set "api.base" system property (see
     * getRequestWithDefaultHeader) sends them to that server's Graph stand-in instead.
     */
    public static String getGraphBase(String fixedBase) {
        return System.getProperty("api.base") == null ? fixedBase : System.getProperty("api.base") + "/graph/";
    }

    /**
     * Only fields marked with Gson's Expose annotation are read or written, so model fields
     * without it keep their defaults after parsing.
     */
    public static Gson getGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        return builder.create();
    }

    /**
     * Any throwable is logged and gives null, including a parse error that
     * getPwalResponseFromClient rethrows.
     */
    private static <T> T performHttpMethod(String methodName, String userAuth, String path, Object body, Class<T> classToReturn) {
        Log.d(TAG, path + " | " + methodName + ": " + body);
        T pwalResponse = null;
        try {
            OkHttpClient okHttpClient = getSslOkHttpClient(getOkHttpClient());
            Request httpRequest = getRequestWithDefaultHeader(methodName, userAuth, path, body);
            pwalResponse = getPwalResponseFromClient(okHttpClient, httpRequest, classToReturn);
        } catch (Throwable e) {
            Log.e(TAG, methodName + " failed", e);
        }
        return pwalResponse;
    }

    private static JSONObject performHttpMethodForJsonObject(String methodName, String userAuth, String path, Object body) {
        Log.d(TAG, methodName + " (JSON): " + body);
        JSONObject returnVal = null;
        try {
            OkHttpClient okHttpClient = getSslOkHttpClient(getOkHttpClient());
            Request httpRequest = getRequestWithDefaultHeader(methodName, userAuth, path, body);
            returnVal = getJsonFromClient(okHttpClient, httpRequest);
        } catch (Throwable e) {
            Log.e(TAG, methodName + " (JSON) failed", e);
        }
        return returnVal;
    }

    /**
     * string() reads the whole body into memory.
     */
    private static String getResponseBody(Response response) throws IOException, ParseException {
        if (response == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }
        return response.body().string();
    }

    private static Request getRequestWithDefaultHeader(String methodName, String userAuth, String path, Object body) {
        Request.Builder builder = new Request.Builder();

        // DELETE is first set without a body, and method() below replaces it when a body is
        // passed. A non-DELETE call with a null body keeps the builder's default GET method.
        if (methodName.equalsIgnoreCase("DELETE")) {
            builder = builder.delete();
        }

        // A set "api.base" system property replaces the fixed host, e.g. a local test server.
        builder.url(System.getProperty("api.base") == null ? path : path.replace("https://api.social-app.example", System.getProperty("api.base")));

        // X-Auth is left out when userAuth is null, as in the email-login PUT.
        if(userAuth != null) {
            builder.addHeader("X-Auth", userAuth);
        }
        builder.addHeader("Authorization", Credentials.basic(authHeader.getUserName(), authHeader.getPassword()));

        if (body != null) {
            builder.method(methodName, getRequestBody(body));
        }
        return builder.build();
    }

    /**
     * The media type follows the Java type of the body, not its content: Strings go out as
     * application/octet-stream and a JSONObject as application/json, serialized with toString.
     */
    private static RequestBody getRequestBody(Object body) {
        RequestBody requestBody;
        if (body instanceof byte[]) {
            requestBody = RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"), (byte[])body);
        }
        else if (body instanceof String) {
            requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), (String)body);
        }
        else if (body instanceof JSONObject) {
            requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
        }
        else {
            Log.e(TAG, "wrong body");
            requestBody = RequestBody.create(MediaType.parse("text/plain; charset=UTF-8"), "");
        }
        return requestBody;
    }

    private static Response getResponse(OkHttpClient okHttpClient, Request httpRequest) throws Throwable {
        return okHttpClient.newCall(httpRequest).execute();
    }

    private static JSONObject getJsonFromClient(OkHttpClient okHttpClient, Request httpRequest) throws Throwable {
        JSONObject json = null;
        Response httpResponse = getResponse(okHttpClient, httpRequest);
        if (httpResponse != null) {
            String returnParam = getResponseBody(httpResponse);
            if (returnParam != null) {
                json = new JSONObject(returnParam);
            }
        }
        return json;
    }

    private static <T> T getPwalResponseFromClient(OkHttpClient okHttpClient, Request httpRequest, Class<T> classToReturn) throws Throwable {
        // An instance is created first only to give Gson the target class, so classToReturn needs
        // an accessible no-argument constructor; if newInstance fails, performHttpMethod returns
        // null.
        T ret = classToReturn.newInstance();
        Response httpResponse = getResponse(okHttpClient, httpRequest);
        if (httpResponse != null) {
            String returnParam = getResponseBody(httpResponse);
            Log.i(TAG, "returnParam -> " + returnParam);
            Log.i(TAG, "response -> " + httpResponse.toString());
            if (returnParam != null) {
                Gson gson = getGson();
                try {
                    Log.i(PWALServerApi.class.getSimpleName(), returnParam);
                    ret = (T) gson.fromJson(returnParam, ret.getClass());
                    // The HTTP status is copied onto PwalResponse results, so callers can see
                    // error codes even when the body parsed.
                    if(ret instanceof PwalResponse ) {
                        ((PwalResponse) ret).setStatusCode(httpResponse.code());
                    }
                } catch (Exception e) {
                    Log.e(PWALServerApi.class.getSimpleName(), "Error Parsing JSON response(" + e.getMessage() + ")");
                    throw e;
                }
                return ret;
            }
        }
        // A missing response or body gives null, not the empty instance created above.
        return null;
    }

    private static OkHttpClient getSslOkHttpClient(OkHttpClient okHttpClient) {
        try {
            // Use the platform's default trust managers
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // With null key managers, no client certificate is offered, and a null random source
            // selects the default one.
            sslContext.init(null, null, null);

            SSLSocketFactory sslSocketFactory = new MySSLSocketFactory(sslContext);

            okHttpClient.setSslSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            // If TLS setup fails, the client keeps OkHttp's default socket factory and the request
            // still goes ahead.
            Log.e(TAG, "Failed to get secure client", e);
        }
        okHttpClient.setConnectTimeout(TIMEOUT_MSEC, TimeUnit.MILLISECONDS);

        return okHttpClient;
    }

    /**
     * A new client is built for every request; the connect timeout set here is later replaced by
     * getSslOkHttpClient.
     */
    public static OkHttpClient getOkHttpClient() {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setConnectTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(30, TimeUnit.SECONDS);
        return okHttpClient;
    }
}
