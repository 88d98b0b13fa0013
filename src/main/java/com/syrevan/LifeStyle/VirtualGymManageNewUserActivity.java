/*
 * Shows a form for adding a gym client or, when opened in update mode, editing one, and posts it
 * to a remote script. onCreate binds the views through importarAssets and, for updates, fills them
 * from the intent extras. A photo comes from the camera (request 1) or a picked image (request 2)
 * through onActivityResult, which shows a circular preview and, for the camera, saves a scaled PNG
 * into fileSaved. registUser copies the form into the string fields and, if the required ones are
 * filled, calls makeHttpRequest to send them with that file. A numeric code in the JSON reply
 * chooses the message and whether the activity returns RESULT_OK and closes.
 */
package com.syrevan.LifeStyle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageNewUserActivity extends AppCompatActivity{

    private TextView textViewManageUser;
    private TextView textViewCurrentDate;
    private ImageView imageViewPhoto;
    private RadioGroup radioGroupGenre;
    private EditText editTextNumSocio;
    private EditText editTextNome;
    private EditText editTextEmail;
    private EditText editTextDataNascimento;
    private EditText editTextDataInscricao;
    private TextView textViewPhotoPath;
    private ProgressBar progressBar;

    /**
     * Snapshot of the form taken by registUser and read by makeHttpRequest, so these values are
     * only current right after a registUser call.
     */
    private String numSocio;
    private String nome;
    private String email;
    private String dataInscricao;
    private String dataNascimento;
    private String sexo;

    /**
     * Scaled camera photo written by savebitmap; only the camera branch of onActivityResult
     * assigns it, and it keeps its last value for any later request.
     */
    private File fileSaved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_user);


        // Screen size buckets rise from small to xlarge, so this test holds for large and xlarge
        // screens, which get sensor landscape; every smaller screen is locked to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The views must be bound before the update branch below writes into them.
        importarAssets();
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry an OpenInMode extra; any value other than update leaves
        // the form empty for a new client.
        if(bundle.getString("OpenInMode").equalsIgnoreCase("update")) {
            // A missing photoUser extra falls back to the default drawable.
            Bitmap myBitmap = bundle.getParcelable("photoUser");
            if(myBitmap==null){
                imageViewPhoto.setImageResource(R.drawable.userphoto);
            }
            else {
                imageViewPhoto.setImageBitmap(myBitmap);
            }

            editTextNumSocio.setText(bundle.getString("numSocio"));
            editTextNome.setText(bundle.getString("nome"));
            editTextDataInscricao.setText(bundle.getString("dataInscricao"));
            editTextEmail.setText(bundle.getString("email"));
            editTextDataNascimento.setText(bundle.getString("dataNascimento"));
            String tmpSexo = bundle.getString("sexo");
            // Any value other than M, in any letter case, selects the female button.
            if(tmpSexo.equalsIgnoreCase("M")) {
                radioGroupGenre.check(R.id.radioButtonMale);
            } else {
                radioGroupGenre.check(R.id.radioButtonFemale);
            }

            // Changing the title also changes the upload target, because makeHttpRequest picks its
            // URL by comparing this text with the register label.
            textViewManageUser.setText("Atualizar Dados Cliente");
        }

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    public void importarAssets(){
        textViewManageUser = (TextView) findViewById(R.id.textViewManageUser);
        textViewCurrentDate = (TextView) findViewById(R.id.textViewCurrentDate);
        imageViewPhoto = (ImageView) findViewById(R.id.imageViewPhotoOfUser);
        radioGroupGenre = (RadioGroup) findViewById(R.id.radioGroupGenre);
        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        editTextNome = (EditText) findViewById(R.id.editTextNameUser);
        editTextEmail = (EditText) findViewById(R.id.editTextEmailUser);
        editTextDataNascimento = (EditText) findViewById(R.id.editTextBirthDate);
        editTextDataInscricao = (EditText) findViewById(R.id.editTextEntryDate);
        textViewPhotoPath = (TextView) findViewById(R.id.textViewPhotoPath);

        Date date = new Date();
        // Shows the date at the moment the form opens; it is not refreshed later.
        textViewCurrentDate.setText("Data: " + android.text.format.DateFormat.format("dd-MM-yyyy", date.getTime()));

        progressBar = (ProgressBar) findViewById(R.id.progressBarRegistUser);
        // Hidden until a request is sent.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        System.gc();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the Up button, closes this activity.
        finish();
        return true;
    }

    /**
     * Writes the bitmap as temp.png in the external storage root and returns that file, or null if
     * writing fails.
     */
    private File savebitmap(Bitmap bmp) {
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        OutputStream outStream = null;

        File file = new File(extStorageDirectory, "temp.png");
        // Any earlier temp.png is removed first, so each call leaves only the newest photo there.
        if (file.exists()) {
            file.delete();
            file = new File(extStorageDirectory, "temp.png");
        }

        try {
            outStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Width target for the copy that is saved and uploaded; the preview uses a separate 220
        // pixel size.
        int THUMBSIZE = 512;
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 1 matches addNewPhototoUser, which told the camera to write temp.jpg in
            // the external storage root.
            if (requestCode == 1) {
                File f = new File(Environment.getExternalStorageDirectory().toString());
                // Searches that directory for temp.jpg; if it is not listed, f stays the directory
                // itself.
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }
                try {
                    Bitmap bitmap;
                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);

                    // The upload copy is scaled from the full photo, and the preview below is also
                    // drawn from the full photo, not from this thumbnail.
                    Bitmap thumbnail = getResizedBitmap(bitmap, THUMBSIZE);

                    Bitmap circleBitmap = getRoundedShape(bitmap);

                    imageViewPhoto.setImageBitmap(circleBitmap);

                    fileSaved = savebitmap(thumbnail);

                    // A non-empty path here later decides which message success codes 2 and 6
                    // show.
                    textViewPhotoPath.setText(fileSaved.getPath());

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (requestCode == 2) {
                // Request code 2 is a picked image; its content URI is queried for the DATA column
                // to get a file path that BitmapFactory can read.
                Uri selectedImage = data.getData();
                String[] filePath = { MediaStore.Images.Media.DATA };
                Cursor cursor = getContentResolver().query(selectedImage,filePath, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePath[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                Bitmap circleBitmap = BitmapFactory.decodeFile(picturePath);

                circleBitmap = getRoundedShape(circleBitmap);

                Log.w("path of image from gallery......******************.........", picturePath+"");
                imageViewPhoto.setImageBitmap(circleBitmap);
                textViewPhotoPath.setText(picturePath);
            }
        }
    }

    /**
     * Scales the image to a 220 pixel width and clips it to a circle. Example: 1000 by 500 gives a
     * ratio of 2.0, so the target is 220 by 110.
     */
    public Bitmap getRoundedShape( Bitmap scaleBitmapImage ) {
        int targetWidth = scaleBitmapImage.getWidth();
        int targetHeight = scaleBitmapImage.getHeight();
        float maxSize = 220;
        float bitmapRatio = (float)targetWidth / (float) targetHeight;
        if (bitmapRatio > 0) {
            targetWidth = (int)maxSize;
            targetHeight = (int) ((float)targetWidth / bitmapRatio);
        } else {
            targetHeight = (int)maxSize;
            targetWidth = (int) ((float)targetHeight * bitmapRatio);
        }
        Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas( targetBitmap);
        Path path = new Path();
        // The circle is centred in the target and its radius is half the shorter side; for 220 by
        // 110 the centre is (109.5, 54.5) and the radius is 55.
        path.addCircle(((float)targetWidth - 1) / 2,
                ((float)targetHeight - 1) / 2,
                (Math.min(((float)targetWidth), ((float)targetHeight)) / 2),
                Path.Direction.CCW);

        canvas.clipPath(path);
        Bitmap sourceBitmap = scaleBitmapImage;
        // The whole source is stretched into the target rectangle, so the clip above leaves only
        // the circle of the scaled image.
        canvas.drawBitmap(sourceBitmap,
                new Rect(0, 0, sourceBitmap.getWidth(),
                        sourceBitmap.getHeight()),
                new Rect(0, 0, targetWidth,
                        targetHeight), null);
        return targetBitmap;
    }

    /**
     * Sets the width to maxSize and keeps the aspect ratio. Example: 1024 by 768 with 512 gives a
     * ratio of about 1.33, so the result is 512 by 384; 768 by 1024 gives 512 by 682.
     */
    public Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 0) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        // Passing true asks for filtered scaling, which smooths the result.
        return image.createScaledBitmap(image, width, height, true);
    }

    /**
     * Takes a View so it can serve as a click handler; it reads the form and starts the upload
     * only after validation.
     */
    public void registUser(View view){
        nome = editTextNome.getText().toString();
        numSocio = editTextNumSocio.getText().toString();
        dataNascimento = editTextDataNascimento.getText().toString();
        dataInscricao = editTextDataInscricao.getText().toString();
        email = editTextEmail.getText().toString();

        // With no button checked the id is -1, which falls through to F.
        int selectedId = radioGroupGenre.getCheckedRadioButtonId();
        if(selectedId == R.id.radioButtonMale){
            sexo = "M";
        }
        else{
            sexo = "F";
        }

        // Every check runs, so each empty required field is flagged at once; email and birth date
        // may stay empty.
        Boolean hasEmptyField = false;

        if (TextUtils.isEmpty(numSocio)) {
            editTextNumSocio.setError("Este campo é de preenchimento obrigatório.");
            hasEmptyField = true;
        }

        if (TextUtils.isEmpty(nome)) {
            editTextNome.setError("Este campo é de preenchimento obrigatório.");
            hasEmptyField = true;
        }

        if (TextUtils.isEmpty(dataInscricao)) {
            editTextDataInscricao.setError("Este campo é de preenchimento obrigatório.");
            hasEmptyField = true;
        }

        if(!hasEmptyField){
            makeHttpRequest();
        }


    }

    public void makeHttpRequest(){
        RequestParams params = new RequestParams();
        try {
            params.put("tipo", "user");
            params.put("num", numSocio);
            params.put("nome", nome);
            params.put("email", email);
            params.put("data_inscricao", dataInscricao);
            params.put("data_nascimento", dataNascimento);
            params.put("sexo", sexo);
            // image_source is whatever fileSaved holds. It is only set by the camera path, not by
            // a gallery pick; without a photo it throws, after the fields are in.
            params.put("image_source", fileSaved);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }

        // The bar stays visible until a callback hides it: every answer and a failed request
        // hide it.
        progressBar.setVisibility(View.VISIBLE);

        String url ;

        // In update mode onCreate has replaced the title, so this comparison acts as the mode
        // switch between the register and update scripts.
        if(textViewManageUser.getText().toString().equalsIgnoreCase(getResources().getString(R.string.label_regist_user))) {
            //Register New User
            url = "https://www.gymportal.example/app/aws_sdk/aws-php-sample/sample_upload_mobile.php";
        }
        else{
            //Update User
            url = "https://www.gymportal.example/app/aws_sdk/aws-php-sample/sample_update_user_mobile.php";
        }

        AsyncHttpClient clientHttp = new AsyncHttpClient();
        // AsyncHttpResponseHandler delivers these callbacks on the thread that created it, here
        // the UI thread, which lets them touch views and finish the activity.
        clientHttp.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                boolean clientAddedOrUpdated = false;

                String stringResponse = "";
                try {
                    // If decoding fails, the string stays empty and the JSON parse below throws,
                    // which ends in the generic error message.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jobj = new JSONObject(stringResponse);
                    progressBar.setVisibility(View.GONE);
                    Log.i("", textViewPhotoPath.getText().toString());
                    // Codes handled: 0 add failed, 1 added, 2 added with a photo problem, 3 number
                    // already exists, 4 update failed, 5 updated, 6 updated with a photo problem.
                    // Any other value shows nothing and leaves the form open.
                    switch(Integer.parseInt(jobj.getString("success"))){
                        case 0:{

                            Toast.makeText(VirtualGymManageNewUserActivity.this, "Não foi possível adicionar este cliente.\nPor favor tenta novamente...", Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 1:{
                            clientAddedOrUpdated = true;
                            Toast.makeText(VirtualGymManageNewUserActivity.this, "O cliente nº " + editTextNumSocio.getText().toString() + " foi adicionado com sucesso!", Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 2:{
                            clientAddedOrUpdated = true;
                            // If no photo was chosen, code 2 reports a plain success; with a
                            // chosen path it adds a note that the photo was not stored.
                            if(textViewPhotoPath.getText().toString().length()==0) {
                                Toast.makeText(VirtualGymManageNewUserActivity.this, "O cliente nº " + editTextNumSocio.getText().toString() + " foi adicionado com sucesso!", Toast.LENGTH_LONG).show();
                            }
                            else{
                                Toast.makeText(VirtualGymManageNewUserActivity.this, "Os dados pessoais do cliente nº " + editTextNumSocio.getText().toString() + " foram inseridos com sucesso.\nMas não foi possível inserir a sua foto!", Toast.LENGTH_LONG).show();
                            }

                            break;
                        }
                        case 3:{
                            Toast.makeText(VirtualGymManageNewUserActivity.this, "Já existe o cliente nº " + editTextNumSocio.getText().toString() + ".\nPor favor, verifica o número de sócio", Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 4:{
                            Toast.makeText(VirtualGymManageNewUserActivity.this, "Não foi possível atualizar este cliente.\nPor favor tenta novamente...", Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 5:{
                            clientAddedOrUpdated = true;
                            Toast.makeText(VirtualGymManageNewUserActivity.this, "O cliente nº " + editTextNumSocio.getText().toString() + " foi atualizado com sucesso!", Toast.LENGTH_LONG).show();
                            break;
                        }
                        case 6:{
                            clientAddedOrUpdated = true;
                            if(textViewPhotoPath.getText().toString().length()==0) {
                                Toast.makeText(VirtualGymManageNewUserActivity.this, "O cliente nº " + editTextNumSocio.getText().toString() + " foi atualizado com sucesso!", Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(VirtualGymManageNewUserActivity.this, "Os dados pessoais do cliente nº " + editTextNumSocio.getText().toString() + " foram atualizados com sucesso.\nMas não foi possível inserir a sua foto!", Toast.LENGTH_LONG).show();
                            }
                            break;
                        }
                    }

                    // Only codes 1, 2, 5 and 6 reach this point as true; the caller receives
                    // RESULT_OK with resultFromManageUser set to 1 and this activity closes.
                    if(clientAddedOrUpdated){
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("resultFromManageUser", 1);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(VirtualGymManageNewUserActivity.this, "Ocorreu um erro.\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Called for connection errors and for error status codes; the form stays open so
                // the user can retry.
                Log.e("Post Response Error", "");
                progressBar.setVisibility(View.GONE);
                Toast.makeText(VirtualGymManageNewUserActivity.this, "Ocorreu um erro.\nPor favor tente novamente...", Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Takes a View so it can serve as a click handler; the camera writes its full-size photo to
     * temp.jpg, and request code 1 sends the result to the camera branch of onActivityResult.
     */
    public void addNewPhototoUser(View view){
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
        intent.putExtra("android.intent.extra.videoQuality", 0);
        startActivityForResult(intent,1);
    }
}
