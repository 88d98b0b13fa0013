package gymstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import static gymstub.GymServer.find;
import static gymstub.GymServer.nextId;
import static gymstub.GymServer.route;
import static gymstub.GymServer.table;

/**
 * Stand-in server part: a client's physical evaluations with their variables (formulas over tagged
 * answers), the anamnese sheet, and the body-image records with their uploaded photos.
 */
public class Evaluations {

    static final String BODY_IMAGES = "/images/users/body_images/";

    public static void register() throws Exception {
        // Seeded evaluations carry "diasAtras": their date is placed that many days before now.
        for (JsonElement e : table("phyEvaluations")) {
            JsonObject ev = e.getAsJsonObject();
            if (ev.has("diasAtras"))
                ev.addProperty("dataRegisto", now(System.currentTimeMillis() - ev.get("diasAtras").getAsLong() * 86400000L));
        }
        // Seeded body images get a photo each, served like uploaded ones.
        int shade = 0;
        for (JsonElement e : table("bodyImages")) {
            for (String k : new String[]{"path_imagemFrontal", "path_imagemPerfil"})
                GymServer.files.put(BODY_IMAGES + e.getAsJsonObject().get(k).getAsString() + ".jpg", jpeg(new Color(90 + 40 * shade++, 120, 160)));
        }

        route("apiPhysicalEvaluation.php", "getPhysicalEvaluationsEmployeesApp", r -> {
            r.auth();
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : table("phyEvaluations"))
                if (e.getAsJsonObject().get("numSocio").getAsString().equals(r.str("numSocio"))) list.add(e.getAsJsonObject());
            list.sort((a, b) -> b.get("dataRegisto").getAsString().compareTo(a.get("dataRegisto").getAsString()));
            JsonArray rows = new JsonArray();
            for (JsonObject ev : list) {
                JsonObject o = ev.deepCopy();
                o.remove("respostas");
                o.remove("diasAtras");
                JsonObject emp = find("employees", "numFuncionario", ev.get("fk_numFuncionario").getAsString());
                o.add("nickname", emp.get("nickname"));
                rows.add(o);
            }
            return answer("GetPhysicalEvaluationsEmployeesApp", 1, rows);
        });
        route("apiPhysicalEvaluation.php", "deletePhysicalEvaluation", r -> {
            r.auth();
            JsonObject ev = find("phyEvaluations", "idAvaliacaoFisica", r.str("idAvaliacaoFisica"));
            if (ev != null) table("phyEvaluations").remove(ev);
            return success(ev != null);
        });
        route("apiPhysicalEvaluation.php", "getPhysicalEvaluationToCreateMobile", r -> {
            r.auth();
            return answer("GetPhysicalEvaluationToCreateMobile", 1, variables(new JsonObject()));
        });
        route("apiPhysicalEvaluation.php", "getPhysicalEvaluationToUpdateMobile", r -> {
            r.auth();
            JsonObject ev = find("phyEvaluations", "idAvaliacaoFisica", r.str("idAvaliacaoFisica"));
            return answer("GetPhysicalEvaluationToUpdateMobile", ev == null ? 0 : 1,
                    variables(ev == null ? new JsonObject() : ev.getAsJsonObject("respostas")));
        });
        route("apiPhysicalEvaluation.php", "createPhysicalEvaluation", r -> {
            JsonObject emp = r.auth();
            JsonObject in = r.obj();
            if (find("clients", "numSocio", r.str("numSocio")) == null || !complete(in)) return success(false);
            JsonObject ev = new JsonObject();
            ev.addProperty("idAvaliacaoFisica", nextId("phyEvaluations", "idAvaliacaoFisica"));
            ev.addProperty("numSocio", in.get("numSocio").getAsInt());
            ev.addProperty("dataRegisto", now(System.currentTimeMillis()));
            ev.add("fk_numFuncionario", emp.get("numFuncionario"));
            ev.addProperty("fk_idTiposAvaliacaoFisica", in.has("tipoAvaliacaoFisica") ? in.get("tipoAvaliacaoFisica").getAsInt() : 1);
            fill(ev, in);
            table("phyEvaluations").add(ev);
            return success(true);
        });
        route("apiPhysicalEvaluation.php", "updatePhysicalEvaluation", r -> {
            r.auth();
            JsonObject ev = find("phyEvaluations", "idAvaliacaoFisica", r.str("idAvaliacaoFisica"));
            if (ev == null || !complete(r.obj())) return success(false);
            fill(ev, r.obj());
            return success(true);
        });

        route("apiAnamnese.php", "getAnamneseAnswersClient", r -> {
            r.auth();
            JsonObject client = find("clients", "numSocio", r.str("numSocio"));
            JsonObject saved = find("anamneseAnswers", "numSocio", r.str("numSocio"));
            JsonArray rows = new JsonArray();
            for (JsonElement e : table("anamneseQuestions")) {
                JsonObject q = e.getAsJsonObject().deepCopy();
                // Questions meant for one sex only are left out for the other.
                if (q.has("sexo") && client != null && !q.get("sexo").getAsString().equals(client.get("sexo").getAsString())) continue;
                JsonElement a = saved == null ? null : saved.getAsJsonObject("respostas").get(q.get("idPergunta").getAsString());
                q.addProperty("resposta", a == null ? "" : a.getAsString());
                rows.add(q);
            }
            JsonObject o = answer("GetAnamneseAnswersClient", client == null ? 0 : 1, rows);
            o.addProperty("hasAnswers", saved == null ? 0 : 1);
            return o;
        });
        route("apiAnamnese.php", "createAnamneseInquiry", r -> {
            r.auth();
            // A client has one anamnese sheet: once created it is only updated.
            if (find("clients", "numSocio", r.str("numSocio")) == null || find("anamneseAnswers", "numSocio", r.str("numSocio")) != null)
                return success(false);
            JsonObject a = new JsonObject();
            a.addProperty("numSocio", r.obj().get("numSocio").getAsInt());
            a.add("respostas", answers(r.obj(), "idPergunta"));
            table("anamneseAnswers").add(a);
            return success(true);
        });
        route("apiAnamnese.php", "updateAnamneseInquiry", r -> {
            r.auth();
            JsonObject a = find("anamneseAnswers", "numSocio", r.str("numSocio"));
            if (a == null) return success(false);
            a.add("respostas", answers(r.obj(), "idPergunta"));
            return success(true);
        });

        route("apiUsers.php", "getAllClientImagesOfBody", r -> {
            r.auth();
            JsonArray rows = new JsonArray();
            for (JsonElement e : table("bodyImages"))
                if (e.getAsJsonObject().get("numSocio").getAsString().equals(r.str("numSocio"))) rows.add(e);
            return answer("GetAllClientImagesOfBody", find("clients", "numSocio", r.str("numSocio")) == null ? 0 : 1, rows);
        });
        // The photo upload: the body is the JPEG itself; the answer names the path it is served under.
        route("sample.php", null, r -> {
            r.auth();
            if (r.body == null || r.body.length == 0) return success(false);
            String path = r.str("numSocio") + "_" + (GymServer.files.size() + 1);
            GymServer.files.put(BODY_IMAGES + path + ".jpg", r.body);
            JsonObject o = success(true);
            o.addProperty("path", path);
            return o;
        });
        route("apiUsers.php", "addClientImagesOfBody", r -> {
            r.auth();
            JsonObject in = r.obj();
            for (String k : new String[]{"path_imagemFrontal", "path_imagemPerfil"})
                if (!in.has(k) || !GymServer.files.containsKey(BODY_IMAGES + in.get(k).getAsString() + ".jpg")) return success(false);
            JsonObject row = new JsonObject();
            row.addProperty("id", nextId("bodyImages", "id"));
            row.addProperty("numSocio", in.get("numSocio").getAsInt());
            row.addProperty("data_registo", now(System.currentTimeMillis()));
            for (String k : new String[]{"path_imagemFrontal", "path_imagemPerfil", "observacoes"}) row.add(k, in.get(k));
            table("bodyImages").add(row);
            return success(true);
        });
    }

    /** The form rows: each category's header row, then its variables with the answer given. */
    static JsonArray variables(JsonObject respostas) {
        JsonArray rows = new JsonArray();
        for (JsonElement c : table("phyEvalCategories")) {
            JsonObject header = new JsonObject();
            header.add("descricao", c.getAsJsonObject().get("descricao"));
            rows.add(header);
            for (JsonElement e : table("phyEvalVariables")) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                if (!v.get("idCategoria").equals(c.getAsJsonObject().get("idCategoria"))) continue;
                JsonElement a = respostas.get(v.get("idVariavel").getAsString());
                v.addProperty("resposta", a == null ? "" : a.getAsString());
                rows.add(v);
            }
        }
        return rows;
    }

    /** Every required variable has an answer (not a blank, "0" or "-" placeholder). */
    static boolean complete(JsonObject in) {
        JsonObject given = answers(in, "idVariavel");
        for (JsonElement e : table("phyEvalVariables")) {
            JsonObject v = e.getAsJsonObject();
            JsonElement a = given.get(v.get("idVariavel").getAsString());
            if (v.get("required").getAsInt() == 1 && (a == null || a.getAsString().matches("|0|-"))) return false;
        }
        return true;
    }

    static void fill(JsonObject ev, JsonObject in) {
        for (String k : new String[]{"sex", "obj", "ati", "notes", "nextDate"}) if (in.has(k)) ev.add(k, in.get(k));
        ev.add("respostas", answers(in, "idVariavel"));
    }

    /** {"respostas": [{idKey: n, "resposta": s}, …]} as {n: s}. */
    static JsonObject answers(JsonObject in, String idKey) {
        JsonObject o = new JsonObject();
        if (in.has("respostas"))
            for (JsonElement e : in.getAsJsonArray("respostas"))
                o.add(e.getAsJsonObject().get(idKey).getAsString(), e.getAsJsonObject().get("resposta"));
        return o;
    }

    static JsonObject answer(String name, int success, JsonArray rows) {
        JsonObject o = new JsonObject();
        o.addProperty("success" + name, success);
        o.add(Character.toLowerCase(name.charAt(0)) + name.substring(1), rows);
        return o;
    }

    static JsonObject success(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("success", ok ? 1 : 0);
        return o;
    }

    static String now(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static byte[] jpeg(Color color) throws Exception {
        BufferedImage img = new BufferedImage(60, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 60, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
