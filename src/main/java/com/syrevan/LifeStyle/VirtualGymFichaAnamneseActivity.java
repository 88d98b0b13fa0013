/*
 * Loads a client's anamnese questions and answers from GET_ALL_ANAMNESE_ANSWERS as soon as the
 * screen opens and shows them as editable rows through CustomListViewEditPhyEvalAdapter. The items
 * list is the one the adapter edits and the one save validates and sends. Save goes to the update
 * endpoint when the last load reported existing answers, and to the create endpoint otherwise.
 * Both replies pass through tokenExpired, which notes which request to replay; onTokenChange then
 * replays it or logs the user out.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.CustomListViewEditPhyEvalAdapter;
import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.VariaveisAF;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * The client's anamnese sheet ("numSocio", "sex" and "age" String extras): its questions with the
 * answers given, edited in the evaluation form's rows and saved.
 */
public class VirtualGymFichaAnamneseActivity extends AppCompatActivity implements TokenObserver {

    private ListView listViewAnamnese;
    private ProgressDialog progressDialog;
    /**
     * Shared with the adapter, which works on these same objects; replaced by a fresh list on
     * every successful load.
     */
    private ArrayList<VariaveisAF> items = new ArrayList<>();
    /**
     * Kept as text for the query and the subtitle; save parses it with Integer.parseInt, so it
     * must hold digits.
     */
    private String numSocio;
    /** The client has answered before: saving updates the answers instead of creating them. */
    private boolean hasAnswers;
    /** 1: reload the sheet, 2: save it, once a new token arrives. */
    private Integer requestToReload = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ficha_anamnese);
        listViewAnamnese = (ListView) findViewById(R.id.listViewAnamnese);
        progressDialog = new ProgressDialog(this);
        Bundle b = getIntent().getExtras();
        numSocio = b.getString("numSocio");
        getSupportActionBar().setTitle("Ficha Anamnese");
        // String concatenation shows a missing sex or age extra as null in the subtitle.
        getSupportActionBar().setSubtitle("Sócio nº " + numSocio + " · " + b.getString("sex") + " · " + b.getString("age") + " anos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getAnamnese();
    }

    private void getAnamnese() {
        progressDialog.setMessage("A carregar a ficha anamnese. Por favor, aguarde.");
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get(ConstantsNew.GET_ALL_ANAMNESE_ANSWERS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The dialog is dismissed before the token check, so it is already closed when a
                // renewal starts.
                progressDialog.dismiss();
                String stringResponse = new String(response, StandardCharsets.UTF_8);
                // Code 1 marks the load for replay after a renewal.
                if (tokenExpired(stringResponse, 1)) return;
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.getInt("successGetAnamneseAnswersClient") == 1) {
                        // Set only by a successful load; if none has succeeded it stays false, and
                        // save uses the create endpoint.
                        hasAnswers = jsonResponse.getInt("hasAnswers") == 1;
                        JSONArray rows = jsonResponse.getJSONArray("getAnamneseAnswersClient");
                        // A fresh list and adapter per load, so rows from an earlier load never
                        // linger next to the new ones.
                        items = new ArrayList<>();
                        for (int i = 0; i < rows.length(); i++) items.add(VariaveisAF.fromJson(rows.getJSONObject(i), "idPergunta", 1));
                        listViewAnamnese.setAdapter(new CustomListViewEditPhyEvalAdapter(VirtualGymFichaAnamneseActivity.this, items));
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached when the flag is not 1 or the body cannot be read as the expected JSON.
                showAlertDialogMessage("Ficha Anamnese", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage("Ficha Anamnese", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }
        });
    }

    /** The save button: creates the answers the first time, updates them after. */
    public void save(View view) {
        // On invalid input the rows are redrawn before the alert, so the adapter can reflect each
        // field's current state when the alert about fields marked in red appears.
        if (!VariaveisAF.validate(items)) {
            ((CustomListViewEditPhyEvalAdapter) listViewAnamnese.getAdapter()).notifyDataSetChanged();
            showAlertDialogMessage("Campos por preencher", "Preencha corretamente os campos assinalados a vermelho (* obrigatório).");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("numSocio", Integer.parseInt(numSocio));
            // The answers come from VariaveisAF.answers, keyed by the same idPergunta field name
            // the load used.
            json.put("respostas", VariaveisAF.answers(items, "idPergunta"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.setMessage("A guardar a ficha anamnese. Por favor, aguarde.");
        progressDialog.show();
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The endpoint is chosen by hasAnswers from the last load, and the post uses the
        // application context.
        RestClient.postJson(getApplicationContext(), hasAnswers ? ConstantsNew.UPDATE_ANAMNESE_ANSWERS : ConstantsNew.CREATE_ANAMNESE_ANSWERS,
                new StringEntity(json.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = new String(response, StandardCharsets.UTF_8);
                // Code 2 marks the save for replay, which reruns validation on the current items.
                if (tokenExpired(stringResponse, 2)) return;
                try {
                    // The save replies carry a plain success flag, unlike the load's named flag.
                    if (new JSONObject(stringResponse).getInt("success") == 1) {
                        // The application context keeps the toast valid after finish closes the
                        // activity right below.
                        Toast.makeText(getApplicationContext(), "Ficha anamnese guardada com sucesso.", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showAlertDialogMessage("Ficha Anamnese", "Não foi possivel guardar a ficha anamnese. Por favor, tente mais tarde");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage("Ficha Anamnese", "Não foi possivel guardar a ficha anamnese. Por favor, tente mais tarde");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A "status" outside 200–299 means the token expired: renew it and redo request `reload`. */
    private boolean tokenExpired(String stringResponse, int reload) {
        // A body that is not JSON returns false here, so the caller goes on to its own parse,
        // fails again and shows its alert.
        try {
            if (!AccessTokenUtilities.renewIfExpired(new JSONObject(stringResponse), this, this, progressDialog)) return false;
            // The code is stored only when a renewal was started for this reply.
            requestToReload = reload;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Ok", null);
        builder.create().show();
    }

    /**
     * On a result of 1 the pending request is started again and the code is cleared. That request
     * runs asynchronously, so its reply can set a new code if the token expires again. Any other
     * result logs the user out.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null && requestToReload == 1) getAnamnese();
            if (requestToReload != null && requestToReload == 2) save(null);
            requestToReload = null;
        } else {
            LoginUtilities.logout(this);
        }
    }
}
