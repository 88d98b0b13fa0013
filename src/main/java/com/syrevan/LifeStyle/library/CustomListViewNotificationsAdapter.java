/*
 * Binds each conversation summary in a List of Notification to a row of item_list_notification:
 * subject, formatted date and a title picked from the sender and recipient numbers. The title and
 * the read styling compare numbers against the current employee number stored in the
 * "com.ovg_manager" preferences. A tap and a long press pass the row's Notification to the
 * VirtualGymListNotificationsActivity fragment shown in R.id.container, which opens or deletes the
 * conversation. Every bound row also plays the up_from_bottom animation.
 */
package com.syrevan.LifeStyle.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.LifeStyle.MainActivity;
import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymListNotificationsActivity;
import com.syrevan.LifeStyle.VirtualGymListNotificationsActivity.Notification;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CustomListViewNotificationsAdapter extends BaseAdapter{ 

	Context context;
	List<Notification> items;
	private int lastPosition = -1;
	LayoutInflater inflater;
	
	public CustomListViewNotificationsAdapter(Activity context, List<Notification> items) { 

		this.items = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
	}

	@Override
	public int getCount() { 
		return items.size();
	}

	/**
	 * getItem gives null and getItemId gives 0, so callers must read rows from the list passed to
	 * the constructor, not through these methods.
	 */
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

		// The list is kept by reference, so the owner's edits appear here once it calls
		// notifyDataSetChanged.
		final Notification item = items.get(position);

		View vi = convertView;

		// A recycled View arrives with the previous row's text, typeface, background and
		// listeners, and the steps below write over them.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.item_list_notification, null); 
		}

		final RelativeLayout layout = (RelativeLayout)vi.findViewById(R.id.itemRelativeLayoutExercises);
		final ImageView view = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
		final TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewTitle);
		TextView itemTextViewAssunto = (TextView) vi.findViewById(R.id.itemTextViewAssunto);
		TextView itemTextViewData = (TextView) vi.findViewById(R.id.itemTextViewData);

		// Absent values come as the four-letter text "null", not Java null, so every absence test
		// in this method is a string comparison.
		if(item.fk_idFuncionarioMensagensAssunto.equals("null"))
			itemTextViewAssunto.setText("Sem Assunto");
		else
			itemTextViewAssunto.setText(item.assunto);

		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat DATE_FORMAT2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy '-' HH:mm");

		try {
			// data_registo must match yyyy-MM-dd HH:mm:ss. The output spells the month out in the
			// device's default locale, with literal "de" and "-". On a ParseException the date
			// view is not set.
			Date dataRegisto = DATE_FORMAT.parse(item.data_registo);
			itemTextViewData.setText(DATE_FORMAT2.format(dataRegisto));

		} catch (ParseException e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

		// Three cases: employee to employee, employee to member, and member to employee. A message
		// of another employee shows that employee's nickname.
		if(!item.numFuncionarioRemetente.equals("null") && !item.numFuncionarioDestino.equals("null")){
			
			if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))){
				
				// The count is a string. "0" and "1" show the bare name, and any other value is
				// appended, so "4" gives "Eu (4)".
				if(item.countMensagens.equals("0") || item.countMensagens.equals("1"))
					txtTitle.setText("Eu");
				else
					txtTitle.setText("Eu"+" ("+item.countMensagens+")");

			}else{

				if(item.countMensagens.equals("0") || item.countMensagens.equals("1"))
					txtTitle.setText(item.nicknameRemetente);
				else
					txtTitle.setText(item.nicknameRemetente+" ("+item.countMensagens+")");
			}

		}else if(!item.numFuncionarioRemetente.equals("null") && !item.numSocioDestino.equals("null")){

			if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", ""))){
				
				if(item.countMensagens.equals("0") || item.countMensagens.equals("1"))
					txtTitle.setText("Eu");
				else
					txtTitle.setText("Eu"+" ("+item.countMensagens+")");
			}else{

				if(item.countMensagens.equals("0") || item.countMensagens.equals("1"))
					txtTitle.setText(item.nicknameRemetente);
				else
					txtTitle.setText(item.nicknameRemetente+" ("+item.countMensagens+")");
			}

		}else if(!item.numFuncionarioDestino.equals("null") && !item.numSocioRemetente.equals("null")){
			
			// A message from a member is titled with the member's name, never "Eu", because this
			// case has no employee sender.
			if(item.countMensagens.equals("0") || item.countMensagens.equals("1"))
				txtTitle.setText(item.nomeSocioRemetente);
			else
				txtTitle.setText(item.nomeSocioRemetente+" ("+item.countMensagens+")");
		}
		
		// Unread styling needs both conditions: someone else sent the message and statusLeitura is
		// exactly "0". The current employee's own messages always look read.
		if(item.numFuncionarioRemetente.equals(prefs.getString("numFuncionario", "")) || !item.statusLeitura.equals("0")){
			
			vi.setBackgroundColor(Color.TRANSPARENT);
			txtTitle.setTypeface(Typeface.DEFAULT);
			itemTextViewAssunto.setTypeface(Typeface.DEFAULT);
			
		}else{
			
			// An alpha of 64 out of 255 makes the grey roughly a quarter opaque, so the row stands
			// out without hiding the list background.
			vi.setBackgroundColor(Color.argb(64,184,184,184));
			// Muda a font para negrito
			txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
			itemTextViewAssunto.setTypeface(Typeface.DEFAULT_BOLD);
		}

		vi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The context must be a MainActivity whose container holds a
				// VirtualGymListNotificationsActivity, or this cast throws ClassCastException. The
				// lookup runs at tap time, so it reaches whichever fragment is shown then.
				VirtualGymListNotificationsActivity fragment = (VirtualGymListNotificationsActivity) ((MainActivity)context).
						getSupportFragmentManager().findFragmentById(R.id.container);
				
				fragment.startDetailsActivity(item);
			}
		});

		vi.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				
				VirtualGymListNotificationsActivity fragment = (VirtualGymListNotificationsActivity) ((MainActivity)context).
						getSupportFragmentManager().findFragmentById(R.id.container);

				fragment.deleteConversation(item); //item de fora
					 
		        // Consumed, so the release does not also click (and open) the conversation.
		        return true;
			}
		});

		// Here you apply the animation when the view is scrolled up
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.up_from_bottom);
		// This runs on every bind, recycled Views included, so rows animate again each time they
		// scroll back into view.
		vi.startAnimation(animation);

		lastPosition = position;
		
		return vi;
	} 
}
