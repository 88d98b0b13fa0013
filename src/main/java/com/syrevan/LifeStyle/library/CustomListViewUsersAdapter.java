/*
 * Binds client items to rows: photo, personal data, hidden values and a line of managers in
 * managerOrder's order. items is the shown list and is the same list object the caller passed in.
 * arraylist is a copy of all clients taken at construction, and filter rebuilds items from it by
 * scope and by text. The edit button opens the client form in update mode for a result. The
 * manager button opens ManagerUtilities, and when an area and a professional are both chosen, it
 * updates the item, redraws and passes the choice to the screen.
 */
package com.syrevan.LifeStyle.library;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymListUsersActivity;
import com.syrevan.LifeStyle.VirtualGymListUsersActivity.ListViewItem;
import com.syrevan.LifeStyle.VirtualGymManageNewUserActivity;
import com.syrevan.LifeStyle.lazyImages.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per client of the clients screen, with the hidden values the screen reads on a click.
 * filter shows the clients matching a member number or name within all clients or the employee's
 * own; each row can open the client's data for an update and, when allowed, change its managers.
 */
public class CustomListViewUsersAdapter extends BaseAdapter {

    /** The manager labels in the order the rows show them. */
    public static List<String> managerOrder;

    /**
     * The row-building statements in this class read managerOrder, so it must be set before the
     * first row is drawn.
     */
    private Activity context;
    private List<ListViewItem> items;
    /**
     * The full client list as it was when the adapter was built. Clients added later to the
     * caller's list are not in it, so filter does not see them.
     */
    private ArrayList<ListViewItem> arraylist;
    private VirtualGymListUsersActivity owner;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private boolean canUpdateManagers = false;

    public CustomListViewUsersAdapter(Activity context, List<ListViewItem> items, VirtualGymListUsersActivity owner) {
        this.context = context;
        this.items = items;
        this.owner = owner;
        arraylist = new ArrayList<>(items);
        inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
    }

    public void setCanUpdateManagers(boolean canUpdateManagers) {
        this.canUpdateManagers = canUpdateManagers;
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
        View view = convertView != null ? convertView : inflater.inflate(R.layout.item_list_users, parent, false);
        final ListViewItem item = items.get(position);
        final ImageView photo = (ImageView) view.findViewById(R.id.itemImageViewExercise);
        // The default photo is set before the load, so a recycled row does not show the previous
        // client's photo while the new one downloads. An empty image URL keeps the default.
        photo.setImageResource(R.drawable.userphoto);
        if (!item.image.isEmpty()) imageLoader.DisplayImage(item.image, photo);
        ((TextView) view.findViewById(R.id.itemTextViewNome)).setText(item.name);
        ((TextView) view.findViewById(R.id.itemTextViewNumSocio)).setText(item.numSocio);
        ((TextView) view.findViewById(R.id.itemTextViewNumSocio2)).setText(item.numSocio);
        ((TextView) view.findViewById(R.id.itemTextViewEmail)).setText(item.email);
        ((TextView) view.findViewById(R.id.itemTextViewDataInscricao)).setText("Data de inscrição: " + item.dataInscricao);
        TextView nascimento = (TextView) view.findViewById(R.id.itemTextViewDataNascimento);
        nascimento.setText("Data de nascimento: " + item.dataNascimento);
        // The raw date is kept as the content description so it can be read back without the "Data
        // de nascimento: " prefix.
        nascimento.setContentDescription(item.dataNascimento);
        ((TextView) view.findViewById(R.id.itemTextViewSexo)).setText(item.sexo);
        ((TextView) view.findViewById(R.id.itemTextViewIdPlanoTreino)).setText(item.id_planoTreino);
        ((TextView) view.findViewById(R.id.itemTextViewNumEsquema)).setText(item.numEsquema);
        // With managerOrder ["Treino", "Nutrição"] and only Treino set to "prof1", the text is
        // "Treino: prof1 · Nutrição: -". A missing or empty nickname shows "-".
        StringBuilder managers = new StringBuilder();
        for (String label : managerOrder) {
            String nickname = item.managers.get(label);
            managers.append(managers.length() > 0 ? " · " : "").append(label).append(": ")
                    .append(nickname == null || nickname.isEmpty() ? "-" : nickname);
        }
        ((TextView) view.findViewById(R.id.itemTextViewManagers)).setText(managers);

        // Rows named "Protegido" hide the edit button, and they also hide the manager button
        // whatever canUpdateManagers says.
        boolean protegido = item.name.equals("Protegido");
        View edit = view.findViewById(R.id.itemButtonEditUser);
        edit.setVisibility(protegido ? View.GONE : View.VISIBLE);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent manageUser = new Intent(context, VirtualGymManageNewUserActivity.class);
                manageUser.putExtra("OpenInMode", "update");
                // Only a bitmap-backed drawable can be put in the intent, so any other drawable
                // sends no photo.
                if (photo.getDrawable() instanceof BitmapDrawable)
                    manageUser.putExtra("photoUser", ((BitmapDrawable) photo.getDrawable()).getBitmap());
                manageUser.putExtra("numSocio", item.numSocio);
                manageUser.putExtra("nome", item.name);
                manageUser.putExtra("dataInscricao", item.dataInscricao);
                manageUser.putExtra("email", item.email);
                manageUser.putExtra("dataNascimento", item.dataNascimento);
                manageUser.putExtra("sexo", item.sexo);
                // The result comes back to the screen with request code 1, not to this adapter.
                owner.startActivityForResult(manageUser, 1);
            }
        });
        View change = view.findViewById(R.id.itemButtonChangeManager);
        change.setVisibility(canUpdateManagers && !protegido ? View.VISIBLE : View.GONE);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ManagerUtilities(context, inflater, new ManagerUtilities.Observer() {
                    public void onSelectedProf(ManagerUtilities.Funcionario selectedProf) {
                    }

                    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {
                    }

                    // Only this callback acts. It stores the nickname under the area's
                    // description, redraws the row and forwards the same choice to the screen.
                    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario selectedProf) {
                        item.addManager(spinnerItem.descricao, selectedProf.nickname);
                        notifyDataSetChanged();
                        owner.onSelectedAreaAndProf(spinnerItem, selectedProf);
                    }

                    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int op) {
                    }
                }).changeManager(Integer.parseInt(item.numSocio));
            }
        });
        return view;
    }

    /**
     * Shows the clients of the scope (ALLCLIENTS, MYCLIENTS, or those an employee's nickname
     * manages) whose member number starts with text (mode 0) or whose name, without accents,
     * holds every word of text (mode 1).
     */
    public void filter(String text, int mode, String clientFilter) {
        // Clearing items also empties the caller's list, since both are the same object.
        items.clear();
        // Blank text gives the single word "", which every name contains, so mode 1 then keeps the
        // whole scope. Mode 0 checks the raw text, and an empty prefix also matches every member
        // number.
        String[] words = StringUtils.stripAccents(text).trim().split("\\s+");
        for (ListViewItem item : arraylist) {
            // ALLCLIENTS keeps everyone. MYCLIENTS keeps items with pertenceMinhaCarteira 1. Any
            // other value is taken as an employee nickname and keeps clients in which any manager
            // has that exact nickname.
            boolean inScope = clientFilter.equals("ALLCLIENTS")
                    || (clientFilter.equals("MYCLIENTS") ? item.pertenceMinhaCarteira == 1 : item.managers.containsValue(clientFilter));
            boolean matches = true;
            if (mode == 0) {
                matches = item.numSocio.startsWith(text);
            } else {
                // For mode 1, "jo silva" keeps "João Silva", because its accents are stripped and
                // it is lowercased to "joao silva", which contains both "jo" and "silva".
                String name = StringUtils.stripAccents(item.name).toLowerCase();
                for (String word : words) matches &= name.contains(word);
            }
            if (inScope && matches) items.add(item);
        }
        notifyDataSetChanged();
    }
}
