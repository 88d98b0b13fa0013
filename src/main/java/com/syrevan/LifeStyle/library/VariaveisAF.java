package com.syrevan.LifeStyle.library;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One row of the physical evaluation or anamnese form: a header (idTipoPergunta null) or a
 * question with its answer. type 1 rows are anamnese questions, whose text is descricao.
 * valid: 1 right, 2 wrong, 3 required and missing.
 */
public class VariaveisAF {

    public Integer id;
    public int type;
    public String descricao;
    public String descricaoVariavel;
    public Integer idTipoPergunta;
    public String inputType;
    public String abreviaturaUnidade;
    public Integer required;
    public String regex;
    public boolean hasTag;
    public String tag;
    public boolean hasFormula;
    public String formula;
    public Integer casasDecimais;
    private String answer;
    private int valid = 1;

    /** A row of the server's answer; idKey names its id ("idVariavel" or "idPergunta"). */
    public static VariaveisAF fromJson(JSONObject row, String idKey, int type) {
        VariaveisAF v = new VariaveisAF();
        v.type = type;
        v.id = row.isNull(idKey) ? null : row.optInt(idKey);
        v.descricao = row.optString("descricao", "");
        v.descricaoVariavel = row.optString("descricaoVariavel", "");
        v.idTipoPergunta = row.isNull("idTipoPergunta") ? null : row.optInt("idTipoPergunta");
        v.inputType = row.optString("inputType", "STRING");
        v.abreviaturaUnidade = row.optString("abreviaturaUnidade", "");
        v.required = row.optInt("required", 0);
        v.regex = row.optString("regex", ".*");
        v.hasTag = !row.isNull("tag");
        v.tag = row.optString("tag", null);
        v.hasFormula = !row.isNull("formula");
        v.formula = row.optString("formula", null);
        v.casasDecimais = row.optInt("casasDecimais", 0);
        v.answer = row.optString("resposta", "");
        return v;
    }

    /**
     * True when no question holds a wrong answer and no required one is left blank or at its
     * placeholder ("0", "-"); the blank required ones are marked 3 so the form shows them red.
     */
    public static boolean validate(List<VariaveisAF> items) {
        boolean ok = true;
        for (VariaveisAF v : items) {
            if (v.idTipoPergunta == null || v.idTipoPergunta == 4 || v.hasFormula) continue;
            if (v.required == 1 && (v.answer.isEmpty() || v.answer.equals("0") || v.answer.equals("-"))) v.valid = 3;
            if (v.valid != 1) ok = false;
        }
        return ok;
    }

    /** The answers to send: [{idKey: id, "resposta": answer}, …] of every question row. */
    public static JSONArray answers(List<VariaveisAF> items, String idKey) throws JSONException {
        JSONArray list = new JSONArray();
        for (VariaveisAF v : items) {
            if (v.id != null) list.put(new JSONObject().put(idKey, v.id).put("resposta", v.answer));
        }
        return list;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public int getValid() {
        return valid;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }
}
