/*
 * Robolectric tests of the login screen and what follows it: the launcher entry, credential checks
 * against the stub server, automatic login from stored credentials, logout, and switching gyms
 * from the main screen. Each test begins with Stub.start or Stub.login and drives the real
 * activities through their views and menus. Outcomes are read from started intents, dialogs,
 * toasts and the "com.ovg_manager" preferences file. Replies that arrive asynchronously are waited
 * for with Stub.await, so assertions, and the next test, see settled state.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Observer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Builds the login activity through its whole lifecycle with setup(), fills both fields and
     * clicks login. It returns at once without waiting for any reply, so callers wait for whatever
     * outcome they expect.
     */
    static VirtualGymMainLoginActivity loginScreen(String username, String password) {
        Stub.start();
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /**
     * Returns the message of the most recently shown AlertDialog, or null when none has been shown
     * yet. This lets it be polled inside Stub.await before the server's answer has arrived.
     */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void theLauncherIsTheLoginScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is what the manifest's launcher entry resolves to. Comparing its
        // component class proves the login activity is the entry point, and building the activity
        // from that same intent checks that it opens with the login button visible.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(VirtualGymMainLoginActivity.class.getName(), launch.getComponent().getClassName());
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.buttonLogin).isShown());
    }

    @Test
    public void goodCredentialsOpenTheMainScreenWithThePrefsStored() {
        // The preferences checked here are the ones the login stores: the employee number, the
        // current gym, a value keyed by that gym's own name, the semicolon-joined list of gyms,
        // and the module ids as a JSON array string.
        MainActivity main = Stub.login("ana", "ana123");
        SharedPreferences prefs = main.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        assertEquals("1", prefs.getString("numFuncionario", ""));
        assertEquals("LifeStyle Centro", prefs.getString("ginasioActual", ""));
        assertEquals("1", prefs.getString("LifeStyle Centro", ""));
        assertEquals("LifeStyle Centro;LifeStyle Norte", prefs.getString("listOfGyms", ""));
        assertEquals("[\"1\",\"2\",\"3\"]", prefs.getString("arrayModulos", ""));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndAnEmptyFieldSendsNothing() {
        VirtualGymMainLoginActivity login = loginScreen("ana", "errada");
        // A rejected password leaves the form usable: the dialog carries the server's text, the
        // button is enabled again and no activity is started.
        Stub.await(() -> "Palavra-passe incorreta.".equals(dialogMessage()));
        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());

        // An empty field is checked locally, so the toast is asserted straight away without
        // Stub.await, since no request is sent.
        login = loginScreen("ana", "");
        assertEquals("Por favor, preenche todos os campos.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
    }

    @Test
    public void theStoredCredentialsLogInAtStartUnlessAutomaticLoginIsOff() {
        Stub.start();
        Context context = RuntimeEnvironment.getApplication();
        // Credentials stored before the activity is built make the new login screen log in by
        // itself. The started intent is polled because the login reply comes back asynchronously.
        context.getSharedPreferences("com.ovg_manager", 0).edit().putString("username", "bruno").putString("password", "bruno123").commit();
        VirtualGymMainLoginActivity login = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        // A one-element array lets the lambda store the started intent, since a lambda can only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        Stub.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());

        // With the default-preferences flag off, a fresh login screen shows the checkbox unchecked
        // and stays on the form with its button enabled, even though the credentials are still
        // stored.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("automatic_login", false).commit();
        VirtualGymMainLoginActivity manual = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        assertFalse(((android.widget.CheckBox) manual.findViewById(R.id.checkBoxAutomaticLogin)).isChecked());
        assertTrue(manual.findViewById(R.id.buttonLogin).isEnabled());
    }

    @Test
    public void logoutForgetsThePasswordAndOpensTheLoginScreen() {
        MainActivity main = Stub.login("ana", "ana123");
        // Logout must start the login screen with CLEAR_TOP, finish the main activity, and remove
        // the stored password from the preferences.
        shadowOf(main).clickMenuItem(R.id.menuLogout);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymMainLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());
        assertFalse(main.getSharedPreferences("com.ovg_manager", 0).contains("password"));
    }

    @Test
    public void pickingAnotherGymStoresItAndTellsTheObservers() {
        MainActivity main = Stub.login("ana", "ana123");
        String[] told = new String[1];
        // The cast to java.util.Observer selects the two-argument update lambda. It records the
        // argument it is given, which must be the chosen gym's name.
        main.ms.addObserver((Observer) (o, arg) -> told[0] = (String) arg);
        shadowOf(main).clickMenuItem(R.id.menuChangeGym);
        // Item 1 of the chooser is the second gym of the stored list, so both the observer and the
        // "ginasioActual" preference must switch to it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("LifeStyle Norte", told[0]);
        assertEquals("LifeStyle Norte", main.getSharedPreferences("com.ovg_manager", 0).getString("ginasioActual", ""));
        // the clients list reloads for that gym; its answer is awaited so that it does not reach the next test
        Stub.await(() -> ((android.widget.ListView) main.findViewById(R.id.listUsersListView)).getAdapter() != null);
    }
}
