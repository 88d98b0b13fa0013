/*
 * Drives the group-class screens as bruno, or as ana for the gym change: the day's class map in
 * MainActivity, the reservations screen of a class, and its attendance chart. Dates and class ids
 * are computed from today, so the expected rows depend on the weekday the tests run on. The
 * details helper builds the reservations screen directly with the extras a class row sends, moved
 * by whole weeks so tests reach the same class on dates whose seeded reservations differ. Actions
 * that change data end in a new instance of the screen; helpers rebuild it from the started intent
 * and wait until its tabs exist before tests read them. Tab hosts run under the FrameworkTabHost
 * and FrameworkTabSpec shadows from RoomsTest.
 */
package com.syrevan.LifeStyle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.syrevan.LifeStyle.TrainingTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group classes: the week's class map, a class's reservations and its attendance chart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RoomsTest.FrameworkTabHost.class, RoomsTest.FrameworkTabSpec.class})
public class GroupClassesTest {

    // The main screen of the current login; a test that logs in again replaces it so menu clicks
    // go to that session's screen.
    MainActivity main;

    @Before
    public void login() {
        main = Stub.login("bruno", "bruno123");
    }

    // Formats the date fromToday days away with pattern in the default locale and time zone;
    // day(7, "dd-MM-yyyy") is one week from now.
    static String day(int fromToday, String pattern) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    /** 1 Monday … 7 Sunday. */
    static int weekday() {
        // Calendar counts Sunday as 1 and Saturday as 7; adding 5, taking modulo 7 and adding 1
        // maps Monday (2) to 1, Saturday (7) to 6 and Sunday (1) to 7.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    ListView openMap() {
        shadowOf(main).clickMenuItem(R.id.menuGroupClasses);
        // The class list only exists after the menu switches the content, and its adapter arrives
        // later, so both are waited for.
        Stub.await(() -> main.findViewById(R.id.listHistory) != null && ((ListView) main.findViewById(R.id.listHistory)).getAdapter() != null);
        return (ListView) main.findViewById(R.id.listHistory);
    }

    /** Clicks today's Pilates row (or its chart button) and opens the screen it starts. */
    <T extends android.app.Activity> T openFromMap(Class<T> screen, boolean chart) {
        ListView list = openMap();
        // Asks the adapter for a fresh view of row 0 instead of a laid-out child; it carries the
        // row's own listeners, so clicking it starts the same screen.
        View row = list.getAdapter().getView(0, null, list);
        (chart ? row.findViewById(R.id.buttonAssiduidade) : row).performClick();
        // Robolectric records the started intent without launching it, so the screen is built and
        // set up from that intent here.
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The reservations of today's Pilates class moved by weeks, opened with the extras a class row gives. */
    static VirtualGymDetailsGroupClasses_ClassesSector details(int weeks) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), VirtualGymDetailsGroupClasses_ClassesSector.class);
        // The class id is 10 plus the weekday, the same value the attendance chart URL carries
        // when the chart is opened from today's map row.
        i.putExtra("fk_idFuncionariosAtividadesGrupo", String.valueOf(10 + weekday()));
        i.putExtra("horario", "09:00 - 09:45");
        i.putExtra("duracao", "45");
        i.putExtra("local", "Estúdio 1");
        i.putExtra("lotacao", "20");
        i.putExtra("professor", "Carla Dias - Professora");
        // Whole weeks keep the same weekday and so the same class, while the date selects another
        // occurrence with its own reservations.
        i.putExtra("data", day(7 * weeks, "yyyy-MM-dd"));
        i.putExtra("dataLabel", day(7 * weeks, "dd 'de' MMMM 'de' yyyy"));
        return loaded(Robolectric.buildActivity(VirtualGymDetailsGroupClasses_ClassesSector.class, i).setup().get());
    }

    static VirtualGymDetailsGroupClasses_ClassesSector loaded(VirtualGymDetailsGroupClasses_ClassesSector d) {
        TabHost tabHost = (TabHost) d.findViewById(R.id.tabHost2);
        // Tabs are added after the data loads, so a screen with no tab yet is not ready.
        Stub.await(() -> tabHost.getTabWidget() != null && tabHost.getTabWidget().getTabCount() > 0);
        return d;
    }

    static List<String> tabs(android.app.Activity d) {
        TabHost tabHost = (TabHost) d.findViewById(R.id.tabHost2);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++)
            labels.add(((TextView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
        return labels;
    }

    static void clickTab(android.app.Activity d, int i) {
        ((TabHost) d.findViewById(R.id.tabHost2)).getTabWidget().getChildTabViewAt(i).performClick();
    }

    static ListView reserves(android.app.Activity d) {
        return (ListView) d.findViewById(R.id.listReserves);
    }

    /** The row view of the list that shows the name. */
    static View row(ListView list, String name) {
        // Lays out the list's rows first, since the list may not have laid out children since its
        // data last changed; a missing name fails with the rows that are there.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.itemTextViewNome)).getText().toString().equals(name)) return list.getChildAt(i);
        throw new AssertionError(name + " not in " + rows(list));
    }

    static AlertDialog awaitNewDialog(Dialog previous) {
        // The progress dialog shown while a request runs is an AlertDialog too, so it is skipped
        // along with the dialog that was already showing, leaving only the answer.
        Stub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Adds through the add dialog (numSocio null: a guest) and returns the answer's text and the reloaded screen. */
    static String[] add(VirtualGymDetailsGroupClasses_ClassesSector[] d, int menuItem, String numSocio) {
        Dialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d[0]).clickMenuItem(menuItem);
        // The add form is a support-library AlertDialog, not an android.app.AlertDialog, so it is
        // read through ShadowDialog and its title by the appcompat id.
        android.support.v7.app.AlertDialog form = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) form.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
        // The member-number field is shown only when a number is expected; for a guest it is gone
        // and nothing is typed.
        assertEquals(numSocio == null ? View.GONE : View.VISIBLE, form.findViewById(R.id.linearLayoutNumSocio).getVisibility());
        if (numSocio != null) ((EditText) form.findViewById(R.id.editTextNumSocio)).setText(numSocio);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The latest dialog from before the add is remembered so the answer to this add is read,
        // not an older dialog.
        AlertDialog answer = awaitNewDialog(before);
        String message = shadowOf(answer).getMessage().toString();
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the answer starts a new instance of the screen, which replaces d[0] once its
        // tabs exist.
        d[0] = loaded(Robolectric.buildActivity(VirtualGymDetailsGroupClasses_ClassesSector.class, shadowOf(d[0]).getNextStartedActivity()).setup().get());
        return new String[]{title, message};
    }

    @Test
    public void classMapShowsTodaysClassesAndTheArrowsMoveBetweenDays() {
        ListView list = openMap();
        TextView date = (TextView) main.findViewById(R.id.anoActual);
        assertEquals(View.VISIBLE, main.findViewById(R.id.BarraPrincipal).getVisibility());
        assertEquals(day(0, "dd 'de' MMMM 'de' yyyy"), date.getText().toString());
        // Each row reads as its fields joined by |; the reservation count at the end varies, so
        // only the start is checked.
        assertTrue(rows(list).get(0).startsWith("Pilates|09:00 - 09:45 (45')|Estúdio 1|Carla Dias - Professora|Reservas: "));
        // Cycling is expected exactly on odd weekdays before Sunday, that is Monday, Wednesday and
        // Friday.
        assertEquals(weekday() % 2 == 1 && weekday() < 7, rows(list).toString().contains("Cycling|18:30 - 19:20 (50')|Sala de Cycling"));
        // The class image loads asynchronously, so the test waits for a drawable on a fresh row
        // view.
        Stub.await(() -> ((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewClass)).getDrawable() != null);

        // Forward to Sunday, the week's last day: one more step is refused and greys the arrow.
        ImageView next = (ImageView) main.findViewById(R.id.nextButton);
        // Steps forward from today to Sunday: on a Wednesday (3) that is four taps, on a Sunday
        // none.
        for (int i = weekday(); i < 7; i++) next.performClick();
        assertEquals(day(7 - weekday(), "dd 'de' MMMM 'de' yyyy"), date.getText().toString());
        assertTrue(rows(list).get(0).startsWith("Pilates"));
        // One more tap leaves the date on Sunday and greys the arrow; stepping back one day
        // restores the normal arrow drawable.
        next.performClick();
        assertEquals(day(7 - weekday(), "dd 'de' MMMM 'de' yyyy"), date.getText().toString());
        assertEquals(R.drawable.bt_next_grey, shadowOf(next.getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.previousButton).performClick();
        assertEquals(day(6 - weekday(), "dd 'de' MMMM 'de' yyyy"), date.getText().toString());
        assertEquals(R.drawable.bt_next_musc, shadowOf(next.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anotherGymReloadsTheMap() {
        // This test runs as ana, and main now points to that session's screen.
        main = Stub.login("ana", "ana123");
        ListView list = openMap();
        assertTrue(rows(list).get(0).startsWith("Pilates"));
        // the map listens for a gym change once, however often it is paused and resumed
        for (int i = 0; i < 2; i++) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            // Drains the looper after each cycle so anything posted by resume has run before the
            // observers are counted.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, main.ms.countObservers());
        shadowOf(main).clickMenuItem(R.id.menuChangeGym);
        // Item 1 of the gym chooser picks the other gym; there the first class is Zumba on Tuesday
        // and Thursday, and on other days the list is hidden.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        if (weekday() == 2 || weekday() == 4) Stub.await(() -> rows(list).get(0).startsWith("Zumba|19:00 - 20:00 (60')"));
        else Stub.await(() -> list.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aClassRowOpensItsReservationsAndTheTabsFilterThem() {
        VirtualGymDetailsGroupClasses_ClassesSector d = loaded(openFromMap(VirtualGymDetailsGroupClasses_ClassesSector.class, false));
        // Opened from the map row, the screen shows that row's schedule and duration.
        assertEquals("09:00 - 09:45 | 45'", ((TextView) d.findViewById(R.id.textViewDuration)).getText().toString());
        assertEquals("[Pré-Reservas(1), Reservas(2), Lista de Espera(1), Reservas Live(1)]", tabs(d).toString());
        // Expected names per tab, joined by spaces; the Reservas tab holds two members.
        String[] expected = {"Maria Conceição", "João Silva Ana Ribeiro", "Pedro Gonçalves", "Rui Martins"};
        for (int tab = 0; tab < 4; tab++) {
            clickTab(d, tab);
            ListView list = reserves(d);
            // Each tab switch fills the list found by id with that tab's entries, which
            // populateItems lays out before they are read.
            shadowOf(list).populateItems();
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < list.getChildCount(); i++)
                names.append(i > 0 ? " " : "").append(((TextView) list.getChildAt(i).findViewById(R.id.itemTextViewNome)).getText());
            assertEquals(expected[tab], names.toString());
        }
    }

    @Test
    public void searchFindsMembersByNameAndNumber() {
        VirtualGymDetailsGroupClasses_ClassesSector d = details(0);
        clickTab(d, 1);
        shadowOf(d).clickMenuItem(R.id.action_search);
        assertEquals(View.VISIBLE, d.findViewById(R.id.relativeLayoutSearch).getVisibility());
        EditText search = (EditText) d.findViewById(R.id.inputSearch);
        // The query matches regardless of case, accents and word order: "SILVA joao" finds João
        // Silva.
        search.setText("SILVA joao");
        // Advancing the paused main clock by a second lets the filter's posted work run before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, reserves(d).getAdapter().getCount());
        row(reserves(d), "João Silva");
        search.setText("joão");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, reserves(d).getAdapter().getCount());
        // A member number matches too: 104 finds Ana Ribeiro.
        search.setText("104");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, reserves(d).getAdapter().getCount());
        row(reserves(d), "Ana Ribeiro");
        // Refresh clears the filter and the tab shows both reservations again.
        d.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(2, reserves(d).getAdapter().getCount());
    }

    @Test
    public void addAReservationAndAnUnknownMemberIsRefused() {
        // Two weeks ahead the class has no reservations yet and only two tabs are shown.
        VirtualGymDetailsGroupClasses_ClassesSector[] d = {details(2)};
        assertEquals("[Pré-Reservas(0), Reservas(0)]", tabs(d[0]).toString());
        clickTab(d[0], 1);
        // An unknown member number is answered with a refusal, and the screen still reloads.
        String[] answer = add(d, R.id.itemAdd, "999");
        assertEquals("Adicionar Reserva", answer[0]);
        assertEquals("O sócio nº 999 não existe neste clube.", answer[1]);
        // The reloaded screen is a new instance, so the Reservas tab is selected again before the
        // second add.
        clickTab(d[0], 1);
        assertEquals("A sua reserva foi adicionada com sucesso", add(d, R.id.itemAdd, "104")[1]);
        // With one reservation the tabs become Reservas, Lista de Espera and Reservas Live.
        assertEquals("[Reservas(1), Lista de Espera(0), Reservas Live(0)]", tabs(d[0]).toString());
        row(reserves(d[0]), "Ana Ribeiro");
    }

    @Test
    public void addOnTheWaitingListTabReachesTheServer() {
        VirtualGymDetailsGroupClasses_ClassesSector[] d = {details(0)};
        clickTab(d[0], 2);
        // Adding from the waiting-list tab gets the server's answer for member 201, which here is
        // a refusal.
        assertEquals("O sócio nº 201 não existe neste clube.", add(d, R.id.itemAdd, "201")[1]);
    }

    @Test
    public void addAPreReservation() {
        VirtualGymDetailsGroupClasses_ClassesSector[] d = {details(3)};
        // No tab is selected, so the first tab is active and the add makes a pre-reservation.
        String[] answer = add(d, R.id.itemAdd, "102");
        assertEquals("Adicionar Pré-Reserva", answer[0]);
        assertEquals("A pré-reserva foi adicionada com sucesso", answer[1]);
        assertEquals("Pré-Reservas(1)", tabs(d[0]).get(0));
        row(reserves(d[0]), "Maria Conceição");
    }

    @Test
    public void addAGuest() {
        VirtualGymDetailsGroupClasses_ClassesSector[] d = {details(4)};
        clickTab(d[0], 1);
        // The guest menu item adds without a member number; the guest row is named Convidado and
        // shows the member number it was given.
        assertEquals("A sua reserva foi adicionada com sucesso", add(d, R.id.itemAddGuest, null)[1]);
        assertEquals("Sócio nº 1000000", ((TextView) row(reserves(d[0]), "Convidado").findViewById(R.id.itemTextViewClientInfo)).getText().toString());
    }

    static android.widget.CheckBox presence(VirtualGymDetailsGroupClasses_ClassesSector d, String name) {
        // Switches to the Reservas tab, where each member's presence checkbox is.
        clickTab(d, 1);
        return (android.widget.CheckBox) row(reserves(d), name).findViewById(R.id.checkBoxGroupClasses);
    }

    @Test
    public void confirmPresenceIsKeptByTheServer() {
        android.widget.CheckBox box = presence(details(0), "João Silva");
        // The starting state is read, and the expected label follows it: checking gives Presente,
        // unchecking gives Confirmar Presença.
        boolean was = box.isChecked();
        box.performClick();
        assertEquals(was ? "Confirmar Presença" : "Presente", box.getText().toString());
        // Each attempt opens a new screen, so success means the server kept the change.
        Stub.await(() -> presence(details(0), "João Silva").isChecked() != was);
    }

    @Test
    public void removeEachKindOfEntry() {
        // One week ahead each of the four tabs holds one entry, removed in turn.
        VirtualGymDetailsGroupClasses_ClassesSector d = details(1);
        String[] names = {"Maria Conceição", "João Silva", "Pedro Gonçalves", "Rui Martins"};
        String[] questions = {"Deseja remover a Pré-Reserva para o sócio nº 102", "Deseja remover a Reserva para o sócio nº 101",
                "Deseja remover o sócio nº 103 da lista de espera?", "Deseja remover a Reserva para o sócio nº 105"};
        // The remove button's label depends on the tab, and so does the question it asks.
        String[] labels = {"REMOVER \nPRE-RESERVA", "REMOVER RESERVA", "REMOVER \nDA LISTA", "REMOVER"};
        for (int tab = 0; tab < 4; tab++) {
            clickTab(d, tab);
            Dialog before = ShadowAlertDialog.getLatestAlertDialog();
            Button remove = row(reserves(d), names[tab]).findViewById(R.id.buttonRemove);
            assertEquals(labels[tab], remove.getText().toString());
            remove.performClick();
            AlertDialog confirm = awaitNewDialog(before);
            assertEquals(questions[tab], shadowOf(confirm).getMessage().toString());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Waits for the tab's list to empty after the confirmation before moving to the next
            // tab.
            Stub.await(() -> reserves(d).getAdapter().getCount() == 0);
        }
        assertEquals("[Pré-reservas(0), Reservas(0), Lista de Espera(0), Reservas Live(0)]", tabs(d).toString());
        // A freshly opened screen for that class has nothing to show and says so in a toast.
        details(1);
        assertEquals("Aula sem qualquer tipo de reserva efectuada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockAMemberFromPreReservations() {
        VirtualGymDetailsGroupClasses_ClassesSector d = details(0);
        clickTab(d, 2);
        View row = row(reserves(d), "Pedro Gonçalves");
        // Blocking from the waiting list offers choices; item 0 gives the date one week from today
        // shown below.
        row.findViewById(R.id.buttonBlock).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        TextView block = (TextView) row.findViewById(R.id.textBlock);
        Stub.await(() -> block.getVisibility() == View.VISIBLE);
        assertEquals("Bloqueado\naté " + day(7, "dd-MM-yyyy"), block.getText().toString());
        // Once blocked, the member's row in a new screen has no block button.
        d = details(0);
        clickTab(d, 2);
        assertEquals(View.GONE, row(reserves(d), "Pedro Gonçalves").findViewById(R.id.buttonBlock).getVisibility());
    }

    @Test
    public void theContactMenuOpensTheComposeScreen() {
        VirtualGymDetailsGroupClasses_ClassesSector d = details(0);
        clickTab(d, 1);
        // The contact icon opens a menu whose first item is Notificação; choosing it starts the
        // compose screen.
        row(reserves(d), "Ana Ribeiro").findViewById(R.id.imageViewSendNotification).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Notificação", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        Intent compose = shadowOf(d).getNextStartedActivity();
        assertEquals(VirtualGymNotificationSendNew.class.getName(), compose.getComponent().getClassName());
    }

    @Test
    public void attendanceChartForAChosenRange() {
        VirtualGymChartsEvolutionGroupClassesActivity c = openFromMap(VirtualGymChartsEvolutionGroupClassesActivity.class, true);
        WebView chart = (WebView) c.findViewById(R.id.chartview);
        // The chart is a web page, so the test waits until the screen has loaded a URL.
        Stub.await(() -> shadowOf(chart).getLastLoadedUrl() != null);
        String oldest = day(-35, "dd-MM-yyyy");
        assertEquals("Data Final: " + day(0, "dd-MM-yyyy"), ((TextView) c.findViewById(R.id.bt_dataFim)).getText().toString());
        String token = c.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "");
        // The page is requested with the access token stored in shared preferences, sent as a
        // bearer Authorization header.
        assertEquals("Bearer " + token, shadowOf(chart).getLastAdditionalHttpHeaders().get("Authorization"));

        // An end before the start is refused and loads nothing.
        String loaded = shadowOf(chart).getLastLoadedUrl();
        c.findViewById(R.id.bt_dataFim).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("A data de inicio tem que ser anterior à data de fim", ShadowToast.getTextOfLatestToast());
        // Idling the looper gives any load a chance to run before the URL is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(loaded, shadowOf(chart).getLastLoadedUrl());

        // Item 4 of the start picker is accepted and a new URL is loaded.
        c.findViewById(R.id.bt_dataInicio).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        Stub.await(() -> !loaded.equals(shadowOf(chart).getLastLoadedUrl()));
        // The loaded URL carries the class id 10 + weekday() and the date 35 days back as both
        // start and end.
        assertEquals("https://www.gym-charts.example/app/charts/groupClasses/historyAssiduityMobile.php?fk_idFuncionariosAtividadesGrupo="
                + (10 + weekday()) + "&data_inicio=" + oldest + "&data_fim=" + oldest, shadowOf(chart).getLastLoadedUrl());
    }

    @Test
    public void aDeviceClockFarFromTheServersShowsTheSyncError() {
        TimeZone zone = TimeZone.getDefault();
        try {
            // Moves the default zone eight hours away from the current offset, positive offsets to
            // GMT-08:00 and others to GMT+08:00, so local time shifts by at least eight hours.
            TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() > 0 ? "GMT-08:00" : "GMT+08:00"));
            shadowOf(main).clickMenuItem(R.id.menuGroupClasses);
            // Passing null accepts the first non-progress dialog that appears.
            AlertDialog error = awaitNewDialog(null);
            assertEquals("Falha de sincronização", shadowOf(error).getTitle().toString());
            // On this error the map's date bar stays hidden.
            assertEquals(View.GONE, main.findViewById(R.id.BarraPrincipal).getVisibility());
        } finally {
            // Restores the zone even when an assertion fails, so later tests run with the usual
            // default.
            TimeZone.setDefault(zone);
        }
    }
}
