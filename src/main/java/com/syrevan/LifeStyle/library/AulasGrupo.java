/*
 * A group class entry that adds schedule, duration, calorie expenditure, location, the nickname
 * and staff number of the person attached, a short description, a code and total capacity to the
 * base SubPlanoTreino fields. Every added field is a String. None has a setter, so each one keeps
 * its constructor value for the life of the object. clone copies all of them, plus the base
 * fields, into a new instance.
 */
package com.syrevan.LifeStyle.library;

public class AulasGrupo extends SubPlanoTreino{

	private String diaSemana;
	private String hora;
	private String duracao;
	private String gastoCalorico;
	private String localAtividade;
	private String nickname;
	private String numFuncionario;
	private String descricao_breve;
	private String code;
	private String lotacaoTotal;

	/**
	 * Of the 17 parameters, plano, nome, sequencia, figura, especificacao, idExercicio and obs go
	 * to the superclass. figura sits between numFuncionario and descricao_breve, while the other
	 * base values come last.
	 */
	public AulasGrupo(char plano, String nome, String sequencia,
			String diaSemana, String hora, String duracao, String gastoCalorico, String localAtividade,
			String nickname, String numFuncionario, String figura,
			String descricao_breve, String code, String lotacaoTotal, String especificacao, 
			String idExercicio, String obs
			) {
		
		super(plano, nome, sequencia, figura, especificacao, idExercicio, obs);
		this.diaSemana = diaSemana;
		this.hora = hora;
		this.duracao = duracao;
		this.gastoCalorico = gastoCalorico;
		this.localAtividade = localAtividade;
		this.nickname = nickname;
		this.numFuncionario = numFuncionario;
		this.descricao_breve = descricao_breve;
		this.code = code;
		this.lotacaoTotal = lotacaoTotal;
	}

	public String getdiaSemana() {
		return diaSemana;
	}

	public String getNumFuncionario() {
		return numFuncionario;
	}

	public String getHora() {
		return hora;
	}

	public String getDuracao() {
		return duracao;
	}

	public String getGastoCalorico() {
		return gastoCalorico;
	}

	public String getLocalAtividade() {
		return localAtividade;
	}

	public String getNickname() {
		return nickname;
	}

	public String getDescricaoBreve() {
		return descricao_breve;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getLotacaoTotal() {
		return lotacaoTotal;
	}
	
	/**
	 * The argument order must match the constructor exactly. All parameters after plano are
	 * Strings, so a misplaced argument would still compile.
	 */
	@Override
	public AulasGrupo clone(){
		return new AulasGrupo(getPlano(), getNome(),
				getSequencia(), getdiaSemana(), getHora(), getDuracao(), getGastoCalorico(), getLocalAtividade(), getNickname(),
				getNumFuncionario(), getFigura(), getDescricaoBreve(), getCode(), getLotacaoTotal(), super.getEspecificacao(),super.getIdExercicio(), super.getObservacoes());
	}
}
