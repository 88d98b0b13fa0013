/*
 * Robolectric tests of the training screens, each run after a login through the test helper
 * against the local stub server. Every screen is built with an intent carrying the client number,
 * scheme and plan id as strings. Because HTTP answers arrive on the main looper, each check first
 * polls through Stub.await until a list, dialog or toast appears. The helpers turn list rows into
 * "|"-joined strings and open an exercise the way a tap does. Several tests also read state that
 * outlives one screen: the "com.ovg_manager" shared preferences, the latest toast and dialog kept
 * by the Robolectric shadows, and the loaded-plan singleton.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Training: a client's plans, a new plan, the exercises of a plan, an exercise's values and charts. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    /**
     * Runs before every test so that each screen below is opened after a real login, with the
     * clients list already loaded.
     */
    @Before
    public void login() {
        Stub.login("ana", "ana123");
    }

    /**
     * The training screens read these three extras as strings. Tests pass the text "null", not a
     * null value, for a client with no current scheme or plan.
     */
    static Intent extras(Class<?> screen, String numSocio, String numEsquema, String idPlanoTreino) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        i.putExtra("numSocio", numSocio);
        i.putExtra("numEsquema", numEsquema);
        i.putExtra("id_planoTreino", idPlanoTreino);
        return i;
    }

    /** The texts of a list's rows (the row's TextView children joined by "|"). */
    static List<String> rows(ListView list) {
        // Robolectric lays out no list children by itself, so without this getChildCount can be
        // zero or show rows from before the adapter changed. This is why tests call rows(list)
        // before each getChildAt.
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /**
     * Walks the view tree depth first. Button is checked before TextView because Button extends
     * TextView, which keeps button labels out of the row text. Empty parts are skipped so no "||"
     * appears: a row holding the texts "Esquema 1" and "Professor: X" plus a button gives "Esquema
     * 1|Professor: X".
     */
    static String texts(android.view.View v) {
        if (v instanceof Button) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                String t = texts(((android.view.ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) s.append(s.length() > 0 ? "|" : "").append(t);
            }
        return s.toString();
    }

    /**
     * ProgressDialog extends AlertDialog, so the loading spinner would otherwise satisfy the wait.
     * The latest dialog stays the latest until something replaces it, so callers reset
     * ShadowAlertDialog first wherever an earlier dialog could still match.
     */
    static AlertDialog awaitDialog() {
        Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * setup() creates, starts and resumes the screen, so its request for the plans is already on
     * its way when this returns.
     */
    static VirtualGymTrainingPlanHistoryActivity history(String numSocio, String numEsquema, String idPlanoTreino) {
        return Robolectric.buildActivity(VirtualGymTrainingPlanHistoryActivity.class,
                extras(VirtualGymTrainingPlanHistoryActivity.class, numSocio, numEsquema, idPlanoTreino)).setup().get();
    }

    /**
     * Needs at least one row; a list that stays empty fails after Stub.await's 10 s limit. That is
     * why the no-plans case waits for a dialog instead.
     */
    static ListView awaitList(android.app.Activity a, int id) {
        ListView list = (ListView) a.findViewById(id);
        Stub.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Whether the action bar's menu, as the screen builds it, shows "start training". */
    static boolean startTrainVisible(android.app.Activity a) {
        // A fresh menu is built on each call, so the visibility reflects the screen's current
        // state rather than a menu built at startup.
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.itemStartTrain).isVisible();
    }

    @Test
    public void historyListsTheClientsPlansWithTheOpenOneMarked() {
        // Scheme "2" is passed as the open one, so the second row is the one marked as open.
        VirtualGymTrainingPlanHistoryActivity h = history("101", "2", "2");
        ListView list = awaitList(h, R.id.listViewTrainPlan);
        List<String> rows = rows(list);
        // the challenge (plan type 2) is not a training plan
        assertEquals(2, rows.size());
        // Row format: scheme, teacher, goal, then the start and end dates and the weekly frequency
        // joined by " · ".
        assertEquals("Esquema 1|Professor: Bruno|Objectivo: Adaptação|2025-09-01 a 2025-11-30 · 3x por semana", rows.get(0));
        assertTrue(rows.get(1).startsWith("Esquema 2|Professor: Bruno|Objectivo: Hipertrofia"));
        assertEquals("Plano aberto", ((Button) list.getChildAt(1).findViewById(R.id.buttonOpenPlan)).getText().toString());
        assertEquals("Abrir plano", ((Button) list.getChildAt(0).findViewById(R.id.buttonOpenPlan)).getText().toString());
    }

    @Test
    public void aClientWithoutPlansGetsTheMessage() {
        // No list ever fills for this client, so the test waits for the message dialog.
        history("103", "null", "null");
        assertEquals("Lamentamos, mas não tem nenhum plano de treino criado para este cliente!",
                shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test
    public void choosingThePlanToOpenThenStartTrainingOpensItsExercises() {
        // With "null" as the scheme, no plan is open, so "start training" stays hidden until a row
        // is chosen.
        VirtualGymTrainingPlanHistoryActivity h = history("101", "null", "null");
        ListView list = awaitList(h, R.id.listViewTrainPlan);
        assertFalse(startTrainVisible(h));
        rows(list);
        list.getChildAt(0).findViewById(R.id.buttonOpenPlan).performClick();
        assertTrue(startTrainVisible(h));
        rows(list);
        assertEquals("Plano aberto", ((Button) list.getChildAt(0).findViewById(R.id.buttonOpenPlan)).getText().toString());

        // The started intent carries the plan chosen in row 0 (scheme 1, plan 1), not the client's
        // last plan.
        shadowOf(h).clickMenuItem(R.id.itemStartTrain);
        Intent started = shadowOf(h).getNextStartedActivity();
        assertEquals(VirtualGymListExercisesActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("101", started.getStringExtra("numSocio"));
        assertEquals("1", started.getStringExtra("numEsquema"));
        assertEquals("1", started.getStringExtra("id_planoTreino"));
        // the client's last plan is kept for the training screens
        assertEquals("2", h.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numEsquema", ""));
        assertEquals("2", h.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("id_planoTreino", ""));
    }

    @Test
    public void exercisesAreListedByPlanLetterWithImagesAndLastValues() {
        // Client 101, scheme 2, plan 2; the letter button starts on the first plan letter.
        VirtualGymListExercisesActivity a = Robolectric.buildActivity(VirtualGymListExercisesActivity.class,
                extras(VirtualGymListExercisesActivity.class, "101", "2", "2")).setup().get();
        ListView list = awaitList(a, R.id.listViewExercises);
        Button plano = (Button) a.findViewById(R.id.buttonPlano);
        assertEquals("PLANO A", plano.getText().toString());
        List<String> rows = rows(list);
        assertEquals(3, rows.size());
        // First row: the position and name, then sets x reps, load and rest, then one "Último
        // registo" line per value type.
        assertEquals("1. Supino plano|3 x 10-12 · 40 Kg · descanso 60 s\nÚltimo registo: Carga 37.5 Kg\nÚltimo registo: Repetições 12 Reps", rows.get(0));
        assertTrue(rows.get(1).startsWith("2. Leg press|"));
        assertTrue(rows.get(2).startsWith("3. Passadeira|20 min"));
        // The image arrives asynchronously, so the rows are repopulated on every poll until the
        // first row's ImageView holds a bitmap.
        Stub.await(() -> {
            rows(list);
            return ((ImageView) list.getChildAt(0).findViewById(R.id.imageViewExercicio)).getDrawable() instanceof BitmapDrawable;
        });
        // the exercise opened from its row shows the same image
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The row click above only records the intent; this builds the insert-data screen from it.
        VirtualGymInsertDataActivity d = Robolectric.buildActivity(VirtualGymInsertDataActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertTrue(((ImageView) d.findViewById(R.id.imageViewexErcicio)).getDrawable() instanceof BitmapDrawable);
        // The plan letters are kept in preferences, joined by ";".
        assertEquals("PLANO A;PLANO B", a.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("listOfPlans", ""));

        plano.performClick();
        // Item 1 of the letters dialog is "PLANO B"; the list is then expected to show that
        // letter's exercises.
        shadowOf(awaitDialog()).clickOnItem(1);
        assertEquals("PLANO B", plano.getText().toString());
        rows = rows(list);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("1. Burpees|3 x 15 · duração 40 s · descanso 30-45 s"));
        assertTrue(rows.get(2).startsWith("3. Alongamento posterior|2 x 30 s"));
    }

    @Test
    public void aNewPlanShowsInTheHistoryWhenTheFormReturns() {
        // The controller is kept so the same history screen can be paused and resumed later, as
        // when the form closes over it.
        org.robolectric.android.controller.ActivityController<VirtualGymTrainingPlanHistoryActivity> c =
                Robolectric.buildActivity(VirtualGymTrainingPlanHistoryActivity.class,
                        extras(VirtualGymTrainingPlanHistoryActivity.class, "102", "1", "3")).setup();
        VirtualGymTrainingPlanHistoryActivity h = c.get();
        awaitList(h, R.id.listViewTrainPlan);
        shadowOf(h).clickMenuItem(R.id.itemAddTrainPlan);
        Intent started = shadowOf(h).getNextStartedActivity();
        assertEquals(VirtualGymEditTrainPlanActivity.class.getName(), started.getComponent().getClassName());
        VirtualGymEditTrainPlanActivity form = Robolectric.buildActivity(VirtualGymEditTrainPlanActivity.class, started).setup().get();
        // With every field empty, only the toast appears and the form stays open.
        form.findViewById(R.id.buttonGuardarPlano).performClick();
        assertEquals("Por favor, preencha todos os campos.", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.editTextObjectivo)).setText("Força");
        ((EditText) form.findViewById(R.id.editTextInicio)).setText("2026-02-16");
        ((EditText) form.findViewById(R.id.editTextFim)).setText("2026-05-16");
        ((EditText) form.findViewById(R.id.editTextFrequencia)).setText("3");
        form.findViewById(R.id.buttonGuardarPlano).performClick();
        // The form finishes once the save answer comes back, so isFinishing marks the end of the
        // request.
        Stub.await(form::isFinishing);

        // Returning to the history screen is expected to reload its list, which then grows from
        // one row to two.
        c.pause().resume();
        ListView list = (ListView) h.findViewById(R.id.listViewTrainPlan);
        Stub.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Esquema 2|Professor: Ana|Objectivo: Força|2026-02-16 a 2026-05-16 · 3x por semana", rows(list).get(1));
        // ultimoEsquema follows the new plan's scheme number.
        assertEquals(2, h.ultimoEsquema);
    }

    /** Opens the exercise at a position of a plan letter from the exercise list, as a tap does, and waits for its history. */
    static VirtualGymInsertDataActivity exercise(String numSocio, String idPlanoTreino, int letter, int position) {
        // The scheme is always "1" here; the client and plan id decide which exercises load.
        // Letter 0 keeps the first plan letter, so no dialog is opened for it.
        VirtualGymListExercisesActivity a = Robolectric.buildActivity(VirtualGymListExercisesActivity.class,
                extras(VirtualGymListExercisesActivity.class, numSocio, "1", idPlanoTreino)).setup().get();
        ListView list = awaitList(a, R.id.listViewExercises);
        if (letter > 0) {
            a.findViewById(R.id.buttonPlano).performClick();
            shadowOf(awaitDialog()).clickOnItem(letter);
        }
        // The row must be populated before it can be passed to performItemClick.
        rows(list);
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        // Clears the last toast so that awaitHistory stops only on a toast from this screen's own
        // load.
        ShadowToast.reset();
        VirtualGymInsertDataActivity d = Robolectric.buildActivity(VirtualGymInsertDataActivity.class, started).setup().get();
        awaitHistory(d);
        return d;
    }

    static void awaitHistory(VirtualGymInsertDataActivity d) {
        // An exercise without values yields a toast and no adapter, so either outcome ends the
        // wait.
        Stub.await(() -> history(d).getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
    }

    static ListView history(VirtualGymInsertDataActivity d) {
        return (ListView) d.findViewById(R.id.listViewHistoricByParameter);
    }

    @Test
    public void anExerciseShowsItsHistoryByType() {
        VirtualGymInsertDataActivity d = exercise("101", "2", 0, 0);
        assertEquals("Supino plano", ((TextView) d.findViewById(R.id.TextViewNomeExercicio)).getText().toString());
        Button tipo = (Button) d.findViewById(R.id.spinnerTipoValor);
        assertEquals("Carga", tipo.getText().toString());
        List<String> rows = rows(history(d));
        assertEquals(2, rows.size());
        assertEquals("37.5 Kg|2025-12-10 18:05:00", rows.get(0));
        assertEquals("35 Kg|2025-12-03 18:10:00", rows.get(1));

        // Choosing another type installs a new adapter, so the test waits on object identity
        // rather than on the row count.
        Object before = history(d).getAdapter();
        tipo.performClick();
        shadowOf(awaitDialog()).clickOnItem(1);
        Stub.await(() -> history(d).getAdapter() != before);
        assertEquals("Repetições", tipo.getText().toString());
        assertEquals(List.of("12 Reps|2025-12-03 18:11:00"), rows(history(d)));

        // brought back once the loaded plan is gone (a logout, a new process), the screen closes
        com.syrevan.LifeStyle.library.ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        assertTrue(Robolectric.buildActivity(VirtualGymInsertDataActivity.class, d.getIntent()).setup().get().isFinishing());
    }

    @Test
    public void aValueOfTheRightFormatIsAddedToTheHistory() {
        // client 102 has no values for this exercise yet
        VirtualGymInsertDataActivity d = exercise("102", "3", 0, 1);
        assertEquals("Não Possui nenhum registo para esta unidade.", ShadowToast.getTextOfLatestToast());
        Button tipo = (Button) d.findViewById(R.id.spinnerTipoValor);
        // Clears the toast so the awaitHistory call below waits for the new type's answer.
        ShadowToast.reset();
        tipo.performClick();
        shadowOf(awaitDialog()).clickOnItem(1);
        assertEquals("Repetições", tipo.getText().toString());
        awaitHistory(d);

        EditText valor = (EditText) d.findViewById(R.id.editTextValor);
        valor.setText("12.5");
        // Without this reset, awaitDialog could return the type chooser that was opened before.
        ShadowAlertDialog.reset();
        d.findViewById(R.id.buttonAdicionar).performClick();
        AlertDialog refused = awaitDialog();
        assertEquals("Registo inválido!", shadowOf(refused).getTitle().toString());
        // The "Repetições" type takes whole numbers only, so "12.5" is refused before any request
        // is sent.
        assertEquals("O registo introduzido é invalido!\nPor favor, introduza um valor inteiro", shadowOf(refused).getMessage().toString());

        valor.setText("14");
        ShadowToast.reset();
        d.findViewById(R.id.buttonAdicionar).performClick();
        Stub.await(() -> history(d).getAdapter() != null && history(d).getAdapter().getCount() == 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Registo adicionado com sucesso"));
        // The first 8 characters are "14 Reps|"; the rest is the save time, which is not fixed.
        assertEquals("14 Reps|", rows(history(d)).get(0).substring(0, 8));
        // After a successful save the input field is cleared.
        assertEquals("", valor.getText().toString());
    }

    @Test
    public void aFinishedPlanTakesNoMoreValues() {
        // plan A of client 101's first scheme is closed (estado 3)
        VirtualGymInsertDataActivity d = exercise("101", "1", 0, 0);
        ((EditText) d.findViewById(R.id.editTextValor)).setText("40");
        // Clears the dialog list so the closed-plan dialog is the one that is checked.
        ShadowAlertDialog.reset();
        d.findViewById(R.id.buttonAdicionar).performClick();
        assertEquals("Treino A - Fechado", shadowOf(awaitDialog()).getTitle().toString());
        // A refused value stays in the field.
        assertEquals("40", ((EditText) d.findViewById(R.id.editTextValor)).getText().toString());
    }

    @Test
    public void aValueSentWithAnExpiredTokenIsAddedAfterTheTokenIsRenewed() {
        VirtualGymInsertDataActivity d = exercise("102", "3", 0, 0);
        android.content.SharedPreferences prefs = d.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // An invalid token is put into preferences; the save is expected to renew it and then
        // retry.
        prefs.edit().putString("accessToken", "expired").commit();
        ((EditText) d.findViewById(R.id.editTextValor)).setText("20");
        d.findViewById(R.id.buttonAdicionar).performClick();
        Stub.await(() -> history(d).getAdapter() != null && history(d).getAdapter().getCount() == 1);
        assertTrue(rows(history(d)).get(0).startsWith("20 Reps|"));
        assertFalse(prefs.getString("accessToken", "").equals("expired"));

        // the history asked for again with an expired token loads once the token is renewed
        prefs.edit().putString("accessToken", "expired").commit();
        // Choosing the first type again, the one already shown, asks for the history a second time
        // with an invalid token.
        Object before = history(d).getAdapter();
        d.findViewById(R.id.spinnerTipoValor).performClick();
        shadowOf(awaitDialog()).clickOnItem(0);
        Stub.await(() -> history(d).getAdapter() != before);
        assertTrue(rows(history(d)).get(0).startsWith("20 Reps|"));
    }

    @Test
    public void editingAValueChangesItInTheHistory() {
        // Position 2 of plan A is the exercise measured in distance.
        VirtualGymInsertDataActivity d = exercise("101", "2", 0, 2);
        assertEquals("Distância", ((Button) d.findViewById(R.id.spinnerTipoValor)).getText().toString());
        ListView list = history(d);
        rows(list);
        list.getChildAt(0).performClick();
        AlertDialog edit = awaitDialog();
        // The edit dialog's custom view is the EditText that holds the row's value.
        EditText value = (EditText) shadowOf(edit).getView();
        assertEquals("2.5", value.getText().toString());
        // A comma decimal is accepted and kept as typed, giving "3,2 Km".
        value.setText("3,2");
        Object before = list.getAdapter();
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stub.await(() -> list.getAdapter() != before);
        assertEquals("O seu registo foi atualizado com sucesso.", ShadowToast.getTextOfLatestToast());
        assertEquals("3,2 Km|2025-12-10 18:30:00", rows(list).get(0));

        // a lone decimal point is no heart rate
        d.findViewById(R.id.spinnerTipoValor).performClick();
        shadowOf(awaitDialog()).clickOnItem(2);
        ((EditText) d.findViewById(R.id.editTextValor)).setText(".");
        // Cleared so the type chooser just used is not mistaken for the refusal dialog.
        ShadowAlertDialog.reset();
        d.findViewById(R.id.buttonAdicionar).performClick();
        assertEquals("Registo inválido!", shadowOf(awaitDialog()).getTitle().toString());
    }

    @Test
    public void theRestAndDurationCountdownRunsPausesAndStartsAgain() {
        // Burpees: rest 30-45 s, duration 40 s
        VirtualGymInsertDataActivity d = exercise("101", "2", 1, 0);
        TextView timer = (TextView) d.findViewById(R.id.textViewTimer);
        android.view.View play = d.findViewById(R.id.imageViewPlay);
        // The timer row is visible because this exercise has a duration and a rest.
        assertEquals(android.view.View.VISIBLE, d.findViewById(R.id.linearLayoutTimer).getVisibility());
        assertEquals("40", timer.getText().toString());

        play.performClick();
        // Advances the looper clock by 3.5 s: three whole-second ticks take 40 down to 37.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("37", timer.getText().toString());
        // Pausing stops the ticks, so 5 s more leave 37 in place.
        play.performClick(); // pause
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("37", timer.getText().toString());

        // Rest shows the first value of its 30-45 range.
        d.findViewById(R.id.buttonRest).performClick();
        assertEquals("30", timer.getText().toString());
        play.performClick();
        // 31 s runs past the 30 s countdown; afterwards the range's first value is shown again
        // rather than 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // at the end the first value of the range is shown again
        assertEquals("30", timer.getText().toString());
        // Switching back to duration shows 40 again.
        d.findViewById(R.id.buttonDuration).performClick();
        assertEquals("40", timer.getText().toString());
    }

    @Test
    public void theChartsButtonShowsTheExercisesEvolutionPage() throws Exception {
        VirtualGymInsertDataActivity d = exercise("101", "2", 0, 0);
        d.findViewById(R.id.buttonCharts).performClick();
        Intent started = shadowOf(d).getNextStartedActivity();
        VirtualGymChartsEvolutionActivity charts = Robolectric.buildActivity(VirtualGymChartsEvolutionActivity.class, started).setup().get();
        assertEquals("Supino plano", charts.getSupportActionBar().getTitle().toString());
        // Robolectric's WebView renders nothing and only records the URL, so the page itself is
        // fetched directly below.
        String url = shadowOf((android.webkit.WebView) charts.findViewById(R.id.webViewCharts)).getLastLoadedUrl();
        // The chart URL carries the client number, the exercise id and the plan id as query
        // parameters.
        assertEquals(com.syrevan.LifeStyle.library.Constants.URL_MUSCULACAO_CHARTS + "?numSocio=101&idExercicio=12&idPlanoTreino=2", url);
        // Reads the page over real HTTP from the stub server and checks the title and both value
        // types.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), "UTF-8");
            // The page text is the assertion message, so a failure prints what was served.
            assertTrue(page, page.contains("Evolução - Supino plano") && page.contains("37.5 Kg") && page.contains("12 Reps"));
        }
    }
}
