/*
 * Fetches the current gym's clients from a web API and shows them in a searchable list, with two
 * buttons that switch the filter between all clients and those in the logged-in employee's
 * portfolio. onCreateView looks up the views and calls getAllUserOfEmployee, which leads to
 * getAllUsers; its success handler builds ListViewItem objects from the JSON reply, passes them to
 * addAdapterToListView, writes the counts onto the two buttons and clicks one of them to apply a
 * filter. Search text reaches the adapter through filter(), either at once (Enter, refresh) or one
 * second after the last edit. A reply whose status is outside 200–299 starts token renewal, and
 * onTokenChange then repeats the request marked by requestToReload. The NameObserver added in
 * onResume reloads the list when it is notified with a String.
 */
package com.syrevan.LifeStyle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.CustomListViewUsersAdapter;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.ManagerUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so a reply with a bad status can re-run the request once the token is
 * renewed, and ManagerUtilities.Observer so the picker opened by "Começar Treino" can call back
 * into genericOperation.
 */
public class VirtualGymListUsersActivity extends Fragment implements TokenObserver, ManagerUtilities.Observer{

    /**
     * Static, so one flag is shared by every instance. onResume reads it to decide whether to
     * refetch, then clears it.
     */
    public static boolean reloadOnResume = false;

    private Subject mAccessTokenUtilities;
    /**
     * Code of the request to repeat after token renewal. 4 stands for getAllUsers; null means
     * nothing is pending.
     */
    private Integer requestToReload = null;

    private Handler mHandler = new Handler();

    /**
     * Null until the first successful load. The two filter buttons check for null before
     * filtering; filter() does not.
     */
    CustomListViewUsersAdapter adapter;

    //Instância singleton com as imagens dos exercicios gerais
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    /**
     * Passed as the third argument of adapter.filter. addAdapterToListView sets it to the
     * nickname, and the two buttons replace it with "ALLCLIENTS" or "MYCLIENTS".
     */
    private String ClientFilter;

    /**
     * These view fields are set only by importarAssets, so they stay null when onCreateView
     * returns early for the wrong orientation.
     */
    private EditText inputSearch;
    private ListView listViewUsers;

    View rootView;
    private ProgressDialog progressDialog;
    /**
     * Loading dialog shown by getAllUsers and dismissed in both of its response callbacks.
     */
    public ProgressDialog progressDialog2;

    private Button botaoClube;
    private Button botaoProf;


    /**
     * Read from preferences in onCreateView. It becomes the label of the "mine" button and the
     * first value of ClientFilter.
     */
    private String nickname;


    //Variaveis do menu
    TextView textViewNumSocio, textViewNumSocio2, textViewNome, textViewDateEntry, textViewEmail, textViewDateBorn, textViewGenre, textViewIdPlanoTreino, textViewNumEsquema;
    ImageView imageViewPhoto;

    private String telefone;
    private String email;
    private String statusApp;

    //Renovação dos tokens
    private int countHttpResponses = 0;

    //Utilities Manager
    private boolean canUpdateManagers = false;

    /**
     * Set by the refresh button so the next text change filters immediately instead of starting
     * the debounce timer. The TextWatcher clears it after each change.
     */
    boolean statusSearchCanceled = false;

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated before the orientation check, so both early returns still hand back the layout,
        // just without listeners, menu or data.
        rootView = inflater.inflate(R.layout.list_users_listview, container, false);

        //Tablets
        if((getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK)  >=
                Configuration.SCREENLAYOUT_SIZE_LARGE){
            // Large screens load data only in landscape. Portrait returns here with every view
            // field still null.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
               return rootView;
            }
        } else {
            //Telemovel
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Phones are the reverse: landscape returns early and only portrait is set up.
                return rootView;
            }
        }

        //Faz com que este fragmento possa usar opcoes do menu da action bar
        setHasOptionsMenu(true);

        // Import dos assets
        importarAssets(rootView);

        // This preferences file holds the nickname, current gym, employee number, access token and
        // module list read throughout this class.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        nickname = prefs.getString("nickname", "");

        // altera o titulo da action bar
        MainActivity mainActivity = (MainActivity)getActivity();
        // The cast requires the host activity to be a MainActivity.
        mainActivity.setActionBarTitle("Clientes");


        //Obter os clientes deste funcionario/gestor
        getAllUserOfEmployee();


        Button refresh = (Button)rootView.findViewById(R.id.buttonRefresh);
        // Refresh empties the search box instead of calling the server. Before the first load no
        // TextWatcher is attached yet, so the flag stays set until the next text change.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        hideKeyboard();

        // Highlights the club button, selects the all-clients filter and reapplies the current
        // search text.
        botaoClube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                botaoProf.setBackgroundResource(R.color.blackColor);
                botaoClube.setBackgroundResource(R.color.gymColor);
                ClientFilter="ALLCLIENTS";
                // No list is loaded yet (no current gym): there is nothing to filter.
                if (adapter == null)
                    return;

                // Text that parses as an int, such as "1234", goes to the adapter with mode 0.
                // Anything else, such as "ana" or the empty string, goes with mode 1.
                if (isValidInteger(inputSearch.getText().toString())) {
                    String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
                    adapter.filter(text, 0, ClientFilter);
                } else {
                    String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
                    adapter.filter(text, 1, ClientFilter);
                }
            }
        });

        botaoProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Mirror of the club handler, with the colours swapped and the portfolio filter
                // selected.
                botaoProf.setBackgroundResource(R.color.gymColor);
                botaoClube.setBackgroundResource(R.color.blackColor);
                ClientFilter="MYCLIENTS";
                if (adapter == null)
                    return;

                if (isValidInteger(inputSearch.getText().toString())) {
                    String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
                    adapter.filter(text, 0, ClientFilter);
                } else {
                    String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
                    adapter.filter(text, 1, ClientFilter);
                }

            }
        });

        return rootView;
    }

    //Cria o menu na Action Bar
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Both menu resources are inflated into the same action bar menu.
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);
        getActivity().getMenuInflater().inflate(R.menu.users_add_menu, menu);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        switch (item.getItemId()) {
            case R.id.refreshItem:
                // Refetches the whole list whatever the search box holds, unlike
                // getAllUserOfEmployee.
                getAllUsers();

                result = true;
                break;

            case R.id.itemAddUser:
                // The request code 1 is not checked on return; onActivityResult looks only at the
                // extra.
                startActivityForResult(new Intent(getActivity(), VirtualGymManageNewUserActivity.class).putExtra("OpenInMode", "new"), 1);
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    // A client added or updated in VirtualGymManageNewUserActivity reloads the list.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode and requestCode are ignored; only the extra equal to 1 triggers the reload.
        if (data != null && data.getIntExtra("resultFromManageUser", 0) == 1)
            getAllUsers();
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus() returns null when no view has focus. The broad catch absorbs the
            // resulting exception and only prints the stack trace.
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(
                        getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch(Exception e){
                e.printStackTrace();
            }
    }

    @Override
         public void onResume(){
        super.onResume();
        // A screen held in the other orientation looked up no views (onCreateView), so it loads nothing.
        if (listViewUsers == null)
            return;

        // create our observer and add it to the model
        MainActivity ma = (MainActivity)getActivity();
        nob = new NameObserver();
        // A new NameObserver is added on every resume, and removed on pause.
        ma.ms.addObserver( nob );

        // altera o titulo da action bar
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setActionBarTitle("Clientes");

        // The flag is consumed once and reset whether or not a reload ran.
        if(reloadOnResume)
            getAllUsers();
        reloadOnResume = false;

    }

    // A fragment that is no longer shown stops reloading on a gym change.
    private NameObserver nob;

    @Override
    public void onPause() {
        // Removes the observer added in the matching onResume, so a hidden fragment is not asked
        // to reload.
        super.onPause();
        ((MainActivity)getActivity()).ms.deleteObserver(nob);
    }

    // Recarrega os clientes quando a pesquisa está vazia
    public void getAllUserOfEmployee() {

        try {

            // A non-empty search leaves the current list as it is, so a change notified mid-search
            // does not wipe what the user is looking at.
            if(inputSearch.getText().toString().isEmpty()) {
                // Detaching the adapter first clears the previous list while the new one loads.
                listViewUsers.setAdapter(null);
                getAllUsers();
            }

        }catch(Exception ex){
            // If the text check throws, the list is still cleared and reloaded as in the
            // empty-search case.
            listViewUsers.setAdapter(null);
            getAllUsers();
            ex.printStackTrace();
        }

    }

    /**
     * Plain data holder for one client row, filled in getAllUsers. hasApp and telefone are
     * assigned after construction because the constructor has no parameters for them.
     */
    public class ListViewItem {

        public String image;
        public String name;
        public String numSocio;
        public String dataInscricao;
        public String email;
        public String dataNascimento;
        public String sexo;
        public String id_planoTreino;
        public String numEsquema;
        public String ratio;
        public String countDays;
        public String nickname;
        public String codRegisto;
        public String telefone;
        public String hasApp;
        public String statusApp;

        /**
         * 1 marks a client in this employee's portfolio. getAllUsers counts these into myClients.
         */
        public Integer pertenceMinhaCarteira;

        /**
         * A HashMap keeps no insertion order, so the display order of the labels is stored
         * separately in the static managerOrder list.
         */
        public HashMap<String, String> managers;


        public ListViewItem(String i, String n, String ns, String di, String e, String dn, String s, String pt, String ne, String ratio, String countDays, String nickname, String codRegisto, Integer pertenceMinhaCarteira) {
            image   = i;
            name    = n;
            numSocio= ns;
            dataInscricao = di;
            email   = e;
            dataNascimento = dn;
            sexo    = s;
            id_planoTreino = pt;
            numEsquema = ne;
            this.ratio = ratio;
            this.countDays = countDays;
            this.nickname = nickname;
            this.codRegisto = codRegisto;
            this.pertenceMinhaCarteira = pertenceMinhaCarteira;
            this.managers = new HashMap<>();
        }

       /**
        * A repeated type overwrites the earlier nickname, because put replaces the value.
        */
       public void addManager(String type, String nickname){
            this.managers.put(type, nickname);
        }
    }

    /**
     * Builds a new adapter on every load. The ClientFilter set here is replaced right afterwards
     * when getAllUsers clicks one of the buttons.
     */
    public void addAdapterToListView(List<ListViewItem> items){

        ClientFilter=nickname;

        //create the adapter
        adapter=new CustomListViewUsersAdapter(getActivity(), items, this);
        // canUpdateManagers comes from the same reply, and getAllUsers parses it before calling
        // this method.
        adapter.setCanUpdateManagers(canUpdateManagers);

        //set the adapter to listView
        listViewUsers.setAdapter(adapter);

        // Client data is read back from the clicked row's views into fields. The dialogs and
        // genericOperation then use these fields, so they always refer to the last row clicked.
        listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {


                //Variáveis do menu
                textViewNumSocio = (TextView)view.findViewById(R.id.itemTextViewNumSocio);
                textViewNumSocio2 = (TextView)view.findViewById(R.id.itemTextViewNumSocio2);
                textViewNome = (TextView)view.findViewById(R.id.itemTextViewNome);
                textViewDateEntry = (TextView)view.findViewById(R.id.itemTextViewDataInscricao);
                textViewEmail = (TextView)view.findViewById(R.id.itemTextViewEmail);
                textViewDateBorn = (TextView)view.findViewById(R.id.itemTextViewDataNascimento);
                textViewGenre = (TextView)view.findViewById(R.id.itemTextViewSexo);
                textViewIdPlanoTreino = (TextView)view.findViewById(R.id.itemTextViewIdPlanoTreino);
                textViewNumEsquema = (TextView)view.findViewById(R.id.itemTextViewNumEsquema);

                imageViewPhoto = (ImageView)view.findViewById(R.id.itemImageViewExercise);


                SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                Gson gson = new Gson();
                String jsonText = prefs.getString("arrayModulos", null);
                // The module list is stored as a JSON string array. The options dialog opens only
                // when that list contains "2".
                String[] textModulo = gson.fromJson(jsonText, String[].class);


                boolean canShowOptionsMenu = false;

                for (String s : textModulo) {
                    if(s.equals("2"))
                        canShowOptionsMenu = true;
                }

                //Mostrar popup
                if(canShowOptionsMenu){

                    // Rows named "Protegido" get the cancel-only dialog, matching getAllUsers,
                    // which gives such rows no photo.
                    if(textViewNome.getText().toString().equals("Protegido"))
                        showOptionsMenuBlocked();
                    else
                        showOptionsMenu();
                }


            }

        });

        // Enter filters at once and cancels any pending debounce run, so the same text is not
        // filtered again a second later.
        inputSearch.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the key is the "enter" button
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press

                    //Esconde o keyboard
                    hideKeyboard();
                    filter();

                    stopSearchTimer();
                    return true;
                }

                return false;
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            // Each edit restarts a one-second timer. Typing "ana" quickly removes and re-posts the
            // callback on each letter, so filter runs once, 1000 ms after the final "a".
            public void afterTextChanged(Editable s) {

                if(statusSearchCanceled) {
                    filter();
                    stopSearchTimer();
                }else{
                    resetSearchTimer();
                }

                // Cleared here, so only the single change caused by refresh skips the timer.
                statusSearchCanceled = false;


            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

        });
    }

    /**
     * Applies the same integer test as the buttons, using whichever ClientFilter is current. It
     * needs a non-null adapter.
     */
    private void filter() {
        if (isValidInteger(inputSearch.getText().toString())) {
            String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
            adapter.filter(text, 0, ClientFilter);
        } else {
            String text = inputSearch.getText().toString().toLowerCase(Locale.getDefault());
            adapter.filter(text, 1, ClientFilter);
        }
    }

    /**
     * Restarts the search timer.
     */
    public void resetSearchTimer(){
        // Removing before posting keeps at most one pending callback.
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopSearchTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * Created with the fragment, so the callback runs on the thread that built it, which is the UI
     * thread for a fragment.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable(){
        @Override
        public void run() {
            filter();
        }

    };


    /**
     * Integer.valueOf never returns null, so the result is true whenever parsing succeeds. "-12"
     * and "+5" pass; "12.5", "" and out-of-range values such as "3000000000" return false.
     */
    public static Boolean isValidInteger(String inputValue){
        try{
            Integer val = Integer.valueOf(inputValue);
            return val != null;
        }catch (final NumberFormatException nfe){
            return false;
        }
    }



    /**
     * Choices are dispatched by comparing label text, so each label in options must equal the
     * string in its matching equals check.
     */
    private void showOptionsMenu(){

        final CharSequence[] options = {"Come\u00e7ar Treino", "Editar Plano de Treino", "Editar Avalia\u00e7\u00f5es F\u00edsicas", "Editar Ficha Anamnese", "Cancelar"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        // The title uses the second member-number view, while the launched screens use
        // textViewNumSocio.
        builder.setTitle("Gest\u00e3o do Cliente n\u00ba" + textViewNumSocio2.getText().toString());
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if(options[item].equals("Editar Plano de Treino")) {

                    Intent trainingPlanHistoryActivity = new Intent(getActivity().getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
                    trainingPlanHistoryActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
                    trainingPlanHistoryActivity.putExtra("numEsquema", textViewNumEsquema.getText().toString());
                    trainingPlanHistoryActivity.putExtra("id_planoTreino", textViewIdPlanoTreino.getText().toString());
                    startActivity(trainingPlanHistoryActivity);

                }else if(options[item].equals("Come\u00e7ar Treino")){

                    LayoutInflater inflater = LayoutInflater.from(getActivity());

                    // This fragment is passed in as the observer, so the op 1 branch of
                    // genericOperation is what opens the exercise list.
                    ManagerUtilities managerUtilities = new ManagerUtilities(getContext(), inflater,VirtualGymListUsersActivity.this);
                    //Start trainning plan
                    managerUtilities.startTrainningPlan(Integer.parseInt(textViewNumSocio.getText().toString()));

                }else if(options[item].equals("Editar Avalia\u00e7\u00f5es F\u00edsicas")) {

                    Intent physicalEvaluationActivity = new Intent(getActivity().getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);
                    physicalEvaluationActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
                    physicalEvaluationActivity.putExtra("sex", textViewGenre.getText().toString());
                    startActivity(physicalEvaluationActivity);

                }else if(options[item].equals("Editar Ficha Anamnese")) {

                    Intent fichaAnamneseActivity = new Intent(getActivity().getApplicationContext(), VirtualGymFichaAnamneseActivity.class);
                    fichaAnamneseActivity.putExtra("numSocio", textViewNumSocio.getText().toString());
                    fichaAnamneseActivity.putExtra("sex", textViewGenre.getText().toString());

                    // The birth date comes from the view's content description in yyyy-MM-dd form,
                    // not from its visible text. A parse failure sends "0" as the age.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar getDob = Calendar.getInstance();


                    try {
                        getDob.setTime(  df.parse( textViewDateBorn.getContentDescription().toString() )) ;
                        fichaAnamneseActivity.putExtra("age", String.valueOf(getAge(getDob)));
                    } catch (ParseException e) {
                        fichaAnamneseActivity.putExtra("age", "0");
                    }


                    startActivity(fichaAnamneseActivity);

                }else if(options[item].equals("Cancelar")) {

                    dialog.dismiss();

                }
            }
        });
        builder.show();
    }

    /**
     * Subtracts the birth year from the current year, then takes one off if the birthday has not
     * yet come this year. A year difference of 30 with the birthday later in the current month
     * gives 29. Calendar's zero-based months do not matter here, because only relative order is
     * compared.
     */
    public static int getAge(Calendar dob) {

        Calendar today = Calendar.getInstance();

        int curYear = today.get(Calendar.YEAR);
        int dobYear = dob.get(Calendar.YEAR);

        int age = curYear - dobYear;

        // if the birthday has not occured this year (today's date is "before" the birth date)
        //see if the birth date has occured yet this year
        int curMonth = today.get(Calendar.MONTH);
        int dobMonth = dob.get(Calendar.MONTH);
        if (dobMonth > curMonth) { // this year can't be counted!
            age--;
        } else if (dobMonth == curMonth) { // same month? check for day
            int curDay = today.get(Calendar.DAY_OF_MONTH);
            int dobDay = dob.get(Calendar.DAY_OF_MONTH);
            if (dobDay > curDay) { // this year can't be counted!
                age--;
            }
        }

        return age;
    }


    private void showOptionsMenuBlocked(){

        // The dialog offers a single Cancelar option, and picking it dismisses the dialog.
        final CharSequence[] options = {"Cancelar"};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle("Cliente Protegido n\u00ba" + textViewNumSocio2.getText().toString());

        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                if(options[item].equals("Plano de Treino Indispon\u00edvel")) {

                    dialog.dismiss();

                }
                if(options[item].equals("Avalia\u00e7\u00f5es F\u00edsicas Indispon\u00edveis")) {

                    dialog.dismiss();

                }
                if(options[item].equals("Cancelar")) {

                    dialog.dismiss();

                }
            }
        });
        builder.show();
    }

    /**
     * Must run before onCreateView attaches listeners, because the buttons and search box are
     * looked up here.
     */
    public void importarAssets(View view){
        inputSearch = (EditText)view.findViewById(R.id.inputSearch);
        inputSearch.setHint("Pesquisar cliente ...");

        TabHost tab = (TabHost)view.findViewById(R.id.tabHost2);
        listViewUsers = (ListView)view.findViewById(R.id.listUsersListView);

        botaoClube =  (Button)view.findViewById(R.id.botaoClube);
        botaoProf =  (Button)view.findViewById(R.id.botaoProf);

    }

    /**
     * These ManagerUtilities callbacks have empty bodies, so this fragment ignores the selections
     * they report.
     */
    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario selectedProf) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario selectedProf) {

    }

    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int op) {

        // Only op 1 is handled. It opens the exercise list for the last clicked client, with the
        // picked item's id as the plan id.
        if(op == 1) {
            Intent mainScreen = new Intent(getActivity().getApplicationContext(), VirtualGymListExercisesActivity.class);
            mainScreen.putExtra("numSocio", textViewNumSocio.getText().toString());
            mainScreen.putExtra("id_planoTreino", String.valueOf(spinnerItem.id));
            startActivity(mainScreen);
        }
    }

    //Obter todos os clientes
    public void getAllUsers(){

        RequestParams params = new RequestParams();

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // With no current gym stored, nothing is requested and no dialog is shown. The adapter
        // then stays null.
        if(!prefs.getString("ginasioActual", "").equals("")) {

            //Mete no ecra a informação de que está a carregar a lista de clientes
            if (progressDialog2 == null) {
                progressDialog2 = ProgressDialog.show(getActivity(), "", "A carregar a lista de Clientes.\n\nPor favor aguarde...");
            } else if (!progressDialog2.isShowing()) {
                progressDialog2 = ProgressDialog.show(getActivity(), "", "A carregar a lista de Clientes.\n\nPor favor aguarde...");
            }


            params.put("method", "getAllUsersOfEmployeesAppsNew");
            params.put("gymName", prefs.getString("ginasioActual", ""));
            // The employee number falls back to " - " when it is not stored.
            params.put("numFuncionario", prefs.getString("numFuncionario", " - "));

            System.out.println("\n\n\n\n\n\n\n\n" + prefs.getString("ginasioActual", "") + "\n\n\n\n\n");

            prefs.getString("ginasioActual", "");


            AsyncHttpClient clientHttp = new AsyncHttpClient();
            // The token is read from preferences on every call, so a retry after renewal sends
            // whatever token is stored at that moment.
            clientHttp.addHeader("Authorization", "Bearer " + getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken"));
            clientHttp.addHeader("Content-type", "application/json");
            clientHttp.get("https://app.example/api/apiUsers.php", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int StatusCode, Header[] headers, byte[] Response) {

                    String resposta="";

                    try {
                        // Every Java platform supports UTF-8, so this catch is not expected to
                        // run.
                        resposta = new String(Response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    //Verificar erro
                    JSONObject json_dataBase;
                    try {
                        json_dataBase = new JSONObject(resposta);

                        // A reply with a status field outside 200–299, such as 401, takes this
                        // path. Replies without the field skip it. The method returns before
                        // parsing and leaves progressDialog2 showing, and the retry reuses that
                        // dialog because it is still showing.
                        if (json_dataBase.has("status")) if (json_dataBase.getInt("status") < 200 || json_dataBase.getInt("status") > 299) {

                            //Token invalido ---> Gerar

                            // Create the observer which updates the UI.
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
                            requestToReload = 4;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext() ,progressDialog);

                            return;
                        }

                    } catch (JSONException e) {
                        // A reply that is not JSON is only logged here. The next block then throws
                        // at the first getInt and ends with an empty list.
                        e.printStackTrace();
                    }


                    // Create a List to contain the List View Items.
                    List<ListViewItem> items = new ArrayList<ListViewItem>();

                    // Counts portfolio rows for the second button's label and for choosing which
                    // filter to apply after loading.
                    int myClients = 0;

                    //Set Data
                    try {


                        // canUpdateManagers is read without a has() check, so a reply missing it
                        // throws and leaves items empty.
                        canUpdateManagers = (new JSONObject(resposta).getInt("canUpdateManagers")) == 1;

                        JSONArray json_userDataArray = new JSONObject(resposta).getJSONArray("getAllUsersOfEmployeesApps");

                        JSONArray managerTypes = new JSONArray();

                        if(new JSONObject(resposta).has("spinnerItems"))
                            managerTypes = new JSONObject(resposta).getJSONArray("spinnerItems");


                        JSONArray managerTypesAndIds = new JSONArray();

                        if(new JSONObject(resposta).has("managerTypesAndIds"))
                            managerTypesAndIds = new JSONObject(resposta).getJSONArray("managerTypesAndIds");

                        // The shared spinnerItems list is built only while it is null, so later
                        // replies leave it unchanged.
                        if(ManagerUtilities.spinnerItems == null) {

                            ManagerUtilities.spinnerItems = new ArrayList<>();

                            JSONObject row;
                            for (int i = 0; i < managerTypesAndIds.length(); i++) {

                                row = managerTypesAndIds.getJSONObject(i);

                                ManagerUtilities.SpinnerItem spinnerItem = new ManagerUtilities.SpinnerItem(row.getInt("idAreaResponsavel"), row.getString("descricao"));

                                ManagerUtilities.spinnerItems.add(spinnerItem);


                            }
                        }


                        // Falls back to "Gestor" when the reply gives no label.
                        String gestorLabel = "Gestor";
                        if(new JSONObject(resposta).has("gestorLabel"))
                            gestorLabel = new JSONObject(resposta).getString("gestorLabel");

                        for (int i = 0; i < json_userDataArray.length(); i++) {

                            JSONObject json_dataUser = json_userDataArray.getJSONObject(i);


                            String fotoUrl = "";
                            // Rows named "Protegido" keep an empty photo URL. All others get a URL
                            // built from their numSocio.
                            if (!json_dataUser.getString("nome").equals("Protegido"))
                                fotoUrl = "https://s3.amazonaws.com/example-bucket/images/users/" + json_dataUser.getString("numSocio") + ".jpg";


                            if(json_dataUser.getInt("pertenceMinhaCarteira")==1)
                                myClients++;


                            String numEsquema = json_dataUser.getString("numEsquema");
                            // JSONObject.getString returns "null" for a JSON null, so the "ToOpen"
                            // values replace the defaults only when they hold real data.
                            if(!json_dataUser.getString("numEsquemaToOpen").equals("null"))
                                numEsquema = json_dataUser.getString("numEsquemaToOpen");
                            String id_planoTreino = json_dataUser.getString("id_planoTreino");
                            if(!json_dataUser.getString("id_planoTreinoToOpen").equals("null"))
                                id_planoTreino = json_dataUser.getString("id_planoTreinoToOpen");


                            // Create the item with the client data and photo.
                            ListViewItem listViewItem = new ListViewItem(fotoUrl, json_dataUser.getString("nome"), json_dataUser.getString("numSocio"), json_dataUser.getString("dataIncricao"), json_dataUser.getString("email"), json_dataUser.getString("dataDeNascimento"), json_dataUser.getString("sexo"), id_planoTreino, numEsquema, json_dataUser.getString("ratio"), json_dataUser.getString("countDays"), json_dataUser.getString("nickname"), json_dataUser.getString("codRegisto"), json_dataUser.getInt("pertenceMinhaCarteira"));
                            listViewItem.hasApp = json_dataUser.getString("hasApp");
                            listViewItem.telefone = json_dataUser.getString("numeroTelemovel");

                            // The static managerOrder is cleared and rebuilt for every row. After
                            // the loop it holds the last row's labels: gestorLabel first, then
                            // each spinnerItems type. With zero rows it is left as it was.
                            if (CustomListViewUsersAdapter.managerOrder == null)
                                CustomListViewUsersAdapter.managerOrder = new ArrayList<>();
                            else CustomListViewUsersAdapter.managerOrder.clear();

                            listViewItem.addManager(gestorLabel, json_dataUser.getString("nickname"));

                            CustomListViewUsersAdapter.managerOrder.add(gestorLabel);

                            // Each spinnerItems entry names a key in the client object. A missing
                            // key throws, which drops that row and the rest, while rows already
                            // added are kept.
                            for (int j = 0; j < managerTypes.length(); j++) {
                                String type = managerTypes.getString(j);
                                String manager = json_dataUser.getString(type);

                                listViewItem.addManager(type, manager);

                                CustomListViewUsersAdapter.managerOrder.add(type);
                            }


                            // Add the ListItem to the List View.
                            items.add(listViewItem);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Adicionar a lista de items no listview
                    // A screen left before the reply only closes its loading dialog.
                    if(getActivity()==null) {
                        progressDialog2.dismiss();
                        return;
                    }

                    addAdapterToListView(items);


                    // For example, 40 rows with 12 in the portfolio give "CLUBE (40)" and
                    // "<nickname> (12)".
                    botaoClube.setText("CLUBE (" + items.size() + ")");
                    botaoProf.setText(nickname + " (" + myClients + ")");


                    // performClick runs the button handler, which highlights it and applies its
                    // filter. The adapter was just set, so that handler does not return early.
                    if(myClients>0)
                        botaoProf.performClick();
                    else
                        botaoClube.performClick();


                    hideKeyboard();


                    progressDialog2.dismiss();

                }

                @Override
                public void onFailure(int StatusCode, Header[] headers, byte[] Response, Throwable error) {

                    Log.i("Tag", "Falhou o pedido.");
                    // The dialog is dismissed first. The toast needs an attached activity, so it
                    // is skipped if the screen was left.
                    progressDialog2.dismiss();

                    if(getActivity()!=null)
                        Toast.makeText(getActivity().getBaseContext(), "Falhou a comunica\u00e7\u00e3o com o servidor.\n\nPor favor, tente novamente.", Toast.LENGTH_LONG).show();
                }
            });

        }
    }

    @Override
    public void onTokenChange(Integer res) {
        // 1 signals a renewed token and replays the pending request. Any other value logs the user
        // out.
        if(res == 1){
            if(requestToReload != null){
                if(requestToReload == 4) {

                    getAllUsers();

                }

                // Cleared so that later token changes do not run the request again.
                requestToReload = null;
            }
        } else {

            ((MainActivity)getActivity()).logout();
        }
    }

    // This is the Observer that will get the updated data
    public class NameObserver implements Observer {

        private String name = null;

        @Override
        public void update(Observable obj, Object arg) {
            System.out.println( "updated para " + ((MainActivity)getActivity()).ms.s );
            if(arg instanceof String) {
                name = (String)arg;
                System.out.println( "NameObserver: Name changed to " + name );
                getAllUserOfEmployee();
            }else {
                System.out.println( "NameObserver: Some other change to subject!"  );
            }
        }
    }
}
