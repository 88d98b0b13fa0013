package com.syrevan.LifeStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.Constants;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.CustomListViewNotificationsDetailsAdapter;
import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messages of one conversation, opened by the conversation list for result 1000 with the
 * conversation's extras. It marks the conversation read when the list passes "toRead", deletes one
 * message on a long press and replies through VirtualGymNotificationSendNew. Results: 1001 (something
 * changed, the list reloads), 1003 (delete the conversation), 1004 (archive or unarchive it).
 */
public class VirtualGymNotificationDetails extends Activity implements TokenObserver {

    private ListView listViewNotificationDetails;
    private ArrayList<NotificationDetails> mensagens = new ArrayList<>();
    private CustomListViewNotificationsDetailsAdapter adapter;
    private ProgressDialog progressDialog;
    private Bundle extras;

    /**
     * Request to replay after a token refresh: 1 loads the messages, 2 marks them read, 3 deletes
     * itemToReload on side tipoToReload.
     */
    private Integer requestToReload = null;
    private NotificationDetails itemToReload;
    private String tipoToReload;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_details);
        extras = getIntent().getExtras();

        ((TextView) findViewById(R.id.textViewAssunto)).setText(
                "null".equals(extras.getString("fk_idFuncionarioMensagensAssunto")) ? "Sem Assunto" : extras.getString("assunto"));
        ((Button) findViewById(R.id.buttonArchiveConversation)).setText(
                extras.getBoolean("filtroArchives") ? "Desarquivar" : "Arquivar");
        listViewNotificationDetails = (ListView) findViewById(R.id.listViewNotificationDetails);

        getAllMessages();
    }

    private String numFuncLogado() {
        return getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("numFuncionario", "");
    }

    private RequestParams conversationParams() {
        RequestParams params = new RequestParams();
        params.put("fk_idFuncionarioMensagens", extras.getString("fk_idFuncionarioMensagens"));
        params.put("fk_idFuncionarioMensagensAssunto", extras.getString("fk_idFuncionarioMensagensAssunto"));
        params.put("numFuncionario", numFuncLogado());
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        return params;
    }

    /**
     * True when the answer carries a "status" outside 200..299: the token is renewed and request is
     * replayed from onTokenChange.
     */
    private boolean tokenExpired(String stringResponse, int request) {
        try {
            if (!AccessTokenUtilities.renewIfExpired(new JSONObject(stringResponse), this, this, progressDialog)) return false;
            requestToReload = request;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void getAllMessages() {
        progressDialog = ProgressDialog.show(this, "", "A carregar as mensagens...");
        RestClient.get(Constants.URL_GET_DETAILS_NOTIFICATIONS_OF_CLIENT_BY_SUBJECT, conversationParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = new String(response);
                if (tokenExpired(stringResponse, 1)) return;
                progressDialog.dismiss();
                try {
                    JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getAllNotificationDetailsOfEmployeeBySubject");
                    mensagens = new ArrayList<>();
                    for (int i = 0; i < json_arrayData.length(); i++) {
                        mensagens.add(new NotificationDetails(json_arrayData.getJSONObject(i)));
                    }
                    adapter = new CustomListViewNotificationsDetailsAdapter(VirtualGymNotificationDetails.this, mensagens);
                    listViewNotificationDetails.setAdapter(adapter);
                    // The list asks for the read mark when the logged-in employee received the last message.
                    if ("SIM".equals(extras.getString("toRead"))) {
                        extras.remove("toRead");
                        setNotificationAsRead();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setNotificationAsRead() {
        RestClient.get(Constants.URL_NOTIFICATION_READED, conversationParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (tokenExpired(new String(response), 2)) return;
                // The list shows the conversation as read once it reloads (unless a late reply
                // would replace the result of a delete or archive already chosen).
                if (!isFinishing()) setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, new Intent());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
            }
        });
    }

    /**
     * Called by the adapter on a long press; tipo is the logged-in employee's side of the message
     * ("Remetente" or "Destino").
     */
    public void deleteMessage(final NotificationDetails item, final String tipo) {
        new AlertDialog.Builder(this).setTitle("Eliminar Mensagem").setIcon(android.R.drawable.ic_delete)
                .setMessage("Tem a certeza que pretende eliminar esta mensagem?").setCancelable(false)
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        makeDeleteMessageRequest(item, tipo);
                    }
                }).setNegativeButton("Cancelar", null).show();
    }

    private void makeDeleteMessageRequest(final NotificationDetails item, final String tipo) {
        progressDialog = ProgressDialog.show(this, "", "A apagar mensagem...");
        RequestParams params = conversationParams();
        params.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
        params.put("tipo", tipo);
        RestClient.get(Constants.URL_NOTIFICATION_DELETE_NOTIFICATION_MESSAGE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = new String(response);
                itemToReload = item;
                tipoToReload = tipo;
                if (tokenExpired(stringResponse, 3)) return;
                progressDialog.dismiss();
                try {
                    if (Integer.parseInt(new JSONObject(stringResponse).getString("successDeleteNotificationOfClientOrEmployee")) == 0) {
                        Toast.makeText(getBaseContext(), "Não foi possível apagar a mensagem.\nPor favor tente novamente", Toast.LENGTH_LONG).show();
                        return;
                    }
                    mensagens.remove(item);
                    adapter.notifyDataSetChanged();
                    Toast.makeText(getBaseContext(), "Mensagem apagada com sucesso", Toast.LENGTH_LONG).show();
                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, new Intent());
                    if (mensagens.isEmpty()) finish();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), "Não foi possível apagar a mensagem.\nPor favor tente novamente", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Reply to the other party, with the extras the list gave for this conversation. */
    public void replyNotification(View v) {
        Intent intent = new Intent(this, VirtualGymNotificationSendNew.class);
        intent.putExtras(extras);
        startActivityForResult(intent, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE && resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS) {
            setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, new Intent());
            getAllMessages();
        }
    }

    public void deleteConversation(View v) {
        new AlertDialog.Builder(this).setTitle("Eliminar Conversa").setIcon(android.R.drawable.ic_delete)
                .setMessage("Tem a certeza que pretende eliminar esta conversa?").setCancelable(false)
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION);
                        finish();
                    }
                }).setNegativeButton("Cancelar", null).show();
    }

    public void archiveConversation(View v) {
        setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_ARCHIVE_NOTIFICATION);
        finish();
    }

    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) getAllMessages();
                if (requestToReload == 2) setNotificationAsRead();
                if (requestToReload == 3) makeDeleteMessageRequest(itemToReload, tipoToReload);
            }
            requestToReload = null;
        } else {
            LoginUtilities.logout(this);
        }
    }

    /** One message of the conversation; party fields hold "null" where there is none. */
    public class NotificationDetails {
        public String id_funcionarios_mensagens;
        public String data_registo;
        public String numFuncionarioRemetente;
        public String nicknameRemetente;
        public String numFuncionarioDestino;
        public String numSocioRemetente;
        public String nomeSocioRemetente;
        public String numSocioDestino;
        public String mensagem;

        public NotificationDetails(JSONObject json_data) throws JSONException {
            id_funcionarios_mensagens = json_data.getString("id_funcionarios_mensagens");
            data_registo = json_data.getString("data_registo");
            numFuncionarioRemetente = json_data.getString("numFuncionarioRemetente");
            nicknameRemetente = json_data.getString("nicknameRemetente");
            numFuncionarioDestino = json_data.getString("numFuncionarioDestino");
            numSocioRemetente = json_data.getString("numSocioRemetente");
            nomeSocioRemetente = json_data.getString("nomeSocioRemetente");
            numSocioDestino = json_data.getString("numSocioDestino");
            mensagem = json_data.getString("mensagem");
        }
    }
}
