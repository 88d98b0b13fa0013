/*
 * Lets a member record, review and edit evolution values for one exercise of a training plan, and
 * runs a rest or duration countdown for it. onCreate reads the exercise from the intent extras and
 * the shared ListaPlanoTreino singleton, fills the type chooser from that plan type's evolution
 * list, configures the image and timer row, then loads the history for the first type. Inserts,
 * updates and history loads go through RestClient. A response whose body carries a status outside
 * 200–299 makes the activity register as a TokenObserver and store in requestToReload which
 * request to replay; onTokenChange then repeats that request or sends the user back to login.
 * currentIndex links the chooser, regex and request parameters, so it must be set before any
 * request is built.
 */
package com.syrevan.LifeStyle;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.CardioFitness;
import com.syrevan.LifeStyle.library.CustomListViewHistoricByParameter;
import com.syrevan.LifeStyle.library.EvolucaosPlanoTreino;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.Musculacao;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.SubPlanoTreino;
import com.syrevan.LifeStyle.library.TreinoFuncional;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint suppressions cover the locale-less SimpleDateFormat instances and the touch listeners that
 * do not call performClick.
 */
@SuppressLint({ "SimpleDateFormat", "ClickableViewAccessibility" })
public class VirtualGymInsertDataActivity extends AppCompatActivity implements OnTouchListener, TokenObserver{

	private TextView nomeExercicio;
	private ImageView imagemExercicio;
	private Button spinnerTipoValor;
	private EditText editTextValor;

	private LinearLayout linearLayoutTimer;
	private Button buttonRest;
	private Button buttonDuration;
	private TextView textViewTimer;
	private ImageView imageViewPlay;
	// The running countdown, created anew each time play is tapped from an idle state. It is
	// cancelled by the rest and duration buttons or by a second tap on play.
	CountDownTimer timer;

	// These fields hold what is needed to repeat a request after a token refresh. requestToReload
	// is 1 for a history load, 2 for an insert and 3 for an update, and null when nothing is
	// pending.
	private String tipoTreinoToReload;
	private String tipoToReload;
	private String idRegistoToReload;
	private String valueToReload;
	private Integer requestToReload = null;

	// The field initializer takes the singleton once, and onCreate assigns it again before any
	// use.
	ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

	private String idExercicio;
	private ProgressDialog progressDialog;
	// The plan identifier taken from the extras. isFinalize compares it with a character of each
	// stored plan entry, and the insert body sends it as a one-character string.
	private char plano;
	// Comes from the "id_planoTreino" int extra and is forwarded only to the charts screen. The
	// insert body reads its plan id from shared preferences instead.
	private Integer idPlanoTreino = null;
	private String numSocio;
	private String sequence;

	/***************************** Programa Treino **************************************/
	private Musculacao exercicioM;
	// configLayout sets at most one of exercicioM, exercicioC and exercicioTF, matching
	// tipoPlanoTreino, and the other two stay null. Insert and update pick one of them by group
	// type to refresh its cached last records.
	private CardioFitness exercicioC;
	private TreinoFuncional exercicioTF;

	// Assigned only when a response reports a non-2xx status. It is the subject this activity
	// registers with before asking for a new token.
	private Subject mAccessTokenUtilities;

	// The root layout of the screen. Its click listener hides the keyboard when the user taps
	// outside the input.
	private RelativeLayout linearLayoutInsertData;

	// Timer state. Both flags are true while idle and both become false while a countdown runs;
	// onTick reads them to stop a timer that should no longer run.
	private boolean isPaused = true;
	private boolean isCanceled = true;
	private long reminingTime = 0;
	// The first value, in seconds, of the active interval or duration. onFinish writes it back
	// into textViewTimer so the next start begins from the full time again.
	private long initTime = 0;

	/******************************* Lista de Valores ****************************/
	private ListView listViewHistoricByParameter;
	// Rebuilt with a fresh adapter on every successful history load, replacing whatever the list
	// showed before.
	private CustomListViewHistoricByParameter adapter;
	// History rows from the last load, in server order. The update handler reads its first
	// element.
	private List<ListViewItem> items;
	// Validation pattern for the selected evolution type, copied from evolucaosPlanoTreinos at
	// currentIndex. Both insert and update test the typed value against it before sending.
	String regex = "";
	String resposta = "";

	// evolucaosPlanoTreinos, spinnerEscolhasId and spinnerEscolhasDesc are parallel lists: the
	// same index refers to the same evolution type in all three. This lets currentIndex address
	// any of them.
	ArrayList<EvolucaosPlanoTreino> evolucaosPlanoTreinos;
	ArrayList<Integer> spinnerEscolhasId;
	ArrayList<String> spinnerEscolhasDesc;

	private String distancia;
	private String calorias;
	private String freq_cardiaca;
	private String repeticoes;
	private String cargaM;
	private String cargaRM;
	private String cargaTF;

	// Option lists appended to by preencherArrayValores.
	private ArrayList<classeMusculacao> arrayValoresMusc;
	private ArrayList<classeCardio> arrayValoresCardio;
	private ArrayList<classeTreinoFuncional> arrayValoresTreinoFuncional;

	private int error = 0;
	// Index of the selected evolution type in the parallel lists. Set to 0 at start and to the
	// chosen row in the type dialog.
	Integer currentIndex = 0;

	// One of "TREINO FUNCIONAL", "MUSCULAÇÃO" or "CARDIO FITNESS". It selects the evolution list,
	// the exercise object and the timer layout.
	private String tipoPlanoTreino;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_data);
		planoTreino = ListaPlanoTreino.getSingletonInstance();
		arrayValoresCardio = new ArrayList<classeCardio>();
		arrayValoresMusc = new ArrayList<classeMusculacao>();
		arrayValoresTreinoFuncional = new ArrayList<classeTreinoFuncional>();

		// An empty plan list leaves nothing to record against. The activity closes before any view
		// is bound.
		if(planoTreino.receberTamanho() == 0)
		{
			finish();
			return;
		}
		//Paisagem em ecrãs grandes, retrato nos restantes
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Views must be bound here because the next lines write into nomeExercicio.
		importarAssets();

		// The extras bundle is required: a missing bundle, or a missing "tipoPlanoTreino", throws
		// on the following lines.
		Bundle b = getIntent().getExtras();
		nomeExercicio.setText(b.getString("nomeExercicio"));
		idExercicio = b.getString("idExercicio");
		tipoPlanoTreino = b.getString("tipoPlanoTreino");
		numSocio = b.getString("numSocio");
		idPlanoTreino = b.getInt("id_planoTreino");

		spinnerEscolhasId = new ArrayList<Integer>();
		spinnerEscolhasDesc = new ArrayList<String>();

		// The three plan types read evolution lists 1, 3 and 2 of the singleton's map. Any other
		// type string leaves evolucaosPlanoTreinos null and reaches the finish below.
		if(tipoPlanoTreino.equals("TREINO FUNCIONAL"))
			evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(1);
		else if(tipoPlanoTreino.equals("MUSCULAÇÃO"))
			evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(3);
		else if(tipoPlanoTreino.equals("CARDIO FITNESS"))
			evolucaosPlanoTreinos = planoTreino.getEvolucoesPlanoTreino().get(2);

		// Copies id and description of each evolution type into the parallel lists that feed the
		// chooser dialog and the history request.
		if(evolucaosPlanoTreinos != null)
		{
			for (EvolucaosPlanoTreino ept : evolucaosPlanoTreinos) {
				spinnerEscolhasId.add(ept.idRelacaoEvolucaoGruposTreino);
				spinnerEscolhasDesc.add(ept.descricaoEvolucao);
			}
		}
		else
		{
			finish();
			return;
		}

		Bitmap bitmap = null;
		plano = b.getChar("plano");
		sequence = b.getString("sequence");
		// configLayout must run before configTimerButtons so the exercise objects exist.
		// escolherPrimeiroTipoValor then needs at least one evolution entry, because it reads
		// index 0.
		configLayout(sequence, bitmap);
		escolherPrimeiroTipoValor();

		spinnerTipoValor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				escolherTipoValor();
			}
		});

		// Tapping empty space in the form dismisses the soft keyboard.
		linearLayoutInsertData.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSoftKeyboard(VirtualGymInsertDataActivity.this);
			}
		});

		// Installs the rest, duration and play handlers. They read the exercise objects set by
		// configLayout.
		configTimerButtons();

		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	// No request code is handled here; results go straight to the default handling.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Looks up every widget this activity uses. It has to run after setContentView, or
	// findViewById returns null.
	public void importarAssets()
	{
		nomeExercicio = (TextView)findViewById(R.id.TextViewNomeExercicio);
		imagemExercicio = (ImageView)findViewById(R.id.imageViewexErcicio);
		spinnerTipoValor = (Button)findViewById(R.id.spinnerTipoValor);
		editTextValor = (EditText)findViewById(R.id.editTextValor);
		linearLayoutTimer = (LinearLayout)findViewById(R.id.linearLayoutTimer);
		buttonRest = (Button)findViewById(R.id.buttonRest);
		buttonDuration = (Button)findViewById(R.id.buttonDuration);
		textViewTimer = (TextView)findViewById(R.id.textViewTimer);
		imageViewPlay =(ImageView) findViewById(R.id.imageViewPlay);
		listViewHistoricByParameter =(ListView) findViewById(R.id.listViewHistoricByParameter);
		linearLayoutInsertData = (RelativeLayout)findViewById(R.id.linearLayoutInsertData);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	}

	// Touches that no child view consumes reach this method. It hides the keyboard and then hands
	// the event to the default handling.
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		hideSoftKeyboard(this);
		return super.onTouchEvent(event);
	}

	/*************************** Events for the back arrow button navigation **************************************/
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action bar's up arrow (android.R.id.home) closes this screen rather than navigating
		// to a declared parent. The item is still passed to super afterwards.
		switch (item.getItemId()) {

		case android.R.id.home:

			finish();
			break;

		}

		return super.onOptionsItemSelected(item); 
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		finish();

	}
	/**********************************************************************************************************/

	/****************self class for Musculação , Cardio Fitness and Treino Funcional***********************/

	//Classe para Cardio Fitness
	public class classeCardio
	{
		/**
		 * Display name, unit label and string id of one cardio value option.
		 */
		public String nomeCardio;	
		public String refCardio;
		public String idCardio;



		public classeCardio(String nomeCardio, String refCardio, String idCardio)
		{
			this.nomeCardio = nomeCardio;
			this.refCardio = refCardio;
			this.idCardio = idCardio;
		}

		public String getNomeCardio()
		{
			return nomeCardio;
		}

		public String getRefCardio()
		{
			return refCardio;
		}
		public String getIdCardio()
		{
			return idCardio;
		}
	}

	//Classe para Musculação
	public class classeMusculacao
	{
		/**
		 * Display name, unit label and string id of one strength value option.
		 */
		public String nomeMusc;	
		public String refMusc;
		public String idMusc;



		public classeMusculacao(String nomeMusc, String refMusc, String idMusc)
		{
			this.nomeMusc = nomeMusc;
			this.refMusc = refMusc;
			this.idMusc = idMusc;
		}

		public String getNomeMusc()
		{
			return nomeMusc;
		}

		public String getRefMusc()
		{
			return refMusc;
		}
		public String getIdMusc()
		{
			return idMusc;
		}
	}

	//Classe para Treino Funcional
	public class classeTreinoFuncional
	{
		/**
		 * Display name, unit label and string id of one functional-training value option.
		 */
		public String nomeTf;	
		public String refTf;
		public String idTf;



		public classeTreinoFuncional(String nomeTf, String refTf, String idTf)
		{
			this.nomeTf = nomeTf;
			this.refTf = refTf;
			this.idTf = idTf;
		}

		public String getNomeTf()
		{
			return nomeTf;
		}

		public String getRefTf()
		{
			return refTf;
		}
		public String getIdTf()
		{
			return idTf;
		}
	}


	// Appends a fixed option set for the given plan type to the matching list. The lists are not
	// cleared here, so each call adds another copy of the options.
	public void preencherArrayValores(String tipoTreino)
	{
		try
		{
			// A null tipoTreino throws here, and the empty catch below swallows it.
			if (tipoTreino.equals("TREINO FUNCIONAL"))
			{
				// Functional training adds "Carga" (id 2) before "Repetições" (id 1), so list
				// position does not follow id order.
				classeTreinoFuncional tfRep = new classeTreinoFuncional("Repetições", "Reps", "1");
				classeTreinoFuncional tfCarga = new classeTreinoFuncional("Carga", "Kg", "2");
				arrayValoresTreinoFuncional.add(tfCarga);
				arrayValoresTreinoFuncional.add(tfRep);
			}
			else if (tipoTreino.equals("MUSCULAÇÃO"))
			{
				classeMusculacao cmCarga = new classeMusculacao("Carga", "Kg", "1");
				classeMusculacao cmCargaRm = new classeMusculacao("Carga(RM)", "Kg", "2");
				arrayValoresMusc.add(cmCarga);
				arrayValoresMusc.add(cmCargaRm);
			}
			else
			{
				// Every type other than the two named above, cardio included, receives the three
				// cardio options.
				classeCardio cDistancia = new classeCardio("Distância", "Km", "1");
				classeCardio cCalorias = new classeCardio("Calorias", "Kcal", "2");
				classeCardio cFreqCard = new classeCardio("F.C. Máx", "Bpm", "3");
				arrayValoresCardio.add(cDistancia);
				arrayValoresCardio.add(cCalorias);
				arrayValoresCardio.add(cFreqCard);		
			}
		}
		catch(Exception e){}
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Returning true consumes the event, so a view using this listener gets no further touch
		// handling beyond hiding the keyboard.
		hideSoftKeyboard(this);
		return true;
	}
	/*******************************************************************************************************/


	/****************Função que associa um Dialog a um Listener para Musculação , Cardio Fitness e Treino Funcional********************/
	public void escolherTipoValor()
	{

		// Lists the descriptions of the evolution types. The tapped position "which" indexes all
		// the parallel lists.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Escolha um tipo")
		.setItems(spinnerEscolhasDesc.toArray(new CharSequence[spinnerEscolhasDesc.size()]),

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// currentIndex has to change before regex and the history request are
						// derived from it. Otherwise the reload would still show the previous
						// type.
						currentIndex=which;
						spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));

						regex = (evolucaosPlanoTreinos.get(currentIndex).regex);
						loadHistoryByParameter();

					}

				});
		builder.create().show();


	}

	public void escolherPrimeiroTipoValor()
	{
		// Selects the first evolution type at startup. This throws IndexOutOfBoundsException if
		// the evolution list is empty.
		currentIndex=0;
		spinnerTipoValor.setText(spinnerEscolhasDesc.get(currentIndex));

		regex = evolucaosPlanoTreinos.get(currentIndex).regex;

		loadHistoryByParameter();
	}

	public void loadHistoryByParameter()
	{
		try {
			// A failure to show the dialog is ignored, and progressDialog keeps its previous
			// value. The handlers below dismiss whichever dialog is held.
			progressDialog = ProgressDialog.show(this, "",
					"A carregar histórico de registos");

		} catch (Exception e1) {
		}
		// The request identifies the member, the group type and relation id of the selected
		// evolution, and the machine or exercise id. Together these select one history series.
		RequestParams params = new RequestParams();

		params.put("fk_numSocio", numSocio);
		params.put("type", evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino);
		params.put("fk_idRelacaoEvolucaoGruposTreino", spinnerEscolhasId.get(currentIndex));
		params.put("fk_idMaq", idExercicio);
		// The token is read from preferences before each call. If none is stored, the key name
		// itself is sent and the server answers with a non-2xx status.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("api.php?method=getHistoricOfEvolutionsByParameterNew", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {

						items = new ArrayList<ListViewItem>();

						String stringResponse = "";
						try {
							stringResponse = new String(response, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}

						try {
							JSONObject jsonResponse = new JSONObject(stringResponse);
							// A non-2xx "status" in the body is treated as an expired token.
							// Replay code 1 is stored, a new token is requested with the open
							// dialog passed along, and the return skips list handling so
							// onTokenChange can run the load again.
							if(jsonResponse.has("status"))
							{
								if(jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status")  > 299 )
								{
									mAccessTokenUtilities = AccessTokenUtilities.getInstance();
									mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
									requestToReload = 1;
									tipoTreinoToReload = tipoPlanoTreino;
									// onTokenChange checks only that tipoToReload and
									// tipoTreinoToReload are non-null. The group id is stored as a
									// string merely to mark the pending load.
									tipoToReload = "" + evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
									((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext() , progressDialog);
									return;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						items = new ArrayList<ListViewItem>();

						JSONObject json;
						try {
							json = new JSONObject(stringResponse);
							// The flag arrives as a string. "0" hides the list and reports a
							// communication failure, and "1" fills the list.
							if (Integer.parseInt(json.getString("successGetHistoricOfEvolutionsByParameter")) == 0) {
								if (progressDialog != null)
									progressDialog.dismiss();
								listViewHistoricByParameter.setVisibility(View.INVISIBLE);
								Toast.makeText(getBaseContext(),
										"Falhou a comunicação com o servidor.",
										Toast.LENGTH_LONG)
										.show();

							} else if (Integer.parseInt(json
									.getString("successGetHistoricOfEvolutionsByParameter")) == 1) {

								listViewHistoricByParameter.setVisibility(View.VISIBLE);

								JSONObject jsonResponse = null;

								jsonResponse = new JSONObject(stringResponse);
								JSONArray json_arrayData = jsonResponse
										.getJSONArray("getHistoricOfEvolutionsByParameter");

								// Each element becomes one row with id, value, date and unit. A
								// missing key throws JSONException, which lands in the "no
								// records" catch.
								for (int i = 0; i < json_arrayData.length(); i++) {

									JSONObject json_data = json_arrayData
											.getJSONObject(i);
									String idRegisto = json_data.getString("id");
									String valorRegisto = json_data.getString("valor");
									String dataRegisto = json_data.getString("data");
									String unidadeRegisto = json_data.getString("unidade");

									items.add(new ListViewItem(idRegisto, valorRegisto, dataRegisto, unidadeRegisto));
								}
								adapter = new CustomListViewHistoricByParameter(VirtualGymInsertDataActivity.this,items);
								listViewHistoricByParameter.setAdapter(adapter);
								try
								{
									if (progressDialog != null)progressDialog.dismiss();
								}
								catch (Exception e){}
							}

						} catch (JSONException e) {


							progressDialog.dismiss();
							listViewHistoricByParameter.setVisibility(View.INVISIBLE);
							Toast.makeText(
									getBaseContext(),
									"Não Possui nenhum registo para esta unidade.",
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int i, Header[] headers,
										  byte[] bytes, Throwable throwable) {

						// Transport-level failure: the dialog closes and the list is hidden, so
						// the history from the previous type is not left on screen.
						progressDialog.dismiss();
						listViewHistoricByParameter.setVisibility(View.INVISIBLE);
						Toast.makeText(
								getBaseContext(),
								"Falhou a comunicação com o servidor.",
								Toast.LENGTH_LONG).show();

					}
				});

	} 

	/*******************************************************************************************************/

	/****************Metodo que abre o ecrã de gráficos de evolução********************/	
	public void openChartsEvolution(View v)
	{
		// The View parameter lets this be bound as an XML onClick handler. The charts screen
		// receives name, exercise id, member, plan type and plan id.
		Intent chartScreen = new Intent(getApplicationContext(), VirtualGymChartsEvolutionActivity.class);

		chartScreen.putExtra("nomeExercicio", nomeExercicio.getText().toString());
		chartScreen.putExtra("idExe", idExercicio);
		chartScreen.putExtra("numSocio", numSocio);
		chartScreen.putExtra("tipoPlanoTreino", tipoPlanoTreino);
		chartScreen.putExtra("idPlanoTreino", idPlanoTreino);
		startActivity(chartScreen);
	}

	/*******************************************************************************************************/


	/**************************************************Insercao de evoluções no servidor**********************/
	public void inserirEvolucoesTreinoServidor(View v)
	{
		// Checks run in order: an empty field is refused; a "F.C. Máx" value that matches the
		// regex and exceeds 220 is refused; otherwise the plan must not be finalised.
		// Float.parseFloat runs only after matches(regex) succeeds, thanks to short-circuit
		// evaluation. Example: "230" under "F.C. Máx" is refused, and "180" goes on.
		if(editTextValor.length()==0)
			Toast.makeText(this, "Não foi preenchido qualquer valor para registar", Toast.LENGTH_SHORT).show();

		else if(editTextValor.length() != 0 && spinnerTipoValor.getText().toString().equals("F.C. Máx") && editTextValor.getText().toString().matches(regex) && Float.parseFloat(editTextValor.getText().toString()) > 220 )
		{
			Toast.makeText(this, "A tua frequência cardiaca máxima não pode exceder os 220 bpm.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(editTextValor.length() != 0 && spinnerTipoValor.getText().toString().equals("F.C. Máx") && editTextValor.getText().toString().matches(regex) && Float.parseFloat(editTextValor.getText().toString()) > 1000 )
			{
				Toast.makeText(this, "Atenção! Estás a colocar um valor muito elevado...", Toast.LENGTH_SHORT).show();

			}

			// A finalised plan only shows an information dialog and sends nothing.
			if(isFinalize())
			{
				showAlertDialogMessage("Treino " + plano + " - Fechado", "O seu plano de treino " + plano + " já se encontra finalizado, inicie novo treino para poder efetuar mais registos.\n\nPode verificar os registos do seu treino selecionando a opção \"Histórico\" do menu");
			}
			else
			{
				// The dialog opened here is closed by insertRegisteredData on invalid input, or by
				// its response handlers.
				progressDialog = ProgressDialog.show(this, "", "A efetuar o registo.\nPor favor aguarde...");
				try {
					insertRegisteredData();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	} 


	// Splits "listOfPlans" on ';' and compares the character at index 6 of each entry with plano.
	// For a match, it splits the "PLANO <plano>" preference the same way and returns true if any
	// piece contains '2' or '3'. Example: a stored list "1;1;3" returns true because of its last
	// piece.
	public boolean isFinalize()
	{
		SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		ArrayList<String> planos= new ArrayList<>(Arrays.asList(prefs.getString("listOfPlans", "").split(";")));
		for(int i = 0; i < planos.size(); i++)
		{
			if(planos.get(i).charAt(6) == plano)
			{
				planoTreino.receberExerciciosPorPlano(planos.get(i).charAt(6));
				ArrayList<String> listCheck = new ArrayList<>(Arrays.asList(prefs.getString("PLANO " + plano, "").split(";")));
				for(String string : listCheck)
				{
					if(string.contains("3") || string.contains("2"))
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	// Builds a single-button alert with the warning icon. The Ok listener is empty, so pressing it
	// only closes the dialog.
	public void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message)
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});                             
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/****************Metodo privado que insere as evolucoes no servidor********************/	
	private void insertRegisteredData() throws JSONException
	{

		// The value is read from the field, both here and when onTokenChange replays code 2, so it
		// must still be in the field at replay time. The field is cleared only after a successful
		// response.
		String registo = editTextValor.getText().toString();

		// An invalid value shows a hint chosen by tipoResposta: "FLOAT" asks for a decimal and
		// "INT" for an integer. Other types get only the first line. The caller's progress dialog
		// is then closed.
		if (!registo.matches(regex)) {

			StringBuilder message = new StringBuilder("O registo introduzido é invalido!");
			message.append('\n');

			if (evolucaosPlanoTreinos.get(currentIndex).tipoResposta.equals("FLOAT")) {
				message.append("Por favor, introduza um valor decimal");
			} else if (evolucaosPlanoTreinos.get(this.currentIndex).tipoResposta.equals("INT")) {
				message.append("Por favor, introduza um valor inteiro");
			}

			showAlertDialogMessage("Registo inválido!",	message.toString());
			progressDialog.dismiss();

		} else {

			JSONObject jsonParams = new JSONObject();
			hideKeyboard(this);
			// The plan id sent is the one stored in preferences under "id_planoTreino", not the
			// intent extra.
			jsonParams.put("id_planoTreino", this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("id_planoTreino", ""));
			jsonParams.put("plano", "" + plano);
			// type and the relation id are captured as final locals. The response handler
			// therefore updates the record for the type that was submitted, even if currentIndex
			// changes before the reply arrives.
			final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
			final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(this.currentIndex).idRelacaoEvolucaoGruposTreino;
			jsonParams.put("type", type);
			jsonParams.put("idExercicio", idExercicio);
			jsonParams.put("numSocio", numSocio);
			jsonParams.put("fk_idRelacaoEvolucaoGruposTreino", fk_idRelacaoEvolucaoGruposTreino);
			jsonParams.put("registo", editTextValor.getText()
					.toString());

			// The JSON body is sent as a UTF-8 string entity through RestClient.postJson.
			StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
			RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
			RestClient.postJson(VirtualGymInsertDataActivity.this,
					"https://www.fitness-app.example/app/",
					"api.php?method=addEvolutions", entity,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
											  Header[] headers, byte[] response) {

							String stringResponse = "";
							try {
								stringResponse = new String(response, "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}

							try {
								JSONObject jsonResponse = new JSONObject(stringResponse);
								// Same expired-token handling as the history load, with replay
								// code 2. The dialog stays open and is passed to the token
								// request.
								if(jsonResponse.has("status"))
								{
									if(jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status")  > 299 )
									{
										mAccessTokenUtilities = AccessTokenUtilities.getInstance();
										mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
										requestToReload = 2;
										((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext() , progressDialog);
										return;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							// The dialog is closed before the body is parsed, so no later branch
							// needs to close it.
							progressDialog.dismiss();
							JSONObject jsonData;

							try {
								jsonData = new JSONObject(stringResponse);

								if (jsonData.getString("success") != null) {

									// "1" means the value was stored. The screen then shows the
									// confirmation with date and time, updates the cached last
									// record, sets the activity result and reports goals. Any
									// other number shows a retry toast.
									if(Integer.parseInt(jsonData.getString("success")) == 1)
									{
										showMessage("Registo adicionado com sucesso:\n\n\tDia: ");

										// Group type 1 maps to the strength exercise, 2 to
										// functional training and 3 to cardio. exe stays null if
										// configLayout did not set the matching object.
										SubPlanoTreino exe = null;
										if(type == 1)
											exe = exercicioM;
										else if(type == 2)
											exe = exercicioTF;
										else if(type == 3)
											exe = exercicioC;

										if(exe != null)
										{
											Boolean recordExists = false;
											// An existing last record with the same relation id
											// gets its value overwritten. Without one, a new
											// Record is appended, built from the exercise id and
											// the description, icon and abbreviation of the
											// matching evolution type.
											for(SubPlanoTreino.Record r : exe.getLastRecord())
											{
													if(fk_idRelacaoEvolucaoGruposTreino == r.idRelacaoEvolucaoGruposTreino)
													{
														r.registo = editTextValor.getText().toString();
														recordExists = true;
													}
											}

											if(!recordExists)
											{
												String descricao = "";
												String iconName = "";
												String abreviatura = "";
												// The last evolution entry with the submitted
												// relation id supplies the labels. With no match,
												// the new record gets empty labels.
												for(EvolucaosPlanoTreino evolucaosPlanoTreino : evolucaosPlanoTreinos)
												{
													if(fk_idRelacaoEvolucaoGruposTreino == evolucaosPlanoTreino.idRelacaoEvolucaoGruposTreino)
													{
														descricao = evolucaosPlanoTreino.descricaoEvolucao;
														iconName = evolucaosPlanoTreino.iconName;
														abreviatura = evolucaosPlanoTreino.abreviatura;
													}
												}

												exe.getLastRecord().add(new SubPlanoTreino.Record(Integer.parseInt(exe.getIdExercicio()), fk_idRelacaoEvolucaoGruposTreino, editTextValor.getText().toString(), type, descricao, iconName, abreviatura));
											}
										}

										// RESULT_OK, with no extras, tells the calling screen that
										// at least one value was saved.
										Intent returnIntent = new Intent();
										setResult(RESULT_OK, returnIntent);

										/*****Process goals obtained **/
										JSONObject jsonResponseGoals = new JSONObject(stringResponse);

										// Each reached goal maps its name to the number of days
										// taken. A repeated name keeps the last value, because it
										// is stored in a HashMap.
										JSONArray json_arrayGoals = jsonResponseGoals.getJSONArray("goalsReached");
										HashMap <String, String> arrayGoals = new HashMap <String, String>();

										if(json_arrayGoals != null)
										{
											for (int i = 0; i < json_arrayGoals.length(); i++)
											{
												JSONObject json_goals = json_arrayGoals.getJSONObject(i);
												String nomeMeta = json_goals.getString("nomeMeta");
												String diffDays = json_goals.getString("diffDays");

												// An empty value or the text "null" counts as 0
												// days, so the Integer.parseInt below does not throw
												// on it.
												if(diffDays.length() == 0 || diffDays.equals("null")) diffDays = "0";
												arrayGoals.put(nomeMeta, diffDays);
											}
										}

										// One goal gets the singular heading and no dash; several
										// get the plural heading and a "- " before each line.
										// Example: {"Meta A":"0","Meta B":"3"} produces "- Meta A
										// no próprio dia." and "- Meta B em 3 dia(s).". Line order
										// follows HashMap iteration, which is unspecified.
										if(arrayGoals.size() != 0)
										{
											String msgMeta = "";
											if(arrayGoals.size() == 1)
												msgMeta += "Parabéns, você atingiu a meta \n\n";
											else
												msgMeta += "Parabéns, você atingiu as seguintes metas:\n\n";
											for (Map.Entry<String, String> entry : arrayGoals.entrySet())
											{
												String key = entry.getKey();
												String value = entry.getValue();

												if(Integer.parseInt(value) == 0)
												{
													if(arrayGoals.size() > 1)
														msgMeta += "- ";

													msgMeta += key + " no próprio dia." +"\n";
												}
												else
												{
													if(arrayGoals.size() > 1)
														msgMeta += "- ";
													msgMeta += key +	" em " + value + " dia(s)." +"\n";
												}
											}

											showAlertDialogMessage("Metas finalizadas!",
													msgMeta);

										}
										/***************************/
									}
									else
									{
										Toast.makeText(						
												VirtualGymInsertDataActivity.this,
												"Não foi possível inserir o registo. \nPor favor tente novamente...",
												Toast.LENGTH_LONG).show();
									}
								}

								// The field is cleared and the history for the current type
								// reloaded, so the new entry appears in the list.
								editTextValor.setText("");
								loadHistoryByParameter();

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int i, Header[] headers,
											  byte[] bytes, Throwable throwable) {
							// On a transport failure the typed value stays in the field so the
							// user can try again.
							Toast.makeText(
									VirtualGymInsertDataActivity.this.getBaseContext(),
									"Lamentamos, mas não foi possível adicionar a sua evolução."
									, Toast.LENGTH_LONG).show();
							progressDialog.dismiss();

						}
					});
		}
	}
	/*******************************************************************************************************/

	/**************************************************ATUALIZAR REGISTOS**********************/
	public void updatRegisteredData(final String idRegisto, final String value)
	{
		// Sends a changed value for an existing history row. Both validation branches and the
		// response handlers dismiss progressDialog without a null check, so the caller must have
		// assigned it.
		RequestParams params = new RequestParams();
		if (!value.matches(regex)) {

			StringBuilder message = new StringBuilder(
					"O registo introduzido é invalido!");
			message.append('\n');

			if (evolucaosPlanoTreinos.get(this.currentIndex).tipoResposta
					.equals("FLOAT")) {
				message.append("Por favor, introduza um valor decimal");
			} else if (evolucaosPlanoTreinos.get(this.currentIndex).tipoResposta
					.equals("INT")) {
				message.append("Por favor, introduza um valor inteiro");
			}

			showAlertDialogMessage("Registo inválido!",
					message.toString());
			progressDialog.dismiss();

		} else {
			// The update travels as GET parameters: row id, new value and the group type of the
			// selected evolution.
			params.put("idRegist", idRegisto);
			params.put("value", value);
			final int type = evolucaosPlanoTreinos.get(currentIndex).idGruposPlanoTreino;
			final int fk_idRelacaoEvolucaoGruposTreino = evolucaosPlanoTreinos.get(this.currentIndex).idRelacaoEvolucaoGruposTreino;
			params.put("type", type);
			hideKeyboard(this);

			RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
			RestClient.get("api.php?method=updateEvolutions", params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] response) {

							String stringResponse = "";
							try {
								stringResponse = new String(response, "UTF-8");
							} catch (UnsupportedEncodingException e1) {
								e1.printStackTrace();
							}

							try {
								JSONObject jsonResponse = new JSONObject(stringResponse);
								if(jsonResponse.has("status"))
								{
									// Expired token: replay code 3 is stored together with the row
									// id and value, because they are parameters rather than field
									// contents.
									if(jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status")  > 299 )
									{
										mAccessTokenUtilities = AccessTokenUtilities.getInstance();
										mAccessTokenUtilities.registerObserver(VirtualGymInsertDataActivity.this);
										requestToReload = 3;
										idRegistoToReload = idRegisto;
										valueToReload = value;
										((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInsertDataActivity.this, getApplicationContext() , progressDialog);
										return;
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

							progressDialog.dismiss();
							JSONObject json;
							try {
								json = new JSONObject(stringResponse);
								// "0" hides the list and reports a communication failure. "1"
								// confirms the update, refreshes the cached record and reloads the
								// history.
								if (Integer.parseInt(json.getString("successUpdateEvolutions")) == 0) {
									if (progressDialog != null)
										progressDialog.dismiss();
									listViewHistoricByParameter.setVisibility(View.INVISIBLE);
									Toast.makeText(getBaseContext(),
											"Falhou a comunicação com o servidor.",
											Toast.LENGTH_LONG)
											.show();

								} else if (Integer.parseInt(json
										.getString("successUpdateEvolutions")) == 1) {

									Toast.makeText(getBaseContext(),
											"O seu registo foi atualizado com sucesso.",
											Toast.LENGTH_LONG)
											.show();



									// Same group-type mapping as in the insert handler: 1 for
									// strength, 2 for functional training, 3 for cardio.
									SubPlanoTreino exe = null;
									if(type == 1)
										exe = exercicioM;
									else if(type == 2)
										exe = exercicioTF;
									else if(type == 3)
										exe = exercicioC;

									if(exe != null)
									{
										for(SubPlanoTreino.Record r : exe.getLastRecord())
										{
											if(fk_idRelacaoEvolucaoGruposTreino == r.idRelacaoEvolucaoGruposTreino)
											{
												if(items.get(0).idRegisto == idRegisto)
													r.registo = value;
											}
										}
									}

									// Reloading opens a new progress dialog. The dismiss after
									// this block then acts on that new dialog.
									loadHistoryByParameter();
								}

								progressDialog.dismiss();

							} catch (JSONException e) {

								// A malformed reply is reported as a failed update, and the list
								// is hidden.
								progressDialog.dismiss();
								listViewHistoricByParameter.setVisibility(View.INVISIBLE);
								Toast.makeText(
										getBaseContext(),
										"Lamentamos, mas não foi possível atualizar a sua evolução.",
										Toast.LENGTH_LONG).show();
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(int i, Header[] headers,
											  byte[] bytes, Throwable throwable) {
							Toast.makeText(
									VirtualGymInsertDataActivity.this
									.getBaseContext(),
									"Lamentamos, mas não foi possível atualizar a sua evolução."
									, Toast.LENGTH_LONG).show();
							progressDialog.dismiss();

						}
					});
		}
	}
	/*************************************************************************************************************************************/

	/***************Metodo que cria objeto Toast para mostrar uma mensagem***************************/
	@SuppressLint("SimpleDateFormat")
	public void showMessage(String msg) {

		// Appends the current date as "dd - MM - yyyy", a newline and tab, "Hora: " and the time
		// as "HH:mm:ss" to msg, and shows it as a long toast. The device's default locale and time
		// zone apply.
		Calendar c = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("dd - MM - yyyy");
		String date = df.format(c.getTime());
		SimpleDateFormat df1 = new SimpleDateFormat("HH:mm:ss");
		String time = df1.format(c.getTime());
		Toast.makeText(VirtualGymInsertDataActivity.this, msg + date + "\n\tHora: " + time + "."
				,
				Toast.LENGTH_LONG).show();


	}

	/********************************************************************************************/

	/**************Método responável por ocultar o teclado virtual*************************/
	public static void hideSoftKeyboard(Activity activity) {
		// Uses the token of the focused view. When nothing has focus, the keyboard is left as it
		// is.
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		View focusedView = activity.getCurrentFocus();
		if (focusedView != null) {
			inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(Activity activity) {
		// Uses the window token of the content root, so it works even when no view has focus.
		View view = activity.findViewById(android.R.id.content);
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public void onTokenChange(Integer res) {
		if(res == 1)
		{
			if(requestToReload != null)
			{
				if(requestToReload == 1)
				{
					if(tipoTreinoToReload != null && tipoToReload != null)
					{
						loadHistoryByParameter();
					}
					// The replay fields are reset whether or not the load ran, so a leftover pair
					// cannot trigger a later replay.
					tipoTreinoToReload = null;
					tipoToReload = null;
				}
				if(requestToReload == 2)
				{
					try {
						// The insert replay rebuilds the body from the current field text and
						// currentIndex.
						insertRegisteredData();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if(requestToReload == 3)
				{
					if(idRegistoToReload != null && valueToReload != null)
					{
						updatRegisteredData(idRegistoToReload, valueToReload);
					}
					idRegistoToReload = null;
					valueToReload = null;
				}
			}
			// The pending code is cleared after a successful renewal, so a later token change does
			// not repeat the same request.
			requestToReload = null;
		}
		else
		{
			ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
			planoTreino.removeSingletonInstance();
			SharedPreferences prefs =  getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			prefs.edit().remove("password").commit();
			Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginScreen);
			finish();
		}
	}

	// Fetches the exercise for the plan type, plan and sequence, shows its image and sets up the
	// timer. The bitmap argument is not read. Any exception, such as a null exercise from the
	// lookup, is swallowed by the empty catch and leaves the screen partly configured.
	public void configLayout(String sequence, Bitmap bitmap)
	{
		try
		{
			if(tipoPlanoTreino.equals("TREINO FUNCIONAL"))//TREINO FUNCIONAL
			{
				exercicioTF = (TreinoFuncional)planoTreino.receberExerciciosPelaSequencia("TreinoFuncional", plano, sequence);
				imagemExercicio.setImageBitmap(exercicioTF.getImageExercise());
				// "0" as interval or time means that timer does not exist. The timer row is hidden
				// only when both are "0".
				if (exercicioTF.getIntervalo().equalsIgnoreCase("0")
						&& exercicioTF.getTempo().equalsIgnoreCase("0"))
					linearLayoutTimer
					.setVisibility(View.INVISIBLE);
				else
				{
					linearLayoutTimer
					.setVisibility(View.VISIBLE);
				}

				// Intervals are "-"-separated and the first value is shown in seconds. Example:
				// "60-90" splits into ["60","90"], so the timer shows "60" and initTime is 60. An
				// unparsable value such as "abc" falls back to 60.
				if (exercicioTF.getIntervalo().equalsIgnoreCase("0"))
					buttonRest.setVisibility(View.INVISIBLE);
				else {
					buttonDuration.setBackgroundResource(R.color.blackColor);
					buttonRest.setBackgroundResource(R.color.gymColor);
					try {
						String[] firstValue = exercicioTF.getIntervalo().split(
								"-");
						buttonRest.setVisibility(View.VISIBLE);
						/**
						 * Actualiza o texto do TextViewTimer para o primeiro
						 * valor
						 */
						textViewTimer.setText(firstValue[0]);
						initTime = Long.parseLong(textViewTimer.getText().toString());
					} catch (Exception e) {
						buttonRest.setVisibility(View.VISIBLE);
						textViewTimer.setText("60");
						initTime = Long.parseLong(textViewTimer.getText()
								.toString());
					}
				}
				// When both interval and duration are set, this block runs after the rest block.
				// Its first value, highlight and initTime are the ones that stay on screen.
				if (exercicioTF.getTempo().equalsIgnoreCase("0")) {
					buttonDuration.setVisibility(View.INVISIBLE);
				} else {
					buttonDuration
					.setBackgroundResource(R.color.gymColor);
					buttonRest.setBackgroundResource(R.color.blackColor);
					try {
						String str = exercicioTF.getTempo();
						buttonDuration.setVisibility(View.VISIBLE);
						String[] firstValue = str.split("-");
						buttonRest.setVisibility(exercicioTF.getIntervalo().equalsIgnoreCase("0") ? View.INVISIBLE : View.VISIBLE);
						/**
						 * Actualiza o texto do TextViewTimer para o primeiro
						 * valor
						 */
						textViewTimer.setText(firstValue[0]);
						initTime = Long
								.parseLong(textViewTimer.getText().toString());
					} catch (Exception e) {
						buttonDuration.setVisibility(View.VISIBLE);
						buttonRest.setVisibility(exercicioTF.getIntervalo().equalsIgnoreCase("0") ? View.INVISIBLE : View.VISIBLE);
						textViewTimer.setText("60");
						initTime = Long
								.parseLong(textViewTimer.getText().toString());
					}
				}
			}
			else if(tipoPlanoTreino.equals("MUSCULAÇÃO"))//MUSCULACAO
			{
				// Strength exercises use only the rest button. The timer row is made visible only
				// when the interval is not "0"; otherwise it keeps its layout visibility.
				exercicioM = (Musculacao)planoTreino.receberExerciciosPelaSequencia("Musculacao", plano, sequence);
				imagemExercicio.setImageBitmap(exercicioM.getImageExercise());
				if (exercicioM.getIntervalo().equalsIgnoreCase("0"))
				{
					buttonRest.setVisibility(View.INVISIBLE);
				}
				else
				{
					buttonDuration.setBackgroundResource(R.color.blackColor);
					buttonRest.setBackgroundResource(R.color.gymColor);
					try {
						String str = exercicioM.getIntervalo();
						linearLayoutTimer.setVisibility(View.VISIBLE);
						buttonRest.setVisibility(View.VISIBLE);
						String[] firstValue = str.split("-");
						buttonRest.setVisibility(View.VISIBLE);
						/**
						 * Actualiza o texto do TextViewTimer para o primeiro
						 * valor
						 */
						textViewTimer.setText(firstValue[0]);
						initTime = Long.parseLong(textViewTimer.getText().toString());
					} catch (Exception e) {
						linearLayoutTimer.setVisibility(View.VISIBLE);
						buttonRest.setVisibility(View.VISIBLE);
						textViewTimer.setText("60");
						initTime = Long.parseLong(textViewTimer.getText()
								.toString());
					}
				}
			}
			else//Cardio Fitness
			{
				exercicioC = (CardioFitness)planoTreino.receberExerciciosPelaSequencia("CardioFitness", plano, sequence);
				imagemExercicio.setImageBitmap(exercicioC.getImageExercise());
				// Cardio exercises have no timer, so the whole row is hidden.
				linearLayoutTimer.setVisibility(View.INVISIBLE);
			}
		}
		catch(Exception e){}
	}

	public void configTimerButtons()
	{
		// Selecting rest highlights it, stops any running countdown and reloads the first interval
		// value into the display, initTime and reminingTime.
		buttonRest.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonDuration.setBackgroundColor(getResources().getColor(
						R.color.blackColor));
				buttonRest.setBackgroundColor(getResources().getColor(
						R.color.gymColor));
				isCanceled = true;
				isPaused = true;
				imageViewPlay.setBackgroundResource(R.drawable.play);
				if (timer != null) {
					timer.cancel();
				}
				try {
					if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
						if (exercicioTF.getIntervalo().equalsIgnoreCase("0"))
							buttonRest.setVisibility(View.INVISIBLE);
						else {
							String[] firstValue = exercicioTF.getIntervalo().split(
									"-");
							buttonRest.setVisibility(View.VISIBLE);
							/**
							 * Actualiza o texto do TextViewTimer para o primeiro
							 * valor
							 */
							textViewTimer.setText(firstValue[0]);
							initTime = Long
									.parseLong(textViewTimer.getText().toString());
							reminingTime = Long.parseLong(textViewTimer.getText()
									.toString());

						}

					}
					else if (tipoPlanoTreino.equals("MUSCULAÇÃO")) {
						if (exercicioM.getIntervalo().equalsIgnoreCase("0"))
							buttonRest.setVisibility(View.INVISIBLE);
						else {
							String[] firstValue = exercicioM.getIntervalo().split(
									"-");
							buttonRest.setVisibility(View.VISIBLE);
							/**
							 * Actualiza o texto do TextViewTimer para o primeiro
							 * valor
							 */
							textViewTimer.setText(firstValue[0]);
							initTime = Long
									.parseLong(textViewTimer.getText().toString());
							reminingTime = Long.parseLong(textViewTimer.getText()
									.toString());

						}
					}
				}
				catch (Exception e){}

			}
		});

		// Selecting duration does the same with the functional-training time. For other plan types
		// it only switches the highlight and stops the timer.
		buttonDuration.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				buttonRest.setBackgroundColor(getResources().getColor(
						R.color.blackColor));
				buttonDuration.setBackgroundColor(getResources().getColor(
						R.color.gymColor));
				isCanceled = true;
				isPaused = true;
				imageViewPlay.setBackgroundResource(R.drawable.play);
				if (timer != null) {
					timer.cancel();
				}
				try
				{
					if (tipoPlanoTreino.equals("TREINO FUNCIONAL")) {
						if (exercicioTF.getTempo().equalsIgnoreCase("0")) {
							buttonDuration.setVisibility(View.INVISIBLE);
						} else {
							String[] firstValue = exercicioTF.getTempo().split("-");
							/**
							 * Actualiza o texto do TextViewTimer para o primeiro
							 * valor
							 */
							textViewTimer.setText(firstValue[0]);
							initTime = Long.parseLong(textViewTimer.getText()
									.toString());
							reminingTime = Long.parseLong(textViewTimer.getText()
									.toString());

						}
					}
				}
				catch (Exception e){}
			}
		});

		imageViewPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The countdown length is read from the display in seconds, so after a pause it
				// resumes from the shown value. Example: started at 60 and paused when the display
				// reads 40, the next start runs for 40000 ms, ticking each second.
				long miliInFuture = 1000 * (Long.parseLong(textViewTimer
						.getText().toString()));
				long countInter = 1000;
				if (isPaused || isCanceled) {
					imageViewPlay.setBackgroundResource(R.drawable.pause);
					isPaused = false;
					isCanceled = false;
					timer = new CountDownTimer(miliInFuture, countInter) {

						@Override
						public void onTick(long millisUntilFinished) {
							// A timer whose flags have been reset cancels itself on its next tick.
							// It stops even if its reference was replaced before cancel() reached
							// it.
							if (!isPaused && !isCanceled) {
								textViewTimer.setText(""
										+ (millisUntilFinished / 1000));
								reminingTime = millisUntilFinished;
							} else {
								this.cancel();
							}
						}

						@Override
						public void onFinish() {

							// At the end the display returns to initTime and the icon to play, so
							// the next tap starts a full period.
							textViewTimer.setText("" + initTime);
							isPaused = true;
							isCanceled = true;
							imageViewPlay.setBackgroundResource(R.drawable.play);
						}
					}.start();
				} else {
					// A tap while running sets both flags and cancels the timer. The display keeps
					// the last shown second for the next start.
					imageViewPlay.setBackgroundResource(R.drawable.play);
					isPaused = true;
					isCanceled = true;
					if (timer != null) {
						timer.cancel();
					}
				}
			}
		});
	}

	// One history row as received from the server. idRegisto identifies the row for updates, and
	// the other three strings are shown by the list adapter.
	public class ListViewItem {

		public String idRegisto;
		public String valorRegisto;
		public String dataRegisto;
		public String unidadeRegisto;

		public ListViewItem(String idRegisto, String valorRegisto,String dataRegisto, String unidadeRegisto) {

			this.idRegisto = idRegisto;
			this.valorRegisto = valorRegisto;
			this.dataRegisto = dataRegisto;
			this.unidadeRegisto = unidadeRegisto;

		}
	}
}
