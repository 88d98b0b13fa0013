package gymstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import static gymstub.GymServer.find;
import static gymstub.GymServer.nextId;
import static gymstub.GymServer.route;
import static gymstub.GymServer.table;

/**
 * Stand-in server part (the gym's server cannot be had): group classes. A groupClasses row is a weekly
 * class; each of its weekdays (1 Monday … 7 Sunday) is one slot, id_funcionariosAtividadesGrupo = id * 10 +
 * weekday, placed in the current week. A groupReservations row is a member's reservation ("reservas" or
 * "reservas-live"), pre-reservation or waiting-list entry on a slot's date; seeded rows give their date as an
 * offset from today. The server keeps the time zone it started in (its clock), whatever the device's is.
 */
public class GroupClasses {

    static final int GUEST = 1000000;
    static final TimeZone ZONE = (TimeZone) TimeZone.getDefault().clone();

    static SimpleDateFormat format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(ZONE);
        return f;
    }

    static Date plusDays(Date d, int days) {
        Calendar c = Calendar.getInstance(ZONE);
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    /** 1 Monday … 7 Sunday. */
    static int weekday(Date d) {
        Calendar c = Calendar.getInstance(ZONE);
        c.setTime(d);
        return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    public static void register() throws Exception {
        SimpleDateFormat day = format("yyyy-MM-dd");
        for (JsonElement e : table("groupReservations")) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("dia")) continue;
            Date d = plusDays(new Date(), o.remove("dia").getAsInt());
            o.addProperty("id", nextId("groupReservations", "id"));
            o.addProperty("fk_idFuncionariosAtividadesGrupo", o.remove("aula").getAsInt() * 10 + weekday(d));
            o.addProperty("data_atividade", day.format(d));
            o.addProperty("data_registo", day.format(plusDays(d, -2)) + " 12:00:00");
        }
        for (JsonElement e : table("groupClasses")) {
            JsonObject c = e.getAsJsonObject();
            GymServer.files.put("/VirtualGYM/images/LifeStyle/group_classes/mobile/" + c.get("nome_imagem").getAsString() + ".jpg",
                    jpg(Color.decode(c.get("cor").getAsString())));
        }
        Color[] colors = {Color.decode("#1E88E5"), Color.decode("#43A047"), Color.decode("#8E24AA"), Color.decode("#F4511E")};
        for (JsonElement e : table("clients")) {
            int n = e.getAsJsonObject().get("numSocio").getAsInt();
            GymServer.files.put("/gym-media/images/club/users/" + n + ".jpg", jpg(colors[n % colors.length]));
        }

        route("apiGroupClasses.php", "getAllGroupClassesMapByEmployee", r -> {
            r.auth();
            JsonObject gym = find("gyms", "nome", r.str("gymName"));
            JsonObject o = new JsonObject();
            if (gym == null) {
                o.addProperty("successGetAllGroupClassesMapByEmployee", "0");
                return o;
            }
            Date monday = plusDays(new Date(), 1 - weekday(new Date()));
            JsonArray list = new JsonArray();
            for (int wd = 1; wd <= 7; wd++) {
                String date = day.format(plusDays(monday, wd - 1));
                for (JsonElement e : table("groupClasses")) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("idGinasio").getAsInt() != gym.get("id").getAsInt() || !c.getAsJsonArray("diasSemana").contains(new com.google.gson.JsonPrimitive(wd)))
                        continue;
                    JsonObject slot = new JsonObject();
                    int id = c.get("id").getAsInt() * 10 + wd;
                    slot.addProperty("id_funcionariosAtividadesGrupo", String.valueOf(id));
                    slot.addProperty("dia_semana", String.valueOf(wd));
                    slot.addProperty("dia", date);
                    for (String k : new String[]{"hora", "duracao", "localAtividade", "professorResponsavel", "nomeAtividade", "nome_imagem",
                            "gasto_calorico", "intensidadeAula", "code", "lotacaoTotal"}) slot.add(k, c.get(k));
                    List<JsonObject> rows = rows(String.valueOf(id), date);
                    int reservas = 0, pre = 0, levantadas = 0;
                    for (JsonObject row : rows) {
                        String tipo = row.get("tipo").getAsString();
                        if (tipo.startsWith("reservas")) reservas++;
                        if (tipo.equals("pre-reservas")) {
                            pre++;
                            for (JsonObject other : rows)
                                if (other.get("tipo").getAsString().startsWith("reservas") && other.get("fk_numSocio").equals(row.get("fk_numSocio")))
                                    levantadas++;
                        }
                    }
                    slot.addProperty("totalReservas", String.valueOf(reservas));
                    slot.addProperty("totalPreReservasEfetuadas", String.valueOf(pre));
                    slot.addProperty("totalPreReservasLevantadas", String.valueOf(levantadas));
                    list.add(slot);
                }
            }
            JsonObject modes = find("groupClassModes", "idGinasio", gym.get("id").getAsString());
            o.addProperty("successGetAllGroupClassesMapByEmployee", "1");
            o.add("modoPreReserva", modes.get("modoPreReserva"));
            o.add("getAllGroupClassesMapByEmployee", list);
            o.addProperty("currDateTime", format("yyyy-MM-dd HH:mm").format(new Date()));
            return o;
        });
        route("apiGroupClassesCalendar.php", "getWeeklyGroupClassReservations", r -> {
            r.auth();
            List<JsonObject> rows = rows(r.str("id_funcionariosAtividadesGrupo"), r.str("dataAula"));
            JsonObject o = new JsonObject();
            o.addProperty("successGetWeeklyGroupClassReservations", rows.isEmpty() ? "0" : "1");
            JsonObject c = find("groupClasses", "id", Integer.parseInt(r.str("id_funcionariosAtividadesGrupo")) / 10);
            JsonObject modes = find("groupClassModes", "idGinasio", c.get("idGinasio").getAsString());
            o.add("modoPreReserva", modes.get("modoPreReserva"));
            o.add("showOnlineReservationsButton", modes.get("showOnlineReservationsButton"));
            JsonArray espera = new JsonArray(), reservas = new JsonArray(), pre = new JsonArray();
            for (JsonObject row : rows) {
                JsonObject out = new JsonObject();
                out.add("id", row.get("id"));
                out.add("data_registo", row.get("data_registo"));
                out.addProperty("fk_numSocio", row.get("fk_numSocio").getAsString());
                out.add("confirmadPorProf", row.get("confirmadPorProf"));
                JsonObject client = find("clients", "numSocio", row.get("fk_numSocio").getAsString());
                out.addProperty("nome", client == null ? "Convidado" : client.get("nome").getAsString());
                out.addProperty("email", client == null ? "" : client.get("email").getAsString());
                out.addProperty("numeroTelemovel", client == null ? "" : client.get("telefone").getAsString());
                out.addProperty("hasApp", client == null ? "0" : client.get("hasApp").getAsString());
                out.addProperty("dataBloqueioPreReservasMobile", client == null || !client.has("dataBloqueioPreReservasMobile")
                        ? "null" : client.get("dataBloqueioPreReservasMobile").getAsString());
                String tipo = row.get("tipo").getAsString();
                if (tipo.startsWith("reservas")) out.addProperty("modoReserva", tipo.equals("reservas") ? "1" : "2");
                (tipo.startsWith("reservas") ? reservas : tipo.equals("pre-reservas") ? pre : espera).add(out);
            }
            o.add("getGroupClassWaitingList", espera);
            o.add("getGroupClassReservations", reservas);
            o.add("getGroupClassPreReservations", pre);
            return o;
        });
        route("apiGroupClasses.php", "addReservationOfClientToActivityGroupClasses", r -> add(r, false, false));
        route("apiGroupClasses.php", "addReservationOfClientToActivityGroupClassesGuestMember", r -> add(r, true, false));
        route("apiGroupClasses.php", "addPreReservationOfClientToActivityGroupClasses", r -> add(r, false, true));
        route("apiGroupClasses.php", "updateConfirmationStatusOfReserv", r -> {
            r.auth();
            JsonObject row = find("groupReservations", "id", r.str("idReservasAtividadesGrupo"));
            JsonObject o = new JsonObject();
            if (row == null || !row.get("tipo").getAsString().startsWith("reservas")) {
                o.addProperty("successUpdateConfirmationStatusOfReserv", "0");
                o.addProperty("message", "A reserva já não existe.");
                return o;
            }
            row.addProperty("confirmadPorProf", Integer.parseInt(r.str("confirmadPorProf")));
            o.addProperty("successUpdateConfirmationStatusOfReserv", "1");
            return o;
        });
        route("apiGroupClasses.php", "removeReservationOfClientToActivityGroupClasses",
                r -> remove(r, r.str("idReservasAtividadesGrupo"), "reservas", "successRemoveReservationOfClientToActivityGroupClasses"));
        route("apiGroupClasses.php", "removePreReservationOfClientToActivityGroupClasses",
                r -> remove(r, r.str("idPreReservasAtividadesGrupo"), "pre-reservas", "successRemovePreReservationOfClientToActivityGroupClasses"));
        route("apiGroupClasses.php", "removeClientFromWaitingListOfGroupClass",
                r -> remove(r, r.str("idPreReservasListaEspera"), "lista-espera", "successRemoveClientFromWaitingListOfGroupClass"));
        route("apiGroupClasses.php", "getHistoricOfReservationsByGroupClass", r -> {
            r.auth();
            String today = day.format(new Date());
            List<String> dates = new ArrayList<>();
            for (JsonElement e : table("groupReservations")) {
                JsonObject row = e.getAsJsonObject();
                String date = row.get("data_atividade").getAsString();
                if (row.get("fk_idFuncionariosAtividadesGrupo").getAsString().equals(r.str("fk_idFuncionariosAtividadesGrupo"))
                        && date.compareTo(today) <= 0 && !dates.contains(date)) dates.add(date);
            }
            dates.sort(java.util.Collections.reverseOrder());
            JsonArray list = new JsonArray();
            SimpleDateFormat shown = format("dd-MM-yyyy");
            for (String date : dates) {
                JsonObject o = new JsonObject();
                o.addProperty("data_atividade", shown.format(day.parse(date)));
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("successGetHistoricOfReservationsByGroupClass", list.size() == 0 ? "0" : "1");
            o.add("getHistoricOfReservationsByGroupClass", list);
            return o;
        });
        route("historyAssiduityMobile.php", "", r -> {
            r.auth();
            SimpleDateFormat shown = format("dd-MM-yyyy");
            String from = day.format(shown.parse(r.str("data_inicio")));
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h2>Assiduidade ")
                    .append(r.str("data_inicio")).append(" a ").append(r.str("data_fim")).append("</h2><table>");
            for (int back = 0; back < 400; back++) {
                String date = day.format(plusDays(shown.parse(r.str("data_fim")), -back));
                if (date.compareTo(from) < 0) break;
                int reservas = 0, presentes = 0;
                for (JsonObject row : rows(r.str("fk_idFuncionariosAtividadesGrupo"), date))
                    if (row.get("tipo").getAsString().startsWith("reservas")) {
                        reservas++;
                        presentes += row.get("confirmadPorProf").getAsInt();
                    }
                if (reservas > 0)
                    html.append("<tr><td>").append(shown.format(day.parse(date))).append("</td><td>").append(presentes)
                            .append(" presentes de ").append(reservas).append(" reservas</td></tr>");
            }
            return html.append("</table></body></html>").toString();
        });
    }

    /** The slot's reservation rows of every kind on the date, oldest first. */
    static List<JsonObject> rows(String slot, String date) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : table("groupReservations")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("fk_idFuncionariosAtividadesGrupo").getAsString().equals(slot) && row.get("data_atividade").getAsString().equals(date))
                rows.add(row);
        }
        return rows;
    }

    /** A reservation (a guest's too) or a pre-reservation; a reservation on a full class goes to the waiting list. */
    static JsonObject add(GymServer.Req r, boolean guest, boolean pre) throws Exception {
        r.auth();
        String flag = pre ? "successAddPreReservationOfClientToActivityGroupClasses" : "successAddReservationOfClientToActivityGroupClasses";
        String messageKey = pre ? "message" : "messageAddReservationOfClientToActivityGroupClasses";
        JsonObject o = new JsonObject();
        o.addProperty(flag, "0");
        String slot = r.str("idFuncionariosAtividadesGrupo"), date = r.str("data_atividade");
        JsonObject c = find("groupClasses", "id", Integer.parseInt(slot) / 10);
        int num;
        try {
            num = guest ? GUEST : Integer.parseInt(r.str("numSocio").trim());
        } catch (NumberFormatException e) {
            o.addProperty(messageKey, "Indique o número de sócio.");
            return o;
        }
        JsonObject client = find("clients", "numSocio", num);
        if (num != GUEST && (client == null || client.get("idGinasio").getAsInt() != c.get("idGinasio").getAsInt())) {
            o.addProperty(messageKey, "O sócio nº " + num + " não existe neste clube.");
            return o;
        }
        String tipo = pre ? "pre-reservas" : "reservas";
        int taken = 0;
        for (JsonObject row : rows(slot, date)) {
            String t = row.get("tipo").getAsString();
            if (t.startsWith("reservas")) taken++;
            if (num != GUEST && row.get("fk_numSocio").getAsInt() == num && (pre ? t.equals(tipo) : !t.equals("pre-reservas"))) {
                o.addProperty(messageKey, "O sócio nº " + num + " já está inscrito nesta aula.");
                return o;
            }
        }
        if (!pre && taken >= c.get("lotacaoTotal").getAsInt()) tipo = "lista-espera";
        JsonObject row = new JsonObject();
        row.addProperty("id", nextId("groupReservations", "id"));
        row.addProperty("fk_idFuncionariosAtividadesGrupo", Integer.parseInt(slot));
        row.addProperty("data_atividade", date);
        row.addProperty("fk_numSocio", num);
        row.addProperty("tipo", tipo);
        row.addProperty("confirmadPorProf", 0);
        row.addProperty("data_registo", format("yyyy-MM-dd HH:mm:ss").format(new Date()));
        table("groupReservations").add(row);
        if (tipo.equals("lista-espera")) o.addProperty(messageKey, "Aula lotada: o sócio nº " + num + " ficou na lista de espera.");
        else o.addProperty(flag, "1");
        return o;
    }

    static JsonObject remove(GymServer.Req r, String id, String tipo, String flag) {
        r.auth();
        JsonObject o = new JsonObject();
        for (Iterator<JsonElement> it = table("groupReservations").iterator(); it.hasNext(); ) {
            JsonObject row = it.next().getAsJsonObject();
            if (row.get("id").getAsString().equals(id) && row.get("tipo").getAsString().startsWith(tipo)) {
                it.remove();
                o.addProperty(flag, "1");
                return o;
            }
        }
        o.addProperty(flag, "0");
        o.addProperty("message", "O registo já não existe.");
        return o;
    }

    static byte[] jpg(Color color) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
