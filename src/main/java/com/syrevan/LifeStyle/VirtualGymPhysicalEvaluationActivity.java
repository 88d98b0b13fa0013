package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.CustomListViewPhysicalEvaluationAdapter;
import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.PhysicalEvaluation;
import com.syrevan.LifeStyle.library.RestClient;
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
 * A client's physical evaluations ("numSocio" and "sex" String extras): edit, delete, a new one
 * ("+"), and the client's body images.
 */
public class VirtualGymPhysicalEvaluationActivity extends AppCompatActivity implements TokenObserver {

    private ListView listViewPhysicalEvaluation;
    private ProgressDialog progressDialog;
    private Integer numSocio;
    /** 1 male, 2 female, as the evaluations carry it. */
    private Integer sex;
    /** 1: reload the list, 2: delete idToDelete, once a new token arrives. */
    private Integer requestToReload = null;
    private Integer idToDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.physical_evaluation);
        listViewPhysicalEvaluation = (ListView) findViewById(R.id.listViewPhysicalEvaluation);
        listViewPhysicalEvaluation.setEmptyView(findViewById(R.id.textViewEmpty));
        progressDialog = new ProgressDialog(this);
        numSocio = Integer.parseInt(getIntent().getExtras().getString("numSocio"));
        sex = "M".equalsIgnoreCase(getIntent().getExtras().getString("sex")) ? 1 : 2;
        getSupportActionBar().setTitle("Avaliações Físicas");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAllPhysicalEvaluations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.physical_evaluation_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.itemAddPhyEval) {
            Intent editPhyEvalActivity = new Intent(getApplicationContext(), VirtualGymEditPhyEvalActivity.class);
            editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editPhyEvalActivity.putExtra("numSocio", numSocio);
            editPhyEvalActivity.putExtra("sex", sex);
            startActivity(editPhyEvalActivity);
        } else if (id == R.id.itemBodyImages) {
            Intent images = new Intent(getApplicationContext(), VirtualGymCompareImages.class);
            images.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            images.putExtra("numSocio", (int) numSocio);
            startActivity(images);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void getAllPhysicalEvaluations() {
        progressDialog.setMessage("A carregar as avaliações físicas. Por favor, aguarde.");
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get(ConstantsNew.GET_ALL_PHYSICAL_EVALUATIONS, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = new String(response, StandardCharsets.UTF_8);
                if (tokenExpired(stringResponse, 1)) return;
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.getInt("successGetPhysicalEvaluationsEmployeesApp") != 1) {
                        showAlertDialogMessage("Avaliações Físicas", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                        return;
                    }
                    JSONArray rows = jsonResponse.getJSONArray("getPhysicalEvaluationsEmployeesApp");
                    ArrayList<PhysicalEvaluation> items = new ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        PhysicalEvaluation pe = new PhysicalEvaluation(row.getInt("idAvaliacaoFisica"), row.getString("dataRegisto"),
                                row.getInt("fk_numFuncionario"), row.getString("nickname"), row.getInt("sex"), row.optString("obj"),
                                row.optString("ati"), row.optString("notes"), row.getInt("fk_idTiposAvaliacaoFisica"));
                        pe.setNextDate(row.optString("nextDate"));
                        items.add(pe);
                    }
                    listViewPhysicalEvaluation.setAdapter(new CustomListViewPhysicalEvaluationAdapter(VirtualGymPhysicalEvaluationActivity.this,
                            items, numSocio, VirtualGymPhysicalEvaluationActivity.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Avaliações Físicas", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage("Avaliações Físicas", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
            }
        });
    }

    public void showAlertDialogMessageConfirmAction(String title, String message, final Integer idAvaliacaoFisica) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deletePhysicalEvaluation(idAvaliacaoFisica);
            }
        });
        builder.setNegativeButton("Não", null);
        builder.create().show();
    }

    private void deletePhysicalEvaluation(final Integer idAvaliacaoFisica) {
        idToDelete = idAvaliacaoFisica;
        progressDialog.setMessage("A eliminar a avaliação física. Por favor, aguarde.");
        progressDialog.show();
        JSONObject json = new JSONObject();
        try {
            json.put("idAvaliacaoFisica", idAvaliacaoFisica);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), ConstantsNew.DELETE_PHY_EVAL, new StringEntity(json.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = new String(response, StandardCharsets.UTF_8);
                if (tokenExpired(stringResponse, 2)) return;
                try {
                    if (new JSONObject(stringResponse).getInt("success") == 1) {
                        Toast.makeText(getApplicationContext(), "Avaliação física eliminada.", Toast.LENGTH_SHORT).show();
                        getAllPhysicalEvaluations();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showAlertDialogMessage("Eliminar", "Não foi possivel eliminar a avaliação física. Por favor, tente mais tarde");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage("Eliminar", "Não foi possivel eliminar a avaliação física. Por favor, tente mais tarde");
            }
        });
    }

    /** A "status" outside 200–299 means the token expired: renew it and redo request `reload`. */
    private boolean tokenExpired(String stringResponse, int reload) {
        try {
            if (!AccessTokenUtilities.renewIfExpired(new JSONObject(stringResponse), this, this, progressDialog)) return false;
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
        if (res == 1) {
            if (requestToReload != null && requestToReload == 1) getAllPhysicalEvaluations();
            if (requestToReload != null && requestToReload == 2) deletePhysicalEvaluation(idToDelete);
            requestToReload = null;
        } else {
            LoginUtilities.logout(this);
        }
    }
}
