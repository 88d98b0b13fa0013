/*
 * Lists a member's physical evaluations as rows, numbered so the top row gets the highest number,
 * each with an edit and a delete button. Edit first compares the evaluation's registration date
 * with a cutoff one calendar month before now. A newer evaluation opens the edit screen with its
 * fields as extras. An older one shows a dialog that can open the same screen marked to create a
 * new evaluation from the old data. Delete goes to the hosting activity's confirmation dialog.
 * Every row shares the context, member number and hosting activity held by the adapter.
 */
package com.syrevan.LifeStyle.library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymEditPhyEvalActivity;
import com.syrevan.LifeStyle.VirtualGymPhysicalEvaluationActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomListViewPhysicalEvaluationAdapter extends BaseAdapter {

    /**
     * Held by reference, so getCount and getView read the list as it is when they are called.
     */
    private List<PhysicalEvaluation> items;
    Context context;
    LayoutInflater inflater;
    Integer numSocio;
    VirtualGymPhysicalEvaluationActivity evaluationActivity;

    public CustomListViewPhysicalEvaluationAdapter(Context ctx, List<PhysicalEvaluation> items, Integer numSocio, VirtualGymPhysicalEvaluationActivity activity) {
        context = ctx;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numSocio = numSocio;
        evaluationActivity = activity;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PhysicalEvaluation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup viewGroup) {

        final PhysicalEvaluation item = items.get(position);
        // A new row view is inflated on every call; convertView is not reused.
        View vi = inflater.inflate(R.layout.physical_evaluation_row, null);

        TextView textViewNAvaliacao = vi.findViewById(R.id.textViewNAvaliacao);
        TextView textViewDataRegisto = vi.findViewById(R.id.textViewDataRegisto);
        TextView textViewAvaliador = vi.findViewById(R.id.textViewAvaliador);
        ImageButton buttonEdit = vi.findViewById(R.id.buttonEdit);
        ImageButton buttonDelete = vi.findViewById(R.id.buttonDelete);


        // Numbering counts down from the top: with 5 items, position 0 shows 5 and position 4
        // shows 1.
        Integer n = getCount() - position;
        textViewNAvaliacao.setText("" + n);
        // String concatenation shows a null field as the text "null" instead of throwing.
        textViewDataRegisto.setText("" + item.dataRegisto);
        textViewAvaliador.setText("" + item.nickname);

        buttonEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                //VAI BUSCAR A DATA DE HOJE MENOS UM MES E A DATA DE REGISTO DA AVALIACAO
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date dateToday = new Date();
                // Date keeps months lenient, so subtracting from January rolls back to December of
                // the previous year; on 15 March the cutoff is 15 February at the current time.
                dateToday.setMonth(dateToday.getMonth() - 1);

                Date dateRegisto = null;
                try {
                    // The stored text must match the pattern exactly including time; a date-only
                    // value fails here and leaves dateRegisto null.
                    dateRegisto = formatter.parse(item.dataRegisto);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                //COMPARA DATAS
                // A date that does not parse gives no cutoff, so the evaluation opens for editing.
                if (dateRegisto != null && dateRegisto.before(dateToday)) {

                    // The row's parent is passed so the dialog can take its context from the root
                    // view.
                    showAlertDialogMessageError("Impossível editar", "Lamentamos, mas uma vez que já passaram mais de 30 dias desde que realizou esta avaliação física, informamos que já não é possível atualizar.\n\nPara gravar novos dados da avaliação física deste cliente, clique no botão + no canto superior direito.\n\nDeseja criar uma nova avaliação fisica com os dados desta avaliação?", viewGroup, item);

                } else {

                    Intent editPhyEvalActivity = new Intent(context, VirtualGymEditPhyEvalActivity.class);
                    // Starting an activity from a context that is not an Activity requires this
                    // flag.
                    editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    editPhyEvalActivity.putExtra("numSocio", numSocio);
                    editPhyEvalActivity.putExtra("idAvaliacaoFisica", item.idAvaliacaoFisica);
                    editPhyEvalActivity.putExtra("sex", item.sex);
                    editPhyEvalActivity.putExtra("obj", item.obj);
                    editPhyEvalActivity.putExtra("ati", item.ati);
                    editPhyEvalActivity.putExtra("notes", item.notes);
                    editPhyEvalActivity.putExtra("nextDate", item.getNextDate());
                    // Only the edit path sends the registration date; the copy path in the dialog
                    // omits it.
                    editPhyEvalActivity.putExtra("dataAvaliacao", item.dataRegisto);
                    editPhyEvalActivity.putExtra("tipoAvaliacaoFisica", item.fk_idTiposAvaliacaoFisica);

                    context.startActivity(editPhyEvalActivity);
                }
            }
        });

        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter does not remove the item itself; deletion and any list refresh are
                // left to the activity, keyed by the evaluation id.
                evaluationActivity.showAlertDialogMessageConfirmAction("Eliminar", "Tem a certeza que pretende eliminar a avaliação fisica?", item.idAvaliacaoFisica);
            }
        });

        // Only the two buttons act; the row itself gets no click action.
        vi.setOnClickListener(null);
        return vi;
    }


    private void showAlertDialogMessageError(String title, String message, View v, PhysicalEvaluation item) {
        // A dialog needs a window-bearing context, taken here from the clicked view's root.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(v.getRootView().getContext());
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent editPhyEvalActivity = new Intent(context, VirtualGymEditPhyEvalActivity.class);
                editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                editPhyEvalActivity.putExtra("numSocio", numSocio);
                editPhyEvalActivity.putExtra("idAvaliacaoFisica", item.idAvaliacaoFisica);
                editPhyEvalActivity.putExtra("sex", item.sex);
                editPhyEvalActivity.putExtra("obj", item.obj);
                editPhyEvalActivity.putExtra("ati", item.ati);
                editPhyEvalActivity.putExtra("notes", item.notes);
                editPhyEvalActivity.putExtra("nextDate", item.getNextDate());
                editPhyEvalActivity.putExtra("tipoAvaliacaoFisica", item.fk_idTiposAvaliacaoFisica);
                // This marker extra, together with the missing registration date, tells the edit
                // screen to create a new evaluation from the old data.
                editPhyEvalActivity.putExtra("newFromOld", "newFromOld");

                context.startActivity(editPhyEvalActivity);
            }
        });
        // The negative button only closes the dialog; nothing is opened or changed.
        dialogBuilder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();

        alertDialog.show();

    }
}
