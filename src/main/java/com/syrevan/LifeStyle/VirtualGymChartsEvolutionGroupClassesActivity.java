/*
 * Shows a chart of one group class's attendance over a date range the user picks from that class's
 * history. onCreate reads the class id from the intent extras and getAllGroupClassesFromId fetches
 * the history dates into historicoAulas; chooseDefaultDates then picks a start and end date and
 * calls makeHTTPRequest, which builds the chart address and asks AccessTokenUtilities for a fresh
 * token. The activity registers itself as a token observer, and onTokenChange reads
 * requestToReload to decide whether to rerun the history fetch or load the chart into the WebView
 * with a bearer header. The two date buttons' texts double as state: each holds a label, ": " and
 * a dd-MM-yyyy date, which later methods split apart again.
 */
package com.syrevan.LifeStyle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymChartsEvolutionGroupClassesActivity extends Activity implements TokenObserver {

    /**
     * Copied from the launching intent's extras; of these four, only the class id is sent to the
     * server and put into the chart query.
     */
    private String fk_idFuncionariosAtividadesGrupo, horas, nome, dia_semana;
    /**
     * History dates as returned by the server, in server order; a new list replaces the old one on
     * every fetch, and its entries also serve as the items of both date pickers.
     */
    private ArrayList<String> historicoAulas;
    /**
     * Each load creates a new dialog and overwrites this reference, so callbacks dismiss whichever
     * dialog was shown last.
     */
    private ProgressDialog progressDialog;
    private Spinner spinnerChartOptions;
    private Button bt_dataInicio, bt_dataFim;
    private WebView chartview;
    /**
     * Holds the chart address between makeHTTPRequest and onTokenChange, because the page only
     * loads once the token refresh reports back.
     */
    private String urlFinal;
    private Subject mAccessTokenUtilities;
    /**
     * Marks which request to resume after a token refresh: 1 reruns the history fetch, 2 loads the
     * chart, null means nothing is pending.
     */
    private Integer requestToReload = null;
    private int interval;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chart_evolutions_groupclasses_assiduity);

        // The activity needs extras; with none, getExtras returns null and the next line throws.
        final Bundle b = getIntent().getExtras();
        fk_idFuncionariosAtividadesGrupo = b.getString("fk_idFuncionariosAtividadesGrupo");
        horas = b.getString("horas");
        nome = b.getString("nome");
        dia_semana = b.getString("dia_semana");

        bt_dataInicio = (Button) findViewById(R.id.bt_dataInicio);
        bt_dataFim = (Button) findViewById(R.id.bt_dataFim);

        chartview = (WebView) findViewById(R.id.chartview);

        // Only starts the fetch; buttons and chart are filled later from the response callbacks.
        getAllGroupClassesFromId();
    }

    private void getAllGroupClassesFromId() {
        //instantiate the progress dialog
        progressDialog = ProgressDialog.show(this, "", "A carregar detalhes...");

        RequestParams params = new RequestParams();
        historicoAulas = new ArrayList<String>();
        params.put("fk_idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);

        //get and cast the token from sharepreferences
        SharedPreferences prefs = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);
        // Puts the stored token on RestClient before the request; if none is saved, the literal
        // default string is sent instead.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");


        // Fetch the class history of this group class
        RestClient.get("apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // called when response HTTP status is "200 OK"
                String stringResponse = "";
                try {
                    // If decoding fails, stringResponse stays empty, so both JSON parses below
                    // fail and only the progress dialog is dismissed.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // create a JSON object from the response
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    //verify if the response is an erro message
                    if (jsonResponse.has("status")) {
                        // A status field outside 200–299 in the body is handled as a token
                        // problem: the activity registers as observer, sets requestToReload to 1
                        // so onTokenChange reruns this fetch, hands the progress dialog to the
                        // token generator and returns without parsing.
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChartsEvolutionGroupClassesActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymChartsEvolutionGroupClassesActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Parsed a second time because the first parse's object is local to the block
                // above; a missing key or a non-numeric flag lands in the catch, which only
                // dismisses the dialog.
                try {
                    JSONObject json = new JSONObject(stringResponse);
                    // A flag of 0 means no history, so the date buttons are hidden and no chart is
                    // ever requested.
                    if (Integer.parseInt(json.getString("successGetHistoricOfReservationsByGroupClass")) == 0) {
                        progressDialog.dismiss();
                        Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, "Sem histórico de aulas", Toast.LENGTH_LONG).show();

                        bt_dataInicio.setVisibility(View.INVISIBLE);
                        bt_dataFim.setVisibility(View.INVISIBLE);

                    } else {
                        JSONArray json_arrayData = json.getJSONArray("getHistoricOfReservationsByGroupClass");
                        for (int i = 0; i < json_arrayData.length(); i++) {
                            JSONObject json_data = json_arrayData.getJSONObject(i);
                            historicoAulas.add(json_data.getString("data_atividade"));
                        }

                        progressDialog.dismiss();

                        // Guards against an empty array arriving with a non-zero flag, since
                        // chooseDefaultDates reads entry 0.
                        if (historicoAulas.size() > 0)
                            chooseDefaultDates();
                    }

                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // On a transport failure the user may retry, which reruns the whole fetch with a
                // new progress dialog, or leave, which finishes the activity.
                progressDialog.dismiss();

                //criar um alertdialog a perguntar se quer tentar novamente
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymChartsEvolutionGroupClassesActivity.this);

                // set title
                alertDialogBuilder.setTitle("Aviso");

                // set icon
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

                // set dialog message
                alertDialogBuilder
                        .setMessage("Falhou a comunicação com o servidor.\n\nTentar novamente?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                getAllGroupClassesFromId();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });
    }

    public void chooseDefaultDates() {
        bt_dataFim.setText("Data Final: " + historicoAulas.get(0));
        bt_dataInicio.setText("Data Inicial: " + historicoAulas.get(0));
        try {
            SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd-MM-yyyy");
            SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("MM-yyyy");

            // The end date is read back from the button text, so it depends on the "Data Final: "
            // prefix just written.
            Date data_fim = DATE_FORMAT_AUX.parse(bt_dataFim.getText().toString().split(": ")[1]);

            String mes = DATE_FORMAT_MES.format(data_fim);

            // Walks the list from entry 0 and moves the start date forward while entries share the
            // end date's month; for example, if entries 0 and 1 fall in the same month and entry 2
            // does not, the start becomes entry 1 and the loop stops.
            for (int i = 0; i < historicoAulas.size(); i++) {

                Date data_aux = DATE_FORMAT_AUX.parse(historicoAulas.get(i));

                String mes_aux = DATE_FORMAT_MES.format(data_aux);

                if (mes_aux.equals(mes))
                    bt_dataInicio.setText("Data Inicial: " + historicoAulas.get(i));
                else
                    break;
            }
        } catch (Exception e) {
        }

        // Runs even when date parsing failed above, in which case both buttons hold entry 0.
        makeHTTPRequest();

    }

    /**
     * Lists every history date; a pick rewrites the start button and reloads the chart only when
     * checkDatasValidas accepts the pair.
     */
    public void chooseDataInicio(View v) {

        if (historicoAulas.size() == 0) {
            Toast.makeText(this, "Sem histórico de aulas", Toast.LENGTH_LONG).show();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Escolha uma data de inicio").setItems(historicoAulas.toArray(new CharSequence[historicoAulas.size()]), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    bt_dataInicio.setText("Data Inicial: " + historicoAulas.get(which));

                    if (checkDatasValidas()) {
                        //if textbuttons have valid dates in the historic
                        makeHTTPRequest();
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Mirror of chooseDataInicio for the end date.
     */
    public void chooseDataFim(View v) {

        if (historicoAulas.size() == 0) {
            Toast.makeText(this, "Sem histórico de aulas", Toast.LENGTH_LONG).show();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle("Escolha uma data de fim").setItems(historicoAulas.toArray(new CharSequence[historicoAulas.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    bt_dataFim.setText("Data Final: " + historicoAulas.get(which));

                    if (checkDatasValidas()) {
                        //if textbuttons have valid dates in the historic
                        makeHTTPRequest();
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    }


    /**
     * Returns true only when both button texts hold parseable dates and the start is not after the
     * end; equal dates pass because after returns false for them. Text without ": " would throw at
     * the split.
     */
    public boolean checkDatasValidas() {
        boolean validas = false;

        String dataInicial = bt_dataInicio.getText().toString().split(": ")[1];
        String dataFinal = bt_dataFim.getText().toString().split(": ")[1];


        // A text containing "Selecione " is taken as an unselected placeholder and rejected with a
        // prompt.
        if (dataFinal.contains("Selecione ")) {
            Toast.makeText(this, "Selecione uma data de Fim", Toast.LENGTH_SHORT).show();
        } else if (dataInicial.contains("Selecione ")) {
            Toast.makeText(this, "Selecione uma data de Início", Toast.LENGTH_SHORT).show();
        } else {

            try {
                SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd-MM-yyyy");

                Date data_inicio = DATE_FORMAT_AUX.parse(dataInicial);
                Date data_fim = DATE_FORMAT_AUX.parse(dataFinal);

                // For example, a start of 15-03-2022 against an end of 10-03-2022 is rejected with
                // a toast; a parse failure falls into the empty catch and also returns false.
                if (data_inicio.after(data_fim)) {
                    Toast.makeText(this, "A data de inicio tem que ser anterior à data de fim", Toast.LENGTH_LONG).show();
                } else
                    validas = true;

            } catch (Exception e) {

            }

        }

        return validas;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void makeHTTPRequest() {
        //instantiate the progress dialog
        progressDialog = ProgressDialog.show(this, "", "A carregar gráfico...");

        String url = "https://www.gym-charts.example/app/charts/groupClasses/historyAssiduityMobile.php";
        String datainicial = bt_dataInicio.getText().toString().split(": ")[1];
        String dataFinal = bt_dataFim.getText().toString().split(": ")[1];

        // Query values are appended without URL encoding; the dates go in exactly as shown on the
        // buttons, in dd-MM-yyyy form.
        url += "?fk_idFuncionariosAtividadesGrupo=" + fk_idFuncionariosAtividadesGrupo;
        url += "&data_inicio=" + datainicial;
        url += "&data_fim=" + dataFinal;

        urlFinal = url;

        // JavaScript and DOM storage are switched on so the chart page can render in the WebView.
        WebSettings webSettings = chartview.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        // The chart is loaded in onTokenChange once a fresh token is available
        AccessTokenUtilities.maxRequest = 0;
        // The chart always waits for a fresh token: the activity registers again and sets
        // requestToReload to 2, so onTokenChange performs the actual loadUrl.
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        mAccessTokenUtilities.registerObserver(this);
        requestToReload = 2;
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), progressDialog);


        // The client is attached after token generation starts; onPageFinished dismisses whatever
        // dialog the field points to when the page completes.
        chartview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {


                progressDialog.dismiss();

            }
        });

    }

    @Override
    public void onTokenChange(Integer res) {
        // A result of 1 means the refresh succeeded; res is unboxed here, so a null result would
        // throw.
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getAllGroupClassesFromId();
                }

                if (requestToReload == 2) {

                    //get and cast the token from sharepreferences
                    SharedPreferences prefs = getSharedPreferences(
                            "com.ovg_manager", Context.MODE_PRIVATE);

                    final Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json");
                    // Reads the token again from preferences so the header carries the value the
                    // refresh just stored.
                    headers.put("Authorization", "Bearer " + prefs.getString("accessToken", "accessToken"));
                    // loadUrl is queued through post so it runs on the WebView's UI thread.
                    chartview.post(new Runnable() {
                        public void run() {

                            chartview.loadUrl(urlFinal, headers);

                        }
                    });
                }

            }

            // Cleared after any successful refresh so a later notification does not repeat a
            // request.
            requestToReload = null;
        } else
            //precisa de fazer login novamente
        {
            // Refresh failed: the training plan singleton is dropped, the saved password is
            // removed, and the login screen is opened with CLEAR_TOP before this activity
            // finishes.
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            //get and cast the token from sharepreferences
            SharedPreferences prefs = getSharedPreferences(
                    "com.ovg_manager", Context.MODE_PRIVATE);

            // We need an Editor object to make preference changes.
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("password");

            // Commit the edits!
            editor.commit();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
}
