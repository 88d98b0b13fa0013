/*
 * Works out one image address for each exercise in a training plan and passes each address to an
 * ImageLoaderExeImages that displays it on a single image button. The constructor stores the plan,
 * button and current exercise and builds the loader with the current exercise. It then loads the
 * images at once, so creating the object is enough to start loading.
 */
package com.syrevan.LifeStyle.lazyImages;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageButton;

import com.syrevan.LifeStyle.library.Constants;
import com.syrevan.LifeStyle.library.ListaPlanoTreino;
import com.syrevan.LifeStyle.library.SubPlanoTreino;

public class LazyAdapterExeImages {

	private Activity activity;
	private LayoutInflater inflater = null;
	public ImageLoaderExeImages imageLoader;
	private SubPlanoTreino firstExercise;
	private ListaPlanoTreino planoTreino;
	public ImageButton bt_imagemExercicio;
	
	
	public LazyAdapterExeImages(Activity a, ListaPlanoTreino plano, ImageButton bt_imagemExercicio, SubPlanoTreino exercicioAtual){
		firstExercise = exercicioAtual;
		planoTreino = plano;
		activity = a;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoaderExeImages(activity.getApplicationContext(),firstExercise);
		this.bt_imagemExercicio = bt_imagemExercicio;
		// Runs last because getImagesOfExercises reads planoTreino, imageLoader and
		// bt_imagemExercicio, and all of them must already be assigned.
		getImagesOfExercises();
	}
	
	/**
	 * Walks indexes 0 to receberTamanho() minus one and skips null entries. Each remaining
	 * exercise picks a folder from its runtime class name. For example, a Musculacao with id "12"
	 * gives AMAZON_IMAGES_URL + "musculacao/12.png".
	 */
	public void getImagesOfExercises(){
		String caminho = "";
		int numberOfExercises = planoTreino.receberTamanho();
		for(int i = 0; i < numberOfExercises; i++){
			SubPlanoTreino sub = planoTreino.receberExercicioPorId(i);
			if(sub!=null){					
				String idExercicio = sub.getIdExercicio();
				// Uses the simple name of the object's runtime class, compared without case to the
				// CLASS_ constants. A subclass of a listed type has its own simple name, so it
				// matches none of them.
				String className = sub.getClass().getSimpleName();
				// an unknown exercise type keeps the previous image url
				if(className.equalsIgnoreCase(Constants.CLASS_PLANO_MUSCULACAO))
					caminho = Constants.AMAZON_IMAGES_URL+"musculacao/"+idExercicio+".png";
				else if(className.equalsIgnoreCase(Constants.CLASS_PLANO_TREINO_FUNCIONAL))
					caminho = Constants.AMAZON_IMAGES_URL+"treinoFuncional/"+idExercicio+".png";
				else if(className.equalsIgnoreCase(Constants.CLASS_PLANO_CARDIO))
					caminho = Constants.AMAZON_IMAGES_URL+"cardioFitness/"+idExercicio+".png";
				else if(className.equalsIgnoreCase(Constants.CLASS_PLANO_ALONGAMENTOS))
					caminho = Constants.AMAZON_IMAGES_URL+"alongamentos/"+idExercicio+".png";
					
				// Every exercise is sent to the same button.
				imageLoader.DisplayImage(caminho, sub,bt_imagemExercicio);
			}
		}		
	}
}
