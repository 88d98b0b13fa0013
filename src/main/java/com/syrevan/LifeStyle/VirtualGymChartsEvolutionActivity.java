/*
 * Opens a WebView on the chart page for the extras' plan type, passing the client number, exercise
 * id and plan id as query parameters; the action bar shows the exercise name and its up arrow
 * closes the screen.
 */
package com.syrevan.LifeStyle;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrevan.LifeStyle.library.Constants;

/**
 * Shows the evolution chart page of one exercise of a client's plan (the chart page of the
 * exercise's plan type).
 */
public class VirtualGymChartsEvolutionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charts_evolution);
        Bundle b = getIntent().getExtras();
        String tipoPlanoTreino = b.getString("tipoPlanoTreino");
        String url = Constants.URL_CARDIO_CHARTS;
        // Calling equals on the constants keeps a missing "tipoPlanoTreino" from throwing; any
        // type other than the two matched, null included, keeps the cardio page.
        if (Constants.TIPO_PLANO_MUSCULACAO.equals(tipoPlanoTreino))
            url = Constants.URL_MUSCULACAO_CHARTS;
        else if (Constants.TIPO_PLANO_TREINO_FUNCIONAL.equals(tipoPlanoTreino))
            url = Constants.URL_TREINOFUNCIONAL_CHARTS;
        WebView webView = (WebView) findViewById(R.id.webViewCharts);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links followed inside the page load in this view.
        webView.setWebViewClient(new WebViewClient());
        // For example, numSocio "12", idExe "7" and idPlanoTreino 3 give
        // url?numSocio=12&idExercicio=7&idPlanoTreino=3; a missing idPlanoTreino reads as 0
        // through getInt.
        webView.loadUrl(url + "?numSocio=" + b.getString("numSocio") + "&idExercicio=" + b.getString("idExe")
                + "&idPlanoTreino=" + b.getInt("idPlanoTreino"));
        getSupportActionBar().setTitle(b.getString("nomeExercicio"));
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
}
