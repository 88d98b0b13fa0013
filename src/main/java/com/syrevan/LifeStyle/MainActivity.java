package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.syrevan.LifeStyle.library.LoginUtilities;

import java.util.Observable;

/**
 * Holds the fragment screens in R.id.container and leads to every other screen from its menu.
 */
public class MainActivity extends AppCompatActivity {

    /** Told the gym's name when the user picks another current gym, so the open screen reloads. */
    public static class GymObservable extends Observable {
        public String s;

        public void setValue(String gymName) {
            this.s = gymName;
            setChanged();
            notifyObservers(gymName);
        }
    }

    public GymObservable ms = new GymObservable();

    /** The conversation a tapped push notification asks for; the notifications list opens it once loaded. */
    public String messageToRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // the clients list shows only on a tablet held sideways or a phone held upright
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // after login the clients list comes first; a tapped push shows what it is about instead
        if (!readNotificationExtras(getIntent()) && savedInstanceState == null)
            showFragment(new VirtualGymListUsersActivity());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readNotificationExtras(intent);
    }

    /** The extras FcmMessageService puts on a tapped notification: a conversation to open or a message to show. */
    private boolean readNotificationExtras(Intent intent) {
        if (intent.getStringExtra("messageToRead") != null) {
            messageToRead = intent.getStringExtra("messageToRead");
            showFragment(new VirtualGymListNotificationsActivity());
        } else if ("1".equals(intent.getStringExtra("messageToReadType0"))) {
            new AlertDialog.Builder(this).setTitle(intent.getStringExtra("titleNot"))
                    .setMessage(intent.getStringExtra("messageNot") + "\n\nEnviado Por: " + intent.getStringExtra("profNot"))
                    .setPositiveButton("Ok", null).show();
        } else if (intent.hasExtra("Mensagem")) {
            new AlertDialog.Builder(this).setTitle(intent.getStringExtra("Title"))
                    .setMessage(intent.getStringExtra("Mensagem") + "\n\nEnviado Por: " + intent.getStringExtra("From"))
                    .setPositiveButton("Ok", null).show();
        } else if (intent.hasExtra("openPreReserve")) {
            new AlertDialog.Builder(this).setTitle("Pré-reserva").setMessage(intent.getStringExtra("messageDialog"))
                    .setPositiveButton("Ok", null).show();
        } else return false;
        return true;
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void showFragment(Fragment fragment) {
        // The fragment being replaced stops listening for gym changes; the new one registers on resume.
        ms.deleteObservers();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        menu.findItem(R.id.menuChangeGym).setVisible(getGyms().length > 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuChangeGym:
                chooseGym();
                return true;
            case R.id.menuClients:
                showFragment(new VirtualGymListUsersActivity());
                return true;
            case R.id.menuGroupClasses:
                showFragment(new VirtualGymListClassesActivity());
                return true;
            case R.id.menuNotifications:
                showFragment(new VirtualGymListNotificationsActivity());
                return true;
            case R.id.menuReservations:
                showFragment(new VirtualGymGymReservationsFragment());
                return true;
            case R.id.menuCalendar:
                startActivity(new Intent(this, VirtualGymCalendarActivity.class));
                return true;
            case R.id.menuLogout:
                logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private String[] getGyms() {
        String gyms = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("listOfGyms", "");
        return gyms.isEmpty() ? new String[0] : gyms.split(";");
    }

    private void chooseGym() {
        final String[] gyms = getGyms();
        new AlertDialog.Builder(this).setTitle("Escolha um ginásio").setItems(gyms, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit()
                        .putString("ginasioActual", gyms[which]).commit();
                ms.setValue(gyms[which]);
            }
        }).show();
    }

    public void logout() {
        LoginUtilities.logout(this);
    }
}
