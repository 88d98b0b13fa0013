package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Physical evaluations and the anamnese sheet, driven through their screens against the stub. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1400dp")
public class EvaluationsTest {

    @Before
    public void login() {
        Stub.login("ana", "ana123");
    }

    static VirtualGymPhysicalEvaluationActivity evaluations(String numSocio, int rows) {
        Intent i = new Intent().putExtra("numSocio", numSocio).putExtra("sex", "M");
        VirtualGymPhysicalEvaluationActivity a = Robolectric.buildActivity(VirtualGymPhysicalEvaluationActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.listViewPhysicalEvaluation);
        Stub.await(() -> list.getAdapter() != null && list.getChildCount() == rows);
        return a;
    }

    static TextView text(View v, int id) {
        return v.findViewById(id);
    }

    static VirtualGymEditPhyEvalActivity form(Intent i) {
        VirtualGymEditPhyEvalActivity a = Robolectric.buildActivity(VirtualGymEditPhyEvalActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.listViewPhyEval);
        Stub.await(() -> list.getChildCount() == 8);
        return a;
    }

    /** The form row whose label is label (without the required mark). */
    static View row(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (text(v, R.id.textViewDesc).getText().toString().replace("* ", "").equals(label)) return v;
        }
        throw new AssertionError("no row " + label);
    }

    static EditText answer(ListView list, String label) {
        return row(list, label).findViewById(R.id.editTextAnswer);
    }

    static Intent edit(VirtualGymPhysicalEvaluationActivity a, int position) {
        ListView list = a.findViewById(R.id.listViewPhysicalEvaluation);
        list.getChildAt(position).findViewById(R.id.buttonEdit).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheClientsEvaluationsNewestFirst() {
        ListView list = evaluations("101", 2).findViewById(R.id.listViewPhysicalEvaluation);
        assertEquals("2", text(list.getChildAt(0), R.id.textViewNAvaliacao).getText());
        assertEquals("Ana", text(list.getChildAt(0), R.id.textViewAvaliador).getText());
        assertEquals("1", text(list.getChildAt(1), R.id.textViewNAvaliacao).getText());
        assertEquals("Bruno", text(list.getChildAt(1), R.id.textViewAvaliador).getText());
    }

    @Test
    public void deletesAnEvaluationAfterConfirming() {
        VirtualGymPhysicalEvaluationActivity a = evaluations("102", 1);
        ListView list = a.findViewById(R.id.listViewPhysicalEvaluation);
        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        assertEquals("Tem a certeza que pretende eliminar a avaliação fisica?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        Stub.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewEmpty).getVisibility());
    }

    @Test
    public void createsAnEvaluationWhoseFormulaFollowsItsInputsAndNeedsTheRequiredOnes() {
        VirtualGymPhysicalEvaluationActivity a = evaluations("104", 0);
        shadowOf(a).clickMenuItem(R.id.itemAddPhyEval);
        VirtualGymEditPhyEvalActivity f = form(shadowOf(a).getNextStartedActivity());
        ListView list = f.findViewById(R.id.listViewPhyEval);

        answer(list, "Peso").setText("80");
        answer(list, "Altura").setText("180");
        assertEquals("24.69", answer(list, "IMC").getText().toString());
        answer(list, "Peso").setText("90");
        assertEquals("27.78", answer(list, "IMC").getText().toString());
        ((CheckBox) row(list, "Pratica exercício regularmente").findViewById(R.id.checkboxAnswer)).setChecked(true);

        answer(list, "Altura").setText("");
        f.findViewById(R.id.buttonSave).performClick();
        assertEquals("Campos por preencher", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(f.isFinishing());

        f.onBackPressed();
        assertEquals("Sair sem guardar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(AlertDialog.BUTTON_NEGATIVE);

        Stub.await(() -> list.getChildCount() == 8);
        answer(list, "Altura").setText("180");
        f.findViewById(R.id.buttonSave).performClick();
        Stub.await(f::isFinishing);

        ListView saved = form(edit(evaluations("104", 1), 0)).findViewById(R.id.listViewPhyEval);
        assertEquals("27.78", answer(saved, "IMC").getText().toString());
        assertTrue(((CheckBox) row(saved, "Pratica exercício regularmente").findViewById(R.id.checkboxAnswer)).isChecked());
    }

    @Test
    public void editsARecentEvaluation() {
        Intent i = edit(evaluations("101", 2), 0);
        VirtualGymEditPhyEvalActivity f = form(i);
        ListView list = f.findViewById(R.id.listViewPhyEval);
        assertEquals("80", answer(list, "Peso").getText().toString());
        assertEquals("25.25", answer(list, "IMC").getText().toString());
        answer(list, "Peso").setText("78");
        f.findViewById(R.id.buttonSave).performClick();
        Stub.await(f::isFinishing);

        ListView again = form(i).findViewById(R.id.listViewPhyEval);
        assertEquals("78", answer(again, "Peso").getText().toString());
        assertEquals("24.62", answer(again, "IMC").getText().toString());
    }

    @Test
    public void anOldEvaluationOffersANewOneWithItsData() {
        VirtualGymPhysicalEvaluationActivity a = evaluations("103", 1);
        assertEquals(null, edit(a, 0));
        assertEquals("Impossível editar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        VirtualGymEditPhyEvalActivity f = form(shadowOf(a).getNextStartedActivity());
        assertEquals("Nova Avaliação Física", f.getSupportActionBar().getTitle());
        assertEquals("Ganhar massa muscular", ((EditText) f.findViewById(R.id.editTextObj)).getText().toString());
        ListView list = f.findViewById(R.id.listViewPhyEval);
        assertEquals("70", answer(list, "Peso").getText().toString());
        answer(list, "Peso").setText("74");
        f.findViewById(R.id.buttonSave).performClick();
        Stub.await(f::isFinishing);

        ListView both = evaluations("103", 2).findViewById(R.id.listViewPhysicalEvaluation);
        assertEquals("Ana", text(both.getChildAt(0), R.id.textViewAvaliador).getText());
        assertEquals("Bruno", text(both.getChildAt(1), R.id.textViewAvaliador).getText());
    }

    static VirtualGymFichaAnamneseActivity anamnese() {
        Intent i = new Intent().putExtra("numSocio", "105").putExtra("sex", "M").putExtra("age", "31");
        VirtualGymFichaAnamneseActivity a = Robolectric.buildActivity(VirtualGymFichaAnamneseActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.listViewAnamnese);
        Stub.await(() -> list.getChildCount() == 3);
        return a;
    }

    @Test
    public void fillsAndSavesTheAnamneseThenChangesIt() {
        VirtualGymFichaAnamneseActivity a = anamnese();
        ListView list = a.findViewById(R.id.listViewAnamnese);
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("Campos por preencher", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Stub.await(() -> list.getChildCount() == 3);
        answer(list, "Toma alguma medicação? Qual?").setText("Nenhuma");
        ((CheckBox) row(list, "Tem alguma doença cardíaca?").findViewById(R.id.checkboxAnswer)).setChecked(true);
        answer(list, "Horas de sono por noite").setText("7");
        a.findViewById(R.id.buttonSave).performClick();
        Stub.await(a::isFinishing);

        VirtualGymFichaAnamneseActivity b = anamnese();
        ListView saved = b.findViewById(R.id.listViewAnamnese);
        assertEquals("Nenhuma", answer(saved, "Toma alguma medicação? Qual?").getText().toString());
        assertTrue(((CheckBox) row(saved, "Tem alguma doença cardíaca?").findViewById(R.id.checkboxAnswer)).isChecked());
        answer(saved, "Toma alguma medicação? Qual?").setText("Ibuprofeno");
        b.findViewById(R.id.buttonSave).performClick();
        Stub.await(b::isFinishing);

        assertEquals("Ibuprofeno", answer(anamnese().findViewById(R.id.listViewAnamnese), "Toma alguma medicação? Qual?").getText().toString());
    }
}
