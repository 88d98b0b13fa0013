/*
 * Robolectric tests that log in through the stub server, open the calendar from the main menu and
 * drive its child screens as a user would: the event form, the task editor and the web page that
 * closes a task. Each child screen is built from the intent the calendar started, and returnResult
 * feeds its result back to the calendar. The day list is read through the items' toString. A
 * reload is detected by the list getting a new adapter. New alerts are found by comparing against
 * the alert that was last before the action, because shown dialogs stay in Robolectric's list.
 * Each test works on its own day offset.
 */
package com.syrevan.LifeStyle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevan.LifeStyle.library.ConstantsNew;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar: a day's entries, blocks and tasks; adding and editing them; closing a task through its page. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    /**
     * The calendar under test, built in openCalendar from the intent that the main menu started.
     */
    VirtualGymCalendarActivity calendar;
    ListView list;
    /** The closing page the calendar started last. */
    ShadowActivity.IntentForResult started;

    /** Logs in, opens the calendar from the main menu and waits for today's rows. */
    @Before
    public void openCalendar() {
        // Stub.login returns the main screen already logged in as this user.
        MainActivity main = Stub.login("ana", "ana123");
        shadowOf(main).clickMenuItem(R.id.menuCalendar);
        // The calendar is built from this intent, so it gets the same extras the menu passes.
        Intent started = shadowOf(main).getNextStartedActivity();
        calendar = Robolectric.buildActivity(VirtualGymCalendarActivity.class, started).setup().get();
        list = (ListView) calendar.findViewById(R.id.listViewCalendar);
        // A non-null adapter means today's rows have loaded once.
        Stub.await(() -> list.getAdapter() != null);
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Each row is compared as its adapter item's toString, which holds the time, the type, the
        // title and the people.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    /** Runs the action, then waits for the day's rows to be loaded again. */
    List<String> reloadAfter(Runnable action) {
        ListAdapter before = list.getAdapter();
        action.run();
        // Compared by identity: a reload installs a new adapter, so a reload that reused the old
        // one would make this wait time out.
        Stub.await(() -> list.getAdapter() != before);
        return rows();
    }

    /**
     * Clicks one day at a time and waits for each reload, so clicks never overlap a load; a
     * negative count uses the previous-day button, e.g. -1 gives one click back.
     */
    List<String> moveDays(int days) {
        for (int i = 0; i < Math.abs(days); i++)
            reloadAfter(() -> calendar.findViewById(days > 0 ? R.id.buttonNextDay : R.id.buttonPreviousDay).performClick());
        return rows();
    }

    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        // Formats the day as yyyy-MM-dd, the form the intents' date extras start with.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Taps a row and returns what the calendar started for it. */
    ShadowActivity.IntentForResult tap(int row) {
        // No view and id 0 are passed; the calendar's item listener works from the position alone.
        list.performItemClick(null, row, 0);
        return shadowOf(calendar).getNextStartedActivityForResult();
    }

    /** The alert (not a progress dialog) shown last. */
    static AlertDialog lastAlert() {
        // Searched from the newest dialog; ProgressDialog is a subclass of AlertDialog, so it has
        // to be excluded explicitly.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) return (AlertDialog) shown.get(i);
        return null;
    }

    /** Waits for an alert shown after the given one. */
    static AlertDialog awaitAlert(Dialog after) {
        // With after null, any alert counts, which is how the first validation message is awaited.
        Stub.await(() -> lastAlert() != null && lastAlert() != after);
        return lastAlert();
    }

    /** Clicks a dialog's button and runs what it posts. */
    static void click(Dialog d, int button) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((android.support.v7.app.AlertDialog) d).getButton(button)).performClick();
        // Idles the main looper so handlers posted by the button click run before the test goes
        // on.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String message(Dialog after) {
        // Waits for the next alert and returns its message text.
        return shadowOf(awaitAlert(after)).getMessage().toString();
    }

    /**
     * The button opens a list dialog; clickOnItem picks the item at the given position.
     */
    static void pickItem(View button, int item) {
        button.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void pickTime(View imageView, int hour, int minute) {
        imageView.performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets the picker, then the positive button delivers that time to the form's
        // listener.
        d.updateTime(hour, minute);
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the screen to finish and hands its result to the calendar. */
    List<String> returnResult(Activity screen, ShadowActivity.IntentForResult started) {
        // The form or page finishes itself after saving; receiveResult then delivers its result
        // code and intent as the calendar's activity result.
        Stub.await(screen::isFinishing);
        return reloadAfter(() -> shadowOf(calendar).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent()));
    }

    @Test
    public void theDayListsEntriesBlocksAndTasksByTimeAndTheButtonsChangeTheDay() {
        // Today's rows are ordered by time, with the all-day task first.
        assertEquals(Arrays.asList(
                "Todo o dia  Tarefa: Contacto Telefónico · Sócio 102 · Ana",
                "09:00-10:00  Personal Training: PT com João · Bruno",
                "10:00  Tarefa: Avaliação Física · Sócio 101 · Bruno",
                "13:00-14:00  Bloquear Agenda: Almoço",
                "18:00-20:00  Sala de Exercício: Turno da tarde · Carla"), rows());
        // The next day holds only the meeting row.
        assertEquals(Arrays.asList("08:00-09:00  Reunião: Reunião de equipa · Ana"), moveDays(1));
        // The day label ends with tomorrow's date as dd-MM-yyyy.
        assertTrue(text(calendar, R.id.textViewDay).endsWith(new SimpleDateFormat("dd-MM-yyyy").format(java.sql.Date.valueOf(day(1)))));
        // the filters the editors read
        assertEquals(3, VirtualGymCalendarActivity.filtrosDispKeys.size());
        // Four employee filters, matching the four employees that the event form receives as
        // arrayFunc.
        assertEquals(4, VirtualGymCalendarActivity.filtrosFuncKeys.size());
        assertEquals(Arrays.asList("Avaliação Física", "Contacto Telefónico", "Renovação de Plano", "Aula Experimental"), VirtualGymTaskEditorActivity.todosTiposTarefasDescs);
    }

    @Test
    public void anEntryIsAddedOnlyWithDatesInOrderATypeAndAnEmployee() throws Exception {
        moveDays(3);
        shadowOf(calendar).clickMenuItem(R.id.itemAddEvent);
        ShadowActivity.IntentForResult started = shadowOf(calendar).getNextStartedActivityForResult();
        // Adding an event uses ADD_EVENT_REQUEST_CODE, and the date extra starts with the shown
        // day followed by a space.
        assertEquals(ConstantsNew.ADD_EVENT_REQUEST_CODE, started.requestCode);
        assertTrue(started.intent.getStringExtra("date").startsWith(day(3) + " "));
        assertEquals(4, new JSONArray(started.intent.getStringExtra("arrayFunc")).length());
        VirtualGymCreateEventActivity form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, started.intent).setup().get();
        // The form shows the day rebuilt from the extra's parts: the day from substring(8), the
        // month from (5, 7) and the year from (0, 4).
        assertEquals(day(3).substring(8) + "-" + day(3).substring(5, 7) + "-" + day(3).substring(0, 4), text(form, R.id.textViewData));
        // started without extras, the form only closes
        assertTrue(Robolectric.buildActivity(VirtualGymCreateEventActivity.class).setup().get().isFinishing());

        // Validation messages come in a fixed order: dates, then their order, then the schedule
        // type, then the employee.
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals("Todas as datas são obrigatórias!", message(null));
        pickTime(form.findViewById(R.id.imageViewAddHour1), 10, 0);
        // An end of 9:30 before a start of 10:00 triggers the order check.
        pickTime(form.findViewById(R.id.imageViewAddHour2), 9, 30);
        // Kept so the next message must come from a newly shown alert and not an earlier one.
        Dialog last = lastAlert();
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals("O inicio do evento tem de ser antes do fim do evento!", message(last));
        pickTime(form.findViewById(R.id.imageViewAddHour2), 11, 0);
        last = lastAlert();
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals("Escolha um tipo de disponibilidade", message(last));
        // Item 1 is the Personal Training schedule type, as the saved row shows.
        pickItem(form.findViewById(R.id.buttonChooseDisp), 1);
        last = lastAlert();
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals("Escolha um funcionário", message(last));
        // Item 2 is the third employee, Carla.
        pickItem(form.findViewById(R.id.buttonChooseFunc), 2);
        ((EditText) form.findViewById(R.id.editTextTitle)).setText("PT com Rui");
        last = lastAlert();
        form.findViewById(R.id.buttonSave).performClick();

        // The saved row comes back first; the confirmation alert follows the last alert from
        // before saving.
        assertEquals(Arrays.asList("10:00-11:00  Personal Training: PT com Rui · Carla"), returnResult(form, started));
        assertEquals("O evento foi guardado.", message(last));
    }

    @Test
    public void anEntryIsEditedFromItsRow() {
        moveDays(2);
        // Tapping an event row opens the form with EDIT_EVENT_REQUEST_CODE and the entry's values
        // as extras.
        ShadowActivity.IntentForResult started = tap(0);
        assertEquals(ConstantsNew.EDIT_EVENT_REQUEST_CODE, started.requestCode);
        VirtualGymCreateEventActivity form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, started.intent).setup().get();
        assertEquals("PT com Maria", text(form, R.id.editTextTitle));
        assertEquals("11:00", text(form, R.id.textViewHora1));
        // a Personal Training entry (editInt 2) may change its employee
        assertEquals("Bruno", text(form, R.id.buttonChooseFunc));
        // The schedule type cannot be changed while editing, so its row is hidden.
        assertEquals(View.GONE, form.findViewById(R.id.linearLayoutDisp).getVisibility());
        ((EditText) form.findViewById(R.id.editTextTitle)).setText("PT com Maria e Rita");
        pickTime(form.findViewById(R.id.imageViewAddHour2), 12, 30);
        pickItem(form.findViewById(R.id.buttonChooseFunc), 2);
        form.findViewById(R.id.buttonSave).performClick();
        // The changed end time, title and employee all appear in the reloaded row.
        assertEquals(Arrays.asList("11:00-12:30  Personal Training: PT com Maria e Rita · Carla"), returnResult(form, started));
    }

    /** Ticks the given rows of each tab of the block dialog (Funcionários, Tarefas, Disponibilidade) and confirms. */
    static void configBlock(VirtualGymCreateEventActivity form, int[][] rowsOfTabs, boolean[][] checkedBefore) {
        // Opens the block dialog: a grid of tabs over one list of check rows.
        form.findViewById(R.id.buttonConfigBlock).performClick();
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        GridView tabs = (GridView) d.findViewById(R.id.gridViewBlock);
        ListView rows = (ListView) d.findViewById(R.id.listViewBlock);
        for (int tab = 0; tab < rowsOfTabs.length; tab++) {
            // The tab cell is created fresh by getView and clicked, which works only because the
            // adapter attaches its click handler there.
            tabs.getAdapter().getView(tab, null, tabs).performClick();
            for (int i = 0; i < checkedBefore[tab].length; i++)
                assertEquals(checkedBefore[tab][i], ((CheckBox) rows.getAdapter().getView(i, null, rows).findViewById(R.id.checkBoxSelect)).isChecked());
            // Clicking a row toggles its tick.
            for (int row : rowsOfTabs[tab]) rows.getAdapter().getView(row, null, rows).performClick();
        }
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aBlockIsAddedWithChosenEmployeesTaskTypesAndScheduleTypesAndEdited() {
        moveDays(4);
        shadowOf(calendar).clickMenuItem(R.id.itemAddEvent);
        ShadowActivity.IntentForResult started = shadowOf(calendar).getNextStartedActivityForResult();
        VirtualGymCreateEventActivity form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, started.intent).setup().get();
        // Item 3 is "Bloquear Agenda", the only type that shows the block configuration button.
        pickItem(form.findViewById(R.id.buttonChooseDisp), 3);
        assertEquals("Bloquear Agenda", text(form, R.id.buttonChooseDisp));
        assertEquals(View.VISIBLE, form.findViewById(R.id.buttonConfigBlock).getVisibility());
        // employees Ana, Bruno, Carla, Diana; blockable task types; schedule types but "Bloquear Agenda"
        configBlock(form, new int[][]{{1, 3}, {1}, {2}}, new boolean[][]{{false, false, false, false}, {false, false}, {false, false, false}});
        pickTime(form.findViewById(R.id.imageViewAddHour1), 7, 0);
        pickTime(form.findViewById(R.id.imageViewAddHour2), 8, 0);
        ((EditText) form.findViewById(R.id.editTextTitle)).setText("Formação");
        form.findViewById(R.id.buttonSave).performClick();
        // A block row shows only its type and title, with no employee.
        assertEquals(Arrays.asList("07:00-08:00  Bloquear Agenda: Formação"), returnResult(form, started));

        started = tap(0);
        assertTrue(started.intent.getBooleanExtra("block", false));
        // Employee rows 1 and 3 (zero-based) come back as ids "2;4", one above each index.
        assertEquals("2;4", started.intent.getStringExtra("employees"));
        assertEquals("2", started.intent.getStringExtra("taskTypes"));
        assertEquals("4", started.intent.getStringExtra("scheduleTypes"));
        form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, started.intent).setup().get();
        // The reopened form shows rows 1 and 3 ticked; ticking row 0 as well gives "1;2;4".
        configBlock(form, new int[][]{{0}}, new boolean[][]{{false, true, false, true}});
        pickTime(form.findViewById(R.id.imageViewAddHour2), 8, 30);
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals(Arrays.asList("07:00-08:30  Bloquear Agenda: Formação"), returnResult(form, started));
        started = tap(0);
        assertEquals("1;2;4", started.intent.getStringExtra("employees"));
        assertEquals("2", started.intent.getStringExtra("taskTypes"));

        // every employee blocked: going on to the partly blocked task types keeps their blocks
        form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, started.intent).setup().get();
        // Ticking row 2 completes all four employees.
        configBlock(form, new int[][]{{2}}, new boolean[][]{{true, true, false, true}});
        // Empty row lists only check the ticks: all four employees, and task-type row 1 still
        // ticked after the dialog is reopened.
        configBlock(form, new int[][]{{}, {}}, new boolean[][]{{true, true, true, true}, {false, true}});
        form.findViewById(R.id.buttonSave).performClick();
        returnResult(form, started);
        started = tap(0);
        assertEquals("1;2;3;4", started.intent.getStringExtra("employees"));
        // The task types kept from the first save survive both reopenings.
        assertEquals("2", started.intent.getStringExtra("taskTypes"));
    }

    @Test
    public void aTaskIsAddedAndEdited() throws Exception {
        moveDays(5);
        shadowOf(calendar).clickMenuItem(R.id.itemAddTask);
        ShadowActivity.IntentForResult started = shadowOf(calendar).getNextStartedActivityForResult();
        // Adding a task uses ADD_TASK_REQUEST_CODE.
        assertEquals(ConstantsNew.ADD_TASK_REQUEST_CODE, started.requestCode);
        VirtualGymTaskEditorActivity form = Robolectric.buildActivity(VirtualGymTaskEditorActivity.class, started.intent).setup().get();
        // the other gym chosen while the first gym's employees load lists its own employees only
        pickItem(form.findViewById(R.id.buttonChooseGinasio), 1);
        // Gives the first gym's pending employee reply time to arrive, so a late answer would show
        // in the count below.
        Thread.sleep(300);
        Stub.await(() -> text(form, R.id.buttonChooseResponsavel).equals("Ana - 1"));
        form.findViewById(R.id.buttonChooseResponsavel).performClick();
        // The other gym lists a single employee.
        assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        pickItem(form.findViewById(R.id.buttonChooseGinasio), 0);
        Stub.await(() -> text(form, R.id.buttonChooseResponsavel).equals("Ana - 1"));
        // only the types an employee may create
        form.findViewById(R.id.buttonChooseTiposTarefas).performClick();
        // Three task types are offered to an employee to create.
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Choosing a type shows the duration chooser.
        assertEquals(View.VISIBLE, form.findViewById(R.id.linearLayoutDuration).getVisibility());
        pickTime(form.findViewById(R.id.imageViewAddHour), 15, 0);
        Dialog last = lastAlert();
        form.findViewById(R.id.buttonSave).performClick();
        assertEquals("Preencha todos os campos.", message(last));
        // a duration of one type is not kept for another
        pickItem(form.findViewById(R.id.buttonChooseDuration), 1);
        pickItem(form.findViewById(R.id.buttonChooseTiposTarefas), 2);
        // Changing the type resets the duration to its placeholder.
        assertEquals("Duração", text(form, R.id.buttonChooseDuration));
        pickItem(form.findViewById(R.id.buttonChooseTiposTarefas), 0);
        // Duration item 1 is 45 minutes, as the edit screen shows later.
        pickItem(form.findViewById(R.id.buttonChooseDuration), 1);
        // Responsible item 1 is Bruno.
        pickItem(form.findViewById(R.id.buttonChooseResponsavel), 1);
        ((EditText) form.findViewById(R.id.editTextNumSocio)).setText("103");
        last = lastAlert();
        form.findViewById(R.id.buttonSave).performClick();
        AlertDialog done = awaitAlert(last);
        assertEquals("Tarefa criada com sucesso.", shadowOf(done).getMessage().toString());
        click(done, DialogInterface.BUTTON_POSITIVE);
        // A task row shows only its start time, the member number and the responsible employee.
        assertEquals(Arrays.asList("15:00  Tarefa: Avaliação Física · Sócio 103 · Bruno"), returnResult(form, started));

        // A task row opens a list of actions: item 0 edits the task and item 1 closes it.
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        started = shadowOf(calendar).getNextStartedActivityForResult();
        assertEquals(ConstantsNew.EDIT_TASK_REQUEST_CODE, started.requestCode);
        // The end is the start plus the duration: 15:00 plus 45 minutes gives 15:45:00.
        assertEquals(day(5) + " 15:45:00", started.intent.getStringExtra("dataFimTarefa"));
        VirtualGymTaskEditorActivity edit = Robolectric.buildActivity(VirtualGymTaskEditorActivity.class, started.intent).setup().get();
        Stub.await(() -> text(edit, R.id.buttonChooseResponsavel).equals("Bruno - 2"));
        assertEquals("45 minutos", text(edit, R.id.buttonChooseDuration));
        assertEquals("Sócio número: 103", text(edit, R.id.editTextNumSocio));
        // Duration item 2 moves the end to 16:00, so it is 60 minutes.
        pickItem(edit.findViewById(R.id.buttonChooseDuration), 2);
        pickItem(edit.findViewById(R.id.buttonChooseResponsavel), 2);
        last = lastAlert();
        edit.findViewById(R.id.buttonSave).performClick();
        done = awaitAlert(last);
        assertEquals("Atualizada", shadowOf(done).getMessage().toString());
        click(done, DialogInterface.BUTTON_POSITIVE);
        // The edited row shows the new responsible employee, Carla.
        assertEquals(Arrays.asList("15:00  Tarefa: Avaliação Física · Sócio 103 · Carla"), returnResult(edit, started));
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(day(5) + " 16:00:00", shadowOf(calendar).getNextStartedActivityForResult().intent.getStringExtra("dataFimTarefa"));
    }

    /** Opens the closing page of the row's task, as the WebView would show it, and answers its console message. */
    VirtualGymWebCloseTask closeTask(int row) throws Exception {
        // Item 1 of the row's action list opens the closing page with WEB_CLOSE_TASK.
        list.performItemClick(null, row, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        started = shadowOf(calendar).getNextStartedActivityForResult();
        assertEquals(ConstantsNew.WEB_CLOSE_TASK, started.requestCode);
        VirtualGymWebCloseTask page = Robolectric.buildActivity(VirtualGymWebCloseTask.class, started.intent).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        // The shadow WebView records the URL it was asked to load; the test fetches that page
        // itself.
        Stub.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        String html;
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            // The \A delimiter makes Scanner return the whole stream as one token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // Captures the text inside the first console.log("...") of the page, which is the message
        // its script would log.
        Matcher log = Pattern.compile("console\\.log\\(\"(.*)\"\\)").matcher(html);
        assertTrue(log.find());
        Dialog last = lastAlert();
        // a plain log of the page is no message to the user
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage("A carregar", "", 1, ConsoleMessage.MessageLevel.LOG));
        // The same alert is still last, so no new one appeared.
        assertTrue(lastAlert() == last);
        // Replays the captured text as the page's console message; the screen reacts with an alert
        // that must be confirmed.
        shadowOf(web).getWebChromeClient().onConsoleMessage(new ConsoleMessage(log.group(1), "", 1, ConsoleMessage.MessageLevel.LOG));
        click(awaitAlert(last), DialogInterface.BUTTON_POSITIVE);
        return page;
    }

    @Test
    public void aTaskIsClosedThroughItsPageAndTheCalendarReloads() throws Exception {
        // The day before today holds one open task for member 104.
        assertEquals(Arrays.asList("16:00  Tarefa: Avaliação Física · Sócio 104 · Carla"), moveDays(-1));
        VirtualGymWebCloseTask page = closeTask(0);
        assertEquals(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_UPDATE, shadowOf(page).getResultCode());
        // After closing, the reloaded row ends with "Fechada".
        assertEquals(Arrays.asList("16:00  Tarefa: Avaliação Física · Sócio 104 · Carla · Fechada"), returnResult(page, started));

        // closing it again: the page answers -2, the screen gives 602 and the calendar keeps its list
        ListAdapter before = list.getAdapter();
        page = closeTask(0);
        // WEB_CLOSE_TASK_RESPONSE_NO_UPDATE is the code for a page that reported no change.
        assertEquals(ConstantsNew.WEB_CLOSE_TASK_RESPONSE_NO_UPDATE, shadowOf(page).getResultCode());
        shadowOf(calendar).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Waits and idles the looper so a reload, if one were triggered, has time to replace the
        // adapter before the check.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter() == before);
    }

    @Test
    public void aSaveWithAnExpiredTokenIsRenewedAndReplayed() {
        moveDays(6);
        shadowOf(calendar).clickMenuItem(R.id.itemAddEvent);
        ShadowActivity.IntentForResult started = shadowOf(calendar).getNextStartedActivityForResult();
        VirtualGymCreateEventActivity form = Robolectric.buildActivity(VirtualGymCreateEventActivity.class, started.intent).setup().get();
        pickTime(form.findViewById(R.id.imageViewAddHour1), 6, 0);
        pickTime(form.findViewById(R.id.imageViewAddHour2), 7, 0);
        // Item 0 of each chooser gives Sala de Exercício and Ana.
        pickItem(form.findViewById(R.id.buttonChooseDisp), 0);
        pickItem(form.findViewById(R.id.buttonChooseFunc), 0);
        ((EditText) form.findViewById(R.id.editTextTitle)).setText("Abertura");
        // Replaces the stored token, so the save goes out with this value instead of the one from
        // login.
        form.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).edit().putString("accessToken", "expirado").commit();
        form.findViewById(R.id.buttonSave).performClick();
        // The row appears only if the save was replayed after the token was renewed.
        assertEquals(Arrays.asList("06:00-07:00  Sala de Exercício: Abertura · Ana"), returnResult(form, started));
        // The renewal stored a new token in place of the replaced one.
        assertNotEquals("expirado", form.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", ""));
    }
}
