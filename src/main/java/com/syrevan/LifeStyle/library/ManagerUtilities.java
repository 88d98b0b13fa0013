/*
 * Runs two client operations that each need a choice from server data: starting one of the
 * client's plans that can be opened, and making an employee the client's manager for an area. Each
 * public entry point sends a GET through request, and its Answer builds the choice dialog. The
 * user's pick triggers a private POST whose Answer either calls the Observer or shows an alert.
 * request owns the shared progress dialog; when a reply says the token expired, it parks the call
 * in requestToReload, and onTokenChange replays it or logs out. changeManager reads the static
 * spinnerItems as they are, so that list must be filled first.
 */
package com.syrevan.LifeStyle.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * The client operations that go through a choice: starting a training with one of the plans the
 * client can open, and changing the employee responsible for one area of a client. The observer is
 * told the outcome.
 */
public class ManagerUtilities implements TokenObserver {

    /**
     * Callbacks told of an operation the server confirmed; in genericOperation, op names the
     * operation, and 1 is a plan started by startPlan.
     */
    public interface Observer {
        void onSelectedProf(Funcionario selectedProf);

        void onSelectedArea(SpinnerItem spinnerItem);

        void onSelectedAreaAndProf(SpinnerItem spinnerItem, Funcionario selectedProf);

        void genericOperation(SpinnerItem spinnerItem, int op);
    }

    /** An id with its description: a manager area (idAreaResponsavel) or a plan (id_planoTreino). */
    public static class SpinnerItem {
        public int id;
        public String descricao;

        public SpinnerItem(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }

        /**
         * ArrayAdapter shows toString, so a spinner of these items lists their descriptions.
         */
        @Override
        public String toString() {
            return descricao;
        }
    }

    /**
     * One employee of the current gym, as GET_ALL_EMPLOYEES_GYM lists them; toString gives the
     * nickname that the employee spinner shows.
     */
    public static class Funcionario {
        public int numFuncionario;
        public String nickname;

        public Funcionario(int numFuncionario, String nickname) {
            this.numFuncionario = numFuncionario;
            this.nickname = nickname;
        }

        @Override
        public String toString() {
            return nickname;
        }
    }

    /** The manager areas, filled from the clients list. */
    public static List<SpinnerItem> spinnerItems;

    private Context context;
    private LayoutInflater inflater;
    private Observer observer;
    /**
     * One dialog for every request of this instance; request shows it only when it is hidden, so a
     * replayed call does not open a second one.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds one call at a time that waits for a token renewal; a later expired reply replaces it,
     * and onTokenChange runs it and clears it.
     */
    private Runnable requestToReload;

    /**
     * context must be an Activity, because request casts it for the token renewal and
     * onTokenChange casts it for logout.
     */
    public ManagerUtilities(Context context, LayoutInflater inflater, Observer observer) {
        this.context = context;
        this.inflater = inflater;
        this.observer = observer;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("A fazer ligação com o servidor");
    }

    /** Lets the user choose one of the client's plans that can be opened, starts it and hands it to the observer (operation 1). */
    public void startTrainningPlan(final int numSocio) {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        request(false, ConstantsNew.GET_ALL_OPEN_TRAINING_PLAN_AND_CHALLENGES, params, new Answer() {
            @Override
            public void run() throws Exception {
                final List<SpinnerItem> plans = new ArrayList<>();
                // Each row must give id_planoTreino and descricao; a missing key throws, and
                // request's catch turns that into the generic server-error alert.
                JSONArray rows = json.getJSONArray("getAllTrainingPlanThatProfCanOpen");
                for (int i = 0; i < rows.length(); i++)
                    plans.add(new SpinnerItem(rows.getJSONObject(i).getInt("id_planoTreino"), rows.getJSONObject(i).getString("descricao")));
                // With no plans, an alert replaces the choice dialog and no POST is sent.
                if (plans.isEmpty()) {
                    showMessage("Este cliente não tem nenhum plano de treino que possa ser iniciado.");
                    return;
                }
                // toArray keeps the list order, so the tapped index which selects the same plan
                // from plans.
                new AlertDialog.Builder(context, R.style.AlertDialogCustom).setTitle("Começar Treino")
                        .setItems(toArray(plans), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startPlan(numSocio, plans.get(which));
                            }
                        }).setNegativeButton("Cancelar", null).show();
            }
        });
    }

    private void startPlan(final int numSocio, final SpinnerItem plan) {
        JSONObject body = new JSONObject();
        try {
            body.put("numSocio", numSocio);
            body.put("id_planoTreino", plan.id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request(true, ConstantsNew.START_TRAINING_PLAN, body, new Answer() {
            @Override
            public void run() throws Exception {
                // Only 1 counts as started and reaches the observer as genericOperation(plan, 1);
                // any other value shows the failure alert.
                if (json.getInt("successStartTrainningPlan") == 1) observer.genericOperation(plan, 1);
                else showMessage("Não foi possível iniciar este plano de treino.");
            }
        });
    }

    /** Lets the user choose an area and an employee of the gym, and makes that employee the client's manager of that area. */
    public void changeManager(final int numSocio) {
        // The same preferences file holds the access token that request reads; a missing gym or
        // employee value is sent as an empty string.
        SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("gymName", prefs.getString("ginasioActual", ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        request(false, ConstantsNew.GET_ALL_EMPLOYEES_GYM, params, new Answer() {
            @Override
            public void run() throws Exception {
                final List<Funcionario> funcionarios = new ArrayList<>();
                JSONArray rows = json.getJSONArray("getAllEmployeesOfGym");
                for (int i = 0; i < rows.length(); i++)
                    funcionarios.add(new Funcionario(rows.getJSONObject(i).getInt("numFuncionario"), rows.getJSONObject(i).getString("nickname")));
                // Inflated without a parent because the dialog takes the view through setView.
                View view = inflater.inflate(R.layout.dialog_change_manager, null);
                final Spinner areas = (Spinner) view.findViewById(R.id.spinnerArea);
                final Spinner profs = (Spinner) view.findViewById(R.id.spinnerFuncionario);
                // The area spinner lists the static spinnerItems, so its entries are whatever that
                // list held when the reply arrived.
                areas.setAdapter(new ArrayAdapter<>(context, R.layout.simple_spinner_item, spinnerItems));
                profs.setAdapter(new ArrayAdapter<>(context, R.layout.simple_spinner_item, funcionarios));
                new AlertDialog.Builder(context, R.style.AlertDialogCustom).setTitle("Alterar Gestor do Cliente nº" + numSocio).setView(view)
                        .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reads what both spinners show at the moment Guardar is pressed;
                                // the casts match the item types given to the two adapters.
                                updateManager(numSocio, (SpinnerItem) areas.getSelectedItem(), (Funcionario) profs.getSelectedItem());
                            }
                        }).setNegativeButton("Cancelar", null).show();
            }
        });
    }

    private void updateManager(int numSocio, final SpinnerItem area, final Funcionario prof) {
        JSONObject body = new JSONObject();
        try {
            body.put("numSocio", numSocio);
            body.put("idAreaResponsavel", area.id);
            body.put("numFuncionario", prof.numFuncionario);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request(true, ConstantsNew.CHANGE_MANAGER, body, new Answer() {
            @Override
            public void run() throws Exception {
                // On 1 the observer gets the chosen area and employee; any other value shows the
                // failure alert.
                if (json.getInt("successUpdateClientsResponsables") == 1) observer.onSelectedAreaAndProf(area, prof);
                else showMessage("Não foi possível alterar o gestor deste cliente.");
            }
        });
    }

    /** What to do with a reply whose token was good. */
    private abstract static class Answer {
        /**
         * Set by request from the reply just before run is called, so run can read it; a replayed
         * call sets it again from the new reply.
         */
        JSONObject json;

        abstract void run() throws Exception;
    }

    /**
     * post picks both the verb and the type of body: a JSONObject sent as a UTF-8 JSON entity for
     * a POST, or RequestParams for a GET. A body of the other type fails at the cast.
     */
    private void request(final boolean post, final String url, final Object body, final Answer answer) {
        if (!progressDialog.isShowing()) progressDialog.show();
        // Read from preferences on every call, so a replay after renewal sends the token that the
        // renewal stored.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    answer.json = new JSONObject(new String(response, "UTF-8"));
                    // When a renewal has been asked for, this reply is dropped and the progress
                    // dialog stays up. The same url, body and Answer are parked for onTokenChange,
                    // and the renewal's notification is what dismisses the dialog.
                    if (AccessTokenUtilities.renewIfExpired(answer.json, (Activity) context, ManagerUtilities.this, progressDialog)) {
                        requestToReload = new Runnable() {
                            @Override
                            public void run() {
                                request(post, url, body, answer);
                            }
                        };
                        return;
                    }
                    // Dismissed before run, so a dialog that run opens is not hidden behind it.
                    progressDialog.dismiss();
                    answer.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showMessage("Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                progressDialog.dismiss();
                showMessage("Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
            }
        };
        if (post)
            RestClient.postJson(context, url, new StringEntity(body.toString(), "UTF-8"), handler);
        else
            RestClient.get(url, (RequestParams) body, handler);
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(context).setTitle("Falha no pedido").setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton("Ok", null).show();
    }

    /**
     * Labels come out in the same order as items: plans [A, B] give [A.descricao, B.descricao], so
     * a dialog index maps straight back to the list.
     */
    private static CharSequence[] toArray(List<SpinnerItem> items) {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++) labels[i] = items.get(i).descricao;
        return labels;
    }

    @Override
    public void onTokenChange(Integer res) {
        // 1 means the token was renewed, so the parked call is sent again; any other value logs
        // the user out.
        if (res == 1) {
            if (requestToReload != null) requestToReload.run();
            // Cleared once the replay has been sent, so a later notification cannot send it twice.
            requestToReload = null;
        } else {
            LoginUtilities.logout((Activity) context);
        }
    }
}
