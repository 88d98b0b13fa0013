package com.syrevan.LifeStyle;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import gymstub.GymServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: starts the stub server once per JVM and runs the main looper until a condition holds. */
public class Stub {

    public static void start() {
        // A device creates the manifest's providers at start (Picasso takes its context there); Robolectric does not.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        try {
            GymServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Logs in through the login screen and returns the main screen it opens, its clients list loaded. */
    public static MainActivity login(String username, String password) {
        start();
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        MainActivity main = mainAfter(login);
        // the clients list, the first screen, loads before anything else is done (a tablet held upright shows none)
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return main;
    }

    /** The main screen that the login screen opens once its login succeeds, started with the intent it was given. */
    public static MainActivity mainAfter(VirtualGymMainLoginActivity login) {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** Idles the main looper until done is true (the HTTP answers arrive on it), 10 s at most. */
    public static void await(BooleanSupplier done) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
