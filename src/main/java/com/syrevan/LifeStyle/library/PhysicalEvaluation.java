/*
 * Plain holder for one physical evaluation, with public fields set by the constructor except
 * nextDate. nextDate starts null and changes only through setNextDate.
 */
package com.syrevan.LifeStyle.library;

public class PhysicalEvaluation {

    public Integer idAvaliacaoFisica;
    public String dataRegisto;
    public Integer fk_numFuncionario;
    public String nickname;
    public Integer sex;
    public String obj;
    public String ati;
    public String notes;
    public Integer fk_idTiposAvaliacaoFisica;
    public String nextDate;

    public PhysicalEvaluation(Integer idAvaliacaoFisica, String dataRegisto, Integer fk_numFuncionario,
                              String nickname, Integer sex, String obj, String ati, String notes,
                              int fk_idTiposAvaliacaoFisica){

        this.idAvaliacaoFisica = idAvaliacaoFisica;
        this.dataRegisto = dataRegisto;
        this.fk_numFuncionario = fk_numFuncionario;
        this.nickname = nickname;
        this.sex = sex;
        this.obj = obj;
        this.ati = ati;
        this.notes = notes;
        // The int parameter is boxed into the Integer field, so unlike the other Integer fields it
        // is never null after construction.
        this.fk_idTiposAvaliacaoFisica = fk_idTiposAvaliacaoFisica;

    }
    public String getNextDate(){
        return nextDate;
    }

    public void setNextDate(String s){
        nextDate = s;
    }

}
