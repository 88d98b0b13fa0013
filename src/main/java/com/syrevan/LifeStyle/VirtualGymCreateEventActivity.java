/*
 * Runs the screen for adding or editing one entry on the availability map, either an ordinary
 * event or a schedule block. onCreate reads the intent extras and picks one of three modes: add,
 * edit of an event, or edit of a block. In each mode it fills the date and time fields, the
 * availability-type and employee lists, and the Block lists. The picker dialogs write into the
 * year, month, day, hour and minute fields and into their text views, and the save button sends
 * the entry through saveDisp or saveBlock, as blockSchedule decides. When the server's JSON
 * reports a status outside 200-299, the activity registers as a TokenObserver and asks for a new
 * token, and onTokenChange repeats the save recorded in requestToReload. ConfigBlock edits the
 * three Block lists tab by tab, holding choices in newValue until Confirmar commits them or
 * Cancelar drops them.
 */
package com.syrevan.LifeStyle;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.LifeStyle.library.Filtro;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that onTokenChange can repeat a save once the access token has been
 * regenerated.
 */
public class VirtualGymCreateEventActivity extends AppCompatActivity implements TokenObserver {

    /**
     * Action bar titles; onCreate picks EDIT or ADD from the edit extra.
     */
    public static final String ADD = "Adicionar Evento";
    public static final String EDIT = "Editar Evento";

    /**
     * Preferences file "com.ovg_manager", read for the current gym, the employee number, the role
     * and the access token.
     */
    private SharedPreferences prefs;
    /**
     * Set only when a save response carries a failing status; this activity then registers on it
     * as observer.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Shown date in dd-MM-yyyy; both saves parse it back with that pattern, and "----" counts as
     * not chosen.
     */
    private TextView textViewData;
    /**
     * Start time in HH:mm, joined with textViewData when saving.
     */
    private TextView textViewHora1;
    /**
     * End time in HH:mm, joined with the same day as the start time.
     */
    private TextView textViewHora2;

    private Button buttonChooseDisp;
    private Button buttonChooseFunc;

    private Button buttonConfigBlock;
    private Button buttonSave;

    private EditText editTextObs;
    private EditText editTextTitle;

    private ImageView imageViewAddHour1;
    private ImageView imageViewAddHour2;

    private ImageView imageViewAddDate;

    /**
     * Mode flags read from the extras; both are false when their keys are missing.
     */
    private Boolean edit;
    private Boolean block;

    /**
     * Server id of the edited entry, sent back as "id" or in the restrictions object.
     */
    private String id;
    /**
     * Year of the chosen date; null until onCreate or addDate sets it.
     */
    private Integer year;
    /**
     * Month of the chosen date, 1-based; addDate subtracts 1 before giving it to the 0-based
     * DatePickerDialog.
     */
    private Integer month;
    /**
     * Day of the month of the chosen date.
     */
    private Integer day;

    /**
     * Start hour (0-23); addTime1 uses the current time when both start fields are null.
     */
    private Integer hour1;
    /**
     * Start minute, set together with hour1.
     */
    private Integer minute1;

    /**
     * End hour; edit modes read it from dateFinal, otherwise addTime2 sets it.
     */
    private Integer hour2;
    /**
     * End minute, set together with hour2.
     */
    private Integer minute2;

    /**
     * Set only when editing an event; addDate then limits how far back a date may be chosen.
     */
    private Integer maxDays;

    /**
     * Availability-type ids, index-aligned with dispDescs; currentDisp indexes both.
     */
    private List<Integer> dispIDs;
    /**
     * Labels shown by addDisp, in the same order as dispIDs.
     */
    private List<String> dispDescs;

    /**
     * Employee ids, index-aligned with funcDescs; currentFunc indexes both.
     */
    private List<Integer> funcIDs;
    /**
     * Employee names shown by addFunc.
     */
    private List<String> funcDescs;

    /**
     * Employee blocks; saveBlock sends the ids of the entries whose block is true.
     */
    private List<Block> blockListFuncionarios;
    /**
     * Task-type blocks, built only from filters marked blockable.
     */
    private List<Block> blockListTarefas;
    /**
     * Availability-type blocks, without ids 3 and 1000000.
     */
    private List<Block> blockListDisp;

    /**
     * Tabs of the ConfigBlock grid, each owning one of the three lists above; the employee tab is
     * removed when there is no employee list.
     */
    private List<BlockButton> blockButtonList;

    /**
     * Spacer whose layout weight grows by 0.6 for each hidden row and shrinks by 0.6 when the row
     * is shown again.
     */
    private View viewCorrect;

    /**
     * 1 means repeat saveDisp and 2 means repeat saveBlock after a token refresh; null means
     * nothing to repeat.
     */
    private Integer requestToReload = null;
    /**
     * -1 is "none chosen", and saveDisp refuses to add an entry in that state.
     */
    private Integer currentDisp = -1; // current disponibilidade selected
    /**
     * -1 is "none chosen"; saveDisp requires a choice only when funcIDs is non-empty.
     */
    private Integer currentFunc = -1; // current funcionario selected

    /**
     * Set to 1000000 only when arrayDisp is present; addDisp compares the chosen id against it.
     */
    private Integer blockScheduleId; // id de bloquear agenda no mapa de disponibilidade

    /**
     * True when no arrayFunc extra was given; the employee row then stays hidden and saveBlock
     * sends only the stored employee number.
     */
    private Boolean hideFunc = false;

    /**
     * Type id of the edited event, kept as a string and sent unchanged in the "updated" payload.
     */
    private String fk_idTipoHorario = null;
    /**
     * Type label of the edited event, sent unchanged with fk_idTipoHorario.
     */
    private String TipoHorario = null;

    /**
     * Chooses the save path in the save button listener: true runs saveBlock, false runs saveDisp.
     */
    private Boolean blockSchedule = false;

    /**
     * Created anew on each press of the config button; CustomGridAdapter calls setAdapter on it
     * when a tab is tapped.
     */
    private ConfigBlock configBlock;

    /**
     * Row holding the employee chooser, toggled by hideFunc and showFunc.
     */
    private LinearLayout linearLayoutFunc;

    /**
     * Set by ConfigBlock.confirm when an employee block changes; when editing, saveBlock then adds
     * code "1".
     */
    private Boolean funcChanged = false;
    /**
     * Set when a task block changes; it adds code "2" on edit.
     */
    private Boolean taskChanged = false;
    /**
     * Set when an availability block changes; it adds code "3" on edit.
     */
    private Boolean dispChanged = false;

    /**
     * Name of the selected ConfigBlock tab; it has to equal a BlockButton desc exactly, because
     * selectAll compares it with those literals.
     */
    private String currentblock = "Funcionários";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android needs the base call before any view work in onCreate.
        super.onCreate(savedInstanceState);
        // The layout has to be set before importarAssets, because its findViewById calls look
        // views up in it.
        setContentView(R.layout.add_event);

        // importar as variaveis da view para algo dentro da activity
        importarAssets();

        // obter string partilhadas
        prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // forçar a orientação do ecrã
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Trazer os filtros
        blockListFuncionarios = new ArrayList<>();
        // The Block lists are created before the tabs, so each BlockButton holds the very list
        // that the code below fills.
        blockListTarefas = new ArrayList<>();
        blockListDisp = new ArrayList<>();

        // Tab order matters: index 0 is the employee tab, 1 the task tab and 2 the availability
        // tab. The branches without arrayFunc select index 1 before they remove index 0.
        blockButtonList = new ArrayList<>();
        // Only the first tab starts selected, matching the default value of currentblock.
        blockButtonList.add(new BlockButton("Funcionários", true, blockListFuncionarios));
        blockButtonList.add(new BlockButton("Tarefas", false, blockListTarefas));
        blockButtonList.add(new BlockButton("Disponibilidade", false, blockListDisp));

        // Reads the static filter lists of VirtualGymCalendarActivity; only task filters flagged
        // blockable can be blocked.
        for(Filtro t : VirtualGymCalendarActivity.filtrosTarefasKeys) {
            if(t.blockable) {
                blockListTarefas.add(new Block(t.id, t.desc, false));
            }
        }

        for(Filtro t : VirtualGymCalendarActivity.filtrosDispKeys) {
            // Ids 3 and 1000000 are left out; 1000000 is the id this class gives the "Bloquear
            // Agenda" entry, so a block cannot list that entry among its targets.
            if (t.id != 3 && t.id != 1000000) {
                blockListDisp.add(new Block(t.id, t.desc, false));
            }
        }

        // Every employee filter becomes a Block, all of them unblocked at first.
        for(Filtro t : VirtualGymCalendarActivity.filtrosFuncKeys) {
            blockListFuncionarios.add(new Block(t.id, t.desc, false));
        }

        // inicializar as variaveis de disponibilidades e funcionarios
        dispIDs = new ArrayList<>();
        // Ids and labels are always added in pairs so the same index picks both.
        dispDescs = new ArrayList<>();
        funcIDs = new ArrayList<>();
        funcDescs = new ArrayList<>();

        // With no extras at all, the screen closes at once (see the return below).
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // definir se é edição ou nao
            edit = b.getBoolean("edit");

            // definir se é bloqueio ou nao
            block = b.getBoolean("block");

            // Add mode; the save button reads "Adicionar" and the date, times and type come from
            // the extras or the pickers.
            if (!edit) {
                buttonSave.setText("Adicionar");

                //Data
                if (b.containsKey("date")) {
                    // Expected as "yyyy-MM-dd HH:mm"; the date part and the time part are
                    // separated by one space.
                    String date = b.getString("date");

                    // The first pattern reads the extra and the second gives the dd-MM-yyyy
                    // display that the saves parse back.
                    SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat newFormater = new SimpleDateFormat("dd-MM-yyyy");

                    Date dateObj;
                    try {
                        // Only the date part is parsed; if it does not parse, the raw text is
                        // shown instead.
                        dateObj = curFormater.parse(date.split(" ")[0]);
                        textViewData.setText(newFormater.format(dateObj));
                    } catch (ParseException e) {
                        textViewData.setText(date.split(" ")[0]);
                    }

                    // Only the start time is filled in here; the end time stays "----" until
                    // addTime2 sets it.
                    textViewHora1.setText(date.split(" ")[1]);

                    // Splits "yyyy-MM-dd" on '-'; the month stays 1-based, as addDate expects.
                    year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
                    month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
                    day = Integer.parseInt(date.split(" ")[0].split("-")[2]);

                    // Splits the time on ':'; "09:30" gives hour1 9 and minute1 30, so addTime1
                    // opens at that time.
                    hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
                    minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);
                }

                //Descricao da disponibilidade
                if (b.containsKey("arrayDisp")) {
                    // If arrayDisp is not valid JSON, the array is left empty, and an entry that
                    // fails to read is skipped with a printed stack trace.
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(b.getString("arrayDisp"));
                    } catch (JSONException e) {
                        jsonArray = new JSONArray();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject object = jsonArray.getJSONObject(i);
                            dispIDs.add(object.getInt("id"));
                            dispDescs.add(object.getString("desc"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Adds the block entry last, and only when arrayDisp is present; choosing it
                    // in addDisp switches the screen to block mode. With two types in arrayDisp
                    // the dialog lists three items, and index 2 is the block.
                    blockScheduleId = 1000000;
                    dispIDs.add(blockScheduleId);
                    dispDescs.add("Bloquear Agenda");
                }

                //Nome dos funcionarios
                if (b.containsKey("arrayFunc")) {
                    // Each employee's id and name go into funcIDs and funcDescs; this list also
                    // makes an employee choice mandatory in saveDisp.
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(b.getString("arrayFunc"));
                    } catch (JSONException e) {
                        jsonArray = new JSONArray();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject object = jsonArray.getJSONObject(i);
                            funcIDs.add(object.getInt("id"));
                            funcDescs.add(object.getString("desc"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Without an employee list, the row is hidden and hideFunc keeps addDisp from
                    // showing it again. The task tab is selected before the employee tab is
                    // removed, so Tarefas becomes the first and selected tab.
                    hideFunc();
                    hideFunc = true;

                    // mudar a selected para Tarefas
                    blockButtonList.get(1).selected = true;

                    // remover o botao de Funcionarios
                    blockButtonList.remove(0);
                    // Keeps selectAll aimed at the task list, now the default tab.
                    currentblock = "Tarefas";
                }

            } else if (edit && !block) {
                // Edit of an ordinary event: the type is fixed by fk_idTipoHorario, so the
                // availability chooser row is hidden.
                buttonSave.setText("Atualizar");
                findViewById(R.id.linearLayoutDisp).setVisibility(View.GONE);

                //Data
                maxDays = b.getInt("maxDays");

                // alterar o weight
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
                // Hiding the availability row adds 0.6 to the spacer, the same amount hideFunc
                // adds for the employee row.
                param.weight = param.weight + (float)0.6;
                viewCorrect.setLayoutParams(param);

                // carregar os dados
                editTextTitle.setText(b.getString("titulo"));
                editTextObs.setText(b.getString("observacoes"));

                SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat newFormater = new SimpleDateFormat("dd-MM-yyyy");

                // dateInitial gives the day and start time; dateFinal is used only for its time,
                // as both saves put both times on the day in textViewData.
                String date = b.getString("dateInitial");

                String date2 = b.getString("dateFinal");

                Date dateObj;
                try {
                    dateObj = curFormater.parse(date.split(" ")[0]);
                    textViewData.setText(newFormater.format(dateObj));
                } catch (ParseException e) {
                    textViewData.setText(date.split(" ")[0]);
                }

                textViewHora1.setText(date.split(" ")[1]);

                year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
                month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
                day = Integer.parseInt(date.split(" ")[0].split("-")[2]);

                hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
                minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);

                // End time from dateFinal; "18:45" gives hour2 18 and minute2 45.
                hour2 = Integer.parseInt(date2.split(" ")[1].split(":")[0]);
                minute2 = Integer.parseInt(date2.split(" ")[1].split(":")[1]);

                // The type id is kept as a string; the loop below parses it to compare with the
                // filter ids.
                fk_idTipoHorario = b.getString("fk_idTipoHorario");

                TipoHorario = b.getString("TipoHorario");

                // The employee chooser is shown only when the event's type matches a filter whose
                // editInt is 2; otherwise it stays hidden as importarAssets left it.
                for (Filtro f : VirtualGymCalendarActivity.filtrosDispKeys) {
                    // verificar o tipo de dispobilidade q está (para poder ativar o botao ou nao)
                    if (f.id == Integer.parseInt(fk_idTipoHorario) && f.editInt == 2) {
                        buttonChooseFunc.setVisibility(View.VISIBLE);
                    }
                }

                //Nome dos funcionarios
                if (b.containsKey("arrayFunc")) {
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = new JSONArray(b.getString("arrayFunc"));
                    } catch (JSONException e1) {
                        jsonArray = new JSONArray();
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            JSONObject object = jsonArray.getJSONObject(i);
                            funcIDs.add(object.getInt("id"));
                            funcDescs.add(object.getString("desc"));
                            // Compares the id as a string with the numFuncionario extra,
                            // preselects that employee and stores its array position as
                            // currentFunc for saveDisp.
                            if (object.getString("id").equals(b.getString("numFuncionario"))) {
                                buttonChooseFunc.setText(object.getString("desc"));
                                currentFunc = i;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    hideFunc();
                    hideFunc = true;

                    // mudar a selected para Tarefas
                    blockButtonList.get(1).selected = true;

                    // remover o botao de Funcionarios
                    blockButtonList.remove(0);
                    currentblock = "Tarefas";
                }

                textViewHora1.setText(date.split(" ")[1]);
                textViewHora2.setText(date2.split(" ")[1]);

                // Stored for the "updated" payload, where saveDisp sends it as "id".
                id = b.getString("id");
            } else if (edit && block) {
                // Edit of a schedule block: same date and time loading, then the block lists are
                // preset from the extras.
                buttonSave.setText("Atualizar");
                findViewById(R.id.linearLayoutDisp).setVisibility(View.GONE);

                // alterar o weight
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
                param.weight = param.weight + (float)0.6;
                viewCorrect.setLayoutParams(param);

                // carregar os dados
                editTextTitle.setText(b.getString("titulo"));
                editTextObs.setText(b.getString("observacoes"));

                SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat newFormater = new SimpleDateFormat("dd-MM-yyyy");

                String date = b.getString("dateInitial");

                String date2 = b.getString("dateFinal");

                Date dateObj;
                try {
                    dateObj = curFormater.parse(date.split(" ")[0]);
                    textViewData.setText(newFormater.format(dateObj));
                } catch (ParseException e) {
                    textViewData.setText(date.split(" ")[0]);
                }

                textViewHora1.setText(date.split(" ")[1]);

                year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
                month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
                day = Integer.parseInt(date.split(" ")[0].split("-")[2]);

                hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
                minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);

                hour2 = Integer.parseInt(date2.split(" ")[1].split(":")[0]);
                minute2 = Integer.parseInt(date2.split(" ")[1].split(":")[1]);

                fk_idTipoHorario = b.getString("fk_idTipoHorario");

                TipoHorario = b.getString("TipoHorario");

                textViewHora1.setText(date.split(" ")[1]);
                textViewHora2.setText(date2.split(" ")[1]);

                // saveBlock puts this id into the restrictions object with status 2.
                id = b.getString("id");

                // mostrar o botao
                buttonConfigBlock.setVisibility(View.VISIBLE);

                // remover o botao
                buttonChooseFunc.setVisibility(View.GONE);

                // Sends the save button to saveBlock.
                blockSchedule = true;

                // obter os ids dos selecionados
                if (b.getString("employees") != null) {
                    // "employees" is a ';'-separated list of ids. "4;7" marks blocks 4 and 7 as
                    // blocked; ids with no matching filter are ignored.
                    String[] employeesAux = b.getString("employees").split(";");
                    List<String> employees = new ArrayList<>(Arrays.asList(employeesAux));
                    for(Block block : blockListFuncionarios) {
                        if (employees.contains(block.id.toString())) {
                            block.block = true;
                        }
                    }
                }

                // obter os ids dos selecionados
                if (b.getString("taskTypes") != null) {
                    // Same ';'-separated matching for task-type ids.
                    String[] taskTypesAux = b.getString("taskTypes").split(";");
                    List<String> taskTypes = new ArrayList<>(Arrays.asList(taskTypesAux));
                    for(Block block : blockListTarefas) {
                        if (taskTypes.contains(block.id.toString())) {
                            block.block = true;
                        }
                    }
                }

                // obter os ids dos selecionados
                if (b.getString("scheduleTypes") != null) {
                    // Same ';'-separated matching for availability-type ids.
                    String[] scheduleTypesAux = b.getString("scheduleTypes").split(";");
                    List<String> scheduleTypes = new ArrayList<>(Arrays.asList(scheduleTypesAux));
                    for(Block block : blockListDisp) {
                        if (scheduleTypes.contains(block.id.toString())) {
                            block.block = true;
                        }
                    }
                }
            } else {
                finish();
            }
        } else {
            // Returns so that nothing below runs on fields that were never set.
            finish();
            return;
        }

        // definir o texto da action bar do topo, e mostrar na mesma o butao de back
        if (edit) {
            // edit is non-null here, because the branch without extras has already returned.
            this.getSupportActionBar().setTitle(EDIT);
        } else {
            this.getSupportActionBar().setTitle(ADD);
        }
        // The up arrow is handled as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow leaves with RESULT_OK, like the back key; any other item goes to the
        // superclass.
        boolean result = true;
        switch(item.getItemId()) {
            // botao de back da action bar
            case android.R.id.home:
                // avisar a parente se houve mudanças
                setResult(Activity.RESULT_OK);
                // Leaving this way reports RESULT_OK with no data, while a successful save reports
                // 101 with a title and message.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The back key closes the screen with RESULT_OK instead of the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed ()
    {
        // avisar a parente se houve mudanças
        setResult(Activity.RESULT_OK);
        // RESULT_OK is reported even when nothing was saved.
        finish();
    }

    /**
     * Binds the layout views, hides the two mode-specific buttons and wires every click; onCreate
     * then shows whatever the mode needs.
     */
    private void importarAssets() {
        textViewData = (TextView) findViewById(R.id.textViewData);
        textViewHora1 = (TextView) findViewById(R.id.textViewHora1);
        textViewHora2 = (TextView) findViewById(R.id.textViewHora2);

        imageViewAddHour1 = (ImageView) findViewById(R.id.imageViewAddHour1);
        imageViewAddHour2 = (ImageView) findViewById(R.id.imageViewAddHour2);

        imageViewAddDate = (ImageView) findViewById(R.id.imageViewAddDate);

        buttonChooseDisp = (Button) findViewById(R.id.buttonChooseDisp);
        buttonChooseFunc = (Button) findViewById(R.id.buttonChooseFunc);
        // Hidden by default; onCreate or addDisp show it only for some types.
        buttonChooseFunc.setVisibility(View.GONE);

        buttonConfigBlock = (Button) findViewById(R.id.buttonConfigBlock);

        // Shown only in block mode, by onCreate's block branch or by addDisp.
        buttonConfigBlock.setVisibility(View.GONE);

        buttonSave = (Button) findViewById(R.id.buttonSave);

        editTextObs = (EditText) findViewById(R.id.editTextObs);
        editTextTitle = (EditText) findViewById(R.id.editTextTitle);

        viewCorrect = findViewById(R.id.viewCorrect);

        // Each picker and chooser delegates to a method below that updates both the fields and the
        // visible text.
        imageViewAddDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {addDate();}
        });

        imageViewAddHour1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {addTime1();}
        });

        imageViewAddHour2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {addTime2();}
        });
        
        buttonChooseDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {addDisp();}
        });

        buttonChooseFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {addFunc();}
        });

        buttonConfigBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {configBlock();}
        });

        // The JSONException of saveBlock comes from building the payload; it is only printed, and
        // no dialog is shown.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // blockSchedule is read at click time, so a later change of choice in addDisp
                // takes effect.
                if (blockSchedule) {
                    try {
                        saveBlock();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    saveDisp();
                }
            }
        });

        // Bound before onCreate calls hideFunc, which reads its visibility.
        linearLayoutFunc = (LinearLayout) findViewById(R.id.linearLayoutFunc);

    }

    /**
     * Checks the date and times, builds a one-element JSON array describing the event, and posts
     * it to saveHorarioFuncionario; the response handler either finishes with result 101 or shows
     * a dialog.
     */
    public void saveDisp() {
        // The screen shows dd-MM-yyyy HH:mm, while the server gets yyyy-MM-dd HH:mm.
        SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat oldDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        // "----" is the text of an unset field; all three must be set.
        if (!textViewData.getText().toString().equals("----") && !textViewHora1.getText().toString().equals("----") && !textViewHora2.getText().toString().equals("----")) {

            Date dateStart = null;
            Date dateEnd = null;
            try {
                // Both instants use the same day, so "09:00" and "10:30" make a 90-minute event on
                // that date.
                dateStart = oldDateFormat.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
                dateEnd = oldDateFormat.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // after() is strict, so a start equal to the end is accepted.
            if (dateStart.after(dateEnd)) {
                showAlertDialogMessage("Parametros errados", "O inicio do evento tem de ser antes do fim do evento!");
            } else {
                String start = newDateFormat.format(dateStart);
                String end = newDateFormat.format(dateEnd);

                // A type choice is required only when adding; when editing, the type comes from
                // fk_idTipoHorario.
                if (!edit && currentDisp == -1) {
                    showAlertDialogMessage("Parametros obrigatórios", "Escolha um tipo de disponibilidade");
                } else if (currentFunc == -1 && funcIDs.size() > 0) {
                    showAlertDialogMessage("Parametros obrigatórios", "Escolha um funcionário");
                } else {
                    JSONArray jsonArray = new JSONArray();
                    JSONObject jsonObject = new JSONObject();

                    // The gym id takes two lookups: "ginasioActual" gives a name, and that name is
                    // the key of the id; missing values give "".
                    String nomeGinasio = prefs.getString("ginasioActual", "");
                    String idGinasio = prefs.getString(nomeGinasio, "");
                    try {
                        jsonObject.put("fk_idGinasio", idGinasio);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Add payload: status "added", with the type id and label taken at
                    // currentDisp.
                    if (!edit) {
                        try {
                            jsonObject.put("status", "added");
                            if (funcIDs.size() > 0) {
                                // The chosen employee when there is a list; otherwise the stored
                                // employee number, defaulting to "1".
                                jsonObject.put("numFuncionario", funcIDs.get(currentFunc));
                            } else {
                                jsonObject.put("numFuncionario", prefs.getString("numFuncionario", "1"));
                            }
                            jsonObject.put("fk_idTipoHorario", dispIDs.get(currentDisp));
                            jsonObject.put("TipoHorario", dispDescs.get(currentDisp));
                            jsonObject.put("start", start);
                            jsonObject.put("end", end);
                            jsonObject.put("titulo", editTextTitle.getText().toString());
                            jsonObject.put("observacoes", editTextObs.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Update payload: status "updated", the type carried over from the extras,
                        // and the entry id.
                        try {
                            jsonObject.put("status", "updated");
                            jsonObject.put("fk_idTipoHorario", fk_idTipoHorario);
                            jsonObject.put("TipoHorario", TipoHorario);
                            jsonObject.put("start", start);
                            jsonObject.put("end", end);
                            jsonObject.put("titulo", editTextTitle.getText().toString());
                            jsonObject.put("observacoes", editTextObs.getText().toString());
                            if (funcIDs.size() > 0) {
                                jsonObject.put("numFuncionario", funcIDs.get(currentFunc));
                            } else {
                                jsonObject.put("numFuncionario", prefs.getString("numFuncionario", "1"));
                            }
                            jsonObject.put("id", id);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The single object is wrapped in an array before being sent as the body.
                    jsonArray.put(jsonObject);

                    // prepare the arguments
                    StringEntity entity = new StringEntity(jsonArray.toString(), "UTF-8");

                    // The role is URL-encoded before it goes into the query string; the assigner
                    // number is appended as stored.
                    String role = prefs.getString("cargo", "");
                    String fk_numFuncionarioAtribuidor = prefs.getString("numFuncionario", "");

                    // send requests
                    StringBuilder url = new StringBuilder("apiCalendarAndSchedule.php?method=saveHorarioFuncionario");
                    // The assigner and role travel in the query string here, while saveBlock puts
                    // them in the body.
                    url.append("&fk_numFuncionarioAtribuidor=");
                    url.append(fk_numFuncionarioAtribuidor);
                    url.append("&role=");
                    url.append(URLEncoder.encode(role));
                    // The token is reread from preferences before every post, so a retry after
                    // onTokenChange uses the renewed value; "accessToken" is the default when none
                    // is stored.
                    RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                    // The response body is JSON; a failing "status" inside it starts the token
                    // refresh instead of being treated as a result.
                    RestClient.postJson(getApplicationContext(), "https://www.fitness-portal.example/app/", url.toString(), entity, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            // If decoding fails, the empty string fails both JSON parses below and
                            // leads to the generic error dialog.
                            String stringResponse = "";
                            try {
                                stringResponse = new String(response,"UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                // A body without "status" or not in JSON form falls through to the
                                // result check below.
                                JSONObject jsonResponse = new JSONObject(stringResponse);
                                if (jsonResponse.has("status")) {
                                    // Any value outside 200-299 is treated as an expired token:
                                    // requestToReload is set to 1 and generateAccessToken is
                                    // called, and onTokenChange later calls saveDisp again.
                                    if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);
                                        requestToReload = 1;
                                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(),null);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonResponse = new JSONObject(stringResponse);
                                // The success flag comes as a string; "1" means saved, and any
                                // other number leads to the server's own title and message.
                                int res = Integer.parseInt(jsonResponse.getString("successSaveHorarioFuncionario"));
                                // sucesso
                                if (res == 1) {
                                    // The server's title and message go back to the caller with
                                    // result code 101.
                                    Intent data = new Intent();
                                    data.putExtra("title", jsonResponse.getString("title"));
                                    data.putExtra("message", jsonResponse.getString("message"));
                                    setResult(101,data);
                                    finish();
                                } else {
                                    // The server refused; its explanation is shown and the screen
                                    // stays open for changes.
                                    showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Reached for a missing key, a non-numeric flag or JSON that does
                                // not parse.
                                showAlertDialogMessage("Gravar Mapa de Disponibilidade", "Lamentamos, mas ocorreu um erro ao gravar os seus dados no Mapa de Disponibilidade.\n\nPor favor, tente novamente.");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            // Transport errors and non-2xx HTTP codes end here with no retry or
                            // token refresh.
                            showAlertDialogMessage("Gravar Mapa de Disponibilidade", "Lamentamos, mas ocorreu um erro ao gravar os seus dados no Mapa de Disponibilidade.\n\nPor favor, tente novamente.");
                        }
                    });
                }
            }
        } else {
            showAlertDialogMessage("Parametros obrigatórios", "Todas as datas são obrigatórias!");
        }
    }

    /**
     * Posts the block as one JSON object holding a one-element "restrictions" array. The dates are
     * validated as in saveDisp, but no type or employee choice is checked.
     */
    public void saveBlock() throws JSONException {
        SimpleDateFormat newDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat oldDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        // The same "----" check as saveDisp: date, start and end are all required.
        if (!textViewData.getText().toString().equals("----") && !textViewHora1.getText().toString().equals("----") && !textViewHora2.getText().toString().equals("----")) {

            Date dateStart = null;
            Date dateEnd = null;
            try {
                dateStart = oldDateFormat.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
                dateEnd = oldDateFormat.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // As in saveDisp, a start equal to the end passes.
            if (dateStart.after(dateEnd)) {
                showAlertDialogMessage("Parametros errados", "O inicio do evento tem de ser antes do fim do evento!");
            } else {
                String start = newDateFormat.format(dateStart);
                String end = newDateFormat.format(dateEnd);

                JSONObject jsonObject = new JSONObject();

                // The same two-step gym lookup as saveDisp.
                String nomeGinasio = prefs.getString("ginasioActual", "");
                String idGinasio = prefs.getString(nomeGinasio, "");

                // The assigner and role go in the body here, with "1" as the default for both.
                jsonObject.put("fk_idGinasio",idGinasio);
                jsonObject.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", "1"));
                // override is always 0 from this screen.
                jsonObject.put("override", 0);
                jsonObject.put("role", prefs.getString("cargo", "1"));

                // The restrictions array holds only this one object.
                JSONArray restrictions = new JSONArray();
                JSONObject restrictionsObj = new JSONObject();

                JSONArray codigos = new JSONArray();
                JSONArray employees = new JSONArray();
                JSONArray scheduleTypes = new JSONArray();
                JSONArray taskTypes = new JSONArray();

                restrictionsObj.put("end", end);
                restrictionsObj.put("start", start);
                restrictionsObj.put("titulo", editTextTitle.getText().toString());
                restrictionsObj.put("observacoes", editTextObs.getText().toString());
                restrictionsObj.put("fk_idGinasio",idGinasio);
                // A fixed type id, the same one given to the "Bloquear Agenda" entry in onCreate.
                restrictionsObj.put("fk_idTipoHorario", 1000000);

                // When editing, status 2 and codigos list only the changed groups: "1" for
                // employees, "2" for tasks, "3" for availability. If only the task tab changed,
                // codigos is ["2"].
                if (edit) {
                    restrictionsObj.put("status", 2);
                    restrictionsObj.put("id", id);
                    if (funcChanged) {
                        codigos.put("1");
                    }
                    if (taskChanged) {
                        codigos.put("2");
                    }
                    if (dispChanged) {
                        codigos.put("3");
                    }
                } else {
                    // A new block is status 1 and always declares all three groups.
                    restrictionsObj.put("status", 1);
                    codigos.put("1");
                    codigos.put("2");
                    codigos.put("3");
                }
                restrictionsObj.put("codigos", codigos);

                // All three id lists are sent in full whatever codigos says. Without an employee
                // list, only the user's own number is sent.
                if (hideFunc) {
                    employees.put(prefs.getString("numFuncionario", "1"));
                } else {
                    for(Block block : blockListFuncionarios) {
                        if (block.block) {
                            employees.put(block.id.toString());
                        }
                    }
                }
                restrictionsObj.put("employees", employees);

                // Only the blocked availability types, as strings.
                for(Block block : blockListDisp) {
                    if (block.block) {
                        scheduleTypes.put(block.id.toString());
                    }
                }
                restrictionsObj.put("scheduleTypes", scheduleTypes);

                // Only the blocked task types, as strings.
                for(Block block : blockListTarefas) {
                    if (block.block) {
                        taskTypes.put(block.id.toString());
                    }
                }
                restrictionsObj.put("taskTypes", taskTypes);

                // Filled after the object is complete; later changes to restrictionsObj would
                // still be seen, since the array holds the same object.
                restrictions.put(restrictionsObj);

                // Unlike saveDisp, the body is this object and not an array.
                jsonObject.put("restrictions", restrictions);

                // prepare the arguments
                StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");

                // send requests
                StringBuilder url = new StringBuilder("apiCalendarAndSchedule.php?method=updateScheduleRestrictions");
                // The token is reread on each call, as in saveDisp, so the retry from
                // onTokenChange uses the new one.
                RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                // The URL carries only the method name; every other argument is in the body.
                RestClient.postJson(getApplicationContext(), "https://www.fitness-portal.example/app/", url.toString(), entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response,"UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            if (jsonResponse.has("status")) {
                                // A failing status leads to the token refresh, this time with
                                // requestToReload 2 so that onTokenChange reruns saveBlock.
                                if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);
                                    requestToReload = 2;
                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(),null);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            // Different success key from saveDisp; the value "1" closes the screen
                            // with result 101.
                            int res = Integer.parseInt(jsonResponse.getString("successUpdateScheduleRestrictions"));
                            // sucesso
                            if (res == 1) {
                                Intent data = new Intent();
                                data.putExtra("title", jsonResponse.getString("title"));
                                data.putExtra("message", jsonResponse.getString("message"));
                                setResult(101,data);
                                finish();
                            } else {
                                showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showAlertDialogMessage("Gravar Mapa de Disponibilidade", "Lamentamos, mas ocorreu um erro ao gravar os seus dados no Mapa de Disponibilidade.\n\nPor favor, tente novamente.");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // No retry here; the user can press save again.
                        showAlertDialogMessage("Gravar Mapa de Disponibilidade", "Lamentamos, mas ocorreu um erro ao gravar os seus dados no Mapa de Disponibilidade.\n\nPor favor, tente novamente.");
                    }
                });
            }
        } else {
            showAlertDialogMessage("Parametros obrigatórios", "Todas as datas são obrigatórias!");
        }
    }

    /**
     * Lists dispDescs in a dialog; the index picked is stored in currentDisp and also indexes
     * dispIDs. An empty list gives an empty dialog.
     */
    public void addDisp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um tipo de disponibilidade")
                .setItems(dispDescs.toArray(new CharSequence[dispDescs.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        buttonChooseDisp.setText(dispDescs.get(which));
                        currentDisp = which;
                        // The block entry turns on block mode: it shows the employee row even when
                        // hideFunc is set, shows the config button and hides the employee chooser.
                        if (dispIDs.get(currentDisp).equals(blockScheduleId)) {
                            showFunc();
                            buttonConfigBlock.setVisibility(View.VISIBLE);
                            buttonChooseFunc.setVisibility(View.GONE);
                            blockSchedule = true;
                        } else {
                            // Ordinary types go back to the employee row state from onCreate and
                            // show the chooser.
                            if(hideFunc) {
                                hideFunc();
                            } else {
                                showFunc();
                            }
                            buttonConfigBlock.setVisibility(View.GONE);
                            buttonChooseFunc.setVisibility(View.VISIBLE);
                            // Switches the save button back to saveDisp.
                            blockSchedule = false;
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Lists funcDescs; the index picked selects the entry of funcIDs sent by saveDisp.
     */
    public void addFunc() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Escolha um funcionário")
                .setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        buttonChooseFunc.setText(funcDescs.get(which));
                        // Also replaces -1, which lets saveDisp pass its employee check.
                        currentFunc = which;
                    }
                });
        builder.create().show();
    }

    /**
     * Each press builds a new dialog, but the selected tab, the block states and any staged
     * newValue live in the activity's lists and carry over.
     */
    public void configBlock() {
        configBlock = new ConfigBlock();

        configBlock.showConfigBlock();
    }

    /**
     * Opens a date picker at the stored date or, if none is set, at today, and writes the result
     * back to the fields and to textViewData.
     */
    public void addDate() {
        Calendar c = Calendar.getInstance();

        // The three fields are always set together, so checking all three covers the "never
        // chosen" case.
        if (year == null && month == null && day == null) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        // The picker's month is 0-based: month 2 is stored as 3, and day 7 of it builds "7-3-"
        // plus the year.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                VirtualGymCreateEventActivity.this.year = year;
                VirtualGymCreateEventActivity.this.month = month + 1;
                VirtualGymCreateEventActivity.this.day = dayOfMonth;

                // Parsing "d-M-yyyy" and formatting "dd-MM-yyyy" pads the numbers, so "7-3-"
                // becomes "07-03-", the pattern the saves parse.
                SimpleDateFormat oldDateFormat = new SimpleDateFormat("d-M-yyyy");
                SimpleDateFormat newDateFormat = new SimpleDateFormat("dd-MM-yyyy");

                String date = dayOfMonth + "-" + (month + 1) + "-" + year;
                Date dateObj;
                try {
                    dateObj = oldDateFormat.parse(date);
                    textViewData.setText(newDateFormat.format(dateObj));
                } catch (ParseException e) {
                    textViewData.setText(date);
                }
            }
        }, year, month - 1, day);

        // Only the edit branch sets maxDays; with 30 the earliest selectable day is 30 days before
        // now, and there is no latest day.
        if (maxDays != null) {
            Calendar min = Calendar.getInstance();

            // Adding a negative count moves the calendar back that many days.
            min.add(Calendar.DATE, (maxDays * -1));
            datePickerDialog.getDatePicker().setMinDate(min.getTimeInMillis());
        }

        datePickerDialog.show();
    }

    /**
     * Opens a 24-hour picker at the stored start time or at the current time, and writes the
     * choice back to hour1, minute1 and textViewHora1.
     */
    public void addTime1() {
        Calendar c = Calendar.getInstance();

        // Both parts are always set together, so both are checked for null.
        if (hour1 == null && minute1 == null) {
            hour1 = c.get(Calendar.HOUR_OF_DAY);
            minute1 = c.get(Calendar.MINUTE);
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        VirtualGymCreateEventActivity.this.hour1 = hourOfDay;
                        VirtualGymCreateEventActivity.this.minute1 = minute;

                        // "9:5" is parsed with H:m and formatted as "09:05", the form the saves
                        // expect.
                        SimpleDateFormat oldDateFormat = new SimpleDateFormat("H:m");
                        SimpleDateFormat newDateFormat = new SimpleDateFormat("HH:mm");

                        String hour = hourOfDay + ":" + minute;
                        Date dateObj;
                        try {
                            dateObj = oldDateFormat.parse(hour);
                            textViewHora1.setText(newDateFormat.format(dateObj));
                        } catch (ParseException e) {
                            textViewHora1.setText(hour);
                        }
                    }
                }, hour1, minute1, true);

        timePickerDialog.show();
    }

    /**
     * Same as addTime1 but for the end time, hour2, minute2 and textViewHora2.
     */
    public void addTime2() {
        Calendar c = Calendar.getInstance();

        // In edit modes these come from dateFinal, so the picker opens at the stored end time.
        if (hour2 == null && minute2 == null) {
            hour2 = c.get(Calendar.HOUR_OF_DAY);
            minute2 = c.get(Calendar.MINUTE);
        }

        TimePickerDialog timePickerDialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        VirtualGymCreateEventActivity.this.hour2 = hourOfDay;
                        VirtualGymCreateEventActivity.this.minute2 = minute;

                        // Pads the numbers in the same way: 18 and 0 become "18:00".
                        SimpleDateFormat oldDateFormat = new SimpleDateFormat("H:m");
                        SimpleDateFormat newDateFormat = new SimpleDateFormat("HH:mm");

                        String hour = hourOfDay + ":" + minute;
                        Date dateObj;
                        try {
                            dateObj = oldDateFormat.parse(hour);
                            textViewHora2.setText(newDateFormat.format(dateObj));
                        } catch (ParseException e) {
                            textViewHora2.setText(hour);
                        }
                    }
                }, hour2, minute2, true);

        timePickerDialog.show();
    }

    /**
     * Shows validation errors and server messages in one dialog style with an alert icon.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The OK button only closes the dialog.
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Called by the token utility after a refresh; 1 means a new token was obtained, and any other
     * value means logging in failed.
     */
    @Override
    public void onTokenChange(Integer res) {
        // se conseguiu gerar com sucesso o novo access_token
        if (res == 1) {

            // re-request
            if (requestToReload != null) {
                // Repeats the save that hit the failing status. It posts again, and its handler
                // runs later, so setting requestToReload to null below does not erase a value that
                // a new failure sets.
                if (requestToReload == 1) {
                    saveDisp();
                } else if (requestToReload == 2) {
                    try {
                        saveBlock();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // reset requestToReload
            requestToReload = null;
        } else {
            // If the refresh failed, the training-plan singleton is dropped, the stored password
            // is removed and the login screen opens.
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            // Same preferences file as the prefs field; commit writes the removal before the login
            // screen starts.
            SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            // remover a password visto que não foi possivel logar
            prefs.edit().remove("password").commit();

            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing login screen in the
            // task, and finish() closes this one.
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();

        }
    }

    /**
     * Turns density-independent pixels into pixels, rounding to nearest: 145 dp at density 2.0
     * gives 290.5, cast to 290.
     */
    protected int dp2px(int dp) {
        float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Hides the employee row and gives its 0.6 weight to the spacer.
     */
    public void hideFunc() {
        // corrigir a layout
        if (linearLayoutFunc.getVisibility() != View.GONE) {
            // The visibility check makes repeated calls change the weight only once.
            linearLayoutFunc.setVisibility(View.GONE);

            // alterar o weight
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
            // Mirrors the -0.6 in showFunc, so hiding and then showing returns the spacer to its
            // first weight.
            param.weight = param.weight + (float)0.6;
            viewCorrect.setLayoutParams(param);
        }
    }

    /**
     * Shows the employee row and takes its 0.6 weight back from the spacer, once per change.
     */
    public void showFunc() {
        // corrigir a layout
        if (linearLayoutFunc.getVisibility() != View.VISIBLE) {
            linearLayoutFunc.setVisibility(View.VISIBLE);

            // alterar o weight
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) viewCorrect.getLayoutParams();
            // Removes exactly what hideFunc added; an extra call while the row is visible changes
            // nothing.
            param.weight = param.weight - (float)0.6;
            viewCorrect.setLayoutParams(param);
        }
    }

    /**
     * One blockable item of a tab: the filter id and label, the committed state and a pending
     * choice from the dialog.
     */
    public class Block {
        public Integer id;
        public String desc;
        /**
         * Committed state, read by saveBlock and set from the extras or by confirm.
         */
        public Boolean block;
        /**
         * Pending choice from the dialog; null means untouched. confirm moves it into block, and
         * both confirm and cancel set it back to null.
         */
        public Boolean newValue;

        public Block(Integer id, String desc, Boolean block) {
            this.id = id;
            this.desc = desc;
            this.block = block;
        }
    }

    /**
     * One ConfigBlock tab; blockList is the activity's own list object, so changes made in the
     * dialog reach saveBlock.
     */
    public class BlockButton {
        /**
         * Tab label; it must match a name tested in selectAll.
         */
        public String desc;
        public Boolean selected;
        /**
         * The list that setAdapter loads when this tab is tapped.
         */
        public List<Block> blockList;

        public BlockButton(String desc, Boolean selected, List<Block> blockList) {
            this.desc = desc;
            this.selected = selected;
            this.blockList = blockList;
        }
    }

    /**
     * Feeds the ConfigBlock tab grid; the selected tab appears bold and white and is disabled, the
     * others grey and clickable.
     */
    public class CustomGridAdapter extends BaseAdapter {
        private List<BlockButton> listItem;

        private Context context;
        private LayoutInflater layoutinflater;

        /**
         * Holds the activity's blockButtonList itself, so clicks here change the tab state that
         * later dialogs see.
         */
        public CustomGridAdapter(Context context, List<BlockButton> listItem) {
            this.context = context;
            this.listItem = listItem;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * One cell for each tab: three, or two when the employee tab was removed.
         */
        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their Button in the tag, so only new cells inflate the layout.
            final BlockButton item = listItem.get(position);

            ViewHolder listViewHolder;
            if (convertView == null) {
                listViewHolder = new ViewHolder();

                convertView = layoutinflater.inflate(R.layout.list_item_block_buttons, parent, false);
                listViewHolder.buttonGridView = (Button) convertView.findViewById(R.id.buttonGridView);

                convertView.setTag(listViewHolder);
            } else {
                listViewHolder = (ViewHolder) convertView.getTag();
            }

            // Every cell is rebound in full, including its listener, because a recycled cell may
            // hold another tab.
            listViewHolder.buttonGridView.setText(item.desc);

            // Disabling the selected tab stops it from being selected again and its list from
            // being reloaded.
            if (item.selected) {
                listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.whiteColorLetters));
                listViewHolder.buttonGridView.setTypeface(null, Typeface.BOLD);
                listViewHolder.buttonGridView.setEnabled(false);
            } else {
                listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.lightGrey));
                listViewHolder.buttonGridView.setTypeface(null, Typeface.NORMAL);
                listViewHolder.buttonGridView.setEnabled(true);
            }

            // Marks only the tab with this label as selected, loads its list into the dialog and
            // redraws the grid.
            listViewHolder.buttonGridView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // marcar o separador escolhido
                    for (BlockButton blockButton : blockButtonList) {
                        // Tabs are matched by label, so two tabs with one label would both be
                        // selected.
                        if (blockButton.desc.equals(item.desc)) {
                            blockButton.selected = true;
                            // selectAll picks its list by this name.
                            currentblock = blockButton.desc;
                        } else {
                            blockButton.selected = false;
                        }
                    }

                    // carregar a lista do separador escolhido
                    configBlock.setAdapter(item.blockList);

                    // Redraws the grid so the new selection shows its colours and enabled state.
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }

        class ViewHolder {

            Button buttonGridView;

        }
    }

    /**
     * Feeds the ConfigBlock list: one checkbox row for each Block of the current tab, and each
     * change is staged in newValue.
     */
    public class CustomListAdapter extends BaseAdapter {
        private List<Block> listItem;

        private Context context;
        private LayoutInflater layoutinflater;

        public CustomListAdapter(Context context, List<Block> listItem) {
            this.context = context;
            this.listItem = listItem;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each row is inflated fresh, so no listener left from another Block can fire while the
         * checkbox is being set below.
         */
        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Block item = listItem.get(position);

            final ViewHolder listViewHolder;
            // The holder only links the two views within this call; it is never stored as a tag.
            listViewHolder = new ViewHolder();

            // convertView is ignored, which costs an inflate per row but keeps rows and listeners
            // from being shared between Blocks.
            convertView = layoutinflater.inflate(R.layout.list_item_block_list, parent, false);
            listViewHolder.checkBoxSelect = (CheckBox) convertView.findViewById(R.id.checkBoxSelect);

            listViewHolder.textViewBlockDesc = (TextView) convertView.findViewById(R.id.textViewBlockDesc);
            listViewHolder.textViewBlockDesc.setText(item.desc);

            // A pending choice takes precedence over the committed state, so unconfirmed ticks
            // survive scrolling and tab switches.
            if (item.newValue == null) {
                if (item.block) {
                    listViewHolder.checkBoxSelect.setChecked(true);
                } else {
                    listViewHolder.checkBoxSelect.setChecked(false);
                }
            } else {
                if (item.newValue) {
                    listViewHolder.checkBoxSelect.setChecked(true);
                } else {
                    listViewHolder.checkBoxSelect.setChecked(false);
                }
            }

            // Tapping anywhere on the row toggles the checkbox, which runs the listener below.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listViewHolder.checkBoxSelect.isChecked()) {
                        listViewHolder.checkBoxSelect.setChecked(false);
                    } else {
                        listViewHolder.checkBoxSelect.setChecked(true);
                    }
                }
            });

            // The listener is added after the initial setChecked, so showing a row writes nothing
            // to newValue.
            listViewHolder.checkBoxSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only stages the change; block keeps its committed value until confirm.
                    item.newValue = isChecked;
                }
            });

            return convertView;
        }

        class ViewHolder {

            CheckBox checkBoxSelect;
            TextView textViewBlockDesc;

        }
    }

    /**
     * The dialog for choosing which employees, tasks and availability types a block covers. Grid
     * taps pick a tab, list taps stage newValue, Confirmar commits and Cancelar discards.
     */
    private class ConfigBlock {

        /**
         * Tab buttons, fed by CustomGridAdapter.
         */
        GridView gridViewBlock;
        ListView listViewBlock;

        /**
         * Adapter of the current tab, replaced on each tab change; selectAll refreshes it.
         */
        CustomListAdapter customListAdapter;

        CheckBox checkBoxSelectAll;
        TextView textViewSelectAll;
        LinearLayout linearLayoutSelectAll;

        LinearLayout linearLayoutBlock;
        /**
         * Spacer sized from the screen height when the dialog opens.
         */
        View view;

        /**
         * Holds no state of its own; every view is bound in showConfigBlock.
         */
        public ConfigBlock() {

        }

        /**
         * Builds the dialog at screen size, loads the selected tab and wires the select-all row
         * and the two buttons.
         */
        public void showConfigBlock() {
            // Screen size in pixels, used for the spacer and the dialog window.
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);
            int width = size.x;
            int height = size.y;

            // The AppCompat dialog builder, unlike the platform builder used in addDisp and
            // addFunc.
            android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymCreateEventActivity.this);
            View mView = LayoutInflater.from(VirtualGymCreateEventActivity.this).inflate(R.layout.config_block_list, null);
            gridViewBlock = (GridView) mView.findViewById(R.id.gridViewBlock);
            listViewBlock = (ListView) mView.findViewById(R.id.listViewBlock);
            checkBoxSelectAll = (CheckBox) mView.findViewById(R.id.checkBoxSelectAll);
            textViewSelectAll = (TextView) mView.findViewById(R.id.textViewSelectAll);
            linearLayoutSelectAll = (LinearLayout) mView.findViewById(R.id.linearLayoutSelectAll);

            linearLayoutBlock = (LinearLayout) mView.findViewById(R.id.linearLayoutBlock);
            view = mView.findViewById(R.id.view);
            // The spacer gets the screen height minus 145 dp; 1920 px at density 3.0 gives 1920 -
            // 435 = 1485.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.height = height - dp2px(145);
            view.setLayoutParams(params);

            // The grid shares blockButtonList, so a tab picked in an earlier dialog is selected
            // again here.
            gridViewBlock.setAdapter(new CustomGridAdapter(VirtualGymCreateEventActivity.this, blockButtonList));
            // The first selected tab decides which list appears when the dialog opens.
            for (BlockButton b : blockButtonList) {
                if (b.selected) {
                    setAdapter(b.blockList);
                    break;
                }
            }

            // Tapping the row flips the checkbox and label and calls selectAll.
            linearLayoutSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Boolean selectAll;
                    if (checkBoxSelectAll.isChecked()) {
                        checkBoxSelectAll.setChecked(false);
                        selectAll = false;
                        textViewSelectAll.setText("Seleccionar todos");
                    } else {
                        checkBoxSelectAll.setChecked(true);
                        selectAll = true;
                        textViewSelectAll.setText("Remover todos");
                    }
                    selectAll(selectAll);
                }
            });

            // A tap on the checkbox itself runs selectAll on the tab named by currentblock. The
            // setChecked calls of setAdapter, when a tab is shown, are no tap and select nothing.
            checkBoxSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectAll(checkBoxSelectAll.isChecked());
                }
            });

            // Commits the staged choices before the dialog closes; the change flags set in confirm
            // decide the codigos of an edit.
            mBuilder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    confirm();

                    dialog.dismiss();
                }
            });

            // Drops every staged choice in all three lists, not only those of the visible tab.
            mBuilder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ConfigBlock.this.cancel();

                    dialog.dismiss();
                }
            });

            mBuilder.setView(mView);
            // The window size is set before show so that the dialog opens at full screen size.
            android.support.v7.app.AlertDialog dialog = mBuilder.create();
            dialog.getWindow().setLayout(width, height);
            dialog.show();
        }

        /**
         * Loads a tab's list and sets the select-all box from the committed states only; pending
         * newValue values are ignored.
         */
        public void setAdapter(List<Block> list) {
            customListAdapter = new CustomListAdapter(VirtualGymCreateEventActivity.this, list);
            listViewBlock.setAdapter(customListAdapter);

            Integer size = list.size();
            for (Block block : list) {
                if (block.block) {
                    size--;
                }
            }
            // setChecked does not trigger the checkbox's OnClickListener, so this does not call
            // selectAll.
            if (size == 0) {
                checkBoxSelectAll.setChecked(true);
                textViewSelectAll.setText("Remover todos");
            } else {
                checkBoxSelectAll.setChecked(false);
                textViewSelectAll.setText("Seleccionar todos");
            }
        }

        /**
         * Commits each pending choice that differs from block, sets that list's change flag, and
         * clears every pending choice.
         */
        public void confirm() {
            for(Block block : blockListFuncionarios) {
                if (block.newValue != null) {
                    // block false with newValue true becomes true and sets the flag; a pending
                    // value equal to block is only cleared.
                    if (!block.block.equals(block.newValue)) {
                        block.block = block.newValue;
                        funcChanged = true;
                    }
                    // Cleared in both cases, so the next dialog starts from committed states.
                    block.newValue = null;
                }
            }

            for(Block block : blockListTarefas) {
                if (block.newValue != null) {
                    if (!block.block.equals(block.newValue)) {
                        block.block = block.newValue;
                        taskChanged = true;
                    }
                    block.newValue = null;
                }
            }

            for(Block block : blockListDisp) {
                if (block.newValue != null) {
                    if (!block.block.equals(block.newValue)) {
                        block.block = block.newValue;
                        dispChanged = true;
                    }
                    block.newValue = null;
                }
            }
        }

        /**
         * Discards all pending choices; block and the change flags stay as they were.
         */
        public void cancel() {
            for(Block block : blockListFuncionarios) {
                if (block.newValue != null) {
                    block.newValue = null;
                }
            }

            for(Block block : blockListTarefas) {
                if (block.newValue != null) {
                    block.newValue = null;
                }
            }

            for(Block block : blockListDisp) {
                if (block.newValue != null) {
                    block.newValue = null;
                }
            }
        }

        /**
         * Stages the same value for every Block of the tab named by currentblock; a name matching
         * no branch stages nothing.
         */
        public void selectAll(Boolean selectAll) {
            // These literals must match the BlockButton labels set in onCreate.
            if (currentblock.equals("Funcionários")) {
                for(Block block : blockListFuncionarios) {
                    block.newValue = selectAll;
                }
            } else if (currentblock.equals("Tarefas")) {
                for(Block block : blockListTarefas) {
                    block.newValue = selectAll;
                }
            } else if (currentblock.equals("Disponibilidade")) {
                for(Block block : blockListDisp) {
                    block.newValue = selectAll;
                }
            }

            // Redraws the rows, which then show the staged value through newValue.
            customListAdapter.notifyDataSetChanged();
        }
    }
}
