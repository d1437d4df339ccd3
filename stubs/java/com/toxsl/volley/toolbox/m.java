// Stand-in for the maker's request helper (no registry serves it). It sends the app's API
// requests through the real Volley: a POST of the params when there are any (multipart when a
// File is among them), else a GET, with the saved auth code in the "Authorization" header.
// The reply is a JSON object; its "status" 200 means success. The system property
// "myrunner.api.url" points the base URL at another server (the API stand-in on this machine).
package com.toxsl.volley.toolbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class m {

    public static final String BASE_URL_PROPERTY = "myrunner.api.url";
    private static final String BOUNDARY = "----myrunner-boundary";
    private static m instance;

    private final Context context;
    private final SharedPreferences preferences;
    private RequestQueue queue;
    private String baseUrl = "";
    private String appName = "";

    private m(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("request_helper", Context.MODE_PRIVATE);
    }

    /** One helper per application. */
    public static synchronized m a(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new m(application);
        }
        return instance;
    }

    public void a(String baseUrl, String appName) {
        this.baseUrl = System.getProperty(BASE_URL_PROPERTY, baseUrl);
        this.appName = appName;
    }

    public RequestQueue b() {
        if (queue == null) {
            queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue;
    }

    public String getToken() {
        return preferences.getString("auth_code", null);
    }

    public void setAuthCode(String authCode) {
        preferences.edit().putString("auth_code", authCode).apply();
    }

    public void sendRequest(String path, final RequestParams params, final l listener) {
        List<String> segments = Uri.parse(path).getPathSegments();
        int api = segments.indexOf("api");
        final String controller = segments.size() > api + 1 ? segments.get(api + 1) : "";
        final String action = segments.size() > api + 2 ? segments.get(api + 2) : "";
        final String token = getToken();
        int method = params == null ? Request.Method.GET : Request.Method.POST;
        final Request<JSONObject>[] self = new Request[1];
        Request<JSONObject> request = new Request<JSONObject>(method, baseUrl + path, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.g_();
                listener.a(error, self[0]);
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                    return Response.success(new JSONObject(text), HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(JSONObject reply) {
                listener.g_();
                listener.onResponse(controller, action, reply.optInt("status") == 200, reply);
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", appName);
                if (token != null && !token.isEmpty()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return params != null && params.hasFile() ? "multipart/form-data; boundary=" + BOUNDARY
                        : "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                if (params == null) {
                    return null;
                }
                try {
                    return params.hasFile() ? multipart(params) : urlEncoded(params);
                } catch (IOException e) {
                    throw new AuthFailureError("cannot read a request file", e);
                }
            }
        };
        self[0] = request;
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        listener.f_();
        b().add(request);
    }

    private static byte[] urlEncoded(RequestParams params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, Object> entry : params.values.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] multipart(RequestParams params) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, Object> entry : params.values.entrySet()) {
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"")
                    .getBytes(StandardCharsets.UTF_8));
            if (entry.getValue() instanceof File) {
                File file = (File) entry.getValue();
                body.write(("; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                body.write(Files.readAllBytes(file.toPath()));
            } else {
                body.write(("\r\n\r\n" + entry.getValue()).getBytes(StandardCharsets.UTF_8));
            }
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }
}
