package gymstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.imageio.ImageIO;

import static gymstub.GymServer.find;
import static gymstub.GymServer.nextId;
import static gymstub.GymServer.route;
import static gymstub.GymServer.table;

/**
 * Stand-in server part (the gym's server cannot be had): room reservations. Rooms have daily time blocks
 * (roomBlocks) and reservation options (durations); a roomReservations row is a member's reservation
 * (idReservasTipoHorario) and/or pre-reservation (idPreReservasTipoHorario) in a room. Seeded rows give their
 * day as an offset from today. Blocking a member from pre-reservations is kept on the client row.
 */
public class Rooms {

    static final int GUEST = 1000000;
    static final SimpleDateFormat DB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");

    public static void register() throws Exception {
        for (JsonElement e : table("roomReservations")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("dia")) continue;
            String day = DAY.format(plusDays(new Date(), o.remove("dia").getAsInt()));
            o.addProperty("data_reserva", day + " " + o.remove("inicio").getAsString() + ":00");
            o.addProperty("dataFimReserva", day + " " + o.remove("fim").getAsString() + ":00");
            o.addProperty("data_registo", DAY.format(plusDays(new Date(), -1)) + " 12:00:00");
        }
        Color[] colors = {Color.decode("#1E88E5"), Color.decode("#43A047"), Color.decode("#8E24AA"), Color.decode("#F4511E")};
        for (JsonElement e : table("clients")) {
            int n = e.getAsJsonObject().get("numSocio").getAsInt();
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(colors[n % colors.length]);
            g.fillRect(0, 0, 64, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            GymServer.files.put("/users/" + n + ".jpg", out.toByteArray());
        }

        route("apiCalendarAndSchedule.php", "getBlocksReservationTypes", r -> {
            r.auth();
            JsonArray list = new JsonArray();
            for (JsonElement e : table("reservationOptions"))
                if (e.getAsJsonObject().get("fk_idGinasio").getAsString().equals(r.str("fk_idGinasio"))) list.add(e);
            return answer("successGetBlocksReservationTypes", 1, "getBlocksReservationTypes", list);
        });
        route("apiCalendarAndSchedule.php", "getRoomBlocks", r -> {
            r.auth();
            JsonArray list = new JsonArray();
            for (JsonElement b : table("roomBlocks")) {
                JsonObject block = b.getAsJsonObject();
                JsonObject room = find("rooms", "idTiposReserva", block.get("fk_idTiposReserva").getAsString());
                if (!room.get("fk_idGinasio").getAsString().equals(r.str("fk_idGinasio"))) continue;
                JsonObject o = new JsonObject();
                String start = r.str("data") + " " + block.get("horaInicio").getAsString() + ":00";
                String end = r.str("data") + " " + block.get("horaFim").getAsString() + ":00";
                o.addProperty("dataInicio", start);
                o.addProperty("dataFim", end);
                for (String k : new String[]{"fk_idGinasio", "maxLotation", "idTiposReserva", "descricao"}) o.add(k, room.get(k));
                int reservas = 0, pre = 0;
                for (JsonObject row : rowsIn(room, start, end)) {
                    if (row.get("idReservasTipoHorario").getAsInt() != 0) reservas++;
                    if (row.get("idPreReservasTipoHorario").getAsInt() != 0) pre++;
                }
                o.addProperty("reservas", reservas);
                o.addProperty("preReservas", pre);
                list.add(o);
            }
            return answer("successGetRoomBlocks", 1, "getRoomBlocks", list);
        });
        route("apiCalendarAndSchedule.php", "getRoomBlockDetails", r -> {
            r.auth();
            JsonObject room = find("rooms", "idTiposReserva", r.str("fk_idTiposReserva"));
            if (room == null || !room.get("fk_idGinasio").getAsString().equals(r.str("fk_idGinasio")))
                return refused("successGetRoomBlockDetails", "Reservas", "Sala não encontrada.");
            JsonArray reservations = new JsonArray();
            for (JsonObject row : rowsIn(room, r.str("dataInicio"), r.str("dataFim"))) {
                JsonObject o = row.deepCopy();
                int num = row.get("fk_numSocio").getAsInt();
                JsonObject client = find("clients", "numSocio", num);
                o.addProperty("nome", client == null ? "Convidado" : client.get("nome").getAsString());
                o.addProperty("email", client == null ? "" : client.get("email").getAsString());
                o.addProperty("numeroTelemovel", client == null ? "" : client.get("telefone").getAsString());
                o.addProperty("hasApp", client == null ? "0" : client.get("hasApp").getAsString());
                o.addProperty("dataBloqueioPreReservasMobile", client == null || !client.has("dataBloqueioPreReservasMobile")
                        ? "null" : client.get("dataBloqueioPreReservasMobile").getAsString());
                reservations.add(o);
            }
            JsonArray starts = new JsonArray();
            Date end = DB.parse(r.str("dataFim"));
            for (Date d = DB.parse(r.str("dataInicio")); d.before(end); d = new Date(d.getTime() + room.get("intervalo").getAsInt() * 60000L)) {
                JsonObject o = new JsonObject();
                o.addProperty("start", DB.format(d));
                starts.add(o);
            }
            JsonObject details = new JsonObject();
            details.add("modoPreReserva", room.get("modoPreReserva"));
            details.add("reservations", reservations);
            details.add("blockDetails", starts);
            return answer("successGetRoomBlockDetails", 1, "getRoomBlockDetails", details);
        });
        route("apiCalendarAndSchedule.php", "addGenericReservation", r -> {
            r.auth();
            int num = Integer.parseInt(r.str("fk_numSocio"));
            JsonObject client = find("clients", "numSocio", num);
            if (num != GUEST && (client == null || !client.get("idGinasio").getAsString().equals(r.str("fk_idGinasio"))))
                return refused("successAddGenericReservation", "Reserva", "O sócio nº " + num + " não existe neste ginásio.");
            JsonObject room = find("rooms", "idTiposReserva", r.str("fk_idTiposReserva"));
            String start = r.str("data_reserva").length() == 16 ? r.str("data_reserva") + ":00" : r.str("data_reserva");
            int taken = 0;
            for (JsonObject row : rowsIn(room, null, null))
                if (row.get("idReservasTipoHorario").getAsInt() != 0 && row.get("data_reserva").getAsString().compareTo(r.str("dataFimReserva")) < 0
                        && row.get("dataFimReserva").getAsString().compareTo(start) > 0) taken++;
            if (taken >= room.get("maxLotation").getAsInt())
                return refused("successAddGenericReservation", "Reserva", "Lotação esgotada nesse horário.");
            JsonObject row = new JsonObject();
            row.addProperty("idReservasTipoHorario", nextId("roomReservations", "idReservasTipoHorario"));
            row.addProperty("idPreReservasTipoHorario", 0);
            row.addProperty("fk_numSocio", num);
            row.add("fk_idTiposReserva", room.get("idTiposReserva"));
            row.addProperty("fk_idOpcoesReserva", Integer.parseInt(r.str("fk_idOpcoesReserva")));
            row.addProperty("data_reserva", start);
            row.addProperty("dataFimReserva", r.str("dataFimReserva"));
            row.addProperty("data_registo", DB.format(new Date()));
            row.addProperty("confirmadoPorProf", 0);
            table("roomReservations").add(row);
            JsonObject o = answer("successAddGenericReservation", 1, null, null);
            o.addProperty("title", "Reserva");
            o.addProperty("message", "Reserva adicionada com sucesso.");
            return o;
        });
        route("apiCalendarAndSchedule.php", "deleteRoomReservation", r -> {
            r.auth();
            String field = "2".equals(r.str("modoReserva")) ? "idReservasTipoHorario" : "idPreReservasTipoHorario";
            String other = field.startsWith("idRes") ? "idPreReservasTipoHorario" : "idReservasTipoHorario";
            String id = r.obj().getAsJsonObject("reservationData").get("id").getAsString();
            for (Iterator<JsonElement> it = table("roomReservations").iterator(); it.hasNext(); ) {
                JsonObject row = it.next().getAsJsonObject();
                if (!row.get(field).getAsString().equals(id) || "0".equals(id)) continue;
                if (row.get(other).getAsInt() == 0) it.remove();
                else row.addProperty(field, 0);
                return answer("successDeleteRoomReservation", 1, null, null);
            }
            return refused("successDeleteRoomReservation", "Remover", "A reserva já não existe.");
        });
        route("apiCalendarAndSchedule.php", "updateConfirmationStatusOfReservation", r -> {
            r.auth();
            JsonObject row = "0".equals(r.str("idReservasTipoHorario")) ? null
                    : find("roomReservations", "idReservasTipoHorario", r.str("idReservasTipoHorario"));
            if (row == null) return refused("successUpdateConfirmationStatusOfReservation", "Presença", "A reserva já não existe.");
            row.addProperty("confirmadoPorProf", Integer.parseInt(r.str("confirmadoPorProf")));
            return answer("successUpdateConfirmationStatusOfReservation", 1, null, null);
        });
        route("apiGroupClasses.php", "blockClientMakePreReservationsToGroupClasses", r -> {
            r.auth();
            JsonObject client = find("clients", "numSocio", r.str("fk_numSocio"));
            if (client == null) return refused("successBlockClientMakePreReservationsToGroupClasses", "Bloquear", "Sócio não encontrado.");
            client.addProperty("dataBloqueioPreReservasMobile", DAY.format(plusDays(new Date(), Integer.parseInt(r.str("periodInDays")))));
            return answer("successBlockClientMakePreReservationsToGroupClasses", 1, null, null);
        });
        route("apiGroupClasses.php", "removeBlockClientMakePreReservationsToGroupClasses", r -> {
            r.auth();
            JsonObject client = find("clients", "numSocio", r.str("fk_numSocio"));
            if (client == null || client.remove("dataBloqueioPreReservasMobile") == null)
                return refused("successRemoveBlockClientMakePreReservationsToGroupClasses", "Desbloquear", "O sócio não está bloqueado.");
            return answer("successRemoveBlockClientMakePreReservationsToGroupClasses", 1, null, null);
        });
    }

    /** The room's reservation rows starting in [start, end) (all of them when start is null), by start. */
    static java.util.List<JsonObject> rowsIn(JsonObject room, String start, String end) {
        java.util.List<JsonObject> rows = new java.util.ArrayList<>();
        for (JsonElement e : table("roomReservations")) {
            JsonObject row = e.getAsJsonObject();
            String at = row.get("data_reserva").getAsString();
            if (row.get("fk_idTiposReserva").getAsInt() == room.get("idTiposReserva").getAsInt()
                    && (start == null || at.compareTo(start) >= 0 && at.compareTo(end) < 0)) rows.add(row);
        }
        rows.sort((a, b) -> a.get("data_reserva").getAsString().compareTo(b.get("data_reserva").getAsString()));
        return rows;
    }

    static Date plusDays(Date d, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    static JsonObject answer(String flag, int value, String key, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty(flag, value);
        if (key != null) o.add(key, data);
        return o;
    }

    static JsonObject refused(String flag, String title, String message) {
        JsonObject o = answer(flag, 0, null, null);
        o.addProperty("title", title);
        o.addProperty("message", message);
        return o;
    }
}
