/*
 * Binds one day's class items to list rows and handles the row and button taps by calling back
 * into the classes screen. The constructor takes the day's list from the week map and copies its
 * entries into the list of shown items. filter rebuilds the shown items from the full day list,
 * and getView formats each row's time span from the start time and duration.
 */
package com.syrevan.LifeStyle.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymListClassesActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Rows of one day's group classes, taken from the day map the class map fragment hands over. A row
 * opens the class's reservations (startInfo) and its button opens the attendance chart.
 */
public class CustomListViewClassesAdapter extends BaseAdapter {

    /**
     * The rows shown now. filter rebuilds this list, so it can be smaller than aulasDoDia.
     */
    private ArrayList<VirtualGymListClassesActivity.ClassesItem> items = new ArrayList<>();
    /**
     * The day's full list, taken from the map without copying. filter always starts again from it.
     */
    private ArrayList<VirtualGymListClassesActivity.ClassesItem> aulasDoDia;
    private LayoutInflater inflater;
    private VirtualGymListClassesActivity fragment;

    public CustomListViewClassesAdapter(Context context, LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> aulasDaSemana,
                                        String dia, VirtualGymListClassesActivity fragment) {
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        // A day missing from the map gives an empty list, so the adapter shows no rows instead of
        // failing.
        this.aulasDoDia = aulasDaSemana.get(dia) == null ? new ArrayList<VirtualGymListClassesActivity.ClassesItem>() : aulasDaSemana.get(dia);
        items.addAll(aulasDoDia);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final VirtualGymListClassesActivity.ClassesItem item = items.get(position);
        // A recycled row is reused. Every field and listener below is set again, so nothing from
        // the previous class stays on it.
        View v = convertView != null ? convertView : inflater.inflate(R.layout.item_list_classes, parent, false);

        // "HH:mm - HH:mm": the start plus the duration in minutes.
        String horas = item.hora;
        // With hora "09:30" and duracao "45", the end is 10:15, giving "09:30 - 10:15". Only hours
        // and minutes are formatted, so "23:30" plus 60 gives "23:30 - 00:30". If hora or duracao
        // can't be parsed, horas stays as the start time alone.
        try {
            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
            Calendar fim = Calendar.getInstance();
            fim.setTime(hhmm.parse(item.hora));
            fim.add(Calendar.MINUTE, Integer.parseInt(item.duracao));
            horas = item.hora + " - " + hhmm.format(fim.getTime());
        } catch (ParseException | NumberFormatException e) {
            e.printStackTrace();
        }
        // The key handed to startInfo is the name and the time span joined by "|", for example
        // "Yoga|09:30 - 10:15".
        final String horario = item.nomeAtividade + "|" + horas;

        ((TextView) v.findViewById(R.id.textViewNome)).setText(item.nomeAtividade);
        ((TextView) v.findViewById(R.id.textViewHora)).setText(horas + " (" + item.duracao + "')");
        ((TextView) v.findViewById(R.id.textViewLocal)).setText(item.localAtividade);
        ((TextView) v.findViewById(R.id.textViewProfessor)).setText(item.professorResponsavel);
        ((TextView) v.findViewById(R.id.textViewReservas)).setText("Reservas: " + item.totalReservas + "/" + item.lotacao);
        ((ImageView) v.findViewById(R.id.imageViewClass)).setImageBitmap(item.getImagem());

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.startInfo(item, horario);
            }
        });
        v.findViewById(R.id.buttonAssiduidade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.startHistoryChartsDetails(item);
            }
        });
        return v;
    }

    /**
     * Shows the day's favourite classes only (favoritos "1") or all of them again.
     */
    public void filter(int position, boolean favoritos) {
        // With favoritos false, every class of the day is shown again. With true, only items whose
        // favoritos is exactly "1" stay, and a null value counts as not a favourite.
        items.clear();
        for (VirtualGymListClassesActivity.ClassesItem item : aulasDoDia) {
            if (!favoritos || "1".equals(item.favoritos)) {
                items.add(item);
            }
        }
        // Without this call the list would keep drawing the old rows.
        notifyDataSetChanged();
    }
}
