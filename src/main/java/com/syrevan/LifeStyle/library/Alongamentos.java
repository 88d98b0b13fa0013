/*
 * A stretching entry in a training plan, extending SubPlanoTreino with series, time and agonist
 * muscle, all kept as strings. Series and time have setters, but the agonist muscle is set only
 * through the constructor. clone builds a fresh object from the current values.
 */
package com.syrevan.LifeStyle.library;

public class Alongamentos extends SubPlanoTreino{

	private String tempo;
	private String musculoAgonista;
	private String series;
	
	public Alongamentos(char plano, String nome,  String sequencia, 
			String series, String tempo, String figura, String especificacao, 
			String idExercicio, String musculoAgonista, String obs){		
		super(plano, nome, sequencia, figura, especificacao, idExercicio, obs);

		this.series = series;
		this.tempo = tempo;
		this.musculoAgonista = musculoAgonista;		
	} 
	
	public String getSeries(){
		return series;
	}
	
	public String getTempo(){
		return tempo;
	}

	public String getMusculoAgonista() {
		return musculoAgonista;
	}
	
	public void setSeries(String val){
		series = val;
	}
	
	public void setTempo(String val){
		tempo = val;
	}
	
	/**
	 * The arguments follow the constructor's order, with series before time. They are all Strings,
	 * so swapping two of them would still compile.
	 */
	@Override
	public Alongamentos clone(){
		return new Alongamentos(getPlano(), getNome(),
				getSequencia(), getSeries(), getTempo(), getFigura(), getEspecificacao(), getIdExercicio(), getMusculoAgonista(), getObservacoes());
	}
	
}
