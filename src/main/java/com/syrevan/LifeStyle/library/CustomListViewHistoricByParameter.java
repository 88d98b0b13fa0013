/*
 * Shows the recorded values of one evolution type, one row per record. Tapping a row opens a
 * dialog with a text field filled with that record's value. Saving hands the record's id and the
 * typed text to the screen, which does the update. The adapter itself does not change its items.
 */
package com.syrevan.LifeStyle.library;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymInsertDataActivity;
import com.syrevan.LifeStyle.VirtualGymInsertDataActivity.ListViewItem;

import java.util.List;

/**
 * History rows of one evolution type (value with unit, date). Tapping a row asks for a new value
 * and sends it through the screen's updatRegisteredData.
 */
public class CustomListViewHistoricByParameter extends BaseAdapter {

    private VirtualGymInsertDataActivity activity;
    private List<ListViewItem> items;

    public CustomListViewHistoricByParameter(VirtualGymInsertDataActivity activity, List<ListViewItem> items) {
        this.activity = activity;
        this.items = items;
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
        // A recycled row is reused. The text and the click listener are set again on every bind,
        // so a tap always edits the record now shown.
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.historic_row, parent, false);
        final ListViewItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.textViewValor)).setText(item.valorRegisto + " " + item.unidadeRegisto);
        ((TextView) convertView.findViewById(R.id.textViewData)).setText(item.dataRegisto);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(activity);
                // The field starts with the current value, so saving without typing sends the same
                // value back.
                editText.setText(item.valorRegisto);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Editar registo");
                builder.setView(editText);
                builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The typed text is passed on as it is, even when empty. The row shows the
                        // old value until the screen changes or reloads the list.
                        activity.updatRegisteredData(item.idRegisto, editText.getText().toString());
                    }
                });
                // A null listener only closes the dialog, and nothing is sent.
                builder.setNegativeButton("Cancelar", null);
                builder.create().show();
            }
        });
        return convertView;
    }
}
