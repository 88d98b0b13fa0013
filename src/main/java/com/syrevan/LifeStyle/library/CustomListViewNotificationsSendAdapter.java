/*
 * Lists candidate recipients for a new notification as checkbox rows, in one of two modes picked
 * by the constructor: employees (ListViewItem) or clients (ListViewItemClient). Selections live in
 * a map keyed by the parsed member number. Each checkbox change writes or removes the
 * "mostrarMEnsagem" flag in the "com.ovg_manager" preferences, depending on whether anything is
 * selected. In client mode, filter narrows the shown list and updateCheckBoxOfClient selects or
 * clears every client. Both rebuild the shown list from a full copy taken at construction.
 */
package com.syrevan.LifeStyle.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymChooseForWhoSendNotification.ListViewItem;
import com.syrevan.LifeStyle.VirtualGymChooseForWhoSendNotification.ListViewItemClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CustomListViewNotificationsSendAdapter extends BaseAdapter{ 

	Context context;
	/**
	 * Only one of items and itemsClient is set, by whichever constructor ran. The other stays
	 * null, and the try/catch blocks below tell the modes apart by that null.
	 */
	private ArrayList<ListViewItem> items;
	private ArrayList<ListViewItemClient> itemsClient;
	LayoutInflater inflater;

	View lastView, lastViewObs;

	/**
	 * Value 1 means checked, 0 means cleared by "remove all", and a missing key means never
	 * picked. Only the current mode's map is created.
	 */
	private HashMap<Integer, Integer> arrayOfClientSelected;
	private HashMap<Integer, Integer> arrayOfFuncSelected;
	private HashMap<Integer, String> arrayOfColor;

	int startValueColor = 90;
	int valueColor = startValueColor;
	int sumValueColor = 20;
	int endValueColor = 50;
	private boolean isUp = true;
	public int size;

	/**
	 * This is a copy made at construction and is the source for filter and select-all. itemsClient
	 * is the caller's list and is cleared and refilled in place.
	 */
	private ArrayList<ListViewItemClient> arraylistClients;
	private TextView textViewSelecionarClientes;
	
	public CustomListViewNotificationsSendAdapter(Context activity, ArrayList<ListViewItem> items) { 

		this.context = activity;
		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		lastView = null;
		lastViewObs = null;

		arrayOfColor = new HashMap<Integer, String>();

		arrayOfFuncSelected = new HashMap<Integer, Integer>();
	}

	public CustomListViewNotificationsSendAdapter(Context activity, ArrayList<ListViewItemClient> itemsClient, int size, TextView textViewSelecionarClientes) { 

		this.context = activity;
		this.itemsClient = itemsClient;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		lastView = null;
		lastViewObs = null;

		arrayOfColor = new HashMap<Integer, String>();

		arraylistClients = new ArrayList<ListViewItemClient>();
		arraylistClients.addAll(itemsClient);
		
		this.arrayOfClientSelected = new HashMap<Integer, Integer>();
		this.textViewSelecionarClientes = textViewSelecionarClientes;
	}

	@Override
	public int getCount() { 

		// In client mode items is null, so size() throws and the catch counts itemsClient instead.
		int newSize = -1;
		try{
			newSize = items.size();
		}catch(Exception e){
			newSize = itemsClient.size();
		}

		return newSize;
	}

	@Override
	public Object getItem(int position) { 

		return null;
	}

	@Override
	public long getItemId(int position) { 
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ListViewItem item = null; ListViewItemClient itemClient = null;
		try{
			item = items.get(position);
		}catch(Exception e){
			
			itemClient = itemsClient.get(position);
		}
		
		int number = position+1;
		
		// A new View is inflated on every call, ignoring convertView, so each row starts unchecked
		// with fresh listeners.
		final View vi = inflater.inflate(R.layout.item_list_send_notification, null); 
		
		final CheckBox checkBoxNum = (CheckBox) vi.findViewById(R.id.checkBoxNum);

		final TextView textViewNome = (TextView) vi.findViewById(R.id.textViewNome);

		try{
			// In client mode item is null, so item.numero throws and the catch branch restores the
			// client's checkbox instead.
			if(arrayOfFuncSelected.containsKey(Integer.parseInt(item.numero))){
				checkBoxNum.setChecked(true);
			}
		}catch(Exception e){
			
			if(arrayOfClientSelected.containsKey(Integer.parseInt(itemClient.numero))){
	
				if(arrayOfClientSelected.get(Integer.parseInt(itemClient.numero)) == 1)
					checkBoxNum.setChecked(true);
				else
					checkBoxNum.setChecked(false);
			}
			
			// Se não tiver nenhuma seleção
			if(arrayOfClientSelected.size() == 0){
				// An empty map means no client was picked individually. A "remove all" leaves 0
				// entries, so that case does not reach here.
				textViewSelecionarClientes.setText("SELECIONAR TODOS OS CLIENTES");
			}
		}
		
		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		
		final ListViewItem finalItem = item;
		final ListViewItemClient finalItemClient = itemClient;
		checkBoxNum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if(checkBoxNum.isChecked()){
					
					// A null finalItem marks client mode, the same test getView uses.
					if(finalItem == null){
						
						arrayOfClientSelected.put(Integer.parseInt(finalItemClient.numero), 1);
						
					}else{
						
						arrayOfFuncSelected.put(Integer.parseInt(finalItem.numero), 1);
					}
					
					
					// "mostrarMEnsagem" is "SIM" while the active mode's map has entries, and
					// removed when it is empty. The inactive mode's null map throws inside its own
					// try. On an uncheck only the clients still checked (1) count, not the 0s that
					// "remove all" leaves.
					try{
						if(arrayOfClientSelected.size() > 0)
							prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
						else
							prefs.edit().remove("mostrarMEnsagem").commit();
					}catch(Exception e){ }
					try{
						if(arrayOfFuncSelected.size() > 0)
							prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
						else
							prefs.edit().remove("mostrarMEnsagem").commit();
					}catch(Exception e){ }
					
				}else{
					
					if(finalItem == null){
						
						arrayOfClientSelected.remove(Integer.valueOf(Integer.parseInt(finalItemClient.numero)));
						
					}else{
						
						arrayOfFuncSelected.remove(Integer.valueOf(Integer.parseInt(finalItem.numero)));
					}
					
					try{
						if(arrayOfClientSelected.containsValue(1))
							prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
						else
							prefs.edit().remove("mostrarMEnsagem").commit();
					}catch(Exception e){ }
					try{
						if(arrayOfFuncSelected.size() > 0)
							prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
						else
							prefs.edit().remove("mostrarMEnsagem").commit();
					}catch(Exception e){ }
				}
			}
		});
		 	
		if(item == null){
			
			// The number is the checkbox label, and the key the maps use is that label parsed with
			// Integer.parseInt.
			checkBoxNum.setText(itemClient.numero);
			textViewNome.setText(itemClient.nome);
			
		}else{
			
			checkBoxNum.setText(item.numero);
			textViewNome.setText(item.nome);
		}
		
		return vi;
	} 

	// a var numOrName é: "0" para ser numero e "1" para ser nome
	public void filter(String charText, int numOrName) {
		
		// Only usable in client mode, since itemsClient and arraylistClients are null for
		// employees. The shown list is emptied first and then refilled.
		itemsClient.clear();
		if (charText.length() == 0) {
			itemsClient.addAll(arraylistClients);
		} else { 
			for (ListViewItemClient lvi : arraylistClients) {
								
				// Filtrar o numero
				if(numOrName == 0){
					// Numbers are compared as ints, so "07" matches client 7. Text that is not a
					// number throws NumberFormatException after the list was already cleared.
					if (Integer.parseInt(lvi.numero) == Integer.parseInt(charText)) {
						itemsClient.add(lvi);
					}
				// Filtrar o nome
				}else{
					
					// Only the name is lowercased, so charText must be lowercase to match names
					// with capitals.
					if (lvi.nome.toLowerCase(Locale.getDefault()).contains(charText)) {
						itemsClient.add(lvi);
					}
				}
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Gives the live map, so the caller sees later checkbox changes. In employee mode, type 1
	 * gives null.
	 */
	public HashMap<Integer, Integer> getArrayOfCLientsOrEmployee(int type){
		
		if(type == 1)
			return arrayOfClientSelected;
		else if(type == 0)
			return arrayOfFuncSelected;
		else
			return null;
	}

	public void updateCheckBoxOfClient(TextView botaoSelecionar){
		
		SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		
		itemsClient.clear();
		// "REMOVER SELEÇÃO" does not contain "SELECIONAR", so the button's own label holds which
		// way the toggle goes.
		if(botaoSelecionar.getText().toString().contains("SELECIONAR")){

			botaoSelecionar.setText("REMOVER SELEÇÃO DE TODOS OS CLIENTES");
			arrayOfClientSelected.clear();
			itemsClient.addAll(arraylistClients);
			for (ListViewItemClient lvi : arraylistClients) {
				
				arrayOfClientSelected.put(Integer.parseInt(lvi.numero), 1);	
			}
			
			prefs.edit().putString("mostrarMEnsagem", "SIM").commit();
			
		}else{
			
			botaoSelecionar.setText("SELECIONAR TODOS OS CLIENTES");
			
			arrayOfClientSelected.clear();
			itemsClient.addAll(arraylistClients);
			for (ListViewItemClient lvi : arraylistClients) {
				
				// Clients are set to 0 rather than removed. getView then shows them unchecked, and
				// the map does not empty, so the header label is not reset.
				arrayOfClientSelected.put(Integer.parseInt(lvi.numero), 0);	
			}
			
			prefs.edit().remove("mostrarMEnsagem").commit();
			
		}
		
		// Refilling from arraylistClients also undoes any active filter before the list redraws.
		notifyDataSetChanged();
	}

}
