/*
 * Tests the room reservation screens against the stub, logged in as "ana". Before each test,
 * openBlocks opens the reservations menu and waits until the block list has an adapter. The
 * helpers read block rows and open a block's details activity from the intent that main started
 * for result, then hand its result back to main. Other helpers read the tabs and rows of the
 * reservation list, fill the add dialog, and find the latest alert. The screens reload
 * asynchronously, so tests wait for a new list adapter to be installed before reading rows. The
 * two framework shadows let TabHost build real tab indicators that the tab helpers can read.
 */
package com.syrevan.LifeStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.syrevan.LifeStyle.library.ConstantsNew;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Room reservations: the day's blocks, and a block's pre-reservations and reservations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {RoomsTest.FrameworkTabHost.class, RoomsTest.FrameworkTabSpec.class})
public class RoomsTest {

    /** Robolectric's own TabHost shadow keeps the tabs out of the TabWidget; this one lets the framework's TabHost run, as a device does. */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    // An empty shadow for TabSpec, paired with FrameworkTabHost, so tab specs also run their
    // framework code.
    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    // Block rows begin with a time range, two spaces and the room name, and then, after a newline,
    // the reservation counts. These three prefixes pick rows regardless of the counts.
    static final String MORNING = "09:00 - 11:00  Sala de Musculação";
    static final String PILATES = "10:00 - 11:00  Estúdio de Pilates";
    static final String EVENING = "18:00 - 20:00  Sala de Musculação";

    // Both fields are set anew for each test by openBlocks.
    MainActivity main;
    ListView blocks;

    @Before
    public void openBlocks() {
        main = Stub.login("ana", "ana123");
        shadowOf(main).clickMenuItem(R.id.menuReservations);
        // Both conditions are needed because the list view exists before the block data arrives
        // and its adapter is set.
        Stub.await(() -> (blocks = main.findViewById(R.id.listBlocks)) != null && blocks.getAdapter() != null);
    }

    /** The block rows the list shows. */
    List<String> blockRows() {
        List<String> rows = new ArrayList<>();
        // Rows are taken from the adapter items' toString, which is the text the tests compare
        // against.
        for (int i = 0; i < blocks.getAdapter().getCount(); i++) rows.add(blocks.getAdapter().getItem(i).toString());
        return rows;
    }

    String blockRow(String start) {
        // Only the first row with the prefix is returned. The error lists every row so a failing
        // test shows what was on screen.
        for (String row : blockRows()) if (row.startsWith(start)) return row;
        throw new AssertionError(start + " not in " + blockRows());
    }

    /** Clicks the block row that starts with the given time and room, and opens the screen it starts for result. */
    VirtualGymGymReservationsBlockDetails openBlock(String start) {
        // The item's position doubles as the id passed to the click listener.
        int i = blockRows().indexOf(blockRow(start));
        blocks.performItemClick(blocks.getAdapter().getView(i, null, blocks), i, i);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Only the low 16 bits are compared: a start that goes through a support-library fragment
        // packs the fragment's index into the upper bits of the request code.
        assertEquals((int) ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE, started.requestCode & 0xffff);
        // Robolectric records the start but does not launch the activity, so the test builds it
        // from the recorded intent.
        VirtualGymGymReservationsBlockDetails details = Robolectric.buildActivity(VirtualGymGymReservationsBlockDetails.class, started.intent).setup().get();
        Stub.await(() -> adapter(details) != null);
        return details;
    }

    /** Leaves the details screen with Back and hands its result to the blocks; returns the result code. */
    int back(VirtualGymGymReservationsBlockDetails details) {
        // Back must finish the screen with a result echoing the block's "dataInicio".
        // receiveResult then passes that result to main as onActivityResult would, with the
        // details' own intent as the request.
        details.onBackPressed();
        assertTrue(details.isFinishing());
        ShadowActivity shadow = shadowOf(details);
        assertEquals(details.getIntent().getStringExtra("dataInicio"), shadow.getResultIntent().getStringExtra("dataInicio"));
        shadowOf(main).receiveResult(details.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        return shadow.getResultCode();
    }

    static Object adapter(Activity details) {
        // Null until the block's people are loaded. The adapter's identity is what reloads
        // compares.
        return ((ListView) details.findViewById(R.id.listReserves)).getAdapter();
    }

    /** Runs the action and waits for the block to be loaded again. */
    static void reloads(Activity details, Runnable action) {
        // The wait ends only when the screen installs a new adapter object. An action that changed
        // the current adapter in place would never satisfy it.
        Object before = adapter(details);
        action.run();
        Stub.await(() -> adapter(details) != before);
    }

    static String tabTitle(Activity details, int i) {
        TabHost tabs = details.findViewById(R.id.tabHost2);
        // The title TextView sits inside each tab indicator. It exists only because the framework
        // TabHost shadow lets indicators reach the TabWidget.
        return ((TextView) tabs.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText().toString();
    }

    /** Clicks the tab at that position. */
    static void showTab(Activity details, int i) {
        TabHost tabs = details.findViewById(R.id.tabHost2);
        // Both tabs share listReserves, so after the click the list holds the chosen tab's people.
        tabs.getTabWidget().getChildAt(i).performClick();
    }

    /** The rows of the shown tab: name and member number. */
    static List<String> people(Activity details) {
        // Each row is built anew with a null convertView. The text joins the name and client info
        // with a space, for example "João Silva Socio nº101".
        ListView list = details.findViewById(R.id.listReserves);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(text(row, R.id.itemTextViewNome) + " " + text(row, R.id.itemTextViewClientInfo));
        }
        return out;
    }

    static View row(Activity details, String name) {
        ListView list = details.findViewById(R.id.listReserves);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The returned view is a new one made by the adapter, so it reflects the data at the
            // moment of the call. Tests re-read rows after a change for this reason.
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.itemTextViewNome).equals(name)) return row;
        }
        throw new AssertionError(name + " not in " + people(details));
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Fills the add dialog (member number, start time and duration by position) and confirms. */
    static void add(VirtualGymGymReservationsBlockDetails details, int menuItem, String numSocio, int start, int duration) {
        // The menu item chooses between adding a member and adding a guest. The spinner positions
        // index the block's start times and the duration options; in the evening block, start 0
        // and duration 1 give 18:00 to 19:00.
        shadowOf(details).clickMenuItem(menuItem);
        // This dialog is the support-library AlertDialog, which does not extend
        // android.app.AlertDialog, so alertMessage never reports it.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(start);
        ((Spinner) dialog.findViewById(R.id.spinner2)).setSelection(duration);
        // Lets posted spinner selection events run before the positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The message of the last alert shown (progress dialogs aside), or null. */
    static String alertMessage() {
        // Dialogs are scanned in the order shown and the last match wins. ProgressDialog extends
        // AlertDialog, so it has to be excluded explicitly.
        String message = null;
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) message = shadowOf((AlertDialog) d).getMessage().toString();
        return message;
    }

    @Test
    public void theDaysBlocksAndABlocksPreReservationsAndReservations() throws Exception {
        List<String> today = blockRows();
        // Today has three blocks, listed by start time.
        assertEquals(3, today.size());
        assertTrue(today.toString(), today.get(0).startsWith(MORNING + "\nReservas: "));
        assertTrue(today.get(1).startsWith(PILATES));
        assertTrue(today.get(2).startsWith(EVENING));
        // The three static lists run in parallel by index: "30 minutos" has 30 minutes and option
        // id 1, and "1 hora" has 60 minutes and id 2.
        assertEquals("[30 minutos, 1 hora]", VirtualGymGymReservationsFragment.opcoesDuracaoListStatic.toString());
        assertEquals("[30, 60]", VirtualGymGymReservationsFragment.durationsListStatic.toString());
        assertEquals("[1, 2]", VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.toString());

        TextView day = main.findViewById(R.id.textViewDia);
        String todayText = day.getText().toString();
        // Tomorrow's evening block holds one reservation. The day label is formatted as "EEEE,
        // dd-MM-yyyy" in the default locale.
        main.findViewById(R.id.nextButton).performClick();
        Stub.await(() -> blockRows().get(2).equals(EVENING + "\nReservas: 1   Pré-Reservas: 0"));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(new SimpleDateFormat("EEEE, dd-MM-yyyy").format(tomorrow.getTime()), day.getText().toString());
        // Going back must restore both today's label and today's evening count of zero.
        main.findViewById(R.id.previousButton).performClick();
        Stub.await(() -> day.getText().toString().equals(todayText) && blockRows().get(2).startsWith(EVENING + "\nReservas: 0"));

        VirtualGymGymReservationsBlockDetails details = openBlock(MORNING);
        assertEquals("Sala de Musculação", ((TextView) details.findViewById(R.id.textViewLocation)).getText().toString());
        assertEquals("09:00 - 11:00", ((TextView) details.findViewById(R.id.textViewDuration)).getText().toString());
        assertEquals("Lotação: 4", ((TextView) details.findViewById(R.id.textViewLotacao)).getText().toString());
        // A block that takes pre-reservations shows them in the first tab. Its rows carry the
        // pre-reservation remove label and the reserved time range.
        assertTrue(tabTitle(details, 0).startsWith("Pré-Reservas("));
        View maria = row(details, "Maria Conceição");
        assertEquals("REMOVER \nPRE-RESERVA", ((TextView) maria.findViewById(R.id.buttonRemove)).getText().toString());
        assertTrue(text(maria, R.id.itemTextViewDiff).endsWith("Hora da Reserva:\n09:30 às 10:30"));
        showTab(details, 1);
        assertTrue(tabTitle(details, 1).startsWith("Reservas("));
        assertTrue(people(details).toString(), people(details).contains("João Silva Socio nº101"));
        assertEquals("REMOVER RESERVA", ((TextView) row(details, "João Silva").findViewById(R.id.buttonRemove)).getText().toString());

        // The looper runs for a second so the layout settles, then the window is drawn into a
        // bitmap. NATIVE graphics mode makes the drawing real pixels; the PNG is written for
        // viewing and is not asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View decor = details.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/rooms.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // With a NO_RELOAD result the block list must keep the very same adapter.
        Object shown = blocks.getAdapter();
        assertEquals((int) ConstantsNew.OPEN_BLOCK_DETAILS_NO_RELOAD, back(details));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown == blocks.getAdapter());
    }

    @Test
    public void anotherGymShowsItsBlocksAndOptions() {
        shadowOf(main).clickMenuItem(R.id.menuChangeGym);
        // Item 1 of the gym chooser is a gym with a single cycling block and only a one-hour
        // option, id 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Stub.await(() -> blockRows().size() == 1);
        assertTrue(blockRows().get(0).startsWith("19:00 - 21:00  Sala de Cycling"));
        assertEquals("[1 hora]", VirtualGymGymReservationsFragment.opcoesDuracaoListStatic.toString());
        assertEquals("[3]", VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.toString());
    }

    @Test
    public void searchesByNameAndByMemberNumber() {
        VirtualGymGymReservationsBlockDetails details = openBlock(MORNING);
        showTab(details, 1);
        shadowOf(details).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, details.findViewById(R.id.relativeLayoutSearch).getVisibility());
        EditText search = details.findViewById(R.id.inputSearch);
        // Search must ignore case and word order: "silva jo" finds João Silva.
        search.setText("silva jo");
        // Each second of idling gives the filter time to apply before the rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[João Silva Socio nº101]", people(details).toString());
        search.setText("joão");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[João Silva Socio nº101]", people(details).toString());
        // A number matches on the member number, so "104" finds Ana Ribeiro.
        search.setText("104");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[Ana Ribeiro Socio nº104]", people(details).toString());
        // Refresh must clear the filter, bringing back more than the single match.
        details.findViewById(R.id.buttonRefresh).performClick();
        assertTrue(people(details).size() >= 2);
    }

    @Test
    public void addsAReservationForAMemberAndForAGuestAndTheBlocksReload() {
        VirtualGymGymReservationsBlockDetails details = openBlock(EVENING);
        showTab(details, 1);
        int before = people(details).size();
        // second start time (18:30), first duration (30 minutos)
        reloads(details, () -> add(details, R.id.itemAdd, "103", 1, 0));
        // The alert confirming the addition must be the last one shown.
        assertEquals("Reserva adicionada com sucesso.", alertMessage());
        assertTrue(text(row(details, "Pedro Gonçalves"), R.id.itemTextViewDiff).endsWith("Hora da Reserva:\n18:30 às 19:00"));
        reloads(details, () -> add(details, R.id.itemAddGuest, "", 0, 1));
        assertTrue(text(row(details, "Convidado"), R.id.itemTextViewDiff).endsWith("Hora da Reserva:\n18:00 às 19:00"));
        // A guest is listed under member number 1000000 and has no notification icon.
        assertEquals("Socio nº1000000", text(row(details, "Convidado"), R.id.itemTextViewClientInfo));
        assertEquals(View.INVISIBLE, row(details, "Convidado").findViewById(R.id.imageViewSendNotification).getVisibility());
        // Both additions count in the reservations tab title.
        assertEquals("Reservas(" + (before + 2) + ")", tabTitle(details, 1));

        // Changes made on the details screen return RELOAD, and the block list then shows the new
        // count.
        assertEquals((int) ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD, back(details));
        Stub.await(() -> blockRow(EVENING).contains("Reservas: " + (before + 2)));
    }

    @Test
    public void anUnknownMemberIsRefusedAndANonNumericNumberSendsNothing() {
        VirtualGymGymReservationsBlockDetails details = openBlock(EVENING);
        showTab(details, 1);
        List<String> shown = people(details);
        // Member 999 passes the screen's checks, so the refusal comes from the server and is
        // awaited.
        add(details, R.id.itemAdd, "999", 0, 0);
        Stub.await(() -> "O sócio nº 999 não existe neste ginásio.".equals(alertMessage()));
        // The reset keeps the earlier refusal from counting as an alert for the empty number.
        ShadowDialog.reset();
        // An empty member number must produce no alert and no change to the rows.
        add(details, R.id.itemAdd, "", 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(alertMessage());
        assertEquals(shown, people(details));
        assertEquals((int) ConstantsNew.OPEN_BLOCK_DETAILS_NO_RELOAD, back(details));

        // a block that ends where it starts has no start time to reserve
        Intent none = new Intent(details.getIntent()).putExtra("dataFim", details.getIntent().getStringExtra("dataInicio"));
        // The copied intent keeps every extra except "dataFim", which now equals the start.
        VirtualGymGymReservationsBlockDetails empty = Robolectric.buildActivity(VirtualGymGymReservationsBlockDetails.class, none).setup().get();
        Stub.await(() -> adapter(empty) != null);
        shadowOf(empty).clickMenuItem(R.id.itemAdd);
        assertEquals("Este bloco não tem horas de início disponíveis.", alertMessage());
    }

    @Test
    public void removesAReservationAndAPreReservation() {
        // Pilates takes no pre-reservations: its screen has only the reservation tab.
        VirtualGymGymReservationsBlockDetails pilates = openBlock(PILATES);
        // Pilates has only one tab, so index 0 is its reservations.
        assertEquals(1, ((TabHost) pilates.findViewById(R.id.tabHost2)).getTabWidget().getTabCount());
        assertEquals("Reservas(1)", tabTitle(pilates, 0));
        // Removal happens on a single click, with no confirmation alert, and the screen reloads.
        reloads(pilates, () -> row(pilates, "Rui Martins").findViewById(R.id.buttonRemove).performClick());
        assertEquals("Reservas(0)", tabTitle(pilates, 0));
        assertEquals(0, people(pilates).size());
        assertNull(alertMessage());
        assertEquals((int) ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD, back(pilates));
        // Removing from the details screen returns RELOAD, and the Pilates row in the block list
        // shows zero reservations.
        Stub.await(() -> blockRow(PILATES).endsWith("Reservas: 0   Pré-Reservas: 0"));

        VirtualGymGymReservationsBlockDetails evening = openBlock(EVENING);
        // The evening block's first tab holds its one pre-reservation, made by Ana Ribeiro.
        assertEquals("Pré-Reservas(1)", tabTitle(evening, 0));
        reloads(evening, () -> row(evening, "Ana Ribeiro").findViewById(R.id.buttonRemove).performClick());
        assertEquals("Pré-Reservas(0)", tabTitle(evening, 0));
        assertEquals(0, people(evening).size());
    }

    @Test
    public void confirmsPresence() {
        VirtualGymGymReservationsBlockDetails details = openBlock(MORNING);
        showTab(details, 1);
        CheckBox check = row(details, "João Silva").findViewById(R.id.checkBoxGroupClasses);
        assertFalse(check.isChecked());
        // The label changes as soon as the box is clicked. No toast after idling means the server
        // accepted it.
        check.performClick();
        assertEquals("Presente", check.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A fresh screen must load the confirmation from the server; clicking again restores the
        // unconfirmed label.
        VirtualGymGymReservationsBlockDetails again = openBlock(MORNING);
        showTab(again, 1);
        CheckBox shown = row(again, "João Silva").findViewById(R.id.checkBoxGroupClasses);
        assertTrue(shown.isChecked());
        assertEquals("Presente", shown.getText().toString());
        shown.performClick();
        assertEquals("Confirmar Presença", shown.getText().toString());
    }

    @Test
    public void aRefusedConfirmationIsUndone() {
        VirtualGymGymReservationsBlockDetails details = openBlock(EVENING);
        showTab(details, 1);
        // Start index 2 in the evening block gives a reservation for member 105, Rui Martins. A
        // second screen then removes it, so the first still lists a reservation that no longer
        // exists.
        reloads(details, () -> add(details, R.id.itemAdd, "105", 2, 0));
        VirtualGymGymReservationsBlockDetails other = openBlock(EVENING);
        showTab(other, 1);
        reloads(other, () -> row(other, "Rui Martins").findViewById(R.id.buttonRemove).performClick());

        CheckBox check = row(details, "Rui Martins").findViewById(R.id.checkBoxGroupClasses);
        // The server refuses this confirmation with a toast. The rebuilt row must show the box
        // unchecked again.
        check.performClick();
        Stub.await(() -> "A reserva já não existe.".equals(ShadowToast.getTextOfLatestToast()));
        CheckBox shown = row(details, "Rui Martins").findViewById(R.id.checkBoxGroupClasses);
        assertFalse(shown.isChecked());
        assertEquals("Confirmar Presença", shown.getText().toString());
    }

    @Test
    public void blocksAndUnblocksAMemberFromPreReservations() {
        VirtualGymGymReservationsBlockDetails details = openBlock(MORNING);
        View maria = row(details, "Maria Conceição");
        assertEquals(View.GONE, maria.findViewById(R.id.buttonUnBlock).getVisibility());
        // The block button opens a list of durations. The first item, one week, blocks the member
        // until seven days from today.
        maria.findViewById(R.id.buttonBlock).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uma semana", menu.getListView().getAdapter().getItem(0));
        reloads(details, () -> shadowOf(menu).clickOnItem(0));

        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, 7);
        View blocked = row(details, "Maria Conceição");
        assertEquals("Bloqueado até\n" + new SimpleDateFormat("dd-MM-yyyy").format(until.getTime()), text(blocked, R.id.textBlock));
        assertEquals(View.GONE, blocked.findViewById(R.id.buttonBlock).getVisibility());
        // This screen is opened while the member is still blocked, so it keeps showing the block
        // after the other screen lifts it.
        VirtualGymGymReservationsBlockDetails other = openBlock(MORNING);
        reloads(details, () -> blocked.findViewById(R.id.buttonUnBlock).performClick());
        View unblocked = row(details, "Maria Conceição");
        assertEquals(View.GONE, unblocked.findViewById(R.id.textBlock).getVisibility());
        assertEquals(View.VISIBLE, unblocked.findViewById(R.id.buttonBlock).getVisibility());

        // The other screen still shows the block: its unblock is refused, and the screen stays usable.
        row(other, "Maria Conceição").findViewById(R.id.buttonUnBlock).performClick();
        // The refused unblock must be reported, and no progress dialog may be left showing over
        // the screen.
        Stub.await(() -> "O sócio não está bloqueado.".equals(alertMessage()));
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void theContactMenuOffersTheMembersWaysAndWritesAnEmail() {
        VirtualGymGymReservationsBlockDetails details = openBlock(MORNING);
        showTab(details, 1);
        // The contact menu lists a notification, then sending and copying the member's email, then
        // calling and copying the phone number.
        row(details, "João Silva").findViewById(R.id.imageViewSendNotification).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) options.add(menu.getListView().getAdapter().getItem(i));
        assertEquals("[Notificação, Enviar Email - joao.silva@mail.example, Copiar Email - joao.silva@mail.example, "
                + "Efetuar Chamada - 912345601, Copiar Numero - 912345601]", options.toString());
        // Item 1 starts a chooser. The SENDTO intent it wraps addresses the member's email through
        // a mailto URI.
        shadowOf(menu).clickOnItem(1);
        Intent chooser = shadowOf(details).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("joao.silva@mail.example", email.getData().getSchemeSpecificPart());
    }
}
