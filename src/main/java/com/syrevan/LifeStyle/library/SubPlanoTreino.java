/*
 * Abstract base for one exercise in a training plan. It holds the fields every exercise type
 * shares, a list of recorded evolution entries, a UI collapse flag and a loaded image. It extends
 * Observable so that setting the image notifies observers, letting a view update when the image
 * arrives after the exercise was shown. Exercises sort by sequencia parsed as an integer, and
 * subclasses must supply clone.
 */
package com.syrevan.LifeStyle.library;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

public abstract class SubPlanoTreino extends Observable implements Comparable<SubPlanoTreino> {

    private Bitmap imageExercise;
    private char plano;
    private String nome;
    private String sequencia;
    private String figura;
    private String especificacao;
    private String observacoes;
    private String idExercicio;
    private String video;
    /**
     * Null until setFinalizado is called, so callers must handle three states.
     */
    private Boolean finalizado;
    private Integer id_planoExercicio;
    private Date datafinalizado;

    /**
     * Starts empty, and no setter replaces it.
     */
    private ArrayList<Record> lastRecord = new ArrayList<>();
    /**
     * Every exercise starts collapsed.
     */
    private boolean colapsed = true;

    public SubPlanoTreino(char plano, String nome, String sequencia, String figura,
                          String especificacao, String idExercicio, String observacoes){

        this.plano = plano;
        this.nome = nome;
        this.sequencia = sequencia;
        this.figura = figura;
        this.especificacao = especificacao;
        this.observacoes = observacoes;
        this.idExercicio = idExercicio;
    }

    /**
     * One recorded value for an exercise. It is a plain holder with public fields filled by the
     * constructor.
     */
    public static class Record {
        public String descricao;
        public String iconName;
        public Integer idEvolucoesTreino;
        public Integer id;
        public Integer idRelacaoEvolucaoGruposTreino;
        public String abreviatura;
        public String registo;

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo,
                      Integer idEvolucoesTreino, String descricao, String iconName, String abreviatura){
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
        }
    }

    /**
     * Empty until records are added. The returned list is the live one, not a copy.
     */
    public ArrayList<Record> getLastRecord(){
        return lastRecord;
    }

    public void addLastRecord(Record record){
        if(lastRecord == null)
            lastRecord = new ArrayList<>();
        // Records are appended in call order, and duplicates are kept.
        lastRecord.add(record);
    }

    public char getPlano() {
        return plano;
    }

    public String getNome() {
        return nome;
    }

    public String getSequencia() {
        return sequencia;
    }

    public void setSequencia(String s){
        sequencia = s;
    }

    public String getFigura() {
        return figura;
    }

    public String getEspecificacao() {
        return especificacao;
    }

    public String getObservacoes() {
        return observacoes;
    }

    public String getIdExercicio() {
        return idExercicio;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public boolean isColapsed(){
        return colapsed;
    }

    public void setColapsed(boolean colapsed){
        this.colapsed = colapsed;
    }

    public String getVideo() {
        return video;
    }

    public Integer getId_planoExercicio() {
        return id_planoExercicio;
    }

    public void setId_planoExercicio(Integer id_planoExercicio) {
        this.id_planoExercicio = id_planoExercicio;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public Boolean getFinalizado() {
        return finalizado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }

    public Date getDatafinalizado() {
        return datafinalizado;
    }

    public void setDatafinalizado(Date datafinalizado) {
        this.datafinalizado = datafinalizado;
    }

    public void setImageExercise(Bitmap imageExercise){
        this.imageExercise = imageExercise;
        // setChanged must come first, or Observable skips the notification. Observers receive a
        // null argument on the calling thread, even if the same bitmap is set again.
        setChanged();
        notifyObservers();
    }

    public Bitmap getImageExercise(){
        return imageExercise;
    }

    /**
     * Redeclared as public and abstract without a checked exception, so callers can copy any
     * exercise through this type without catching CloneNotSupportedException.
     */
    @Override
    public abstract SubPlanoTreino clone ();


    @Override
    public int compareTo(@NonNull SubPlanoTreino another) {
        // sequencia must parse as an int, or this throws. Ordering is numeric, so "2" comes before
        // "10". Equal sequences compare as 0.
        return Integer.compare(Integer.parseInt(sequencia), Integer.parseInt(another.sequencia));
    }
}
