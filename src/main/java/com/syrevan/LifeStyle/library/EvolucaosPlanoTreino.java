package com.syrevan.LifeStyle.library;

/**
 * One kind of value that can be recorded for the exercises of a plan type (e.g. "Carga" in Kg):
 * regex checks a typed value, tipoResposta is "FLOAT" or "INT".
 */
public class EvolucaosPlanoTreino {

    public int idRelacaoEvolucaoGruposTreino;
    public int idGruposPlanoTreino;
    public String descricaoEvolucao;
    public String regex;
    public String tipoResposta;
    public String iconName;
    public String abreviatura;

    public EvolucaosPlanoTreino(int idRelacaoEvolucaoGruposTreino, int idGruposPlanoTreino, String descricaoEvolucao,
                                String regex, String tipoResposta, String iconName, String abreviatura) {
        this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
        this.idGruposPlanoTreino = idGruposPlanoTreino;
        this.descricaoEvolucao = descricaoEvolucao;
        this.regex = regex;
        this.tipoResposta = tipoResposta;
        this.iconName = iconName;
        this.abreviatura = abreviatura;
    }
}
