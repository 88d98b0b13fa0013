package gymstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static gymstub.GymServer.find;
import static gymstub.GymServer.nextId;
import static gymstub.GymServer.route;
import static gymstub.GymServer.table;

/**
 * Stand-in server part (the gym's server cannot be had): the calendar. Task types, schedule types, the
 * employees' schedule entries (schedules), schedule blocks (restrictions: the employees, task types and
 * schedule types they hold) and tasks; seeded rows give their day as an offset from today. The calendar
 * of a day lists a gym's entries, blocks and tasks by time; the close-task page closes the task it names.
 */
public class Calendar {

    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void register() {
        for (String t : new String[]{"schedules", "restrictions", "tasks"})
            for (JsonElement e : table(t)) {
                JsonObject o = e.getAsJsonObject();
                if (!o.has("dia")) continue;
                String day = DAY.format(Rooms.plusDays(new Date(), o.remove("dia").getAsInt()));
                for (String k : new String[]{"start", "end", "data_tarefa", "dataFimTarefa"})
                    if (o.has(k) && !o.get(k).isJsonNull()) o.addProperty(k, day + " " + o.get(k).getAsString());
            }

        route("apiTasks.php", "getAllTaskTypeByEmployee", r -> {
            r.auth();
            return Rooms.answer("successGetAllTaskTypeByEmployee", 1, "getAllTaskTypeByEmployee", table("taskTypes"));
        });
        route("apiCalendarAndSchedule.php", "getScheduleTypeByRole", r -> {
            r.auth();
            return Rooms.answer("successGetScheduleTypeByRole", 1, "getScheduleTypeByRole", table("scheduleTypes"));
        });
        route("apiCalendarAndSchedule.php", "getCalendarAndSchedulesMobileNew", Calendar::day);
        route("apiCalendarAndSchedule.php", "saveHorarioFuncionario", r -> {
            r.auth();
            for (JsonElement e : r.json.getAsJsonArray()) {
                JsonObject in = e.getAsJsonObject();
                JsonObject row = "updated".equals(in.get("status").getAsString()) ? find("schedules", "id", in.get("id").getAsString()) : null;
                if (row == null && !"added".equals(in.get("status").getAsString()))
                    return Rooms.refused("successSaveHorarioFuncionario", "Mapa de Disponibilidade", "O evento já não existe.");
                if (find("scheduleTypes", "idTipoHorario", in.get("fk_idTipoHorario").getAsString()) == null
                        || in.get("start").getAsString().compareTo(in.get("end").getAsString()) > 0)
                    return Rooms.refused("successSaveHorarioFuncionario", "Mapa de Disponibilidade", "Dados do evento inválidos.");
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("id", nextId("schedules", "id"));
                    table("schedules").add(row);
                }
                for (String k : new String[]{"fk_idGinasio", "fk_idTipoHorario", "numFuncionario", "start", "end", "titulo", "observacoes"})
                    row.addProperty(k, in.get(k).getAsString());
            }
            JsonObject o = Rooms.answer("successSaveHorarioFuncionario", 1, null, null);
            o.addProperty("title", "Mapa de Disponibilidade");
            o.addProperty("message", "O evento foi guardado.");
            return o;
        });
        route("apiCalendarAndSchedule.php", "updateScheduleRestrictions", r -> {
            r.auth();
            for (JsonElement e : r.obj().getAsJsonArray("restrictions")) {
                JsonObject in = e.getAsJsonObject();
                JsonObject row = in.get("status").getAsInt() == 2 ? find("restrictions", "id", in.get("id").getAsString()) : null;
                if (row == null && in.get("status").getAsInt() != 1)
                    return Rooms.refused("successUpdateScheduleRestrictions", "Bloquear Agenda", "O bloqueio já não existe.");
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("id", nextId("restrictions", "id"));
                    table("restrictions").add(row);
                }
                for (String k : new String[]{"fk_idGinasio", "start", "end", "titulo", "observacoes"}) row.addProperty(k, in.get(k).getAsString());
                String[] lists = {"employees", "taskTypes", "scheduleTypes"};
                for (JsonElement c : in.getAsJsonArray("codigos")) {
                    JsonArray ids = new JsonArray();
                    for (JsonElement id : in.getAsJsonArray(lists[c.getAsInt() - 1])) ids.add(id.getAsInt());
                    row.add(lists[c.getAsInt() - 1], ids);
                }
            }
            JsonObject o = Rooms.answer("successUpdateScheduleRestrictions", 1, null, null);
            o.addProperty("title", "Bloquear Agenda");
            o.addProperty("message", "O bloqueio foi guardado.");
            return o;
        });
        route("apiTasks.php", "addTaskToEmployee", r -> {
            r.auth();
            JsonObject row = new JsonObject();
            row.addProperty("idTarefa", nextId("tasks", "idTarefa"));
            String refused = readTask(r.obj(), row);
            if (refused != null) return message("successAddTaskToEmployee", 0, "message", refused);
            row.addProperty("type", "T");
            row.addProperty("fechada", 0);
            table("tasks").add(row);
            return message("successAddTaskToEmployee", 1, "message", "Tarefa criada com sucesso.");
        });
        route("apiTasks.php", "updateTask", r -> {
            r.auth();
            JsonObject row = find("tasks", "idTarefa", r.str("idTarefa"));
            if (row == null) return message("successUpdateTask", 0, "errorMessage", "A tarefa já não existe.");
            JsonObject changed = row.deepCopy();
            String refused = readTask(r.obj(), changed);
            if (refused != null) return message("successUpdateTask", 0, "errorMessage", refused);
            for (String k : changed.keySet()) row.add(k, changed.get(k));
            return Rooms.answer("successUpdateTask", 1, null, null);
        });
        route("FinishTask", "", r -> {
            // /club/FinishTask/<numFuncionario>/<idTarefa>/8/<token>
            String[] p = r.path.substring(r.path.indexOf("FinishTask/")).split("/");
            JsonObject task = p.length > 2 ? find("tasks", "idTarefa", p[2]) : null;
            String message;
            r.token = p.length > 4 ? p[4] : null;
            try {
                r.auth();
                if (task == null) message = "-2##A tarefa não existe.";
                else if (task.get("fechada").getAsInt() == 1) message = "-2##Esta tarefa já está fechada.";
                else {
                    task.addProperty("fechada", 1);
                    message = "1##Tarefa fechada com sucesso.";
                }
            } catch (GymServer.Unauthorized u) {
                message = "-2##Sessão expirada. Por favor, tente novamente.";
            }
            return "<html><head><meta charset=\"utf-8\"></head><body><h3>Fechar Tarefa</h3><script>console.log(\""
                    + message + "\");</script></body></html>";
        });
    }

    /** Copies a task sent by the app into row; the reason it is refused, or null. */
    static String readTask(JsonObject in, JsonObject row) {
        JsonObject tipo = find("taskTypes", "descricao", in.get("tipoTarefa").getAsString());
        JsonObject client = find("clients", "numSocio", in.get("fk_numSocio").getAsString());
        JsonObject gym = find("gyms", "nome", in.get("gymName").getAsString());
        if (tipo == null || gym == null) return "Dados da tarefa inválidos.";
        if (client == null || !client.get("idGinasio").equals(gym.get("id")))
            return "O sócio nº " + in.get("fk_numSocio").getAsString() + " não existe neste ginásio.";
        row.add("idTipoTarefa", tipo.get("idTipoTarefa"));
        row.add("fk_numSocio", client.get("numSocio"));
        row.add("idGinasio", gym.get("id"));
        for (String k : new String[]{"data_tarefa", "dataFimTarefa", "numFuncionarioResponsavel", "observacoes"})
            row.add(k, in.has(k) ? in.get(k) : null);
        return null;
    }

    static JsonObject message(String flag, int value, String key, String text) {
        JsonObject o = Rooms.answer(flag, value, null, null);
        o.addProperty(key, text);
        return o;
    }

    /** The gym's schedule entries, blocks and tasks of the day r asks for, by time. */
    static Object day(GymServer.Req r) {
        r.auth();
        String day = r.str("data");
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement e : table("schedules")) {
            JsonObject row = e.getAsJsonObject();
            if (!row.get("start").getAsString().startsWith(day) || !row.get("fk_idGinasio").getAsString().equals(r.str("fk_idGinasio"))) continue;
            JsonObject o = entry(row, "horario");
            o.addProperty("TipoHorario", find("scheduleTypes", "idTipoHorario", row.get("fk_idTipoHorario").getAsString()).get("descricao").getAsString());
            o.addProperty("numFuncionario", row.get("numFuncionario").getAsString());
            o.add("nickname", find("employees", "numFuncionario", row.get("numFuncionario").getAsString()).get("nickname"));
            items.add(o);
        }
        for (JsonElement e : table("restrictions")) {
            JsonObject row = e.getAsJsonObject();
            if (!row.get("start").getAsString().startsWith(day) || !row.get("fk_idGinasio").getAsString().equals(r.str("fk_idGinasio"))) continue;
            JsonObject o = entry(row, "bloqueio");
            o.addProperty("fk_idTipoHorario", "1000000");
            o.addProperty("TipoHorario", "Bloquear Agenda");
            for (String k : new String[]{"employees", "taskTypes", "scheduleTypes"}) {
                StringBuilder ids = new StringBuilder();
                for (JsonElement id : row.getAsJsonArray(k)) ids.append(ids.length() > 0 ? ";" : "").append(id.getAsString());
                o.addProperty(k, ids.toString());
            }
            items.add(o);
        }
        for (JsonElement e : table("tasks")) {
            JsonObject row = e.getAsJsonObject();
            String at = row.get("data_tarefa").getAsString();
            if (!at.startsWith(day) || !row.get("idGinasio").getAsString().equals(r.str("fk_idGinasio"))) continue;
            JsonObject tipo = find("taskTypes", "idTipoTarefa", row.get("idTipoTarefa").getAsString());
            JsonObject o = new JsonObject();
            o.addProperty("item", "tarefa");
            for (String k : new String[]{"idTarefa", "idTipoTarefa", "numFuncionarioResponsavel", "type", "fechada"}) o.add(k, row.get(k));
            o.add("numSocio", row.get("fk_numSocio"));
            o.add("tipoTarefa", tipo.get("descricao"));
            o.addProperty("data_tarefa", at.substring(0, 10));
            o.addProperty("hora_tarefa", tipo.get("showDateTime").getAsInt() == 0 ? "null" : at.substring(11));
            o.addProperty("dataFimTarefa", row.get("dataFimTarefa").isJsonNull() ? "null" : row.get("dataFimTarefa").getAsString());
            o.add("nickname", find("employees", "numFuncionario", row.get("numFuncionarioResponsavel").getAsString()).get("nickname"));
            o.addProperty("at", at.substring(11, 16));
            items.add(o);
        }
        items.sort((a, b) -> a.get("at").getAsString().compareTo(b.get("at").getAsString()));
        JsonArray list = new JsonArray();
        for (JsonObject o : items) list.add(o);
        return Rooms.answer("successGetCalendarAndSchedulesMobileNew", 1, "getCalendarAndSchedulesMobileNew", list);
    }

    static JsonObject entry(JsonObject row, String item) {
        JsonObject o = new JsonObject();
        o.addProperty("item", item);
        for (String k : new String[]{"id", "titulo", "observacoes", "start", "end"}) o.addProperty(k, row.get(k).getAsString());
        o.addProperty("fk_idTipoHorario", row.has("fk_idTipoHorario") ? row.get("fk_idTipoHorario").getAsString() : "");
        o.addProperty("at", o.get("start").getAsString().substring(11));
        return o;
    }
}
