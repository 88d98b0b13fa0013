package gymstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static gymstub.GymServer.find;
import static gymstub.GymServer.route;
import static gymstub.GymServer.table;

/**
 * Stand-in server part for clients: a gym's clients with their managers (one employee per area of
 * managerAreas; the first area is the client's "gestor") and plans, a manager change, the plans a
 * training can be started with and the start, and the two client upload scripts, whose photos are
 * served back at the clients list's photo URL.
 */
public class Clients {

    static final String PHOTOS = "/example-bucket/images/users/";

    public static void register() {
        route("apiUsers.php", "getAllUsersOfEmployeesAppsNew", r -> {
            JsonObject emp = r.auth();
            JsonObject gym = find("gyms", "nome", r.str("gymName"));
            JsonArray areas = table("managerAreas");
            JsonArray types = new JsonArray();
            for (int i = 1; i < areas.size(); i++) types.add(areas.get(i).getAsJsonObject().get("descricao"));
            JsonArray list = new JsonArray();
            for (JsonElement e : table("clients")) {
                JsonObject c = e.getAsJsonObject();
                if (gym == null || !c.get("idGinasio").equals(gym.get("id"))) continue;
                boolean hidden = c.has("protegido");
                JsonObject o = new JsonObject();
                o.add("numSocio", c.get("numSocio"));
                o.addProperty("nome", hidden ? "Protegido" : c.get("nome").getAsString());
                o.addProperty("email", hidden ? "" : c.get("email").getAsString());
                o.addProperty("numeroTelemovel", hidden ? "" : c.get("telefone").getAsString());
                o.add("dataIncricao", c.get("dataInscricao"));
                o.add("dataDeNascimento", c.get("dataNascimento"));
                o.add("sexo", c.get("sexo"));
                o.add("hasApp", c.get("hasApp"));
                o.addProperty("codRegisto", "");
                o.addProperty("ratio", "0");
                o.addProperty("countDays", "0");
                JsonObject managers = c.getAsJsonObject("managers");
                int mine = 0;
                for (int i = 0; i < areas.size(); i++) {
                    JsonObject area = areas.get(i).getAsJsonObject();
                    JsonElement num = managers.get(area.get("idAreaResponsavel").getAsString());
                    JsonObject m = num == null ? null : find("employees", "numFuncionario", num.getAsString());
                    if (num != null && num.equals(emp.get("numFuncionario"))) mine = 1;
                    o.addProperty(i == 0 ? "nickname" : area.get("descricao").getAsString(), m == null ? "" : m.get("nickname").getAsString());
                }
                o.addProperty("pertenceMinhaCarteira", mine);
                JsonObject last = null;
                for (JsonObject p : plans(c))
                    if (p.get("fk_idTipoPlanoTreino").getAsInt() == 1 && (last == null || p.get("numEsquema").getAsInt() > last.get("numEsquema").getAsInt()))
                        last = p;
                JsonObject open = c.has("id_planoTreinoToOpen") ? find("trainingPlans", "id_planoTreino", c.get("id_planoTreinoToOpen")) : null;
                // Gson leaves JSON nulls out: "null" is what the app reads for one
                o.addProperty("id_planoTreino", last == null ? "null" : last.get("id_planoTreino").getAsString());
                o.addProperty("numEsquema", last == null ? "null" : last.get("numEsquema").getAsString());
                o.addProperty("id_planoTreinoToOpen", open == null ? "null" : open.get("id_planoTreino").getAsString());
                o.addProperty("numEsquemaToOpen", open == null ? "null" : open.get("numEsquema").getAsString());
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("canUpdateManagers", emp.get("cod_cargo").getAsString().equals("1") ? 1 : 0);
            o.add("getAllUsersOfEmployeesApps", list);
            o.add("spinnerItems", types);
            o.add("managerTypesAndIds", areas);
            o.add("gestorLabel", areas.get(0).getAsJsonObject().get("descricao"));
            return o;
        });
        route("apiUsers.php", "updateClientsResponsables", r -> {
            JsonObject emp = r.auth();
            JsonObject c = find("clients", "numSocio", r.str("numSocio"));
            boolean ok = c != null && emp.get("cod_cargo").getAsString().equals("1")
                    && find("managerAreas", "idAreaResponsavel", r.str("idAreaResponsavel")) != null
                    && find("employees", "numFuncionario", r.str("numFuncionario")) != null;
            if (ok) c.getAsJsonObject("managers").addProperty(r.str("idAreaResponsavel"), Integer.parseInt(r.str("numFuncionario")));
            JsonObject o = new JsonObject();
            o.addProperty("successUpdateClientsResponsables", ok ? 1 : 0);
            return o;
        });
        // the client's latest training plan and latest challenge
        route("api.php", "getAllTrainingPlanThatProfCanOpen", r -> {
            r.auth();
            JsonObject c = find("clients", "numSocio", r.str("numSocio"));
            JsonObject[] latest = new JsonObject[3];
            for (JsonObject p : c == null ? new JsonObject[0] : plans(c)) {
                int type = p.get("fk_idTipoPlanoTreino").getAsInt();
                if (latest[type] == null || p.get("numEsquema").getAsInt() > latest[type].get("numEsquema").getAsInt()) latest[type] = p;
            }
            JsonArray list = new JsonArray();
            for (int type = 1; type <= 2; type++) {
                if (latest[type] == null) continue;
                JsonObject o = new JsonObject();
                o.add("id_planoTreino", latest[type].get("id_planoTreino"));
                o.addProperty("descricao", (type == 1 ? "Plano de Treino nº" + latest[type].get("numEsquema").getAsString() : "Desafio")
                        + " - " + latest[type].get("objectivo").getAsString());
                list.add(o);
            }
            JsonObject o = new JsonObject();
            o.addProperty("successGetAllTrainingPlanThatProfCanOpen", 1);
            o.add("getAllTrainingPlanThatProfCanOpen", list);
            return o;
        });
        route("api.php", "startTrainningPlan", r -> {
            r.auth();
            JsonObject c = find("clients", "numSocio", r.str("numSocio"));
            JsonObject p = find("trainingPlans", "id_planoTreino", r.str("id_planoTreino"));
            boolean ok = c != null && p != null && p.get("numSocio").equals(c.get("numSocio"));
            if (ok) c.add("id_planoTreinoToOpen", p.get("id_planoTreino"));
            JsonObject o = new JsonObject();
            o.addProperty("successStartTrainningPlan", ok ? 1 : 0);
            return o;
        });
        // Upload scripts: "success" 0 not added, 1 added, 2 added without a photo, 3 number taken;
        // 4 not updated, 5 updated, 6 updated without a photo. The form names no gym: a new client
        // joins the club's first gym.
        route("sample_upload_mobile.php", "", r -> {
            if (blank(r, "num") || blank(r, "nome") || blank(r, "data_inscricao") || !r.str("num").matches("\\d+")) return success(0);
            if (find("clients", "numSocio", r.str("num")) != null) return success(3);
            JsonObject c = new JsonObject();
            c.addProperty("numSocio", Integer.parseInt(r.str("num")));
            c.addProperty("telefone", "");
            c.add("idGinasio", table("gyms").get(0).getAsJsonObject().get("id"));
            c.addProperty("hasApp", "0");
            c.add("managers", new JsonObject());
            fill(c, r);
            table("clients").add(c);
            return success(photo(r) ? 1 : 2);
        });
        route("sample_update_user_mobile.php", "", r -> {
            JsonObject c = find("clients", "numSocio", r.str("num"));
            if (c == null || blank(r, "nome") || blank(r, "data_inscricao")) return success(4);
            fill(c, r);
            return success(photo(r) ? 5 : 6);
        });
    }

    static JsonObject[] plans(JsonObject client) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : table("trainingPlans"))
            if (e.getAsJsonObject().get("numSocio").equals(client.get("numSocio"))) list.add(e.getAsJsonObject());
        return list.toArray(new JsonObject[0]);
    }

    static boolean blank(GymServer.Req r, String k) {
        return r.str(k) == null || r.str(k).trim().isEmpty();
    }

    static void fill(JsonObject c, GymServer.Req r) {
        c.addProperty("nome", r.str("nome"));
        c.addProperty("email", r.str("email") == null ? "" : r.str("email"));
        c.addProperty("dataInscricao", r.str("data_inscricao"));
        c.addProperty("dataNascimento", r.str("data_nascimento") == null ? "" : r.str("data_nascimento"));
        c.addProperty("sexo", "M".equals(r.str("sexo")) ? "M" : "F");
    }

    /** Keeps an uploaded photo, served back at the list's photo URL; false when none came. */
    static boolean photo(GymServer.Req r) {
        byte[] img = r.files.get("image_source");
        if (img == null || img.length == 0) return false;
        GymServer.files.put(PHOTOS + r.str("num") + ".jpg", img);
        return true;
    }

    static JsonObject success(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("success", String.valueOf(code));
        return o;
    }
}
