/*
 * Checks that RestClient requests reach the stub with the token held in RestClient.currentToken,
 * and that their answers come back. call starts a GET or POST with a handler that stores the
 * answer in a one-element array, waits until it is filled, and parses it as JSON. The test logs
 * in, expects a 401 status when a made-up token is set, then sets the login's access token and
 * expects the gym's four employees.
 */
package com.syrevan.LifeStyle;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.Constants;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.RestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    /**
     * post chooses between RestClient.post and RestClient.get. The result is whatever JSON the
     * handler stored.
     */
    static JSONObject call(boolean post, String url, RequestParams params) throws Exception {
        final String[] body = new String[1];
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The success body is taken as the whole JSON text of the answer.
                body[0] = new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure still fills the array with parseable JSON, holding the status code
                // under "failure", so the wait below ends either way.
                body[0] = "{\"failure\":" + statusCode + "}";
            }
        };
        if (post) RestClient.post(url, params, handler);
        else RestClient.get(url, params, handler);
        // The handler runs asynchronously. Without this wait body[0] could still be null and
        // parsing would fail.
        Stub.await(() -> body[0] != null);
        return new JSONObject(body[0]);
    }

    @Test
    public void requestCarriesTheBearerTokenToTheStubAndItsAnswerArrives() throws Exception {
        // The login must succeed before the stub's access token can be used below.
        Stub.start();
        RequestParams login = new RequestParams();
        login.put("username", "ana");
        login.put("password", "ana123");
        JSONObject logged = call(true, Constants.LOGIN_URL, login);
        assertEquals(1, logged.getInt("success"));

        RequestParams params = new RequestParams();
        params.put("gymName", "LifeStyle Centro");
        // currentToken is static and applies to every later request, so each call sets it before
        // sending.
        RestClient.currentToken = "not-a-token";
        // The made-up token must be refused with status 401.
        assertEquals(401, call(false, ConstantsNew.GET_ALL_EMPLOYEES_GYM, params).getInt("status"));

        // The token comes from the login answer's accessToken field.
        RestClient.currentToken = logged.getString("accessToken");
        JSONObject employees = call(false, ConstantsNew.GET_ALL_EMPLOYEES_GYM, params);
        // The stub's data for this gym holds four employees.
        assertEquals(4, employees.getJSONArray("getAllEmployeesOfGym").length());
    }
}
