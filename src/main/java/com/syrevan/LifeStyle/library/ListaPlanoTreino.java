package com.syrevan.LifeStyle.library;

/**
 * The training plan loaded for the client being trained; one instance at a time.
 */
public class ListaPlanoTreino {

    private static ListaPlanoTreino singletonInstance;

    public static ListaPlanoTreino getSingletonInstance() {
        if (singletonInstance == null) singletonInstance = new ListaPlanoTreino();
        return singletonInstance;
    }

    public ListaPlanoTreino removeSingletonInstance() {
        singletonInstance = null;
        return this;
    }
}
