/*
 * An Android screen that creates a new gym task or edits an existing one, then posts it as JSON to
 * a task API. Before launch, another screen must fill the static task-type lists. onCreate reads
 * the shared preferences and the intent extras, fills in the date, time and duration, and then the
 * config methods attach the pickers. Choosing a gym calls getFunc, which loads that gym's
 * employees into per-gym caches and then rebuilds the responsible picker. A save response sets the
 * success flag, and the OK button of the result alert then closes the screen with a success
 * result. If the employee request reports an expired token, onTokenChange retries the request or
 * sends the user to the login screen.
 */
package com.syrevan.LifeStyle;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that an employee load rejected for its token can be retried after
 * getFunc asks AccessTokenUtilities for a new token and this activity is notified through
 * onTokenChange.
 */
public class VirtualGymTaskEditorActivity extends AppCompatActivity implements TokenObserver {
    /**
     * Action bar titles; onCreate picks one of them from the edit flag.
     */
    public static final String ADD = "ADICIONAR TAREFA";
    public static final String EDIT = "EDITAR TAREFA";
    /**
     * Preferences named "com.ovg_manager". This screen reads listOfGyms, numFuncionario,
     * ginasioActual and accessToken from them, and onTokenChange removes password.
     */
    private SharedPreferences prefs;
    private LinearLayout linearLayoutHora;
    private LinearLayout linearLayoutObs;
    private LinearLayout linearLayoutDuration;

    private Button buttonChooseTiposTarefas;
    private Button buttonChooseGinasio;
    private Button buttonChooseResponsavel;
    private Button buttonChooseDuration;
    private Button buttonSave;

    private TextView textViewData;
    private TextView textViewHora;
    private TextView editTextNumSocio;
    private TextView editTextObs;

    private ProgressDialog progressDialog;

    private ImageView imageViewAddDate;
    private ImageView imageViewAddHour;

    /**
     * Date parts stay null until a date is known. month is 1-based (1 to 12), while Calendar and
     * DatePicker use 0-based months, so addDate converts in both directions.
     */
    private Integer year;
    private Integer month;
    private Integer day;

    /**
     * Time parts in 24-hour form; they stay null until a time is known.
     */
    private Integer hour;
    private Integer minute;

    /**
     * Index into tiposTarefas. It stays -1 until a type is matched in edit mode or picked in
     * create mode. Most methods index with it directly, so they need a valid value.
     */
    private int currentTaskIndex = -1;
    /**
     * Index into the parallel lists funcIDs and funcDescs. It is set only when a responsible is
     * preselected or picked.
     */
    private int currentFuncIndex = -1;
    /**
     * Chosen duration in minutes. 0 means none has been chosen yet, unless the type has a single
     * duration, which the save methods then apply.
     */
    private int duracao = 0;

    /**
     * Set only from the gym picker. The save methods read the gym name from the button text
     * instead.
     */
    private String currentGym;
    private ArrayList<String> gyms;
    /**
     * Employee number of the logged-in user, which is sent as the assigner. The preference must
     * hold a number: Integer.parseInt throws NumberFormatException otherwise, and also for the " -
     * " default.
     */
    private int numFuncionarioAtribuidor;

    /**
     * Parallel lists for the gym shown now: the same index gives an employee's number and its
     * label "nickname - number".
     */
    private List<Integer> funcIDs;
    private List<String> funcDescs;
    /**
     * Caches of employee lists keyed by gym name, so that switching back to a gym needs no new
     * request. getFunc fills both maps together.
     */
    private HashMap<String, List<Integer>> funcIDsByGym;
    private HashMap<String, List<String>> funcDescsByGym;

    /**
     * Static lists filled by another screen before this one starts. They are only read here; when
     * either is null or empty, onCreate cancels.
     */
    public static List<TipoTarefa> todosTiposTarefas;
    /**
     * In edit mode this holds every type; in create mode only types with podeCriar not 0. The
     * picker's index maps straight into it.
     */
    private List<TipoTarefa> tiposTarefas;

    public static List<String> todosTiposTarefasDescs;
    private List<String> tiposTarefasDescs;

    /**
     * Taken from the "edit" extra; it is false when the activity is started without extras.
     */
    private Boolean edit;

    private Integer idTarefa;

    private Integer idTipoTarefa;
    private String tipoTarefa;

    private Boolean createForOlhers;
    private Integer numSocio;
    /**
     * Values of the task being edited: the date as yyyy-MM-dd, the time as HH:mm:ss and the end as
     * yyyy-MM-dd HH:mm:ss. The literal string "null" marks a missing value.
     */
    private String data_tarefa;
    private String hora_tarefa;
    private String dataFimTarefa;

    /**
     * Record kind of the edited task; saveEdit sends "T" as 0 and "TT" as 1.
     */
    private String type = null;

    /**
     * Responsible employee of the edited task. After the first employee load for the gym, getFunc
     * uses it to preselect that person.
     */
    private Integer numFuncionarioResponsavel;

    /**
     * State for one retry: getFunc stores the rejected request here (1 means the employee load),
     * and onTokenChange replays it and clears it.
     */
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;
    private String nomeGinasioToReload = null;
    private Integer typeToReload = null;

    /**
     * Becomes true once the server confirms a save. showAlertDialogMessage reads it when OK is
     * pressed to choose between closing with success and staying.
     */
    private Boolean success = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_task);

        // SCREENLAYOUT_SIZE_MASK keeps only the size bits. Large (3) and xlarge (4) both pass the
        // >= test and get landscape; small and normal get portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Binds the view fields. It must run before the edit branch below, which writes into
        // textViewData, textViewHora and the other views.
        importarAssets();
        // The gym list is stored as one ';'-separated string, so "A;B" gives [A, B]. A missing
        // preference gives a list with one empty name.
        gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        numFuncionarioAtribuidor = Integer.parseInt(prefs.getString("numFuncionario", " - "));

        // With no task types there is nothing to pick, so the caller gets NO_SUCCESS_TASK_EDITOR.
        // The return is needed because finish() does not stop onCreate, and the views are never
        // configured.
        if (todosTiposTarefas == null || todosTiposTarefasDescs == null ||
                todosTiposTarefas.size() == 0 || todosTiposTarefasDescs.size() == 0) {
            //Cancelar o processo
            Intent resultIntent = new Intent();
            setResult(ConstantsNew.NO_SUCCESS_TASK_EDITOR, resultIntent);
            finish();
            return;
        }

        funcIDsByGym = new HashMap<>();
        funcDescsByGym = new HashMap<>();

        tiposTarefas = new ArrayList<>();
        tiposTarefasDescs = new ArrayList<>();

        // Database formats on one side and display formats on the other. The edit branch converts
        // the server's values into the labels the user sees.
        SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy");
        SimpleDateFormat dateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat dateFormatHourDisplay = new SimpleDateFormat("HH:mm");

        // getExtras() can be null when no extras were passed; create mode is then assumed, and
        // later checks of b guard against null.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            this.edit = b.getBoolean("edit");
        } else {
            this.edit = false;
        }

        if (this.edit) {  //EDITAR
            // Edit mode keeps every type, including those with podeCriar 0, so that the type of
            // the existing task can still be found and shown.
            tiposTarefas.addAll(todosTiposTarefas);
            tiposTarefasDescs.addAll(todosTiposTarefasDescs);

            // Bundle.getInt returns 0 for a missing key, so an absent idTarefa or numSocio is sent
            // as 0.
            idTarefa = b.getInt("idTarefa");
            idTipoTarefa = b.getInt("idTipoTarefa");
            numSocio = b.getInt("numSocio");
            data_tarefa = b.getString("data_tarefa");
            hora_tarefa = b.getString("hora_tarefa");
            dataFimTarefa = b.getString("dataFimTarefa");
            dataFimTarefa = b.getString("dataFimTarefa");
            type = b.getString("type");
            numFuncionarioResponsavel = b.getInt("numFuncionarioResponsavel");

            // Finds the position of the task's type; the last match wins. The type must be among
            // the loaded types, or currentTaskIndex stays -1 and the get calls below throw
            // IndexOutOfBoundsException.
            int i = 0;
            for (TipoTarefa tipoTarefa : tiposTarefas) {
                if (tipoTarefa.idTipoTarefa == idTipoTarefa) {
                    currentTaskIndex = i;
                }
                i++;
            }

            try {
                // Splitting the yyyy-MM-dd value on '-' gives year, month (1 to 12) and day in
                // that order, which matches how addDate reads the fields.
                if (!data_tarefa.equals("null")) {
                    year = Integer.parseInt(data_tarefa.split("-")[0]);
                    month = Integer.parseInt(data_tarefa.split("-")[1]);
                    day = Integer.parseInt(data_tarefa.split("-")[2]);
                    textViewData.setText(dateFormatDateDisplay.format(dateFormatDateDataBase.parse(data_tarefa)));
                }

                if (!hora_tarefa.equals("null")) {
                    hour = Integer.parseInt(hora_tarefa.split(":")[0]);
                    minute = Integer.parseInt(hora_tarefa.split(":")[1]);
                    textViewHora.setText(dateFormatHourDisplay.format(dateFormatHourDataBase.parse(hora_tarefa)));
                }

                // The duration is the gap between start and end in whole minutes: a start at
                // 10:00:00 and an end at 10:45:00 on the same day give 2,700,000 ms, then 2700 s,
                // then 45. If the type does not offer 45, its first listed duration is used
                // instead, so duracoes must not be empty.
                if (!data_tarefa.equals("null") && !hora_tarefa.equals("null") && !dataFimTarefa.equals("null")) {
                    Date ini = dateFormatDataBase.parse(data_tarefa + " " + hora_tarefa);
                    Date fin = dateFormatDataBase.parse(dataFimTarefa);
                    long minutes = ((fin.getTime() - ini.getTime()) / 1000) / 60;
                    int duracaoAux = (int) minutes;
                    if (tiposTarefas.get(currentTaskIndex).duracoes.contains(duracaoAux)) {
                        duracao = duracaoAux;
                    } else {
                        duracao = tiposTarefas.get(currentTaskIndex).duracoes.get(0);
                    }
                } else {
                    duracao = tiposTarefas.get(currentTaskIndex).duracoes.get(0);
                }
                // Same "N minutos" label the duration picker shows, so the save checks against the
                // "Duração" placeholder see it as filled.
                buttonChooseDuration.setText(duracao + " minutos");

                // The member number of an existing task is fixed, so the field becomes a read-only
                // label. getColor(int) on Context needs API 23, hence the version check.
                editTextNumSocio.setEnabled(false);
                editTextNumSocio.setInputType(InputType.TYPE_CLASS_TEXT);
                editTextNumSocio.setText("Sócio número: " + numSocio);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    editTextNumSocio.setBackgroundColor(getColor(android.R.color.transparent));
                    editTextNumSocio.setTextColor(getColor(R.color.whiteColorLetters));
                }

            } catch (ParseException e) {

            }

        } else {   //CRIAR
            // Create mode offers only types with podeCriar not 0. The two lists are filled
            // together so that they stay index-aligned for the picker.
            for (TipoTarefa tipoTarefa : todosTiposTarefas) {
                if (tipoTarefa.podeCriar != 0) {
                    tiposTarefas.add(tipoTarefa);
                    tiposTarefasDescs.add(tipoTarefa.descricao);
                }
            }


            // Optional "date" extra formatted as "yyyy-MM-dd HH:mm...", split on the space. A time
            // part of "09:30" gives hour 9 and minute 30.
            if (b != null && b.containsKey("date")) {
                String calendarDate = b.getString("date").split(" ")[0];
                String calendarTime = b.getString("date").split(" ")[1];

                year = Integer.parseInt(calendarDate.split("-")[0]);
                month = Integer.parseInt(calendarDate.split("-")[1]);
                day = Integer.parseInt(calendarDate.split("-")[2]);
                try {
                    textViewData.setText(dateFormatDateDisplay.format(dateFormatDateDataBase.parse(calendarDate)));
                } catch (ParseException e) {

                }

                hour = Integer.parseInt(calendarTime.split(":")[0]);
                minute = Integer.parseInt(calendarTime.split(":")[1]);
                // The time text is shown exactly as received, without the HH:mm reformatting used
                // for the date.
                textViewHora.setText(calendarTime);
            }
        }

        // Type setup comes first because in edit mode it calls changeTipoTarefa, which needs
        // currentTaskIndex. Gym setup starts the first employee load, and that load later sets up
        // the responsible picker.
        configButtonChooseTiposTarefas();
        configImageViewAddDate();
        configImageViewAddHour();
        configButtonChooseDuration();
        configButtonChooseGinasio();
        configButtonSave();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The save button text and the title tell update apart from add. Both save paths and the
        // validation differ by this flag as well.
        if (this.edit) {
            getSupportActionBar().setTitle(EDIT);
            buttonSave.setText("Atualizar");
        } else {
            getSupportActionBar().setTitle(ADD);
            buttonSave.setText("Adicionar");
        }
    }


    /**
     * Binds every view field once. Other methods assume these fields are set.
     */
    private void importarAssets() {
        this.linearLayoutHora = (LinearLayout) findViewById(R.id.linearLayoutHora);
        this.linearLayoutObs = (LinearLayout) findViewById(R.id.linearLayoutObs);
        this.linearLayoutDuration = (LinearLayout) findViewById(R.id.linearLayoutDuration);

        this.buttonChooseTiposTarefas = findViewById(R.id.buttonChooseTiposTarefas);
        this.buttonChooseGinasio = findViewById(R.id.buttonChooseGinasio);
        this.buttonChooseResponsavel = findViewById(R.id.buttonChooseResponsavel);
        this.buttonChooseDuration = findViewById(R.id.buttonChooseDuration);
        this.buttonSave = findViewById(R.id.buttonSave);

        this.textViewData = findViewById(R.id.textViewData);
        this.textViewHora = findViewById(R.id.textViewHora);
        this.editTextNumSocio = findViewById(R.id.editTextNumSocio);
        this.editTextObs = findViewById(R.id.editTextObs);

        this.imageViewAddDate = findViewById(R.id.imageViewAddDate);
        this.imageViewAddHour = findViewById(R.id.imageViewAddHour);
    }


    /**
     * The Up arrow counts as cancel: the caller gets NO_SUCCESS_TASK_EDITOR and nothing is saved.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        Boolean res;
        Integer id = item.getItemId();
        if (id == android.R.id.home) {
            Intent resultIntent = new Intent();
            setResult(ConstantsNew.NO_SUCCESS_TASK_EDITOR, resultIntent);
            finish();
            res = true;
        }
        else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }


    /**
     * In edit mode the type is fixed: the button is restyled as a plain, unclickable label and the
     * type's layout is applied at once. In create mode a dialog lists tiposTarefasDescs, and the
     * picked position indexes tiposTarefas directly because the two lists are aligned.
     */
    private void configButtonChooseTiposTarefas() {
        if (this.edit) {
            this.buttonChooseTiposTarefas.setText(tiposTarefas.get(currentTaskIndex).descricao);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.buttonChooseTiposTarefas.setBackgroundColor(getColor(android.R.color.transparent));
            }
            this.buttonChooseTiposTarefas.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            this.buttonChooseTiposTarefas.setPadding(5, 5, 5, 5);
            this.buttonChooseTiposTarefas.setClickable(false);

            changeTipoTarefa();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Escolha um tipo de tarefa").setItems(this.tiposTarefasDescs.toArray(new CharSequence[this.tiposTarefasDescs.size()]), new DialogInterface.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentTaskIndex = which;
                    buttonChooseTiposTarefas.setText(tiposTarefasDescs.get(currentTaskIndex));
                    // A duration chosen for the previous type is to be chosen again for this one.
                    duracao = 0;
                    buttonChooseDuration.setText("Duração");
                    changeTipoTarefa();
                }
            });

            this.buttonChooseTiposTarefas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.create().show();
                }
            });
        }
    }


    /**
     * Shows or hides the time and duration rows for the type and resizes the notes row to fit. The
     * weight is reset to 1.8 on every call, so switching types never piles up adjustments.
     */
    private void changeTipoTarefa() {
        TipoTarefa tipoTarefa = this.tiposTarefas.get(this.currentTaskIndex);

        LinearLayout.LayoutParams param = ((LinearLayout.LayoutParams)this.linearLayoutObs.getLayoutParams());
        // Base weight for the notes row. Hiding the time row adds 0.6 and showing the duration row
        // takes 0.85. A type with no time and one duration gives 2.4, a timed type with several
        // durations gives 0.95, and an untimed type with several durations gives 1.55.
        Float newWeight = 1.8f;
        param.weight = newWeight;
        this.linearLayoutObs.setLayoutParams(param);

        if (tipoTarefa.showDateTime == 0) {
            findViewById(R.id.viewSeparatorHora).setVisibility(View.GONE);
            this.linearLayoutHora.setVisibility(View.GONE);

            LinearLayout.LayoutParams param1 = ((LinearLayout.LayoutParams)this.linearLayoutObs.getLayoutParams());
            param1.weight = param1.weight + 0.6f;
            this.linearLayoutObs.setLayoutParams(param1);
        }
        else {
            findViewById(R.id.viewSeparatorHora).setVisibility(View.VISIBLE);
            this.linearLayoutHora.setVisibility(View.VISIBLE);
        }

        // With a single duration there is nothing to choose, so the row is hidden. Both save
        // methods then use that one value.
        if (tipoTarefa.duracoes.size() == 1) {
            findViewById(R.id.viewSeparatorDuration).setVisibility(View.GONE);
            this.linearLayoutDuration.setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.viewSeparatorDuration).setVisibility(View.VISIBLE);
            this.linearLayoutDuration.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams param1 = ((LinearLayout.LayoutParams)this.linearLayoutObs.getLayoutParams());
            param1.weight = param1.weight - 0.85f;
            this.linearLayoutObs.setLayoutParams(param1);
        }
    }


    public void configImageViewAddDate() {
        this.imageViewAddDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDate();
            }
        });
    }


    /**
     * Opens a date picker starting at the chosen date, or at today when none is set yet.
     * Calendar.MONTH is 0-based, so 1 is added when storing and month - 1 is passed back to the
     * picker.
     */
    private void addDate() {
        final Calendar c = Calendar.getInstance();
        if (year == null && month == null && day == null) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(VirtualGymTaskEditorActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                VirtualGymTaskEditorActivity.this.year = year;
                VirtualGymTaskEditorActivity.this.month = month + 1;
                VirtualGymTaskEditorActivity.this.day = dayOfMonth;

                // Parsing with d-M-yyyy and formatting with dd-MM-yyyy zero-pads the parts: day 5
                // of month 3 becomes "05-03-" followed by the year. The display text is exactly
                // what the save methods parse with dd-MM-yyyy.
                SimpleDateFormat dateFormat = new SimpleDateFormat("d-M-yyyy");
                SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy");
                String date = dayOfMonth + "-" + (month + 1) + "-" + year;
                try {
                    textViewData.setText(dateFormatDisplay.format(dateFormat.parse(date)));
                } catch (ParseException e) {
                    textViewData.setText(date);
                }

            }
        }, year, month - 1, day);

        // The minimum is set to the present moment, so earlier days cannot be picked.
        Calendar min = Calendar.getInstance();
        datePickerDialog.getDatePicker().setMinDate(min.getTimeInMillis());

        datePickerDialog.show();
    }


    public void configImageViewAddHour() {
        this.imageViewAddHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addHour();
            }
        });
    }


    /**
     * Opens a 24-hour time picker (the true argument) starting at the chosen time, or at the
     * current time when none is set yet.
     */
    private void addHour() {
        final Calendar c = Calendar.getInstance();
        if (hour == null && minute == null) {
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(VirtualGymTaskEditorActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                VirtualGymTaskEditorActivity.this.hour = hourOfDay;
                VirtualGymTaskEditorActivity.this.minute = minute;

                // H:m parses unpadded input and HH:mm pads it again: 9 and 5 give "9:5", shown as
                // "09:05". The save methods then append ":00".
                SimpleDateFormat dateFormat = new SimpleDateFormat("H:m");
                SimpleDateFormat dateFormatHourDisplay = new SimpleDateFormat("HH:mm");

                // This local String shadows the Integer field hour, which is why the field was
                // assigned above through the qualified name.
                String hour = hourOfDay + ":" + minute;
                try {
                    textViewHora.setText(dateFormatHourDisplay.format(dateFormat.parse(hour)));
                } catch (ParseException e) {
                    textViewHora.setText(hour);
                }

            }
        }, hour, minute, true);

        timePickerDialog.show();
    }


    /**
     * The list is rebuilt from the current type on every click, so it follows type changes. The
     * picked position indexes both the labels and duracoes, which are built in the same order.
     */
    public void configButtonChooseDuration() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        this.buttonChooseDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);
                final List<String> list = new ArrayList<>();
                for (Integer i : tipoTarefa.duracoes) {
                    list.add(i + " minutos");
                }
                builder.setTitle("Escolha uma duração").setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        duracao = tipoTarefa.duracoes.get(which);
                        buttonChooseDuration.setText(list.get(which));
                    }
                });
                builder.create().show();
            }
        });
    }


    /**
     * Starts with the gym stored in preferences and loads its employees right away. In edit mode
     * type 1 is passed so that the task's responsible is preselected; otherwise type 0. A gym
     * picked later reuses cached lists when they exist and loads them otherwise.
     */
    public void configButtonChooseGinasio() {
        final String ginasioActual = prefs.getString("ginasioActual", "");
        this.buttonChooseGinasio.setText(ginasioActual);
        if (this.edit) {
            getFunc(ginasioActual, 1);
        }
        else {
            getFunc(ginasioActual, 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um ginásio").setItems(gyms.toArray(new CharSequence[gyms.size()]), new DialogInterface.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentGym = gyms.get(which);
                buttonChooseGinasio.setText(currentGym);

                // getFunc fills both maps together, so a hit in both means both cached lists can
                // be shown without a request.
                if (funcIDsByGym.containsKey(currentGym) && funcDescsByGym.containsKey(currentGym)) {
                    funcIDs = funcIDsByGym.get(currentGym);
                    funcDescs = funcDescsByGym.get(currentGym);
                    configButtonChooseResponsavel();
                }
                else {
                    getFunc(currentGym, 0);
                }
            }
        });


        // In edit mode the gym can change only when the type's podeEditarResponsavel is 2.
        // Otherwise the button becomes a plain label, as the type button does.
        if (this.edit) {
            TipoTarefa tipoTarefa = this.tiposTarefas.get(currentTaskIndex);
            if (tipoTarefa.podeEditarResponsavel != 2) {
                this.buttonChooseGinasio.setClickable(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.buttonChooseGinasio.setBackgroundColor(getColor(android.R.color.transparent));
                }
                this.buttonChooseGinasio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.buttonChooseGinasio.setPadding(5, 5, 5, 5);
                this.buttonChooseGinasio.setClickable(false);
            }
            else {
                this.buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.create().show();
                    }
                });
            }
        }
        else {
            this.buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Called after each employee list is ready. It resets the label, preselects the logged-in
     * employee if that person works at the gym, and rebuilds the picker. A label still at
     * "Responsável" blocks saving, so an old currentFuncIndex from another gym is never sent.
     */
    public void configButtonChooseResponsavel() {
        this.buttonChooseResponsavel.setText("Responsável");
        int index = 0;
        for (Integer id: funcIDs) {
            if (id.equals(numFuncionarioAtribuidor)) {
                currentFuncIndex = index;
                buttonChooseResponsavel.setText(funcDescs.get(index));
                break;
            }
            index++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The items are copied from funcDescs now. Because each load calls this method again, the
        // picker always matches the lists it indexes into.
        builder.setTitle("Escolha um funcionário").setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                currentFuncIndex = which;
                buttonChooseResponsavel.setText(funcDescs.get(which));
            }
        });

        // Same rule as the gym button: in edit mode the responsible can change only when
        // podeEditarResponsavel is 2.
        if (this.edit) {
            TipoTarefa tipoTarefa = this.tiposTarefas.get(currentTaskIndex);
            if (tipoTarefa.podeEditarResponsavel != 2) {
                this.buttonChooseResponsavel.setClickable(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    this.buttonChooseResponsavel.setBackgroundColor(getColor(android.R.color.transparent));
                }
                this.buttonChooseResponsavel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                this.buttonChooseResponsavel.setPadding(5, 5, 5, 5);
                this.buttonChooseResponsavel.setClickable(false);
            }
            else {
                this.buttonChooseResponsavel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While a load is in flight the label reads "A carregar ...", and the
                        // lists are new and may still be empty, so the picker stays closed.
                        if (funcDescs != null && funcIDs != null) {
                            if (!buttonChooseResponsavel.getText().toString().equals("A carregar ...")) {
                                builder.create().show();
                            }
                        }
                    }
                });
            }
        }
        else {
            this.buttonChooseResponsavel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (funcDescs != null && funcIDs != null) {
                        if (!buttonChooseResponsavel.getText().toString().equals("A carregar ...")) {
                            builder.create().show();
                        }
                    }
                }
            });
        }
    }

    /**
     * A first check catches a type that was never picked, before save() reaches tiposTarefas.get
     * with index -1. The button is then disabled and the progress dialog shown. Each later path
     * undoes both: the validation branches, the catch blocks below, or the request's onFinish.
     */
    public void configButtonSave() {
        this.buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonChooseTiposTarefas.getText().toString().equals("Tipo de Tarefa")) {
                    showAlertDialogMessage("Aviso", "Preencha todos os campos.");
                }
                else {
                    // One progress dialog is created and then reused across save attempts.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(VirtualGymTaskEditorActivity.this, "", "A Guardar alterações ...\nPor favor, aguarde.");
                    }
                    else {
                        progressDialog.show();
                    }
                    buttonSave.setEnabled(false);
                    try {
                        if (edit) {
                            saveEdit();
                        }
                        else {
                            save();
                        }
                    } catch (ParseException e) {
                        showAlertDialogMessage("Aviso", "Lamentamos, mas não foi possível concluir a operação!");
                        buttonSave.setEnabled(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        showAlertDialogMessage("Aviso", "Lamentamos, mas não foi possível concluir a operação!");
                        buttonSave.setEnabled(true);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        });
    }


    /**
     * Sends the edited task to the updateTask method. It checks every field against its
     * placeholder label, computes start, end and status, and posts the body. The result is shown
     * in an alert whose OK closes the screen only on success.
     */
    public void saveEdit() throws ParseException, JSONException {
        TipoTarefa tipoTarefa = this.tiposTarefas.get(currentTaskIndex);

        // Each field is checked by comparing its label with its placeholder text. The time and
        // duration are required only for types with showDateTime 1, and "A carregar ..." means the
        // employee list is not ready yet.
        if (textViewData.getText().toString().equals("----") ||
                (textViewHora.getText().toString().equals("----") && tipoTarefa.showDateTime == 1) ||
                (buttonChooseDuration.getText().toString().equals("Duração") && tipoTarefa.showDateTime == 1)
                || buttonChooseGinasio.getText().toString().equals("Ginásio")
                || buttonChooseResponsavel.getText().toString().equals("Responsável")
                || buttonChooseResponsavel.getText().toString().equals("A carregar ...")
                || editTextNumSocio.getText().toString().equals("")) {
            showAlertDialogMessage("Aviso", "Preencha todos os campos.");
            this.progressDialog.dismiss();
            this.buttonSave.setEnabled(true);
        }

        else {
            JSONObject jsonInput = new JSONObject();

            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            final SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            final Calendar cal = Calendar.getInstance();

            Date dateStart;
            // Types without a time start at midnight and send no end. Timed types send start plus
            // duracoes: 10:00 plus 45 minutes gives an end of 10:45:00 on the same day in
            // yyyy-MM-dd HH:mm:ss.
            if (tipoTarefa.showDateTime == 0) {
                dateStart = dateFormat.parse(textViewData.getText().toString() + " 00:00:00");
            }
            else {
                dateStart = dateFormat.parse(textViewData.getText().toString() + " " + textViewHora.getText().toString() + ":00");
                cal.setTime(dateStart);
                if (tipoTarefa.duracoes.size() == 1) {
                    duracao = tipoTarefa.duracoes.get(0);
                }
                cal.add(Calendar.MINUTE, duracao);
                Date dateEnd = cal.getTime();
                jsonInput.put("dataFimTarefa", dateFormatDataBase.format(dateEnd));
            }


            // Status from the task date taken at 07:00: a date before today's midnight gives 3, a
            // date after 23:59:59 six days from now gives 1, and anything else gives 2. Today
            // therefore gives 2, yesterday 3, and a day seven days ahead 1.
            int idStatusTarefa = 2;
            SimpleDateFormat dateFormatCheck = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date dateToCheck = dateFormatCheck.parse(textViewData.getText().toString() + " 07:00:00");
            Calendar dateToCheckCal = Calendar.getInstance();
            dateToCheckCal.setTime(dateToCheck);

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);

            Calendar nextWeek = Calendar.getInstance();
            nextWeek.set(Calendar.HOUR_OF_DAY, 23);
            nextWeek.set(Calendar.MINUTE, 59);
            nextWeek.set(Calendar.SECOND, 59);
            nextWeek.add(Calendar.DATE, 6);

            if (dateToCheckCal.before(today)) {
                idStatusTarefa = 3;
            }
            if (dateToCheckCal.after(nextWeek)) {
                idStatusTarefa = 1;
            }


            jsonInput.put("data_tarefa", dateFormatDataBase.format(dateStart));
            jsonInput.put("fk_numSocio", numSocio);
            jsonInput.put("idStatusTarefa", idStatusTarefa);
            jsonInput.put("idTarefa", idTarefa);
            jsonInput.put("gymName", buttonChooseGinasio.getText().toString());
            jsonInput.put("numFuncionarioAtribuidor", numFuncionarioAtribuidor);
            // currentFuncIndex points into funcIDs, the list of the latest load. The validation
            // above ensures that a responsible from that list has been chosen.
            jsonInput.put("numFuncionarioResponsavel", funcIDs.get(this.currentFuncIndex));
            jsonInput.put("observacoes", editTextObs.getText().toString());
            jsonInput.put("tipoTarefa", tiposTarefas.get(this.currentTaskIndex).descricao);

            // Only "T" and "TT" add a type key; any other value leaves it out of the body.
            if (this.type.equals("T")) {
                jsonInput.put("type", 0);
            }
            else if (this.type.equals("TT")) {
                jsonInput.put("type", 1);
            }


            StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

            // successUpdateTask comes back as a string and is parsed to an int, where 1 means
            // saved. A server errorMessage is shown in either case. Setting success before the
            // alert makes its OK button close the screen with a success result.
            RestClient.postJson(getApplicationContext(), "https://api.example/app/", "apiTasks.php?method=updateTask", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse = "";
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonResponse;
                    try {
                        jsonResponse = new JSONObject(stringResponse);
                        int res = Integer.parseInt(jsonResponse.getString("successUpdateTask"));
                        if (res == 1) {
                            success = true;
                            if (jsonResponse.has("errorMessage")) {
                                showAlertDialogMessage("Aviso", jsonResponse.getString("errorMessage"));
                            }
                            else {
                                showAlertDialogMessage("Aviso", "Atualizada");
                            }
                        }
                        else {
                            if (jsonResponse.has("errorMessage")) {
                                showAlertDialogMessage("Aviso", jsonResponse.getString("errorMessage"));
                            }
                            else {
                                showAlertDialogMessage("Aviso", "Aleração não foi efetuada!");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showAlertDialogMessage("Aviso", "Aleração não foi efetuada!");
                    }
                }

                @Override
                public void onFinish() {
                    buttonSave.setEnabled(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    super.onFinish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    showAlertDialogMessage("Aviso", "Aleração não foi efetuada!");
                }
            });
        }
    }


    /**
     * Creates a task through addTaskToEmployee. It differs from saveEdit in that it also checks
     * the type, asks for a duration only when the type offers more than one, sends the member
     * number as typed, and adds showDateTime. It sends no idTarefa and no type.
     */
    public void save() throws ParseException, JSONException {
        TipoTarefa tipoTarefa = this.tiposTarefas.get(currentTaskIndex);

        if (buttonChooseTiposTarefas.getText().toString().equals("Tipo de Tarefa") ||
                textViewData.getText().toString().equals("----") ||
                (textViewHora.getText().toString().equals("----") && tipoTarefa.showDateTime == 1) ||
                (buttonChooseDuration.getText().toString().equals("Duração") && tipoTarefa.showDateTime == 1 && tipoTarefa.duracoes.size() > 1)
                || buttonChooseGinasio.getText().toString().equals("Ginásio")
                || buttonChooseResponsavel.getText().toString().equals("Responsável")
                || buttonChooseResponsavel.getText().toString().equals("A carregar ...")
                || editTextNumSocio.getText().toString().equals("")) {
            showAlertDialogMessage("Aviso", "Preencha todos os campos.");
            this.progressDialog.dismiss();
            this.buttonSave.setEnabled(true);
        }

        else {
            JSONObject jsonInput = new JSONObject();

            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            final SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            final Calendar cal = Calendar.getInstance();

            Date dateStart;
            if (tipoTarefa.showDateTime == 0) {
                dateStart = dateFormat.parse(textViewData.getText().toString() + " 00:00:00");
            }
            else {
                dateStart = dateFormat.parse(textViewData.getText().toString() + " " + textViewHora.getText().toString() + ":00");
                cal.setTime(dateStart);
                if (tipoTarefa.duracoes.size() == 1) {
                    duracao = tipoTarefa.duracoes.get(0);
                }
                cal.add(Calendar.MINUTE, duracao);
                Date dateEnd = cal.getTime();
                jsonInput.put("dataFimTarefa", dateFormatDataBase.format(dateEnd));
            }


            int idStatusTarefa = 2;
            SimpleDateFormat dateFormatCheck = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date dateToCheck = dateFormatCheck.parse(textViewData.getText().toString() + " 07:00:00");
            Calendar dateToCheckCal = Calendar.getInstance();
            dateToCheckCal.setTime(dateToCheck);

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);

            Calendar nextWeek = Calendar.getInstance();
            nextWeek.set(Calendar.HOUR_OF_DAY, 23);
            nextWeek.set(Calendar.MINUTE, 59);
            nextWeek.set(Calendar.SECOND, 59);
            nextWeek.add(Calendar.DATE, 6);

            if (dateToCheckCal.before(today)) {
                idStatusTarefa = 3;
            }
            if (dateToCheckCal.after(nextWeek)) {
                idStatusTarefa = 1;
            }


            jsonInput.put("data_tarefa", dateFormatDataBase.format(dateStart));
            // In create mode the member number field is editable, so its raw text is sent as a
            // string.
            jsonInput.put("fk_numSocio", editTextNumSocio.getText().toString());
            jsonInput.put("gymName", buttonChooseGinasio.getText().toString());
            jsonInput.put("idStatusTarefa", idStatusTarefa);
            jsonInput.put("numFuncionarioAtribuidor", numFuncionarioAtribuidor);
            jsonInput.put("numFuncionarioResponsavel", funcIDs.get(this.currentFuncIndex));
            jsonInput.put("observacoes", editTextObs.getText().toString());
            jsonInput.put("showDateTime", tipoTarefa.showDateTime);
            jsonInput.put("tipoTarefa", tiposTarefas.get(this.currentTaskIndex).descricao);


            StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

            RestClient.postJson(getApplicationContext(), "https://api.example/app/", "apiTasks.php?method=addTaskToEmployee", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse = "";
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JSONObject jsonResponse;
                    try {
                        jsonResponse = new JSONObject(stringResponse);
                        // successAddTaskToEmployee is parsed to an int, where 1 means created. The
                        // server's "message" is shown for both results when present.
                        int res = Integer.parseInt(jsonResponse.getString("successAddTaskToEmployee"));
                        if (res == 1) {
                            success = true;
                            if (jsonResponse.has("message")) {
                                showAlertDialogMessage("Aviso", jsonResponse.getString("message"));
                            }
                            else {
                                showAlertDialogMessage("Aviso", "Atualizada");
                            }
                        }
                        else {
                            if (jsonResponse.has("message")) {
                                showAlertDialogMessage("Aviso", jsonResponse.getString("message"));
                            }
                            else {
                                showAlertDialogMessage("Aviso", "Lamentamos, mas não foi possível criar a tarefa!");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showAlertDialogMessage("Aviso", "Lamentamos, mas não foi possível criar a tarefa!");
                    }
                }

                @Override
                public void onFinish() {
                    buttonSave.setEnabled(true);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    super.onFinish();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    showAlertDialogMessage("Aviso", "Lamentamos, mas não foi possível criar a tarefa!");
                }
            });
        }
    }

    /**
     * Alerts are not cancelable, so only OK closes them. OK finishes with SUCCESS_TASK_EDITOR only
     * when success is already true; after errors the user stays on the form.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymTaskEditorActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (success) {
                    Intent resultIntent = new Intent();
                    setResult(ConstantsNew.SUCCESS_TASK_EDITOR, resultIntent);
                    finish();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Loads the employees of one gym. It drops that gym's cache entry, points funcIDs and
     * funcDescs at new lists, and fills them when the response arrives. With type 1, the edited
     * task's responsible is then preselected.
     */
    private void getFunc(final String nomeGinasio, final int type) {
        // This label blocks both the responsible picker and the save checks until the load
        // completes.
        buttonChooseResponsavel.setText("A carregar ...");
        funcDescsByGym.remove(nomeGinasio);
        funcIDsByGym.remove(nomeGinasio);
        funcIDs = new ArrayList<>();
        funcDescs = new ArrayList<>();
        // This request fills its own lists, even when another gym's load has replaced the fields.
        final List<Integer> ids = funcIDs;
        final List<String> descs = funcDescs;

        RequestParams params = new RequestParams();
        params.put("gymName", nomeGinasio);

        // The token is read fresh from preferences on each load, so a token refreshed by
        // AccessTokenUtilities is used on retry. It falls back to the literal "accessToken" when
        // none is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAllEmployeesOfGym", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                JSONObject jsonResponse;
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    jsonResponse = new JSONObject(stringResponse);
                    // The server reports an auth problem in the body as a status outside 200 to
                    // 299. The request is stored, a new token is requested, and the method returns
                    // before any list is filled, so the label still reads "A carregar ...".
                    if (jsonResponse.has("status")) {
                        if (!(jsonResponse.getInt("status") >= 200 && jsonResponse.getInt("status") <= 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymTaskEditorActivity.this);
                            requestToReload = 1;
                            nomeGinasioToReload = nomeGinasio;
                            typeToReload = type;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTaskEditorActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(stringResponse);
                    Integer res = Integer.parseInt(jsonObject.getString("successGetAllEmployeesOfGym"));
                    if (res == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("getAllEmployeesOfGym");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject employee = jsonArray.getJSONObject(i);
                            Integer id = employee.getInt("numFuncionario");
                            String desc = employee.getString("nickname") + " - " + id;

                            ids.add(id);
                            descs.add(desc);
                        }

                        // The cache holds the same list objects that funcIDs and funcDescs point
                        // to when this is the latest load.
                        funcIDsByGym.put(nomeGinasio, ids);
                        funcDescsByGym.put(nomeGinasio, descs);

                        configButtonChooseResponsavel();

                        // Edit-mode load: finds the stored responsible; the last match wins. If
                        // that person is absent, the logged-in employee preselected just above
                        // stays chosen.
                        if (type == 1 && !numFuncionarioResponsavel.equals("null") && numFuncionarioResponsavel != null) {
                            int j = 0;
                            for (int id : funcIDs) {
                                if (id == numFuncionarioResponsavel) {
                                    currentFuncIndex = j;
                                }
                                j++;
                            }
                            if (currentFuncIndex != -1) {
                                buttonChooseResponsavel.setText(funcDescs.get(currentFuncIndex));
                            }
                        }
                    }
                    else {
                        // A result other than 1 leaves the lists empty and the label at "A
                        // carregar ...". success is false, so OK only closes the alert.
                        showAlertDialogMessage("Ocorreu um erro", "Não foi possivel carregar os funcionários!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage("Ocorreu um erro", "Não foi possivel carregar os funcionários!");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                showAlertDialogMessage("Ocorreu um erro", "Não foi possivel carregar os funcionários!");
            }
        });
    }


    /**
     * Called after a token refresh. 1 means a new token was issued: the stored employee load is
     * replayed and the retry state is cleared. Any other value clears the training-plan singleton
     * and the saved password, then opens the login screen on top and finishes this one.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (this.requestToReload != null) {
                if (this.requestToReload == 1) {
                    if (this.nomeGinasioToReload != null && this.typeToReload != null) {
                        getFunc(this.nomeGinasioToReload, this.typeToReload);
                    }
                }
            }
            this.requestToReload = null;
            this.nomeGinasioToReload = null;
            this.typeToReload = null;
        }
        else {
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit() writes at once, so the password is gone before the login screen starts.
            prefs.edit().remove("password").commit();
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }



    /**
     * Task type as used by this screen. showDateTime 1 asks for a time and an end; podeCriar not 0
     * makes the type available in create mode; podeEditarResponsavel 2 unlocks the gym and the
     * responsible in edit mode. duracoes holds minutes, with the first entry as the default, and
     * must not be empty.
     */
    static class TipoTarefa {
        int idTipoTarefa;
        String descricao;
        int showDateTime;
        int podeCriar;
        int podeEditar;
        int podeEditarResponsavel;
        int podeCancelar;
        ArrayList<Integer> duracoes;

        TipoTarefa(int idTipoTarefa, String descricao, int showDateTime, int podeCriar, int podeEditar, int podeEditarResponsavel, int podeCancelar, ArrayList<Integer> duracoes) {
            this.idTipoTarefa = idTipoTarefa;
            this.descricao = descricao;
            this.showDateTime = showDateTime;
            this.podeCriar = podeCriar;
            this.podeEditar = podeEditar;
            this.podeEditarResponsavel = podeEditarResponsavel;
            this.podeCancelar = podeCancelar;
            this.duracoes = duracoes;
        }
    }
}
