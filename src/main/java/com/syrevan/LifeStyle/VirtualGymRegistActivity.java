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
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.LifeStyle.library.LayoutUtilities;
import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Controla a ação de criação de uma conta da App 'LifeStyle-Manager' através de um código de registo.
*/

public class VirtualGymRegistActivity extends AppCompatActivity implements LoginUtilities.LoginClass{

	private String numSocio;
	private String id_planoTreino;
	private String nome;
	private String email;
	private String errorMsg;
	private String errorTitle;
	private String numEsquema;
	private Button buttonRegist;
	private Button spinner_gyms;
	private TextView textViewRequestCode;

	private EditText editTextCustomerNumber;
	private EditText editTextRepeatPassword;
	private EditText editTextCustomerRegistCode;
	private EditText editTextPassword;
	private EditText editTextUsername;

	private ProgressBar progressBar;
	private ProgressDialog progressdialog;
	ArrayList<String> AllGyms;

	static final int DATE_DIALOG_ID = 100;

	/**
	 * Método onCreate da classe VirtualGymRegistActivity.
	 * Inicializa as componentes da UI
	 * @param savedInstanceState parâmetro vindo de outra Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// Screens whose size class is large or above follow the sensor in landscape, and smaller
		// screens are locked to portrait.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must run before the next two lines, because it assigns textViewRequestCode and
		// spinner_gyms.
		importarAssets();
		textViewRequestCode.setText("");
		spinner_gyms.setVisibility(View.INVISIBLE);
	}

	/**
	 * Método que permite importar todos os designers da form da lista da UI
	 */
	public void importarAssets(){
		editTextCustomerNumber=(EditText) findViewById(R.id.editTextCustomerNumber);
		editTextUsername=(EditText) findViewById(R.id.editTextUsername);
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextUsername,
				R.drawable.text_field_icon_username_black_new,
				LayoutUtilities.dp2px(getApplicationContext(), 20));

		editTextPassword=(EditText) findViewById(R.id.editTextPassword);
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextPassword,
				R.drawable.text_field_icon_password_black_new,
				LayoutUtilities.dp2px(getApplicationContext(), 20));

		editTextRepeatPassword=(EditText) findViewById(R.id.editTextRepeatPassword);
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextRepeatPassword,
				R.drawable.text_field_icon_password_black_new,
				LayoutUtilities.dp2px(getApplicationContext(), 20));

		editTextCustomerRegistCode=(EditText) findViewById(R.id.editTextCustomerRegistCode);
		LayoutUtilities.setLeftDrawable(getApplicationContext(), editTextCustomerRegistCode,
				R.drawable.text_field_icon_club_code_black,
				LayoutUtilities.dp2px(getApplicationContext(), 20));


		textViewRequestCode = (TextView) findViewById(R.id.textViewRequestCode);
		spinner_gyms = (Button) findViewById(R.id.spinner_gyms);


		buttonRegist=(Button) findViewById(R.id.bt_registUser);
		progressBar = (ProgressBar) findViewById(R.id.progressBarRegister);
		// The progress bar is shown and the button disabled before any check, and every branch
		// that rejects the input calls loginError to undo both.
		buttonRegist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				buttonRegist.setEnabled(false);
				// Checks run in this order: all four fields are non-empty, then the code format,
				// then the two passwords match. Whitespace counts as content for the emptiness
				// test.
				if(editTextUsername.length()==0||editTextPassword.length()==0||editTextRepeatPassword.length()==0||editTextCustomerRegistCode.length()==0){
					Toast.makeText(VirtualGymRegistActivity.this, "Por favor, preenche todos os campos.", Toast.LENGTH_SHORT).show();
					loginError();
				}else if(isRegistCodeValid(editTextCustomerRegistCode.getText().toString())){
					// This is an exact, case-sensitive comparison of the two password fields.
					if(editTextPassword.getText().toString().equals((editTextRepeatPassword.getText().toString()))){
						buttonRegist.setEnabled(false);
						regist();
					}else{
						Toast.makeText(VirtualGymRegistActivity.this, "A palavra-passe tem de ser a mesma.", Toast.LENGTH_SHORT).show();
						loginError();
					}
				}else{
					showAlertDialogMessage("Código de Registo Inválido", "Verifique, por favor, o seu código de registo. \n\n Poderá solicitar o envio do código para o seu email através de um dos elementos da direção do seu clube!'");
					loginError();
				}
			}
		});

	}

	/**
	 * Método que envia um request ao servidor para criar a conta de um funcionário da App 'LifeStyle-Manager' com o código de registo indicado.
	 */
	public void regist() {
		JSONObject jsonInput = new JSONObject();
		try {
			// Values are sent as typed, without trimming.
			jsonInput.put("codRegisto",editTextCustomerRegistCode.getText().toString());
			jsonInput.put("username",editTextUsername.getText().toString());
			jsonInput.put("password",editTextPassword.getText().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The JSON body is sent encoded as UTF-8.
		StringEntity entity =new StringEntity(jsonInput.toString(), "UTF-8");
		String serverLink="https://www.fitness-server.example/api/";
		String method="apiUsers.php?method=createEmployeeAccount";
		RestClient.postJson(getApplicationContext(), serverLink, method, entity, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] response)
			{

				String stringResponse = "";
				// The button is re-enabled on every reply before parsing. On success the progress
				// bar stays visible, and on the other paths loginError hides it.
				buttonRegist.setEnabled(true);
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					final JSONObject jsonResponse = new JSONObject(stringResponse);

					// The flag arrives as a string, so a missing key or a non-numeric value throws
					// and ends in the generic error dialog below.
					int res = Integer.parseInt(jsonResponse.getString("successCreateEmployeeAccount"));

					// Only 1 counts as success, and any other value shows the title and message
					// sent by the server.
					if(res==1){
						SharedPreferences prefs;
						prefs = getSharedPreferences(
								"com.ovg_manager", Context.MODE_PRIVATE);

						showAlertDialogMessageLogin(jsonResponse.getString("title"), jsonResponse.getString("message"));
					}else{

						showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
						loginError();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialogMessage("Criação de Conta","Lamentamos mas ocorreu um erro ao criar a sua conta, por favor tente novamente.");
					loginError();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				buttonRegist.setEnabled(true);
				showAlertDialogMessage("Criação de Conta", "Lamentamos mas ocorreu um erro ao criar a sua conta, por favor tente novamente.");
				loginError();
			}

		});
	}

	/**
	 * Método que permite exibir um AlertDialog com uma dada mensagem e, ao carregar em 'Ok', efetuar o login com a conta criada.
	 * @param title string com o título para aparar na caixa de diálogo do AlertDialog
	 * @param message string da mensagem que irá aparecer ao utilizador da aplicação
	 */
	private void showAlertDialogMessageLogin(String title,String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymRegistActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		// The dialog is not cancelable, so Ok is the only way out and it always starts the login.
		builder.setCancelable(false);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					// The credentials are read from the fields when Ok is pressed, so they match
					// what was just registered unless the fields were edited in between.
					new LoginUtilities(VirtualGymRegistActivity.this).loginEmployee(editTextUsername.getText().toString(), editTextPassword.getText().toString(), null);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Setting alert dialog icon
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		// Showing Alert Message
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Método que permite esconder o teclado da UI.
	 */
	private void hideKeyboard(){
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// getCurrentFocus() returns null when no view has focus, and the resulting exception
			// is caught and only printed.
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Método que controla a ação de clicar num item do Menu. O botão 'home' devolve o utilizador ao ecrã de login.
	 * @param item item do Menu selecionado
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Integer id = item.getItemId();

		if (id == android.R.id.home) {
			Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			// If a login screen is already in the task, CLEAR_TOP removes the activities above it
			// instead of stacking a new screen on top of them.
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginScreen);
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Método que devolve o utilizador ao ecrã de login quando é pressionado o botão de retroceder.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
		loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(loginScreen);
		finish();

	}

	/**
	 * Método que permite exibir um AlertDialog com uma dada mensagem.
	 * @param title string com o título para aparar na caixa de diálogo do AlertDialog
	 * @param message string da mensagem que irá aparecer ao utilizador da aplicação
	 */
	private void showAlertDialogMessage(String title,String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymRegistActivity.this);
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
	 * Método que permite verificar se o código de registo está correto.
	 * @param registCode código para ser verificado se concordo com o critério de aceitação/rejeição
	 * @return true se está correto; Se não false
	 */
	public static boolean isRegistCodeValid(String registCode) {
		// Upper-casing first lets lowercase letters pass. For example, "abc123" becomes "ABC123"
		// and matches, while "abc12" (5 characters) and "abc-123" (a hyphen) fail. A null argument
		// throws here.
		registCode = registCode.toUpperCase();
		Pattern pattern;
		Matcher matcher;

		// pelo menos 6 letras ou dígitos
		final String REGIST_CODE_PATTERN = "^[A-Z0-9]{6,}$";

		pattern = Pattern.compile(REGIST_CODE_PATTERN);
		matcher = pattern.matcher(registCode);

		return matcher.matches();
	}

	/**
	 * Método que permite atualizar o estado dos designers da UI para permitir que o utilizador possa efetuar uma dada ação.
	 */
	@Override
	public void loginError() {
		// Restores the form after a rejected or failed attempt, and also serves as the
		// LoginUtilities.LoginClass hook.
		progressBar.setVisibility(View.GONE);
		buttonRegist.setEnabled(true);
	}

}
