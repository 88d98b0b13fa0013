/*
 * End-to-end Robolectric tests of the employees' messaging: the conversation list and its filters,
 * the details screen, replies, deleting and archiving (by swipe, long press or the details
 * buttons), sending new messages to chosen employees or clients, push handling, the contact menu's
 * call action and token renewal. UI actions go through the real activities. Server state is
 * checked separately by conversationsOf, which logs in again as a given employee through
 * RestClient and reads that employee's conversation rows. Helpers advance the main looper by hand
 * with idle and idleFor, so gestures, layouts and dialogs settle before each assertion, and
 * asynchronous replies are waited for with Stub.await.
 */
package com.syrevan.LifeStyle;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.RequestParams;
import com.syrevan.LifeStyle.fcm.FcmMessageService;
import com.syrevan.LifeStyle.library.Constants;
import com.syrevan.LifeStyle.library.CustomListViewNotificationsAdapter;
import com.syrevan.LifeStyle.library.CustomListViewNotificationsDetailsAdapter;
import com.syrevan.LifeStyle.library.NotificationsUtilites;
import com.syrevan.LifeStyle.library.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** The conversations the server now holds for an employee, read with that employee's own login. */
    static JSONArray conversationsOf(String user, String password) throws Exception {
        // Headers and token are cleared so the login goes out without the app's current session.
        // The token this login returns then authorizes the list request, and it stays in
        // RestClient.currentToken after the method returns.
        RestClient.client.removeAllHeaders();
        RestClient.currentToken = "";
        RequestParams login = new RequestParams();
        login.put("username", user);
        login.put("password", password);
        JSONObject logged = RestClientTest.call(true, Constants.LOGIN_URL, login);
        RestClient.currentToken = logged.getString("accessToken");
        RequestParams params = new RequestParams();
        params.put("numFuncionario", logged.getString("numFuncionario"));
        return RestClientTest.call(false, Constants.URL_GET_ALL_NOTIFICATIONS, params).getJSONArray("getAllNotificationsOfEmployee");
    }

    /**
     * Scans the rows in order and returns the first one whose "assunto" equals the subject, or
     * null when none matches. The tests use that null to prove a conversation is gone for an
     * employee.
     */
    static JSONObject withSubject(JSONArray rows, String assunto) throws Exception {
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getString("assunto").equals(assunto)) return rows.getJSONObject(i);
        return null;
    }

    /** Opens the conversation list from the main menu and waits for it to load. */
    static RecyclerView openList(MainActivity main) {
        // The list view exists only once its fragment is shown, so the wait checks both that the
        // view is found and that its adapter has been set.
        shadowOf(main).clickMenuItem(R.id.menuNotifications);
        Stub.await(() -> main.findViewById(R.id.listNotifications) != null
                && ((RecyclerView) main.findViewById(R.id.listNotifications)).getAdapter() != null);
        return main.findViewById(R.id.listNotifications);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The subjects the list shows, scrolling through it. */
    static List<String> subjects(RecyclerView rv) {
        // A RecyclerView holds views only for rows near the visible area, so each position is
        // scrolled into view through rowAt before its subject is read.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rowAt(rv, i);
            // A missing holder at a position the adapter's count still reports means the data
            // changed during the loop. The whole read then restarts on the new data.
            if (row == null) return subjects(rv); // a reload landed while the list was read: read the new one
            out.add(text(row, R.id.itemTextViewAssunto));
        }
        return out;
    }

    static View rowAt(RecyclerView rv, int i) {
        // Scrolling and then idling runs the layout pass that binds the row. If no holder exists
        // yet, up to five 20 ms frames (100 ms of looper time) are advanced. The method returns
        // null if the row never appears.
        rv.scrollToPosition(i);
        shadowOf(Looper.getMainLooper()).idle();
        // a reload that has just landed lays the rows out at the next frame
        for (int frame = 0; frame < 5 && rv.findViewHolderForAdapterPosition(i) == null; frame++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    /**
     * Returns the first row showing the subject, or null when none does. Each position is scrolled
     * into view through rowAt before it is read.
     */
    static View row(RecyclerView rv, String assunto) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            if (text(rowAt(rv, i), R.id.itemTextViewAssunto).equals(assunto)) return rowAt(rv, i);
        return null;
    }

    /** Clicks a conversation and opens the details screen with the intent the list started. */
    static VirtualGymNotificationDetails openDetails(MainActivity main, RecyclerView rv, String assunto) {
        // The list starts the details screen for a result, so its intent is taken from the pending
        // started-for-result entry and used to build the activity by hand. The extra idle after
        // the adapter appears lays out the message rows, so getChildAt finds them.
        row(rv, assunto).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        VirtualGymNotificationDetails details = Robolectric.buildActivity(VirtualGymNotificationDetails.class, intent).setup().get();
        ListView messages = details.findViewById(R.id.listViewNotificationDetails);
        Stub.await(() -> messages.getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    /** Swipes a row to the left as a finger would, then taps at x (from the list's right edge). */
    static void swipeAndTap(RecyclerView rv, View row, float fromRight) {
        // The gesture starts 5 px inside the right edge at the row's vertical centre. Twelve moves
        // of 25 px, 10 ms apart, reach 300 px to the left at 120 ms, and the finger lifts there at
        // 130 ms. A second of looper time lets the row settle before the tap, which lands
        // fromRight px from the right edge: the tests use 75 for the delete action and 225 for the
        // archive action.
        float y = row.getTop() + row.getHeight() / 2f, x = rv.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 12; i++)
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - 25 * i, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_UP, x - 300, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rv.getWidth() - fromRight, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rv.getWidth() - fromRight, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the filter dialog from the menu, clicks one checkbox, and confirms with the positive
     * button. Clicking flips that checkbox, so successive calls add up rather than replace one
     * another.
     */
    static void filter(MainActivity main, int checkbox) {
        shadowOf(main).clickMenuItem(R.id.notifications_filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(checkbox).performClick();
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A conversation row as the server gives one: an employee's message to member 101. */
    static VirtualGymListNotificationsActivity.Notification toMember(MainActivity main, String from, String nickname) {
        // Notification is an inner class, so it needs the list fragment that the container holds
        // as its enclosing instance. Every argument is fixed except the sender's number and
        // nickname.
        return ((VirtualGymListNotificationsActivity) main.getSupportFragmentManager().findFragmentById(R.id.container)).new Notification(
                "20", "2026-12-16 10:00:00", from, nickname, "null", "null", "null", "null", "101", "João Silva", "1", "2", "Plano de treino", "1", 1);
    }

    /** The conversations in the list view of CustomListViewNotificationsAdapter, shown over the main screen. */
    static ListView listView(MainActivity main, VirtualGymListNotificationsActivity.Notification... rows) {
        // The list is laid over the main content at MATCH_PARENT (-1) in both directions. Idling
        // then measures and lays it out, so getChildAt returns real rows.
        ListView lv = new ListView(main);
        lv.setAdapter(new CustomListViewNotificationsAdapter(main, Arrays.asList(rows)));
        main.addContentView(lv, new ViewGroup.LayoutParams(-1, -1));
        shadowOf(Looper.getMainLooper()).idle();
        return lv;
    }

    /** A finger held on the row for a second, then lifted. */
    static void longPress(View row) {
        // Holding the finger down for a second of looper time passes the long-press timeout, so
        // the long click fires before the finger lifts. The point (5, 5) lies inside the row.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the positive button of the latest dialog, then idles so the work its listener posts
     * runs before the caller asserts.
     */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsConversationsAndFiltersThem() {
        MainActivity main = Stub.login("ana", "ana123");
        RecyclerView rv = openList(main);
        assertEquals("Notificações", main.getSupportActionBar().getTitle().toString());
        assertEquals("Bruno (3)", text(row(rv, "Horário de sábado"), R.id.itemTextViewTitle));
        assertEquals("João Silva", text(row(rv, "Plano de treino"), R.id.itemTextViewTitle));
        // With the default filters the conversation that the archives filter later shows on its
        // own is absent, while the one with no subject is listed.
        assertTrue(subjects(rv).contains("Sem Assunto"));
        assertFalse(subjects(rv).contains("Reunião mensal"));

        // The warnings checkbox removes the subjectless conversation but keeps the others.
        // Clicking the archives checkbox afterwards leaves exactly one conversation.
        filter(main, R.id.checkboxWarnings);
        assertFalse(subjects(rv).contains("Sem Assunto"));
        assertTrue(subjects(rv).contains("Horário de sábado"));

        filter(main, R.id.checkboxArchives);
        assertEquals("[Reunião mensal]", subjects(rv).toString());

        // another employee's message to a member, bound into a recycled row, shows that employee
        ListView lv = listView(main, toMember(main, "1", "Ana"), toMember(main, "2", "Bruno"));
        // A null convertView builds a fresh row. Passing that same row back for position 1 makes
        // the adapter rebind it, which proves the title is reset from the own-message label to the
        // other sender's nickname. Sender number "1" is the one the login stored as the employee's
        // own.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Eu", text(row, R.id.itemTextViewTitle));
        assertEquals("Bruno", text(lv.getAdapter().getView(1, row, lv), R.id.itemTextViewTitle));
    }

    /** A message as the server gives one: an employee's message to member 101. */
    static VirtualGymNotificationDetails.NotificationDetails message(VirtualGymNotificationDetails d, String from, String nickname) throws Exception {
        // The JSON keys are the ones the details class reads; fields a message lacks are given as
        // the string "null".
        return d.new NotificationDetails(new JSONObject().put("id_funcionarios_mensagens", "20").put("data_registo", "2026-12-16 10:00:00")
                .put("numFuncionarioRemetente", from).put("nicknameRemetente", nickname).put("numFuncionarioDestino", "null")
                .put("numSocioRemetente", "null").put("nomeSocioRemetente", "null").put("numSocioDestino", "101").put("mensagem", "Está pronto."));
    }

    @Test
    public void opensAConversationReadsItsMessagesAndMarksThemRead() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        VirtualGymNotificationDetails details = openDetails(main, openList(main), "Plano de treino");
        ListView messages = details.findViewById(R.id.listViewNotificationDetails);
        // The conversation holds a single message from the client, whose name is shown as the
        // title.
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("João Silva", text(messages.getChildAt(0), R.id.itemTextViewTitle));
        assertEquals("Pode rever o meu plano de treino?", text(messages.getChildAt(0), R.id.itemTextViewMensagem));
        // another employee's message to a member, bound into the row of one's own, shows that employee
        CustomListViewNotificationsDetailsAdapter adapter = new CustomListViewNotificationsDetailsAdapter(details,
                Arrays.asList(message(details, "1", "Ana"), message(details, "2", "Bruno")));
        View row = adapter.getView(0, null, messages);
        assertEquals("Eu", text(row, R.id.itemTextViewTitle));
        assertEquals("Bruno", text(adapter.getView(1, row, messages), R.id.itemTextViewTitle));

        // The result code is awaited because marking the conversation read happens asynchronously.
        // The server row must then show statusLeitura "1".
        Stub.await(() -> shadowOf(details).getResultCode() == 1001);
        assertEquals("1", withSubject(conversationsOf("ana", "ana123"), "Plano de treino").getString("statusLeitura"));
    }

    @Test
    public void deletesOneOwnMessageOnlyForItsSender() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        VirtualGymNotificationDetails details = openDetails(main, openList(main), "Toalhas no balneário");
        ListView messages = details.findViewById(R.id.listViewNotificationDetails);
        assertEquals("Eu", text(messages.getChildAt(0), R.id.itemTextViewTitle));
        // The first message is the employee's own, shown with the own-message label, and a long
        // press on it asks to delete it.
        longPress(messages.getChildAt(0));
        // the release does not also open the message
        assertEquals(View.GONE, messages.getChildAt(0).findViewById(R.id.itemTextViewMensagem).getVisibility());
        confirm();
        // Of the conversation's two messages, one remains once the delete request completes.
        Stub.await(() -> messages.getAdapter().getCount() == 1);
        assertEquals("Mensagem apagada com sucesso", ShadowToast.getTextOfLatestToast());

        // The sender's copy now counts one message, while the other participant still counts two:
        // the delete applies only on the sender's side.
        assertEquals("1", withSubject(conversationsOf("ana", "ana123"), "Toalhas no balneário").getString("countMensagens"));
        assertEquals("2", withSubject(conversationsOf("carla", "carla123"), "Toalhas no balneário").getString("countMensagens"));
    }

    @Test
    public void repliesInTheConversation() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        VirtualGymNotificationDetails details = openDetails(main, openList(main), "Férias de Natal");
        details.findViewById(R.id.buttonReply).performClick();
        // The reply button starts the send screen for a result. It is built by hand from that
        // intent and comes prefilled with the recipient and the conversation's subject.
        Intent replyIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        VirtualGymNotificationSendNew send = Robolectric.buildActivity(VirtualGymNotificationSendNew.class, replyIntent).setup().get();
        assertEquals("Enviar mensagem para: Bruno", text(send.getWindow().getDecorView(), R.id.textViewGestorCliente));
        assertEquals("Férias de Natal", text(send.getWindow().getDecorView(), R.id.editTextAssunto));
        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("Sim, estão aprovadas.");
        send.findViewById(R.id.buttonSendNotification).performClick();
        // The send screen finishes only after the server has accepted the message, so its
        // finishing is what the test waits for.
        Stub.await(send::isFinishing);

        // Results between hand-built activities are not delivered automatically, so the send
        // screen's code and intent are fed to the details screen, which must then list two
        // messages.
        shadowOf(details).receiveResult(replyIntent, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());
        ListView messages = details.findViewById(R.id.listViewNotificationDetails);
        Stub.await(() -> messages.getAdapter().getCount() == 2);
        JSONObject bruno = withSubject(conversationsOf("bruno", "bruno123"), "Férias de Natal");
        assertEquals("2", bruno.getString("countMensagens"));
        assertEquals("Ana", bruno.getString("nicknameRemetente"));
    }

    @Test
    public void deletesAConversationBySwipeAndFromItsDetails() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        RecyclerView rv = openList(main);
        swipeAndTap(rv, row(rv, "Avaria na passadeira"), 75);
        // Tapping the revealed delete action asks for confirmation before anything is sent.
        assertEquals("Eliminar Conversa", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        Stub.await(() -> !subjects(rv).contains("Avaria na passadeira"));
        assertEquals("Conversa apagada com sucesso", ShadowToast.getTextOfLatestToast());

        VirtualGymNotificationDetails details = openDetails(main, rv, "Inventário");
        details.findViewById(R.id.buttonDeleteConversation).performClick();
        confirm();
        // Deleting from the details screen ends it with result code 1003. Handing that code to the
        // main activity makes the list drop the conversation.
        assertEquals(1003, shadowOf(details).getResultCode());
        shadowOf(main).receiveResult(details.getIntent(), 1003, null);
        Stub.await(() -> !subjects(rv).contains("Inventário"));

        JSONArray ana = conversationsOf("ana", "ana123");
        assertNull(withSubject(ana, "Avaria na passadeira"));
        assertNull(withSubject(ana, "Inventário"));
        // The other participant keeps the conversation this employee deleted, so deletion removes
        // it only for the one who asked.
        assertNotNull(withSubject(conversationsOf("carla", "carla123"), "Avaria na passadeira"));

        // a long press on a row of the list view asks to delete it; the release opens nothing
        View row = listView(main, toMember(main, "1", "Ana")).getChildAt(0);
        // Earlier starts are cleared so the final null check sees only what the long press and its
        // release started.
        shadowOf(main).clearNextStartedActivities();
        longPress(row);
        assertEquals("Eliminar Conversa", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void archivesBySwipeAndUnarchivesFromDetails() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        RecyclerView rv = openList(main);
        // The tap 225 px from the edge reaches the archive action. The server row must then have
        // archived set to 1.
        swipeAndTap(rv, row(rv, "Aula de spinning"), 225);
        Stub.await(() -> !subjects(rv).contains("Aula de spinning"));
        assertEquals("Conversa arquivada.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, withSubject(conversationsOf("ana", "ana123"), "Aula de spinning").getInt("archived"));

        // Turning on the archives filter lists the archived conversation, so it can be opened, and
        // its button then offers to unarchive.
        filter(main, R.id.checkboxArchives);
        VirtualGymNotificationDetails details = openDetails(main, rv, "Aula de spinning");
        assertEquals("Desarquivar", text(details.getWindow().getDecorView(), R.id.buttonArchiveConversation));
        details.findViewById(R.id.buttonArchiveConversation).performClick();
        // The details screen's result code is handed to the main activity. With the archives
        // filter still on, the unarchived conversation leaves the list.
        shadowOf(main).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        Stub.await(() -> !subjects(rv).contains("Aula de spinning"));
        assertEquals(0, withSubject(conversationsOf("ana", "ana123"), "Aula de spinning").getInt("archived"));
    }

    @Test
    public void newMessageToChosenEmployeesReachesEachOfThem() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        openList(main);
        shadowOf(main).clickMenuItem(R.id.notifications_add);
        VirtualGymChooseForWhoSendNotification choose = Robolectric.buildActivity(VirtualGymChooseForWhoSendNotification.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView people = choose.findViewById(R.id.listViewPessoas);
        choose.findViewById(R.id.buttonFuncionarios).performClick();
        Stub.await(() -> people.getAdapter() != null && people.getChildCount() > 0);
        for (int i = 0; i < people.getChildCount(); i++)
            if (text(people.getChildAt(i), R.id.textViewNome).matches("Bruno|Carla")) people.getChildAt(i).findViewById(R.id.checkBoxNum).performClick();
        choose.findViewById(R.id.buttonEscreverMensagem).performClick();
        Intent sendIntent = shadowOf(choose).getNextStartedActivityForResult().intent;
        VirtualGymNotificationSendNew send = Robolectric.buildActivity(VirtualGymNotificationSendNew.class, sendIntent).setup().get();
        assertTrue(text(send.getWindow().getDecorView(), R.id.textViewGestorCliente).startsWith("Enviar mensagem para 2 Funcionário(s): "));
        send.findViewById(R.id.buttonSendNotification).performClick();
        // The subject is checked before the message: with both empty, only the subject toast
        // appears. The screen does not finish while either one is missing.
        assertEquals("Insira um assunto.", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.editTextAssunto)).setText("Formação de primeiros socorros");
        send.findViewById(R.id.buttonSendNotification).performClick();
        assertEquals("Insira uma mensagem.", ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing());
        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("Sábado às 10h, sala 2.");
        send.findViewById(R.id.buttonSendNotification).performClick();
        Stub.await(send::isFinishing);

        assertNotNull(withSubject(conversationsOf("bruno", "bruno123"), "Formação de primeiros socorros"));
        assertNotNull(withSubject(conversationsOf("carla", "carla123"), "Formação de primeiros socorros"));
    }

    @Test
    public void newMessageToClientsFoundBySearchReachesEachOfThem() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        openList(main);
        shadowOf(main).clickMenuItem(R.id.notifications_add);
        VirtualGymChooseForWhoSendNotification choose = Robolectric.buildActivity(VirtualGymChooseForWhoSendNotification.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView people = choose.findViewById(R.id.listViewPessoas);
        Stub.await(() -> people.getAdapter() != null && people.getChildCount() > 0);
        ((EditText) choose.findViewById(R.id.editTextPesquisa)).setText("ri");
        // Typing into the search field filters the list, and idling runs the filter's posted
        // results before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < people.getChildCount(); i++) {
            found.add(text(people.getChildAt(i), R.id.textViewNome));
            people.getChildAt(i).findViewById(R.id.checkBoxNum).performClick();
        }
        // The on-screen order is asserted as the list shows it. The server rows are sorted before
        // comparing, since their order is not relied on.
        assertEquals(java.util.Arrays.asList("Maria Conceição", "Ana Ribeiro"), found);
        choose.findViewById(R.id.buttonEscreverMensagem).performClick();
        VirtualGymNotificationSendNew send = Robolectric.buildActivity(VirtualGymNotificationSendNew.class,
                shadowOf(choose).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(text(send.getWindow().getDecorView(), R.id.textViewGestorCliente).startsWith("Enviar mensagem para 2 Cliente(s): "));
        ((EditText) send.findViewById(R.id.editTextAssunto)).setText("Horário de Natal");
        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("O ginásio fecha às 13h no dia 24.");
        send.findViewById(R.id.buttonSendNotification).performClick();
        Stub.await(send::isFinishing);

        JSONArray ana = conversationsOf("ana", "ana123");
        List<String> to = new ArrayList<>();
        for (int i = 0; i < ana.length(); i++)
            if (ana.getJSONObject(i).getString("assunto").equals("Horário de Natal")) to.add(ana.getJSONObject(i).getString("nomeSocioDestino"));
        Collections.sort(to);
        assertEquals(java.util.Arrays.asList("Ana Ribeiro", "Maria Conceição"), to);
    }

    @Test
    public void contactMenuNotificationSendsAMessageToTheClient() throws Exception {
        MainActivity main = Stub.login("ana", "ana123");
        // The contact menu is built with five items. Item 0 opens the send screen with a plain
        // start, addressed to the one client number passed in.
        NotificationsUtilites.chooseNotificationToSend(main, "ana.r@mail.example", "912345604", "1", 104);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, menu.getListView().getAdapter().getCount());
        assertEquals("Notificação", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        VirtualGymNotificationSendNew send = Robolectric.buildActivity(VirtualGymNotificationSendNew.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Enviar mensagem para 1 Cliente(s): 104", text(send.getWindow().getDecorView(), R.id.textViewGestorCliente));
        ((EditText) send.findViewById(R.id.editTextAssunto)).setText("Renovação da inscrição");
        ((EditText) send.findViewById(R.id.editTextMensagem)).setText("A sua inscrição termina este mês.");
        send.findViewById(R.id.buttonSendNotification).performClick();
        Stub.await(send::isFinishing);

        JSONObject row = withSubject(conversationsOf("ana", "ana123"), "Renovação da inscrição");
        assertEquals("Ana Ribeiro", row.getString("nomeSocioDestino"));
    }

    static Notification push(FcmMessageService service, NotificationManager nm, String... data) {
        // The varargs are read as key, value pairs, so they must come in even numbers. cancelAll
        // runs first so that index 0 is the notification this message posted.
        RemoteMessage.Builder message = new RemoteMessage.Builder("gym@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        nm.cancelAll();
        service.onMessageReceived(message.build());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    static Intent tap(Notification n) {
        // The intent saved in the PendingIntent is the one the system would start on a tap.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** Starts the login screen with a tap's intent; the automatic login opens the main screen with what the tap carried. */
    static MainActivity throughLogin(Intent tap) {
        // A tap that must pass through login targets the login screen. Stub.mainAfter then yields
        // the main activity that the automatic login opens.
        assertEquals(VirtualGymMainLoginActivity.class.getName(), tap.getComponent().getClassName());
        return Stub.mainAfter(Robolectric.buildActivity(VirtualGymMainLoginActivity.class, tap).setup().get());
    }

    @Test
    public void eachKindOfPushShowsANotificationWhoseTapOpensItsScreen() {
        Stub.login("ana", "ana123");
        Context context = RuntimeEnvironment.getApplication();
        // A running task whose top activity is the main screen makes the service treat the app as
        // open. It is changed near the end of the test.
        ActivityManager am = context.getSystemService(ActivityManager.class);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, MainActivity.class);
        shadowOf(am).setTasks(Collections.singletonList(task));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        FcmMessageService service = Robolectric.setupService(FcmMessageService.class);

        // a notification-only message (the app in the foreground) has an empty data map: it is only logged
        Bundle only = new Bundle();
        // No assertion follows: the call must only complete without posting anything the later
        // pushes depend on.
        only.putString("gcm.n.e", "1");
        only.putString("gcm.n.title", "Aviso");
        service.onMessageReceived(new RemoteMessage(only));

        // Type 1 shows a notification under the app's own title, and its tap opens the given
        // address with ACTION_VIEW.
        Notification n = push(service, nm, "Type", "1", "Url", "https://www.gymapp.example/promo", "Title", "Promoção",
                "Message", "Inscrições abertas", "Professor", "Ana");
        assertEquals("Notificação FitClube", shadowOf(n).getContentTitle());
        assertEquals(Intent.ACTION_VIEW, tap(n).getAction());
        assertEquals("https://www.gymapp.example/promo", tap(n).getDataString());

        // a new message of a conversation: the list opens that conversation
        n = push(service, nm, "Type", "3", "Title", "Nova mensagem", "Message", "Obrigado!", "Professor", "Bruno",
                "IdFuncionariosMensagens", "3");
        assertEquals("Mensagem do Bruno", shadowOf(n).getContentText());
        // Building the main activity from the tap's intent makes it start the conversation's
        // details for a result, asynchronously. Afterwards messageToRead is cleared and the
        // notifications screen is shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(n)).setup().get();
        Stub.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent details = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VirtualGymNotificationDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("Horário de sábado", details.getStringExtra("assunto"));
        assertNull(main.messageToRead);
        assertEquals("Notificações", main.getSupportActionBar().getTitle().toString());

        // Type 7 carries a dialog text, and opening the tap's intent shows that text in a dialog.
        n = push(service, nm, "Type", "7", "Title", "Pré-reserva", "Message", "Tem uma pré-reserva", "Professor", "Carla",
                "inicio", "2026-12-18 10:00:00", "duracao", "60", "messageDialog", "Confirme a pré-reserva das 10h.");
        Robolectric.buildActivity(MainActivity.class, tap(n)).setup();
        assertEquals("Confirme a pré-reserva das 10h.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        n = push(service, nm, "Type", "0", "Title", "Aviso", "Message", "O ginásio fecha às 20h.", "Professor", "Ana");
        // Type 0 adds an action to block the notification, and its intent carries "2" in
        // messageToReadType0. A tap on the notification itself shows a dialog that begins with the
        // message.
        assertEquals("Bloquear Notificação", n.actions[0].title.toString());
        assertEquals("2", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("messageToReadType0"));
        Robolectric.buildActivity(MainActivity.class, tap(n)).setup();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("O ginásio fecha às 20h."));

        n = push(service, nm, "Type", "2", "Title", "Avaliação", "Message", "Marque a sua avaliação.", "Professor", "Bruno");
        assertEquals("Avaliação Física no FitClube", shadowOf(n).getContentTitle());
        // Type 2 goes through the login screen. The dialog then shows the message with the
        // sender's name appended after a blank line.
        throughLogin(tap(n));
        assertEquals("Avaliação", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Marque a sua avaliação.\n\nEnviado Por: Bruno", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // with no screen of the app open, a tap opens the login screen, and after it what the push is about
        shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        n = push(service, nm, "Type", "0", "Title", "Aviso", "Message", "Aula extra amanhã.", "Professor", "Ana");
        assertEquals(VirtualGymMainLoginActivity.class.getName(), tap(n).getComponent().getClassName());
        // a task without a top activity: the lookup throws, and the login screen is the target
        shadowOf(am).setTasks(Collections.singletonList(new ActivityManager.RunningTaskInfo()));
        n = push(service, nm, "Type", "0", "Title", "Aviso", "Message", "Aula extra amanhã.", "Professor", "Ana");
        // The tap's own intent carries "1" in messageToReadType0, unlike the "2" on the block
        // action.
        assertEquals("1", tap(n).getStringExtra("messageToReadType0"));
        assertEquals(VirtualGymMainLoginActivity.class.getName(), tap(n).getComponent().getClassName());
        // A type 4 push opens the matching conversation once the login screen has passed through
        // to the main activity.
        n = push(service, nm, "Type", "4", "Title", "Nova mensagem", "Message", "Já está pronto?", "Professor", "João Silva",
                "IdFuncionariosMensagens", "4");
        MainActivity opened = throughLogin(tap(n));
        Stub.await(() -> shadowOf(opened).peekNextStartedActivityForResult() != null);
        assertEquals("Plano de treino", shadowOf(opened).getNextStartedActivityForResult().intent.getStringExtra("assunto"));
    }

    @Test
    @Config(shadows = {RoomsTest.FrameworkTabHost.class, RoomsTest.FrameworkTabSpec.class})
    public void contactMenuCallAsksForThePermissionAndCallsOnceGranted() {
        Stub.login("bruno", "bruno123");
        VirtualGymDetailsGroupClasses_ClassesSector d = GroupClassesTest.details(0);
        GroupClassesTest.clickTab(d, 1);
        GroupClassesTest.row(GroupClassesTest.reserves(d), "Ana Ribeiro").findViewById(R.id.imageViewSendNotification).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 of the contact menu offers a call to the client's number.
        assertEquals("Efetuar Chamada - 912345604", menu.getListView().getAdapter().getItem(3));
        shadowOf(menu).clickOnItem(3);
        // A permission request appears as a started activity with ACTION_REQUEST_PERMISSIONS. The
        // test then reads which permission was asked for and with which request code.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(d).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest asked = shadowOf(d).getLastRequestedPermission();
        assertEquals("[" + Manifest.permission.CALL_PHONE + "]", Arrays.toString(asked.requestedPermissions));
        // The permission is granted first and the result callback is invoked by hand, since the
        // request itself is never answered. The activity must then start ACTION_CALL to the
        // client's number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        d.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:912345604", call.getDataString());
    }

    @Test
    public void aTokenExpiredDuringTheListLoadIsRenewedAndTheListLoads() throws Exception {
        // The property is set only around the login, so the token issued then is meant to expire
        // after one second. It is cleared in finally so that later tests get the normal lifetime
        // even if the login fails.
        System.setProperty("stub.tokenSeconds", "1");
        MainActivity main;
        try {
            main = Stub.login("ana", "ana123");
        } finally {
            System.clearProperty("stub.tokenSeconds");
        }
        SharedPreferences prefs = main.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String expired = prefs.getString("accessToken", "");
        // The sleep runs on the real clock rather than the looper's, letting the one-second token
        // expire. Loading the list must then obtain a new token, store it in place of the old one,
        // and still show rows.
        Thread.sleep(1500);
        RecyclerView rv = openList(main);
        assertTrue(rv.getAdapter().getItemCount() > 0);
        assertNotEquals(expired, prefs.getString("accessToken", ""));
    }
}
