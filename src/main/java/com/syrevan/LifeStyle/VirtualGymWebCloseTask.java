/*
 * Activity that shows a web form in a WebView for closing the task named by the "idTarefa" extra,
 * and reports back through its result code. onCreate sets up the WebView and preferences, reads
 * the extra, locks orientation, registers as a token observer and asks for an access token. When
 * onTokenChange reports 1, it builds the form URL from stored values and loads it. The page
 * answers through console messages of the form "id##message", each shown in a dialog whose OK
 * button may finish the activity with an update or no-update result.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

public class VirtualGymWebCloseTask extends AppCompatActivity implements TokenObserver {

    WebView webView;
    SharedPreferences prefs;
    /**
     * Set only from the launching intent's extras, so it stays null when there are none; it is
     * appended as it stands in onTokenChange.
     */
    String idTarefa;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.syrevan.LifeStyle.R.layout.web_close_task);

        // Both calls must run before the token request at the end of onCreate, because
        // onTokenChange reads prefs, idTarefa and webView.
        importAssets();
        initVars();

        // The masked size is compared as a number, so LARGE and XLARGE screens get sensor
        // landscape, while SMALL and NORMAL are held in portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        getSupportActionBar().setTitle("Fechar Tarefa");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AccessTokenUtilities.maxRequest = 0;
        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
        // Registration comes before the request so that the token result reaches onTokenChange on
        // this instance.
        mAccessTokenUtilities.registerObserver(this);
        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(this, getApplicationContext(), null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item ) {
        Integer id = item.getItemId();
        switch(id) {
            case android.R.id.home :
                this.finishAction(false);
                break;
        }
        // After the home case has called finish, the item still goes on to the superclass handler.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed(){
        this.finishAction(false);
    }

    /**
     * The caller learns only from the result code whether to refresh; the Intent sent with it is
     * always empty.
     */
    public void finishAction(Boolean update){

        if (update == true) {
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE, new Intent());
        } else {
            setResult(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_NO_UPDATE, new Intent());
        }
        finish();
    }


    public void importAssets() {

        // The loading dialog stays up until onPageFinished dismisses it, which happens on the
        // first page that finishes loading.
        progressDialog = ProgressDialog.show(VirtualGymWebCloseTask.this, "", "A carregar formulário ...");
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.argb(0, 255, 255, 255));

        webView.setWebViewClient(new WebViewClient() {
            // Every link is loaded again in this same WebView rather than handed to another app;
            // returning true marks the navigation as handled.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Mensagens da página no formato "id##mensagem"
                String[] messageSplit = consoleMessage.message().split("##");
                // Any other console message (a log, a script error) is left to the console.
                if (messageSplit.length < 2) {
                    return false;
                }
                String id = messageSplit[0];
                // Only the first two parts are used, so "1##Gravado##x" shows just "Gravado".
                String message = messageSplit[1];

                Boolean close = false;
                Boolean update = true;

                // Ids "1" and "-1" close the screen with the update result, and "-2" closes it
                // without one; any other id only shows the message. For example, "-2##Erro" gives
                // close = true and update = false.
                if (id.equals("-1") || id.equals("1") || id.equals("-2")){
                    close = true;
                }

                if (id.equals("-2")){
                    update = false;
                }

                showAlertDialogMessage("Atenção", message, close, update);
                return true;
            }
        });

        this.prefs =  this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
    }

    public void initVars() {

        Bundle b = getIntent().getExtras();
        if (b != null) {
            idTarefa = b.getString("idTarefa");
        }

    }

    private void showAlertDialogMessage(String title, String message, Boolean close, Boolean update) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The dialog cannot be dismissed with back or an outside tap, so OK is the only way out,
        // and a closing id always ends the activity.
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (close) {
                    finishAction(update);
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }



    @Override
    public void onTokenChange(Integer res){
        // Any other result value is ignored, and the form is not loaded.
        if(res == 1){//OBTIVE ACCESSTOKEN com sucesso
            String token = this.prefs.getString("accessToken","accessToken");
            String numFuncionario =  this.prefs.getString("numFuncionario","");


            StringBuilder url = new StringBuilder();
            // Path segments in order: employee number, task id, the fixed segment "8", then the
            // token. For example, employee 12 and task 34 give ".../FinishTask/12/34/8/<token>".
            url.append("https://portal.example/club/FinishTask/")
                    .append(numFuncionario).append("/")
                    .append(idTarefa).append("/")
                    .append("8").append("/")
                    .append(token);

            webView.loadUrl(url
                    .toString());
        }
    }



    /**
     * Holds the shared AccessTokenUtilities instance typed as Subject; onCreate casts it back to
     * call generateAccessToken.
     */
    private Subject mAccessTokenUtilities;
}
