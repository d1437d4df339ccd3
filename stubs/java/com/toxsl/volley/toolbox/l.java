// Stand-in for the maker's request listener (no registry serves it): what m calls back.
package com.toxsl.volley.toolbox;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface l {

    /** The reply of api/<controller>/<action>; success is the reply's "status" == 200. */
    void onResponse(String controller, String action, boolean success, JSONObject reply);

    /** A request failed (Volley's error class tells how); the request can be added again. */
    void a(VolleyError error, Request request);

    /** A request starts. */
    void f_();

    /** A request ends, before its reply or error is handed on. */
    void g_();
}
