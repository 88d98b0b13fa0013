/*
 * Shows a contact menu for one client and acts on the choice: send an in-app notification, send or
 * copy an email, or place a call or copy the number. chooseNotificationToSend sizes the option
 * array from the inputs that are present and fills it in the same order. The dialog's click
 * handler then matches the chosen text against the prebuilt labels. A call without the CALL_PHONE
 * permission is parked in the static pendingCall. The hosting Activity must then forward its
 * permission result to onCallPermissionResult, which starts the call and clears it.
 */
package com.syrevan.LifeStyle.library;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymNotificationSendNew;

public class NotificationsUtilites {

    /** The call that waits for the CALL_PHONE permission. */
    private static Intent pendingCall;

    /** Called by a screen that shows the contact menu with its permission result: starts the waiting call once granted. */
    public static void onCallPermissionResult(Context context, int[] grantResults) {
        // Only the first result is read because a single permission is requested. pendingCall is
        // cleared on every result, so a denial discards the call.
        if (pendingCall != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            context.startActivity(pendingCall);
        pendingCall = null;
    }

    /**
     * email, tel and appUser must be non-null, since equals is called on each. Placing a call
     * without permission also needs context to be an Activity.
     */
    public static void chooseNotificationToSend(final Context context, String email, String tel, String appUser, final int numSocio){

        // For example, appUser "1", a non-empty email and an empty tel give 1 + 2 = 3 options:
        // notification, send email and copy email.
        int size = 0;

        if(appUser.equals("1")){
            size++;
        }

        if(!email.equals("")){
            size+=2;
        }

        if(!tel.equals("")){
            size+=2;
        }

        // The length must equal the number of entries written below. Otherwise the dialog gets
        // null items or the writes run past the end.
        final CharSequence[] options = new CharSequence[size];

        final String sendEmailString = "Enviar Email - " + email;
        final String copyEmailString = "Copiar Email - " + email;
        final String callString = "Efetuar Chamada - " + tel;
        final String copyNumberString = "Copiar Numero - " + tel;

        int count = 0;

        if(appUser.equals("1")){
            options[count] = "Notificação";
            count++;
        }

        if(!email.equals("")){
            options[count] = sendEmailString;
            count++;
            options[count] = copyEmailString;
            count++;
        }

        if(!tel.equals("")){
            options[count] = callString;
            count++;
            // count is not advanced after this last write because nothing follows it.
            options[count] = copyNumberString;
        }



        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        builder.setTitle("Tipo de notificação");

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Choices are matched by their label text, so the label written into options and
                // the one compared here must stay identical.
                if (options[item].equals("Notificação")){
                    SharedPreferences prefs = context.getSharedPreferences(
                            "com.ovg_manager", Context.MODE_PRIVATE);
                    // These preferences are written before VirtualGymNotificationSendNew is
                    // started. The numSocio is wrapped as a one-element JSON array, so numSocio 123 gives
                    // "[123]".
                    prefs.edit().putString("TypeOfRequest", "CLIENT").apply();
                    final String jsonText = "[" + numSocio + "]";
                    prefs.edit().putString("arrayOfClientOrEmployee", jsonText).apply();

                    Intent secondActivity = new Intent(context, VirtualGymNotificationSendNew.class);
                    context.startActivity(secondActivity);
                } else if(options[item].equals(sendEmailString)){
                    try {
                        // Uri.fromParts encodes the address as a mailto URI. Any failure to start
                        // the chooser is reported with a toast instead of crashing.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto",email, null));
                        context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    } catch (Exception e){
                        Toast.makeText(context, "Não é possível enviar email através deste dispositivo", Toast.LENGTH_LONG).show();
                    }
                } else if (options[item].equals(callString)){
                    try {
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel));
                        // Without the CALL_PHONE permission the user is asked for it; the screen
                        // starts the call once it is granted (onCallPermissionResult).
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            context.startActivity(callIntent);
                        } else {
                            pendingCall = callIntent;
                            // A context that is not an Activity makes this cast throw, and the
                            // catch below reports it as a failed call.
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                    } catch (Exception e){
                        Toast.makeText(context, "Não é possível fazer uma chamada através deste dispositivo", Toast.LENGTH_LONG).show();
                    }
                }

                else if(options[item].equals(copyEmailString)){

                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", email);
                    assert clipboard != null;
                    clipboard.setPrimaryClip(clip);
                    // The toast shows the copied text as confirmation.
                    Toast.makeText(context,email, Toast.LENGTH_SHORT).show();

                }

                else if (options[item].equals(copyNumberString)){

                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("", tel);
                    assert clipboard != null;
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context,tel, Toast.LENGTH_SHORT).show();

                }
            }
        });
        // show returns at once, and the choice is handled later in onClick.
        builder.show();

    }
}
