/*
 * Lists a client's training plans and marks the open one. The constructor scans the plans and
 * writes the one with the highest scheme number into the history screen's fields.
 * setIdPlanoTreinoOpen chooses which row is drawn as open. A tap on another row's button makes
 * that plan the open one locally, tells the screen through changePlantOpen and redraws the list.
 */
package com.syrevan.LifeStyle.library;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymTrainingPlanHistoryActivity;

import java.util.List;

/**
 * Rows of a client's training plans. The open plan is marked; the button of another row makes it
 * the plan to open. Building the adapter tells the screen the client's last plan (highest scheme).
 */
public class CustomListViewTrainingPlanAdapter extends BaseAdapter {

    private Activity activity;
    private List<TrainingPlanInfo> items;
    private VirtualGymTrainingPlanHistoryActivity historyActivity;
    /**
     * Null until it is set, so no row is marked as open until then.
     */
    private Integer idPlanoTreinoOpen;

    public CustomListViewTrainingPlanAdapter(Activity activity, Context context, List<TrainingPlanInfo> items,
                                             Integer numSocio, VirtualGymTrainingPlanHistoryActivity historyActivity) {
        this.activity = activity;
        this.items = items;
        this.historyActivity = historyActivity;
        // The scan only raises the screen's current ultimoEsquema, and because of >= a tie goes to
        // the later plan. With schemes 1, 3, 3 it ends at 3 with the id of the second scheme-3
        // plan. A starting value above every plan leaves both fields unchanged.
        for (TrainingPlanInfo plan : items) {
            if (plan.numEsquema >= historyActivity.ultimoEsquema) {
                historyActivity.ultimoEsquema = plan.numEsquema;
                historyActivity.idUltimoPlanoTreino = plan.id_planoTreino;
            }
        }
    }

    public void setIdPlanoTreinoOpen(Integer idPlanoTreinoOpen) {
        this.idPlanoTreinoOpen = idPlanoTreinoOpen;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.training_plan_row, parent, false);
        final TrainingPlanInfo item = items.get(position);
        ((TextView) convertView.findViewById(R.id.textViewEsquema)).setText("Esquema " + item.numEsquema);
        ((TextView) convertView.findViewById(R.id.textViewProfessor)).setText("Professor: " + item.professor);
        ((TextView) convertView.findViewById(R.id.textViewObjectivo)).setText("Objectivo: " + item.objectivo);
        ((TextView) convertView.findViewById(R.id.textViewDatas)).setText(item.inicio + " a " + item.fim
                + " · " + item.frequencia + "x por semana");
        Button buttonOpenPlan = (Button) convertView.findViewById(R.id.buttonOpenPlan);
        // Integer.equals compares values, so this still works for ids outside the small cached
        // range. With a null open id it is false.
        boolean open = item.id_planoTreino.equals(idPlanoTreinoOpen);
        buttonOpenPlan.setText(open ? "Plano aberto" : "Abrir plano");
        buttonOpenPlan.setEnabled(!open);
        // The background is reset on every bind, so a recycled row does not keep the open colour
        // of another plan.
        convertView.setBackgroundResource(open ? R.color.planOpenColor : android.R.color.transparent);
        buttonOpenPlan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local id is set before notifyDataSetChanged, so the redraw marks the new
                // plan at once. Until the screen reacts, the old plan's button stays enabled
                // again.
                idPlanoTreinoOpen = item.id_planoTreino;
                historyActivity.changePlantOpen(item.id_planoTreino, item.numEsquema);
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
