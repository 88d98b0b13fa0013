package gymstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import static gymstub.GymServer.find;
import static gymstub.GymServer.route;
import static gymstub.GymServer.table;

/**
 * Stand-in server part for training: a client's plans, a new plan, a plan with its exercises and
 * evolution types, the recorded values of an exercise (list, add, update), the evolution chart
 * pages and the exercise images.
 */
public class Training {

    static final String[] FOLDERS = {"Musculacao", "musculacao", "TreinoFuncional", "treinoFuncional",
            "CardioFitness", "cardioFitness", "Alongamentos", "alongamentos"};

    public static void register() throws Exception {
        route("api.php", "getHistoricalOfTrainingPlan", r -> {
            r.auth();
            JsonArray list = new JsonArray();
            for (JsonElement e : table("trainingPlans"))
                if (e.getAsJsonObject().get("numSocio").getAsString().equals(r.str("numSocio"))) {
                    JsonObject plan = e.getAsJsonObject().deepCopy();
                    plan.remove("planos");
                    list.add(plan);
                }
            JsonObject o = new JsonObject();
            o.addProperty("successGetHistoricalOfTrainingPlan", list.size() > 0 ? 1 : 0);
            o.add("getHistoricalOfTrainingPlan", list);
            return o;
        });
        route("api.php", "addNewTrainingPlan", r -> {
            JsonObject emp = r.auth();
            JsonObject plan = new JsonObject();
            plan.addProperty("id_planoTreino", GymServer.nextId("trainingPlans", "id_planoTreino"));
            plan.addProperty("numSocio", Integer.parseInt(r.str("numSocio")));
            plan.addProperty("fk_idTipoPlanoTreino", 1);
            plan.addProperty("numEsquema", Integer.parseInt(r.str("numEsquema")));
            plan.add("Professor", emp.get("nickname"));
            for (String k : new String[]{"objectivo", "inicio", "fim"}) plan.addProperty(k, r.str(k));
            plan.addProperty("frequencia", Integer.parseInt(r.str("frequencia")));
            plan.addProperty("peso", 0);
            plan.addProperty("altura", 0);
            for (String k : new String[]{"metodoTreino", "modoAplicacao", "tipoTrabalhoMuscular", "intensidade", "observacoes"})
                plan.addProperty(k, "");
            plan.add("planos", new JsonArray());
            table("trainingPlans").add(plan);
            JsonObject o = new JsonObject();
            o.addProperty("successAddNewTrainingPlan", 1);
            o.add("id_planoTreino", plan.get("id_planoTreino"));
            return o;
        });
        route("api.php", "getTraininPlanMobileByID", Training::plan);
        route("api.php", "getHistoricOfEvolutionsByParameterNew", r -> {
            r.auth();
            JsonObject type = find("evolutionTypes", "idRelacaoEvolucaoGruposTreino", r.str("fk_idRelacaoEvolucaoGruposTreino"));
            JsonArray list = new JsonArray();
            for (JsonElement e : table("evolutions")) {
                JsonObject v = e.getAsJsonObject();
                if (type != null && same(v, "numSocio", r.str("fk_numSocio")) && same(v, "idExercicio", r.str("fk_idMaq"))
                        && same(v, "fk_idRelacaoEvolucaoGruposTreino", r.str("fk_idRelacaoEvolucaoGruposTreino"))) {
                    JsonObject row = new JsonObject();
                    row.add("id", v.get("id"));
                    row.add("valor", v.get("valor"));
                    row.add("data", v.get("data"));
                    row.add("unidade", type.get("abreviatura"));
                    list.add(row);
                }
            }
            JsonArray newestFirst = new JsonArray();
            for (int i = list.size() - 1; i >= 0; i--) newestFirst.add(list.get(i));
            JsonObject o = new JsonObject();
            o.addProperty("successGetHistoricOfEvolutionsByParameter", "1");
            // no rows: the key is left out, and the app says the client has no records of this type
            if (newestFirst.size() > 0) o.add("getHistoricOfEvolutionsByParameter", newestFirst);
            return o;
        });
        route("api.php", "addEvolutions", r -> {
            r.auth();
            JsonObject v = new JsonObject();
            v.addProperty("id", GymServer.nextId("evolutions", "id"));
            v.addProperty("numSocio", Integer.parseInt(r.str("numSocio")));
            for (String k : new String[]{"idExercicio", "id_planoTreino", "plano"}) v.addProperty(k, r.str(k));
            v.addProperty("type", Integer.parseInt(r.str("type")));
            v.addProperty("fk_idRelacaoEvolucaoGruposTreino", Integer.parseInt(r.str("fk_idRelacaoEvolucaoGruposTreino")));
            v.addProperty("valor", r.str("registo"));
            v.addProperty("data", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            table("evolutions").add(v);
            JsonObject o = new JsonObject();
            o.addProperty("success", "1");
            o.add("goalsReached", new JsonArray());
            return o;
        });
        route("api.php", "updateEvolutions", r -> {
            r.auth();
            JsonObject v = find("evolutions", "id", r.str("idRegist"));
            if (v != null) v.addProperty("valor", r.str("value"));
            JsonObject o = new JsonObject();
            o.addProperty("successUpdateEvolutions", v == null ? "0" : "1");
            return o;
        });
        route("indexMusculacao.php", "", Training::chart);
        route("indexCardio.php", "", Training::chart);
        route("indexTreinoFuncional.php", "", Training::chart);
        for (JsonElement e : table("planExercises")) {
            JsonObject x = e.getAsJsonObject();
            for (int i = 0; i < FOLDERS.length; i += 2)
                if (x.get("tipo").getAsString().equals(FOLDERS[i]))
                    GymServer.files.put("/fitbucket/images/LifeStyle/exercises/" + FOLDERS[i + 1] + "/"
                            + x.get("idExercicio").getAsString() + ".png", png(x.get("cor").getAsString()));
        }
    }

    static boolean same(JsonObject o, String field, String value) {
        return o.has(field) && o.get(field).getAsString().equals(value);
    }

    /** The plan of a client with its entries (each with its last value per evolution type), the evolution types and the plan letters. */
    static Object plan(GymServer.Req r) {
        r.auth();
        JsonObject plan = find("trainingPlans", "id_planoTreino", r.str("id_planoTreino"));
        JsonObject o = new JsonObject();
        if (plan == null || !same(plan, "numSocio", r.str("numSocio"))) {
            o.addProperty("successGetTraininPlanMobileByID", 0);
            return o;
        }
        JsonArray exercicios = new JsonArray();
        for (JsonElement e : table("planExercises")) {
            JsonObject x = e.getAsJsonObject().deepCopy();
            if (!same(x, "id_planoTreino", r.str("id_planoTreino"))) continue;
            JsonArray last = new JsonArray();
            for (JsonElement t : table("evolutionTypes")) {
                JsonObject type = t.getAsJsonObject();
                JsonObject latest = null;
                for (JsonElement v : table("evolutions")) {
                    JsonObject ev = v.getAsJsonObject();
                    if (same(ev, "numSocio", r.str("numSocio")) && same(ev, "idExercicio", x.get("idExercicio").getAsString())
                            && same(ev, "fk_idRelacaoEvolucaoGruposTreino", type.get("idRelacaoEvolucaoGruposTreino").getAsString()))
                        latest = ev;
                }
                if (latest == null) continue;
                JsonObject rec = new JsonObject();
                rec.add("id", x.get("idExercicio"));
                rec.add("idRelacaoEvolucaoGruposTreino", type.get("idRelacaoEvolucaoGruposTreino"));
                rec.add("registo", latest.get("valor"));
                rec.add("idEvolucoesTreino", type.get("idGruposPlanoTreino"));
                rec.add("descricao", type.get("descricaoEvolucao"));
                rec.add("iconName", type.get("iconName"));
                rec.add("abreviatura", type.get("abreviatura"));
                last.add(rec);
            }
            x.add("lastRecord", last);
            exercicios.add(x);
        }
        o.addProperty("successGetTraininPlanMobileByID", 1);
        o.add("numEsquema", plan.get("numEsquema"));
        o.add("planos", plan.get("planos"));
        o.add("exercicios", exercicios);
        o.add("evolucoes", table("evolutionTypes"));
        return o;
    }

    /** A small page with the values recorded for one exercise of a client, by evolution type. */
    static Object chart(GymServer.Req r) {
        JsonObject x = find("planExercises", "idExercicio", r.str("idExercicio"));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h2>Evolução");
        if (x != null) html.append(" - ").append(x.get("nome").getAsString());
        html.append("</h2>");
        for (JsonElement t : table("evolutionTypes")) {
            JsonObject type = t.getAsJsonObject();
            StringBuilder rows = new StringBuilder();
            for (JsonElement v : table("evolutions")) {
                JsonObject ev = v.getAsJsonObject();
                if (same(ev, "numSocio", r.str("numSocio")) && same(ev, "idExercicio", r.str("idExercicio"))
                        && same(ev, "fk_idRelacaoEvolucaoGruposTreino", type.get("idRelacaoEvolucaoGruposTreino").getAsString()))
                    rows.append("<tr><td>").append(ev.get("data").getAsString()).append("</td><td>")
                            .append(ev.get("valor").getAsString()).append(' ').append(type.get("abreviatura").getAsString()).append("</td></tr>");
            }
            if (rows.length() > 0)
                html.append("<h3>").append(type.get("descricaoEvolucao").getAsString()).append("</h3><table>").append(rows).append("</table>");
        }
        return html.append("</body></html>").toString();
    }

    static byte[] png(String rgb) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.decode("#" + rgb));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
