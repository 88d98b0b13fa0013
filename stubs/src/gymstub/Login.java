package gymstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static gymstub.GymServer.find;
import static gymstub.GymServer.route;
import static gymstub.GymServer.table;

/** Stand-in server part: employee login, token renewal, account creation and the gym's employees. */
public class Login {

    public static void register() {
        route("apiUsers.php", "loginUserEmployee", Login::login);
        route("apiUsers.php", "generateTokenByEmployee", r -> {
            JsonObject emp = find("employees", "username", r.str("username"));
            JsonObject o = new JsonObject();
            boolean ok = emp != null && emp.get("password").getAsString().equals(r.str("password"));
            o.addProperty("success", ok ? 1 : 0);
            if (ok) o.addProperty("accessToken", GymServer.issueToken(emp));
            return o;
        });
        route("apiUsers.php", "createEmployeeAccount", Login::createAccount);
        route("apiUsers.php", "getAllEmployeesOfGym", r -> {
            r.auth();
            JsonObject gym = find("gyms", "nome", r.str("gymName"));
            JsonArray list = new JsonArray();
            for (JsonElement e : table("employees")) {
                JsonObject emp = e.getAsJsonObject();
                if (gym != null && emp.getAsJsonArray("gyms").contains(gym.get("id"))) {
                    JsonObject o = new JsonObject();
                    o.add("numFuncionario", emp.get("numFuncionario"));
                    o.add("nickname", emp.get("nickname"));
                    list.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("successGetAllEmployeesOfGym", gym == null ? 0 : 1);
            o.add("getAllEmployeesOfGym", list);
            return o;
        });
    }

    static JsonObject createAccount(GymServer.Req r) {
        JsonObject emp = find("employees", "codRegisto", r.str("codRegisto").toUpperCase());
        JsonObject o = new JsonObject();
        o.addProperty("title", "Criação de Conta");
        if (emp == null) {
            o.addProperty("successCreateEmployeeAccount", 0);
            o.addProperty("message", "O código de registo não é válido ou já foi utilizado.");
        } else if (find("employees", "username", r.str("username")) != null) {
            o.addProperty("successCreateEmployeeAccount", 0);
            o.addProperty("message", "O nome de utilizador já existe, por favor escolha outro.");
        } else {
            emp.addProperty("username", r.str("username"));
            emp.addProperty("password", r.str("password"));
            emp.remove("codRegisto");
            o.addProperty("successCreateEmployeeAccount", 1);
            o.addProperty("message", "A sua conta foi criada com sucesso.");
        }
        return o;
    }

    static JsonObject login(GymServer.Req r) {
        JsonObject emp = find("employees", "username", r.str("username"));
        JsonObject o = new JsonObject();
        if (emp == null || !emp.get("password").getAsString().equals(r.str("password"))) {
            o.addProperty("success", 0);
            o.addProperty("message", emp == null ? "Utilizador não encontrado." : "Palavra-passe incorreta.");
            return o;
        }
        o.addProperty("success", 1);
        o.addProperty("accessToken", GymServer.issueToken(emp));
        for (String k : new String[]{"numFuncionario", "nickname", "nome", "cargo", "cod_cargo"}) o.addProperty(k, emp.get(k).getAsString());
        JsonArray gyms = new JsonArray();
        for (JsonElement id : emp.getAsJsonArray("gyms")) gyms.add(find("gyms", "id", id.getAsString()));
        o.add("gyms", gyms);
        o.add("modulos", emp.get("modulos"));
        return o;
    }
}
