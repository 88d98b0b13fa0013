/*
 * Shows the physical evaluation form. It loads the variables from the create endpoint, or from the
 * update endpoint when an evaluation id came in, into a list adapter. It then posts the answers
 * and the four text fields as JSON to the update endpoint when editing and to the create endpoint
 * otherwise. The static changed, tagValues and tagDescriptions are shared with the form rows and
 * formulas and are cleared per opening. Back and up ask before dropping changes. Responses that
 * report an expired token start a renewal, and onTokenChange repeats the load or the save.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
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
import java.util.HashMap;
import java.util.Map;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * The physical evaluation form: a new evaluation, the edit of one ("idAvaliacaoFisica" with
 * "dataAvaliacao"), or a new one from an old one's data ("newFromOld").
 */
public class VirtualGymEditPhyEvalActivity extends AppCompatActivity implements TokenObserver {

    /** Set by the form rows when an answer changes. */
    public static boolean changed = false;
    /** The answers of the tagged variables, by tag, for the formulas. */
    public static Map<String, String> tagValues = new HashMap<>();
    /** The variable names of the tags, to show a formula. */
    public static Map<String, String> tagDescriptions = new HashMap<>();

    private ListView listViewPhyEval;
    private EditText editTextObj, editTextAti, editTextNextDate, editTextNotes;
    private ProgressDialog progressDialog;
    private ArrayList<VariaveisAF> items = new ArrayList<>();
    /**
     * Boxed so an absent extra stays null; a null idAvaliacaoFisica selects the create endpoints.
     */
    private Integer numSocio, sex, idAvaliacaoFisica, tipoAvaliacaoFisica;
    private boolean edit;
    /** 1: reload the form, 2: save it, once a new token arrives. */
    private Integer requestToReload = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_evaluation_edit);
        listViewPhyEval = (ListView) findViewById(R.id.listViewPhyEval);
        editTextObj = (EditText) findViewById(R.id.editTextObj);
        editTextAti = (EditText) findViewById(R.id.editTextAti);
        editTextNextDate = (EditText) findViewById(R.id.editTextNextDate);
        editTextNotes = (EditText) findViewById(R.id.editTextNotes);
        progressDialog = new ProgressDialog(this);

        Bundle b = getIntent().getExtras();
        // b.get returns null for a missing key, and the cast keeps it null rather than failing.
        numSocio = (Integer) b.get("numSocio");
        sex = (Integer) b.get("sex");
        idAvaliacaoFisica = (Integer) b.get("idAvaliacaoFisica");
        tipoAvaliacaoFisica = (Integer) b.get("tipoAvaliacaoFisica");
        // With an id and "newFromOld", the old answers load through the update endpoint, yet edit
        // is false, so the save goes to the create endpoint without the id.
        edit = idAvaliacaoFisica != null && !b.containsKey("newFromOld");
        editTextObj.setText(b.getString("obj", ""));
        editTextAti.setText(b.getString("ati", ""));
        editTextNextDate.setText(b.getString("nextDate", ""));
        editTextNotes.setText(b.getString("notes", ""));

        getSupportActionBar().setTitle(edit ? "Avaliação de " + b.getString("dataAvaliacao") : "Nova Avaliação Física");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tagValues.clear();
        tagDescriptions.clear();
        // Runs after the tag maps are cleared, so only this form's variables fill them.
        getPhysicalEvaluation();
    }

    /** The variables of a new evaluation, or those of the evaluation opened with its answers. */
    private void getPhysicalEvaluation() {
        progressDialog.setMessage("A carregar a avaliação física. Por favor, aguarde.");
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        if (idAvaliacaoFisica != null) params.put("idAvaliacaoFisica", idAvaliacaoFisica);
        // Picks the response keys, e.g. "successGetPhysicalEvaluationToCreateMobile" and
        // "getPhysicalEvaluationToCreateMobile".
        final String method = idAvaliacaoFisica == null ? "PhysicalEvaluationToCreateMobile" : "PhysicalEvaluationToUpdateMobile";
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get(idAvaliacaoFisica == null ? ConstantsNew.GET_PHY_EVALUATIONS_TO_CREATE : ConstantsNew.GET_PHY_EVALUATIONS_TO_UPDATE,
                params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The dialog is dismissed before the token check here, unlike the recipient
                // screen.
                progressDialog.dismiss();
                String stringResponse = new String(response, StandardCharsets.UTF_8);
                if (tokenExpired(stringResponse, 1)) return;
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Any other success value, a missing key or bad JSON falls through to the
                    // error dialog below.
                    if (jsonResponse.getInt("successGet" + method) == 1) {
                        JSONArray rows = jsonResponse.getJSONArray("get" + method);
                        // A new list replaces the old one, so a repeated load does not keep
                        // earlier rows.
                        items = new ArrayList<>();
                        for (int i = 0; i < rows.length(); i++) {
                            VariaveisAF v = VariaveisAF.fromJson(rows.getJSONObject(i), "idVariavel", 0);
                            // Only tagged variables are entered, so a formula can show the
                            // variable name for each tag it uses.
                            if (v.hasTag) tagDescriptions.put(v.tag, v.descricaoVariavel);
                            items.add(v);
                        }
                        listViewPhyEval.setAdapter(new CustomListViewEditPhyEvalAdapter(VirtualGymEditPhyEvalActivity.this, items));
                        // Reset after loading so the new form counts as unchanged.
                        changed = false;
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showAlertDialogMessage("Avaliação Física", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage("Avaliação Física", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }
        });
    }

    /** The save button: sends the form unless a required answer is missing or an answer is wrong. */
    public void save(View view) {
        // On a failed check, the rows are redrawn so the fields marked in red show, and nothing is
        // sent.
        if (!VariaveisAF.validate(items)) {
            ((CustomListViewEditPhyEvalAdapter) listViewPhyEval.getAdapter()).notifyDataSetChanged();
            showAlertDialogMessage("Campos por preencher", "Preencha corretamente os campos assinalados a vermelho (* obrigatório).");
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("numSocio", numSocio);
            json.put("sex", sex);
            json.put("tipoAvaliacaoFisica", tipoAvaliacaoFisica);
            // The id goes in only when editing, which is what sends a "newFromOld" form as a new
            // evaluation.
            if (edit) json.put("idAvaliacaoFisica", idAvaliacaoFisica);
            json.put("obj", editTextObj.getText().toString());
            json.put("ati", editTextAti.getText().toString());
            json.put("nextDate", editTextNextDate.getText().toString());
            json.put("notes", editTextNotes.getText().toString());
            // Answers are keyed by "idVariavel", the same key used to read the variables.
            json.put("respostas", VariaveisAF.answers(items, "idVariavel"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        progressDialog.setMessage("A guardar a avaliação física. Por favor, aguarde.");
        progressDialog.show();
        // The stored token is read again, as it may have been renewed since the load.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), edit ? ConstantsNew.UPDATE_PHY_EVAL : ConstantsNew.CREATE_PHY_EVAL,
                new StringEntity(json.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = new String(response, StandardCharsets.UTF_8);
                // Code 2 makes onTokenChange call save(null); the view argument is not read.
                if (tokenExpired(stringResponse, 2)) return;
                try {
                    if (new JSONObject(stringResponse).getInt("success") == 1) {
                        Toast.makeText(getApplicationContext(), "Avaliação física guardada com sucesso.", Toast.LENGTH_SHORT).show();
                        changed = false;
                        // changed is cleared before finishing so the static flag does not mark the
                        // next form as edited.
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showAlertDialogMessage("Avaliação Física", "Não foi possivel guardar a avaliação física. Por favor, tente mais tarde");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage("Avaliação Física", "Não foi possivel guardar a avaliação física. Por favor, tente mais tarde");
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through onBackPressed so it gets the same unsaved-changes prompt.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Leaving with changes asks first. */
    @Override
    public void onBackPressed() {
        if (!changed) {
            super.onBackPressed();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sair sem guardar");
        builder.setMessage("As alterações feitas a esta avaliação física perdem-se. Deseja sair sem guardar?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // changed is static and outlives this screen, so it is cleared before leaving
                // without saving.
                changed = false;
                finish();
            }
        });
        builder.setNegativeButton("Não", null);
        builder.create().show();
    }

    /** A "status" outside 200–299 means the token expired: renew it and redo request `reload`. */
    private boolean tokenExpired(String stringResponse, int reload) {
        try {
            if (!AccessTokenUtilities.renewIfExpired(new JSONObject(stringResponse), this, this, progressDialog)) return false;
            // Records which request onTokenChange repeats after renewal.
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

    @Override
    public void onTokenChange(Integer res) {
        // res 1 means renewed: code 1 reloads the form, code 2 resends it, and the code is cleared
        // after one use; any other value logs out.
        if (res == 1) {
            if (requestToReload != null && requestToReload == 1) getPhysicalEvaluation();
            if (requestToReload != null && requestToReload == 2) save(null);
            requestToReload = null;
        } else {
            LoginUtilities.logout(this);
        }
    }
}
