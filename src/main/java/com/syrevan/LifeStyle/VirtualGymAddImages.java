package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.LifeStyle.library.ConstantsNew;
import com.syrevan.LifeStyle.library.LoginUtilities;
import com.syrevan.LifeStyle.library.RestClient;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * A new body-image record for the member of the int extra "numSocio": a frontal and a profile photo
 * (taken or picked) and observations. Each photo is uploaded (ADD_CORPORAL_IMAGES), then the record
 * is saved with the paths the server gave (SAVE_CORPORAL_IMAGES).
 */
public class VirtualGymAddImages extends AppCompatActivity implements TokenObserver {

    private ImageView[] imageViews;
    private EditText editTextObs;
    private ProgressDialog progressDialog;
    private int numSocio;
    /** Index 0 is the frontal photo, 1 the profile one; the request code of each pick is its index. */
    private final Bitmap[] photos = new Bitmap[2];
    /** The server's path of each uploaded photo; null until it is uploaded. */
    private final String[] paths = new String[2];
    /** 1: save again once a new token arrives. */
    private Integer requestToReload = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_images);
        imageViews = new ImageView[]{findViewById(R.id.imageViewFrontal), findViewById(R.id.imageViewProfile)};
        editTextObs = findViewById(R.id.editTextObs);
        progressDialog = new ProgressDialog(this);
        numSocio = getIntent().getExtras().getInt("numSocio");
        getSupportActionBar().setTitle("Adicionar Imagens");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        for (int i = 0; i < 2; i++) {
            final int which = i;
            imageViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    choosePhoto(which);
                }
            });
        }
        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void choosePhoto(final int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(which == 0 ? "Imagem frontal" : "Imagem de perfil");
        builder.setItems(new CharSequence[]{"Tirar fotografia", "Escolher da galeria"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                Intent intent;
                if (item == 0) {
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                }
                startActivityForResult(intent, which);
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null || requestCode < 0 || requestCode > 1) return;
        Bitmap bitmap = null;
        if (data.getData() != null) {
            // A picked image comes as a Uri.
            try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (data.getExtras() != null) {
            // The camera, with no output file asked for, hands back its picture in "data".
            bitmap = (Bitmap) data.getExtras().get("data");
        }
        if (bitmap == null) {
            Toast.makeText(this, "Não foi possível abrir a imagem.", Toast.LENGTH_LONG).show();
            return;
        }
        photos[requestCode] = bitmap;
        paths[requestCode] = null;
        imageViews[requestCode].setImageBitmap(bitmap);
    }

    private void save() {
        if (photos[0] == null || photos[1] == null) {
            showAlertDialogMessage("Imagens em falta", "Escolha a imagem frontal e a imagem de perfil.");
            return;
        }
        progressDialog.setMessage("A enviar as imagens. Por favor, aguarde.");
        progressDialog.show();
        upload(0);
    }

    /** Uploads the photos from index which on (those not yet uploaded), then saves the record. */
    private void upload(final int which) {
        if (which == 2) {
            saveRecord();
            return;
        }
        if (paths[which] != null) {
            upload(which + 1);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photos[which].compress(Bitmap.CompressFormat.JPEG, 90, out);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postImage(getApplicationContext(), ConstantsNew.ADD_CORPORAL_IMAGES + "?numSocio=" + numSocio,
                new ByteArrayEntity(out.toByteArray()), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String stringResponse = new String(response, StandardCharsets.UTF_8);
                        if (tokenExpired(stringResponse)) return;
                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            if (jsonResponse.getInt("success") == 1) {
                                paths[which] = jsonResponse.getString("path");
                                upload(which + 1);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        failed();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        failed();
                    }
                });
    }

    private void saveRecord() {
        JSONObject json = new JSONObject();
        try {
            json.put("numSocio", numSocio);
            json.put("path_imagemFrontal", paths[0]);
            json.put("path_imagemPerfil", paths[1]);
            json.put("observacoes", editTextObs.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), ConstantsNew.SAVE_CORPORAL_IMAGES, new StringEntity(json.toString(), "UTF-8"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = new String(response, StandardCharsets.UTF_8);
                if (tokenExpired(stringResponse)) return;
                try {
                    if (new JSONObject(stringResponse).getInt("success") == 1) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Imagens adicionadas.", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                failed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                failed();
            }
        });
    }

    private void failed() {
        progressDialog.dismiss();
        showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
    }

    /** A "status" outside 200–299 means the token expired: renew it and save again. */
    private boolean tokenExpired(String stringResponse) {
        try {
            if (!AccessTokenUtilities.renewIfExpired(new JSONObject(stringResponse), this, this, progressDialog)) return false;
            requestToReload = 1;
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setPositiveButton("Ok", null);
        builder.create().show();
    }

    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null && requestToReload == 1) save();
            requestToReload = null;
        } else {
            LoginUtilities.logout(this);
        }
    }
}
