/*
 * Lets a staff user write a subject and message and send them as a notification, posting JSON to a
 * REST endpoint and reporting the outcome. onCreate picks the mode: if the launching intent has
 * extras, the message goes to one client or employee named in them; otherwise a bulk recipient
 * list and its type are read from shared preferences. sendNotification dispatches on typeOfRequest
 * to one of three senders, and each one validates the input, shows progressDialog, posts and reads
 * the reply. If the reply's "status" is outside 200–299, the activity registers itself as a token
 * observer and stores which sender ran in requestToReload. onTokenChange then either replays that
 * sender or sends the user back to the login screen.
 */
package com.syrevan.LifeStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so the token helper can call onTokenChange back. The activity registers
 * itself only inside a response handler that asked for a new token, not during onCreate.
 */
public class VirtualGymNotificationSendNew extends Activity implements TokenObserver
{
    private EditText editTextMensagem;
    private EditText editTextAssunto;
    private TextView textViewGestorCliente;

    private ProgressDialog progressDialog;
    /**
     * Typed as the Subject interface for registerObserver but cast back to AccessTokenUtilities to
     * call generateAccessToken. It stays null until a reply first asks for a token refresh.
     */
    private Subject mAccessTokenUtilities;

    private String assunto;
    private String cargoFuncionario;
    private String funcParaSocio;
    /**
     * Optional message-thread id from the extras, forced to an empty string when absent. That lets
     * the single-recipient sender test its length and leave the key out of the payload.
     */
    private String fk_idFuncionarioMensagensAssunto;
    private String numSocioDestino;
    private String nomeSocioDestino;
    /**
     * After onCreate this is null only when the extras lacked "numFuncionarioDestino". The
     * single-recipient sender uses that null to address a client (numSocioDestino) instead of an
     * employee.
     */
    private String numFuncDestino;
    private String nicknameDestino;

    private String numSocioRemetente;
    private String nomeSocioRemetente;
    private String numFuncLogado;
    private String numFuncRemetente;

    /**
     * Bulk recipients joined into one "; "-separated string and sent as a single JSON field, so
     * the server receives the list as text, not as an array.
     */
    private String numOfSendNotifications;
    private String[] textNumClientOrEmployee;
    /**
     * "CLIENT" or "EMPLOYEE" in bulk mode, read from preferences. When extras are present it stays
     * an empty string, and sendNotification then falls to the single-recipient branch.
     */
    private String typeOfRequest;
    /**
     * Records which sender must be replayed after a token refresh: 1 single, 2 bulk clients, 3
     * bulk employees. Null means no replay is pending.
     */
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_send_new);

        // Masking screenLayout leaves only the size class, so large and extra-large screens are
        // locked to landscape and smaller ones to portrait.
        int screenSize = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        if( screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE )
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // The views must be bound before requestFocus and the setText calls below; without this
        // they are null at that point.
        importarAssets();

        // Empty-string defaults give the later equals and length checks a value in bulk mode,
        // where no extras overwrite them. Bundle.getString can still put null back into any of
        // these in single mode.
        typeOfRequest = "";
        numFuncLogado  = "";
        numFuncRemetente = "";
        numFuncDestino = "";
        numSocioRemetente = "";
        numSocioDestino = "";
        nomeSocioDestino = "";
        nicknameDestino = "";
        nomeSocioRemetente = "";

        editTextMensagem.requestFocus();

        Bundle b = this.getIntent().getExtras();
        if(b != null)
        {
            assunto = b.getString("assunto");
            funcParaSocio = b.getString("funcParaSocio");
            fk_idFuncionarioMensagensAssunto = b.getString("fk_idFuncionarioMensagensAssunto");
            numSocioDestino = b.getString("numSocioDestino");
            nomeSocioDestino = b.getString("nomeSocioDestino");
            numFuncDestino = b.getString("numFuncionarioDestino");
            nicknameDestino = b.getString("nicknameDestino");
            numSocioRemetente = b.getString("numSocioRemetente");
            nomeSocioRemetente = b.getString("nomeSocioRemetente");
            // The logged-in employee number comes from preferences, not from the intent, so it
            // reflects the stored session.
            numFuncLogado = prefs.getString("numFuncionario", "");
            numFuncRemetente = b.getString("numFuncionarioRemetente");

            if(fk_idFuncionarioMensagensAssunto == null)
            {
                fk_idFuncionarioMensagensAssunto = "";
            }

            // Employees have no member name, so a null nomeSocioDestino falls back to the nickname
            // for the "send to" label.
            if(nomeSocioDestino == null)
            {
                textViewGestorCliente.setText("Enviar mensagem para: " + nicknameDestino);
            }
            else
            {
                textViewGestorCliente.setText("Enviar mensagem para: " + nomeSocioDestino);
            }
            
            editTextAssunto.setText(assunto);
        }
        else
        {
            // Bulk mode: the preference holds a Gson-serialised String array of recipient numbers,
            // turned back into textNumClientOrEmployee.
            Gson gson = new Gson();
            String jsonText = prefs.getString("arrayOfClientOrEmployee", null);
            textNumClientOrEmployee = gson.fromJson(jsonText, String[].class);

            typeOfRequest = prefs.getString("TypeOfRequest", "");
            if( typeOfRequest.equals("CLIENT") )
            {
                String numClient = "";
                // Concatenates the numbers with "; " between them. For ["12","34","56"] the result
                // is "12; 34; 56", and the label reads "Enviar mensagem para 3 Cliente(s): 12; 34;
                // 56".
                for(int i=0; i<textNumClientOrEmployee.length; i++)
                {
                    numClient += textNumClientOrEmployee[i];
                    // A separator is added only when the element is not the last one. For a single
                    // element ["7"] the first test is false, so the result is just "7" with no
                    // trailing "; ".
                    if( (textNumClientOrEmployee.length != 1) && (textNumClientOrEmployee.length != (i+1) ))
                    {
                        numClient += "; ";
                    }
                }
                numOfSendNotifications = numClient;
                textViewGestorCliente.setText("Enviar mensagem para " + textNumClientOrEmployee.length + " Cliente(s): "  + numClient);
            }
            else if(typeOfRequest.equals("EMPLOYEE"))
            {
                String numEmployee = "";
                for(int i=0; i<textNumClientOrEmployee.length; i++)
                {
                    numEmployee += textNumClientOrEmployee[i];
                    if( (textNumClientOrEmployee.length != 1) && (textNumClientOrEmployee.length != (i+1) ))
                    {
                        numEmployee += "; ";
                    }
                }

                // Employee numbers are joined in the same way and the same string field carries
                // them. Only the endpoint field name and the label differ from the client branch.
                numOfSendNotifications = numEmployee;

                textViewGestorCliente.setText("Enviar mensagem para " + textNumClientOrEmployee.length + " Funcionário(s): "  + numEmployee);
            }
            
        }

    }

    /**
     * Binds the three views the screen reads and writes. It is called from onCreate before any of
     * them is used.
     */
    public void importarAssets()
    {
        textViewGestorCliente = (TextView) findViewById(R.id.textViewGestorCliente);
        editTextAssunto = (EditText) findViewById(R.id.editTextAssunto);
        editTextMensagem = (EditText) findViewById(R.id.editTextMensagem);
    }

    /**
     * Asks for confirmation before leaving without sending. "Sim" calls finish without setResult,
     * so the caller gets the default result, not SEND_NOTIFICATION_REQUEST_SUCCESS.
     */
    public void cancelSend(View v)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // The plain title appears only when both names are null. In bulk mode both stay empty
        // strings, so the third branch runs and the title ends with an empty name.
        if(nicknameDestino == null && nomeSocioDestino == null)
        {
            alertDialogBuilder.setTitle("Notificação");
        }
        else if(nomeSocioDestino == null)
        {
            alertDialogBuilder.setTitle("Notificação - " + nicknameDestino);
        }
        else
        {
            alertDialogBuilder.setTitle("Notificação - " + nomeSocioDestino);
        }

        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        // setCancelable(false) stops back-press and outside taps from closing the dialog, so one
        // of the two buttons must be chosen. "Cancelar" only closes it and keeps the draft.
        alertDialogBuilder.setMessage("Tem a certeza que pretende sair sem enviar a notificação?").setCancelable(false).
                setPositiveButton("Sim",new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        finish();
                    }
                }
            ).setNegativeButton("Cancelar",new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                }
            );

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * View-taking overload so the method can act as a click handler. It delegates to the
     * no-argument version, which onTokenChange also calls to replay.
     */
    public void sendNotification(View v)
    {
        sendNotification();
    }

    /**
     * Bulk types route to their own senders. Any other value, including the empty string set in
     * single mode, uses the single-recipient request below.
     */
    public void sendNotification()
    {
        if(typeOfRequest.equals("CLIENT"))
        {
            sendNotificationToMultipleClient();
        }
        else if(typeOfRequest.equals("EMPLOYEE"))
        {
            sendNotificationToMultipleEmployee();
        }
        else
        {
            // Subject is checked before message, so at most one toast appears per tap, and nothing
            // is sent until both fields are non-empty.
            if(editTextAssunto.getText().toString().length() == 0)
            {
                Toast.makeText(getBaseContext(), "Insira um assunto.", Toast.LENGTH_SHORT).show();
            }
            else if(editTextMensagem.getText().toString().length() == 0)
            {
                Toast.makeText(getBaseContext(), "Insira uma mensagem.", Toast.LENGTH_SHORT).show();
            }
            else
            {
                //DEFINE O ECRÃ PROGRESS DIALOG E INICIA
                progressDialog = ProgressDialog.show(this, "", "A enviar notificação...");

                // Builds the body as a JSONObject. put can throw JSONException, so the whole build
                // sits in a try block.
                JSONObject jsonParams = new JSONObject();
                StringEntity entity = null;
                try
                {
                    jsonParams.put("assunto", editTextAssunto.getText().toString());
                    jsonParams.put("mensagem", editTextMensagem.getText().toString());

                    // The thread id is included only when it is non-empty, so new conversations
                    // omit the key entirely.
                    if(fk_idFuncionarioMensagensAssunto.length() != 0)
                    {
                        jsonParams.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagensAssunto);
                    }

                    // The sender is always numFuncRemetente from the extras. Only the destination
                    // key changes, chosen by whether an employee number was supplied.
                    if(numFuncDestino != null) //Significa que vai para um funcionário
                    {
                        jsonParams.put("numFuncionarioRemetente", numFuncRemetente);
                        jsonParams.put("numFuncionarioDestino", numFuncDestino);
                    }
                    else
                    {
                        jsonParams.put("numFuncionarioRemetente", numFuncRemetente);
                        jsonParams.put("numSocioDestino", numSocioDestino);
                    }

                    // The body is encoded as UTF-8 so Portuguese accented characters in subject
                    // and message reach the server intact.
                    entity = new StringEntity(jsonParams.toString(), "UTF-8");
                }
                catch(Exception e1)
                {
                    e1.printStackTrace();
                }

                // The token is re-read from preferences before every post, so a replayed request
                // uses whatever token is stored at that moment. "accessToken" is the default when
                // none is saved.
                RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
                // Posts asynchronously. The handler callbacks run later, so progressDialog stays
                // visible until one of them dismisses it or hands it to the token helper.
                RestClient.postJson(this, "https://www.fitness-portal.example/app/", "apiUsers.php?method=sendNotificationToClientOrEmployee", entity, new AsyncHttpResponseHandler()
                    {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response)  //SUCESSO
                        {
                            String stringResponse = "";  //STRING COM A RESPOSTA UTF-8
                            try
                            {
                                // If decoding fails, stringResponse stays "", both JSON parses
                                // below throw, and the user sees the failure dialog.
                                stringResponse = new String(response, "UTF-8");
                            }
                            catch(UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject jsonResponse = new JSONObject(stringResponse);     //CRIA JSON COM STRING RECEBIDA

                                // An HTTP success can still carry an application "status" in the
                                // body. Any value outside 200–299 is treated as needing a new
                                // token, and the result is not checked.
                                if (jsonResponse.has("status")) {
                                    if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)  //É NECESSÁRIO FAZER RELOAD AO TOKEN
                                    {
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);    //DEFINE O OBSERVER
                                        // The code is stored before generateAccessToken so
                                        // onTokenChange knows which sender to rerun. The early
                                        // return skips result handling; progressDialog is passed
                                        // to the helper, not dismissed here.
                                        requestToReload = 1;    //SIMBOLIZA UMA SEND NOTIFICATION
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);
                                        return;
                                    }
                                }
                            }
                            catch (JSONException e)     //CASO NÃO SEJA POSSÍVEL CRIAR UM OBJETO JSON
                            {
                                e.printStackTrace();
                            }

                            // The reply is parsed a second time. If the first parse failed, this
                            // one fails too and lands in the catch below, which shows the error
                            // dialog.
                            try
                            {
                                JSONObject jsonResponseFinal = new JSONObject(stringResponse);
                                // The flag arrives as a string and is parsed to int. 0 means
                                // failure; any other value, for example "1", counts as success.
                                int result = Integer.parseInt(jsonResponseFinal.getString("successSendNotificationToClientManager"));
                                if(result == 0)
                                {
                                    progressDialog.dismiss();
                                    showAlertDialogMessage("Falha ao enviar a mensagem",
                                                   "Não foi possível enviar a mensagem"+
                                            "\nPor favor, tente novamente.");
                                }
                                else
                                {
                                    progressDialog.dismiss();
                                    Toast.makeText(getBaseContext(), "Mensagem enviada com sucesso.", Toast.LENGTH_LONG).show();

                                    Intent returnIntent = new Intent();
                                    // The caller gets SEND_NOTIFICATION_REQUEST_SUCCESS before
                                    // finish, so it can tell a sent message from a cancelled
                                    // screen.
                                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
                                    finish();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                showAlertDialogMessage("Falha ao enviar a mensagem",
                                        "Não foi possível enviar a mensagem"+
                                                "\nPor favor, tente novamente.");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e)            //FALHA
                        {
                            // Transport-level failure: no token refresh is attempted, the spinner
                            // is removed and the user stays on the screen to retry.
                            progressDialog.dismiss();
                            showAlertDialogMessage("Falha ao enviar a mensagem",
                                    "Não foi possível enviar a mensagem"+
                                            "\nPor favor, tente novamente.");
                        }
                    }
            );
        }
    }
    }

    /**
     * Bulk client sender. It has the same validate, post and interpret flow as the single sender,
     * but a separate endpoint and reload code 2.
     */
    public void sendNotificationToMultipleClient()
    {
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        if(editTextAssunto.getText().toString().length() == 0)      //VALIDA SE USER INSERIU ALGO NO ASSUNTO
        {
            Toast.makeText(getBaseContext(), "Insira um assunto.", Toast.LENGTH_SHORT).show();
        }
        else if(editTextMensagem.getText().toString().length() == 0)    //VALIDA SE USER INSERIU ALGO
        {
            Toast.makeText(getBaseContext(), "Insira uma mensagem.", Toast.LENGTH_SHORT).show();
        }
        else
        {
            progressDialog = ProgressDialog.show(this, "", "A enviar notificação...");

            JSONObject jsonParams = new JSONObject();
            StringEntity entity = null;
            try
            {
                jsonParams.put("assunto", editTextAssunto.getText().toString());
                jsonParams.put("mensagem", editTextMensagem.getText().toString());
                // In bulk mode the sender is the logged-in employee from preferences, not an
                // intent extra.
                jsonParams.put("numFuncionarioRemetente", prefs.getString("numFuncionario", ""));
                // The whole "; "-joined list goes in numSocioDestino. For three clients the field
                // holds "12; 34; 56".
                jsonParams.put("numSocioDestino", numOfSendNotifications);
                entity = new StringEntity(jsonParams.toString(), "UTF-8");
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }

            // Refreshed before each post for the same reason as in the single sender, so a replay
            // after token regeneration reads the newly stored value.
            RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");



            // Unlike the employee bulk path, this one calls a dedicated multiple-clients method
            // rather than the single-recipient endpoint.
            RestClient.postJson(this, "https://www.fitness-portal.example/app/", "apiUsers.php?method=sendNotificationToMultipleClients", entity, new AsyncHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response)  //SUCESSO
                        {
                            String stringResponse = "";  //STRING COM A RESPOSTA UTF-8
                            try
                            {
                                stringResponse = new String(response, "UTF-8");

                            }
                            catch(UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject jsonResponse = new JSONObject(stringResponse);     //CRIA JSON COM STRING RECEBIDA

                                if (jsonResponse.has("status")) {
                                    if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)  //É NECESSÁRIO FAZER RELOAD AO TOKEN
                                    {
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);    //DEFINE O OBSERVER
                                        // Code 2 makes onTokenChange rerun
                                        // sendNotificationToMultipleClient. That rereads the text
                                        // fields, so edits made during the refresh would be sent.
                                        requestToReload = 2;    //SIMBOLIZA UMA SEND NOTIFICATION PARA VÁRIOS CLIENTES
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);
                                        return;
                                    }
                                }
                            }
                            catch (JSONException e)     //CASO NÃO SEJA POSSÍVEL CRIAR UM OBJETO JSON
                            {
                                e.printStackTrace();
                            }

                            try
                            {
                                JSONObject jsonResponseFinal = new JSONObject(stringResponse);
                                // Reads the same success flag name as the single sender. 0 means
                                // failure and any other integer means success.
                                int result = Integer.parseInt(jsonResponseFinal.getString("successSendNotificationToClientManager"));
                                if(result == 0)
                                {
                                    progressDialog.dismiss();
                                    showAlertDialogMessage("Falha ao enviar a mensagem",
                                            "Não foi possível enviar a mensagem"+
                                                    "\nPor favor, tente novamente.");
                                }
                                else
                                {
                                    progressDialog.dismiss();
                                    Toast.makeText(getBaseContext(), "Mensagem enviada com sucesso.", Toast.LENGTH_LONG).show();

                                    Intent returnIntent = new Intent();
                                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
                                    finish();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                showAlertDialogMessage("Falha ao enviar a mensagem",
                                        "Não foi possível enviar a mensagem"+
                                                "\nPor favor, tente novamente.");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e)
                        {
                            // On a network failure the bulk list is kept in
                            // numOfSendNotifications, so a second tap resends to the same
                            // recipients.
                            progressDialog.dismiss();
                            showAlertDialogMessage("Falha ao enviar a mensagem",
                                    "Não foi possível enviar a mensagem"+
                                            "\nPor favor, tente novamente.");
                        }
                    }
            );
        }
    }

    /**
     * Bulk employee sender. It mirrors the bulk client sender but fills numFuncionarioDestino and
     * uses reload code 3.
     */
    public void sendNotificationToMultipleEmployee()
    {
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        if(editTextAssunto.getText().toString().length() == 0)      //VERIFICA SE USER TEM ELEMENTO NO ASSUNTO
        {
            Toast.makeText(getBaseContext(), "Insira um assunto.", Toast.LENGTH_SHORT).show();
        }
        else if(editTextMensagem.getText().toString().length() == 0)    //VERIFICA SE USER TEM ELEMENTO NO TEXTO
        {
            Toast.makeText(getBaseContext(), "Insira uma mensagem.", Toast.LENGTH_SHORT).show();
        }
        else    //ENVIA NOTIFICATION
        {
            progressDialog = ProgressDialog.show(this, "", "A enviar notificação...");

            JSONObject jsonParams = new JSONObject();
            StringEntity entity = null;
            try
            {
                jsonParams.put("assunto", editTextAssunto.getText().toString());
                jsonParams.put("mensagem", editTextMensagem.getText().toString());
                // The sender comes from the stored "numFuncionario" preference, defaulting to an
                // empty string when absent.
                jsonParams.put("numFuncionarioRemetente", prefs.getString("numFuncionario", ""));
                // The joined employee list goes in the destination field used for single
                // employees, for example "3; 8".
                jsonParams.put("numFuncionarioDestino", numOfSendNotifications);
                entity = new StringEntity(jsonParams.toString(), "UTF-8");
            }
            catch(Exception e1)
            {
                e1.printStackTrace();
            }

            RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
            // Reuses the single-recipient endpoint. The server receives the "; "-joined string
            // where a single number would normally go.
            RestClient.postJson(this, "https://www.fitness-portal.example/app/", "apiUsers.php?method=sendNotificationToClientOrEmployee", entity, new AsyncHttpResponseHandler()
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response)  //SUCESSO
                        {
                            String stringResponse = "";  //STRING COM A RESPOSTA UTF-8
                            try
                            {
                                stringResponse = new String(response, "UTF-8");
                            }
                            catch(UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject jsonResponse = new JSONObject(stringResponse);     //CRIA JSON COM STRING RECEBIDA

                                if (jsonResponse.has("status")) {
                                    if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)  //É NECESSÁRIO FAZER RELOAD AO TOKEN
                                    {
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymNotificationSendNew.this);    //DEFINE O OBSERVER
                                        // Code 3 makes onTokenChange rerun this method after a
                                        // successful refresh.
                                        requestToReload = 3;    //SIMBOLIZA UMA SEND NOTIFICATION PARA VÁRIOS FUNCIONÁRIOS
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymNotificationSendNew.this, getApplicationContext(), progressDialog);
                                        return;
                                    }
                                }
                            }
                            catch (JSONException e)     //CASO NÃO SEJA POSSÍVEL CRIAR UM OBJETO JSON
                            {
                                e.printStackTrace();
                            }

                            try
                            {
                                JSONObject jsonResponseFinal = new JSONObject(stringResponse);
                                int result = Integer.parseInt(jsonResponseFinal.getString("successSendNotificationToClientManager"));
                                // Same interpretation as the other senders: only 0 is failure, and
                                // success sets the result and closes the screen.
                                if(result == 0)
                                {
                                    progressDialog.dismiss();
                                    showAlertDialogMessage("Falha ao enviar a mensagem",
                                            "Não foi possível enviar a mensagem"+
                                                    "\nPor favor, tente novamente.");
                                }
                                else
                                {
                                    progressDialog.dismiss();
                                    Toast.makeText(getBaseContext(), "Mensagem enviada com sucesso.", Toast.LENGTH_LONG).show();

                                    Intent returnIntent = new Intent();
                                    setResult(ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS, returnIntent);
                                    finish();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                progressDialog.dismiss();
                                showAlertDialogMessage("Falha ao enviar a mensagem",
                                        "Não foi possível enviar a mensagem"+
                                                "\nPor favor, tente novamente.");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e)
                        {
                            progressDialog.dismiss();
                            showAlertDialogMessage("Falha ao enviar a mensagem",
                                    "Não foi possível enviar a mensagem"+
                                            "\nPor favor, tente novamente.");
                        }
                    }
            );
        }
    }

    /*
    * FUNÇÃO showAlertDialogMessageOk
    * APRESENTA UMA MENSAGEM PERSONALIZADA NUM ALERT
    * */
    private void showAlertDialogMessageOk(String title, String message)             //FUNÇÃO PARA MOSTRAR MENSAGENS DE ESCRITA NO ECRA
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                //DEFINE A BUILD PARA O ALERT DIALOG
        builder.setTitle(title);                                                    //DEFINE O TITULO PARA O ALERT DIALOG
        builder.setMessage(message);                                                //DEFINE A MENSAGEM A EXIBIR NO DIALOG
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()       //DEFINE OS BOTÕES DO DIALOG
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // Pressing Ok here ends the activity; in showAlertDialogMessage, Ok only closes
                // the dialog.
                finish();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_info); //DEFINE O ICONE A SE APRESENTAR

        AlertDialog alertDialog = builder.create();                                 //CRIA A DIALOG
        alertDialog.show();                                                         //MOSTRA A DIALOG
    }

    /*
    * FUNÇÃO showAlertDialogMessage
    * APRESENTA UMA MENSAGEM PERSONALIZADA NUM ALERT
    * */
    private void showAlertDialogMessage(String title, String message)             //FUNÇÃO PARA MOSTRAR MENSAGENS DE ESCRITA NO ECRA
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);                //DEFINE A BUILD PARA O ALERT DIALOG
        builder.setTitle(title);                                                    //DEFINE O TITULO PARA O ALERT DIALOG
        builder.setMessage(message);                                                //DEFINE A MENSAGEM A EXIBIR NO DIALOG
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()       //DEFINE OS BOTÕES DO DIALOG
        {
            // The empty handler leaves just the default dismissal, so the user stays on the
            // compose screen with the text intact and can retry.
            public void onClick(DialogInterface dialog, int id)
            {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert); //DEFINE O ICONE A SE APRESENTAR

        AlertDialog alertDialog = builder.create();                                 //CRIA A DIALOG
        alertDialog.show();                                                         //MOSTRA A DIALOG
    }

    @Override
    public void onTokenChange( Integer res )
    {
        // 1 means the token was regenerated. Any other value is treated as a lost session and ends
        // in logout.
        if( res == 1 )
        {
            if( requestToReload != null )
            {
                // Only one code can match because requestToReload holds a single value. The
                // replayed sender shows a new progress dialog and posts again.
                if(requestToReload == 1)
                {
                    sendNotification();
                }
                if(requestToReload == 2)
                {
                    sendNotificationToMultipleClient();
                }
                if(requestToReload == 3)
                {
                    sendNotificationToMultipleEmployee();
                }
            }
            // Cleared after the replay is started, so a later refresh triggered by another
            // activity does not resend this message.
            requestToReload = null;
        }
        else
        {
            // Before returning to login, the training-plan singleton is dropped so no cached data
            // from this session survives.
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            // Only the stored password is removed; other preferences such as "numFuncionario"
            // stay. commit writes synchronously before the login screen starts.
            prefs.edit().remove( "password").commit();
            Intent loginScreen = new Intent(getApplicationContext() , VirtualGymMainLoginActivity.class );
            // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing login instance in the
            // task, and finish removes this screen as well.
            loginScreen.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            startActivity( loginScreen );
            finish();
        }
    }
}
