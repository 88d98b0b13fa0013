/*
 * Shows two body-photo records of one member side by side so they can be compared. Each time the
 * screen resumes, getAllImages fetches every record for the member number passed in the Intent and
 * fills a list of labels and a map from each label to its frontal image, profile image and notes.
 * configSpinners then lets each of the two buttons pick a record, which loads that record's
 * pictures into one column and keeps its URLs and notes for the zoom and notes dialogs. When the
 * server reports a non-2xx status, the activity registers itself as a token observer and
 * onTokenChange either repeats the fetch or sends the user back to login.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymCompareImages extends AppCompatActivity implements TokenObserver {

    private Button buttonSelectImage1;
    private Button buttonSelectImage2;
    private ImageView imageViewFrontal1, imageViewProfile1, imageViewFrontal2, imageViewProfile2;
    private LinearLayout linearLayoutObs1;
    private LinearLayout linearLayoutObs2;
    private ProgressDialog progressDialog;
    /**
     * Display labels of the records, in server order; the index picked in a selection dialog is an
     * index into this list.
     */
    private ArrayList<String> dates;
    /**
     * Maps each label in dates to {frontal image path, profile image path, notes}, in that order;
     * configSpinners relies on indices 0, 1 and 2.
     */
    private HashMap<String, String[]> data;
    /**
     * Notes of the record picked on each side; they stay null until a record is chosen, and the
     * notes dialog then shows a prompt instead.
     */
    private String obs1, obs2;
    /**
     * Member number read from the launching Intent, sent with the fetch and passed on to the
     * add-images screen.
     */
    private int numSocio;

    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 only while a token refresh started by getAllImages is pending, so onTokenChange
     * knows whether to repeat the fetch.
     */
    private Integer requestToReload = null;
    /**
     * Image URLs last loaded on each side: 1 and 2 are the left frontal and profile, 3 and 4 the
     * right; null until a record is picked, which makes zoomPic do nothing.
     */
    private String currentUrl1 = null;
    private String currentUrl2 = null;
    private String currentUrl3 = null;
    private String currentUrl4 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compare_images);
        // Must run before anything else touches the views, and it creates the progress dialog that
        // getAllImages uses in onResume.
        importarAssets();

        // The masked size is compared with >=, so both large and extra-large screens get
        // landscape.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            // on a large screen device ...
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // on a small screen device ...
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The launching Intent must carry extras with "numSocio"; without any extras, getExtras()
        // returns null and this call throws.
        numSocio = getIntent().getExtras().getInt("numSocio");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here rather than in onCreate reloads the list whenever the screen comes back to
        // the foreground, for example after records were added in VirtualGymAddImages.
        getAllImages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.compare_images_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        boolean status;
        if (id == android.R.id.home) {
            finish();
            status = true;
        } else {
            // After starting the add-images screen, control still falls through to the superclass,
            // whose result is returned.
            if (id == R.id.itemAddImage) {
                Intent addImagesActivity = new Intent(getApplicationContext(), VirtualGymAddImages.class);
                addImagesActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addImagesActivity.putExtra("numSocio", this.numSocio);
                startActivity(addImagesActivity);
            }
            status = super.onOptionsItemSelected(item);
        }

        return status;
    }

    public void getAllImages() {
        progressDialog.setMessage("A carregar ... Por favor, aguarde.");
        progressDialog.show();

        // Fresh collections on every call, so records from an earlier load never carry over into
        // the selection dialogs.
        dates = new ArrayList<>();
        data = new HashMap<>();
        RequestParams params = new RequestParams();
        params.put("numSocio", this.numSocio);

        // The token is stored in a static field of RestClient, so the value read here applies to
        // this request and to any later RestClient call.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=getAllClientImagesOfBody", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // If decoding fails the string stays empty, both parses below throw, and the user
                // gets the error dialog.
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                //Check if token has expired
                try {
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A response with a "status" field outside 200–299 is treated as an expired
                    // token: the fetch stops and is repeated from onTokenChange once a new token
                    // arrives. A body without "status" goes straight to normal parsing.
                    if (jsonResponse.has("status")) {
                        if (!(jsonResponse.getInt("status") >= 200 && jsonResponse.getInt("status") <= 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCompareImages.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCompareImages.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetAllClientImagesOfBody");
                    if (res == 1) {
                        JSONArray getAllClientImagesOfBody = new JSONArray();
                        // When the array is missing, the empty default gives zero records; the
                        // buttons still get listeners but their dialogs list nothing.
                        if(jsonResponse.has("getAllClientImagesOfBody")) {
                            getAllClientImagesOfBody = jsonResponse.getJSONArray("getAllClientImagesOfBody");
                        }
                        for (int i = 0; i < getAllClientImagesOfBody.length(); i++) {
                            JSONObject row = (JSONObject) getAllClientImagesOfBody.get(i);
                            // Labels are numbered from 1, so the third row becomes "Registo 3"
                            // plus a newline and its date. Because the number is unique, two
                            // records with the same date still get distinct map keys.
                            Integer number = i + 1;
                            String id = "Registo " + number + "\n" + row.getString("data_registo");
                            dates.add(id);
                            data.put(id, new String[]{row.getString("path_imagemFrontal"), row.getString("path_imagemPerfil"), row.getString("observacoes")});
                        }
                        // Called after the lists are filled so the dialogs never offer labels
                        // missing from the map; the listeners are reassigned on every successful
                        // load.
                        configSpinners();
                    } else {
                        showAlertDialogErrorMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogErrorMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showAlertDialogErrorMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
            }
        });
    }

    public void configSpinners() {
        // Both buttons work the same way and differ only in which image views, URL fields and
        // notes field they fill.
        buttonSelectImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCompareImages.this);
                builder.setTitle("Escolha um registo a visualizar")
                        .setItems(dates.toArray(new CharSequence[dates.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String id = dates.get(which);
                                buttonSelectImage1.setText(id);

                                String[] row = data.get(id);
                                // Each stored path is turned into a full JPEG URL and kept so that
                                // tapping the image view can open the same picture enlarged.
                                currentUrl1 = "https://media.example/images/users/body_images/" + row[0] + ".jpg";
                                currentUrl2 = "https://media.example/images/users/body_images/" + row[1] + ".jpg";

                                // Picasso shows the progress drawable while loading and the
                                // body_evaluation drawable if the download fails.
                                Picasso.get().load(currentUrl1).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewFrontal1);
                                Picasso.get().load(currentUrl2).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewProfile1);

                                obs1 = row[2];
                            }
                        });
                builder.create().show();
            }
        });

        buttonSelectImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymCompareImages.this);
                builder.setTitle("Escolha um registo a visualizar")
                        .setItems(dates.toArray(new CharSequence[dates.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                String id = dates.get(which);
                                buttonSelectImage2.setText(id);

                                String[] row = data.get(id);
                                // Right-hand column: same steps as the left, writing currentUrl3,
                                // currentUrl4 and obs2.
                                currentUrl3 = "https://media.example/images/users/body_images/" + row[0] + ".jpg";
                                currentUrl4 = "https://media.example/images/users/body_images/" + row[1] + ".jpg";

                                Picasso.get().load(currentUrl3).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewFrontal2);
                                Picasso.get().load(currentUrl4).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewProfile2);

                                obs2 = row[2];
                            }
                        });
                builder.create().show();
            }
        });
    }

    private void importarAssets() {
        buttonSelectImage1 = findViewById(R.id.buttonSelectImage1);
        buttonSelectImage1.setText("Seleccione um registo!");

        buttonSelectImage2 = findViewById(R.id.buttonSelectImage2);
        buttonSelectImage2.setText("Seleccione um registo!");

        imageViewFrontal1 = findViewById(R.id.imageViewFrontal1);
        imageViewProfile1 = findViewById(R.id.imageViewProfile1);

        imageViewFrontal2 = findViewById(R.id.imageViewFrontal2);
        imageViewProfile2 = findViewById(R.id.imageViewProfile2);

        linearLayoutObs1 = findViewById(R.id.linearLayoutObs1);
        linearLayoutObs2 = findViewById(R.id.linearLayoutObs2);

        // Created here so it exists before onResume calls getAllImages, which shows and dismisses
        // it.
        progressDialog = new ProgressDialog(this);

        linearLayoutObs1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any record is chosen, the notes area shows a prompt to select one instead
                // of empty notes.
                if (obs1 == null) {
                    showTextDialogNotes("Seleccione um registo!");
                } else {
                    showTextDialogNotes(obs1);
                }

            }
        });

        linearLayoutObs2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (obs2 == null) {
                    showTextDialogNotes("Seleccione um registo!");
                } else {
                    showTextDialogNotes(obs2);
                }

            }
        });

        // Each image view passes the URL field of its own position; the fields are read at tap
        // time, so the zoom follows the latest selection.
        imageViewFrontal1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(currentUrl1);
            }
        });

        imageViewProfile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(currentUrl2);
            }
        });

        imageViewFrontal2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(currentUrl3);
            }
        });

        imageViewProfile2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(currentUrl4);
            }
        });
    }

    /**
     * Opens a borderless dialog with the picture enlarged. The layout's text view is hidden so
     * only the image shows.
     */
    public void zoomPic(String url) {
        //custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_pic_dialog);

        ImageView imageViewZoom = dialog.findViewById(R.id.imageViewZoom);
        TextView textViewZoom = dialog.findViewById(R.id.textViewZoom);
        imageViewZoom.setVisibility(View.VISIBLE);
        textViewZoom.setVisibility(View.GONE);

        // With no record picked the URL is null and the dialog is built but never shown.
        if(url != null) {
            Picasso.get().load(url).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewZoom);

            dialog.show();
        }
    }

    private void showAlertDialogErrorMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so the user must press Ok, which calls onBackPressed and leaves this
        // screen after any failed load.
        builder.setCancelable(false);
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showTextDialogNotes(String obs) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.text_dialog);

        dialog.setTitle("Observações");

        ImageView image = dialog.findViewById(R.id.image);
        image.setImageResource(R.drawable.icon_notas);

        TextView text = dialog.findViewById(R.id.text);
        text.setText(obs);
        text.setTextColor(Color.parseColor("#ffffff"));
        // A scrolling movement method lets notes longer than the dialog be scrolled inside the
        // text view.
        text.setMovementMethod(new ScrollingMovementMethod());

        dialog.show();
    }

    @Override
    public void onTokenChange(Integer res) {
        // 1 means a new token was obtained: the fetch is repeated only if this activity started
        // the refresh, and the flag is then cleared so later notifications do not reload again.
        if (res == 1) {
            if (requestToReload != null && requestToReload == 1) {
                getAllImages();
            }
            requestToReload = null;
        } else {
            // On refresh failure the session is torn down: the training-plan singleton is removed
            // and the stored password deleted before login opens.
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            prefs.edit().remove("password").commit();

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            // CLEAR_TOP removes activities above the login screen if it is already in the task,
            // and finish() closes this one as well.
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
}
