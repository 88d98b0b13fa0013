/*
 * Renders the members booked into one group class as list rows (reservations, live reservations,
 * pre-reservations and waiting-list entries), each with member data, a presence checkbox, a
 * pre-reservation block button, a remove button and a notification icon. Each row action opens a
 * dialog and then posts a JSON request to the remote group-classes API. A successful reply updates
 * the row, both item lists and the hosting activity. A reply whose body carries a non-2xx status
 * instead stores the request in the *ToReload fields, registers this adapter with the
 * AccessTokenUtilities singleton and asks it for a new token; onTokenChange later replays the
 * stored request or sends the user to the login screen. The context must be a
 * VirtualGymDetailsGroupClasses_ClassesSector, because the handlers cast it to that activity to
 * call back into it.
 */
package com.syrevan.LifeStyle.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.LifeStyle.R;
import com.syrevan.LifeStyle.VirtualGymCalendarActivity;
import com.syrevan.LifeStyle.VirtualGymDetailsGroupClasses_ClassesSector;
import com.syrevan.LifeStyle.VirtualGymMainLoginActivity;
import com.syrevan.LifeStyle.lazyImages.ImageLoader;
import com.syrevan.LifeStyle.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.LifeStyle.library.tokenObserver.Subject;
import com.syrevan.LifeStyle.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that a request rejected for its token can be replayed in
 * onTokenChange once AccessTokenUtilities has renewed the token.
 */
public class CustomListViewUserReserveAdapter extends BaseAdapter implements TokenObserver {
    /**
     * Code of the request waiting for a new token: 1 block, 2 pre-reservation removal, 3
     * reservation removal, 4 waiting-list removal; null when nothing is pending. There is one
     * slot, so a second rejected request before renewal overwrites the first one's code and
     * itemToReload.
     */
    private Integer requestToReload = null;
    /**
     * Member number and period of a pending block request; onTokenChange passes them back to
     * bloquearClienteServico and then clears them.
     */
    private String numSocioToReload;
    private Integer numDiasToReload;
    
    /**
     * Rows currently shown; getCount and getView read it, and filter clears and refills it from
     * arraylist.
     */
    private List<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> items;
    /**
     * Full set of rows that filter selects from. The removal handlers delete from both lists, so a
     * removed row does not come back on the next filter.
     */
    private ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> arraylist;
    private HashMap<Integer, Integer> arrayOfPresence;
    LayoutInflater inflater;
    public int size;
    public String textViewPreenchida;
    public Date dataSelecionada = new Date();
    private int lastPosition = -1;
    /**
     * Shared by all four requests. Each request shows a new dialog only when none exists or the
     * previous one is hidden, and the same instance is handed to token renewal.
     */
    public ProgressDialog progressDialog;
    //adicionar imagem
    public ImageLoader imageLoader;
    //context para indicar de que activity esta a ser feito o adapter 
    Context context;
    View lastView;
    View lastViewObs;
    
    /**
     * Row views and item of a pending block request, kept so the replayed request updates the same
     * row widgets.
     */
    private TextView textBlockToReload;
    private Button buttonBloquearToReload;
    private VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem itemToReload;
    
    //Access Token Utilities
    private Subject mAccessTokenUtilities;
    

    /**
     * The passed list becomes items itself, while arraylist is a separate copy, so every filter
     * call clears and refills the caller's list object in place.
     */
    public CustomListViewUserReserveAdapter(Activity context, ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> _itemList){
        this.context = context;
        this.items = _itemList;
        // Inflater used by getView to build every row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built from the application context, not the activity, for loading member photos.
        imageLoader = new ImageLoader(context.getApplicationContext()); 
        this.size = size;
        this.arrayOfPresence = new HashMap<Integer, Integer>();
        arraylist = new ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem>();
        // Snapshot of all rows at construction; later additions to the caller's list are not seen
        // by filter.
        arraylist.addAll(_itemList);
        lastView = null;
        lastViewObs = null;
        
    }

    @Override
    public int getCount() {
        return items.size();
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
        final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item = items.get(position);
        
        // A fresh row is inflated on every call and convertView is not reused, so no state from
        // another item's row can carry over.
        View v = inflater.inflate(R.layout.item_list_user_reserve, null);
        RelativeLayout itemRelativeLayout = (RelativeLayout) v.findViewById(R.id.itemRelativeLayoutNotSelected);
        
        LinearLayout linearButtonBloquear= (LinearLayout) v.findViewById(R.id.linearButtonBloquear);
        final Button buttonBloquear= (Button) v.findViewById(R.id.buttonBlock);
        Button buttonRemove= (Button) v.findViewById(R.id.buttonRemove);
        final TextView textBlock= (TextView) v.findViewById(R.id.textBlock);
        final CheckBox checkBoxGroupClasses = (CheckBox) v.findViewById(R.id.checkBoxGroupClasses);
      
        
        // Stored block dates use the yyyy-MM-dd form; the display below uses dd-MM-yyyy.
        SimpleDateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
        
        Date hoje = new Date();
        String dataString = df.format(hoje);
        Date dataComeco = null;
        
        
        // The literal text "null" marks a member with no block; any other value is parsed as the
        // block's end date.
        if (!item.dataBloqueioPreReservasMobile.equals("null")){
        	try {
            	
				dataComeco = df.parse(item.dataBloqueioPreReservasMobile);
				
			} catch (ParseException e) {
				e.printStackTrace();
			}
        	
        	// hoje carries the current time of day while the parsed date is midnight of the end
        	// day, so the block counts as active only until that day begins; on the end day itself
        	// the block button shows again.
        	if(hoje.before(dataComeco)){
        		
        		textBlock.setVisibility(View.VISIBLE);
            	// Re-parses the same stored date and reformats it in day-month-year order for the
            	// label.
            	SimpleDateFormat sdfFimF = new SimpleDateFormat("dd-MM-yyyy");
    			
    			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    			Date dataFim = null;
    			try {
    				dataFim = sdf.parse(item.dataBloqueioPreReservasMobile);
    			} catch (ParseException e1) {
    				e1.printStackTrace();
    			}

    			String dataFimF = sdfFimF.format(dataFim);
            	
            	textBlock.setText("Bloqueado\naté " + dataFimF);
            	// The block button is hidden while a block is active, so a new block can only be
            	// started once the shown one has ended.
            	buttonBloquear.setVisibility(View.GONE);
            	
        	}else{
        		textBlock.setVisibility(View.GONE);
            	buttonBloquear.setVisibility(View.VISIBLE);
        	}
        	
        }else{
        	// No stored block: hide the label and offer the block button.
        	textBlock.setVisibility(View.GONE);
        	buttonBloquear.setVisibility(View.VISIBLE);
        }
        
        
        
        // Only the value 1 counts as presence confirmed; any other value shows the unconfirmed
        // state.
        if(item.confirmadPorProf == 1){
        	checkBoxGroupClasses.setChecked(true);
        	
        }else{
        	checkBoxGroupClasses.setChecked(false);

        }
       
        if (item.confirmadPorProf == 1){
            checkBoxGroupClasses.setText("Presente");
        }else{
        	checkBoxGroupClasses.setText("Confirmar Presença");
        }
        
        
       
        
        // Android has already flipped the checkbox before onClick runs. The handler flips
        // item.confirmadPorProf to match and sets the label, then hands the changed item to the
        // activity through updateConfirmationStatusOfReserv.
        checkBoxGroupClasses.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(item.confirmadPorProf ==1){
					item.confirmadPorProf =0;
					checkBoxGroupClasses.setText("Confirmar Presença");
				}else{
					item.confirmadPorProf =1;
					checkBoxGroupClasses.setText("Presente");
				}
				
		                
		        ((VirtualGymDetailsGroupClasses_ClassesSector) context).updateConfirmationStatusOfReserv(item);
				
			}
		});

       
        
        final ImageView imageUser = (ImageView) v.findViewById(R.id.itemImageViewExercise);
        final ImageView barraLateralTasks = (ImageView) v.findViewById(R.id.barraLateralTasks);
        final ImageView imageViewCallCellPhone = (ImageView) v.findViewById(R.id.itemImageViewCallCellPhone);
        TextView txtName = (TextView) v.findViewById(R.id.itemTextViewNome);
        TextView textViewDiff = (TextView) v.findViewById(R.id.itemTextViewDiff);
        final TextView textViewAtribuidorSelected = (TextView) v.findViewById(R.id.itemTextViewAtribuidorSelected);
        TextView itemTextViewClientInfo = (TextView) v.findViewById(R.id.itemTextViewClientInfo);
        final LinearLayout observacoesLayout = (LinearLayout) v.findViewById(R.id.itemObservacoesLL);
        final ImageView imageViewObservacoes = (ImageView) v.findViewById(R.id.itemTextViewObservacoesIV);
        final TextView textViewObservacoesLabel = (TextView) v.findViewById(R.id.itemTextViewObservacoesLabel);
        final TextView textViewObservacoesSelected = (TextView) v.findViewById(R.id.itemTextViewObservacoesSelected);
        final ImageView imageViewSendNotification = (ImageView) v.findViewById(R.id.imageViewSendNotification);
        
        
        // Opens a chooser of block periods; each choice posts through bloquearClienteServico with
        // this row's widgets so the reply can update them.
        buttonBloquear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				 AlertDialog.Builder builder = new AlertDialog.Builder(context);
				    
				    builder.setTitle("Bloquear cliente de efetuar \nPré-Reservas na sua App");
				    // Choice index maps to days: 0 gives 7, 1 gives 15, 2 gives 30, and 3 just
				    // closes the dialog.
				    builder.setItems(new CharSequence[]{"Uma semana", "15 Dias", "1 Mês", "Cancelar"}, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				            switch (which){
				                case 0:
				                	bloquearClienteServico(item.numSocio, 7, textBlock, buttonBloquear, item);
				                    break;
				                case 1:

				                	bloquearClienteServico(item.numSocio, 15, textBlock, buttonBloquear, item);
				                    break;
				                case 2:
				                	bloquearClienteServico(item.numSocio, 30, textBlock, buttonBloquear, item);
				                    break;
				                case 3:
				                	dialog.cancel();
				                	break;
				            }
				        }
				    });
				    builder.create().show();

			}
		});
        
       
    
        // Fills the name, member number and registration date shown in the row.
        txtName.setText(item.nome);
        
        itemTextViewClientInfo.setText("Sócio nº " + item.numSocio);
                
        textViewDiff.setText("Data de registo:\n" + item.data_registo);
        
      
        // Chooses the confirmation text and removal request from item.typereturn; a type outside
        // the four handled ones opens no dialog at all.
        buttonRemove.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Live reservations share the reservation removal path; removerReserva later reads
				// typereturn again to pick which counter to update.
				if (item.typereturn.equals("reservas") || item.typereturn.equals("reservas-live")){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setMessage("Deseja remover a Reserva para o sócio nº " + item.numSocio);
			        builder.setCancelable(true);
			        builder.setPositiveButton("SIM",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        
			                        removerReserva (item);
			                        
			                    }
			                });
			        builder.setNegativeButton("NÃO",
			                new DialogInterface.OnClickListener() {

			                    public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                    }
			                });
			        AlertDialog alert = builder.create();
			        alert.show();
				}else if (item.typereturn.equals("pre-reservas")){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setMessage("Deseja remover a Pré-Reserva para o sócio nº " + item.numSocio);
			        builder.setCancelable(true);
			        builder.setPositiveButton("SIM",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        
			                        removerPreReserva (item);
			                        
			                    }
			                });
			        builder.setNegativeButton("NÃO",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                    }
			                });
			        AlertDialog alert = builder.create();
			        alert.show();
					
				}else if (item.typereturn.equals("lista-espera")){
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			        builder.setMessage("Deseja remover o sócio nº " + item.numSocio + " da lista de espera?");
			        builder.setCancelable(true);
			        builder.setPositiveButton("SIM",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        
			                        removerWaitList (item);
			                        
			                    }
			                });
			        builder.setNegativeButton("NÃO",
			                new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int id) {
			                        dialog.cancel();
			                    }
			                });
			        AlertDialog alert = builder.create();
			        alert.show();
				}
				
			}
		});
        
        
        // Photo address is built from the member number; ImageLoader fetches it into imageUser.
        String imagem = "https://s3.amazonaws.com/gym-media/images/club/users/"+item.numSocio+".jpg";
        imageLoader.DisplayImage(imagem, imageUser);
        
        
        
        for(int i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE.length; i++){
        	String name = Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE[i];
        	
        	if (name.equals("LifeStyle")){
        		break;
        	}
        }
        
              

		// Sets the remove label and presence checkbox per type. Only reservations show the
		// checkbox; "reservas-live" matches no branch, so those rows keep the layout's defaults.
		if (item.typereturn.equals("reservas")){
			
			buttonRemove.setText("REMOVER RESERVA");
			checkBoxGroupClasses.setVisibility(View.VISIBLE);
		}else if (item.typereturn.equals("pre-reservas")){
			buttonRemove.setText("REMOVER \nPRE-RESERVA");
			checkBoxGroupClasses.setVisibility(View.GONE);
		}else if (item.typereturn.equals("lista-espera")){
			buttonRemove.setText("REMOVER \nDA LISTA");
			checkBoxGroupClasses.setVisibility(View.GONE);
		}
		
		

        
      //Animate the listview
        Animation animation = AnimationUtils.loadAnimation(context, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.up_from_bottom);
        // Slides every row in as it is built, each time the list asks for it.
        v.startAnimation(animation);
        // Records the last position built; both branches of the choice above load the same
        // animation.
        lastPosition = position;
        
        // Counts contact channels: app installed (hasApp "1"), a non-empty email and a non-empty
        // phone number. With zero channels there is nothing to notify through.
        int count = 0;
        if (item.hasApp.equals("1")){
        	count ++;
        }
        if(!item.email.equals("")){
        	count ++;
        }
        if(!item.numeroTelemovel.equals("")){
        	count ++;
        }
        
        imageViewSendNotification.setImageResource(R.drawable.notifications);
        
        // INVISIBLE keeps the icon's space so rows stay aligned, and the listener is cleared so
        // the hidden icon cannot be clicked.
        if(count == 0){
        	imageViewSendNotification.setVisibility(View.INVISIBLE);
        	imageViewSendNotification.setOnClickListener(null);
        	
        }else{
        	imageViewSendNotification.setVisibility(View.VISIBLE);
        	imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// Integer.parseInt requires numSocio to be numeric; otherwise the click throws
    				// NumberFormatException.
    				NotificationsUtilites.chooseNotificationToSend(context, item.email, item.numeroTelemovel, item.hasApp, Integer.parseInt(item.numSocio));
    				
    			}
    		});
        	
        }
        
        return v;
    }

    
    /**
     * Posts a request blocking the member from making pre-reservations for numDias days, then
     * shows the block on the given row widgets and stores its end date on the item.
     */
    private void bloquearClienteServico(String numSocio, int numDias, final TextView textBlock, final Button buttonBloquear, final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item) {
    	// Reuses a dialog that is still showing instead of stacking a second one.
    	if (progressDialog == null){
        	progressDialog = android.app.ProgressDialog.show(context, "", "A fazer ligação com o servidor");	        	
        }else if (!progressDialog.isShowing()){
        	progressDialog = android.app.ProgressDialog.show(context, "", "A fazer ligação com o servidor");	        	
        }
    	
    	
    	// Request body holds the period in days and the member number as JSON, encoded as UTF-8.
    	JSONObject params = new JSONObject();
    	StringEntity entity = null;
    	
    	try{
    		params.put("periodInDays", numDias);
    		params.put("fk_numSocio", numSocio);
    		entity = new StringEntity(params.toString(), "UTF-8");
    		
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	
		// The token is reread from preferences before every request, so a request replayed after
		// renewal sends the new token.
		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
    		RestClient.postJson(context, "https://api.gymservice.example/GymClub/", "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses", entity , new AsyncHttpResponseHandler() {
        	    @Override
    			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

    					String responseBody = "";

    						try {
    							// Decodes the reply as UTF-8; on failure responseBody stays empty
    							// and the parses below fail into the alert path.
    							responseBody = new String(response, "UTF-8");
    						} catch (UnsupportedEncodingException e1) {
    							e1.printStackTrace();
    						}

    						try {
    							JSONObject jsonResult = new JSONObject(responseBody);

    							// A reply can arrive as HTTP success yet carry a status field
    							// outside 200..299; that case is treated as an expired or revoked
    							// token rather than a failed block.
    							if(jsonResult.has("status")  && (jsonResult.getInt("status") < 200 || jsonResult.getInt("status") > 299)){
    								//the access token has been revoked or expired.
    								//we must renew the access token.
    								
    								//Access Token Utilities
    								mAccessTokenUtilities = AccessTokenUtilities.getInstance();
    								// Registers this adapter so onTokenChange is called once the
    								// new token is ready.
    								mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
    								
    								// Code 1 plus the arguments below are all that onTokenChange
    								// needs to repeat this exact block request.
    								requestToReload = 1;
    								
    								numSocioToReload = numSocio;
    								numDiasToReload = numDias;
    								textBlockToReload = textBlock;
    								buttonBloquearToReload = buttonBloquear;
    								itemToReload = item;
    								
    								((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((VirtualGymDetailsGroupClasses_ClassesSector)context), context, progressDialog);
    								
    								// Returns without dismissing the dialog, since the same
    								// progressDialog was handed to generateAccessToken.
    								return;
    							}
    						} catch (JSONException e) {
    							// A body that is not JSON is swallowed here; the next parse fails
    							// the same way and reaches the alert.
    							e.printStackTrace();
    						}

    						try {

    							JSONObject json_Data = new JSONObject(responseBody);
    							// The success flag is read as a string and parsed; a missing key
    							// or non-numeric value throws and ends in the generic alert.
    							int success = Integer.parseInt(json_Data.getString("successBlockClientMakePreReservationsToGroupClasses"));
    							
    	
    							if (success == 1){
    								// The end date is computed locally as now plus numDias, not
    								// taken from the reply; with 15 the label shows the date 15
    								// days ahead.
    								Calendar c = new GregorianCalendar();
    								c.setTime( c.getTime() );
    								c.add(Calendar.DATE, numDias);
    								Date dataFim = c.getTime();
    								
    								SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    								SimpleDateFormat simpleDateFormatAnoMesDia = new SimpleDateFormat("yyyy-MM-dd");
    								
    								String dataF = simpleDateFormat.format(dataFim);
    								String dataFAnoMesDia = simpleDateFormatAnoMesDia.format(dataFim);
    								textBlock.setText("Bloqueado\naté " + dataF);
    								// Stores the end date in yyyy-MM-dd on the item, so a later
    								// getView redraw finds the block through the same date check.
    								item.setDataBloqueioPreReservasMobile(dataFAnoMesDia);
    								buttonBloquear.setVisibility(View.GONE);
        	            			textBlock.setVisibility(View.VISIBLE);

    	            			}else{
    	            				showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
    	            			}
    	            	}

    	            	catch (Exception e) {
    	            		e.printStackTrace();
    	            		showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
    	            	}	
    						
    					// Closes the dialog after both success and failure branches of a non-token
    					// reply.
    					if(progressDialog != null ){
    						progressDialog.dismiss();
    					}


    				}

    			@Override
    			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
    				// Network or HTTP failure: close the dialog and show the generic error.
    				if(progressDialog != null ){
    					progressDialog.dismiss();
    				}
    				showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");

    			}

    		});

		
	}

	/**
	 * Posts removal of one pre-reservation by its id; on success drops the row from both lists and
	 * updates the activity's reservation count.
	 */
	private void removerPreReserva(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item) {
		if (progressDialog == null){
        	progressDialog = android.app.ProgressDialog.show(context, "", "A fazer ligação com o servidor");	        	
        }else if (!progressDialog.isShowing()){
        	progressDialog = android.app.ProgressDialog.show(context, "", "A fazer ligação com o servidor");	        	
        }
    	
    	// Preferences are read once here for the "UpdateView" flag written on success.
    	final SharedPreferences prefs =  context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
    	
    	JSONObject params = new JSONObject();
    	StringEntity entity = null;
    	
    	try{
    		// Only the pre-reservation id is sent; the server needs no member number for this
    		// call.
    		params.put("idPreReservasAtividadesGrupo", item.fk_idPreReservasAtividadeGrupo);
    		entity = new StringEntity(params.toString(), "UTF-8");
    		
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	
		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
    		RestClient.postJson(context, "https://api.gymservice.example/GymClub/", "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses", entity , new AsyncHttpResponseHandler() {
        	    @Override
    			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

    					String responseBody = "";

    						try {
    							responseBody = new String(response, "UTF-8");
    						} catch (UnsupportedEncodingException e1) {
    							e1.printStackTrace();
    						}

    						try {
    							JSONObject jsonResult = new JSONObject(responseBody);

    							// Same token check as the block request; code 2 and the item are
    							// kept for replay.
    							if(jsonResult.has("status")  && (jsonResult.getInt("status") < 200 || jsonResult.getInt("status") > 299)){
    								//the access token has been revoked or expired.
    								//we must renew the access token.
    								
    								//Access Token Utilities
    								mAccessTokenUtilities = AccessTokenUtilities.getInstance();
    								mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
    								
    								requestToReload = 2;
    								
    								itemToReload = item;
    								
    								((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((VirtualGymDetailsGroupClasses_ClassesSector)context), context, progressDialog);
    								
    								return;
    							}
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}

    						try {

    							JSONObject json_Data = new JSONObject(responseBody);
    							// Reply flag for this call has its own key name; a missing key
    							// ends in the generic alert.
    							int success = Integer.parseInt(json_Data.getString("successRemovePreReservationOfClientToActivityGroupClasses"));
    							
    	
    							if (success == 1){
    								// Removed from both lists so a later filter call cannot bring
    								// the row back.
    								items.remove(item);
    								
    								arraylist.remove(item);
    								
    	    						// commit writes the "UpdateView" flag synchronously before the
    	    						// activity is told to update.
    	    						prefs.edit().putString("UpdateView", "SIM").commit();

    	    						((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(false, false);
    	    						
    	    						// Redraws the list without the removed row.
    	    						notifyDataSetChanged();
    	    						
    								// progressDialog was set at the start of this method, so it is
    								// non-null in every callback here.
    								progressDialog.dismiss();

    	            			}else{
    	    						progressDialog.dismiss();
    	            				showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
    	            			}
    	            	}

    	            	catch (Exception e) {
    	            		e.printStackTrace();
							progressDialog.dismiss();
    	            		showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
    	            	}	

    				}

    			@Override
    			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					progressDialog.dismiss();
    				showAlertDialogMessage("Falha no pedido", "Ocorreu un erro a comunicar com o servidor.\nPor favor, tente novamente".replace("un erro", "um erro"));

    			}

    		});
        
    }
    
    /**
     * Posts removal of one confirmed reservation; on success drops the row and updates the
     * activity's counter for normal or live reservations.
     */
    private void removerReserva(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item) {
		if (progressDialog == null){
        	progressDialog = android.app.ProgressDialog.show(context, "", "A fazer ligação com o servidor");	        	
        }else if (!progressDialog.isShowing()){
        	progressDialog = android.app.ProgressDialog.show(context, "", "A fazer ligação com o servidor");	        	
        }
    	
    	final SharedPreferences prefs =  context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
    	
    	JSONObject params = new JSONObject();
    	StringEntity entity = null;
    	
    	try{
    		// Sends reservation id, member number, the group-activity staff key and the class day,
    		// as the server call takes them.
    		params.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupo);
    		params.put("fk_numSocio", item.numSocio);
    		params.put("fk_idFuncionariosAtividadesGrupo", item.fk_idFuncionariosAtividadesGrupo);
    		params.put("dataAtividade", item.dia);
    		entity = new StringEntity(params.toString(), "UTF-8");
    		
    	}catch (Exception e){
    		e.printStackTrace();
    	}
		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
    		RestClient.postJson(context, "https://api.gymservice.example/GymClub/", "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", entity , new AsyncHttpResponseHandler() {
        	    @Override
    			public void onSuccess(int statusCode, Header[] headers, byte[] response) {

    					String responseBody = "";

    						try {
    							responseBody = new String(response, "UTF-8");
    						} catch (UnsupportedEncodingException e1) {
    							e1.printStackTrace();
    						}

    						try {
    							JSONObject jsonResult = new JSONObject(responseBody);

    							// Same token check; code 3 and the item are kept so onTokenChange
    							// can call removerReserva again.
    							if(jsonResult.has("status")  && (jsonResult.getInt("status") < 200 || jsonResult.getInt("status") > 299)){
    								//the access token has been revoked or expired.
    								//we must renew the access token.
    								
    								//Access Token Utilities
    								mAccessTokenUtilities = AccessTokenUtilities.getInstance();
    								mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
    								
    								requestToReload = 3;
    								
    								itemToReload = item;
    								
    								((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((VirtualGymDetailsGroupClasses_ClassesSector)context), context, progressDialog);
    								
    								return;
    							}
    						} catch (JSONException e) {
    							e.printStackTrace();
    						}

    						try {

    							JSONObject json_Data = new JSONObject(responseBody);
    							// Success is read from this call's own reply key and must equal 1.
    							int success = Integer.parseInt(json_Data.getString("successRemoveReservationOfClientToActivityGroupClasses"));
    							
    	
    							if (success == 1){
    								items.remove(item);
    								
    								arraylist.remove(item);
    								
    	    						prefs.edit().putString("UpdateView", "SIM").commit();

    	    						notifyDataSetChanged();
    	    						// "reservas" updates with (true, false) and "reservas-live"
    	    						// with (true, true); pre-reservation removal uses (false,
    	    						// false).
    	    						if (item.typereturn.equals("reservas")){
    	    							((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(true, false);
    	    						}else if (item.typereturn.equals("reservas-live")){
    	    							((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(true, true);
    	    						}
    	    						
									progressDialog.dismiss();
    	    						
    	            			}else{
    	    						progressDialog.dismiss();
    	            				showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
    	            			}
    	            	}

    	            	catch (Exception e) {
    	            		e.printStackTrace();
							progressDialog.dismiss();
    	            		showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
    	            	}	

    				}

    			@Override
    			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					progressDialog.dismiss();
    				showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");

    			}

    		});
        
    }
    
    /**
     * Remover cliente da waitlist
     */
    private void removerWaitList(final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item){
    	
    	if (progressDialog == null){
        	progressDialog = android.app.ProgressDialog.show(context, "", "A fazer ligação com o servidor");	        	
        }else if (!progressDialog.isShowing()){
        	progressDialog = android.app.ProgressDialog.show(context, "", "A fazer ligação com o servidor");	        	
        }
    	
    	final SharedPreferences prefs =  context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
    	
    	JSONObject params = new JSONObject();
    	StringEntity entity = null;
    	
    	try{
    		// The waiting-list id is taken from the item's fk_idReservasAtividadeGrupo field and
    		// sent as idPreReservasListaEspera.
    		params.put("idPreReservasListaEspera", item.fk_idReservasAtividadeGrupo);
    		
    		entity = new StringEntity(params.toString(), "UTF-8");
    		
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    	
		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(context, "https://api.gymservice.example/GymClub/", "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", entity , new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    String responseBody = "";

                        try {
                            responseBody = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            JSONObject jsonResult = new JSONObject(responseBody);

                            if(jsonResult.has("status") && (jsonResult.getInt("status") < 200 || jsonResult.getInt("status") > 299)){
                                //the access token has been revoked or expired.
                                //we must renew the access token.
                            	//Access Token Utilities
								mAccessTokenUtilities = AccessTokenUtilities.getInstance();
								mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
                            	
                                // Code 4 makes onTokenChange replay this removal through
                                // removerWaitList.
                                requestToReload = 4;
        						
        						itemToReload = item;
        						
        						((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((VirtualGymDetailsGroupClasses_ClassesSector)context), context, progressDialog);
        						
        						return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {

	        				JSONObject json_Data = new JSONObject(responseBody);
	        				int success = Integer.parseInt(json_Data.getString("successRemoveClientFromWaitingListOfGroupClass"));
	        				
	                		   
	                		if (success == 1){
	                			// Removed from both lists before the activity refreshes its
	                			// waiting list through updateWaitList.
	                			items.remove(item);
	                			
	                			arraylist.remove(item);
	                			
		        				prefs.edit().putString("UpdateView", "SIM").commit();
		        				
		        				notifyDataSetChanged();
		        				
		        				((VirtualGymDetailsGroupClasses_ClassesSector)context).updateWaitList();
		        				
								progressDialog.dismiss();

	                		}else{
								progressDialog.dismiss();
	                			
	                			// When the reply carries a message, that text is shown in place of
	                			// the generic error.
	                			if(json_Data.has("message")){
	                				showAlertDialogMessage("Falha no pedido", json_Data.getString("message"));
	                			
	                			}else{
	                				showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
	                			}
	                		}
                		}

                		catch (Exception e) {
                			e.printStackTrace();
							progressDialog.dismiss();
                			showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                		}

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss();
                showAlertDialogMessage("Falha no pedido", "Ocorreu um erro a comunicar com o servidor.\nPor favor, tente novamente");
                        
            }

     });
    	
    }
    
    /**
     * Shows a modal alert with a single Ok button; the empty listener still closes the dialog,
     * since AlertDialog buttons dismiss it by default.
     */
    private void showAlertDialogMessage (String title, String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
    }
    
    /**
     * An empty search keeps every row whose type matches tipo.
     */
    public void filter(int tipo) {
        filter(tipo, "");
    }

    // tipo: 1 pre-reservas, 2 reservas, 3 lista de espera, 4 reservas-live
    public void filter(int tipo, String texto) {
		// Lowercases the search, passes it through StringUtils.stripAccents and splits it on
		// single spaces. Each word becomes a lookahead, so every word must occur somewhere in the
		// name, in any order.
		String[] words = StringUtils.stripAccents(texto.toLowerCase()).split(" ");
	    StringBuilder regexp = new StringBuilder();
	    regexp.append("^");
	    for (String w : words) {
	        // Pattern.quote makes each word literal: "ab cd" gives ^(?=.*\Qab\E)(?=.*\Qcd\E).*$,
	        // which matches a name containing "cd ... ab". A double space yields an empty word
	        // whose lookahead always matches.
	        regexp.append("(?=.*" + Pattern.quote(w) + ")");
	    }
	    regexp.append(".*$");
	    
	    boolean add = false;
	    
	    int numSocio = 0;
	    // A numeric search also allows an exact member-number match; "0" leaves numSocio at 0,
	    // which turns that fallback off.
	    if (VirtualGymCalendarActivity.isInteger(texto))
	    	numSocio = Integer.parseInt(texto);
		
	    // The visible list is rebuilt from the full set every time, in the original order. A
	    // tipo outside 1..4 leaves the list empty.
	    items.clear();

	    // tipo 1 keeps only pre-reservations; the name test and member-number fallback below are
	    // the same in all four branches.
	    if(tipo == 1){
	    	for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item: arraylist) {
	            if (item.typereturn.equals("pre-reservas")){
	            	
	            	if (texto.equals(""))
		            	items.add(item);
	            	else{
	            		// Names get the same lowercase and stripAccents normalization as the
	            		// search, so case and accents do not affect the match.
	            		add = StringUtils.stripAccents(item.nome.toLowerCase()).matches(regexp.toString()) ? true : false;
	               	 
	            		if (!add && numSocio != 0){
	            			// Member-number match is tried only when the name fails; it requires
	            			// item.numSocio to be numeric, or parseInt throws.
	            			add = Integer.parseInt(item.numSocio) == numSocio ? true : false;
	    	           }
	               	
	               	 
	               	 if (add)
	               		 items.add(item);
	            	}
	            	
	            }
	            
	        }
	    	
	    }else if(tipo == 2){
	    	// tipo 2 keeps only normal reservations.
	    	for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item: arraylist) {
	            if (item.typereturn.equals("reservas")){
	            	
	            	if (texto.equals("")){
	            		items.add(item);
	            	}else{
	            		add = StringUtils.stripAccents(item.nome.toLowerCase()).matches(regexp.toString()) ? true : false;
	               	 
	            		if (!add && numSocio != 0){
	            			add = Integer.parseInt(item.numSocio) == numSocio ? true : false;
	    	           }
	               	
	               	 
	               	 if (add)
	               		 items.add(item);
	            	}
	                
	            }
	            
	        }
	    	
	    }else if(tipo == 3){
	    	// tipo 3 keeps only waiting-list entries.
	    	for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item: arraylist) {
	            if (item.typereturn.equals("lista-espera")){
	            	
	            	if (texto.equals("")){
	            		items.add(item);
	            	}else{
	            		add = StringUtils.stripAccents(item.nome.toLowerCase()).matches(regexp.toString()) ? true : false;
	               	 
	            		if (!add && numSocio != 0){
	            			add = Integer.parseInt(item.numSocio) == numSocio ? true : false;
	    	           }
	               	
	               	 
	               	 if (add)
	               		 items.add(item);
	            	}
	                
	            }
	            
	        }
	    	
	    }else if(tipo == 4){
	    	// tipo 4 keeps only live reservations.
	    	for (VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item: arraylist) {
	            if (item.typereturn.equals("reservas-live")){
	            	
	            	if (texto.equals("")){
	            		items.add(item);
	            	}else{
	            		add = StringUtils.stripAccents(item.nome.toLowerCase()).matches(regexp.toString()) ? true : false;
	               	 
	            		if (!add && numSocio != 0){
	            			add = Integer.parseInt(item.numSocio) == numSocio ? true : false;
	    	           }
	               	
	               	 
	               	 if (add)
	               		 items.add(item);
	            	}
	                
	            }
	            
	        }
	    	
	    }
	    
        
        // Redraws with the rebuilt rows even when nothing matched.
        notifyDataSetChanged();
    }

	/**
	 * Called by the token subject. A res of 1 replays the stored request; any other value ends the
	 * session and opens the login screen.
	 */
	@Override
	public void onTokenChange(Integer res) {
		// Only a result of 1 counts as renewal success.
		if(res == 1){

			if(requestToReload != null){
				if(requestToReload == 1){
					// The block request is replayed only when all five stored arguments are
					// present.
					if(numSocioToReload != null && numDiasToReload != null && textBlockToReload != null && buttonBloquearToReload != null && itemToReload != null){
    					bloquearClienteServico(numSocioToReload, numDiasToReload, textBlockToReload, buttonBloquearToReload, itemToReload);
    				}
    				
    				// Clears the stored arguments so a later token change cannot replay the same
    				// block again.
    				numSocioToReload = null;
    				numDiasToReload = null;
    				textBlockToReload = null;
    				buttonBloquearToReload = null;
    				itemToReload = null;
				}
				
				// These are separate ifs, but requestToReload does not change inside them, so at
				// most one branch runs per call.
				if(requestToReload == 2){
					if(itemToReload != null){
						removerPreReserva(itemToReload);
					}
					
					itemToReload = null;
					
				}
				
				if(requestToReload == 3){
					if(itemToReload != null){
						removerReserva(itemToReload);
					}
					
					itemToReload = null;
				}
				
				if(requestToReload == 4){
					if(itemToReload != null){
						removerWaitList(itemToReload);
					}
					
					itemToReload = null;
				}

			}
			
			// Cleared even when nothing was pending, so the next token change replays nothing.
			requestToReload = null;
			
		}else{

	             // Renewal failed: drops the ListaPlanoTreino singleton before leaving the screen.
	             ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
       		     planoTreino.removeSingletonInstance();
       		     
       		    SharedPreferences prefs =  context.getSharedPreferences("com.ovg_manager",Context.MODE_PRIVATE);
				// Removes the stored password so the login screen cannot sign in again with it on
				// its own.
				prefs.edit().remove("password").commit();
     
       		    Intent loginScreen = new Intent(context, VirtualGymMainLoginActivity.class);
    			// CLEAR_TOP clears activities above an existing login screen in the back stack,
    			// and the current activity is then finished.
    			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			context.startActivity(loginScreen);
    			((VirtualGymDetailsGroupClasses_ClassesSector)context).finish();

		}
	}

}
