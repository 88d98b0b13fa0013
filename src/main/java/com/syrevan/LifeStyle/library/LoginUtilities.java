/*
 * Posts the credentials to the login URL and handles the reply on the response handler. On success
 * it stores the token, the employee fields, each gym's id under its name, the gym list, the
 * current gym, the modules and the credentials. It then sets the token on RestClient and opens
 * MainActivity in place of this screen. Every failure path shows an alert and, if the activity
 * implements LoginClass, calls loginError. logout forgets the loaded plan and the stored password
 * and returns to the login screen.
 */
package com.syrevan.LifeStyle.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.MainActivity;
import com.syrevan.LifeStyle.VirtualGymMainLoginActivity;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * Logs an employee in, keeps what the other screens read in the prefs "com.ovg_manager" and opens
 * MainActivity.
 */
public class LoginUtilities {

    /** A screen that logs in and restores its form when the login fails. */
    public interface LoginClass {
        void loginError();
    }

    private final Activity activity;

    public LoginUtilities(Activity activity) {
        this.activity = activity;
    }

    /**
     * The call only starts the request. The outcome arrives later on one of the two callbacks.
     */
    public void loginEmployee(final String username, final String password, final ProgressDialog progressDialog) throws JSONException {
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("password", password);
        RestClient.post(Constants.LOGIN_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The progress dialog is closed first, so it is gone on both the success and the
                // error paths.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                try {
                    JSONObject json = new JSONObject(new String(response, "UTF-8"));
                    // "success" is read as a string and parsed. Anything other than 1 shows the
                    // server's message, and a value that is not a number goes to the generic error
                    // below.
                    if (Integer.parseInt(json.getString("success")) != 1) {
                        loginFailed(json.getString("message"));
                        return;
                    }
                    SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("accessToken", json.getString("accessToken"));
                    for (String key : new String[]{"numFuncionario", "nickname", "cargo", "cod_cargo"}) {
                        editor.putString(key, json.getString(key));
                    }
                    JSONArray gyms = json.getJSONArray("gyms");
                    StringBuilder listOfGyms = new StringBuilder();
                    for (int i = 0; i < gyms.length(); i++) {
                        JSONObject gym = gyms.getJSONObject(i);
                        // Each gym's id is stored under its name as the key. Gyms A (id 4) and B
                        // (id 7) give "A" → "4", "B" → "7" and listOfGyms "A;B".
                        editor.putString(gym.getString("nome"), gym.getString("id"));
                        listOfGyms.append(i == 0 ? "" : ";").append(gym.getString("nome"));
                    }
                    String current = prefs.getString("ginasioActual", "");
                    // Wrapping both sides in ";" matches whole names only, so a saved "Gym" is not
                    // taken as present in "Gym Norte;Centro". A missing or gone gym falls back to
                    // the first gym, or to "" when the list is empty.
                    if (current.isEmpty() || !(";" + listOfGyms + ";").contains(";" + current + ";")) {
                        current = gyms.length() > 0 ? gyms.getJSONObject(0).getString("nome") : "";
                    }
                    editor.putString("ginasioActual", current);
                    editor.putString("listOfGyms", listOfGyms.toString());
                    editor.putString("arrayModulos", json.getJSONArray("modulos").toString());
                    editor.putString("username", username);
                    editor.putString("password", password);
                    // commit writes at once, so MainActivity reads the new values when it starts.
                    // If any field read above throws, this line is never reached and nothing is
                    // saved.
                    editor.commit();
                    // The new token is set on RestClient before MainActivity starts, and
                    // AccessTokenUtilities.maxRequest is set to 0.
                    RestClient.currentToken = json.getString("accessToken");
                    AccessTokenUtilities.maxRequest = 0;
                    // a tapped push that opened the login screen hands its extras on
                    activity.startActivity(new Intent(activity, MainActivity.class).putExtras(activity.getIntent()));
                    // The login screen is finished so that Back from MainActivity does not return
                    // to it.
                    activity.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    loginFailed("Lamentamos mas ocorreu um erro ao efetuar o login, por favor tente novamente.");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                loginFailed("Não foi possível ligar ao servidor, por favor tente novamente.");
            }
        });
    }

    private void loginFailed(String message) {
        new AlertDialog.Builder(activity).setTitle("Login").setMessage(message)
                .setPositiveButton("Ok", null).setIcon(android.R.drawable.ic_dialog_alert).show();
        // Only activities that implement LoginClass get the chance to reset their form, while the
        // alert is shown in every case.
        if (activity instanceof LoginClass) ((LoginClass) activity).loginError();
    }

    /** Back to the login screen: the loaded plan and the stored password are forgotten. */
    public static void logout(Activity activity) {
        // If no plan exists, one is created only to be dropped. After this, the next
        // getSingletonInstance starts from an empty plan.
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        // Only the password is removed. The username, token and gym settings stay in the prefs.
        activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit().remove("password").commit();
        Intent loginScreen = new Intent(activity.getApplicationContext(), VirtualGymMainLoginActivity.class);
        // CLEAR_TOP removes the activities above an existing login screen in the task, so the user
        // lands on it.
        loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(loginScreen);
        activity.finish();
    }
}
