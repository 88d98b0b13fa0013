/*
 * Collects a new training plan's objective, start date, end date and weekly frequency from four
 * text fields. It posts them as JSON to ADD_NEW_PLAN, for the client and scheme number passed in
 * the intent. guardarPlano checks the fields, builds the body and sends it; its handler closes the
 * screen on a success flag of 1 and otherwise shows an alert. When
 * AccessTokenUtilities.renewIfExpired reports an expired token, it takes over with this activity
 * as its TokenObserver, and onTokenChange then either resends the plan through guardarPlano or
 * logs the user out.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Creates a client's next training plan (the scheme after ultimoEsquema) with the data the plan
 * history shows: objective, start and end dates and weekly frequency.
 */
public class VirtualGymEditTrainPlanActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Read with Bundle.getInt, so a missing extra gives 0.
     */
    private int numSocio;
    /**
     * The scheme the client has now; the new plan is sent as the next number, so 3 here posts
     * numEsquema 4.
     */
    private int ultimoEsquema;
    private EditText editTextObjectivo, editTextInicio, editTextFim, editTextFrequencia;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_train_plan);
        Bundle b = getIntent().getExtras();
        numSocio = b.getInt("numSocio");
        ultimoEsquema = b.getInt("ultimoEsquema");
        editTextObjectivo = (EditText) findViewById(R.id.editTextObjectivo);
        editTextInicio = (EditText) findViewById(R.id.editTextInicio);
        editTextFim = (EditText) findViewById(R.id.editTextFim);
        editTextFrequencia = (EditText) findViewById(R.id.editTextFrequencia);
        // One dialog, shared by the first attempt and any resend after a token renewal.
        progressDialog = new ProgressDialog(this);
        getSupportActionBar().setTitle("Novo Plano de Treino");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The view is not used, which lets onTokenChange call this with null to resend whatever the
     * form holds at that moment.
     */
    public void guardarPlano(View v) {
        // Any empty field stops here before a request is made; length counts characters, so a
        // field holding only spaces passes.
        for (EditText e : new EditText[]{editTextObjectivo, editTextInicio, editTextFim, editTextFrequencia}) {
            if (e.length() == 0) {
                Toast.makeText(this, "Por favor, preencha todos os campos.", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("numSocio", numSocio);
            jsonParams.put("numEsquema", ultimoEsquema + 1);
            jsonParams.put("objectivo", editTextObjectivo.getText().toString());
            jsonParams.put("inicio", editTextInicio.getText().toString());
            jsonParams.put("fim", editTextFim.getText().toString());
            jsonParams.put("frequencia", editTextFrequencia.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.setMessage("A criar o plano de treino. Por favor, aguarde.");
        progressDialog.show();
        // The token is read from shared preferences on every send, so a resend after renewal
        // carries whatever token is stored then; with none stored, the literal default is sent.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this, ConstantsNew.ADD_NEW_PLAN, new StringEntity(jsonParams.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    // On true the handler leaves at once without dismissing, since the dialog was
                    // handed to the renewal.
                    if (AccessTokenUtilities.renewIfExpired(jsonResponse, VirtualGymEditTrainPlanActivity.this, VirtualGymEditTrainPlanActivity.this, progressDialog))
                        return;
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // A missing flag throws, is caught below and ends in the same alert as a flag
                    // other than 1.
                    if (jsonResponse.getInt("successAddNewTrainingPlan") == 1) {
                        Toast.makeText(VirtualGymEditTrainPlanActivity.this, "Plano de treino criado com sucesso.", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached for any flag other than 1 and for any error while decoding or reading
                // the body.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                showAlertDialogMessage("Não foi possivel criar o plano de treino. Por favor, tente mais tarde");
            }

            // Network errors and HTTP error statuses end here, with the same message as a refused
            // save.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                showAlertDialogMessage("Não foi possivel criar o plano de treino. Por favor, tente mais tarde");
            }
        });
    }

    private void showAlertDialogMessage(String message) {
        new AlertDialog.Builder(this).setTitle("Plano de Treino").setMessage(message)
                .setPositiveButton("Ok", null).setIcon(android.R.drawable.ic_dialog_alert).create().show();
    }

    /**
     * A result of 1 resends the whole form as it stands now; any other result logs the user out.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            guardarPlano(null);
        } else {
            LoginUtilities.logout(this);
        }
    }
}
