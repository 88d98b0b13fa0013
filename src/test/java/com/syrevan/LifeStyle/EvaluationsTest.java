/*
 * Exercises the physical-evaluation list, its edit form, the anamnese sheet and the body-image
 * screens through Robolectric, with a login as ana before each test. Static helpers build a screen
 * from an intent, wait with Stub.await until its ListView has the expected number of laid-out
 * rows, and then find rows by their label text. Tests chain them, so the intent one screen starts
 * becomes the next screen built. Saved data is checked by opening the screen again, so each test
 * relies on the stub keeping its writes between screens within the test. The tall screen qualifier
 * gives the lists room to lay out every row as a child view, which the row counts and lookups
 * depend on.
 */
package com.syrevan.LifeStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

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
        // Runs before every test, so each test starts from its own login.
        Stub.login("ana", "ana123");
    }

    /**
     * Opens the evaluations of member numSocio and returns once the list has an adapter and
     * exactly rows laid-out children; rows is 0 for a member without evaluations, and the adapter
     * must still be set before the wait ends.
     */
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

    /**
     * Builds the evaluation form from the intent the list started and waits for its eight rows,
     * the count every form in this test shows, whether new or opened for editing.
     */
    static VirtualGymEditPhyEvalActivity form(Intent i) {
        VirtualGymEditPhyEvalActivity a = Robolectric.buildActivity(VirtualGymEditPhyEvalActivity.class, i).setup().get();
        ListView list = a.findViewById(R.id.listViewPhyEval);
        Stub.await(() -> list.getChildCount() == 8);
        return a;
    }

    /** The form row whose label is label (without the required mark). */
    static View row(ListView list, String label) {
        // Scans only the laid-out children, so a row out of view is not found and the lookup fails
        // with an AssertionError naming the label.
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Required rows carry a "* " mark in their label; dropping it lets tests name a row
            // the same way either way, so a label shown as "* X" is matched by "X".
            if (text(v, R.id.textViewDesc).getText().toString().replace("* ", "").equals(label)) return v;
        }
        throw new AssertionError("no row " + label);
    }

    static EditText answer(ListView list, String label) {
        return row(list, label).findViewById(R.id.editTextAnswer);
    }

    /**
     * Taps the edit button on the row at position and returns the intent the screen started, or
     * null when it started none, as happens when editing is refused.
     */
    static Intent edit(VirtualGymPhysicalEvaluationActivity a, int position) {
        ListView list = a.findViewById(R.id.listViewPhysicalEvaluation);
        list.getChildAt(position).findViewById(R.id.buttonEdit).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Presses a button of the most recent AlertDialog, then drains the main looper so work the
     * click posts has run before the test goes on.
     */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheClientsEvaluationsNewestFirst() {
        // Member 101 has two evaluations; the higher number in row 0 shows the list puts the
        // newest first.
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
        // Deleting asks first; the row stays until the positive button is pressed.
        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        assertEquals("Tem a certeza que pretende eliminar a avaliação fisica?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_POSITIVE);
        // With the only evaluation gone the adapter count drops to zero and the screen shows its
        // empty-state text instead.
        Stub.await(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.textViewEmpty).getVisibility());
    }

    @Test
    public void createsAnEvaluationWhoseFormulaFollowsItsInputsAndNeedsTheRequiredOnes() {
        VirtualGymPhysicalEvaluationActivity a = evaluations("104", 0);
        // Member 104 starts with no evaluations; the add menu item starts the form, which is built
        // from the started intent.
        shadowOf(a).clickMenuItem(R.id.itemAddPhyEval);
        VirtualGymEditPhyEvalActivity f = form(shadowOf(a).getNextStartedActivity());
        ListView list = f.findViewById(R.id.listViewPhyEval);

        answer(list, "Peso").setText("80");
        answer(list, "Altura").setText("180");
        // IMC is recomputed as the inputs change, as weight over height in metres squared: 80 /
        // (1.80 × 1.80) = 24.69, and with 90 it becomes 90 / 3.24 = 27.78.
        assertEquals("24.69", answer(list, "IMC").getText().toString());
        answer(list, "Peso").setText("90");
        assertEquals("27.78", answer(list, "IMC").getText().toString());
        ((CheckBox) row(list, "Pratica exercício regularmente").findViewById(R.id.checkboxAnswer)).setChecked(true);

        // Clearing a required field makes the save refuse with a dialog and keep the form open.
        answer(list, "Altura").setText("");
        f.findViewById(R.id.buttonSave).performClick();
        assertEquals("Campos por preencher", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(f.isFinishing());

        // Going back with unsaved input asks before leaving; the negative button keeps the form
        // and its values, and Peso stays 90, as the saved IMC of 27.78 later shows.
        f.onBackPressed();
        assertEquals("Sair sem guardar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(AlertDialog.BUTTON_NEGATIVE);

        // Waits for the form's rows to be laid out again before typing into them.
        Stub.await(() -> list.getChildCount() == 8);
        answer(list, "Altura").setText("180");
        f.findViewById(R.id.buttonSave).performClick();
        // A complete form saves and finishes the screen.
        Stub.await(f::isFinishing);

        // The list now holds one evaluation; editing it shows the stored IMC and the ticked
        // checkbox, so both the derived value and the checkbox were saved.
        ListView saved = form(edit(evaluations("104", 1), 0)).findViewById(R.id.listViewPhyEval);
        assertEquals("27.78", answer(saved, "IMC").getText().toString());
        assertTrue(((CheckBox) row(saved, "Pratica exercício regularmente").findViewById(R.id.checkboxAnswer)).isChecked());
    }

    @Test
    public void editsARecentEvaluation() {
        // Row 0 of member 101 is the newest evaluation, which can be edited; the same intent i is
        // reused later to reopen it after saving.
        Intent i = edit(evaluations("101", 2), 0);
        VirtualGymEditPhyEvalActivity f = form(i);
        ListView list = f.findViewById(R.id.listViewPhyEval);
        assertEquals("80", answer(list, "Peso").getText().toString());
        // Lowering the weight from 80 to 78 with the height unchanged scales IMC in proportion:
        // 25.25 × 78 / 80 ≈ 24.62, the value read back after saving.
        assertEquals("25.25", answer(list, "IMC").getText().toString());
        answer(list, "Peso").setText("78");
        f.findViewById(R.id.buttonSave).performClick();
        Stub.await(f::isFinishing);

        ListView again = form(i).findViewById(R.id.listViewPhyEval);
        assertEquals("78", answer(again, "Peso").getText().toString());
        assertEquals("24.62", answer(again, "IMC").getText().toString());

        // a date kept without its time still opens the evaluation for editing
        assertEquals(VirtualGymEditPhyEvalActivity.class.getName(), edit(evaluations("201", 1), 0).getComponent().getClassName());
    }

    @Test
    public void anOldEvaluationOffersANewOneWithItsData() {
        VirtualGymPhysicalEvaluationActivity a = evaluations("103", 1);
        // Member 103's only evaluation cannot be edited: no screen starts, so edit returns null,
        // and a dialog explains why.
        assertEquals(null, edit(a, 0));
        assertEquals("Impossível editar", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Accepting that dialog starts a new evaluation prefilled from the old one, titled as new
        // and carrying its objective and weight.
        click(AlertDialog.BUTTON_POSITIVE);
        VirtualGymEditPhyEvalActivity f = form(shadowOf(a).getNextStartedActivity());
        assertEquals("Nova Avaliação Física", f.getSupportActionBar().getTitle());
        assertEquals("Ganhar massa muscular", ((EditText) f.findViewById(R.id.editTextObj)).getText().toString());
        ListView list = f.findViewById(R.id.listViewPhyEval);
        assertEquals("70", answer(list, "Peso").getText().toString());
        answer(list, "Peso").setText("74");
        // Saving with a changed weight adds a second evaluation instead of overwriting the old
        // one, which keeps its evaluator in row 1.
        f.findViewById(R.id.buttonSave).performClick();
        Stub.await(f::isFinishing);

        ListView both = evaluations("103", 2).findViewById(R.id.listViewPhysicalEvaluation);
        assertEquals("Ana", text(both.getChildAt(0), R.id.textViewAvaliador).getText());
        assertEquals("Bruno", text(both.getChildAt(1), R.id.textViewAvaliador).getText());
    }

    /**
     * Opens the anamnese sheet of member 105 with the sex and age extras and waits for its three
     * questions.
     */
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
        // Saving the empty sheet is refused; the wait afterwards lets the list lay out its rows
        // again before answering.
        a.findViewById(R.id.buttonSave).performClick();
        assertEquals("Campos por preencher", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Stub.await(() -> list.getChildCount() == 3);
        // a text answer gets a text keyboard
        assertEquals(InputType.TYPE_CLASS_TEXT, answer(list, "Toma alguma medicação? Qual?").getInputType() & InputType.TYPE_MASK_CLASS);
        answer(list, "Toma alguma medicação? Qual?").setText("Nenhuma");
        ((CheckBox) row(list, "Tem alguma doença cardíaca?").findViewById(R.id.checkboxAnswer)).setChecked(true);
        answer(list, "Horas de sono por noite").setText("7");
        // With all three questions answered the sheet saves and closes.
        a.findViewById(R.id.buttonSave).performClick();
        Stub.await(a::isFinishing);

        // A second sheet for the same member shows the saved answers and is saved again with a
        // change, and a third one shows that change.
        VirtualGymFichaAnamneseActivity b = anamnese();
        ListView saved = b.findViewById(R.id.listViewAnamnese);
        assertEquals("Nenhuma", answer(saved, "Toma alguma medicação? Qual?").getText().toString());
        assertTrue(((CheckBox) row(saved, "Tem alguma doença cardíaca?").findViewById(R.id.checkboxAnswer)).isChecked());
        answer(saved, "Toma alguma medicação? Qual?").setText("Ibuprofeno");
        b.findViewById(R.id.buttonSave).performClick();
        Stub.await(b::isFinishing);

        assertEquals("Ibuprofeno", answer(anamnese().findViewById(R.id.listViewAnamnese), "Toma alguma medicação? Qual?").getText().toString());
    }

    /** Taps a photo of the add-images screen, picks item (0 camera, 1 gallery) and answers with result. */
    static String pick(VirtualGymAddImages add, int view, int item, Intent result) {
        // Taps the image view, picks camera or gallery in the chooser, then hands the started
        // activity a RESULT_OK answer carrying result, as the camera or gallery would.
        add.findViewById(view).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        shadowOf(add).receiveResult(started.intent, Activity.RESULT_OK, result);
        // The started action tells the caller which kind of picker was asked for.
        return started.intent.getAction();
    }

    static Bitmap photo(int color) {
        // A small solid-colour bitmap, so any pixel of it, or of a scaled copy, has that colour.
        Bitmap b = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** The image view shows a downloaded photo whose centre has about that colour. */
    static boolean shows(Activity a, int id, int color) {
        // Anything but a BitmapDrawable, such as a placeholder or no drawable at all, counts as
        // not yet loaded.
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Samples only the centre pixel and accepts a summed per-channel difference below 30; for
        // example (200,30,30) read back as (195,33,30) differs by 8 and matches, which tolerates
        // small shifts from encoding and scaling.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Math.abs(Color.red(p) - Color.red(color)) + Math.abs(Color.green(p) - Color.green(color)) + Math.abs(Color.blue(p) - Color.blue(color)) < 30;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void addsBodyImagesAndComparesTwoRecords() throws Exception {
        // Body images start from member 101's evaluation list; the comparison screen keeps its
        // controller so its lifecycle can be driven later.
        VirtualGymPhysicalEvaluationActivity list = evaluations("101", 2);
        shadowOf(list).clickMenuItem(R.id.itemBodyImages);
        ActivityController<VirtualGymCompareImages> controller = Robolectric.buildActivity(VirtualGymCompareImages.class,
                shadowOf(list).getNextStartedActivity()).setup();
        VirtualGymCompareImages compare = controller.get();
        shadowOf(compare).clickMenuItem(R.id.itemAddImage);
        VirtualGymAddImages add = Robolectric.buildActivity(VirtualGymAddImages.class, shadowOf(compare).getNextStartedActivity()).setup().get();

        // Saving before any photo is chosen is refused.
        add.findViewById(R.id.buttonSave).performClick();
        assertEquals("Imagens em falta", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The frontal photo comes from the gallery as a PNG file URI, the profile photo from the
        // camera as a bitmap in the "data" extra, each in its own colour so the comparison can
        // tell them apart.
        File png = File.createTempFile("frontal", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            photo(Color.rgb(200, 30, 30)).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals(Intent.ACTION_GET_CONTENT, pick(add, R.id.imageViewFrontal, 1, new Intent().setData(Uri.fromFile(png))));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(add, R.id.imageViewProfile, 0, new Intent().putExtra("data", photo(Color.rgb(30, 160, 40)))));
        ((EditText) add.findViewById(R.id.editTextObs)).setText("Oito semanas depois");
        add.findViewById(R.id.buttonSave).performClick();
        Stub.await(add::isFinishing);

        // Back in the comparison the list is loaded again: the seeded record and the new one.
        controller.pause().resume();
        Button second = compare.findViewById(R.id.buttonSelectImage2);
        // Each attempt opens the second picker, dismisses it and checks its items; it succeeds
        // once the reloaded list has both records.
        Stub.await(() -> {
            second.performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.dismiss();
            return shadowOf(d).getItems() != null && shadowOf(d).getItems().length == 2;
        });
        // Record 0 goes in the first slot and record 1, labelled "Registo 2", in the second.
        compare.findViewById(R.id.buttonSelectImage1).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        second.performClick();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString().startsWith("Registo 2\n"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Picasso hands its decoded photos over in batches after a delay, on the paused clock.
        Stub.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The first slot shows the earlier record's frontal photo, the second slot the two
            // photos uploaded above.
            return shows(compare, R.id.imageViewFrontal1, Color.rgb(90, 120, 160)) && shows(compare, R.id.imageViewFrontal2, Color.rgb(200, 30, 30))
                    && shows(compare, R.id.imageViewProfile2, Color.rgb(30, 160, 40));
        });
        // Tapping the second record's notes opens a dialog with the observation saved with it.
        compare.findViewById(R.id.linearLayoutObs2).performClick();
        Dialog notes = ShadowDialog.getLatestDialog();
        assertEquals("Oito semanas depois", ((TextView) notes.findViewById(R.id.text)).getText().toString());
    }
}
