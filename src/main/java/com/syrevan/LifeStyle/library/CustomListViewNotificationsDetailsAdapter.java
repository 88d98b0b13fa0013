/*
 * Binds the messages of one conversation to item_list_notification_details rows, each with a date,
 * a sender title and a message body that opens and closes. lastview and lastposition, shared by
 * every row's click listener, remember which row's message is open. On each bind that pair decides
 * whether the message shows, and on first display the last row starts open. A long press asks the
 * VirtualGymNotificationDetails activity to delete the message, as sender or as recipient
 * depending on the title.
 */
package com.syrevan.LifeStyle.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymNotificationDetails;
import com.syrevan.LifeStyle.VirtualGymNotificationDetails.NotificationDetails;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomListViewNotificationsDetailsAdapter extends BaseAdapter{ 

	Context context;
	List<NotificationDetails> items;
	LayoutInflater inflater;
	/**
	 * These start at null and -1 and are public, so the owning activity can read or reset which
	 * row is open.
	 */
	public View lastview;
	public int lastposition;
	
	public CustomListViewNotificationsDetailsAdapter(Activity context, List<NotificationDetails> items) { 

		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		lastposition = -1;
		lastview = null;
	}

	@Override
	public int getCount() { 
		return items.size();
	}

	@Override
	public Object getItem(int position) { 
		items.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) { 
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 

		final NotificationDetails item = items.get(position);

		View vi = convertView;

		if (convertView == null) {
			vi = inflater.inflate(R.layout.item_list_notification_details, null); 
		}

		RelativeLayout layout = (RelativeLayout)vi.findViewById(R.id.itemRelativeLayoutExercises);
		ImageView view = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
		final TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
		final TextView itemTextViewSubTitle = (TextView) vi.findViewById(R.id.itemTextViewSubTitle);
		final TextView itemTextViewMensagem = (TextView) vi.findViewById(R.id.itemTextViewMensagem);

		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

		try {
			// The date is parsed and formatted as in the conversation list. On a ParseException
			// the subtitle is not set.
			Date dataRegisto = DATE_FORMAT.parse(item.data_registo);
			itemTextViewSubTitle.setText(DATE_FORMAT2.format(dataRegisto));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		itemTextViewMensagem.setText(item.mensagem);

		SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		// The same three sender and recipient cases as the conversation list pick the title, but
		// no message count is added.
		if(!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")){
			
			if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))){
				
				txtTitle.setText("Eu");
				
			}else{
					
				txtTitle.setText(item.nicknameRemetente);	
			}

		}else if(!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null")){

			if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))){
				
				txtTitle.setText("Eu");
			}else{

				txtTitle.setText(item.nicknameRemetente);
			}

		}else if(!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null")){
			
			txtTitle.setText(item.nomeSocioRemetente);
		}
		
		// aux keeps this View for the listener, because lastview tells rows apart by View object,
		// not by data.
		final View aux = vi;
		vi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Abre ou fecha a mensagem desta linha, e fecha a da última linha aberta se for outra
				if(itemTextViewMensagem.getVisibility() == View.GONE){

					itemTextViewMensagem.setVisibility(View.VISIBLE);
					// Here you apply the animation when the view is scrolled up
					Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
					itemTextViewMensagem.startAnimation(animation);
					
				}else{
					
					itemTextViewMensagem.setVisibility(View.GONE);
				}

				// The previously open row closes only if it is a different View. Tapping the same
				// row twice just toggles it.
				if(lastview != null && lastview != aux){
					lastview.findViewById(R.id.itemTextViewMensagem).setVisibility(View.GONE);
				}

				// The position is stored with the View because a recycled View may later show
				// another row. The bind step checks both before reopening.
				lastposition = position;
				lastview = aux;
			}
		});

		// Mostra a ultima mensagem sempre não toltado
		if(position == items.size()-1 && lastview == null){
			
			// Only the first bind of the final row, while nothing is tracked, opens it by itself
			// and makes it the tracked row. Once lastview is set, this branch never runs again.
			itemTextViewMensagem.setVisibility(View.VISIBLE);
			
			lastposition = position;
			lastview = vi;
			
		}else if(lastview == vi && position == lastposition){
			
			// The message reopens only when this exact View is bound again at the tracked
			// position.
			itemTextViewMensagem.setVisibility(View.VISIBLE);
			
		}else{
			
			// Every other bind closes the message, which clears the visibility a recycled View
			// carried from another row.
			itemTextViewMensagem.setVisibility(View.GONE);
		}

		vi.setOnLongClickListener(new View.OnLongClickListener() {

			// The context must be a VirtualGymNotificationDetails activity, or a long press throws
			// ClassCastException.
			@Override
			public boolean onLongClick(View v) {

				// Se o emissor for funcionario então poderá apagar velho quando ele mandou
				// Se o emissor for socio entao poderá apagar a mensagem dada
				if(txtTitle.getText().toString().equals("Eu"))
					((VirtualGymNotificationDetails)context).deleteMessage(item, "Remetente");
				else
					((VirtualGymNotificationDetails)context).deleteMessage(item, "Destino");

				// Consumed, so the release does not also toggle the message. Which side deletes
				// depends on the title being exactly "Eu".
				return true;
			}
		});

		// Here you apply the animation when the view is scrolled up
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
		// The whole row animates on every bind, while a tap animates only the message view.
		vi.startAnimation(animation);

		return vi;
	} 
}
