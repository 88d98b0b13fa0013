/*
 * Holder for one training plan's summary, filled once by the constructor and read through public
 * fields. Dates are kept as strings, and numeric values such as frequency, weight and height as
 * Integer, so any field may be null.
 */
package com.syrevan.LifeStyle.library;

public class TrainingPlanInfo {
    public Integer id_planoTreino;
    public String professor;
    public Integer numEsquema;
    public String objectivo;
    public String inicio;
    public String fim;
    public Integer frequencia;
    public Integer peso;
    public Integer altura;
    public String metodoTreino;
    public String modoAplicacao;
    public String tipoTrabalhoMuscular;
    public String intensidade;
    public String observacoes;

    public TrainingPlanInfo(Integer id_planoTreino, String professor, Integer numEsquema, String objectivo,
                            String inicio, String fim, Integer frequencia, Integer peso, Integer altura,
                            String metodoTreino, String modoAplicacao, String tipoTrabalhoMuscular,
                            String intensidade, String observacoes){
        // Many parameters share a type, so call sites must pass arguments in the declared order,
        // since a swap still compiles.
        this.id_planoTreino = id_planoTreino;
        this.professor = professor;
        this.numEsquema = numEsquema;
        this.objectivo = objectivo;
        this.inicio = inicio;
        this.fim = fim;
        this.frequencia = frequencia;
        this.peso = peso;
        this.altura = altura;
        this.metodoTreino = metodoTreino;
        this.modoAplicacao = modoAplicacao;
        this.tipoTrabalhoMuscular = tipoTrabalhoMuscular;
        this.intensidade = intensidade;
        this.observacoes = observacoes;

    }
}
