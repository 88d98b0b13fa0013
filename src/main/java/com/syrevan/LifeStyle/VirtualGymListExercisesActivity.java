/*
 * Loads one client's training plan from GET_TRAIN_PLAN when the screen opens and lists the
 * exercises of one plan letter at a time. carregarPlano rebuilds the ListaPlanoTreino singleton
 * from the reply's exercises and evolutions, stores each plan name with its state and the joined
 * list of names in shared preferences, and shows the first name. mostrarPlano points exercicios at
 * that letter's exercises, which ExercisesAdapter reads on every call, and subscribes to them so
 * any change redraws the list. A tapped strength, cardio or functional exercise opens
 * VirtualGymInsertDataActivity, and a token renewal reloads the whole plan.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.lazyImages.LazyAdapterExeImages;
import com.syrevan.LifeStyle.library.Alongamentos;
import com.syrevan.LifeStyle.library.AulasGrupo;
import com.syrevan.LifeStyle.library.CardioFitness;
import com.syrevan.LifeStyle.library.Constants;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.EvolucaosPlanoTreino;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.Musculacao;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.SubPlanoTreino;
import com.syrevan.LifeStyle.library.TreinoFuncional;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import cz.msebera.android.httpclient.Header;

/**
 * Loads a client's training plan into ListaPlanoTreino and lists the exercises of one plan letter
 * at a time, with their images; an exercise opens the screen that records its values.
 */
public class VirtualGymListExercisesActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Passed through unchanged to the data entry screen.
     */
    private String numSocio;
    /**
     * Text from the extras, sent as-is in the query and parsed to int when an exercise opens, so
     * it must hold digits.
     */
    private String idPlanoTreino;
    /**
     * Set only by carregarPlano; it is null until a load succeeds.
     */
    private ListaPlanoTreino planoTreino;
    /**
     * Plan names such as PLANO A, in the reply's order; the chooser dialog's item index maps
     * straight into this list.
     */
    private ArrayList<String> planos = new ArrayList<>();
    /**
     * Replaced, not changed in place, by mostrarPlano. The adapter reads this field on every call,
     * so notifyDataSetChanged is enough to show the new letter.
     */
    private ArrayList<SubPlanoTreino> exercicios = new ArrayList<>();
    /**
     * Taken at index 6 of the plan name, right after the six characters of PLANO and its space, so
     * PLANO B gives B.
     */
    private char planoActual;
    private Button buttonPlano;
    private ListView listViewExercises;
    private ExercisesAdapter adapter;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_exercises);
        Bundle b = getIntent().getExtras();
        numSocio = b.getString("numSocio");
        idPlanoTreino = b.getString("id_planoTreino");
        buttonPlano = (Button) findViewById(R.id.buttonPlano);
        listViewExercises = (ListView) findViewById(R.id.listViewExercises);
        progressDialog = new ProgressDialog(this);
        adapter = new ExercisesAdapter();
        // Attached before loading; with exercicios empty, the list starts blank.
        listViewExercises.setAdapter(adapter);
        buttonPlano.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                escolherPlano();
            }
        });
        listViewExercises.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes exercicios, the same list the adapter draws from.
                abrirExercicio(exercicios.get(position));
            }
        });
        getSupportActionBar().setTitle("Plano de Treino");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getTrainingPlan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the values recorded meanwhile are already in the entries' last records
        adapter.notifyDataSetChanged();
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
     * Also called from onTokenChange to repeat the whole load after a renewal.
     */
    public void getTrainingPlan() {
        progressDialog.setMessage("A carregar o plano de treino. Por favor, aguarde.");
        progressDialog.show();
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("id_planoTreino", idPlanoTreino);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get(ConstantsNew.GET_TRAIN_PLAN, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    // On an expired token the handler returns without dismissing, since the dialog
                    // was handed to the renewal.
                    if (AccessTokenUtilities.renewIfExpired(jsonResponse, VirtualGymListExercisesActivity.this, VirtualGymListExercisesActivity.this, progressDialog))
                        return;
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // Only a flag of 1 builds the plan; a missing key throws and ends in the alert
                    // below.
                    if (jsonResponse.getInt("successGetTraininPlanMobileByID") == 1) {
                        // Errors inside carregarPlano are caught below and end in the same alert.
                        carregarPlano(jsonResponse);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                showAlertDialogMessage("Não foi possivel carregar o plano de treino deste cliente.");
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                showAlertDialogMessage("Não foi possivel carregar o plano de treino deste cliente.");
            }
        });
    }

    /** Fills a new ListaPlanoTreino and the prefs the exercise screen reads, then shows the first letter. */
    private void carregarPlano(JSONObject json) throws JSONException {
        // Runs on every load, including a repeat after renewal. The singleton is removed and
        // fetched again, and only the instance from the second call is kept and filled.
        planoTreino = ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        planoTreino = ListaPlanoTreino.getSingletonInstance();
        JSONArray rows = json.getJSONArray("exercicios");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            // The letter is the first character of plano, so that value must not be empty.
            char p = r.getString("plano").charAt(0);
            String tipo = r.getString("tipo");
            SubPlanoTreino s;
            // A type matching none of the first four constants is built as a group class. The
            // fields nome, sequencia and idExercicio use getString and are required, while the
            // optional fields use optString, which gives an empty string for a missing key.
            if (tipo.equals(Constants.CLASS_PLANO_MUSCULACAO))
                s = new Musculacao(p, r.getString("nome"), r.getString("sequencia"), r.optString("series"), r.optString("carga"),
                        r.optString("repeticoes"), r.optString("intervalo"), r.optString("figura"), r.optString("especificacao"),
                        r.getString("idExercicio"), r.optString("musculoAgonista"), r.optString("idExercicioAlongamento"),
                        r.optString("numeroMaq"), r.optString("observacoes"), r.optString("regCarga"), r.optString("regCargaRM"));
            else if (tipo.equals(Constants.CLASS_PLANO_CARDIO))
                s = new CardioFitness(p, r.getString("nome"), r.getString("sequencia"), r.optString("tempo"), r.optString("velocidade"),
                        r.optString("inclinacaoNivel"), r.optString("FCT"), r.optString("figura"), r.optString("especificacao"),
                        r.getString("idExercicio"), r.optString("observacoes"), r.optString("regDistancia"), r.optString("regCalorias"),
                        r.optString("regFrequenciaCardiaca"));
            else if (tipo.equals(Constants.CLASS_PLANO_TREINO_FUNCIONAL))
                s = new TreinoFuncional(p, r.getString("nome"), r.getString("sequencia"), r.optString("series"), r.optString("repeticoes"),
                        r.optString("intervalo"), r.optString("tempo"), r.optString("figura"), r.optString("especificacao"),
                        r.getString("idExercicio"), r.optString("observacoes"));
            else if (tipo.equals(Constants.CLASS_PLANO_ALONGAMENTOS))
                s = new Alongamentos(p, r.getString("nome"), r.getString("sequencia"), r.optString("series"), r.optString("tempo"),
                        r.optString("figura"), r.optString("especificacao"), r.getString("idExercicio"), r.optString("musculoAgonista"),
                        r.optString("observacoes"));
            else
                s = new AulasGrupo(p, r.getString("nome"), r.getString("sequencia"), r.optString("diaSemana"), r.optString("hora"),
                        r.optString("duracao"), r.optString("gastoCalorico"), r.optString("localAtividade"), r.optString("nickname"),
                        r.optString("numFuncionario"), r.optString("figura"), r.optString("descricao_breve"), r.optString("code"),
                        r.optString("lotacaoTotal"), r.optString("especificacao"), r.getString("idExercicio"), r.optString("observacoes"));
            // A missing id_planoExercicio becomes 0.
            s.setId_planoExercicio(r.optInt("id_planoExercicio"));
            // A missing or non-array lastRecord gives null, and the loop below then adds no
            // records.
            JSONArray records = r.optJSONArray("lastRecord");
            for (int j = 0; records != null && j < records.length(); j++) {
                JSONObject rec = records.getJSONObject(j);
                s.addLastRecord(new SubPlanoTreino.Record(rec.getInt("id"), rec.getInt("idRelacaoEvolucaoGruposTreino"),
                        rec.getString("registo"), rec.getInt("idEvolucoesTreino"), rec.getString("descricao"),
                        rec.getString("iconName"), rec.getString("abreviatura")));
            }
            // Added only after its last records are attached.
            planoTreino.adicionarExercicio(s);
        }
        JSONArray evolucoes = json.getJSONArray("evolucoes");
        for (int i = 0; i < evolucoes.length(); i++) {
            JSONObject e = evolucoes.getJSONObject(i);
            // Evolutions are filed under their idTipoPlanoTreino.
            planoTreino.adicionarEvolucao(e.getInt("idTipoPlanoTreino"), new EvolucaosPlanoTreino(e.getInt("idRelacaoEvolucaoGruposTreino"),
                    e.getInt("idGruposPlanoTreino"), e.getString("descricaoEvolucao"), e.getString("regex"), e.getString("tipoResposta"),
                    e.getString("iconName"), e.getString("abreviatura")));
        }
        // Each plan name becomes its own key holding that plan's estado, and listOfPlans joins the
        // names with semicolons, so plans A and B give PLANO A;PLANO B.
        SharedPreferences.Editor editor = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit();
        JSONArray jsonPlanos = json.getJSONArray("planos");
        // Cleared so a repeated load does not list the names twice.
        planos.clear();
        StringBuilder listOfPlans = new StringBuilder();
        for (int i = 0; i < jsonPlanos.length(); i++) {
            String plano = "PLANO " + jsonPlanos.getJSONObject(i).getString("plano");
            planos.add(plano);
            listOfPlans.append(i == 0 ? "" : ";").append(plano);
            editor.putString(plano, jsonPlanos.getJSONObject(i).getString("estado"));
        }
        editor.putString("listOfPlans", listOfPlans.toString());
        editor.putString("id_planoTreino", idPlanoTreino);
        editor.apply();
        // Built with the plan and not kept; rows show the placeholder until an exercise has an
        // image.
        new LazyAdapterExeImages(this, planoTreino, null, null);
        // With no plan names, whatever was shown before stays on screen, which on a first load is
        // the empty list.
        if (planos.size() > 0)
            mostrarPlano(planos.get(0));
    }

    private void mostrarPlano(String plano) {
        planoActual = plano.charAt(6);
        buttonPlano.setText(plano);
        // exercicios now points at the chosen letter's list.
        exercicios = planoTreino.receberExerciciosPorPlano(planoActual);
        for (SubPlanoTreino s : exercicios) {
            // Any notification from a listed exercise redraws the rows.
            s.addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    adapter.notifyDataSetChanged();
                }
            });
        }
        adapter.notifyDataSetChanged();
    }

    private void escolherPlano() {
        new AlertDialog.Builder(this).setTitle("Escolha um plano")
                .setItems(planos.toArray(new CharSequence[planos.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mostrarPlano(planos.get(which));
                    }
                }).create().show();
    }

    private void abrirExercicio(SubPlanoTreino s) {
        String tipoPlanoTreino;
        // Only these three classes map to a type constant for the data entry screen.
        if (s instanceof Musculacao) tipoPlanoTreino = Constants.TIPO_PLANO_MUSCULACAO;
        else if (s instanceof CardioFitness) tipoPlanoTreino = Constants.TIPO_PLANO_CARDIO;
        else if (s instanceof TreinoFuncional) tipoPlanoTreino = Constants.TIPO_PLANO_TREINO_FUNCIONAL;
        else return; // no values are recorded for stretching or group classes
        Intent insertData = new Intent(getApplicationContext(), VirtualGymInsertDataActivity.class);
        insertData.putExtra("nomeExercicio", s.getNome());
        insertData.putExtra("idExercicio", s.getIdExercicio());
        insertData.putExtra("tipoPlanoTreino", tipoPlanoTreino);
        insertData.putExtra("numSocio", numSocio);
        // Parsed here, so this extra arrives as an int while numSocio stays text.
        insertData.putExtra("id_planoTreino", Integer.parseInt(idPlanoTreino));
        insertData.putExtra("plano", s.getPlano());
        insertData.putExtra("sequence", s.getSequencia());
        startActivity(insertData);
    }

    /**
     * Builds the second line of a row from the exercise's class, adding the units as fixed text.
     * Series 3, repeticoes 12, carga 20 and intervalo 60 give 3 x 12 · 20 · descanso 60 s.
     */
    private static String detalhes(SubPlanoTreino s) {
        String d;
        if (s instanceof Musculacao) {
            Musculacao m = (Musculacao) s;
            d = m.getSeries() + " x " + m.getRepeticoes() + " · " + m.getCarga() + " · descanso " + m.getIntervalo() + " s";
        } else if (s instanceof TreinoFuncional) {
            TreinoFuncional t = (TreinoFuncional) s;
            d = t.getSeries() + " x " + t.getRepeticoes() + " · duração " + t.getTempo() + " s · descanso " + t.getIntervalo() + " s";
        } else if (s instanceof CardioFitness) {
            CardioFitness c = (CardioFitness) s;
            d = c.getTempo() + " min · " + c.getVelocidade() + " km/h · nível " + c.getInclinacaoNivel();
        } else if (s instanceof Alongamentos) {
            d = ((Alongamentos) s).getSeries() + " x " + ((Alongamentos) s).getTempo() + " s";
        } else {
            // Every exercise carregarPlano builds is one of five classes, so whatever reaches this
            // branch is a group class.
            d = ((AulasGrupo) s).getdiaSemana() + " " + ((AulasGrupo) s).getHora();
        }
        // Adds one line per last record, so a record with descricao Carga, registo 25 and
        // abreviatura kg adds Último registo: Carga 25 kg.
        for (SubPlanoTreino.Record r : s.getLastRecord())
            d += "\nÚltimo registo: " + r.descricao + " " + r.registo + " " + r.abreviatura;
        return d;
    }

    private void showAlertDialogMessage(String message) {
        new AlertDialog.Builder(this).setTitle("Plano de Treino").setMessage(message)
                .setPositiveButton("Ok", null).setIcon(android.R.drawable.ic_dialog_alert).create().show();
    }

    /**
     * A result of 1 repeats the whole load, rebuilding the singleton and the preferences; any
     * other result logs the user out.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            getTrainingPlan();
        } else {
            LoginUtilities.logout(this);
        }
    }

    /** Rows of the exercises of the plan letter shown. */
    private class ExercisesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return exercicios.size();
        }

        @Override
        public Object getItem(int position) {
            return exercicios.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view is offered. The name, details and image
            // are all set each time, so a recycled row keeps nothing of its previous exercise.
            if (convertView == null)
                convertView = LayoutInflater.from(VirtualGymListExercisesActivity.this).inflate(R.layout.exercise_row, parent, false);
            SubPlanoTreino s = exercicios.get(position);
            ((TextView) convertView.findViewById(R.id.textViewNome)).setText(s.getSequencia() + ". " + s.getNome());
            ((TextView) convertView.findViewById(R.id.textViewDetalhes)).setText(detalhes(s));
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageViewExercicio);
            // Without a loaded image the placeholder is set explicitly, replacing any bitmap that
            // a recycled row still shows.
            if (s.getImageExercise() != null) imageView.setImageBitmap(s.getImageExercise());
            else imageView.setImageResource(R.drawable.exercise_placeholder);
            return convertView;
        }
    }
}
