/*
 * Shows the logged-in employee's message threads in a list, with menu actions to write a new
 * message, reload, or filter, and swipe buttons to archive or delete a thread. onCreateView reads
 * the employee number from shared preferences and calls getAllNotifications. That method parses
 * the server's JSON into Notification objects in notificacoes, and setAdapter then runs filter to
 * copy the visible subset into notificacoesFiltered. The adapter, row clicks and swipe buttons all
 * index notificacoesFiltered. When a response carries a status outside 200–299, the fragment
 * registers as a token observer, records in requestToReload which call to repeat, and asks
 * AccessTokenUtilities for a new token. onTokenChange then repeats that call or logs out.
 */
package com.syrevan.LifeStyle;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LayoutRes.SwipeController;
import com.syrevan.LayoutRes.SwipeControllerButtonHandler;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Fragment that also acts as a TokenObserver, so AccessTokenUtilities can call onTokenChange on
 * it after a token refresh started by one of its requests.
 */
public class VirtualGymListNotificationsActivity extends Fragment implements TokenObserver {

    /**
     * Bound in importarAssets from the inflated layout; setAdapter and setSwipeController both use
     * it, so it must be bound before the first fetch completes.
     */
    private RecyclerView listViewNotifications;

    /**
     * notificacoes holds every thread from the latest fetch; notificacoesFiltered holds only the
     * rows passing the current filter flags, and adapter positions refer to it.
     */
    private ArrayList<Notification> notificacoes, notificacoesFiltered;
    /**
     * Shared by all requests: each request replaces it with a new dialog, and its callbacks
     * dismiss whichever dialog is current. It is also handed to the token regeneration call.
     */
    private ProgressDialog progressDialog;

    /**
     * Employee number from the "numFuncionario" preference, or empty text if that key is missing;
     * it is sent as a parameter in list and delete requests.
     */
    private String numFuncLogado;

    /**
     * Thread whose details screen was last opened; onActivityResult deletes or archives this
     * thread according to the result code, then clears it.
     */
    private Notification openNotification;
    private CustomRecyclerViewAdapter adapter;
    private Subject mAccessTokenUtilities;

    /**
     * Pending call to repeat after a token refresh: 1 reloads the list, 2 repeats the delete for
     * itemToReload, null means nothing is pending.
     */
    private Integer requestToReload = null;
    private Notification itemToReload = null;

    /**
     * Default filter shows the three thread groups (conversations, groups, warnings) and hides
     * archived threads; when filtroArchives is true, filter ignores the other three flags.
     */
    private Boolean filtroConversations = true;
    private Boolean filtroGroups = true;
    private Boolean filtroWarnings = true;
    private Boolean filtroArchives = false;


    /**
     * Kept so setSwipeController can detach the previous helper before attaching a new one.
     */
    ItemTouchHelper itemTouchhelper;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.list_notifications, container, false);
        // Without this call Android does not call onCreateOptionsMenu for the fragment, and the
        // add, refresh and filter actions would not appear.
        setHasOptionsMenu(true);
        numFuncLogado = "";

        // The screen size constants rise from small to xlarge, so the >= LARGE test matches both
        // large and xlarge screens; those get landscape, all others portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ...
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // on a smaller screen device ...
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must run before getAllNotifications, because the success callback calls setAdapter,
        // which needs the RecyclerView.
        importarAssets(rootView);
        ((MainActivity) getActivity()).setActionBarTitle("Notificações");

        // Read before the fetch, because getAllNotifications puts it into the request parameters.
        numFuncLogado = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", "");
        getAllNotifications();

        return rootView;
    }

    /**
     * Looks up the views the fragment keeps; currently only the RecyclerView.
     */
    public void importarAssets(View view) {

        listViewNotifications = (RecyclerView) view.findViewById(R.id.listNotifications);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Supplies the add, refresh and filter items that onOptionsItemSelected handles.
        inflater.inflate(R.menu.notifications_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the click; any other id goes to the
        // superclass.
        int id = item.getItemId();
        // Handle item selection
        switch (id) {
            case R.id.notifications_add:
                startNewNotification();
                return true;
            case R.id.notifications_refresh:
                getAllNotifications();
                return true;
            case R.id.notifications_filter:
                showFilterDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds a dialog whose checkboxes start from the current filter flags. The flags change only
     * when Confirm is pressed, so Cancel leaves both the flags and the list unchanged.
     */
    private void showFilterDialog() {

        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        View mView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_checkbox_list_filter_notifications, null);
        mBuilder.setTitle(R.string.filter_notifications_title);
        final CheckBox checkboxConsersations = (CheckBox) mView.findViewById(R.id.checkboxConsersations);
        checkboxConsersations.setChecked(filtroConversations);
        final CheckBox checkboxGroups = (CheckBox) mView.findViewById(R.id.checkboxGroups);
        checkboxGroups.setChecked(filtroGroups);
        final CheckBox checkboxWarnings = (CheckBox) mView.findViewById(R.id.checkboxWarnings);
        checkboxWarnings.setChecked(filtroWarnings);
        final CheckBox checkboxArchives = (CheckBox) mView.findViewById(R.id.checkboxArchives);
        checkboxArchives.setChecked(filtroArchives);
        // The three type checkboxes are disabled while the archive box is checked, because filter
        // ignores the type flags when it shows archived threads.
        if (filtroArchives) {
            checkboxConsersations.setEnabled(false);
            checkboxGroups.setEnabled(false);
            checkboxWarnings.setEnabled(false);
        } else {
            checkboxConsersations.setEnabled(true);
            checkboxGroups.setEnabled(true);
            checkboxWarnings.setEnabled(true);
        }
        // Keeps the enabled state of the type boxes in step with the archive box while the dialog
        // is open.
        checkboxArchives.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    checkboxConsersations.setEnabled(false);
                    checkboxGroups.setEnabled(false);
                    checkboxWarnings.setEnabled(false);
                } else {
                    checkboxConsersations.setEnabled(true);
                    checkboxGroups.setEnabled(true);
                    checkboxWarnings.setEnabled(true);
                }
            }
        });
        mBuilder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // The type flags keep whatever state their boxes show, even while disabled; they
                // take effect again once archives are unchecked.
                filtroConversations = checkboxConsersations.isChecked();
                filtroGroups = checkboxGroups.isChecked();
                filtroWarnings = checkboxWarnings.isChecked();
                filtroArchives = checkboxArchives.isChecked();
                // Rebuilds notificacoesFiltered, and when the adapter exists it also rebuilds the
                // swipe buttons, so the archive icon switches to unarchive while archived threads
                // are shown.
                filter();

            }
        });
        mBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

    }

    /**
     * Loads every thread for numFuncLogado, replaces notificacoes, and rebuilds the visible list.
     * A token failure queues a repeat of this call through requestToReload = 1.
     */
    private void getAllNotifications() {

        progressDialog = ProgressDialog.show(getActivity(), "", "A carregar as suas notificações...");
        getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // A new list is made before the request is sent; the rows on screen keep showing
        // notificacoesFiltered until filter runs again on success.
        notificacoes = new ArrayList<>();
        RequestParams params = new RequestParams();
        params.put("numFuncionario", numFuncLogado);

        // RestClient.currentToken is static and is reloaded from preferences before each request,
        // so a token saved by a refresh is used by the next call. The fallback value is the
        // literal text "accessToken" when the key is absent.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllNotificationsOfEmployee", params,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        // Dismissed first, so that every return path below leaves no spinner on
                        // screen.
                        progressDialog.dismiss();

                        String stringResponse = "";

                        try {
                            // If decoding fails, stringResponse stays empty; parsing it then
                            // throws a JSONException, which the handlers below catch and log.
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // A "status" field outside 200–299 is treated as a token problem: for
                            // example, 401 starts a token refresh and returns, while 200, or no
                            // status field, falls through to parsing.
                            if (jsonResponse.has("status")) {
                                if ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299)) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
                                    requestToReload = 1;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // The response is parsed a second time; the thread array is read from
                            // the key named after the API method.
                            JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getAllNotificationsOfEmployee");

                            int naoLidas=0;
                            for (int i = 0; i < json_arrayData.length(); i++) {
                                JSONObject json_data = json_arrayData.getJSONObject(i);
                                // Android's org.json getString turns a JSON null into the text
                                // "null", which is why other methods test fields against "null"
                                // instead of null.
                                Notification newNotif = new Notification(
                                        json_data.getString("id_funcionarios_mensagens"),
                                        json_data.getString("data_registo"),
                                        json_data.getString("numFuncionarioRemetente"),
                                        json_data.getString("nicknameRemetente"),
                                        json_data.getString("numFuncionarioDestino"),
                                        json_data.getString("nicknameDestino"),
                                        json_data.getString("numSocioRemetente"),
                                        json_data.getString("nomeSocioRemetente"),
                                        json_data.getString("numSocioDestino"),
                                        json_data.getString("nomeSocioDestino"),
                                        json_data.getString("statusLeitura"),
                                        json_data.getString("fk_idFuncionarioMensagensAssunto"),
                                        json_data.getString("assunto"),
                                        json_data.getString("countMensagens"),
                                        json_data.getInt("type"));
                                // Only an "archived" value of exactly 1 marks the thread as
                                // archived; any other value keeps the constructor's 0.
                                if(json_data.getInt("archived")==1) newNotif.arquivada = 1;
                                notificacoes.add(newNotif);
                                if(json_data.getString("statusLeitura").equals("0")) naoLidas++;
                            }
                            // An empty result shows an information dialog but still calls
                            // setAdapter, so rows from an earlier fetch are cleared.
                            if (notificacoes.size() == 0) {
                                showAlertDialogMessage("Sem Notificações.", "Lamentamos mas, de momento, não possuiu quaisquer notificações.");
                            }
                            setAdapter();
                            // MainActivity can ask for a specific message to be opened by storing
                            // its id in messageToRead. A matching thread opens its details screen,
                            // and the field is cleared so later reloads do not reopen it.
                            String aux = ((MainActivity) getActivity()).messageToRead;
                            if(aux!=null) {
                                for (Notification e : notificacoes) {
                                    if (e.id_funcionarios_mensagens.equals(aux)) {
                                        startDetailsActivity(e);
                                        ((MainActivity) getActivity()).messageToRead = null;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                        // On a network failure the user is asked whether to retry; choosing "Sim"
                        // calls getAllNotifications again, which shows a new progress dialog.
                        progressDialog.dismiss();
                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle("Aviso");
                        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialogBuilder
                                .setMessage("Falhou a comunicação com o servidor.\n\nTentar novamente?")
                                .setCancelable(false)
                                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        getAllNotifications();
                                    }
                                }).setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Declining closes the dialog and leaves the previous list on
                                // screen.
                                dialog.cancel();
                            }
                        });
                        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "realodNot" preference works as a one-shot flag: if present when the fragment
        // resumes, the list is reloaded. The key is then removed with commit, which writes
        // synchronously, so the next resume does not reload unless the flag is set again.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        if (prefs.contains("realodNot")) {
            getAllNotifications();
        }
        prefs.edit().remove("realodNot").commit();
    }

    /**
     * Plain message dialog; its OK button does nothing beyond the default dismissal.
     */
    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void startNewNotification() {
        // Started with startActivity, not for a result, so its outcome never reaches
        // onActivityResult here.
        Intent myIntent = new Intent(getActivity(), VirtualGymChooseForWhoSendNotification.class);
        startActivity(myIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles results from the details screen opened by startDetailsActivity. Success reloads
        // the whole list, while the delete and archive codes act on openNotification.
        if (requestCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE) {
            if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_SUCCESS) {
                String mTitle = data.getStringExtra("result_selected_item_Notifications");

                data.putExtra("result_selected_item_Notifications", mTitle);
                getAllNotifications();
            }
            // The delete path here skips the confirmation dialog that deleteConversation shows for
            // swipes.
            if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_DELETE_NOTIFICATION) {
                if (openNotification != null) {
                    makeDeleteConversationRequest(openNotification);
                }
            }
            if (resultCode == ConstantsNew.SEND_NOTIFICATION_REQUEST_ARCHIVE_NOTIFICATION) {
                if (openNotification != null) {
                    makeArchiveConversationRequest(openNotification);
                }
            }
        }
        // Cleared for every request code and result, so a later result can never act on a thread
        // opened earlier.
        openNotification = null;
    }

    /**
     * Records the thread in openNotification and launches the details screen. The extras present
     * the conversation from the logged employee's side: numFuncionarioRemetente is the logged
     * employee and the "Destino" extras name the other party.
     */
    public void startDetailsActivity(Notification item) {

        openNotification = item;

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        Intent secondActivity = new Intent(getActivity().getApplicationContext(),
                VirtualGymNotificationDetails.class);
        secondActivity.putExtra("fk_idFuncionarioMensagens", item.id_funcionarios_mensagens);
        secondActivity.putExtra("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
        secondActivity.putExtra("assunto", item.assunto);
        secondActivity.putExtra("statusLeitura", item.statusLeitura);
        // Passed on so the details screen knows whether an archived thread was opened.
        secondActivity.putExtra("filtroArchives", filtroArchives);
        // se o emissor e o destinatario são funcionarios => mensagem de funcionario para funcionario
        if (!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")) {
            // se o funcionario logado é o emissor da msg
            if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                // The logged employee started this employee-to-employee thread, so the stored
                // roles are passed on as they are.
                secondActivity.putExtra("numFuncionarioDestino", item.numFuncionarioDestino);
                secondActivity.putExtra("nicknameDestino", item.nicknameDestino);
                secondActivity.putExtra("numFuncionarioRemetente", item.numFuncionarioRemetente);
            } else {
                // senao é o destinatario
                secondActivity.putExtra("numFuncionarioDestino", item.numFuncionarioRemetente);
                // The logged employee is the receiver, so sender and receiver are swapped. For
                // example, sender E2 and receiver E1 (logged) become destination E2 and sender E1,
                // and toRead is set to "SIM".
                secondActivity.putExtra("nicknameDestino", item.nicknameRemetente);
                secondActivity.putExtra("numFuncionarioRemetente", item.numFuncionarioDestino);
                secondActivity.putExtra("toRead", "SIM");
            }

        } else if (!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null")) {
            // mensagem de funcionario para socio, se o funcionario logado é o emissor da msg
            if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                // An employee-to-member thread gets member extras only when the logged employee
                // sent it; a thread sent to a member by another employee gets only the subject and
                // read-state extras.
                secondActivity.putExtra("numSocioDestino", item.numSocioDestino);
                secondActivity.putExtra("nomeSocioDestino", item.nomeSocioDestino);
                secondActivity.putExtra("numFuncionarioRemetente", numFuncLogado);
                secondActivity.putExtra("funcParaSocio", "paraSocio");
            }
            // se o socio é o emissor da msg e o funcionario é o destinatario
        } else if (!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null")) {
            // Member-to-employee thread: the member becomes the destination, the receiving
            // employee becomes the sender, and toRead marks the thread as one the employee
            // received.
            secondActivity.putExtra("numSocioDestino", item.numSocioRemetente);
            secondActivity.putExtra("nomeSocioDestino", item.nomeSocioRemetente);
            secondActivity.putExtra("numFuncionarioRemetente", item.numFuncionarioDestino);
            secondActivity.putExtra("funcParaSocio", "paraSocio");
            secondActivity.putExtra("toRead", "SIM");
        }
        // Started for a result, so onActivityResult gets the outcome under
        // SEND_NOTIFICATION_REQUEST_CODE.
        startActivityForResult(secondActivity, ConstantsNew.SEND_NOTIFICATION_REQUEST_CODE);
    }

    /**
     * Swipe delete path: the user must confirm with "Sim", and the dialog cannot be dismissed by
     * tapping outside it.
     */
    public void deleteConversation(final Notification item) {
        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Eliminar Conversa");
        alertDialogBuilder.setIcon(android.R.drawable.ic_delete);
        alertDialogBuilder
                .setMessage("Tem a certeza que pretende eliminar esta conversa?")
                .setCancelable(false)
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        makeDeleteConversationRequest(item);
                    }
                }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();
            }
        });
        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Deletes every message of the thread's subject for the logged employee. On success the item
     * is removed locally, so the list is not fetched again.
     */
    private void makeDeleteConversationRequest(final Notification item) {
        progressDialog = ProgressDialog.show(getActivity(), "", "A apagar conversa...");

        RequestParams params = new RequestParams();
        params.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
        // A thread without a subject has the text "null" here, and it is sent as subject id "0".
        if (item.fk_idFuncionarioMensagensAssunto.equals("null")) {
            params.put("fk_idFuncionarioMensagensAssunto", "0");
        } else {
            params.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
        }
        params.put("numFuncionario", numFuncLogado);

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get(
                "apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject",
                params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        progressDialog.dismiss();

                        String stringResponse = "";

                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            if (jsonResponse.has("status")) {
                                if ((jsonResponse.getInt("status") < 200) || (jsonResponse.getInt("status") > 299)) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsActivity.this);
                                    // Stores the item together with code 2 so that onTokenChange
                                    // can repeat this same delete after the token is refreshed.
                                    requestToReload = 2;
                                    itemToReload = item;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // The result field arrives as text and is parsed to an int: 0 means
                            // failure, and any other number is treated as success.
                            int res = Integer.parseInt(jsonResponse
                                    .getString("successDeleteAllNotificationOfClientOrEmployeeBySubject"));

                            if (res == 0) {
                                Toast toast = Toast.makeText(getActivity(),
                                        "Não foi possível apagar a conversa.\nPor favor tente novamente",
                                        Toast.LENGTH_LONG
                                );
                                toast.show();
                            } else {
                                // The item is removed from both lists so that a later filter call
                                // does not bring it back before the next fetch; the adapter is
                                // then told to redraw.
                                notificacoes.remove(item);
                                notificacoesFiltered.remove(item);
                                adapter.notifyDataSetChanged();

                                Toast toast = Toast.makeText(getActivity(),
                                        "Conversa apagada com sucesso",
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                        progressDialog.dismiss();

                        Toast toast = Toast.makeText(getActivity(),
                                "Não foi possível apagar a conversa.\nPor favor tente novamente",
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

    }

    /**
     * Swipe archive path; unlike delete, it sends the request without asking for confirmation.
     */
    public void archiveConversation(Notification item) {
        makeArchiveConversationRequest(item);
    }

    /**
     * Toggles the archive state of the thread's subject on the server. Example: a thread with
     * arquivada 1 sends archived 0 (unarchive), and one with 0 sends 1.
     */
    private void makeArchiveConversationRequest(final Notification item) {
        progressDialog = ProgressDialog.show(getActivity(), "", "A arquivar conversa...");
        final JSONObject jsonInput = new JSONObject();
        Integer arquivada = 0;
        // alterna o estado de arquivo da conversa
        if (item.arquivada == 1) {
            arquivada = 0;
        } else {
            arquivada = 1;
        }
        try {
            jsonInput.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
            jsonInput.put("archived", arquivada);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The JSON object is sent as a UTF-8 request body, not as query parameters.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // Copied into a final local so that the anonymous handler can read the new state.
        final Integer finalArquivada = arquivada;
        // A POST with a JSON body to the updateArchiveStatus method, with the base address given
        // explicitly in this call.
        RestClient.postJson(getContext(), "https://www.gymapp.example/app/",
                "apiPushNotifications.php?method=updateArchiveStatus",
                entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {

                        progressDialog.dismiss();
                        String stringResponse = "";

                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            int res = Integer.parseInt(jsonResponse.getString("successUpdateArchiveStatus"));
                            String message = "Não foi possível arquivar a conversa.\nPor favor tente novamente!";
                            // The server's own "message" text, when present, replaces the default
                            // error text; the toast is shown whether the update succeeded or not.
                            if (jsonResponse.has("message"))
                                message = jsonResponse.getString("message");
                            Toast toast = Toast.makeText(getActivity(),
                                    message,
                                    Toast.LENGTH_LONG);
                            toast.show();
                            // Only when the result is 1 does the item take its new state, and
                            // filter then runs. For example, unarchiving while viewing archives
                            // sets arquivada to 0, so filter drops the row from the visible list.
                            if (res == 1) {
                                item.arquivada = finalArquivada;
                                filter();
                            }
                        } catch (Exception e) {
                            Toast toast = Toast.makeText(getActivity(),
                                    "Não foi possível arquivar a conversa.\nPor favor tente novamente!",
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                        progressDialog.dismiss();
                        Toast toast = Toast.makeText(getActivity(),
                                "Não foi possível arquivar a conversa.\nPor favor tente novamente!",
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

    }

    /**
     * Runs filter before the new adapter exists. On the first load the adapter field is still
     * null, so filter only fills notificacoesFiltered; on later loads it also refreshes the
     * previous adapter before this one replaces it.
     */
    private void setAdapter() {
        filter();
        adapter = new CustomRecyclerViewAdapter();

        listViewNotifications.setAdapter(adapter);
        listViewNotifications.setLayoutManager(new LinearLayoutManager(getContext()));

        // Swipe buttons are attached after the adapter, so their positions match the new
        // notificacoesFiltered.
        setSwipeController();
    }

    /**
     * Reads notificacoesFiltered from the fragment directly instead of holding its own copy, so
     * any change to that list needs notifyDataSetChanged to show.
     */
    public class CustomRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Taken from the fragment when the adapter is created; onBindViewHolder uses it for
         * preferences and the row click handler.
         */
        Context context = getContext();

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_notification, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // position indexes the filtered list, not notificacoes.
            final Notification item = notificacoesFiltered.get(position);
            String assunto;
            // A subject id of "null" means the thread has no subject, and the fixed text "Sem
            // Assunto" is shown instead.
            if (item.fk_idFuncionarioMensagensAssunto.equals("null"))
                assunto = "Sem Assunto";
            else
                assunto = item.assunto;
            holder.itemTextViewAssunto.setText(assunto);

            // Server dates in "yyyy-MM-dd HH:mm:ss" form are reformatted with the day, the month
            // name in the default locale, the year and the time. If parsing fails, the date view
            // is not set for this bind.
            SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

            Date dataRegisto;
            try {
                dataRegisto = DATE_FORMAT.parse(item.data_registo);
                holder.itemTextViewData.setText(DATE_FORMAT2.format(dataRegisto));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // se o emissor e o destinatario são funcionarios => mensagem de funcionario para funcionario
            if (!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")) {
                // se o funcionario logado é o emissor da msg
                if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                    // Title rule, repeated for each sender case: the sender's label ("Eu" when the
                    // logged employee sent it, otherwise a nickname or member name) plus a count
                    // suffix only above one. For example, countMensagens "3" gives "Eu (3)", while
                    // "0" or "1" gives just "Eu".
                    if (item.countMensagens.equals("0") || item.countMensagens.equals("1")) {
                        holder.txtTitle.setText("Eu");
                    } else {
                        holder.txtTitle.setText("Eu (" + item.countMensagens + ")");
                    }

                } else {
                    // senao é o destinatario
                    if (item.countMensagens.equals("0") || item.countMensagens.equals("1")) {
                        holder.txtTitle.setText(item.nicknameRemetente);
                    } else {
                        holder.txtTitle.setText(item.nicknameRemetente + " (" + item.countMensagens + ")");
                    }

                }
            } else if (!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null")) {
                // mensagem de funcionario para socio, se o funcionario logado é o emissor da msg
                if (item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) {
                    if (item.countMensagens.equals("0") || item.countMensagens.equals("1")) {
                        holder.txtTitle.setText("Eu");
                    } else {
                        holder.txtTitle.setText("Eu (" + item.countMensagens + ")");
                    }
                } else {
                    // senao é outro funcionario
                    if (item.countMensagens.equals("0") || item.countMensagens.equals("1")) {
                        // An employee-to-member thread started by another employee is titled with
                        // that employee's nickname.
                        holder.txtTitle.setText(item.nicknameRemetente);
                    } else {
                        holder.txtTitle.setText(item.nicknameRemetente + " (" + item.countMensagens + ")");
                    }
                }
                // se o socio é o emissor da msg e o funcionario é o destinatario
            } else if (!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null")) {
                if (item.countMensagens.equals("0") || item.countMensagens.equals("1")) {
                    // A thread started by a member is titled with the member's name.
                    holder.txtTitle.setText(item.nomeSocioRemetente);
                } else {
                    holder.txtTitle.setText(item.nomeSocioRemetente + " (" + item.countMensagens + ")");
                }
            }

            // A row is highlighted only when the logged employee did not send it and statusLeitura
            // is "0": a light grey background at alpha 64/255 plus bold text.
            if (!(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))) && item.statusLeitura.equals("0")) {
                holder.vi.setBackgroundColor(Color.argb(64, 184, 184, 184));
                holder.txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
                holder.itemTextViewAssunto.setTypeface(Typeface.DEFAULT_BOLD);

            } else {
                // Both branches set the background and typeface explicitly, because recycled
                // holders would otherwise keep the previous row's styling.
                holder.vi.setBackgroundColor(Color.argb(0, 0, 0, 0));
                holder.txtTitle.setTypeface(Typeface.DEFAULT);
                holder.itemTextViewAssunto.setTypeface(Typeface.DEFAULT);

            }


            // The click finds this fragment again through MainActivity's fragment manager under
            // R.id.container. This needs the context to be a MainActivity and this fragment to be
            // the one in that container.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((VirtualGymListNotificationsActivity) (((MainActivity) context).getSupportFragmentManager().findFragmentById(R.id.container))).startDetailsActivity(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count follows the filtered list.
            return notificacoesFiltered.size();
        }

    }

    /**
     * Caches the row's views, found once when the holder is created, so binding does not look them
     * up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;
        RelativeLayout layout;
        ImageView imageExercise;
        TextView txtTitle;
        TextView itemTextViewAssunto;
        TextView itemTextViewData;

        public ViewHolder(View itemView) {
            super(itemView);

            this.vi = itemView;
            layout = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutExercises);
            imageExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
            txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
            itemTextViewAssunto = (TextView) vi.findViewById(R.id.itemTextViewAssunto);
            itemTextViewData = (TextView) vi.findViewById(R.id.itemTextViewData);
        }
    }

    /**
     * Rebuilds the swipe buttons. The old helper is detached first, so two helpers never handle
     * the same RecyclerView. filter calls this again because the archive icon depends on
     * filtroArchives.
     */
    public void setSwipeController() {

        if (itemTouchhelper != null)
            itemTouchhelper.attachToRecyclerView(null);

        Bitmap trashAux = BitmapFactory.decodeResource(getResources(), R.drawable.trash);
        // Both icons are scaled to 80x80 without filtering before they are handed to the buttons.
        Bitmap trash = Bitmap.createScaledBitmap(trashAux, 80, 80, false);
        Bitmap archiveAux;
        if (filtroArchives) {
            archiveAux = BitmapFactory.decodeResource(getResources(), R.drawable.unarchive);
        } else {
            archiveAux = BitmapFactory.decodeResource(getResources(), R.drawable.archive);
        }
        Bitmap archive = Bitmap.createScaledBitmap(archiveAux, 80, 80, false);
        // The type numbers 1 (delete) and 2 (archive) are what HiddenMenuButton.onButtonClick
        // dispatches on.
        HiddenMenuButton delete = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), trash, 1);
        HiddenMenuButton arquivar = new HiddenMenuButton(ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null), archive, 2);

        ArrayList<SwipeControllerButtonHandler> list = new ArrayList<>();
        // The archive button goes into the list before the delete button, and SwipeController
        // receives the buttons in this order.
        list.add(arquivar);
        list.add(delete);
        SwipeController controller = new SwipeController(list, (float) 150);
        itemTouchhelper = new ItemTouchHelper(controller);
        itemTouchhelper.attachToRecyclerView(listViewNotifications);
    }

    /**
     * Connects the shared swipe button to this fragment: the position from the swipe is looked up
     * in notificacoesFiltered, and the button's type picks the action.
     */
    class HiddenMenuButton extends com.syrevan.LayoutRes.HiddenMenuButton {

        public HiddenMenuButton(Integer color, Bitmap drawable, Integer type) {
            super(color, drawable, type);
        }

        @Override
        public void onButtonClick(final int position) {
            if (this.getType() == 1) {
                // Delete asks for confirmation first; archive sends its request at once.
                deleteConversation(notificacoesFiltered.get(position));
            } else if (this.getType() == 2) {
                archiveConversation(notificacoesFiltered.get(position));
            }
        }
    }

    /**
     * One thread as returned by the list request. Every field except arquivada and type holds the
     * JSON text as received, and absent values hold the text "null".
     */
    public class Notification {
        public String id_funcionarios_mensagens;
        public String data_registo;
        public String numFuncionarioRemetente;
        public String nicknameRemetente;
        public String numFuncionarioDestino;
        public String nicknameDestino;
        public String numSocioRemetente;
        public String nomeSocioRemetente;
        public String numSocioDestino;
        public String nomeSocioDestino;
        public String statusLeitura;
        public String fk_idFuncionarioMensagensAssunto;
        public String assunto;
        /**
         * Message count kept as text; the adapter compares it with "0" and "1" and appends it to
         * the title otherwise.
         */
        public String countMensagens;
        /**
         * arquivada is 0 or 1 and is toggled locally after a successful archive request. In
         * filter, type 1 counts as a conversation, types 2 and 3 as groups, and 4 as a warning.
         */
        public Integer arquivada;
        public Integer type;

        public Notification(String id_funcionarios_mensagens,
                            String data_registo,
                            String numFuncionarioRemetente,
                            String nicknameRemetente,
                            String numFuncionarioDestino,
                            String nicknameDestino,
                            String numSocioRemetente,
                            String nomeSocioRemetente,
                            String numSocioDestino,
                            String nomeSocioDestino,
                            String statusLeitura,
                            String fk_idFuncionarioMensagensAssunto,
                            String assunto,
                            String countMensagens,
                            Integer type) {
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.assunto = assunto;
            this.countMensagens = countMensagens;
            // Every new thread starts as not archived; getAllNotifications sets 1 afterwards from
            // the "archived" field.
            this.arquivada = 0;
            this.type = type;
        }
    }

    /**
     * Rebuilds notificacoesFiltered from notificacoes using the filter flags; notificacoes must
     * already exist, which getAllNotifications ensures. With filtroArchives true, all archived
     * threads are shown whatever their type. With it false, a non-archived thread is shown only
     * when its type's flag is set. Example: a non-archived type 3 thread is shown when
     * filtroGroups is true; an archived one is hidden whatever filtroGroups says.
     */
    public void filter() {
        // Later calls clear the list in place instead of making a new one.
        if (notificacoesFiltered == null)
            notificacoesFiltered = new ArrayList<>();
        else
            notificacoesFiltered.clear();
        for (Notification e : notificacoes) {
            if (e.arquivada == 1 && filtroArchives) {
                notificacoesFiltered.add(e);
            } else {
                // With the archive view off, a non-archived thread whose type is not 1, 2, 3 or 4
                // is never shown.
                if (e.arquivada == 0 && !filtroArchives) {
                    if (filtroConversations && e.type == 1) {
                        notificacoesFiltered.add(e);
                    } else if (filtroGroups && (e.type == 2 || e.type == 3)) {
                        notificacoesFiltered.add(e);
                    } else if (filtroWarnings && (e.type == 4)) {
                        notificacoesFiltered.add(e);
                    }
                }
            }
        }
        // Before the adapter exists, only the list is built; afterwards the swipe buttons are
        // rebuilt and the rows redrawn.
        if (adapter != null) {
            setSwipeController();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTokenChange(Integer res) {
        // res 1 means the token was refreshed: the recorded call is repeated once and
        // requestToReload is reset to null. Any other value logs the user out through
        // MainActivity.
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getAllNotifications();
                }
                if (requestToReload == 2) {
                    if (itemToReload != null)
                        makeDeleteConversationRequest(itemToReload);
                    // Cleared even when it was already null, so a later code-2 refresh cannot
                    // repeat the delete for an old item.
                    itemToReload = null;
                }
                requestToReload = null;
            }
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }
}
