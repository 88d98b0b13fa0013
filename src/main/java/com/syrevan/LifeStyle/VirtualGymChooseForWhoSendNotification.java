/*
 * Loads the current gym's clients when the screen opens and its employees the first time that tab
 * is chosen, and shows one list at a time in a shared ListView; modoClientes decides which adapter
 * is attached. The search box filters only the client adapter. writeMessage gathers the checked
 * numbers of the list on screen, stores them with the recipient type in shared preferences, and
 * opens the send screen for a result. When a response reports an expired token, requestToReload
 * keeps which load to redo, and onTokenChange repeats that load once the token is renewed, or logs
 * out.
 */
package com.syrevan.LifeStyle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.CustomListViewNotificationsSendAdapter;
import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chooses the recipients of a new message (menu "add" of the conversation list): the current gym's
 * clients (search by number or name, select all) or its employees. The chosen numbers go through prefs
 * "TypeOfRequest" and "arrayOfClientOrEmployee" to VirtualGymNotificationSendNew; after a send the list
 * is told to reload ("realodNot").
 */
public class VirtualGymChooseForWhoSendNotification extends Activity implements TokenObserver {

    private ListView listViewPessoas;
    private EditText editTextPesquisa;
    private TextView textViewSelecionarClientes;
    private ProgressDialog progressDialog;

    /**
     * Rebuilt by each load; the client adapter is handed this list.
     */
    private ArrayList<ListViewItemClient> clientes = new ArrayList<>();
    private ArrayList<ListViewItem> funcionarios = new ArrayList<>();
    /**
     * adapterFuncionarios stays null until the first employee load succeeds, and showEmployees
     * uses that null to start the load.
     */
    private CustomListViewNotificationsSendAdapter adapterClientes, adapterFuncionarios;
    /**
     * A load attaches its adapter only while its mode is shown, so a late response does not
     * replace the other list.
     */
    private boolean modoClientes = true;
    /** 1 reloads the clients, 2 the employees, after a token refresh. */
    private Integer requestToReload = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_for_who_send_notification);
        listViewPessoas = (ListView) findViewById(R.id.listViewPessoas);
        editTextPesquisa = (EditText) findViewById(R.id.editTextPesquisa);
        textViewSelecionarClientes = (TextView) findViewById(R.id.textViewSelecionarClientes);
        editTextPesquisa.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Up to nine digits are sent as a number search (mode 0), which keeps the value
                // within int range; "123" gives mode 0, while "ana", "" or a ten-digit string give
                // mode 1.
                String text = s.toString().trim().toLowerCase(Locale.getDefault());
                // the adapter compares numbers as integers and names in lower case
                if (adapterClientes != null) adapterClientes.filter(text, text.matches("\\d{1,9}") ? 0 : 1);
            }
        });
        // Only the clients load at start; employees wait for their tab.
        getClients();
    }

    /**
     * Builds the gym name and employee number from preferences, each empty when absent. As a side
     * effect it sets RestClient.currentToken to the stored token, or to the literal default when
     * none is stored, so every request built here carries it.
     */
    private RequestParams gymParams() {
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("gymName", prefs.getString("ginasioActual", ""));
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        return params;
    }

    /**
     * Returns true only when renewIfExpired does, and then records which load onTokenChange must
     * repeat. An unparsable response returns false, so the caller goes on and its own parse fails.
     */
    private boolean tokenExpired(String stringResponse, int request) {
        try {
            if (!AccessTokenUtilities.renewIfExpired(new JSONObject(stringResponse), this, this, progressDialog)) return false;
            requestToReload = request;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** The gym's clients, from the same list the clients screen loads. */
    private void getClients() {
        // The dialog is kept in a field so that tokenExpired and onFailure act on the current one.
        progressDialog = ProgressDialog.show(this, "", "A carregar a lista de Clientes...");
        RestClient.get("apiUsers.php?method=getAllUsersOfEmployeesAppsNew", gymParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = new String(response);
                // On an expired token this returns before dismissing, and the dialog is handed to
                // renewIfExpired.
                if (tokenExpired(stringResponse, 1)) return;
                progressDialog.dismiss();
                try {
                    // The array key has no "New" suffix, unlike the method in the URL.
                    JSONArray rows = new JSONObject(stringResponse).getJSONArray("getAllUsersOfEmployeesApps");
                    // Clearing first keeps a repeated load from doubling the rows.
                    clientes.clear();
                    for (int i = 0; i < rows.length(); i++)
                        clientes.add(new ListViewItemClient(rows.getJSONObject(i).getString("numSocio"), rows.getJSONObject(i).getString("nome")));
                    // The client adapter also gets the row count and the select-all label, which
                    // the employee adapter does not.
                    adapterClientes = new CustomListViewNotificationsSendAdapter(VirtualGymChooseForWhoSendNotification.this, clientes, clientes.size(), textViewSelecionarClientes);
                    if (modoClientes) listViewPessoas.setAdapter(adapterClientes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Same flow as getClients, with reload code 2 and the employee array, which gives number and
     * nickname.
     */
    private void getEmployees() {
        progressDialog = ProgressDialog.show(this, "", "A carregar a lista de Funcionários...");
        RestClient.get(ConstantsNew.GET_ALL_EMPLOYEES_GYM, gymParams(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = new String(response);
                if (tokenExpired(stringResponse, 2)) return;
                progressDialog.dismiss();
                try {
                    JSONArray rows = new JSONObject(stringResponse).getJSONArray("getAllEmployeesOfGym");
                    funcionarios.clear();
                    for (int i = 0; i < rows.length(); i++)
                        funcionarios.add(new ListViewItem(rows.getJSONObject(i).getString("numFuncionario"), rows.getJSONObject(i).getString("nickname")));
                    adapterFuncionarios = new CustomListViewNotificationsSendAdapter(VirtualGymChooseForWhoSendNotification.this, funcionarios);
                    if (!modoClientes) listViewPessoas.setAdapter(adapterFuncionarios);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable e) {
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), "Falhou a comunicação com o servidor.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * If the clients are still loading, adapterClientes is null and the list stays empty until the
     * load attaches it.
     */
    public void showClients(View v) {
        modoClientes = true;
        editTextPesquisa.setVisibility(View.VISIBLE);
        textViewSelecionarClientes.setVisibility(View.VISIBLE);
        listViewPessoas.setAdapter(adapterClientes);
    }

    public void showEmployees(View v) {
        modoClientes = false;
        editTextPesquisa.setVisibility(View.GONE);
        textViewSelecionarClientes.setVisibility(View.GONE);
        listViewPessoas.setAdapter(adapterFuncionarios);
        // The load runs only while no employee adapter exists, so later visits reuse the list;
        // after a failed load, the next tap tries again.
        if (adapterFuncionarios == null) getEmployees();
    }

    public void selectAllClients(View v) {
        // Does nothing before the clients have loaded.
        if (adapterClientes != null) adapterClientes.updateCheckBoxOfClient(textViewSelecionarClientes);
    }

    public void writeMessage(View v) {
        CustomListViewNotificationsSendAdapter adapter = modoClientes ? adapterClientes : adapterFuncionarios;
        // The argument is 1 for clients and 0 for employees. The map goes from number to 1 when
        // checked, any other value when not.
        HashMap<Integer, Integer> selected = adapter == null ? null : adapter.getArrayOfCLientsOrEmployee(modoClientes ? 1 : 0);
        JSONArray numeros = new JSONArray();
        if (selected != null) {
            // "remove all" keeps every client with 0
            for (Map.Entry<Integer, Integer> e : selected.entrySet())
                if (e.getValue() == 1) numeros.put(String.valueOf(e.getKey()));
        }
        // With nothing checked, or no list loaded yet, nothing is stored and the send screen does
        // not open.
        if (numeros.length() == 0) {
            Toast.makeText(getBaseContext(), "Selecione pelo menos um destinatário.", Toast.LENGTH_SHORT).show();
            return;
        }
        // commit writes synchronously, so the values are saved before the send screen starts and
        // reads them.
        getSharedPreferences("com.ovg_manager", MODE_PRIVATE).edit()
                .putString("TypeOfRequest", modoClientes ? "CLIENT" : "EMPLOYEE")
                .putString("arrayOfClientOrEmployee", numeros.toString()).commit();
        startActivityForResult(new Intent(this, VirtualGymNotificationSendNew.class), ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancel, leaves this screen open with its selection.
        if (requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE && resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS) {
            // the conversation list reloads when it shows again
            getSharedPreferences("com.ovg_manager", MODE_PRIVATE).edit().putString("realodNot", "SIM").commit();
            finish();
        }
    }

    /**
     * res 1 means the token was renewed; the pending load is then repeated once and cleared, so a
     * later token change repeats nothing. Any other value logs out.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null && requestToReload == 1) getClients();
            if (requestToReload != null && requestToReload == 2) getEmployees();
            requestToReload = null;
        } else {
            LoginUtilities.logout(this);
        }
    }

    /** An employee to choose. */
    public class ListViewItem {
        public String numero;
        public String nome;

        public ListViewItem(String numero, String nome) {
            this.numero = numero;
            this.nome = nome;
        }
    }

    /** A client to choose. */
    public class ListViewItemClient {
        public String numero;
        public String nome;

        public ListViewItemClient(String numero, String nome) {
            this.numero = numero;
            this.nome = nome;
        }
    }
}
