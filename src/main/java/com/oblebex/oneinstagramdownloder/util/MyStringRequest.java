package com.oblebex.oneinstagramdownloder.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * The string request the history downloaders queue on AppController's Volley queue to fetch a
 * post page. Both listeners run on the main thread.
 */
public class MyStringRequest extends StringRequest {

    public MyStringRequest(int method, String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }
}
