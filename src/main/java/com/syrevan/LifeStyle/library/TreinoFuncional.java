/*
 * Holds one functional-training entry. The plan fields shared with other entries go to
 * SubPlanoTreino's constructor, and the four timing fields stay here as unparsed strings.
 */
package com.syrevan.LifeStyle.library;

/**
 * A functional-training entry in a plan: series, repetitions, rest interval and duration, kept as
 * text as given ("0" means no timer, a range like "30-60" is allowed).
 */
public class TreinoFuncional extends SubPlanoTreino {

    private String series;
    private String repeticoes;
    private String intervalo;
    private String tempo;

    public TreinoFuncional(char plano, String nome, String sequencia, String series, String repeticoes,
                           String intervalo, String tempo, String figura, String especificacao,
                           String idExercicio, String observacoes) {
        super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
        this.series = series;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.tempo = tempo;
    }

    public String getSeries() {
        return series;
    }

    public String getRepeticoes() {
        return repeticoes;
    }

    public String getIntervalo() {
        return intervalo;
    }

    public String getTempo() {
        return tempo;
    }

    /**
     * Builds a new instance from the same values, reading the base fields through the getters, so
     * the copy is a separate TreinoFuncional object.
     */
    @Override
    public TreinoFuncional clone() {
        return new TreinoFuncional(getPlano(), getNome(), getSequencia(), series, repeticoes, intervalo, tempo,
                getFigura(), getEspecificacao(), getIdExercicio(), getObservacoes());
    }
}
