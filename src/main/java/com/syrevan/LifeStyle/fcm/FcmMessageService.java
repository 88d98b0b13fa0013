/*
 * Firebase messaging service that turns data messages carrying a "Type" key into system
 * notifications. Type chooses the title and text and what a tap opens. Type 1 opens the "Url"
 * value with ACTION_VIEW. Type 0 gets an open tap and a "Bloquear Notificação" action, each aimed
 * at MainActivity or the login activity depending on the activity in front. Other types go to the
 * login activity or MainActivity with message extras. Each notification gets an id taken from the
 * clock, which serves both as the notify id and as the request code of its tap PendingIntent.
 */
package com.syrevan.LifeStyle.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.syrevan.LifeStyle.MainActivity;
import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymMainLoginActivity;

import java.util.Map;

public class FcmMessageService extends FirebaseMessagingService {

    /**
     * Fetched again for each message that is shown; it is only used within onMessageReceived.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){
        // Registar a mensagem de dados recebida

        Log.d("FCM", "From: " + remoteMessage.getFrom());//Remetente

        //Mensagem de Notificação recebida
        if (remoteMessage.getNotification() != null){
            Log.d("FCM", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        //Verificar se a mensagem contém dados
        // A notification-only message has an empty data map (no "Type"): it is only logged above.
        Map<String, String> data = remoteMessage.getData();
        // "Type" must parse as an integer. A value such as "abc" makes parseInt throw
        // NumberFormatException before notify, so nothing is posted for that message.
        if ( data != null && data.containsKey("Type")){
            for (String key : data.keySet()){
                Log.i("FCM",key + ": " + data.get(key));
            }

            Log.i("FCM","Message ID: " + remoteMessage.getMessageId());// ID da mensagem

            // Criar ID unico para cada notificacao
            Integer NOTIFICATION_ID = (int) (System.currentTimeMillis() & 0xfffffff);

            //Instancia o NotificationManager
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Bitmap icon1 = null;
            icon1 = BitmapFactory.decodeResource(getResources(),R.drawable.logo_gym);


            // Configurar o Notification Channel
            String CHANNEL_ID = "my_channel_01";//Definir o id do canal

            //Definir VIBRACAO e LIGHT se o celular tiver a versao OREO ou Superior
            if(Build.VERSION.SDK_INT >= 26){
                CharSequence name = "Notificações Clube";//Nome do canal
                String Description = "Notificações Clube"; //Breve descricao
                int Importancia = NotificationManager.IMPORTANCE_DEFAULT;//Dá prioridade ao avisar a notificacao
                // Runs only on API 26 and above, where a notification must belong to a channel; it
                // is called again for every message, always with the same id.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, Importancia);//Id de canal, Nome de Canal, Importancia

                // Configura o canal
                mChannel.setDescription(Description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true); //Faz vibrar ao notificar
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mChannel.setShowBadge(false); //Sem badge no icone da aplicacao
                mNotificationManager.createNotificationChannel(mChannel);
            }

            //Configurar Notificacao
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(),CHANNEL_ID);

            mBuilder.setAutoCancel(true); //Remover a notificacao quando for acionada

            mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
            mBuilder.setLargeIcon(icon1);
            Intent intent;
            // Type 1 is the only case whose tap opens an external URI and whose text and expanded
            // view come straight from the "Message", "Title" and "Professor" values.
            if(Integer.parseInt(data.get("Type")) == 1){
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.get("Url")));
                mBuilder.setContentTitle("Notificação FitClube");
                mBuilder.setContentText(data.get("Message"))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(data.get("Message"))
                                .setBigContentTitle(data.get("Title"))
                                .setSummaryText("Enviado Por: " + data.get("Professor")));

            }else {
                // This default text holds for Type 2 and for the fallback; Types 3, 4, 5 and 7
                // replace both title and text. Any other value, such as 0 or 6, gets the "Treino
                // no FitClube" title.
                mBuilder.setContentText("Mensagem do Professor "+data.get("Professor"));
                if(Integer.parseInt(data.get("Type")) == 2)
                    mBuilder.setContentTitle("Avaliação Física no FitClube");
                else if(Integer.parseInt(data.get("Type")) == 3){
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText("Mensagem do " + data.get("Professor"));
                }else if(Integer.parseInt(data.get("Type")) == 4){
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText("Mensagem do " + data.get("Professor"));
                }else if(Integer.parseInt(data.get("Type")) == 5){
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText("Mensagem do " + data.get("Professor"));
                }else if(Integer.parseInt(data.get("Type")) == 7){
                    mBuilder.setContentTitle(data.get("Title"));
                    mBuilder.setContentText("Mensagem do " + data.get("Professor"));
                }else
                    mBuilder.setContentTitle("Treino no FitClube");



                intent = new Intent(this, VirtualGymMainLoginActivity.class);

                // Messages without "IdFuncionariosMensagens" that are not Type 7 open the login
                // activity carrying the title, sender and body as extras.
                if(!data.containsKey("IdFuncionariosMensagens") && Integer.parseInt(data.get("Type")) != 7) {
                    intent.putExtra("Title",data.get("Title"));
                    intent.putExtra("From",data.get("Professor"));
                    intent.putExtra("Mensagem",data.get("Message"));
                }else {

                    try {
                        //Obter a activity em primeiro plano
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        // The class name of the top activity in the first running task decides the
                        // target: anything other than the login activity or a launcher switches to
                        // MainActivity. If the lookup throws, the intent stays on the login
                        // activity.
                        String activityName = am.getRunningTasks(1).get(0).topActivity.getClassName();
                        if (!activityName.contains("VirtualGymMainLoginActivity") && !activityName.contains("Launcher")) {
                            intent = new Intent(this, MainActivity.class);
                        }
                    } catch (Exception e) {
                    }

                    // Type 7 carries the pre-reservation values; the other types carry the id of
                    // the message to mark as read.
                    if(Integer.parseInt(data.get("Type")) == 7){
                        intent.putExtra("openPreReserve","");

                        intent.putExtra("inicio",data.get("inicio"));
                        intent.putExtra("duracao",data.get("duracao"));
                        intent.putExtra("messageDialog",data.get("messageDialog"));
                    }else
                        intent.putExtra("messageToRead", data.get("IdFuncionariosMensagens"));
                }
                // Replaces the earlier style so the expanded view shows the full message with the
                // sender as summary.
                mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(data.get("Message"))
                        .setBigContentTitle(data.get("Title"))
                        .setSummaryText("Enviado Por: "+data.get("Professor")));
            }

            // In the Type 0 branch this intent is not used, since that branch builds its own pair
            // of intents.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//Trazer para a frente

            // Adicionar o clique da notificacao para abrir a activity selecionada
            if(Integer.parseInt(data.get("Type")) != 0) {
                // Using the per-notification id as the request code keeps each notification's
                // PendingIntent apart, so FLAG_UPDATE_CURRENT does not overwrite another
                // notification's extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
            }else{
                Intent intentFechar = null;
                Intent intentAbrir = null;
                try {
                    //Obter a activity em primeiro plano
                    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // With no task of the app running, or a lookup that fails, the login screen is the target.
                    String activityName = "Launcher";
                    try {
                        // An empty task list counts as "Launcher", which sends both actions to the
                        // login activity.
                        activityName = am.getRunningTasks(1).isEmpty() ? "Launcher" : am.getRunningTasks(1).get(0).topActivity.getClassName();
                    } catch (Exception e) {
                    }
                    // Both branches build the same pair and differ only in the target class:
                    // "messageToReadType0" is "1" for the open tap, with sender, body and title,
                    // and "2" for the block action.
                    if (!activityName.contains("VirtualGymMainLoginActivity") && !activityName.contains("Launcher")) {
                        intentFechar = new Intent(this, MainActivity.class);
                        intentFechar.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//Trazer para a frente
                        intentAbrir = new Intent(this, MainActivity.class);
                        intentAbrir.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//Trazer para a frente
                        intentAbrir.putExtra("messageToReadType0", "1");
                        intentAbrir.putExtra("profNot", data.get("Professor"));
                        intentAbrir.putExtra("messageNot", data.get("Message"));
                        intentAbrir.putExtra("titleNot", data.get("Title"));
                        intentFechar.putExtra("messageToReadType0", "2");
                    }else{
                        intentFechar = new Intent(this, VirtualGymMainLoginActivity.class);
                        intentFechar.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//Trazer para a frente
                        intentAbrir = new Intent(this, VirtualGymMainLoginActivity.class);
                        intentAbrir.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);//Trazer para a frente
                        intentAbrir.putExtra("messageToReadType0", "1");
                        intentAbrir.putExtra("profNot", data.get("Professor"));
                        intentAbrir.putExtra("messageNot", data.get("Message"));
                        intentAbrir.putExtra("titleNot", data.get("Title"));
                        intentFechar.putExtra("messageToReadType0", "2");
                    }
                } catch (Exception e) {
                }

                // The fixed request code 1 means every Type 0 block action with the same target
                // shares one PendingIntent, updated in place by the latest message.
                PendingIntent contentIntentFechar = PendingIntent.getActivity(this, 1, intentFechar, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.addAction(R.drawable.icon_not_fechar, "Bloquear Notificação", contentIntentFechar);

                // Priority applies where no channel is used; on API 26 and above the channel's
                // importance governs instead.
                mBuilder.setPriority(Notification.PRIORITY_MAX);

                // FLAG_CANCEL_CURRENT throws away any earlier PendingIntent with this id, so the
                // tap always carries this message's extras.
                PendingIntent contentIntentAbrir = PendingIntent.getActivity(this, NOTIFICATION_ID, intentAbrir, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setContentIntent(contentIntentAbrir);
            }

            // Posting with an id already on screen replaces that notification instead of adding a
            // second one.
            mNotificationManager.notify(
                    NOTIFICATION_ID,
                    mBuilder.build()
            );
        }
    }
}
