/*
 * Shows one day's reservation blocks of the current gym as text rows and reloads them when the day
 * or gym changes. Creating the view registers a GymObserver on the host's ms and loads the gym's
 * reservation options. Only when that succeeds does it load the blocks for the day held in dia,
 * while the previous and next buttons move dia and reload just the blocks. Both requests go
 * through post, which attaches the stored token and either hands the parsed reply to a
 * ResponseHandler or notes in requestToReload which request onTokenChange must replay. The gym id
 * is read from shared preferences through gymId on each request.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment listing one day's room reservation blocks of the current gym, with buttons to change the
 * day. It loads the gym's reservation options into the three statics that the block details' add
 * dialog reads by position, and opens a block's VirtualGymGymReservationsBlockDetails for result;
 * the blocks reload when that screen answers OPEN_BLOCK_DETAILS_RELOAD.
 */
public class VirtualGymGymReservationsFragment extends Fragment implements TokenObserver {

    /**
     * The three lists are parallel: index i of each describes the same option, so they are cleared
     * and refilled together in the server's order. Being static, they outlive this fragment and
     * are shared with other screens.
     */
    public static ArrayList<String> opcoesDuracaoListStatic = new ArrayList<>();
    public static ArrayList<Integer> durationsListStatic = new ArrayList<>();
    public static ArrayList<Integer> idOpcoesReservaListStatic = new ArrayList<>();

    private ListView listBlocks;
    private TextView textViewDia;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * Starts at the moment the fragment is created; only its date part is sent.
     */
    private final Calendar dia = Calendar.getInstance();
    /**
     * Kept so that a tapped row's position finds the same JSON object the row was built from.
     */
    private JSONArray blocks = new JSONArray();
    /**
     * Formats the day as it is sent in the data field.
     */
    private final SimpleDateFormat dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
    private final SimpleDateFormat dateFormatHourDisplay = new SimpleDateFormat("HH:mm");
    /**
     * A single instance, so onDestroyView removes exactly the observer that onCreateView added.
     */
    private final GymObserver gymObserver = new GymObserver();
    /** Request to replay after a token refresh: 1 the options (then the blocks), 2 the blocks. */
    private Integer requestToReload = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gym_reservations, container, false);
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("A carregar dados... Por favor, aguarde.");
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        listBlocks = (ListView) rootView.findViewById(R.id.listBlocks);
        textViewDia = (TextView) rootView.findViewById(R.id.textViewDia);
        rootView.findViewById(R.id.previousButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Calendar.add carries across month and year ends, so stepping back from the 1st
                // lands on the last day of the previous month.
                dia.add(Calendar.DAY_OF_MONTH, -1);
                getRoomBlocks();
            }
        });
        rootView.findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dia.add(Calendar.DAY_OF_MONTH, 1);
                getRoomBlocks();
            }
        });
        listBlocks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows and blocks share one order, so the row position indexes blocks directly.
                openBlockDetails(blocks.optJSONObject(position));
            }
        });
        ((MainActivity) getActivity()).ms.addObserver(gymObserver);
        // The blocks are loaded only from inside this request's success handler, so the option
        // statics are filled before any block list appears.
        getBlocksReservationTypes();
        return rootView;
    }

    @Override
    public void onResume() {
        // The title is set on every resume, so it comes back when the user returns to this
        // fragment.
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle("Reservas");
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addObserver in onCreateView, so each view lifetime keeps one observer
        // registered.
        super.onDestroyView();
        ((MainActivity) getActivity()).ms.deleteObserver(gymObserver);
    }

    /** Another current gym: its options and blocks are loaded. */
    class GymObserver implements Observer {
        @Override
        public void update(Observable obj, Object arg) {
            // Reloads the options and then the blocks; the chosen day in dia is kept.
            getBlocksReservationTypes();
        }
    }

    /**
     * The current gym is found in two steps: ginasioActual holds the name of another preference
     * key, and that key holds the id as text, so a stored value of 12 yields 12. An unset or
     * non-numeric value yields 0, which is then sent as fk_idGinasio.
     */
    private int gymId() {
        try {
            return Integer.parseInt(prefs.getString(prefs.getString("ginasioActual", ""), ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Copies six block fields into extras; optString and optInt put an empty string or 0 for a
     * missing key.
     */
    private void openBlockDetails(JSONObject block) {
        Intent intent = new Intent(getActivity(), VirtualGymGymReservationsBlockDetails.class);
        intent.putExtra("dataInicio", block.optString("dataInicio"));
        intent.putExtra("dataFim", block.optString("dataFim"));
        intent.putExtra("fk_idGinasio", block.optInt("fk_idGinasio"));
        intent.putExtra("maxLotation", block.optInt("maxLotation"));
        intent.putExtra("idTiposReserva", block.optInt("idTiposReserva"));
        intent.putExtra("descricao", block.optString("descricao"));
        // Started for result, so onActivityResult can reload the day when the details screen asks
        // for it.
        startActivityForResult(intent, ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as leaving with back, keeps the current list without a request.
        if (requestCode == ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE && resultCode == ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD) {
            getRoomBlocks();
        }
    }

    /** Posts jsonInput to the method; a body status outside 200–299 renews the token and replays requestCode. */
    private void post(String method, JSONObject jsonInput, final int requestCode, final ResponseHandler handler) {
        // The one dialog is shown per request; when the options reply chains into the blocks
        // request, it is dismissed and shown again.
        progressDialog.show();
        // The token is taken from preferences on each post, so a replay after renewal carries the
        // stored token.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), method, new StringEntity(jsonInput.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                // Replies that arrive after the fragment is detached are dropped, since getString
                // and the dialogs need an attached activity.
                if (getActivity() == null) return;
                try {
                    JSONObject jsonResponse = new JSONObject(new String(response, "UTF-8"));
                    if (AccessTokenUtilities.renewIfExpired(jsonResponse, getActivity(), VirtualGymGymReservationsFragment.this, progressDialog)) {
                        // Stored only once a renewal has started; onTokenChange reads it and
                        // clears it.
                        requestToReload = requestCode;
                        return;
                    }
                    handler.onResponse(jsonResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                if (getActivity() != null)
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Handlers may throw, so JSON and date errors reach the catch in post instead of being handled
     * in each handler.
     */
    interface ResponseHandler {
        void onResponse(JSONObject jsonResponse) throws Exception;
    }

    /** The gym's reservation options, kept in the three statics in the same order; then the blocks. */
    private void getBlocksReservationTypes() {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("fk_idGinasio", gymId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(ConstantsNew.GET_BLOCK_RESERVATION_TYPES, jsonInput, 1, new ResponseHandler() {
            public void onResponse(JSONObject jsonResponse) throws Exception {
                // The flag is read as text and then parsed, so both a numeric 1 and the string 1
                // count as success.
                if (Integer.parseInt(jsonResponse.getString("successGetBlocksReservationTypes")) != 1) {
                    // The title and message of a refusal come from the reply itself.
                    showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                    return;
                }
                JSONArray options = jsonResponse.getJSONArray("getBlocksReservationTypes");
                opcoesDuracaoListStatic.clear();
                durationsListStatic.clear();
                idOpcoesReservaListStatic.clear();
                for (int i = 0; i < options.length(); i++) {
                    JSONObject option = options.getJSONObject(i);
                    opcoesDuracaoListStatic.add(option.getString("descricao"));
                    durationsListStatic.add(option.getInt("duracao"));
                    idOpcoesReservaListStatic.add(option.getInt("idOpcoesReserva"));
                }
                // Only a full success reaches this chained load.
                getRoomBlocks();
            }
        });
    }

    /** The chosen day's blocks, one row each: times, room, and its reservation counts. */
    private void getRoomBlocks() {
        // The day label changes before the request, so it already shows the new day while the
        // request runs.
        textViewDia.setText(new SimpleDateFormat("EEEE, dd-MM-yyyy").format(dia.getTime()));
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("data", dateFormatDateDataBase.format(dia.getTime()));
            jsonInput.put("fk_idGinasio", gymId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        post(ConstantsNew.GET_BLOCKS_OF_TIME, jsonInput, 2, new ResponseHandler() {
            public void onResponse(JSONObject jsonResponse) throws Exception {
                if (Integer.parseInt(jsonResponse.getString("successGetRoomBlocks")) != 1) {
                    showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                    return;
                }
                // Replaced only when the flag is 1; a refusal leaves the previous blocks and list
                // in place.
                blocks = jsonResponse.getJSONArray("getRoomBlocks");
                SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ArrayList<String> rows = new ArrayList<>();
                for (int i = 0; i < blocks.length(); i++) {
                    JSONObject block = blocks.getJSONObject(i);
                    // Start and end times are shown as HH:mm, then the description and counts. A
                    // block from 09:00:00 to 10:30:00 with 2 reservations and 1 pre-reservation
                    // starts its row with 09:00 - 10:30 and ends with Reservas: 2   Pré-Reservas:
                    // 1.
                    rows.add(dateFormatHourDisplay.format(dateFormatDataBase.parse(block.getString("dataInicio"))) + " - "
                            + dateFormatHourDisplay.format(dateFormatDataBase.parse(block.getString("dataFim"))) + "  "
                            + block.getString("descricao") + "\nReservas: " + block.getInt("reservas")
                            + "   Pré-Reservas: " + block.getInt("preReservas"));
                }
                // A new adapter on every load replaces the previous day's rows.
                listBlocks.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
            }
        });
    }

    private void showAlertDialogMessage(String title, String message) {
        new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setPositiveButton("Ok", null)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * A result of 1 replays the pending request: code 1 reloads the options and then the blocks,
     * and code 2 reloads only the blocks. With no pending code nothing is sent. Any other result
     * logs out through the host activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) getBlocksReservationTypes();
                else if (requestToReload == 2) getRoomBlocks();
                requestToReload = null;
            }
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }
}
