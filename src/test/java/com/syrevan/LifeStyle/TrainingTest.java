package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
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

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Training: a client's plans, a new plan, the exercises of a plan. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    @Before
    public void login() {
        Stub.login("ana", "ana123");
    }

    static Intent extras(Class<?> screen, String numSocio, String numEsquema, String idPlanoTreino) {
        Intent i = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), screen);
        i.putExtra("numSocio", numSocio);
        i.putExtra("numEsquema", numEsquema);
        i.putExtra("id_planoTreino", idPlanoTreino);
        return i;
    }

    /** The texts of a list's rows (the row's TextView children joined by "|"). */
    static List<String> rows(ListView list) {
        shadowOf(list).populateItems();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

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

    static AlertDialog awaitDialog() {
        Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static VirtualGymTrainingPlanHistoryActivity history(String numSocio, String numEsquema, String idPlanoTreino) {
        return Robolectric.buildActivity(VirtualGymTrainingPlanHistoryActivity.class,
                extras(VirtualGymTrainingPlanHistoryActivity.class, numSocio, numEsquema, idPlanoTreino)).setup().get();
    }

    static ListView awaitList(android.app.Activity a, int id) {
        ListView list = (ListView) a.findViewById(id);
        Stub.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Whether the action bar's menu, as the screen builds it, shows "start training". */
    static boolean startTrainVisible(android.app.Activity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.itemStartTrain).isVisible();
    }

    @Test
    public void historyListsTheClientsPlansWithTheOpenOneMarked() {
        VirtualGymTrainingPlanHistoryActivity h = history("101", "2", "2");
        ListView list = awaitList(h, R.id.listViewTrainPlan);
        List<String> rows = rows(list);
        // the challenge (plan type 2) is not a training plan
        assertEquals(2, rows.size());
        assertEquals("Esquema 1|Professor: Bruno|Objectivo: Adaptação|2025-09-01 a 2025-11-30 · 3x por semana", rows.get(0));
        assertTrue(rows.get(1).startsWith("Esquema 2|Professor: Bruno|Objectivo: Hipertrofia"));
        assertEquals("Plano aberto", ((Button) list.getChildAt(1).findViewById(R.id.buttonOpenPlan)).getText().toString());
        assertEquals("Abrir plano", ((Button) list.getChildAt(0).findViewById(R.id.buttonOpenPlan)).getText().toString());
    }

    @Test
    public void aClientWithoutPlansGetsTheMessage() {
        history("103", "null", "null");
        assertEquals("Lamentamos, mas não tem nenhum plano de treino criado para este cliente!",
                shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test
    public void choosingThePlanToOpenThenStartTrainingOpensItsExercises() {
        VirtualGymTrainingPlanHistoryActivity h = history("101", "null", "null");
        ListView list = awaitList(h, R.id.listViewTrainPlan);
        assertFalse(startTrainVisible(h));
        rows(list);
        list.getChildAt(0).findViewById(R.id.buttonOpenPlan).performClick();
        assertTrue(startTrainVisible(h));
        rows(list);
        assertEquals("Plano aberto", ((Button) list.getChildAt(0).findViewById(R.id.buttonOpenPlan)).getText().toString());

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
        VirtualGymListExercisesActivity a = Robolectric.buildActivity(VirtualGymListExercisesActivity.class,
                extras(VirtualGymListExercisesActivity.class, "101", "2", "2")).setup().get();
        ListView list = awaitList(a, R.id.listViewExercises);
        Button plano = (Button) a.findViewById(R.id.buttonPlano);
        assertEquals("PLANO A", plano.getText().toString());
        List<String> rows = rows(list);
        assertEquals(3, rows.size());
        assertEquals("1. Supino plano|3 x 10-12 · 40 Kg · descanso 60 s\nÚltimo registo: Carga 37.5 Kg\nÚltimo registo: Repetições 12 Reps", rows.get(0));
        assertTrue(rows.get(1).startsWith("2. Leg press|"));
        assertTrue(rows.get(2).startsWith("3. Passadeira|20 min"));
        Stub.await(() -> {
            rows(list);
            return ((ImageView) list.getChildAt(0).findViewById(R.id.imageViewExercicio)).getDrawable() instanceof BitmapDrawable;
        });
        assertEquals("PLANO A;PLANO B", a.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("listOfPlans", ""));

        plano.performClick();
        shadowOf(awaitDialog()).clickOnItem(1);
        assertEquals("PLANO B", plano.getText().toString());
        rows = rows(list);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("1. Burpees|3 x 15 · duração 40 s · descanso 30-45 s"));
        assertTrue(rows.get(2).startsWith("3. Alongamento posterior|2 x 30 s"));
    }
}
