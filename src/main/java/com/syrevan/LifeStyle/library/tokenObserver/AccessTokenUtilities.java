package com.syrevan.LifeStyle.library.tokenObserver;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

/**
 * Renews the employee's access token with the stored credentials and tells the screens that wait
 * for it. Each observer is told once: the list is cleared when the result arrives.
 */
public class AccessTokenUtilities implements Subject {

    /** Renewals in a row; past MAX_REQUESTS the renewal fails and the user logs in again. */
    public static int maxRequest = 0;
    private static final int MAX_REQUESTS = 3;
    /** Renewals more than this apart are not "in a row". */
    private static final long IN_A_ROW_MILLIS = 60000;
    private static long lastRequest = 0;
    private static AccessTokenUtilities instance;

    private final ArrayList<TokenObserver> observers = new ArrayList<>();

    public static AccessTokenUtilities getInstance() {
        if (instance == null) instance = new AccessTokenUtilities();
        return instance;
    }

    @Override
    public void registerObserver(TokenObserver o) {
        if (!observers.contains(o)) observers.add(o);
    }

    /**
     * A "status" outside 200–299 in an answer means the token expired: the observer is told when a
     * new one has been asked for here. True in that case, so the caller stops reading the answer.
     */
    public static boolean renewIfExpired(JSONObject answer, Activity activity, TokenObserver observer, ProgressDialog progressDialog) throws JSONException {
        if (!answer.has("status") || (answer.getInt("status") >= 200 && answer.getInt("status") <= 299)) return false;
        getInstance().registerObserver(observer);
        getInstance().generateAccessToken(activity, activity.getApplicationContext(), progressDialog);
        return true;
    }

    public void generateAccessToken(final Activity activity, Context context, final ProgressDialog progressDialog) {
        if (System.currentTimeMillis() - lastRequest > IN_A_ROW_MILLIS) maxRequest = 0;
        lastRequest = System.currentTimeMillis();
        if (++maxRequest > MAX_REQUESTS) {
            notifyObservers(activity, progressDialog, 0);
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("username", prefs.getString("username", ""));
        params.put("password", prefs.getString("password", ""));
        RestClient.post(ConstantsNew.GENERATE_ACCESS_TOKEN, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject json = new JSONObject(new String(responseBody));
                    if (Integer.parseInt(json.getString("success")) == 1) {
                        String token = json.getString("accessToken");
                        prefs.edit().putString("accessToken", token).commit();
                        RestClient.currentToken = token;
                        notifyObservers(activity, progressDialog, 1);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notifyObservers(activity, progressDialog, 0);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                notifyObservers(activity, progressDialog, -1);
            }
        });
    }

    private void notifyObservers(Activity activity, final ProgressDialog progressDialog, final int res) {
        final ArrayList<TokenObserver> told = new ArrayList<>(observers);
        observers.clear();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                for (TokenObserver o : told) o.onTokenChange(res);
            }
        });
    }
}
