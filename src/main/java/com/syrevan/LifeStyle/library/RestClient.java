/*
 * Static wrapper around one shared AsyncHttpClient. It prefixes relative paths with a fixed base
 * URL, adds a bearer token when currentToken is non-empty, logs each request and passes the
 * response to the caller's handler asynchronously. currentToken and client are global state shared
 * by every caller. addHeader sets headers on the client itself rather than on one request.
 */
package com.syrevan.LifeStyle.library;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

public class RestClient {

    /**
     * Created eagerly, so getInstance builds a new client only if this public field was set to
     * null.
     */
    public static AsyncHttpClient client = new AsyncHttpClient();
    public static String currentToken = "";
    public static final String TAG ="RESTCLIENT";
    public Context context;

    public static AsyncHttpClient getInstance(){
        if(client == null){
            client = new AsyncHttpClient();
            return client;
        }
        else return client;
    }

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client = getInstance();
        // An empty token means no Authorization header is added here; currentToken must not be
        // null.
        if(!currentToken.equals("")){
            client.addHeader("Authorization", "Bearer " + currentToken);
            client.addHeader("Content-type", "application/json");
        }
        Log.i(TAG, "get: " + getAbsoluteUrl(url));
        // params must be non-null because toString is called on it.
        Log.i(TAG, "params: " + params.toString());
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler){
        client = getInstance();
        if(!currentToken.equals("")){
            client.addHeader("Authorization", "Bearer " + currentToken);
            client.addHeader("Content-type", "application/json");
        }
        Log.i(TAG, "post: " + getAbsoluteUrl(url));
        Log.i(TAG, "params: " + params.toString());
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void postJson (Context context, String url, StringEntity stringEntity,
                                 AsyncHttpResponseHandler responseHandler){
        client = getInstance();
        if(!currentToken.equals("")){
            client.addHeader("Authorization", "Bearer " + currentToken);
        }
        Log.i(TAG, "postJson: " + getAbsoluteUrl(url));
        Log.i(TAG, "json: " + stringEntity .toString());
        // The content type goes to post as an argument, so no Content-type header is added in this
        // method.
        client.post(context, getAbsoluteUrl(url), stringEntity, "application/json", responseHandler);
    }

    /**
     * Uses the given base instead of the fixed one, joining the two strings as they are. A base
     * ending in a slash plus "login" yields base/login, while a base without one runs the two
     * together.
     */
    public static void postJson (Context context, String BaseURL, String url, StringEntity stringEntity,
                                 AsyncHttpResponseHandler responseHandler){

        client = getInstance();
        if(!currentToken.equals("")){
            client.addHeader("Authorization", "Bearer " + currentToken);
        }


        Log.i(TAG, "postJson: " + BaseURL + url);
        Log.i(TAG, "json: " + stringEntity .toString());
        client.post(context, BaseURL + url, stringEntity, "application/json", responseHandler);

    }

    public static void postImage(Context context, String url, HttpEntity httpEntity,
                                 AsyncHttpResponseHandler responseHandler) {

        client = getInstance();
        if (!currentToken.equals("")) {
            client.addHeader("Authorization", "Bearer " + currentToken);
        }
        Log.i(TAG, "postImage: " + getAbsoluteUrl(url));
        // The body is sent with content type image/jpeg.
        client.post(context, getAbsoluteUrl(url), httpEntity, "image/jpeg", responseHandler);

    }

    /**
     * Plain concatenation, so "users/5" becomes the fixed base followed directly by users/5, with
     * no slash added or removed.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        Log.i("URL", "https://www.gym-portal.example/GymApp/" + relativeUrl);
        return "https://www.gym-portal.example/GymApp/" + relativeUrl;
    }
}
