/*
 * Loads and manages the reservations of one group class session for a staff user, and lets that
 * user add member, guest or pre-reservation bookings. onCreate reads the session details from the
 * intent extras, then getDetailsOfGroupClass fetches the reservation lists, turns each row into a
 * ClassReserveItem and builds a TabHost whose tags tag1 to tag4 map to adapter filter codes 1 to
 * 4. Search text reaches filter() either immediately or after a one-second debounce through
 * searchHandler. Each network reply is checked for a "status" field outside 200–299; in that case
 * the call is recorded in requestToReload with its arguments, the activity registers as a token
 * observer, and onTokenChange later replays the call or sends the user to the login screen. A
 * successful or failed add ends in showAlertDialogMessageReload, which restarts this activity so
 * the lists are fetched again.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.CustomListViewUserReserveAdapter;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.NotificationsUtilites;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymDetailsGroupClasses_ClassesSector extends AppCompatActivity implements TokenObserver {

    private TextView textViewDuration;
    private TextView textViewLocation;
    private TextView textViewLotacao;
    private TextView textViewDate;
    private ListView listReserves;
    private RelativeLayout relativeLayoutSearch;
    private EditText inputSearch;
    private Button buttonRefresh;
    /**
     * Session id sent with every request about this class and copied into each ClassReserveItem.
     */
    private String fk_idFuncionariosAtividadesGrupo;
    /**
     * Holds the items of every tab in one list; the adapter's filter code decides which rows show.
     * getDetailsOfGroupClass replaces it with a fresh list on each call.
     */
    private ArrayList<ClassReserveItem> reservasDaAula;
    /**
     * Created only when the server returns reservations, so it stays null after an empty or failed
     * load.
     */
    CustomListViewUserReserveAdapter adapter;
    private TabHost tabhost;
    private ProgressDialog progressDialog;
    /**
     * Server flag read in the non-empty branch. Together with preReserves it decides whether the
     * pre-reservation tab (tag1) is built: the tab is left out only when preReserves is 0 and this
     * flag is not 0.
     */
    private int modoPreReserva;
    /**
     * When 1, the live-reservations tab tag4 is added. The tab index arithmetic in
     * updateReservationsNumber and updateWaitList also depends on it.
     */
    private int modoOnlineReserva;
    /**
     * Counts shown in the tab labels. They are set during the load and then decremented by
     * updateReservationsNumber and updateWaitList.
     */
    private int preReserves;
    private int reserves;
    private int onlineReserves;
    private int waitList;
    /**
     * Display label of the date (the "dataLabel" extra), used in the add dialog. dia holds the
     * "data" extra, which is the value sent to the server.
     */
    private String data;
    private String professor;
    private String dia;
    private String dia2;
    /**
     * Start and end times, split out of the "horario" extra in onCreate and shown in the add
     * dialog.
     */
    private String inicio;
    private String fim;
    /**
     * Which request to replay after a token refresh: 1 reloads the details, 2 repeats
     * addReservation and 3 repeats the confirmation update. Null when no replay is pending.
     */
    private Integer requestToReload = null;
    /**
     * Arguments of a pending addReservation replay. Both must be non-null for onTokenChange to
     * repeat the call.
     */
    private String numSocioToReload = null;
    private Boolean guestToReload = null;
    /**
     * Item of a pending confirmation-status replay, cleared after it is resent.
     */
    private ClassReserveItem itemToReload;
    private Subject mAccessTokenUtilities;
    /**
     * Becomes true whenever the launching intent carries the "openReservationsTab" key. It makes
     * the load open the Reservas tab instead of tag1.
     */
    private Boolean openReservationsTab = false;
    /**
     * Tag of the tab the search applies to. The tab listener keeps it current, and the load sets
     * it to tag2 when tag1 is not built.
     */
    private String selectedTab = "tag1";
    /**
     * Set to true just before the code clears the search box. The next afterTextChanged then
     * filters at once instead of starting the debounce timer.
     */
    boolean statusSearchCanceled=false;
    /**
     * Created with the activity, so searchCallback runs on the UI thread and may touch the adapter
     * and views.
     */
    private Handler searchHandler = new Handler();
    /**
     * Posted by resetSearchTimer and removed by stopSearchTimer. It runs filter() once the typing
     * pause has passed.
     */
    private Runnable searchCallback = new Runnable(){
        public void run() {
            filter();
        }
    };

    /**
     * Order matters here: setContentView, then importarAssets, then the setText calls. The view
     * fields are null until importarAssets binds them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_group_class);
        // Masks the size bits of screenLayout. Large and xlarge screens are locked to landscape
        // and every other size to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ...
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        importarAssets();
        // Requires extras. The "horario" value must contain " - ", or the split on the fim line
        // has no index 1 and throws.
        Bundle b = getIntent().getExtras();

        fk_idFuncionariosAtividadesGrupo = b.getString("fk_idFuncionariosAtividadesGrupo");
        // For example, horario "09:00 - 10:00" and duracao "60" produce "09:00 - 10:00 | 60'".
        textViewDuration.setText(b.getString("horario") + " | "+b.getString("duracao")+"'"  );
        textViewLocation.setText(b.getString("local"));
        textViewLotacao.setText("LOTAÇÃO: " + b.getString("lotacao"));
        dia = b.getString("data");
        textViewDate.setText(b.getString("dataLabel"));
        professor = b.getString("professor");
        data = b.getString("dataLabel");
        dia2 = b.getString("dia");
        // With horario "09:00 - 10:00", inicio becomes "09:00" and fim becomes "10:00".
        inicio = b.getString("horario").split(" - ")[0];
        fim = b.getString("horario").split(" - ")[1];
        // Only the presence of the key counts, not its value. showAlertDialogMessageReload adds it
        // before restarting the activity.
        if(b.containsKey("openReservationsTab"))
        {
            openReservationsTab = true;
        }
        // The load is asynchronous, so tabhost stays null until the reply is handled. Code that
        // reads the current tab before then would find no TabHost.
        getDetailsOfGroupClass();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Gestão de Reservas");
    }

    /**
     * Runs again on every invalidateOptionsMenu call, including tab changes. The guest item is
     * hidden on tag1 and shown on tag2; tag3, tag4, or a null tabhost before the load, keep the
     * visibility set in the menu resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);
        if(tabhost!=null)
        {
            if(tabhost.getCurrentTabTag().equals("tag1"))
            {
                menu.findItem(R.id.itemAddGuest).setVisible(false);
            }
            else if(tabhost.getCurrentTabTag().equals("tag2"))
            {
                menu.findItem(R.id.itemAddGuest).setVisible(true);
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NotificationsUtilites.onCallPermissionResult(this, grantResults);
    }

    /**
     * Home closes the screen. The two add items open the same dialog, in guest mode or member
     * mode. The search item only toggles the search bar and then falls through to the superclass
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if(id == R.id.itemAddGuest) {
            showAddReservationsDialog(true);
            return true;
        }
        else if(id == R.id.itemAdd) {
            showAddReservationsDialog(false);
            return true;
        }
        else if(id == R.id.action_search)
        {
            // Toggles the search bar.
            if(relativeLayoutSearch.getVisibility()==View.VISIBLE)
            {
                relativeLayoutSearch.setVisibility(View.GONE);

            }else{
                relativeLayoutSearch.setVisibility(View.VISIBLE);
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the session id, the class date and the staff number kept in preferences, then handles
     * the JSON reply on the UI thread. The reply either triggers a token refresh (requestToReload
     * 1), builds the empty-state tabs, or fills reservasDaAula and builds the full tab set. Any
     * exception while parsing falls back to the empty-state tabs, and a transport failure offers a
     * retry.
     */
    private void getDetailsOfGroupClass() {
        progressDialog = ProgressDialog.show(this, "", "A carregar detalhes...");
        RequestParams params = new RequestParams();
        reservasDaAula = new ArrayList<>();
        params.put("id_funcionariosAtividadesGrupo",fk_idFuncionariosAtividadesGrupo);
        params.put("dataAula", dia);
        params.put("numFuncionario",  getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("numFuncionario",""));
        // RestClient.currentToken is shared and set right before each request, so the call carries
        // the token most recently saved in preferences.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");


        RestClient.get("apiGroupClassesCalendar.php?method=getWeeklyGroupClassReservations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // If decoding fails, the string stays empty, the JSON parse below throws, and the
                // outer catch handles it.
                String stringResponse="";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Only a reply that has a "status" field outside 200–299 is treated as a token
                    // problem. A parse error here is printed, and the code goes on to read the
                    // normal payload.
                    if(jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(stringResponse);
                    // The success flag arrives as a string and is parsed as an int. A value of 0
                    // means no bookings: this branch builds tag1 (only when modoPreReserva is 0)
                    // and a Reservas(0) tab. No adapter is created.
                    if(Integer.parseInt(json.getString("successGetWeeklyGroupClassReservations")) == 0)
                    {

                        progressDialog.dismiss();
                        Toast.makeText(com.syrevan.LifeStyle.VirtualGymDetailsGroupClasses_ClassesSector.this,"Aula sem qualquer tipo de reserva efectuada",Toast.LENGTH_LONG).show();



                        // A TabHost found by id, rather than one owned by a TabActivity, needs
                        // setup() before any addTab call.
                        tabhost = (TabHost) findViewById(R.id.tabHost2);
                        tabhost.setup();

                        /** Default tab */
                        if(modoPreReserva==0) {
                            TabHost.TabSpec ts = tabhost.newTabSpec("tag1");
                            ts.setContent(R.id.tab1);
                            ts.setIndicator("Pré-Reservas(0)");
                            tabhost.addTab(ts);
                        }

                        TabHost.TabSpec ts = tabhost.newTabSpec("tag2");
                        ts.setContent(R.id.tab2);
                        ts.setIndicator("Reservas"+"("+0+")");
                        tabhost.addTab(ts);

                        // In the empty state the listener only refreshes the menu, because there
                        // is no adapter to filter.
                        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                            @Override
                            public void onTabChanged(String tabId) {
                                invalidateOptionsMenu();
                            }
                        });

                        invalidateOptionsMenu();

                    }else{
                        // Counters are zeroed because a token replay can run this load again in
                        // the same activity instance.
                        preReserves=0;
                        reserves=0;
                        onlineReserves=0;
                        waitList=0;
                        modoPreReserva = new JSONObject(stringResponse).getInt("modoPreReserva");
                        JSONArray getGroupClassWaitingList = new JSONObject(stringResponse).getJSONArray("getGroupClassWaitingList");
                        // Every wait-list row becomes a "lista-espera" item. The row id fills both
                        // the reservation and the pre-reservation id fields.
                        for(int i=0; i<getGroupClassWaitingList.length(); i++) {
                            JSONObject row = getGroupClassWaitingList.getJSONObject(i);
                            ClassReserveItem cri = new ClassReserveItem(row.getString("data_registo"), row.getString("fk_numSocio"), row.getString("nome"), row.getString("id"), "lista-espera",row.getString("dataBloqueioPreReservasMobile"),row.getString("id"),fk_idFuncionariosAtividadesGrupo,dia);



                            // confirmadPorProf is optional in the reply and stays 0, the
                            // constructor default, when it is absent.
                            if (row.has("confirmadPorProf")){
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }
                            // These keys are read with getString, so a row without them throws and
                            // the whole load ends in the fallback catch.
                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");


                            waitList++;
                            reservasDaAula.add(cri);
                        }

                        modoOnlineReserva = new JSONObject(stringResponse).getInt("showOnlineReservationsButton");
                        JSONArray getGroupClassReservations = new JSONObject(stringResponse).getJSONArray("getGroupClassReservations");
                        for(int i=0; i<getGroupClassReservations.length(); i++) {
                            JSONObject row = getGroupClassReservations.getJSONObject(i);
                            // A modoReserva of "2" counts as a live reservation and "1" as a
                            // regular one. Any other value leaves type empty and counts nothing,
                            // but the item is still added to the list.
                            String type="";
                            if(row.getString("modoReserva").equals("2")) {
                                onlineReserves++;
                                type = "reservas-live";
                            }else if(row.getString("modoReserva").equals("1")){
                                reserves++;
                                type = "reservas";
                            }


                            ClassReserveItem cri = new ClassReserveItem(row.getString("data_registo"),
                                                                        row.getString("fk_numSocio"),
                                                                        row.getString("nome"),
                                                                        row.getString("id"),
                                                                        type,
                                                                        row.getString("dataBloqueioPreReservasMobile"),
                                                                        row.getString("id"),
                                                                        fk_idFuncionariosAtividadesGrupo,
                                                                        dia);


                            if (row.has("confirmadPorProf")) {
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }


                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");


                            reservasDaAula.add(cri);
                        }

                        // Pre-reservation rows are counted after the other lists. The tab decision
                        // below therefore sees the final preReserves.
                        JSONArray getGroupClassPreReservations = new JSONObject(stringResponse).getJSONArray("getGroupClassPreReservations");
                        for(int i=0; i<getGroupClassPreReservations.length(); i++) {
                            JSONObject row = getGroupClassPreReservations.getJSONObject(i);
                            ClassReserveItem cri = new ClassReserveItem(row.getString("data_registo"), row.getString("fk_numSocio"), row.getString("nome"), row.getString("id"), "pre-reservas",row.getString("dataBloqueioPreReservasMobile"),row.getString("id"),fk_idFuncionariosAtividadesGrupo,dia);
                            if (row.has("confirmadPorProf")){
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }
                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");
                            preReserves++;
                            reservasDaAula.add(cri);
                        }
                        // The dialog is dismissed only after all three arrays are parsed. An
                        // exception before this point is handled by the catch, which also
                        // dismisses it.
                        progressDialog.dismiss();

                        tabhost = (TabHost) findViewById(R.id.tabHost2);
                        tabhost.setup();

                        /** Default tab */
                        if(preReserves==0 && modoPreReserva!=0)
                        {

                            selectedTab = "tag2";
                        }
                        else {
                            TabHost.TabSpec ts = tabhost.newTabSpec("tag1");
                            ts.setContent(R.id.tab1);
                            ts.setIndicator("Pré-Reservas(" + preReserves + ")");
                            tabhost.addTab(ts);
                        }

                        TabHost.TabSpec ts = tabhost.newTabSpec("tag2");
                        ts.setContent(R.id.tab2);
                        ts.setIndicator("Reservas"+"("+reserves+")");
                        tabhost.addTab(ts);

                        // tag2, tag3 and tag4 share the tab2 content view. The adapter filter
                        // alone decides which rows appear under each of them.
                        ts = tabhost.newTabSpec("tag3");
                        ts.setContent(R.id.tab2);
                        ts.setIndicator("Lista de Espera("+waitList+")");
                        tabhost.addTab(ts);

                        if(modoOnlineReserva == 1){
                            ts = tabhost.newTabSpec("tag4");
                            ts.setContent(R.id.tab2);
                            ts.setIndicator("Reservas Live("+onlineReserves+")");
                            tabhost.addTab(ts);
                        }

                        // The adapter is built after all three arrays are added, so each filter
                        // code works over the complete list.
                        adapter = new CustomListViewUserReserveAdapter(VirtualGymDetailsGroupClasses_ClassesSector.this,reservasDaAula);
                        listReserves.setAdapter(adapter);
                        // Replaces the empty-state listener. Each tab change maps the tag to its
                        // filter code, records selectedTab, and clears the search with the bypass
                        // flag set, so the new tab is filtered at once with empty text.
                        tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                            @Override
                            public void onTabChanged(String tabId) {
                                if(tabId.equals("tag1")) {
                                    adapter.filter(1);
                                    selectedTab = "tag1";
                                }
                                else if(tabId.equals("tag2")) {
                                    adapter.filter(2);
                                    selectedTab = "tag2";

                                }
                                else if(tabId.equals("tag3")) {
                                    adapter.filter(3);
                                    selectedTab = "tag3";

                                }
                                else if(tabId.equals("tag4")) {
                                    adapter.filter(4);
                                    selectedTab = "tag4";

                                }
                                statusSearchCanceled = true;
                                inputSearch.setText("");
                                hideKeyboard();
                                invalidateOptionsMenu();
                            }
                        });
                                // Wires the search box only after a successful load, because
                                // filter() needs the adapter.
                                setSearch();
                        // Selecting the tab that is already current does not trigger onTabChanged,
                        // so the adapter is also filtered directly here.
                        if(preReserves==0 && modoPreReserva!=0) {
                            tabhost.setCurrentTabByTag("tag2");
                            adapter.filter(2);



                        }
                        else{
                            // After a restart launched with the reload flag, the Reservas tab
                            // opens instead of tag1.
                            if(openReservationsTab)
                            {
                                tabhost.setCurrentTabByTag("tag2");
                                adapter.filter(2);
                            }else{
                                tabhost.setCurrentTabByTag("tag1");
                                adapter.filter(1);
                            }
                        }
                        invalidateOptionsMenu();
                    }
                }catch(Exception e)
                {
                    // Reached on any exception in the success path, such as a missing key or a
                    // non-numeric flag. It builds the same two-tab empty state as a reply with no
                    // bookings and dismisses the dialog.
                    tabhost = (TabHost) findViewById(R.id.tabHost2);
                    tabhost.setup();

                    /** Default tab */
                    if (modoPreReserva == 0) {
                        TabHost.TabSpec ts = tabhost.newTabSpec("tag1");
                        ts.setContent(R.id.tab1);
                        ts.setIndicator("Pré-Reservas(0)");
                        tabhost.addTab(ts);
                    }
                    TabHost.TabSpec ts = tabhost.newTabSpec("tag2");
                    ts.setContent(R.id.tab2);
                    ts.setIndicator("Reservas" + "(" + 0 + ")");
                    tabhost.addTab(ts);

                    tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                        @Override
                        public void onTabChanged(String tabId) {
                            invalidateOptionsMenu();
                        }
                    });
                    invalidateOptionsMenu();
                    progressDialog.dismiss();
                    e.printStackTrace();}
            }

            // Transport-level failure. The non-cancelable dialog either repeats the whole load or
            // closes the screen.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(com.syrevan.LifeStyle.VirtualGymDetailsGroupClasses_ClassesSector.this);
                alertDialogBuilder.setTitle("Aviso");
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage("Falhou a comunicação com o servidor.\n\nTentar novamente?")
                        .setCancelable(false)
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                getDetailsOfGroupClass();
                            }
                        })
                        .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                finish();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }
    /**
     * Called once per successful load, after the adapter exists.
     */
    private void setSearch(){

        // Clearing the box with the bypass flag set re-filters at once with empty text and hides
        // the keyboard.
        buttonRefresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();

            }
        });


        inputSearch.addTextChangedListener(new TextWatcher(){
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // A programmatic clear filters right away and cancels any pending run; typed text
            // restarts the debounce. The flag is reset after every change, so only the one change
            // that follows the set bypasses the timer.
            @Override
            public void afterTextChanged(Editable s) {
                if(statusSearchCanceled){
                    filter();
                    stopSearchTimer();
                }
                else
                    resetSearchTimer();
                statusSearchCanceled = false;
            }
        });
    }
    /**
     * Example: typing "ana" quickly reposts the callback on each key, so filter runs once, 1000 ms
     * after the last "a".
     */
    public void resetSearchTimer(){
        // Debounce: run the search one second after the last keystroke
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopSearchTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * getCurrentFocus() can return null when no view has focus. The resulting exception is caught
     * and only printed.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Passes the current box text with the filter code of selectedTab. Only tag1 and tag2 apply
     * text; for other tags the call does nothing.
     */
    private void filter(){
        if(selectedTab.equals("tag1")) {
            adapter.filter(1,inputSearch.getText().toString());
        }
        else if(selectedTab.equals("tag2")) {
            adapter.filter(2,inputSearch.getText().toString());
        }
    }
    /**
     * Binds the view fields. It must run after setContentView and before any field is used.
     */
    public void importarAssets()
    {
        textViewDuration = (TextView) findViewById(R.id.textViewDuration);
        textViewLocation = (TextView) findViewById(R.id.textViewLocation);
        textViewLotacao = (TextView) findViewById(R.id.textViewLotacao);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        listReserves = (ListView)findViewById(R.id.listReserves);
        relativeLayoutSearch = (RelativeLayout)findViewById(R.id.relativeLayoutSearch);
        inputSearch =(EditText) findViewById(R.id.inputSearch);
        buttonRefresh = (Button)findViewById(R.id.buttonRefresh);

    }

    /**
     * For request code 1 with RESULT_OK, this screen returns RESULT_OK to its own caller and
     * closes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {

            if(resultCode == RESULT_OK){
                Intent returnIntent = new Intent();
                setResult(RESULT_OK,returnIntent);
                finish();
            }
        }
    }
    /**
     * Shows the booking form with the class details. The dialog title follows the current tab
     * (tag1 for a pre-reservation, tag2 for a reservation), and guest mode hides the member-number
     * field. Needs tabhost to be set up, so it depends on the load having run.
     */
    public void showAddReservationsDialog(Boolean guest)
    {
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        View mView = LayoutInflater.from(this).inflate(R.layout.add_reservation_dialog,null);
        if(tabhost.getCurrentTabTag().equals("tag1")) {
            mBuilder.setTitle(getString(R.string.add_reservation_menu_title_2));
        }else if(tabhost.getCurrentTabTag().equals("tag2")){
            mBuilder.setTitle(getString(R.string.add_reservation_menu_title));
        }


        TextView resp =  (TextView) mView.findViewById(R.id.textViewResponsavel);
        // Shows only the text before the first " - " in the professor extra, so "A - B" becomes
        // "A".
        resp.setText("Responsavel: "+professor.split(" - ")[0]);
        TextView dataLabel = (TextView) mView.findViewById(R.id.textViewData);
        dataLabel.setText("Data: "+data);
        TextView inic = (TextView) mView.findViewById(R.id.textViewInicio);
        inic.setText("Inicio: "+inicio);
        TextView end = (TextView) mView.findViewById(R.id.textViewFim);
        end.setText("Fim: "+fim);
        TextView numSocio = (TextView) mView.findViewById(R.id.textViewNumSocio);
        numSocio.setText("Nº Sócio");

        final LinearLayout linearLayoutNumSocio = (LinearLayout)mView.findViewById(R.id.linearLayoutNumSocio);
        final EditText editTextNumSocio = (EditText)mView.findViewById(R.id.editTextNumSocio);
        if(guest){
            linearLayoutNumSocio.setVisibility(View.GONE);
        }else{
            linearLayoutNumSocio.setVisibility(View.VISIBLE);
        }

        mBuilder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Guest mode sends the fixed value shown here instead of a typed member
                    // number.
                    if(guest){
                        addReservation("1000000",guest);
                    }else {
                        addReservation(editTextNumSocio.getText().toString(), guest);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mBuilder.setView(mView);
        android.support.v7.app.AlertDialog dialog = mBuilder.create();
        dialog.show();

    }
    /**
     * Chooses the endpoint and reply keys, posts a JSON body and reports the outcome through
     * showAlertDialogMessageReload. If the reply asks for a token refresh, it records numSocio and
     * guest so onTokenChange can call it again with the same arguments.
     */
    public void addReservation(final String numSocio, final Boolean guest) throws JSONException {
        progressDialog = ProgressDialog.show(this, "", "A reservar...");

        String url = "";
        String success = "successAddReservationOfClientToActivityGroupClasses";
        String message = "messageAddReservationOfClientToActivityGroupClasses";
        String defaultMessage = "A sua reserva foi adicionada com sucesso";
        String title = "Reservar Aulas";

        // Guests always use the guest endpoint, whatever the tab. Otherwise tag1 adds a
        // pre-reservation and the other tabs a reservation. The pre-reservation reply uses different success
        // and message keys, so those keys are switched along with the URL.
        if(guest){
            url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
        }else if(tabhost.getCurrentTabTag().equals("tag1")) {
            url = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
            success = "successAddPreReservationOfClientToActivityGroupClasses";
            message = "message";
            defaultMessage = "A pré-reserva foi adicionada com sucesso";
            title = "Pré-reservar Aulas";
        }else{
            url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";
        }

        // Final copies let the anonymous response handler capture values that were reassigned
        // above.
        final String finalSuccess = success;
        final String finalTitle = title;
        final String finalDefaultMessage = defaultMessage;
        final String finalMessage = message;
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
        JSONObject jsonInput = new JSONObject();
        // The pattern keeps only the date and the hour. A send at 14:37 reports hour 14 and drops
        // the minutes.
        SimpleDateFormat DATE_FORMAT_AUX2 =
                new SimpleDateFormat("yyyy-MM-dd HH");
        // The same number is sent under both keys.
        jsonInput.put("numSocio", numSocio);
        jsonInput.put("fk_numSocio", numSocio);
        jsonInput.put("data_atividade", dia);
        jsonInput.put("clientDateTime", DATE_FORMAT_AUX2.format(Calendar.getInstance().getTime()));
        jsonInput.put("idFuncionariosAtividadesGrupo",fk_idFuncionariosAtividadesGrupo);
        jsonInput.put("gymName",  prefs.getString("ginasioActual", ""));
        jsonInput.put("desktop", 1);
        jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        // Loads the latest stored token into the shared RestClient field before posting.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(),"https://services.example/api/",url,entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // Dismissed before the token check, so the refresh flow receives a progress dialog
                // that is already closed.
                progressDialog.dismiss();
                String stringResponse="";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                            // Stores the request type and its arguments for onTokenChange, which
                            // nulls both argument fields after the replay.
                            requestToReload = 2;
                            numSocioToReload = numSocio;
                            guestToReload = guest;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A success value of 1 shows the default text. Any other value shows the
                    // server's text under the key chosen for this endpoint. A missing key or a bad
                    // number shows the generic failure. The reload flag is true only when tag2 is
                    // current, so the restarted screen reopens Reservas.
                    if(Integer.parseInt(jsonResponse.getString(finalSuccess)) == 1)
                    {

                        showAlertDialogMessageReload(finalTitle,finalDefaultMessage,tabhost.getCurrentTabTag().equals("tag2"));


                    }else{
                        showAlertDialogMessageReload(finalTitle,jsonResponse.getString(finalMessage),tabhost.getCurrentTabTag().equals("tag2"));

                    }
                }catch(Exception e)
                {
                    // Also covers an empty body left by a decoding failure, because the JSON parse
                    // then throws.
                    showAlertDialogMessageReload(getString(R.string.no_comunication),getString(R.string.no_comunication_message),tabhost.getCurrentTabTag().equals("tag2"));

                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessageReload(getString(R.string.no_comunication),getString(R.string.no_comunication_message),tabhost.getCurrentTabTag().equals("tag2"));
            }
        });
    }


    /**
     * Every outcome of an add ends here. Pressing Ok finishes the activity and restarts it with
     * its own intent, so onCreate runs the full load again.
     */
    private void showAlertDialogMessageReload(String title, String message, final Boolean reload)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(com.syrevan.LifeStyle.VirtualGymDetailsGroupClasses_ClassesSector.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id){
                Intent intent = getIntent();
                finish();
                // The extra is added to the reused intent. Once set, it stays for later restarts
                // from this screen, and each of those opens Reservas.
                if(reload) {
                    intent.putExtra("openReservationsTab", 1);
                }
                startActivity(intent);
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }


    /**
     * Decrements the local counter and rewrites a tab label in place. The label's position is
     * worked out from which tabs were built: tag1 is omitted when preReserves was 0 at load time and
     * modoPreReserva is not 0 (the tab count tells, as removals change preReserves), so Reservas
     * sits at index 0 in that case and at index 1 otherwise.
     * Live reservations use the last tab, and pre-reservations always use index 0.
     */
    public void updateReservationsNumber(Boolean reserve, Boolean online){
        // Example with modoOnlineReserva 1: without tag1 there are 3 tabs, so Reservas is at index
        // 0; with tag1 there are 4, so it is at index 1.
        int tab = 0;
        if(tabhost.getTabWidget().getTabCount() == (modoOnlineReserva == 1 ? 3 : 2)) {
            tab = 0;
        }
        else {
            tab = 1;
        }
        // The live tab, when it exists, is always added last, so the last index addresses it.
        int lastTab = tabhost.getTabWidget().getTabCount()-1;
        if(reserve){
            if(!online) {
                reserves--;
                TextView label = (TextView) tabhost.getTabWidget().getChildAt(tab).findViewById(android.R.id.title);
                label.setText("Reservas(" + reserves + ")");
            }else{
                onlineReserves--;
                TextView label = (TextView) tabhost.getTabWidget().getChildAt(lastTab).findViewById(android.R.id.title);
                label.setText("Reservas Live(" + onlineReserves  + ")");
            }
        }else{
            preReserves--;
            // Pre-reservation updates always rewrite index 0, which holds tag1 whenever tag1 was
            // built.
            TextView label = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
            label.setText("Pré-reservas(" + preReserves + ")");
        }
    }
    /**
     * Decrements the wait-list count and relabels its tab. The tab sits right after Reservas: at
     * index 1 when tag1 is absent and at index 2 when tag1 is present. Example without the live
     * tab: 2 tabs gives index 1 and 3 tabs gives index 2.
     */
    public void updateWaitList(){
        int tab = 0;
        if(tabhost.getTabWidget().getTabCount() == (modoOnlineReserva == 1 ? 3 : 2)) {
            tab = 1;
        }
        else {
            tab = 2;
        }
            waitList--;
            TextView label = (TextView) tabhost.getTabWidget().getChildAt(tab).findViewById(android.R.id.title);
            label.setText("Lista de Espera(" + waitList + ")");
    }
    /**
     * Sends the item's current confirmadPorProf as the new state, so the item must already hold
     * the requested value. On any failure the value is flipped back and the list redrawn, which
     * returns the row to its previous state.
     */
    public void updateConfirmationStatusOfReserv(final ClassReserveItem item){

        JSONObject jsonInput = new JSONObject();
        try {
            // A JSON error while building the body is only printed, and the request still goes out
            // with whatever keys were added.
            jsonInput.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupo);
            jsonInput.put("confirmadPorProf", item.confirmadPorProf);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",
                Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), "https://services.example/api/", "apiGroupClasses.php?method=updateConfirmationStatusOfReserv", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse="";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")) {

                        // A token problem stores the item for replay and keeps the changed state
                        // on screen until the replay finishes.
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymDetailsGroupClasses_ClassesSector.this);
                            requestToReload = 3;
                            itemToReload = item;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successUpdateConfirmationStatusOfReserv"));

                    // Any value other than 1 counts as a refusal. The server "message" is shown
                    // when present, otherwise the fixed text.
                    if (res != 1) {
                        if (item.confirmadPorProf == 1)
                            item.confirmadPorProf = 0;
                        else
                            item.confirmadPorProf = 1;

                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, jsonResponse.optString("message", "Lamentamos, mas não foi possivel realizar a operação."), Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    if (item.confirmadPorProf == 1)
                        item.confirmadPorProf = 0;
                    else
                        item.confirmadPorProf = 1;

                    Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, "Lamentamos, mas não foi possivel realizar a operação.", Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (item.confirmadPorProf == 1)
                    item.confirmadPorProf = 0;
                else
                    item.confirmadPorProf = 1;
                Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, "Lamentamos, mas não foi possivel realizar a operação.", Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Callback from the token refresh. A result of 1 replays the recorded request and then clears
     * requestToReload. Any other result drops the cached training-plan singleton, removes the
     * saved password and opens the login screen with FLAG_ACTIVITY_CLEAR_TOP before finishing.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getDetailsOfGroupClass();
                }
                if (requestToReload == 2){
                    // Skips the replay if either argument is missing, but still clears both.
                    if (numSocioToReload != null && guestToReload != null) {
                        try {
                            addReservation(numSocioToReload,guestToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    numSocioToReload = null;
                    guestToReload = null;
                }
                if(requestToReload == 3){
                    if(itemToReload != null){
                        updateConfirmationStatusOfReserv(itemToReload);
                        itemToReload = null;
                    }

                }
            }
            requestToReload = null;
        }else{
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            prefs.edit().remove("password").commit();
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    /**
     * One row of any list on this screen. typereturn holds "lista-espera", "reservas",
     * "reservas-live", "pre-reservas", or an empty string for an unknown modoReserva value. The
     * loads pass the same row id to both id fields.
     */
    public class ClassReserveItem {
        public String data_registo;
        public String numSocio;
        public String nome;
        public String fk_idReservasAtividadeGrupo;
        public String typereturn;
        public String fk_idPreReservasAtividadeGrupo;
        public String fk_idFuncionariosAtividadesGrupo;
        public String dia;
        public String hasApp;
        public String email;
        public String numeroTelemovel;

        public String dataBloqueioPreReservasMobile;
        public ClassReserveItem(String data_registo, String numSocio, String nome, String fk_idReservasAtividadeGrupo, String typereturn, String dataBloqueioPreReservasMobile,String fk_idPreReservasAtividadeGrupo,String fk_idFuncionariosAtividadesGrupo,String dia) {
            this.data_registo = data_registo;
            this.numSocio = numSocio;
            this.nome = nome;
            this.fk_idReservasAtividadeGrupo = fk_idReservasAtividadeGrupo;
            this.typereturn = typereturn;
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
            this.fk_idPreReservasAtividadeGrupo = fk_idPreReservasAtividadeGrupo;
            this.fk_idFuncionariosAtividadesGrupo = fk_idFuncionariosAtividadesGrupo;
            this.dia = dia;
            this.confirmadPorProf = 0;
        }
        /**
         * 0 by default from the constructor. The load sets it from the reply, and
         * updateConfirmationStatusOfReserv sends it and flips it back on failure.
         */
        public int confirmadPorProf;

        /**
         * Replaces the lock value that was given at construction.
         */
        public void setDataBloqueioPreReservasMobile(String dataBloqueioPreReservasMobile)
        {
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
        }
    }
}
