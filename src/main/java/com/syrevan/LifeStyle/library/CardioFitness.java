/*
 * A cardio exercise entry. Alongside the base SubPlanoTreino fields it holds prescribed values
 * (time, speed, incline or level, FCT) and three recorded values: distance, calories and heart
 * rate. Every added field has a setter, so the prescription and the records can both be updated
 * after construction. clone copies prescription and records together into a new instance.
 */
package com.syrevan.LifeStyle.library;

public class CardioFitness extends SubPlanoTreino{

	private String tempo;
	private String velocidade;
	/**
	 * The constructor parameter inclinacaoNivel and the getter getInclinacaoNivel use this value,
	 * while the field and its setter setInclinacaiNivel are spelled differently. Search for both
	 * spellings when renaming.
	 */
	private String inclinacaiNivel;
	private String FCT;
	
	/**
	 * The reg fields have setters, so recorded results can be filled in after the object is built.
	 */
	private String regDistancia;
	private String regCalorias;
	private String regFrequenciaCardiaca;
	
	/**
	 * Parameter order is base name data first, then the four prescription values, then figura,
	 * especificacao, idExercicio and obs, and finally the three recorded values.
	 */
	public CardioFitness(char plano, String nome, String sequencia, 
			String tempo, String velocidade, String inclinacaoNivel, String FCT, String figura, 
			String especificacao, String idExercicio, String obs, String regDistancia, String regCalorias, String regFrequenciaCardiaca){		
		super(plano, nome, sequencia, figura, especificacao, idExercicio, obs);

		this.tempo = tempo;
		this.velocidade = velocidade;
		this.inclinacaiNivel = inclinacaoNivel;
		this.FCT = FCT;
		this.regDistancia = regDistancia;
		this.regCalorias = regCalorias;
		this.regFrequenciaCardiaca = regFrequenciaCardiaca;
	}

	public String getTempo(){
		return tempo;
	}

	public String getVelocidade() {
		return velocidade;
	}

	public String getInclinacaoNivel(){
		return inclinacaiNivel;
	}

	public String getFCT(){
		return FCT;
	}

	public String getRegDistancia(){
		return regDistancia;
	}

	public String getRegCalorias(){
		return regCalorias;
	}
	
	public String getRegFrequenciaCardiaca(){
		return regFrequenciaCardiaca;
	}
	
	public void setRegFrequenciaCardiaca(String freqCardiaca){
		regFrequenciaCardiaca = freqCardiaca;
	}
	
	public void setRegDistancia(String distancia){
		regDistancia = distancia;
	}
	
	public void setRegCalorias(String calorias){
		regCalorias = calorias;
	}
	
	public void setTempo(String val){
		tempo = val;
	}
	
	public void setVelocidade(String val){
		velocidade = val;
	}
	
	public void setInclinacaiNivel(String val){
		inclinacaiNivel = val;
	}
	
	public void setFCT(String val){
		FCT = val;
	}

	/**
	 * Passes the recorded values as well, so a clone also carries any results already stored on
	 * the original.
	 */
	@Override
	public CardioFitness clone(){
		return new CardioFitness(super.getPlano(), super.getNome(),
				super.getSequencia(), this.getTempo(), this.getVelocidade(), this.getInclinacaoNivel(), this.getFCT(), super.getFigura(),
				super.getEspecificacao(), super.getIdExercicio(),super.getObservacoes(), this.getRegDistancia(), this.getRegCalorias(), this.getRegFrequenciaCardiaca());
	}
	
}
