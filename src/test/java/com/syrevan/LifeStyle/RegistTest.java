/*
 * Drives the registration screen under Robolectric and checks what it shows after each attempt.
 * The regist helper starts the stub, builds a fresh activity, fills the username, password,
 * repeated password and registration code fields, and clicks the register button. The first test
 * registers with a code, accepts the success dialog, and expects MainActivity to start with the
 * username saved, then expects the same code in upper case to be refused. The second test expects
 * a malformed code and mismatched passwords to be caught on the screen itself.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegistTest {

    /**
     * Every call builds a new activity, so the second registration in a test runs on its own
     * screen while the first one still exists.
     */
    static VirtualGymRegistActivity regist(String username, String password, String repeat, String code) {
        Stub.start();
        VirtualGymRegistActivity screen = Robolectric.buildActivity(VirtualGymRegistActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) screen.findViewById(R.id.editTextRepeatPassword)).setText(repeat);
        ((EditText) screen.findViewById(R.id.editTextCustomerRegistCode)).setText(code);
        // The click returns before any server answer, so callers wait for the dialog instead of
        // reading it at once.
        screen.findViewById(R.id.bt_registUser).performClick();
        return screen;
    }

    @Test
    public void anAccountMadeWithACodeLogsInAndTheCodeCannotBeUsedAgain() {
        VirtualGymRegistActivity screen = regist("diana", "diana123", "diana123", "lsd4n4");
        // Stub.await receives the condition that must hold first; here that is the success alert
        // appearing.
        Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog created = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A sua conta foi criada com sucesso.", shadowOf(created).getMessage().toString());
        // Accepting the success dialog is what the next start of MainActivity is checked against.
        created.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda store the intent it polled, since a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        Stub.await(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Preference mode 0 is MODE_PRIVATE; the empty default makes a missing key fail the
        // comparison rather than throw.
        assertEquals("diana", screen.getSharedPreferences("com.ovg_manager", 0).getString("username", ""));

        // Without this reset, the first account's success dialog would satisfy the wait below at
        // once.
        ShadowAlertDialog.reset();
        // The same code in upper case must still be refused as used, so the check on codes does
        // not depend on letter case.
        regist("outra", "outra123", "outra123", "LSD4N4");
        Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("O código de registo não é válido ou já foi utilizado.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aBadCodeFormatOrDifferentPasswordsSendNothing() {
        // The title is read right after the click with no wait, so a badly formed code must be
        // rejected synchronously by the screen.
        regist("x", "abc", "abc", "AB-12");
        assertEquals("Código de Registo Inválido", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ShadowAlertDialog.reset();
        // The code is well formed here, so only the differing passwords can stop the request; the
        // button must remain enabled for another try.
        VirtualGymRegistActivity screen = regist("x", "abc", "abd", "ABC123");
        assertEquals("A palavra-passe tem de ser a mesma.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(true, screen.findViewById(R.id.bt_registUser).isEnabled());
    }
}
