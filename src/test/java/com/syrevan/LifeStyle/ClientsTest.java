/*
 * Robolectric tests that drive the clients list of the logged-in main screen against a stub
 * server. Each test logs in through Stub.login, then reads the list by making the ListView build
 * its rows and collecting each row's member-number text. Helpers find or click a row by that
 * number, so every lookup builds the rows again from the current adapter. Asynchronous work is
 * waited on through Stub.await: awaitDialog waits for a new dialog that is not a progress dialog,
 * and reloaded waits for the list's adapter to be replaced. Forms the list starts for a result run
 * as separate activities, and their result is handed back to the main activity by hand.
 */
package com.syrevan.LifeStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clients screen: the list, its search and scopes, the client options, managers, adding and updating a client. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClientsTest {

    /**
     * Looks the view up again on each call, so it follows whatever view currently holds that id
     * rather than a cached one.
     */
    static ListView list(MainActivity main) {
        return main.findViewById(R.id.listUsersListView);
    }

    /**
     * The id must name a TextView or a subclass, or the cast throws; an id missing from the view
     * gives a NullPointerException at getText.
     */
    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The member numbers the list shows. */
    static List<String> shown(MainActivity main) {
        ListView list = list(main);
        // Makes the ListView create a child view for each adapter item without a real layout pass;
        // without it the child count can be zero or left over from an older adapter.
        shadowOf(list).populateItems();
        List<String> out = new ArrayList<>();
        // The output keeps the children's order, so tests can compare it with an ordered list of
        // numbers.
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), R.id.itemTextViewNumSocio));
        return out;
    }

    static View row(MainActivity main, String numSocio) {
        // Returns null when the number is not shown, which tests use to assert that a client is
        // absent.
        int i = shown(main).indexOf(numSocio);
        return i < 0 ? null : list(main).getChildAt(i);
    }

    static void clickRow(MainActivity main, String numSocio) {
        int i = shown(main).indexOf(numSocio);
        // Assumes the number is shown, and passes the row index as both the position and the id of
        // the click.
        list(main).performItemClick(list(main).getChildAt(i), i, i);
    }

    /** Waits for a dialog other than a progress dialog and than the one given. */
    static AlertDialog awaitDialog(AlertDialog previous) {
        // ProgressDialog is itself an AlertDialog, so it is excluded here; passing null as
        // previous accepts any showing dialog.
        Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void reloaded(MainActivity main, Object before) {
        // Relies on each load setting a new adapter; passing null waits for the first adapter to
        // appear.
        Stub.await(() -> list(main).getAdapter() != null && list(main).getAdapter() != before);
    }

    @Test
    public void theListShowsTheEmployeesClientsThenTheClubsWithTheirCounts() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        Button club = main.findViewById(R.id.botaoClube), mine = main.findViewById(R.id.botaoProf);
        assertEquals("Clientes", main.getSupportActionBar().getTitle());
        // The own-scope button shows the number of clients that user manages.
        assertEquals("Ana (2)", mine.getText().toString());
        assertEquals(List.of("101", "102"), shown(main));
        View joao = row(main, "101");
        assertEquals("João Silva", text(joao, R.id.itemTextViewNome));
        assertEquals("Gestor: Ana · Treinador: Bruno", text(joao, R.id.itemTextViewManagers));
        // The birth date is kept in the view's content description, not in its visible text.
        assertEquals("1990-04-12", joao.findViewById(R.id.itemTextViewDataNascimento).getContentDescription());

        // The club scope shows every client of the current gym; 201 belongs to the other gym, as
        // the gym change in a later test shows.
        club.performClick();
        List<String> all = shown(main);
        assertTrue(all.containsAll(List.of("101", "102", "103", "104", "105")));
        assertFalse(all.contains("201"));
        assertEquals("CLUBE (" + all.size() + ")", club.getText().toString());
        // Client 105 is protected: its name is replaced in the row and its manager button is
        // hidden.
        assertEquals("Protegido", text(row(main, "105"), R.id.itemTextViewNome));
        assertEquals(View.GONE, row(main, "105").findViewById(R.id.itemButtonChangeManager).getVisibility());

        View root = main.getWindow().getDecorView();
        // Measures and lays out the window at its current size so that drawing it gives a full
        // frame; with native graphics mode the bitmap gets real pixels. Opening the output file
        // throws if the target directory does not exist.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/clients.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void searchByNumberOrNameWithinTheScopeAndClearIt() {
        MainActivity main = Stub.login("ana", "ana123");
        EditText search = main.findViewById(R.id.inputSearch);
        search.setText("103");
        // The search runs after a delay, so the paused main clock is moved on by a second; 103 is
        // not among this user's own clients, so nothing shows.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(List.of(), shown(main));
        // Switching to the club scope keeps the query and filters the wider list with it.
        main.findViewById(R.id.botaoClube).performClick();
        assertEquals(List.of("103"), shown(main));

        search.setText("conceicao maria");
        // The Enter key applies the query without waiting for the delay used above.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of("102"), shown(main));

        // The refresh button clears the query and shows the club scope unfiltered, hence at least
        // five rows.
        main.findViewById(R.id.buttonRefresh).performClick();
        assertEquals("", search.getText().toString());
        assertTrue(shown(main).size() >= 5);
    }

    @Test
    public void refreshAndAnotherGymReloadTheListFromTheServer() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        main.findViewById(R.id.botaoClube).performClick();
        assertNull(row(main, "310"));
        // another device adds a client
        com.loopj.android.http.RequestParams form = new com.loopj.android.http.RequestParams();
        form.put("num", "310");
        form.put("nome", "Tiago Neves");
        form.put("data_inscricao", "2026-12-01");
        // A synchronous client, so the row exists on the server before the refresh starts; the
        // failure handler throws so a rejected post fails the test.
        new com.loopj.android.http.SyncHttpClient().post("https://www.gymportal.example/app/aws_sdk/aws-php-sample/sample_upload_mobile.php",
                form, new com.loopj.android.http.TextHttpResponseHandler() {
                    public void onSuccess(int s, cz.msebera.android.httpclient.Header[] h, String body) {
                    }

                    public void onFailure(int s, cz.msebera.android.httpclient.Header[] h, String body, Throwable t) {
                        throw new AssertionError(t);
                    }
                });
        // The current adapter is kept so that reloaded can tell when the refresh has replaced it.
        Object before = list(main).getAdapter();
        shadowOf(main).clickMenuItem(R.id.refreshItem);
        reloaded(main, before);
        // The club scope is chosen again after the reload before the new client is looked up.
        main.findViewById(R.id.botaoClube).performClick();
        assertEquals("Tiago Neves", text(row(main, "310"), R.id.itemTextViewNome));

        shadowOf(main).clickMenuItem(R.id.menuChangeGym);
        // Item 1 picks the second gym; its list holds only client 201, and reloaded waits for any
        // adapter at all.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        reloaded(main, null);
        assertEquals(List.of("201"), shown(main));

        // a reload whose answer comes after the list was left only closes its dialog
        VirtualGymListUsersActivity clients = (VirtualGymListUsersActivity) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The refresh is started and the screen is left at once, so its answer arrives after the
        // list is gone.
        shadowOf(main).clickMenuItem(R.id.refreshItem);
        shadowOf(main).clickMenuItem(R.id.menuNotifications);
        // Applies the fragment change now rather than on a later loop turn, so the list is really
        // gone before the wait.
        main.getSupportFragmentManager().executePendingTransactions();
        Stub.await(() -> !clients.progressDialog2.isShowing());

        // a list paused and resumed again listens once for a gym change
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        again.pause().resume().pause().resume();
        assertEquals(1, again.get().ms.countObservers());
    }

    @Test
    @Config(qualifiers = "land")
    public void aPhoneHeldSidewaysShowsNoListNorLoadsOneForAnotherGym() {
        // In landscape, after a gym change and an idle main looper, the list still has no adapter.
        MainActivity main = Stub.login("ana", "ana123");
        shadowOf(main).clickMenuItem(R.id.menuChangeGym);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list(main).getAdapter());
    }

    @Test
    public void eachClientOptionOpensItsScreenForThatClient() {
        MainActivity main = Stub.login("ana", "ana123");
        ShadowActivity shadow = shadowOf(main);
        // the client's last plan, or the one a training was started with (startATraining...)
        String esquema = text(row(main, "101"), R.id.itemTextViewNumEsquema), plan = text(row(main, "101"), R.id.itemTextViewIdPlanoTreino);
        // The pattern accepts exactly 2/2 or 9/4, since another test can leave client 101 with the
        // started challenge as its plan.
        assertTrue((esquema + "/" + plan).matches("2/2|9/4"));
        // Indexed by option number; option 0 opens a plan chooser dialog instead of a screen, so
        // its slot is null.
        String[] screens = {null, VirtualGymTrainingPlanHistoryActivity.class.getName(),
                VirtualGymPhysicalEvaluationActivity.class.getName(), VirtualGymFichaAnamneseActivity.class.getName()};
        for (int option = 1; option <= 3; option++) {
            clickRow(main, "101");
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Gestão do Cliente nº101", shadowOf(dialog).getTitle().toString());
            // The options dialog of an ordinary client has five items.
            assertEquals(5, dialog.getListView().getAdapter().getCount());
            shadowOf(dialog).clickOnItem(option);
            Intent started = shadow.getNextStartedActivity();
            assertEquals(screens[option], started.getComponent().getClassName());
            assertEquals("101", started.getStringExtra("numSocio"));
            // Option 1 passes the scheme and plan numbers; options 2 and 3 pass the sex instead.
            if (option == 1) {
                assertEquals(esquema, started.getStringExtra("numEsquema"));
                assertEquals(plan, started.getStringExtra("id_planoTreino"));
            } else assertEquals("M", started.getStringExtra("sex"));
            if (option == 3)
                assertEquals(String.valueOf(Period.between(LocalDate.of(1990, 4, 12), LocalDate.now()).getYears()), started.getStringExtra("age"));
        }
        main.findViewById(R.id.botaoClube).performClick();
        clickRow(main, "105");
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cliente Protegido nº105", shadowOf(blocked).getTitle().toString());
        // A protected client's dialog offers a single item.
        assertEquals(1, blocked.getListView().getAdapter().getCount());
    }

    @Test
    public void withoutTheModuleNoOptionsAndWithoutTheRightNoManagerChange() {
        MainActivity main = Stub.login("carla", "carla123");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // For a user without the module, a row click opens no dialog, so the latest dialog is
        // still the same object.
        clickRow(main, "104");
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(View.GONE, row(main, "104").findViewById(R.id.itemButtonChangeManager).getVisibility());

        // without a gym no list is loaded, and the scope buttons have nothing to filter
        MainActivity eva = Stub.login("eva", "eva123");
        // With no gym, both scope buttons are clicked, yet no list adapter is ever set.
        eva.findViewById(R.id.botaoClube).performClick();
        eva.findViewById(R.id.botaoProf).performClick();
        assertNull(list(eva).getAdapter());
    }

    @Test
    public void startATrainingWithAChosenPlanOpensItsExercises() {
        MainActivity main = Stub.login("ana", "ana123");
        clickRow(main, "101");
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Option 0 loads the client's plans and shows them in a new dialog, waited for below.
        shadowOf(options).clickOnItem(0);
        AlertDialog plans = awaitDialog(options);
        // the latest plan and the latest challenge
        assertEquals("Plano de Treino nº2 - Hipertrofia", plans.getListView().getAdapter().getItem(0));
        assertEquals("Desafio - Desafio de Natal", plans.getListView().getAdapter().getItem(1));
        // Picking the challenge starts the exercises screen with that challenge's plan, 4.
        shadowOf(plans).clickOnItem(1);
        Stub.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra("numSocio"));
        assertEquals("4", started.getStringExtra("id_planoTreino"));
        // the started plan is the one the client's options now open
        Object loaded = list(main).getAdapter();
        shadowOf(main).clickMenuItem(R.id.refreshItem);
        reloaded(main, loaded);
        assertEquals("4", text(row(main, "101"), R.id.itemTextViewIdPlanoTreino));
        assertEquals("9", text(row(main, "101"), R.id.itemTextViewNumEsquema));
    }

    @Test
    public void aManagerChangeShowsInTheRowAndStaysOnTheServer() {
        MainActivity main = Stub.login("ana", "ana123");
        main.findViewById(R.id.botaoClube).performClick();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The manager button opens a dialog with an area spinner and an employee spinner.
        row(main, "103").findViewById(R.id.itemButtonChangeManager).performClick();
        AlertDialog dialog = awaitDialog(before);
        Spinner area = dialog.findViewById(R.id.spinnerArea), prof = dialog.findViewById(R.id.spinnerFuncionario);
        area.setSelection(1);
        // Selects the employee by shown text; if several match, the last one wins, and if none
        // does, the selection stays unchanged.
        for (int i = 0; i < prof.getCount(); i++) if (prof.getItemAtPosition(i).toString().equals("Carla")) prof.setSelection(i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row changes without a reload; the later refresh checks that the server kept it.
        Stub.await(() -> text(row(main, "103"), R.id.itemTextViewManagers).equals("Gestor: Bruno · Treinador: Carla"));

        Object loaded = list(main).getAdapter();
        shadowOf(main).clickMenuItem(R.id.refreshItem);
        reloaded(main, loaded);
        main.findViewById(R.id.botaoClube).performClick();
        assertEquals("Gestor: Bruno · Treinador: Carla", text(row(main, "103"), R.id.itemTextViewManagers));
    }

    /** Opens the form the list started, as Android would. */
    static VirtualGymManageNewUserActivity form(ShadowActivity.IntentForResult started) {
        // setup runs create, start and resume, so the form is visible and its fields filled from
        // the intent.
        return Robolectric.buildActivity(VirtualGymManageNewUserActivity.class, started.intent).setup().get();
    }

    static void fill(Activity form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    /** Saves the form, waits for it to close and hands its result to the list. */
    static void saveAndReturn(MainActivity main, ShadowActivity.IntentForResult started, VirtualGymManageNewUserActivity form) {
        form.findViewById(R.id.buttonRegistUser).performClick();
        // The form closes only after its save is answered, so its result code and intent are read
        // after this wait.
        Stub.await(form::isFinishing);
        // The adapter must be kept before the result is delivered; taken later, a fast reload
        // could already have replaced it and the wait would never end.
        Object before = list(main).getAdapter();
        shadowOf(main).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        reloaded(main, before);
        // The club scope is chosen so the saved client shows whoever manages it.
        main.findViewById(R.id.botaoClube).performClick();
    }

    @Test
    public void addAClientWithoutAndWithAPhoto() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        shadowOf(main).clickMenuItem(R.id.itemAddUser);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        VirtualGymManageNewUserActivity form = form(started);
        // An empty form is not saved: each of the three required fields gets an error.
        form.findViewById(R.id.buttonRegistUser).performClick();
        for (int id : new int[]{R.id.editTextNumSocio, R.id.editTextNameUser, R.id.editTextEntryDate})
            assertNotNull(((EditText) form.findViewById(id)).getError());
        fill(form, R.id.editTextNumSocio, "101");
        fill(form, R.id.editTextNameUser, "Inês Duarte");
        fill(form, R.id.editTextEntryDate, "2026-12-17");
        form.findViewById(R.id.buttonRegistUser).performClick();
        // The duplicate number is reported only after the server answers, so the toast is waited
        // for.
        Stub.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Já existe o cliente nº 101.\nPor favor, verifica o número de sócio", ShadowToast.getTextOfLatestToast());
        // Only the number changes; the other fields keep their values for the next save.
        fill(form, R.id.editTextNumSocio, "301");
        saveAndReturn(main, started, form);
        assertEquals("O cliente nº 301 foi adicionado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("Inês Duarte", text(row(main, "301"), R.id.itemTextViewNome));
        assertEquals("Data de inscrição: 2026-12-17", text(row(main, "301"), R.id.itemTextViewDataInscricao));

        shadowOf(main).clickMenuItem(R.id.itemAddUser);
        started = shadowOf(main).getNextStartedActivityForResult();
        form = form(started);
        // Tapping the photo starts the camera for a result.
        form.findViewById(R.id.imageViewPhotoOfUser).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A 600 by 400 photo filled with one known colour, written as a JPEG where the form looks
        // for the captured picture; the camera result carries no data, so the photo reaches the
        // form only through this file.
        Bitmap taken = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.rgb(46, 125, 50));
        File jpg = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
        jpg.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            taken.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        fill(form, R.id.editTextNumSocio, "302");
        fill(form, R.id.editTextNameUser, "Luís Faria");
        fill(form, R.id.editTextEntryDate, "2026-12-17");
        ((android.widget.RadioButton) form.findViewById(R.id.radioButtonMale)).setChecked(true);
        saveAndReturn(main, started, form);
        assertEquals("O cliente nº 302 foi adicionado com sucesso!", ShadowToast.getTextOfLatestToast());
        // the photo is served back and shows in the row
        ImageView photo = row(main, "302").findViewById(R.id.itemImageViewExercise);
        // The check passes once the row shows a bitmap whose centre pixel is within 8 of the
        // written red 46 and green 125; the margin absorbs JPEG rounding, and blue is not checked.
        Stub.await(() -> {
            // Picasso hands its decoded photos over in batches after a delay, on the paused clock
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            if (!(photo.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap b = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            return Math.abs(Color.green(c) - 125) < 8 && Math.abs(Color.red(c) - 46) < 8;
        });
    }

    @Test
    public void updateAClientsDataFromItsRow() {
        MainActivity main = Stub.login("ana", "ana123");
        main.findViewById(R.id.botaoClube).performClick();
        // The edit button of a row starts the same form, filled with that client's data and titled
        // for an update.
        row(main, "104").findViewById(R.id.itemButtonEditUser).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        VirtualGymManageNewUserActivity form = form(started);
        assertEquals("Atualizar Dados Cliente", text(form.findViewById(android.R.id.content), R.id.textViewManageUser));
        assertEquals("Ana Ribeiro", ((EditText) form.findViewById(R.id.editTextNameUser)).getText().toString());
        assertTrue(((android.widget.RadioButton) form.findViewById(R.id.radioButtonFemale)).isChecked());
        // Only the email changes; the row afterwards keeps the old name and shows the new email.
        fill(form, R.id.editTextEmailUser, "ana.ribeiro@mail.example");
        saveAndReturn(main, started, form);
        assertEquals("O cliente nº 104 foi atualizado com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals("ana.ribeiro@mail.example", text(row(main, "104"), R.id.itemTextViewEmail));
        assertEquals("Ana Ribeiro", text(row(main, "104"), R.id.itemTextViewNome));
    }

    @Test
    public void aTokenExpiredDuringTheListLoadIsRenewedAndTheListLoads() throws Exception {
        // The stub reads this property at login, so tokens issued here last one second; it is
        // cleared in finally so later tests get the normal lifetime even if login throws.
        System.setProperty("stub.tokenSeconds", "1");
        MainActivity main;
        try {
            main = Stub.login("bruno", "bruno123");
        } finally {
            System.clearProperty("stub.tokenSeconds");
        }
        // The token stored at login, compared below with the renewed one.
        String expired = main.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "");
        // A real sleep, since the token's age is measured on the wall clock and not on the paused
        // main looper; 1.5 seconds is past the 1 second lifetime.
        Thread.sleep(1500);
        Object before = list(main).getAdapter();
        shadowOf(main).clickMenuItem(R.id.refreshItem);
        reloaded(main, before);
        // The reload replaced the stored token and still loaded this user's three clients.
        assertNotEquals(expired, main.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", ""));
        assertEquals("Bruno (3)", ((Button) main.findViewById(R.id.botaoProf)).getText().toString());
        assertEquals(3, list(main).getAdapter().getCount());
    }
}
