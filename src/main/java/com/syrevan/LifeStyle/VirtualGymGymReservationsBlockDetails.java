/*
 * Shows the members booked into one time block of a gym room, split into a pre-reservation tab and
 * a reservation tab. Staff can add, delete, confirm attendance, block and unblock members from
 * here. onCreate reads the block from the intent extras and calls getRoomBlockDetails, which fills
 * listPreReservations, listReservations and listStartDates; setTabhostAndAdapter then builds two
 * CustomAdapter copies of those lists. A response whose status falls outside 200..299 stores a
 * replay code in requestToReload, with its arguments in the *ToReload fields, and asks
 * AccessTokenUtilities for a new token; onTokenChange then replays the call. finishActivity hands
 * activityResult and dataInicio back to the caller.
 */
package com.syrevan.LifeStyle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.CircleTransform;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.NotificationsUtilites;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.StringUtils;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onTokenChange is the TokenObserver callback. This activity registers itself only when a response
 * is rejected, and the callback receives the renewal outcome.
 */
public class VirtualGymGymReservationsBlockDetails extends AppCompatActivity implements TokenObserver {
    private TabHost tabhost;
    /**
     * Stays true until the first successful load builds the tabs. setTabhostAndAdapter then clears
     * it, so later reloads only relabel the existing tabs.
     */
    private boolean setupTabhost=true;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * Start times of the block as HH:mm strings; a start of 18:30:00 becomes "18:30". They feed
     * the start spinner of the add dialog, and the chosen one is sent back as the hour.
     */
    ArrayList<String> listStartDates;
    /**
     * Definitive reservations, built from rows with a non-zero idReservasTipoHorario. Cleared and
     * refilled by every getRoomBlockDetails.
     */
    ArrayList<Reservation> listReservations;
    /**
     * Pre-reservations, built from rows with a non-zero idPreReservasTipoHorario. A single row can
     * land in both lists.
     */
    ArrayList<Reservation> listPreReservations;
    /**
     * Tag of the visible tab: "tag1" for pre-reservations, "tag2" for reservations. filter and
     * setTabhostAndAdapter use it to pick the adapter to act on.
     */
    String selectedTab="tag1";
    /**
     * Block start and end as yyyy-MM-dd HH:mm:ss strings from the intent. They must parse with
     * dateFormatDataBase, or the header times, the add dialog date and the reservation date are
     * left blank or not sent.
     */
    String dataInicio;
    String dataFim;
    int fk_idGinasio;
    /**
     * Only displayed in the header by setBarraPrincipal.
     */
    int maxLotation;
    private LinearLayout BarraPrincipal;
    private TextView textViewDuration;
    private TextView textViewLocation;
    private TextView textViewDate;
    private TextView textViewLotacao;
    private EditText inputSearch;
    private Button buttonRefresh;
    /**
     * Set just before the search text is cleared from code (tab change, refresh button). The text
     * watcher then filters at once instead of waiting out the one-second delay, and resets the
     * flag after each change.
     */
    boolean statusSearchCanceled=false;
    private SimpleDateFormat dateFormatDataBase;
    private SimpleDateFormat dateFormatDateDataBase;
    private SimpleDateFormat dateFormatDisplay;
    private SimpleDateFormat dateFormatDateDisplay;
    private SimpleDateFormat dateFormatHourDisplay;
    private SimpleDateFormat dateFormatDisplayDayExt;
    /**
     * Rebuilt after every load from copies of the lists. Clearing the lists at the start of a
     * reload therefore does not empty the rows already on screen.
     */
    CustomAdapter customAdapterPreReserves;
    CustomAdapter customAdapterReserves;
    private ListView listReserves;
    /**
     * Read from the server on each load. The pre-reservation tab is created when this is 1 or when
     * pre-reservations exist, but that choice is made only on the first load.
     */
    int modoPreReserva=1;
    /**
     * Runs filter on the main thread once the search text has stopped changing for one second.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable() {
        public void run() {
            filter();
        }
    };
    /**
     * Switched to OPEN_BLOCK_DETAILS_RELOAD after a successful add or delete. finishActivity
     * returns it as the result code, which tells the caller whether the block changed.
     */
    int activityResult= ConstantsNew.OPEN_BLOCK_DETAILS_NO_RELOAD;
    /**
     * Code of the call to replay after a token renewal: 1 load block, 2 confirmation update, 3 add
     * reservation, 4 block member, 5 delete, 6 unblock. onTokenChange reads it together with the
     * *ToReload fields and then sets it back to null.
     */
    private Integer requestToReload=null;
    /**
     * Arguments saved for the replay. onTokenChange replays only when every field its code needs
     * is non-null, and nulls them after use. durationToReload holds minutes for code 3 and days
     * for code 4.
     */
    private Reservation itemToReload=null;
    private Integer fk_numSocioToReload=null;
    private String dateToReload=null;
    private String hourToReload=null;
    private Integer fk_idOpcoesReservaToReload=null;
    private Integer durationToReload=null;
    /**
     * Sent as fk_idTiposReserva both when loading the block and when adding a reservation.
     */
    int idTiposReserva;
    private RelativeLayout relativeLayoutSearch;
    String descricao;
    /**
     * Filled with the AccessTokenUtilities singleton whenever a response carries an out-of-range
     * status.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Must run first in onCreate, because setBarraPrincipal and getRoomBlockDetails use the views,
     * preferences, progress dialog and date formats created here.
     */
    private void importarAssets(){
        progressDialog=new ProgressDialog(this);
        progressDialog.setMessage("A carregar dados... Por favor, aguarde.");
        this.BarraPrincipal = (LinearLayout) findViewById(R.id.BarraPrincipal);
        this.textViewDuration=(TextView) findViewById(R.id.textViewDuration);
        this.textViewLocation=(TextView) findViewById(R.id.textViewLocation);
        this.textViewDate=(TextView) findViewById(R.id.textViewDate);
        this.textViewLotacao=(TextView) findViewById(R.id.textViewLotacao);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        buttonRefresh = (Button) findViewById(R.id.buttonRefresh);
        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
        tabhost = (TabHost) findViewById(R.id.tabHost2);
        listReserves = (ListView) findViewById(R.id.listReserves);
        // The same preferences file supplies numFuncionario for requests and accessToken. Each
        // request method reads the token again into RestClient.currentToken.
        this.prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Server timestamp pattern. Every timestamp read from or sent to the server passes through
        // it, e.g. a parse followed by dateFormatHourDisplay turns 18:30:00 into 18:30.
        dateFormatDataBase=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormatDateDataBase=new SimpleDateFormat("yyyy-MM-dd");

        dateFormatDisplay=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // Weekday name plus date, used in the add dialog. The day and month names follow the
        // default locale.
        dateFormatDateDisplay=new SimpleDateFormat("EEEE, dd-MM-yyyy");
        dateFormatHourDisplay=new SimpleDateFormat("HH:mm"); //HH for 24 hours and hh for 12 hours
        // The quoted 'de' parts are literal text between day, month name and year.
        dateFormatDisplayDayExt=new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
    }

    /**
     * Row counts written by getRoomBlockDetails just before it calls setTabhostAndAdapter, which
     * puts them into the tab titles, e.g. Reservas(12).
     */
    int preReserves;
    int reserves;
    /**
     * Needs listPreReservations and listReservations already filled, since the new adapters copy
     * them in their constructors.
     */
    private void setTabhostAndAdapter() {
        // The tabs and the search watcher are set up only on the first call. Later calls, after
        // each reload, just rewrite the counts in the existing tab titles.
        boolean firstSetup = setupTabhost;
        if(setupTabhost){
            tabhost.setup();
            // The pre-reservation tab is left out when pre-reservation mode is not 1 and there are
            // none. The list then starts on tag2.
            if(modoPreReserva==1 || preReserves>0){
                TabHost.TabSpec ts = tabhost.newTabSpec("tag1");
                ts.setContent(R.id.tab1);
                ts.setIndicator("Pré-Reservas("+preReserves+")");
                tabhost.addTab(ts);
            }
            else selectedTab="tag2";

            TabHost.TabSpec ts = tabhost.newTabSpec("tag2");
            ts.setContent(R.id.tab2);
            ts.setIndicator("Reservas("+reserves+")");
            tabhost.addTab(ts);

            // Switching tab points the single ListView at the other adapter and clears the search.
            // statusSearchCanceled makes the watcher run filter immediately, and filter uses the
            // newly selected tab.
            tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    if(tabId.equals("tag1")){
                        selectedTab="tag1";
                        listReserves.setAdapter(customAdapterPreReserves);
                    }
                    else if(tabId.equals("tag2")){
                        selectedTab="tag2";
                        listReserves.setAdapter(customAdapterReserves);
                    }
                    statusSearchCanceled=true;
                    inputSearch.setText("");
                    hideKeyboard();
                }
            });
            setupTabhost=false;
        }
        else{
            // Without the pre-reservation tab, the reservation tab is the only one.
            int tabs = tabhost.getTabWidget().getTabCount();
            if(tabs>1){
                TextView preReservesLabel = (TextView) tabhost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                preReservesLabel.setText("Pré-Reservas("+preReserves+")");
            }
            // Index tabs-1 is the reservation tab in both layouts: 1 with two tabs, 0 with one.
            TextView reservesLabel = (TextView) tabhost.getTabWidget().getChildAt(tabs-1).findViewById(android.R.id.title);
            reservesLabel.setText("Reservas("+reserves+")");
        }

        // The fresh adapters start unfiltered, with every row of the new load.
        customAdapterPreReserves = new CustomAdapter(1);
        customAdapterReserves = new CustomAdapter(2);
        if(selectedTab.equals("tag1")) listReserves.setAdapter(customAdapterPreReserves);
        else if(selectedTab.equals("tag2")) listReserves.setAdapter(customAdapterReserves);

        // The refresh button only clears the search text, which restores the full list through the
        // watcher. It does not fetch from the server.
        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                statusSearchCanceled=true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        // Added only on the first setup. Adding it on every reload would stack watchers and run
        // filter several times per change.
        if(firstSetup) inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A change made from code filters at once and drops any pending delayed filter.
                // Typing restarts the one-second timer, so filter runs only after a pause.
                if(statusSearchCanceled){
                    filter();
                    stopSearchTimer();
                }
                else resetSearchTimer();
                statusSearchCanceled=false;
            }
        });
    }
    public void resetSearchTimer() {
        searchHandler.removeCallbacks(searchCallback);
        // Removing before posting keeps a single pending run. Typing "ana" quickly posts three
        // times, but only one filter call happens, one second after the last letter.
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopSearchTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * getCurrentFocus can be null when no view has focus. The catch logs the resulting exception
     * instead of letting the activity crash.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try{
            if(inputManager.isAcceptingText()){
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies the current search text to the visible tab's adapter only. The other adapter keeps
     * whatever filtering it last had.
     */
    private void filter() {
        if(selectedTab.equals("tag1")) customAdapterPreReserves.filter(inputSearch.getText().toString());
        else if(selectedTab.equals("tag2")) customAdapterReserves.filter(inputSearch.getText().toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_group_class);
        // The mask keeps only the size bits of screenLayout. Large and extra-large screens are
        // locked to landscape, smaller ones to portrait.
        int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        importarAssets();
        // Without extras, neither the header nor the block is loaded; only the action bar is set
        // up.
        Bundle b = getIntent().getExtras();
        if(b != null){
            dataInicio=b.getString("dataInicio");
            dataFim=b.getString("dataFim");
            fk_idGinasio=b.getInt("fk_idGinasio");
            maxLotation=b.getInt("maxLotation");
            idTiposReserva=b.getInt("idTiposReserva");
            descricao=b.getString("descricao");

            setBarraPrincipal();
            getRoomBlockDetails();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); //Mostrar Seta HOME
        getSupportActionBar().setTitle("Gestão de Reservas");
    }


    /**
     * Fills the header with the block's time range, date, place and maxLotation. For a block from
     * 18:00:00 to 18:45:00 the duration reads "18:00 - 18:45". The date is taken from dataFim. An
     * unparseable timestamp leaves the time and date views unchanged, but the place and Lotação
     * are still set.
     */
    private void setBarraPrincipal() {
        String horaInicio;
        String horaFim;
        String day;
        try {
            horaInicio=dateFormatHourDisplay.format(dateFormatDataBase.parse(dataInicio));
            horaFim=dateFormatHourDisplay.format(dateFormatDataBase.parse(dataFim));
            day=dateFormatDisplayDayExt.format(dateFormatDataBase.parse(dataFim));
            textViewDuration.setText(horaInicio + " - " + horaFim);
            textViewDate.setText(day);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        textViewLocation.setText(descricao);
        textViewLotacao.setText("Lotação: " + maxLotation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and the two add items are consumed here. Any other item, the search toggle
        // included, is still passed to super, and its result is returned.
        boolean handled = true;
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            finishActivity();
        }
        else if (id== R.id.itemAddGuest){
            // true hides the member-number field and books under a fixed member number.
            showAddReservationsDialog(true);
        }
        else if (id== R.id.itemAdd){
            showAddReservationsDialog(false);
        }
        else {
            if (id== R.id.action_search){
                if(relativeLayoutSearch.getVisibility() == View.VISIBLE) relativeLayoutSearch.setVisibility(View.GONE);
                else relativeLayoutSearch.setVisibility(View.VISIBLE);
            }
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Back goes through finishActivity, as the home arrow does, so the result code and dataInicio
     * reach the caller.
     */
    @Override public void onBackPressed() {
        finishActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        NotificationsUtilites.onCallPermissionResult(this, grantResults);
    }

    private void finishActivity() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("dataInicio", dataInicio);
        setResult(activityResult, resultIntent);
        finish();
    }

    /**
     * Loads the block from the server and rebuilds both lists, the start times and the tabs. The
     * lists are cleared first so a reload never appends to old rows. The response must carry
     * successGetRoomBlockDetails equal to 1. An out-of-range status starts a token renewal with
     * code 1 instead, and any parse error shows the no-communication alert.
     */
    private void getRoomBlockDetails() {
        if(listPreReservations==null){
            listPreReservations=new ArrayList<>();
        }
        else listPreReservations.clear();

        if(listReservations==null){
            listReservations=new ArrayList<>();
        }
        else listReservations.clear();

        if(listStartDates==null){
            listStartDates=new ArrayList<>();
        }
        else listStartDates.clear();

        // Callers that chain into a reload already have this dialog showing; the response handler
        // below dismisses it.
        progressDialog.show();

        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("dataInicio",dataInicio);
            jsonInput.put("dataFim",dataFim);
            jsonInput.put("fk_idGinasio", fk_idGinasio);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        // The token is read from preferences again before every request, so a token stored by a
        // renewal is picked up. When none is stored, the literal default is sent.
        RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), "https://api.gym-app.example/",
                "apiCalendarAndSchedule.php?method=getRoomBlockDetails", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // Dismissed before parsing. If a renewal follows, the same dialog instance
                        // is handed to generateAccessToken.
                        progressDialog.dismiss();
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // The status check comes first. A JSON body with, say, status 401
                            // registers this activity as observer, sets requestToReload to 1 and
                            // returns without touching the lists.
                            if(jsonResponse.has("status")){
                                if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                                    requestToReload=1;
                                    AccessTokenUtilities accessTokenUtilities = (AccessTokenUtilities) mAccessTokenUtilities;
                                    accessTokenUtilities.generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // The flag arrives as a string and is parsed; a missing key or
                            // non-numeric value lands in the catch below.
                            int res = Integer.parseInt(jsonResponse.getString("successGetRoomBlockDetails"));
                            if (res == 1) {
                                JSONArray reservations=new JSONArray();
                                if (jsonResponse.has("getRoomBlockDetails")) {
                                    JSONObject getRoomBlockDetails = jsonResponse.getJSONObject("getRoomBlockDetails");
                                    // getInt throws when modoPreReserva is absent, which ends the
                                    // load in the no-communication alert.
                                    modoPreReserva = getRoomBlockDetails.getInt("modoPreReserva");
                                    if (getRoomBlockDetails.has("reservations")) reservations = getRoomBlockDetails.getJSONArray("reservations");
                                }

                                // Each row carries both ids. Each non-zero id adds a Reservation
                                // to its list, so a row with both non-zero shows in both tabs and
                                // a row with both zero shows in neither.
                                for (int i = 0; i < reservations.length(); i++) {
                                    JSONObject row = reservations.getJSONObject(i);
                                    int idPreReservasTipoHorario = row.getInt("idPreReservasTipoHorario");
                                    int idReservasTipoHorario = row.getInt("idReservasTipoHorario");

                                    // Parsing runs regist, start, end in that order. A failure at
                                    // any step leaves end null, so the row is skipped below and
                                    // regist is never null where it is used.
                                    Date regist = null, start = null, end = null;
                                    try {
                                        regist = dateFormatDataBase.parse(row.getString("data_registo"));
                                        start = dateFormatDataBase.parse(row.getString("data_reserva"));
                                        end = dateFormatDataBase.parse(row.getString("dataFimReserva"));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    int color=0;
                                    if (start != null && end != null) {
                                        // Length in whole minutes: 18:00 to 18:45 is 2,700,000 ms
                                        // / 60000 = 45.
                                        int diff=(int) ((end.getTime() - start.getTime()) / 60000);

                                        Calendar calStart=new GregorianCalendar();
                                        calStart.setTime(start);

                                        Calendar calEnd=new GregorianCalendar();
                                        calEnd.setTime(end);

                                        Calendar calRegist=new GregorianCalendar();
                                        calRegist.setTime(regist);

                                        if(idPreReservasTipoHorario!=0){
                                            Reservation reservation = new Reservation(calStart, calEnd, diff, 0, 0, color);
                                            // definitive=false marks a pre-reservation. getView,
                                            // deleteReservation and the attendance checkbox all
                                            // branch on this flag.
                                            reservation.definitive = false;
                                            reservation.id=idPreReservasTipoHorario;
                                            reservation.fk_numSocio = row.getInt("fk_numSocio");
                                            reservation.nome = row.getString("nome");
                                            reservation.dataBloqueioPreReservasMobile=row.getString("dataBloqueioPreReservasMobile");
                                            reservation.email=row.getString("email");
                                            reservation.numeroTelemovel=row.getString("numeroTelemovel");
                                            reservation.hasApp=row.getString("hasApp");
                                            // Arrives as a string and is parsed to an int; only
                                            // the value 1 counts as confirmed elsewhere. A
                                            // non-numeric value throws and aborts the whole load.
                                            reservation.confirmadoPorProf=Integer.parseInt(row.getString("confirmadoPorProf"));
                                            reservation.regist = calRegist;
                                            listPreReservations.add(reservation);
                                        }

                                        if(idReservasTipoHorario!=0){
                                            Reservation reservation = new Reservation(calStart, calEnd, diff, 0, 0, color);
                                            // Same fields as the pre-reservation branch; only
                                            // definitive and the id source differ. This id is
                                            // later sent as idReservasTipoHorario when attendance
                                            // is confirmed.
                                            reservation.definitive = true;
                                            reservation.id=idReservasTipoHorario;
                                            reservation.fk_numSocio = row.getInt("fk_numSocio");
                                            reservation.nome = row.getString("nome");
                                            reservation.dataBloqueioPreReservasMobile=row.getString("dataBloqueioPreReservasMobile");
                                            reservation.email=row.getString("email");
                                            reservation.numeroTelemovel=row.getString("numeroTelemovel");
                                            reservation.hasApp=row.getString("hasApp");
                                            reservation.confirmadoPorProf=Integer.parseInt(row.getString("confirmadoPorProf"));
                                            reservation.regist = calRegist;
                                            listReservations.add(reservation);
                                        }
                                    }
                                }

                                // getRoomBlockDetails is read again for blockDetails. A missing
                                // key leaves the array empty, and the add dialog then refuses to
                                // open.
                                JSONArray blockDetails=new JSONArray();
                                if (jsonResponse.has("getRoomBlockDetails")) {
                                    JSONObject getRoomBlockDetails = jsonResponse.getJSONObject("getRoomBlockDetails");
                                    if(getRoomBlockDetails.has("blockDetails")) blockDetails = getRoomBlockDetails.getJSONArray("blockDetails");
                                }
                                for (int i = 0; i < blockDetails.length(); i++) {
                                    JSONObject row = blockDetails.getJSONObject(i);
                                    try {
                                        // A row whose start is missing or unparseable is skipped
                                        // without a message, so the spinner can list fewer times
                                        // than there are rows.
                                        listStartDates.add(dateFormatHourDisplay.format(dateFormatDataBase.parse(row.getString("start"))));
                                    } catch (Exception e) {
                                    }
                                }

                                // The counts are stored before setTabhostAndAdapter because the
                                // tab titles read these fields.
                                preReserves=listPreReservations.size();
                                reserves=listReservations.size();
                                setTabhostAndAdapter();
                            }
                            else {
                                // Shows the server's own title and message. The lists were already
                                // cleared, but the current adapters keep showing their copies from
                                // the previous load.
                                showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    }
                }
        );
    }

    /**
     * Lifts the pre-reservation block of the row's member with a GET carrying fk_numSocio, then
     * reloads the block. On success the dialog stays up, because getRoomBlockDetails shows it
     * again and dismisses it when its own response arrives. A rejected token saves the row in
     * itemToReload for replay with code 6.
     */
    private void desbloquearClienteServico(final Reservation r) {
        progressDialog.show();

        RequestParams params = new RequestParams();
        params.put("fk_numSocio", r.fk_numSocio);
        RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")){
                        if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload=6;
                            itemToReload=r;
                            AccessTokenUtilities accessTokenUtilities = (AccessTokenUtilities) mAccessTokenUtilities;
                            accessTokenUtilities.generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse=new JSONObject(stringResponse);
                    // getInt accepts a number or a numeric string. A missing key throws
                    // JSONException and leads to the no-communication alert.
                    Integer res = jsonResponse.getInt("successRemoveBlockClientMakePreReservationsToGroupClasses");
                    if (res == 1) {
                        getRoomBlockDetails();
                    } else {
                        progressDialog.dismiss();
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
            }
        });

    }

    /**
     * Sends the already toggled confirmadoPorProf of a definitive row, with its id as
     * idReservasTipoHorario. The checkbox changed the item before this call, so success needs no
     * UI work, and no progress dialog is shown. Failure of any kind calls revertConfirmOperation;
     * a rejected token keeps the item for replay with code 2.
     */
    private void updateConfirmationStatusOfReservation(final Reservation item) {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("idReservasTipoHorario", item.id);
            jsonInput.put("confirmadoPorProf", item.confirmadoPorProf);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        StringEntity stringEntity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), "https://api.gym-app.example/", "apiCalendarAndSchedule.php?method=updateConfirmationStatusOfReservation", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                String stringResponse="";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")){
                        if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload=2;
                            itemToReload=item;
                            AccessTokenUtilities accessTokenUtilities = (AccessTokenUtilities) mAccessTokenUtilities;
                            accessTokenUtilities.generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse=new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successUpdateConfirmationStatusOfReservation"));
                    // Only a flag other than 1 reverts, and the server's message becomes the toast
                    // text.
                    if (res !=1) {
                        revertConfirmOperation(jsonResponse.getString("message"), item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    revertConfirmOperation("Lamentamos, mas não foi possivel realizar a operação.", item);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                revertConfirmOperation("Lamentamos, mas não foi possivel realizar a operação.", item);
            }
        } );

    }

    /**
     * Flips confirmadoPorProf back, so a tap that set 1 returns to 0. It then shows the message
     * and redraws the reservation list, so the checkbox and its label match the value again. Only
     * customAdapterReserves is notified, because only definitive rows show the checkbox.
     */
    public void revertConfirmOperation(String message, Reservation item) {
        if(item.confirmadoPorProf==1) item.confirmadoPorProf=0;
        else item.confirmadoPorProf=1;
        Toast.makeText(VirtualGymGymReservationsBlockDetails.this, message, Toast.LENGTH_SHORT).show();

        customAdapterReserves.notifyDataSetChanged();
    }

    /**
     * date is yyyy-MM-dd and hour is HH:mm; appending ":00" lets the pair parse with
     * dateFormatDataBase. The end is the start plus duration minutes: hour 18:30 with duration 45
     * gives an end of 19:15:00 on the same date. Calendar moves to the next date when the end
     * passes midnight. If the pair does not parse, the method returns before any request is made.
     */
    public void addGenericReservation(int fk_numSocio, String date, String hour, int fk_idOpcoesReserva, int duration) {
        progressDialog.show();
        String data_reserva=date+" "+hour;
        String dataFimReserva = null;

        Calendar calendarAux = Calendar.getInstance();
        try {
            calendarAux.setTime(dateFormatDataBase.parse(data_reserva+":00"));
        } catch (ParseException e) {
            return;
        }
        calendarAux.add(Calendar.MINUTE, duration);
        dataFimReserva=dateFormatDataBase.format(calendarAux.getTime());

        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            jsonInput.put("fk_numSocio", fk_numSocio);
            jsonInput.put("fk_idGinasio", fk_idGinasio);
            // The request always asks the server to skip timing validation. It uses modoReserva 2,
            // the same value deleteReservation sends for definitive rows.
            jsonInput.put("ignoreTimingValidation", 1);
            jsonInput.put("modoReserva", 2);
            jsonInput.put("data_reserva", data_reserva);
            jsonInput.put("dataFimReserva", dataFimReserva);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            jsonInput.put("fk_idOpcoesReserva", fk_idOpcoesReserva);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), "https://api.gym-app.example/", "apiCalendarAndSchedule.php?method=addGenericReservation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                String stringResponse="";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")){
                        if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            // All five arguments are kept for replay with code 3, because none of
                            // them are stored in the activity otherwise.
                            requestToReload=3;
                            fk_numSocioToReload=fk_numSocio;
                            dateToReload=date;
                            hourToReload=hour;
                            fk_idOpcoesReservaToReload=fk_idOpcoesReserva;
                            durationToReload=duration;
                            AccessTokenUtilities accessTokenUtilities = (AccessTokenUtilities) mAccessTokenUtilities;
                            accessTokenUtilities.generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse=new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successAddGenericReservation"));
                    String title=jsonResponse.getString("title");
                    String message=jsonResponse.getString("message");
                    // The server's title and message are shown whether or not the add succeeded.
                    showAlertDialogMessage(title, message);
                    // Only a success switches the result code to reload and fetches the block
                    // again. The dismiss below then closes the dialog that getRoomBlockDetails
                    // reopened, while that request is still running.
                    if(res==1){
                        activityResult= ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                        getRoomBlockDetails();
                    }
                    progressDialog.dismiss();
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });

    }

    /**
     * Blocks the row's member for periodInDays days (7, 15 or 30 from the row menu) by posting
     * fk_numSocio and the period, and reloads the block on success. A rejected token stores the
     * row, and the period in durationToReload, for replay with code 4.
     */
    private void bloquearClienteServico(final Reservation r, final int periodInDays) {
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("periodInDays", periodInDays);
            params.put("fk_numSocio", r.fk_numSocio);
            entity = new StringEntity(params.toString(), "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), "https://api.gym-app.example/",
                "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses",
                entity,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        // The dialog is dismissed first on every success path.
                        progressDialog.dismiss();
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            if(jsonResponse.has("status")){
                                if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299){
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                                    requestToReload=4;
                                    itemToReload=r;
                                    durationToReload=periodInDays;
                                    AccessTokenUtilities accessTokenUtilities = (AccessTokenUtilities) mAccessTokenUtilities;
                                    accessTokenUtilities.generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse=new JSONObject(stringResponse);
                            int res = Integer.parseInt(jsonResponse.getString("successBlockClientMakePreReservationsToGroupClasses"));
                            if (res == 1) {
                                getRoomBlockDetails();
                            }
                            else {
                                showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismiss();
                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    }
                }
        );

    }

    /**
     * Deletes one row. The id goes inside a nested reservationData object, and modoReserva tells
     * the server which kind it is: 2 for a definitive reservation, 1 for a pre-reservation.
     * Success marks the result for reload and leaves the dialog to the new fetch; failure
     * dismisses it here. A rejected token replays the delete with code 5.
     */
    public void deleteReservation(final Reservation r) {
        JSONObject jsonInput = new JSONObject();
        try {
            JSONObject jsonInputAux = new JSONObject();
            jsonInputAux.put("id", r.id);
            jsonInput.put("reservationData", jsonInputAux);
            if(r.definitive) jsonInput.put("modoReserva", 2);
            else jsonInput.put("modoReserva", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StringEntity stringEntity = new StringEntity(jsonInput.toString(), "UTF-8");
        progressDialog.show();
        RestClient.currentToken=getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), "https://api.gym-app.example/", "apiCalendarAndSchedule.php?method=deleteRoomReservation", stringEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                String stringResponse="";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(jsonResponse.has("status")){
                        if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299){
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsBlockDetails.this);
                            requestToReload=5;
                            itemToReload=r;
                            AccessTokenUtilities accessTokenUtilities = (AccessTokenUtilities) mAccessTokenUtilities;
                            accessTokenUtilities.generateAccessToken(VirtualGymGymReservationsBlockDetails.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse=new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successDeleteRoomReservation"));
                    if (res == 1) {
                        activityResult= ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD;
                        getRoomBlockDetails();
                    }
                    else {
                        String title=jsonResponse.getString("title");
                        String message=jsonResponse.getString("message");
                        showAlertDialogMessage(title, message);
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Current picks of the add dialog: a start time as HH:mm from listStartDates, a duration in
     * minutes and its matching option id. They are fields because the spinner listeners and the
     * confirm button are separate callbacks.
     */
    String choosenDataInicio;
    int choosenDuration;
    int choosenidOpcoesReserva;
    /**
     * Builds the add dialog with a start-time spinner and a duration spinner. The three static
     * lists of VirtualGymGymReservationsFragment are read as parallel lists: position pos gives
     * the label, the duration and the option id, so they must share length and order. guest
     * chooses between the member-number field and the fixed member number.
     */
    public void showAddReservationsDialog(final Boolean guest) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        View mView = LayoutInflater.from(this).inflate(R.layout.add_reservation_dialog, null);
        mBuilder.setTitle(getString(R.string.add_reservation_menu_title));
        mView.findViewById(R.id.textViewResponsavel).setVisibility(View.GONE);
        mView.findViewById(R.id.textViewFim).setVisibility(View.GONE);
        String data="";
        try {
            data = dateFormatDateDisplay.format(dateFormatDataBase.parse(dataInicio));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        ((TextView)mView.findViewById(R.id.textViewData)).setText("Data: "+data);
        ((TextView)mView.findViewById(R.id.textViewInicio)).setText("Inicio");
        ((TextView)mView.findViewById(R.id.textViewNumSocio)).setText("Nº Sócio");
        final LinearLayout linearLayoutNumSocio = (LinearLayout)mView.findViewById(R.id.linearLayoutNumSocio);
        final EditText editTextNumSocio = (EditText)mView.findViewById(R.id.editTextNumSocio);

        Spinner mSpinner = (Spinner) mView.findViewById(R.id.spinner);
        mSpinner.setVisibility(View.VISIBLE);
        ArrayAdapter<String> myAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_spinner_item,listStartDates);
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(myAdapter);
        // The first start time and first duration are preset. Confirming without touching a
        // spinner still sends valid choices. A block without start times has nothing to reserve.
        if(listStartDates.isEmpty()){
            showAlertDialogMessage(getString(R.string.add_reservation_menu_title), "Este bloco não tem horas de início disponíveis.");
            return;
        }
        choosenDataInicio=listStartDates.get(0);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                choosenDataInicio=listStartDates.get(pos);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        mView.findViewById(R.id.linearLayoutDuration).setVisibility(View.VISIBLE);
        Spinner mSpinner2 = (Spinner) mView.findViewById(R.id.spinner2);
        mSpinner2.setVisibility(View.VISIBLE);
        ArrayAdapter<String> myAdapter2 = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item,VirtualGymGymReservationsFragment.opcoesDuracaoListStatic);
        myAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner2.setAdapter(myAdapter2);
        // Index 0 of the duration and option lists is preset to match the duration spinner's
        // initial selection.
        choosenDuration=VirtualGymGymReservationsFragment.durationsListStatic.get(0);
        choosenidOpcoesReserva=VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(0);
        mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                choosenDuration=VirtualGymGymReservationsFragment.durationsListStatic.get(pos);
                choosenidOpcoesReserva=VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(pos);
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        if(guest) linearLayoutNumSocio.setVisibility(View.GONE);
        else linearLayoutNumSocio.setVisibility(View.VISIBLE);

        mBuilder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if(guest) {
                        // Guests are booked under the fixed member number 1000000. The date sent
                        // is the yyyy-MM-dd part of dataInicio, paired with the chosen HH:mm
                        // start.
                        addGenericReservation(1000000,
                                dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)),
                                choosenDataInicio,
                                choosenidOpcoesReserva,
                                choosenDuration);
                    } else {
                        // A member number that is not an integer makes parseInt throw. The catch
                        // below logs it, and no request is sent.
                        addGenericReservation(Integer.parseInt(editTextNumSocio.getText().toString()),
                                dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)),
                                choosenDataInicio,
                                choosenidOpcoesReserva,
                                choosenDuration);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mBuilder.setView(mView);
        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }


    /**
     * Modal alert whose single Ok button only closes it. It uses the platform dialog class, while
     * the add dialog uses the support one.
     */
    private void showAlertDialogMessage(String title, String message){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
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

    /**
     * res 1 means a new token was obtained. The stored code picks the call to replay, and the
     * saved arguments for it are cleared; requestToReload is reset even if a needed argument was
     * missing. Any other result drops the ListaPlanoTreino singleton, removes the stored password,
     * and opens the login screen with CLEAR_TOP before closing this activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res==1){
            if(requestToReload!=null){
                if(requestToReload==1) getRoomBlockDetails();
                else if(requestToReload==2 && itemToReload!=null){
                    updateConfirmationStatusOfReservation(itemToReload);
                    itemToReload=null;
                }
                else if(requestToReload==3 && fk_numSocioToReload!=null && dateToReload!=null && hourToReload!=null && fk_idOpcoesReservaToReload!=null && durationToReload!=null){
                    addGenericReservation(fk_numSocioToReload, dateToReload, hourToReload, fk_idOpcoesReservaToReload, durationToReload);
                    fk_numSocioToReload=null;
                    dateToReload=null;
                    hourToReload=null;
                    fk_idOpcoesReservaToReload=null;
                    durationToReload=null;
                }
                else if(requestToReload==4 && itemToReload!=null && durationToReload!=null){
                    bloquearClienteServico(itemToReload, durationToReload);
                    itemToReload=null;
                    durationToReload=null;
                }
                else if(requestToReload==5 && itemToReload!=null){
                    deleteReservation(itemToReload);
                    itemToReload=null;
                }
                else if(requestToReload==6 && itemToReload!=null){
                    desbloquearClienteServico(itemToReload);
                    itemToReload=null;
                }
                requestToReload=null;
            }
        }
        else{
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit writes synchronously, so the password is removed before the login screen
            // starts.
            prefs.edit().remove("password").commit();
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    /**
     * Row adapter for one tab; type 1 copies listPreReservations, and any other value copies
     * listReservations. allItems keeps the full copy, and items holds the filtered view read by
     * getCount, getItem and getView. Filtering therefore never touches the activity's lists.
     */
    class CustomAdapter extends BaseAdapter {
        ArrayList<Reservation> allItems = new ArrayList<>();
        ArrayList<Reservation> items = new ArrayList<>();

        LayoutInflater inflater;

        public CustomAdapter(int type) {
            // The lists must be non-null here. getRoomBlockDetails creates them before any adapter
            // is built.
            if(type==1) items.addAll(listPreReservations);
            else items.addAll(listReservations);
            allItems.addAll(items);
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Reservation getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change when filtering changes the rows.
            return position;
        }

        /**
         * Matches rows by name, ignoring case and accents, or by member number. Each
         * space-separated term becomes a lookahead, so terms may come in any order: "silva ana"
         * gives ^(?=.*\Qsilva\E)(?=.*\Qana\E).*$, which matches "ana maria silva". A purely
         * numeric search such as 1234 also matches fk_numSocio exactly. An empty search restores
         * all rows.
         */
        public void filter(String searchTerm) {
            final String[] terms = StringUtils.stripAccents(searchTerm.toLowerCase()).split(" ");

            // every search term must appear somewhere in the name
            StringBuilder regex = new StringBuilder("^");
            for (String term : terms) {
                // Pattern.quote keeps characters such as . or ( in a term literal. A double space
                // yields an empty term, and its lookahead matches any name.
                regex.append("(?=.*" + Pattern.quote(term) + ")");
            }
            regex.append(".*$");

            // 0 means no number search, so a search for "0" can only match by name.
            int numSocioSearch = 0;
            if (VirtualGymCalendarActivity.isInteger(searchTerm)) numSocioSearch = Integer.parseInt(searchTerm);

            items.clear();
            boolean match = false;
            if (searchTerm.equals("")) items.addAll(allItems);
            else {
                for(Reservation r : allItems){
                    // Accents are stripped from the name as from the search terms.
                    match = StringUtils.stripAccents(r.nome.toLowerCase()).matches(regex.toString());
                    if (!match) {
                        if (numSocioSearch!=0 && r.fk_numSocio==numSocioSearch) match = true;
                    }
                    if (match) items.add(r);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Inflates a new row view on every call and ignores convertView, so each row's listeners
         * always belong to its current item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Reservation item = items.get(position);
            View vi = inflater.inflate(R.layout.item_list_user_reserve, null);
            RelativeLayout layoutNotSelected = (RelativeLayout) vi.findViewById(R.id.itemRelativeLayoutNotSelected);
            LinearLayout layoutBloquear = (LinearLayout) vi.findViewById(R.id.linearButtonBloquear);
            Button buttonBlock = (Button) vi.findViewById(R.id.buttonBlock);
            Button buttonUnBlock = (Button) vi.findViewById(R.id.buttonUnBlock);
            Button buttonRemove = (Button) vi.findViewById(R.id.buttonRemove);
            final TextView textBlock = (TextView) vi.findViewById(R.id.textBlock);
            final CheckBox checkBoxGroupClasses = (CheckBox) vi.findViewById(R.id.checkBoxGroupClasses);
            ImageView imageUser = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
            ImageView imageBarraLateral = (ImageView) vi.findViewById(R.id.barraLateralTasks);
            ImageView imageCallCellPhone = (ImageView) vi.findViewById(R.id.itemImageViewCallCellPhone);
            TextView itemTextViewNome = (TextView) vi.findViewById(R.id.itemTextViewNome);
            TextView itemTextViewDiff = (TextView) vi.findViewById(R.id.itemTextViewDiff);
            final TextView textAtribuidorSelected = (TextView) vi.findViewById(R.id.itemTextViewAtribuidorSelected);
            TextView itemTextViewClientInfo = (TextView) vi.findViewById(R.id.itemTextViewClientInfo);
            LinearLayout layoutObservacoes = (LinearLayout) vi.findViewById(R.id.itemObservacoesLL);
            ImageView imageObservacoesIcon = (ImageView) vi.findViewById(R.id.itemTextViewObservacoesIV);
            TextView textObservacoesLabel = (TextView) vi.findViewById(R.id.itemTextViewObservacoesLabel);
            TextView textObservacoesSelected = (TextView) vi.findViewById(R.id.itemTextViewObservacoesSelected);
            final ImageView imageViewSendNotification = (ImageView) vi.findViewById(R.id.imageViewSendNotification);
            itemTextViewNome.setText(item.nome);
            itemTextViewClientInfo.setText("Socio nº" + item.fk_numSocio);
            // Shows the registration timestamp and the hour range, e.g. 18:00 às 18:45. regist is
            // non-null for every row that reached a list.
            String textInfo="Data de registo:\n"+dateFormatDisplay.format(item.regist.getTime());
            textInfo+="\nHora da Reserva:\n"+dateFormatHourDisplay.format(item.start.getTime())+" às "+ dateFormatHourDisplay.format(item.end.getTime());
            itemTextViewDiff.setText(textInfo);
            // Only definitive rows show the attendance checkbox. INVISIBLE keeps its space in the
            // layout for pre-reservations.
            if(item.definitive) {
                buttonRemove.setText("REMOVER RESERVA");
                checkBoxGroupClasses.setVisibility(View.VISIBLE);
            }
            else {
                buttonRemove.setText("REMOVER \nPRE-RESERVA");
                checkBoxGroupClasses.setVisibility(View.INVISIBLE);
            }

            // The photo is loaded by member number and cropped to a circle. The default user
            // picture shows while it loads.
            String imagem = "https://images.gym-app.example/users/"+item.fk_numSocio+".jpg";
            Picasso.get().load(imagem).placeholder(R.drawable.userphoto).transform(new CircleTransform()).into(imageUser);

            setBlockButton(buttonBlock, buttonUnBlock, textBlock, item);
            setButtonRemove(buttonRemove, item);
            setNotificationButtom(imageViewSendNotification, item);
            setConfirmationCheck(checkBoxGroupClasses, item);
            return vi;
        }

        /**
         * The item is toggled and relabelled before the server call, so the checkbox reacts at
         * once. If the server refuses, revertConfirmOperation undoes both through the adapter.
         */
        private void setConfirmationCheck(CheckBox checkBoxGroupClasses, final Reservation item) {
            checkBoxGroupClasses.setChecked(item.confirmadoPorProf==1);
            if(item.confirmadoPorProf==1) checkBoxGroupClasses.setText("Presente");
            else checkBoxGroupClasses.setText("Confirmar Presença");

            checkBoxGroupClasses.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(item.confirmadoPorProf==1){
                        item.confirmadoPorProf=0;
                        checkBoxGroupClasses.setText("Confirmar Presença");
                    }
                    else{
                        item.confirmadoPorProf=1;
                        checkBoxGroupClasses.setText("Presente");
                    }
                    updateConfirmationStatusOfReservation(item);
                }
            });
        }

        /**
         * Counts the contact channels: the app (hasApp "1"), a non-empty email and a non-empty
         * phone. With zero, the icon is hidden and its listener removed; otherwise the chooser
         * receives all three values and the member number. equals is called on these fields, so
         * they must be non-null.
         */
        private void setNotificationButtom(ImageView imageViewSendNotification, final Reservation item) {
            imageViewSendNotification.setImageResource(R.drawable.notifications);
            int size=0;
            if(item.hasApp.equals("1")) size+=1;
            if(!item.email.equals("")) size+=1;
            if(!item.numeroTelemovel.equals("")) size+=1;
            if(size==0){
                imageViewSendNotification.setVisibility(View.INVISIBLE);
                imageViewSendNotification.setOnClickListener(null);
            }
            else{
                imageViewSendNotification.setVisibility(View.VISIBLE);
                imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        NotificationsUtilites.chooseNotificationToSend(VirtualGymGymReservationsBlockDetails.this, item.email, item.numeroTelemovel, item.hasApp, item.fk_numSocio);
                    }
                });
            }
        }

        private void setButtonRemove(Button buttonRemove, final Reservation item) {
            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteReservation(item);
                }
            });
        }

        /**
         * The member counts as blocked while now is before midnight at the start of the date in
         * dataBloqueioPreReservasMobile. If that date is tomorrow, the row shows it as dd-MM-yyyy
         * with the unblock button. From that day on, or when the value does not parse, only the
         * block button shows.
         */
        private void setBlockButton(Button buttonBlock, Button buttonUnBlock, final TextView textBlock, final Reservation r) {
            try {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date dataActual = new Date();
                dateFormat.format(dataActual);

                Date dataFimBloqueio = dateFormat.parse(r.dataBloqueioPreReservasMobile);
                if (dataActual.before(dataFimBloqueio)) {
                    SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy");
                    SimpleDateFormat sdfDataBase = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateExp = null;
                    try {
                        dateExp = sdfDataBase.parse(r.dataBloqueioPreReservasMobile);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    textBlock.setText("Bloqueado até\n" + sdfDate.format(dateExp));
                    textBlock.setVisibility(View.VISIBLE);
                    buttonUnBlock.setVisibility(View.VISIBLE);
                    buttonBlock.setVisibility(View.GONE);
                } else {
                    textBlock.setVisibility(View.GONE);
                    buttonUnBlock.setVisibility(View.GONE);
                    buttonBlock.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                textBlock.setVisibility(View.GONE);
                buttonUnBlock.setVisibility(View.GONE);
                buttonBlock.setVisibility(View.VISIBLE);
            }

            buttonBlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymGymReservationsBlockDetails.this);
                    builder.setTitle("Bloquear cliente de efetuar \nPré-Reservas na sua App");
                    // The options map by index to 7, 15 and 30 days; index 3 only cancels.
                    builder.setItems(new CharSequence[]
                                    {"Uma semana", "15 Dias", "1 Mês", "Cancelar"},
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            bloquearClienteServico(r, 7);
                                            break;
                                        case 1:
                                            bloquearClienteServico(r, 15);
                                            break;
                                        case 2:
                                            bloquearClienteServico(r, 30);
                                            break;
                                        case 3:
                                            dialog.cancel();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                    builder.create().show();
                }
            });

            buttonUnBlock.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    desbloquearClienteServico(r);
                }
            });
        }

    }

}
