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
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.CustomListViewTrainingPlanAdapter;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.TrainingPlanInfo;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Controla a ação de visualizar todos o histórico de Planos de Treino de um Cliente.
*/
 public class VirtualGymTrainingPlanHistoryActivity extends AppCompatActivity implements TokenObserver{

     private Integer numSocio;
     private Integer numEsquemaToOpen;
     private Integer idPlanoTreinoToOpen;
     private ListView listViewTrainPlan;
     private ProgressDialog progressDialog;
     public List<TrainingPlanInfo> trainingPlanInfos;
     private Subject mAccessTokenUtilities;
     /**
      * Holds 1 only while the history request waits for a new access token, and onTokenChange
      * repeats the request and clears it.
      */
     private Integer requestToReload = null;
     public Integer idUltimoPlanoTreino;
     private Handler mHandler = new Handler();
     public int ultimoEsquema = 0;
     ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
     private int countHttpResponses;

     /**
      * Método que inicializa o identificador do Plano de Treino para ser aberto pelo utilizador da App.
      * @param idPlanoTreino identificador do plano de treino
      * @param numEsquema numero do esquema de treino
      */
     public void changePlantOpen(Integer idPlanoTreino, Integer numEsquema){
         // invalidateOptionsMenu makes onCreateOptionsMenu run again, so the start-training item
         // appears once a plan is chosen.
         numEsquemaToOpen = numEsquema;
         idPlanoTreinoToOpen = idPlanoTreino;
         invalidateOptionsMenu();
     }
 
     /**
      * Método onCreate da classe VirtualGymTrainingPlanHistoryActivity.
      * Define a orientação da Activity e também define a informação das componentes da UI.
      * @param savedInstanceState parâmetro vindo de outra Activity
      */
     @Override
     public void  onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.training_plan);
         // Must run before onResume, which uses the progressDialog created here.
         importarAssets();

         // Large screens get fixed landscape here rather than sensor landscape.
         if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
             setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         }else{
             setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }
         
         // Each extra arrives as a String. A missing bundle, a missing key or a non-numeric value
         // is swallowed and leaves that field null.
         Bundle b = getIntent().getExtras();
         try {
             numSocio = Integer.parseInt(b.getString("numSocio"));
         }catch (Exception e){}

         try{
             numEsquemaToOpen = Integer.parseInt(b.getString("numEsquema"));
         }catch (Exception e){}
         try{
             idPlanoTreinoToOpen = Integer.parseInt(b.getString("id_planoTreino"));
         }catch (Exception e){}

         getSupportActionBar().setTitle("Planos de Treino");
         getSupportActionBar().setDisplayHomeAsUpEnabled(true);

     }
     
     /**
      * Método que carrega os Planos de Treino do cliente com um dado numSocio.
      */
     @Override
     protected void onResume() {
         super.onResume();
         // The history reloads on every resume, so a plan added in the editor shows up on return.
         getAllTrainingPlanInfo();
     }

     /**
      * Método que cria o Menu da Activity e só mostra o item de iniciar treino quando há um plano de treino aberto.
      * @param menu objeto Menu da funcionalidade ActionBar
      * @return true
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {

         getMenuInflater().inflate(R.menu.training_plan_menu, menu);
         // The start-training item is shown only while a plan is marked open.
         if(idPlanoTreinoToOpen == null){
             menu.findItem(R.id.itemStartTrain).setVisible(false);
         }else{
             menu.findItem(R.id.itemStartTrain).setVisible(true);
         }
         return true;
     }

     /**
      * Método que controla a ação de clicar num botão do Menu.
      * <ol>
      *     <li>Permite redirecionar o utilizador para a página de criação de um novo plano de treino.</li>
      *     <li>Guarda o último esquema e plano de treino e inicia o treino do plano de treino aberto.</li>
      * </ol>
      * @param item identificador com o número inteiro sobre o botão do Menu respetivo
      * @return true em caso de sucesso; caso contrário será atribuído o método 'onOptionsItemSelected' da classe Activity
      */
     @Override
     public boolean onOptionsItemSelected(MenuItem item)
     {
         Integer id = item.getItemId();
         
         // Home and add-plan return true, and every other item, including start-training, goes on
         // to the superclass.
         if (id == android.R.id.home) {
             finish();
         } else {
			 if (id == R.id.itemAddTrainPlan) {
		           Intent editTrainPlanActivity = new Intent(getApplicationContext(), VirtualGymEditTrainPlanActivity.class);
		           editTrainPlanActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           // numSocio and ultimoEsquema go as Integer and int extras here, unlike the
		           // String extras in startCurrentTrain, so the receiver must read them with these
		           // types.
		           editTrainPlanActivity.putExtra("numSocio", numSocio);
		           editTrainPlanActivity.putExtra("ultimoEsquema", ultimoEsquema);
		           editTrainPlanActivity.putExtra("edit", false);
		           editTrainPlanActivity.putExtra("prevData", false);
		           startActivity(editTrainPlanActivity);
			}else {
					 if(id == R.id.itemStartTrain){
						 // The list is rebuilt in getAllTrainingPlanInfo, so it is empty until the
						 // history reply arrives or when no row has type 1. In that case a toast
						 // is shown instead.
						 if(trainingPlanInfos.size() == 0){
							 Toast.makeText(this, "Este cliente ainda não possui Plano de Treino!", Toast.LENGTH_LONG).show();
						 }else {
							 SharedPreferences prefs;
							 prefs = getSharedPreferences(
									 "com.ovg_manager", Context.MODE_PRIVATE);
							 // The stored values are the last scheme and plan, while
							 // startCurrentTrain sends the plan currently marked open. A null id
							 // is stored as the text "null".
							 prefs.edit().putString("numEsquema", ultimoEsquema + "").apply();
							 prefs.edit().putString("id_planoTreino", idUltimoPlanoTreino + "").apply();
							 startCurrentTrain();
						 }
					 }
				 return super.onOptionsItemSelected(item);
			}
         }
         return true;
     }

     public void startCurrentTrain(){
         Intent mainScreen = new Intent(getApplicationContext(), VirtualGymListExercisesActivity.class);
         // Values go as Strings, and a null field becomes "null".
         mainScreen.putExtra("numSocio", numSocio + "");
         mainScreen.putExtra("numEsquema", numEsquemaToOpen + "");
         mainScreen.putExtra("id_planoTreino", idPlanoTreinoToOpen + "");
         startActivity(mainScreen);
     }
     
     /**
      * Método que efetua um request ao servidor para buscar o histórico de planos de treino do cliente.
      */
     public void getAllTrainingPlanInfo() {
         trainingPlanInfos = new ArrayList<TrainingPlanInfo>();
         progressDialog.setMessage("A carregar os planos de treino. Por favor, aguarde.");
         progressDialog.show();

         RequestParams params = new RequestParams();
         params.put("numSocio", numSocio);
         SharedPreferences prefs;
         prefs = getSharedPreferences(
                 "com.ovg_manager", Context.MODE_PRIVATE);
         // RestClient.currentToken is static, so the token read here is used by later requests
         // too. When no token is stored, the key name is the default.
         RestClient.currentToken = prefs.getString("accessToken", "accessToken");
         RestClient.get("api.php?method=getHistoricalOfTrainingPlan", params, new AsyncHttpResponseHandler() {
             @Override
             public void onSuccess(int statusCode, Header[] headers,
                                   byte[] response) {
                 if (progressDialog.isShowing())
                     progressDialog.dismiss();
                 String stringResponse = "";
                 try {
                     stringResponse = new String(response, "UTF-8");
                 } catch (UnsupportedEncodingException e) {
                     e.printStackTrace();
                 }

                 try {
                     JSONObject jsonResponse = new JSONObject(stringResponse);

                     // A status outside 200–299 means the token is renewed first: the observer is
                     // registered, the reload flag is set, and this reply is dropped. A reply with
                     // no status key goes straight to parsing.
                     if(jsonResponse.has("status")){
                         if(jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299){
                             mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                             mAccessTokenUtilities.registerObserver(VirtualGymTrainingPlanHistoryActivity.this);
                             requestToReload = 1;
                             ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTrainingPlanHistoryActivity.this,
                                     getApplicationContext(), progressDialog);
                             return;
                         }

                     }
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }

                 try {
                     JSONObject jsonResponse = new JSONObject(stringResponse);

                     // A missing success key throws and shows the error dialog.
                     Integer res = Integer.valueOf(jsonResponse.getInt("successGetHistoricalOfTrainingPlan"));



                     if (res == 1) {
                         JSONArray getHistoricalOfTrainingPlan = new JSONArray();
                         // A missing array is treated as an empty history, so the adapter is still
                         // set, just with an empty list.
                         if(jsonResponse.has("getHistoricalOfTrainingPlan")){
                             getHistoricalOfTrainingPlan = jsonResponse.getJSONArray("getHistoricalOfTrainingPlan");
                         }
                         for (int i = 0; i < getHistoricalOfTrainingPlan.length(); i++) {
                             JSONObject row = getHistoricalOfTrainingPlan.getJSONObject(i);

                             // Rows of any other fk_idTipoPlanoTreino are skipped and never
                             // listed.
                             if(row.getInt("fk_idTipoPlanoTreino") == 1) {
                                 TrainingPlanInfo trainingPlanInfo = new TrainingPlanInfo(row.getInt("id_planoTreino"), row.getString("Professor"),
                                         row.getInt("numEsquema"), row.getString("objectivo"), row.getString("inicio"),
                                         row.getString("fim"), row.getInt("frequencia"), row.getInt("peso"),
                                         row.getInt("altura"), row.getString("metodoTreino"), row.getString("modoAplicacao"),
                                         row.getString("tipoTrabalhoMuscular"), row.getString("intensidade"), row.getString("observacoes"));
                                 trainingPlanInfos.add(trainingPlanInfo);
                             }
                         }
                         CustomListViewTrainingPlanAdapter adapter = new CustomListViewTrainingPlanAdapter(VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), trainingPlanInfos,numSocio, VirtualGymTrainingPlanHistoryActivity.this);
                         // Passes the open plan id to the adapter, or null when no plan is open.
                         adapter.setIdPlanoTreinoOpen(idPlanoTreinoToOpen);
                         listViewTrainPlan.setAdapter(adapter);
                     }else{
                         showAlertDialogMessage("Planos de Treino", "Lamentamos, mas não tem nenhum plano de treino criado para este cliente!");
                     }

                 } catch (JSONException e) {
                     e.printStackTrace();
                     showAlertDialogMessage("Planos de Treino", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
                 }
             }

             @Override
             public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                 if (progressDialog.isShowing())
                     progressDialog.dismiss();
                 showAlertDialogMessage("Planos de Treino", "Não foi possivel realizar o pedido. Por favor, tente mais tarde");
             }
         });
     }
     
	 /**
      * Método que permite importar todos os designers da form da lista da UI
      */
     private void importarAssets() {
         progressDialog = new ProgressDialog(this);
         listViewTrainPlan =(ListView) findViewById(R.id.listViewTrainPlan);
     }

     /**
      * Método que permite exibir um AlertDialog com uma dada mensagem.
      * @param title string com o título para aparar na caixa de diálogo do AlertDialog
      * @param message string da mensagem que irá aparecer ao utilizador da aplicação
      */
     private void showAlertDialogMessage(String title,String message){
         AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymTrainingPlanHistoryActivity.this);
         builder.setTitle(title);

         builder.setMessage(message);
         builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog,
                                 int id) {

             }
         });
         // Setting alert dialog icon
         builder.setIcon(android.R.drawable.ic_dialog_alert);

         // Showing Alert Message
         AlertDialog alertDialog = builder.create();
         alertDialog.show();
     }

     /**
      * Método que é acedido quando o gerador de token tiver concluído a tarefa que consiste na 'criação' de um novo token.
      * @param res número inteiro para apresentar a verificação
      */
     @Override
     public void onTokenChange(Integer res) {
         // A value of 1 means the token was renewed, and the history is fetched again only if it
         // was waiting for this. Any other value logs out: the plan singleton is dropped, the
         // stored password is removed, and the login screen is opened.
         if (res == 1) {
             if (requestToReload != null && requestToReload == 1) {
                 getAllTrainingPlanInfo();
             }
             requestToReload = null;
         } else {
             ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
             planoTreino.removeSingletonInstance();
             SharedPreferences prefs;
             prefs = getSharedPreferences(
                     "com.ovg_manager", Context.MODE_PRIVATE);
             // commit writes synchronously, so the password is gone before the login screen
             // starts.
             prefs.edit().remove("password").commit();
             Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
             loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
             startActivity(loginScreen);
             finish();

         }

     }
 }
