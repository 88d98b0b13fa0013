package gymstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static gymstub.GymServer.find;
import static gymstub.GymServer.nextId;
import static gymstub.GymServer.route;
import static gymstub.GymServer.table;

/**
 * Stand-in server part (the gym's server cannot be had): the staff's conversations. A message row has a
 * sender and a recipient (employee or member), a subject id (none for a warning), a read flag and, per side, a
 * deleted flag; a conversation is the messages of one subject (or one message without subject).
 */
public class Notifications {

    public static void register() {
        route("apiUsers.php", "sendNotificationToClientOrEmployee", Notifications::send);
        route("apiUsers.php", "sendNotificationToMultipleClients", Notifications::send);
        route("apiUsers.php", "getAllNotificationsOfEmployee", Notifications::list);
        route("apiUsers.php", "getAllNotificationDetailsOfEmployeeBySubject", Notifications::details);
        route("apiUsers.php", "setNotificationAsReaded", r -> {
            String me = r.auth().get("numFuncionario").getAsString();
            int n = 0;
            for (JsonObject m : conversation(r.str("fk_idFuncionarioMensagens"), r.str("fk_idFuncionarioMensagensAssunto"), me))
                if (me.equals(s(m, "numFuncionarioDestino"))) {
                    m.addProperty("statusLeitura", "1");
                    n++;
                }
            return answer("successSetNotificationAsReaded", n > 0 ? 1 : 0);
        });
        route("apiUsers.php", "deleteNotificationOfClientOrEmployee", r -> {
            r.auth();
            JsonObject m = find("messages", "id_funcionarios_mensagens", r.str("id_funcionarios_mensagens"));
            String side = "Remetente".equals(r.str("tipo")) ? "Remetente" : "Destino";
            if (m != null) m.addProperty("apagado" + side, 1);
            return answer("successDeleteNotificationOfClientOrEmployee", m == null ? 0 : 1);
        });
        route("apiUsers.php", "deleteAllNotificationOfClientOrEmployeeBySubject", r -> {
            r.auth();
            String me = r.str("numFuncionario");
            List<JsonObject> conv = conversation(r.str("id_funcionarios_mensagens"), r.str("fk_idFuncionarioMensagensAssunto"), me);
            for (JsonObject m : conv)
                m.addProperty(me.equals(s(m, "numFuncionarioRemetente")) ? "apagadoRemetente" : "apagadoDestino", 1);
            return answer("successDeleteAllNotificationOfClientOrEmployeeBySubject", conv.isEmpty() ? 0 : 1);
        });
        route("apiPushNotifications.php", "updateArchiveStatus", r -> {
            r.auth();
            JsonObject subject = find("messageSubjects", "idAssunto", r.str("fk_idFuncionarioMensagensAssunto"));
            if (subject == null) {
                JsonObject o = answer("successUpdateArchiveStatus", 0);
                o.addProperty("message", "Só é possível arquivar conversas com assunto.");
                return o;
            }
            subject.addProperty("archived", Integer.parseInt(r.str("archived")));
            JsonObject o = answer("successUpdateArchiveStatus", 1);
            o.addProperty("message", "1".equals(r.str("archived")) ? "Conversa arquivada." : "Conversa desarquivada.");
            return o;
        });
    }

    /** One new message per recipient ("; "-joined numbers); a reply keeps its subject, a new one opens one. */
    static JsonElement send(GymServer.Req r) {
        r.auth();
        boolean toEmployee = r.str("numFuncionarioDestino") != null;
        String to = toEmployee ? r.str("numFuncionarioDestino") : r.str("numSocioDestino");
        if (to == null) return answer("successSendNotificationToClientManager", 0);
        String subjectId = r.str("fk_idFuncionarioMensagensAssunto");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        int sent = 0;
        for (String num : to.split(";")) {
            num = num.trim();
            if (find(toEmployee ? "employees" : "clients", toEmployee ? "numFuncionario" : "numSocio", num) == null) continue;
            String subject = subjectId;
            if (subject == null || find("messageSubjects", "idAssunto", subject) == null) {
                JsonObject s = new JsonObject();
                s.addProperty("idAssunto", nextId("messageSubjects", "idAssunto"));
                s.addProperty("assunto", r.str("assunto"));
                s.addProperty("archived", 0);
                table("messageSubjects").add(s);
                subject = s.get("idAssunto").getAsString();
            }
            JsonObject m = new JsonObject();
            m.addProperty("id_funcionarios_mensagens", nextId("messages", "id_funcionarios_mensagens"));
            m.addProperty("fk_idFuncionarioMensagensAssunto", Integer.parseInt(subject));
            m.addProperty("type", 1);
            m.addProperty("data_registo", now);
            m.addProperty("numFuncionarioRemetente", Integer.parseInt(r.str("numFuncionarioRemetente")));
            m.addProperty(toEmployee ? "numFuncionarioDestino" : "numSocioDestino", Integer.parseInt(num));
            m.addProperty("mensagem", r.str("mensagem"));
            m.addProperty("statusLeitura", "0");
            table("messages").add(m);
            sent++;
        }
        return answer("successSendNotificationToClientManager", sent > 0 ? 1 : 0);
    }

    /** The employee's conversations, newest first: the last message of each, with the count and archive state. */
    static JsonElement list(GymServer.Req r) {
        r.auth();
        String me = r.str("numFuncionario");
        Map<String, List<JsonObject>> convs = new LinkedHashMap<>();
        for (JsonObject m : visible(me)) {
            String key = m.has("fk_idFuncionarioMensagensAssunto") ? "s" + s(m, "fk_idFuncionarioMensagensAssunto")
                    : "m" + s(m, "id_funcionarios_mensagens");
            convs.computeIfAbsent(key, k -> new ArrayList<>()).add(m);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (List<JsonObject> c : convs.values()) {
            JsonObject row = row(c.get(c.size() - 1));
            row.addProperty("countMensagens", String.valueOf(c.size()));
            JsonObject subject = find("messageSubjects", "idAssunto", row.get("fk_idFuncionarioMensagensAssunto").getAsString());
            row.addProperty("assunto", subject == null ? "null" : subject.get("assunto").getAsString());
            row.addProperty("archived", subject == null ? 0 : subject.get("archived").getAsInt());
            rows.add(row);
        }
        rows.sort((a, b) -> b.get("data_registo").getAsString().compareTo(a.get("data_registo").getAsString()));
        JsonArray list = new JsonArray();
        rows.forEach(list::add);
        JsonObject o = new JsonObject();
        o.add("getAllNotificationsOfEmployee", list);
        return o;
    }

    /** The messages of one conversation the employee can still see, oldest first. */
    static JsonElement details(GymServer.Req r) {
        String me = r.auth().get("numFuncionario").getAsString();
        JsonArray list = new JsonArray();
        for (JsonObject m : conversation(r.str("fk_idFuncionarioMensagens"), r.str("fk_idFuncionarioMensagensAssunto"), me)) {
            JsonObject row = row(m);
            row.addProperty("mensagem", s(m, "mensagem"));
            list.add(row);
        }
        JsonObject o = new JsonObject();
        o.add("getAllNotificationDetailsOfEmployeeBySubject", list);
        return o;
    }

    /** The messages the employee sent or received and has not deleted. */
    static List<JsonObject> visible(String me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (me.equals(s(m, "numFuncionarioRemetente")) && !m.has("apagadoRemetente")
                    || me.equals(s(m, "numFuncionarioDestino")) && !m.has("apagadoDestino")) out.add(m);
        }
        out.sort((a, b) -> s(a, "data_registo").compareTo(s(b, "data_registo")));
        return out;
    }

    /** The visible messages of a subject ("0", "null" or empty: just the message id). */
    static List<JsonObject> conversation(String id, String subject, String me) {
        boolean bySubject = subject != null && !subject.isEmpty() && !"0".equals(subject) && !"null".equals(subject);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : visible(me))
            if (bySubject ? subject.equals(s(m, "fk_idFuncionarioMensagensAssunto")) : s(m, "id_funcionarios_mensagens").equals(id))
                out.add(m);
        return out;
    }

    /** A message as the app reads it: every party field as text, "null" where there is none. */
    static JsonObject row(JsonObject m) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id_funcionarios_mensagens", "data_registo", "numFuncionarioRemetente", "numFuncionarioDestino",
                "numSocioRemetente", "numSocioDestino", "statusLeitura", "fk_idFuncionarioMensagensAssunto"})
            o.addProperty(k, s(m, k));
        o.addProperty("nicknameRemetente", name("employees", "numFuncionario", s(m, "numFuncionarioRemetente"), "nickname"));
        o.addProperty("nicknameDestino", name("employees", "numFuncionario", s(m, "numFuncionarioDestino"), "nickname"));
        o.addProperty("nomeSocioRemetente", name("clients", "numSocio", s(m, "numSocioRemetente"), "nome"));
        o.addProperty("nomeSocioDestino", name("clients", "numSocio", s(m, "numSocioDestino"), "nome"));
        o.addProperty("type", m.get("type").getAsInt());
        return o;
    }

    static String name(String table, String field, String value, String nameField) {
        JsonObject p = find(table, field, value);
        return p == null ? "null" : p.get(nameField).getAsString();
    }

    static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "null";
    }

    static JsonObject answer(String key, int value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, String.valueOf(value));
        return o;
    }
}
