/*
 * Loads one gym's group-class schedule from the server, groups it by date and lets the user step
 * through it one day at a time. getAllClasses fills aulasDaSemana, keyed by "yyyy-MM-dd" strings,
 * and arrayImagens. It then writes the server date into the header views and builds an adapter for
 * that day. previousButton and nextButton read that header text back to find the current day, so
 * the header is the shared state that tracks the selected day; both then call filterArray to show
 * one day. A non-2xx "status" in the reply starts token renewal, and the result comes back through
 * onTokenChange.
 */
package com.syrevan.LifeStyle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.LifeStyle.library.CustomListViewClassesAdapter;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymListClassesActivity extends Fragment implements TokenObserver {


    /**
     * Holds the selected day as "dd 'de' MMMM 'de' yyyy" text in the default locale.
     * previousButton and nextButton parse this text back into a Date, so any other format written
     * here breaks navigation.
     */
    private TextView anoActual;
    /**
     * Shows the selected day's weekday name followed by a comma, written with the "EEEE','"
     * pattern.
     */
    private TextView mesActual;

    private ListView listViewHistory;

    private ProgressDialog progressDialog;

    /**
     * Stays null until a load builds one. onCreateView and onResume treat null as "not loaded
     * yet", and ClassesItem.setImagem refreshes whatever adapter is current.
     */
    public CustomListViewClassesAdapter adapter;

    public ImageLoaderImageGroupClass imageLoaderGroupClasses;
    /**
     * Filled only by configBarraInicial, with today and the six days before it, sorted by the
     * TreeSet's natural ascending order.
     */
    public TreeSet<Date> datasDisponiveis;
    /**
     * Maps each "dia" string from the server to that day's classes, in the order the server sent
     * them. getAllClasses replaces the whole map before each request, so it is empty while a
     * reload is in flight.
     */
    private LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana;

    private ImageView nextButton;
    private ImageView previousButton;

    /**
     * Distinct image names from the last reply, in first-seen order, so each image is requested
     * once.
     */
    private ArrayList<String> arrayImagens;

    /**
     * Last day passed to filterArray. getAllClasses uses it after a reload to walk the header back
     * to that day.
     */
    private String diaEscolhido;
    private LinearLayout BarraPrincipal;

    // Token Stuff
    private Integer requestToReload = null;
    /**
     * Set only when the server rejects the token, so this fragment can register for the renewal
     * result.
     */
    private Subject mAccessTokenUtilities;

    // Role Stuff
    private String role;
    /**
     * Sent as the "numFuncionario" request parameter. It is read from preferences and is empty
     * when nothing is stored.
     */
    private String numFunc;

    private boolean favoritos; // Modo Favoritos ou Normal
    /**
     * Passed to adapter.filter by the favourites toggles.
     */
    private int position;

    /**
     * Static, so every instance shares it. It is updated only when a reply contains
     * "modoPreReserva"; otherwise it keeps the value from the last reply that did.
     */
    public static int modoPreReserva = 0;

    /**
     * Cached layout, returned on later onCreateView calls once an adapter exists, so the views
     * keep their listeners and header text.
     */
    View rootView = null;

    /**
     * On the first call it binds the views, reads role and employee number from preferences and
     * wires the arrows. Data is not loaded here; onResume starts the first load. Later calls, once
     * an adapter exists, return the cached view instead.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated on every call, but thrown away when the cached view is reused.
        View rootView = inflater.inflate(R.layout.list_classes, container, false);



            // A non-null adapter means data was already loaded into the cached view, so rebuilding
            // it would lose the header date and list.
            if (adapter == null) {

                // Masks out the size class. Large and extra-large screens are locked to landscape;
                // normal and small screens are locked to portrait.
                if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // Must run before the listeners below are set, because it assigns previousButton
                // and nextButton.
                importarAssets(rootView);

                imageLoaderGroupClasses = new ImageLoaderImageGroupClass(getActivity().getApplicationContext());

                SharedPreferences prefs = this.getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                // Clears the "UpdateView" flag each time the view is first built.
                prefs.edit().remove("UpdateView").commit();

                numFunc = (prefs.getString("numFuncionario", ""));

                // Prefers "cod_cargo" and falls back to "cargo" only when "cod_cargo" is missing
                // or empty; the result is sent as the "role" parameter.
                if ((prefs.getString("cod_cargo", "")).equals("")) {
                    role = prefs.getString("cargo", "");
                } else {
                    role = prefs.getString("cod_cargo", "");
                }

                LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana = new LinkedHashMap<>();

                favoritos = false;


                ((MainActivity) getActivity()).setActionBarTitle("Aulas de Grupo");

                previousButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        previousButton();
                    }
                });

                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        nextButton();
                    }
                });

                // Without this call the fragment's onCreateOptionsMenu is never invoked, so the
                // refresh item would not appear.
                setHasOptionsMenu(true);

                this.rootView = rootView;
            } else {
                rootView = this.rootView;
            }


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflates through the host activity's inflater into the menu the fragment receives.
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handle item selection

        switch (item.getItemId()) {
            // Reloads the whole schedule, which resets aulasDaSemana and the image list before the
            // request.
            case R.id.refreshItem:
                getAllClasses();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }

    }

    /**
     * Loads only on the first resume (adapter still null), so returning from the details screen
     * keeps the shown day. It also attaches a new name observer each time.
     */
    @Override
    public void onResume() {

        super.onResume();

        if (adapter == null) {
            getAllClasses();
        }


        ((MainActivity) getActivity()).setActionBarTitle("Aulas de Grupo");

        MainActivity ma = (MainActivity) getActivity();
        // Kept in a field so onPause removes the exact instance added here, leaving at most one
        // attached while the fragment is resumed.
        nob = new NameObserver();
        // Added on every resume and removed on pause.
        ma.ms.addObserver(nob);


    }

    private NameObserver nob;

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).ms.deleteObserver(nob);
    }

    /**
     * Reloads the schedule whenever the activity's observable notifies with a String argument;
     * notifications with any other argument type, or with null, are ignored.
     */
    public class NameObserver implements Observer {
        private String name = null;

        @Override
        public void update(Observable obj, Object arg) {
            if(arg instanceof String){
                getAllClasses();
            }

        }
    }

    /**
     * Binds the views and creates the progress dialog. getAllClasses shows that dialog, so this
     * must run before any load.
     */
    public void importarAssets(View view) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("A carregar dados... Por favor, aguarde.");


        BarraPrincipal = (LinearLayout) view.findViewById(R.id.BarraPrincipal);


        listViewHistory = (ListView) view.findViewById(R.id.listHistory);

        previousButton = (ImageView) view.findViewById(R.id.previousButton);
        nextButton = (ImageView) view.findViewById(R.id.nextButton);

        anoActual = (TextView) view.findViewById(R.id.anoActual);
        mesActual = (TextView) view.findViewById(R.id.mesActual);
    }

    /**
     * Converts Calendar's weekday numbering (Sunday = 1) to Monday = 1 through Sunday = 7. For
     * example, Calendar.SUNDAY returns 7 and Calendar.MONDAY returns 1. The -1 default is returned
     * only if no case matches, and all seven weekdays are covered.
     */
    private int getWeekDay() {
        Calendar calendar = Calendar.getInstance();
        int selectedDay = calendar.get(Calendar.DAY_OF_WEEK);
        int retorno = -1;

        switch (selectedDay) {
            case Calendar.SUNDAY:
                retorno = 7;
                break;
            case Calendar.MONDAY:
                retorno = 1;
                break;
            case Calendar.TUESDAY:
                retorno = 2;
                break;
            case Calendar.WEDNESDAY:
                retorno = 3;
                break;
            case Calendar.THURSDAY:
                retorno = 4;
                break;
            case Calendar.FRIDAY:
                retorno = 5;
                break;
            case Calendar.SATURDAY:
                retorno = 6;
                break;
        }

        return retorno;
    }

    /**
     * Moves the header back by exactly one day if any class date lies within eight days before the
     * shown day, counting the new day itself. The display steps to the adjacent day, not to the
     * date that was found. Example: shown day D, and the nearest earlier key is D-4. The loop
     * matches at i = 3 from D-1, the header becomes D-1, and filterArray hides the list because
     * D-1 has no classes. If nothing matches, only the arrow turns grey.
     */
    private void previousButton() {

        // Stepping back always leaves a later day to return to, so the next arrow is set active
        // before any check.
        nextButton.setImageResource(R.drawable.bt_next_musc);

        // The default-locale patterns must match those used to write the header in getAllClasses,
        // or the parse below fails and date stays null.
        SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEEE','");
        SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

        String anoAtualS = (String) anoActual.getText();
        String text = (String) mesActual.getText();

        Date date = null;
        try {
            date = DATE_FORMAT_ANO.parse(anoAtualS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Keys in aulasDaSemana are "yyyy-MM-dd" strings, so every day is converted to this form
        // before lookup.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String newFormat = formatter.format(date);

        try {
            Date dataBarraInicial = formatter.parse(newFormat);

            Date dataDiaSeguinteBarra = lessDay(dataBarraInicial, 1);

            String dataMesSeguinte = DATE_FORMAT_MES.format(dataDiaSeguinteBarra);

            String dataDiaSeguinteBarraS = formatter.format(dataDiaSeguinteBarra);

            Date dataDiaSeguinteBarraD = formatter.parse(dataDiaSeguinteBarraS);

            String dataDiaSeguinteBarraST = DATE_FORMAT_ANO.format(dataDiaSeguinteBarraD);

            boolean verificarMenosDias = false;

            // Checks i = 0..7, eight days in all, starting at the candidate day and going
            // backwards.
            for (int i = 0; i <= 7; i++) {
                Date dataDiaSeguinteVerificar = lessDay(dataDiaSeguinteBarraD, i);
                if (verifyIfExistDate(formatter.format(dataDiaSeguinteVerificar))) {

                    verificarMenosDias = true;
                    break;
                }
            }

            if (verificarMenosDias) {
                previousButton.setImageResource(R.drawable.bt_previous_musc);
                anoActual.setText(dataDiaSeguinteBarraST);
                mesActual.setText(dataMesSeguinte);

                // Also records the day in diaEscolhido, so a reload returns here.
                filterArray(dataDiaSeguinteBarraS);

                if (verificarMenosDias) {

                    if(verifyIfExistDate(formatter.format(lessDay(dataDiaSeguinteBarraD, 1)))) {
                        previousButton.setImageResource(R.drawable.bt_previous_musc);
                    }

                } else {
                    previousButton.setImageResource(R.drawable.bt_previous_grey);
                }


            } else {
                previousButton.setImageResource(R.drawable.bt_previous_grey);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirror of previousButton going forward. It moves the header one day ahead when any of the
     * next eight days, counting that day, has classes; otherwise it greys the next arrow. Example:
     * shown day D, next key D+2. The loop matches at i = 1 from D+1, and the header becomes D+1
     * with its list hidden.
     */
    private void nextButton() {

        // Stepping forward always leaves an earlier day, so the previous arrow is set active
        // first.
        previousButton.setImageResource(R.drawable.bt_previous_musc);

        SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEEE','");
        SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

        String anoAtualS = (String) anoActual.getText();
        String text = (String) mesActual.getText();

        Date date = null;
        try {
            date = DATE_FORMAT_ANO.parse(anoAtualS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String newFormat = formatter.format(date);

        try {
            Date dataBarraInicial = formatter.parse(newFormat);

            Date dataDiaSeguinteBarra = addDay(dataBarraInicial, 1);

            String dataMesSeguinte = DATE_FORMAT_MES.format(dataDiaSeguinteBarra);

            String dataDiaSeguinteBarraS = formatter.format(dataDiaSeguinteBarra);

            Date dataDiaSeguinteBarraD = formatter.parse(dataDiaSeguinteBarraS);

            String dataDiaSeguinteBarraST = DATE_FORMAT_ANO.format(dataDiaSeguinteBarraD);

            boolean verificarMaisDias = false;

            // Eight checks, from the candidate day to seven days after it.
            for (int i = 0; i <= 7; i++) {
                Date dataDiaSeguinteVerificar = addDay(dataDiaSeguinteBarraD, i);
                if (verifyIfExistDate(formatter.format(dataDiaSeguinteVerificar))) {

                    verificarMaisDias = true;
                    break;
                }
            }

            if (verificarMaisDias) {
                nextButton.setImageResource(R.drawable.bt_next_musc);
                anoActual.setText(dataDiaSeguinteBarraST);
                mesActual.setText(dataMesSeguinte);

                filterArray(dataDiaSeguinteBarraS);

                if (verificarMaisDias) {
                    nextButton.setImageResource(R.drawable.bt_next_musc);

                } else {
                    nextButton.setImageResource(R.drawable.bt_next_grey);
                }

            } else {
                nextButton.setImageResource(R.drawable.bt_next_grey);
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts whole days between the given "yyyy-MM-dd" day and the device's current date, then
     * presses the arrows that many times. Each press starts from the header text, so this assumes
     * the header shows today. getAllClasses sets it from the server date, which has just passed
     * the five-minute check. A press that finds no classes in range does not move the header, so
     * the walk can end short of the target day.
     */
    private void goToDay(String day) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date dayDate = formatter.parse(day);
            Date aux = new Date();
            String todayaux = formatter.format(aux);
            Date today = formatter.parse(todayaux);

            // Both dates are midnight values from yyyy-MM-dd, so dividing the millisecond gap by
            // 86,400,000 gives days. For example, 259,200,000 ms gives 3, which means three
            // nextButton() steps. Rounding keeps a day an hour shorter or longer across a
            // daylight-saving change a whole day.
            int diffDays = (int) Math.round((dayDate.getTime() - today.getTime()) / (1000.0 * 60 * 60 * 24));

            // Positive differences step forward and negative ones step back, one day per pass,
            // until the count reaches zero.
            while (diffDays != 0) {
                if (diffDays > 0) {
                    nextButton();
                    diffDays--;
                } else {
                    previousButton();
                    diffDays++;
                }

            }

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    /**
     * Calendar.add rolls over month and year ends, so for example adding 1 to the last day of a
     * month gives the first day of the next month. The time of day is kept.
     */
    public Date addDay(Date dia, int numeroDias) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dia);
        calendar.add(Calendar.DAY_OF_MONTH, numeroDias);

        return new Date(calendar.getTimeInMillis());
    }

    /**
     * Same as addDay with the count negated, so lessDay(d, 1) is the previous calendar day.
     */
    public Date lessDay(Date dia, int numeroDias) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dia);
        calendar.add(Calendar.DAY_OF_MONTH, -numeroDias);

        return new Date(calendar.getTimeInMillis());
    }

    /**
     * Scans every key and compares by exact string equality. The argument must therefore use the
     * same zero-padded "yyyy-MM-dd" form as the server's "dia" values.
     */
    public boolean verifyIfExistDate(String dia) {

        boolean existe = false;

        for (Map.Entry<String, ArrayList<ClassesItem>> entry : aulasDaSemana.entrySet()) {
            String key = entry.getKey();

            if (key.equals(dia)) {
                existe = true;
                break;
            }

        }

        return existe;
    }

    /**
     * Builds a map with at most one entry, because map keys are unique. It then installs a new
     * adapter for that day, or hides the list when the day has no classes.
     */
    public void filterArray(String dia) {

        // Recorded before the lookup, so a day without classes is still remembered and restored
        // after a reload.
        diaEscolhido = dia;

        LinkedHashMap<String, ArrayList<ClassesItem>> diaAula = new LinkedHashMap<String, ArrayList<ClassesItem>>();

        for (Map.Entry<String, ArrayList<ClassesItem>> entry : aulasDaSemana.entrySet()) {
            String key = entry.getKey();

            if (key.equals(dia)) {

                diaAula.put(key, entry.getValue());

            }

        }

        if (diaAula.size() > 0) {
            listViewHistory.setVisibility(View.VISIBLE);
            // A fresh adapter is created on every call, replacing the field that setImagem and the
            // favourites toggles use.
            adapter = new CustomListViewClassesAdapter(getContext(), diaAula, dia, VirtualGymListClassesActivity.this);
            listViewHistory.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        } else {
            listViewHistory.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Fills datasDisponiveis with the current moment and the same time on each of the six previous
     * days, seven dates in all, each keeping the current time of day.
     */
    public void configBarraInicial() {
        Calendar calendar = Calendar.getInstance();

        this.datasDisponiveis = new TreeSet<Date>();

        this.datasDisponiveis.add(calendar.getTime());

        for (int i = 0; i < 6; i++) {
            calendar.add(Calendar.DATE, -1);
            this.datasDisponiveis.add(calendar.getTime());
        }

    }

    /**
     * Sends nothing, and shows nothing, when no "ginasioActual" is stored. Otherwise it requests
     * the class map, and the reply drives the token check, grouping by day, image loading, clock
     * check, header setup and restoring diaEscolhido.
     */
    private void getAllClasses() {

        // Reset before the request, so navigation sees no dates until the reply has been parsed.
        aulasDaSemana = new LinkedHashMap<String, ArrayList<ClassesItem>>();

        arrayImagens = new ArrayList<String>();

        SharedPreferences prefs = this.getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        if (!prefs.getString("ginasioActual", "").equals("")) {

            prefs.getString("ginasioActual", "");

            RequestParams params = new RequestParams();
            params.put("role", role);
            params.put("numFuncionario", numFunc);
            params.put("gymName", prefs.getString("ginasioActual", ""));

            // Dismissed at the start of both onSuccess and onFailure.
            progressDialog.show();

            // Falls back to the literal "accessToken" when no token is stored.
            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).
                    getString("accessToken","accessToken");

            RestClient.get("apiGroupClasses.php?method=getAllGroupClassesMapByEmployee", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    progressDialog.dismiss();
                    String stringResponse = "";
                    try {
                        // If decoding fails, stringResponse stays empty and both JSON parses below
                        // throw and are logged.
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        // A "status" field outside 200..299 means the token was refused. The
                        // fragment registers for renewal and sets requestToReload to 1 so that
                        // onTokenChange reloads. It returns before any schedule parsing.
                        if(jsonResponse.has("status")) {
                            if((jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymListClassesActivity.this);
                                requestToReload = 1;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);

                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject json = new JSONObject(stringResponse);

                        // A flag of 0 clears the list. The header, arrows and adapter field keep
                        // whatever the previous load left.
                        if (Integer.parseInt(json.getString("successGetAllGroupClassesMapByEmployee")) == 0) {
                            listViewHistory.setAdapter(null);

                        } else {

                            if (new JSONObject(stringResponse).has("modoPreReserva")) {
                                modoPreReserva = new JSONObject(stringResponse).getInt("modoPreReserva");
                            }

                            JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getAllGroupClassesMapByEmployee");


                            for (int i = 0; i < json_arrayData.length(); i++) {

                                JSONObject json_data = json_arrayData.getJSONObject(i);

                                // Uses the 17-argument constructor, which stores "null" strings
                                // for data_atividade and dataRegistoReserva and "0" for favoritos.
                                ClassesItem novaAula = new ClassesItem(json_data.getString("id_funcionariosAtividadesGrupo"),
                                        json_data.getString("dia_semana"), json_data.getString("hora"), json_data.getString("localAtividade"),
                                        json_data.getString("professorResponsavel"), json_data.getString("nomeAtividade"), json_data.getString("duracao"),
                                        json_data.getString("nome_imagem"), json_data.getString("gasto_calorico"), json_data.getString("intensidadeAula"),
                                        json_data.getString("code"), json_data.getString("lotacaoTotal"), json_data.getString("totalPreReservasLevantadas"),
                                        json_data.getString("totalPreReservasEfetuadas"), json_data.getString("totalReservas"), json_data.getString("dia"), null);

                                // Appends each class to its day's list, creating the list on the
                                // first class of that day. Classes therefore keep the server's
                                // order within each day.
                                if (aulasDaSemana.containsKey(json_data.getString("dia"))) {
                                    aulasDaSemana.get(json_data.getString("dia")).add(novaAula);
                                } else {
                                    aulasDaSemana.put(json_data.getString("dia"), new ArrayList<ClassesItem>());
                                    aulasDaSemana.get(json_data.getString("dia")).add(novaAula);
                                }

                                // Linear search so each image name is added once. For example,
                                // names A, B, A give a list of A and B.
                                boolean verificaImagem = false;
                                if (arrayImagens.size() > 0) {
                                    for (String imagem : arrayImagens) {
                                        if (imagem.equals(json_data.getString("nome_imagem"))) {
                                            verificaImagem = true;
                                            break;
                                        }
                                    }
                                    if (verificaImagem) {
                                    } else {
                                        arrayImagens.add(json_data.getString("nome_imagem"));
                                    }

                                } else {
                                    arrayImagens.add(json_data.getString("nome_imagem"));
                                }

                            }

                            // An empty array leaves the list and bar in their current visibility
                            // and skips the clock check and header setup.
                            if(json_arrayData.length() == 0){
                                showAlertDialogMessage("Sem Mapa de Aulas.","Lamentamos mas, de momento, " +
                                        "o seu clube não possuiu mapa de aulas.");
                            } else {
                                String imageUrlGroupClasses;

                                // One loader call for each distinct image name, each passed the
                                // whole day map.
                                for (String imagemPedido : arrayImagens) {
                                    imageUrlGroupClasses = "https://s3.amazonaws.com/VirtualGYM/images/LifeStyle/group_classes/mobile/" +
                                            imagemPedido + ".jpg";

                                    imageLoaderGroupClasses.DisplayImage(imageUrlGroupClasses, aulasDaSemana, imagemPedido);
                                }

                                // The server time is expected as "yyyy-MM-dd HH:mm"; parsing it is
                                // what the checks below depend on.
                                String date = json.getString("currDateTime");

                                SimpleDateFormat DATE_FORMAT_currDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                                // Compara a hora do servidor com a hora do dispositivo
                                try {
                                    // Both bounds are formatted and reparsed at minute precision,
                                    // so seconds are dropped before comparing. Example: device
                                    // time 10:07:45 gives bounds 10:02 and 10:12, so a server time
                                    // of 10:13 fails the check.
                                    Calendar deviceTime5Less = Calendar.getInstance();
                                    Calendar deviceTime5More = Calendar.getInstance();
                                    //Subtrair 5 minutos apartir da hora do dispositivo
                                    deviceTime5Less.add(Calendar.MINUTE, -5);
                                    //Adicionar 5 minutos apartir da hora do dispositivo
                                    deviceTime5More.add(Calendar.MINUTE, 5);

                                    String deviceTime5LessString = DATE_FORMAT_currDate.format(deviceTime5Less.getTime());
                                    String deviceTime5MoreString = DATE_FORMAT_currDate.format(deviceTime5More.getTime());

                                    //Responsavel por guardar a data que foi dita pelo servidor
                                    Date serverDate = DATE_FORMAT_currDate.parse(date);
                                    //Responsavel por guardar a data do dispositivo -5
                                    Date deviceTimeDate5Less = DATE_FORMAT_currDate.parse(deviceTime5LessString);
                                    //Responsavel por guardar a data do dispositivo +5
                                    Date deviceTimeDate5More = DATE_FORMAT_currDate.parse(deviceTime5MoreString);

                                    // A mismatch shows the alert and returns before the bar and
                                    // list are made visible.
                                    if(serverDate.before(deviceTimeDate5Less) ||
                                            serverDate.after(deviceTimeDate5More)) {
                                        showAlertDialogMessage("Falha de sincronização", "Lamentamos mas " +
                                                "não foi possível carregar as aulas.\n" +
                                                "\n" +
                                                "Verifique a hora do seu dispositivo.");
                                        return;
                                    }
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                BarraPrincipal.setVisibility(View.VISIBLE);
                                listViewHistory.setVisibility(View.VISIBLE);

                                DateFormat outputFormatter = new SimpleDateFormat("yyyy-MM-dd");

                                Date currentDate = null;

                                try {
                                    currentDate = DATE_FORMAT_currDate.parse(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // The adapter receives the full map plus the server's date
                                    // key. get returns null when that day has no classes, and the
                                    // list is then hidden. Any exception in this block is
                                    // swallowed.
                                    if (aulasDaSemana.get(outputFormatter.format(currentDate)) != null) {

                                        listViewHistory.setVisibility(View.VISIBLE);
                                        adapter = new CustomListViewClassesAdapter(getContext(), aulasDaSemana, outputFormatter.format(currentDate), VirtualGymListClassesActivity.this);
                                        listViewHistory.setAdapter(adapter);

                                    } else {
                                        listViewHistory.setVisibility(View.INVISIBLE);
                                    }
                                } catch (Exception ex) {

                                }

                                SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEEE','");
                                SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

                                DateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                                Date dataServidor = null;
                                try {
                                    dataServidor = inputFormatter.parse(date);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }


                                // These header strings are what previousButton and nextButton
                                // parse later, so their patterns must stay in step.
                                anoActual.setText(DATE_FORMAT_ANO.format(dataServidor));
                                mesActual.setText(DATE_FORMAT_MES.format(dataServidor));


                                String strDateTime = outputFormatter.format(dataServidor);

                                try {
                                    // The next arrow turns active if any key falls on the server
                                    // day or one of the seven days after it. Because i starts at
                                    // 0, a server day with its own classes is enough to make it
                                    // active.
                                    for (int i = 0; i <= 7; i++) {
                                        Date diaSeguinte = addDay(outputFormatter.parse(strDateTime), i);
                                        if (verifyIfExistDate(outputFormatter.format(diaSeguinte))) {

                                            nextButton.setImageResource(R.drawable.bt_next_musc);

                                            break;
                                        } else {
                                            nextButton.setImageResource(R.drawable.bt_next_grey);
                                        }
                                    }

                                    // The same eight-day test backwards sets the previous arrow.
                                    for (int i = 0; i <= 7; i++) {
                                        Date diaAnterior = lessDay(outputFormatter.parse(strDateTime), i);

                                        if (verifyIfExistDate(outputFormatter.format(diaAnterior))) {

                                            previousButton.setImageResource(R.drawable.bt_previous_musc);
                                            break;
                                        } else {
                                            previousButton.setImageResource(R.drawable.bt_previous_grey);
                                        }
                                    }
                                } catch (ParseException e1) {
                                    e1.printStackTrace();
                                }


                                // After a reload, returns the header to the last day the user
                                // chose by pressing the arrows from the server date.
                                if (diaEscolhido != null) {
                                    goToDay(diaEscolhido);
                                }

                            }

                        }
                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                    progressDialog.dismiss();

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    // set title
                    alertDialogBuilder.setTitle("Aviso");

                    alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("Falhou a comunicação com o servidor.\n\nTentar novamente?")
                            .setCancelable(false)
                            .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    getAllClasses();
                                }
                            })
                            .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();

                }
            });

        }
    }

    /**
     * Shows a one-button alert; the button only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Orders dates newest first: it returns -1 when e1 is after e2 and 1 when e2 is after e1. For
     * example, sorting three consecutive days gives the latest day first.
     */
    public class MyDateCompator implements Comparator<Date> {
        public int compare(Date e1, Date e2) {
            if (e1.after(e2)) {
                return -1;
            }
            if (e2.after(e1)) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * One scheduled class, holding the server values as strings. It is an inner class so setImagem
     * can reach the fragment's adapter.
     */
    public class ClassesItem {
        /**
         * Takes favoritos, data_atividade and dataRegistoReserva directly, and leaves both
         * totalPreReservas fields null.
         */
        public ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade,
                           String professorResponsavel, String nomeAtividade, String duracao,
                           String nome_imagem, String gasto_calorico, String intensidadeAula,
                           String code, String lotacao, String data_atividade,
                           String dataRegistoReserva, String totalReservas, String favoritos, String dia, Bitmap imagem) {
            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacao = lotacao;
            this.data_atividade = data_atividade;
            this.dataRegistoReserva = dataRegistoReserva;
            this.totalReservas = totalReservas;
            this.favoritos = favoritos;
            this.dia = dia;
            this.imagem = imagem;
        }

        /**
         * Maps lotacaoTotal to lotacao and keeps both pre-reservation counts. The fields this
         * constructor does not receive get the "null" and "0" placeholders below.
         */
        public ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade,
                           String professorResponsavel, String nomeAtividade, String duracao,
                           String nome_imagem, String gasto_calorico, String intensidadeAula,
                           String code, String lotacaoTotal, String totalPreReservasLevantadas,
                           String totalPreReservasEfetuadas, String totalReservas, String dia, Bitmap imagem) {
            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacao = lotacaoTotal;
            this.totalPreReservasLevantadas = totalPreReservasLevantadas;
            this.totalPreReservasEfetuadas = totalPreReservasEfetuadas;
            this.totalReservas = totalReservas;
            this.dia = dia;
            this.imagem = imagem;
            this.data_atividade = "null";
            this.dataRegistoReserva = "null";
            this.favoritos = "0";
        }

        /**
         * Notifies whichever adapter is current, which may be showing a different day than this
         * item.
         */
        public void setImagem(Bitmap imagem) {
            this.imagem = imagem;

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        public Bitmap getImagem() {
            return imagem;
        }

        public String id_funcionariosAtividadesGrupo;
        public String dia_semana;
        public String hora;
        public String localAtividade;
        public String professorResponsavel;
        public String nomeAtividade;
        public String duracao;
        public String nome_imagem;
        public String gasto_calorico;
        public String intensidadeAula;
        public String code;
        public String lotacao;
        public String totalPreReservasLevantadas;
        public String totalPreReservasEfetuadas;
        public String totalReservas;
        public String dia;
        public Bitmap imagem;
        public String data_atividade;
        public String dataRegistoReserva;
        public String favoritos;

    }

    /**
     * Results returned from the launched screens are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Opens the class details screen with the item's fields as extras. horario must contain a '|',
     * because the part after the first '|' becomes "horario". item.dia must parse as "yyyy-MM-dd"
     * for the "dataLabel" extra.
     */
    public void startInfo (ClassesItem item, String horario) {
        Intent secondActivity = new Intent(getActivity().getApplicationContext(), VirtualGymDetailsGroupClasses_ClassesSector.class);
        secondActivity.putExtra("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        secondActivity.putExtra("lotacao", item.lotacao);
        // The "prereserves" extra carries totalReservas.
        secondActivity.putExtra("prereserves", item.totalReservas);
        secondActivity.putExtra("local", item.localAtividade);
        secondActivity.putExtra("duracao", item.duracao);

        secondActivity.putExtra("horario", horario.split("\\|")[1]);
        secondActivity.putExtra("nome", item.nomeAtividade);
        secondActivity.putExtra("nome_imagem", item.nome_imagem);
        secondActivity.putExtra("code", item.code);
        secondActivity.putExtra("intensidadeAula", item.intensidadeAula);
        secondActivity.putExtra("gasto_calorico", item.gasto_calorico);
        secondActivity.putExtra("professor", item.professorResponsavel);
        secondActivity.putExtra("dia", item.dia);

        SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

        Date dataLabel = null;
        try {
            dataLabel = DATE_FORMAT.parse(item.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        secondActivity.putExtra("data", item.dia);
        secondActivity.putExtra("dataLabel", DATE_FORMAT_AUX.format(dataLabel));

        startActivity(secondActivity);
    }

    /**
     * Opens the evolution charts for the item. It sends the class id, hour and name, plus the
     * weekday name derived from item.dia in "EEEE','" form.
     */
    public void startHistoryChartsDetails (ClassesItem item) {
        Intent secondActivity = new Intent(getActivity().getApplicationContext(), VirtualGymChartsEvolutionGroupClassesActivity.class);
        secondActivity.putExtra("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        secondActivity.putExtra("horas", item.hora);
        secondActivity.putExtra("nome", item.nomeAtividade);

        SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("EEEE','");

        DateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd");

        Date dataAula = null;
        try {
            dataAula = inputFormatter.parse(item.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        secondActivity.putExtra("dia_semana", DATE_FORMAT_AUX.format(dataAula));

        startActivity(secondActivity);
    }

    /**
     * Needs an adapter, so it works only after a load. It passes the stored position with
     * favourites on.
     */
    public void startFavFilter () {
        favoritos = true;
        adapter.filter(position, favoritos);
    }

    /**
     * Same call as startFavFilter with favourites off.
     */
    public void stopFavFilter () {
        favoritos = false;
        adapter.filter(position, favoritos);
    }

    /**
     * A result of 1 means renewal worked. The fragment reloads only if it had asked for a reload,
     * then clears requestToReload so later notifications do not reload again. Any other result
     * logs the user out through the host activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if(requestToReload != null) {
                if(requestToReload == 1) {
                    getAllClasses();
                }
                requestToReload = null;
            }
        } else {
            ((MainActivity) getActivity()).logout();
        }
    }
}
