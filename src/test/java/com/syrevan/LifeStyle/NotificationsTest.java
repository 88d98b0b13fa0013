package com.syrevan.LifeStyle;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.Constants;
import com.syrevan.LifeStyle.library.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** The conversations the server now holds for an employee, read with that employee's own login. */
    static JSONArray conversationsOf(String user, String password) throws Exception {
        RestClient.client.removeAllHeaders();
        RestClient.currentToken = "";
        RequestParams login = new RequestParams();
        login.put("username", user);
        login.put("password", password);
        JSONObject logged = RestClientTest.call(true, Constants.LOGIN_URL, login);
        RestClient.currentToken = logged.getString("accessToken");
        RequestParams params = new RequestParams();
        params.put("numFuncionario", logged.getString("numFuncionario"));
        return RestClientTest.call(false, Constants.URL_GET_ALL_NOTIFICATIONS, params).getJSONArray("getAllNotificationsOfEmployee");
    }

    static JSONObject withSubject(JSONArray rows, String assunto) throws Exception {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("assunto").equals(assunto)) return rows.getJSONObject(i);
        return null;
    }

    @Test
    public void messageToOneEmployeeIsInTheirConversationsAfterwards() throws Exception {
        Stub.login("ana", "ana123");
        Intent intent = new Intent().putExtra("numFuncionarioDestino", "3").putExtra("nicknameDestino", "Carla")
                .putExtra("numFuncionarioRemetente", "1").putExtra("assunto", "Escala de dezembro");
        VirtualGymNotificationSendNew send = Robolectric.buildActivity(VirtualGymNotificationSendNew.class, intent).setup().get();
        assertEquals("Enviar mensagem para: Carla", ((TextView) send.findViewById(R.id.textViewGestorCliente)).getText().toString());

        send.findViewById(R.id.buttonSendNotification).performClick();
        assertEquals("Insira uma mensagem.", ShadowToast.getTextOfLatestToast());
        assertTrue(!send.isFinishing());

        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("A escala já está afixada.");
        send.findViewById(R.id.buttonSendNotification).performClick();
        Stub.await(send::isFinishing);
        assertEquals(1001, shadowOf(send).getResultCode());

        JSONObject row = withSubject(conversationsOf("carla", "carla123"), "Escala de dezembro");
        assertEquals("Ana", row.getString("nicknameRemetente"));
        assertEquals("0", row.getString("statusLeitura"));
    }
}
