/*
 * A strength-training exercise that adds prescription fields (series, load, repetitions, rest
 * interval, agonist muscle, stretching exercise id, machine number and two load registers) to the
 * shared exercise fields held by SubPlanoTreino. All values are strings passed straight through
 * the constructor. Only the prescription and register fields have setters; muscle, stretching id
 * and machine number stay fixed after construction. clone rebuilds an instance from the getters,
 * so it carries only constructor values. Parent state set later, such as video, finalizado,
 * id_planoExercicio, lastRecord, colapsed and the image, starts at its defaults in the copy.
 */
package com.syrevan.LifeStyle.library;

public class Musculacao extends SubPlanoTreino {

    private String series;
    private String carga;
    private String repeticoes;
    private String intervalo;
    private String musculoAgonista;
    private String idExercicioAlongamento;
    private String numeroMaq;
    private String regCarga;
    private String regCargaRM;


    public Musculacao(char plano, String nome, String sequencia, String series,
                      String carga, String repeticoes, String intervalo, String figura,
                      String especificacao, String idExercicio, String musculoAgonista,
                      String idExercicioAlongamento, String numeroMaq, String observacoes,
                      String regCarga, String regCargaRM) {
        // The parent takes its shared fields in its own order, which differs from this
        // constructor's parameter order.
        super(plano, nome, sequencia, figura, especificacao, idExercicio, observacoes);
        this.series = series;
        this.carga = carga;
        this.repeticoes = repeticoes;
        this.intervalo = intervalo;
        this.musculoAgonista = musculoAgonista;
        this.idExercicioAlongamento = idExercicioAlongamento;
        this.numeroMaq = numeroMaq;
        this.regCarga = regCarga;
        this.regCargaRM = regCargaRM;
    }

    public String getSeries() {
        return series;
    }

    public String getCarga() {
        return carga;
    }

    public String getRepeticoes() {
        return repeticoes;
    }

    public String getIntervalo() {
        return intervalo;
    }

    public String getMusculoAgonista() {
        return musculoAgonista;
    }

    public String getIdExercicioAlongamento() {
        return idExercicioAlongamento;
    }

    /**
     * The getter name differs from the field name numeroMaq.
     */
    public String getNumeroMaquina() {
        return numeroMaq;
    }

    public String getRegCarga() {
        return regCarga;
    }

    public String getRegCargaRM() {
        return regCargaRM;
    }

    /**
     * Despite the parameter name, this writes regCarga and leaves the carga field untouched.
     */
    public void setRegCarga(String carga) {
        this.regCarga = carga;
    }

    public void setRegCargaRM(String cargaRM) {
        this.regCargaRM = cargaRM;
    }

    public void setSeries(String series) {
        this.series = series;
    }

    public void setCarga(String carga) {
        this.carga = carga;
    }

    public void setRepeticoes(String repeticoes) {
        this.repeticoes = repeticoes;
    }

    public void setIntervalo(String intervalo) {
        this.intervalo = intervalo;
    }

    @Override
    public Musculacao clone(){
        // Arguments must follow the constructor's parameter order exactly. Every parameter but
        // plano is a String, so swapping two still compiles.
        return new Musculacao (super.getPlano(),
                super.getNome(),
                super.getSequencia(),
                this.getSeries(),
                this.getCarga(),
                this.getRepeticoes(),
                this.getIntervalo(),
                super.getFigura(),
                super.getEspecificacao(),
                super.getIdExercicio(),
                this.getMusculoAgonista(),
                this.getIdExercicioAlongamento(),
                this.getNumeroMaquina(),
                super.getObservacoes(),
                this.getRegCarga(),
                this.getRegCargaRM());
    }
}
