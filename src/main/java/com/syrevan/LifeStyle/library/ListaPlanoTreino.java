package com.syrevan.LifeStyle.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The training plan loaded for the client being trained; one instance at a time.
 * Its entries keep the server's order; the evolution types are kept per plan type
 * (1 functional training, 2 cardio, 3 strength).
 */
public class ListaPlanoTreino {

    private static ListaPlanoTreino singletonInstance;

    private ArrayList<SubPlanoTreino> exercicios = new ArrayList<>();
    private HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino = new HashMap<>();

    public static ListaPlanoTreino getSingletonInstance() {
        if (singletonInstance == null) singletonInstance = new ListaPlanoTreino();
        return singletonInstance;
    }

    public ListaPlanoTreino removeSingletonInstance() {
        singletonInstance = null;
        return this;
    }

    public void adicionarExercicio(SubPlanoTreino exercicio) {
        exercicios.add(exercicio);
    }

    public void adicionarEvolucao(Integer tipoPlano, EvolucaosPlanoTreino evolucao) {
        if (!evolucoesPlanoTreino.containsKey(tipoPlano))
            evolucoesPlanoTreino.put(tipoPlano, new ArrayList<EvolucaosPlanoTreino>());
        evolucoesPlanoTreino.get(tipoPlano).add(evolucao);
    }

    public HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> getEvolucoesPlanoTreino() {
        return evolucoesPlanoTreino;
    }

    public int receberTamanho() {
        return exercicios.size();
    }

    public SubPlanoTreino receberExercicioPorId(int i) {
        return i < exercicios.size() ? exercicios.get(i) : null;
    }

    /** The entries of one plan letter, by sequence. */
    public ArrayList<SubPlanoTreino> receberExerciciosPorPlano(char plano) {
        ArrayList<SubPlanoTreino> lista = new ArrayList<>();
        for (SubPlanoTreino s : exercicios)
            if (s.getPlano() == plano) lista.add(s);
        Collections.sort(lista);
        return lista;
    }

    /** The entry of the given class (simple name) in a plan letter at a sequence, or null. */
    public SubPlanoTreino receberExerciciosPelaSequencia(String className, char plano, String sequencia) {
        for (SubPlanoTreino s : exercicios)
            if (s.getClass().getSimpleName().equals(className) && s.getPlano() == plano && s.getSequencia().equals(sequencia))
                return s;
        return null;
    }
}
