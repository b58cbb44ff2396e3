/*
 * Fetches support chat messages from the server, stores them locally, and shows pushed flash
 * messages as a dialog. One process-wide instance is kept in a static field. getInstance(context,
 * database) creates it once and afterwards only replaces the context, while getInstance() returns
 * it, or null before the first creation. getMessages asks for messages after the remote id of the
 * last stored answer, saves each through addMessage, and then broadcasts a chat update. Static
 * flags record whether a flash dialog is open and which message it shows.
 */
package com.evvetia.roamersim.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.application.BaseApplication;
import com.evvetia.library.dialogs.AlertDialogBuilder;
import com.evvetia.library.utils.ConnectionUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.UpdateReasons;
import com.evvetia.roamersim.api.SupportChat;
import com.evvetia.roamersim.support.models.Message;

public class SupportChatController {
	
	private Context context;
	
	SupportChatDatabase mDatabase;
	BaseApplication mApplication;
	
	public static SupportChatController getInstance() {
		return instance;
	}
	
	/**
	 * After the first call the database argument is ignored, and mDatabase and mApplication stay
	 * as first set.
	 */
	public static SupportChatController getInstance(Context context, SupportChatDatabase database) {
		if(instance==null){
			instance = new SupportChatController(context,database);
		} else {
			instance.context = context;
		}
		return instance;
	}
	
	ConnectionUtils mConnection;
	
	/**
	 * isFlashOpen is true from display until dismissal. flashId holds the remote id of the shown
	 * message, and flashOpenChat is reset to false on every dismissal.
	 */
	public static boolean isFlashOpen = false;
	public static boolean flashOpenChat = false;
	public static long flashId = 0;
	
	public static void displayFlashMessage(final Activity activity, final Message message){
		isFlashOpen = true;
		flashId = message.getIdRemote();
		
		AlertDialogBuilder flashDialog = new AlertDialogBuilder(activity);
		flashDialog.setMessage(message.getBody());
		flashDialog.setNegativeButton(R.string.dialog_button_close, null);
		
		// Any dismissal, by the close button or otherwise, marks the message as read and writes it
		// back through the database singleton.
		flashDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				SupportChatDatabase chatDatabase = SupportChatDatabase.getInstance(activity);
				message.setIsRead(1);
				chatDatabase.updateMessage(message);
				
				isFlashOpen = false;
				
				if(!flashOpenChat){
					
				}
				
				flashOpenChat = false;
			}
		});
		flashDialog.showOnUIThread();
	
	}
	
	private static SupportChatController instance = null;
	
	public SupportChatController(Context context, SupportChatDatabase database){
		this.context = context;
		mApplication = (BaseApplication) context.getApplicationContext();
		
		// A null database falls back to the shared SupportChatDatabase instance.
		if (database != null) {
			mDatabase = database;
		} else {
			mDatabase = SupportChatDatabase.getInstance(this.context);
		}
		
		
		mConnection = new ConnectionUtils(context);
	}
	
	public void getMessages() {
		Message lastMessage = mDatabase.getLastAnswerMessage();
		
		// With no stored answer, 0 is sent as last_id.
		long lastID = 0;
		if (lastMessage != null) {
			lastID = lastMessage.getIdRemote();
		}
		
		final APIObject data = new APIObject(1);
		data.put("last_id", lastID);
		
		// Only the success callback is overridden here, so a failed request stores nothing and
		// sends no broadcast.
		APIController.getInstance().makeRequest(SupportChat.GET, data, new APICallback<SupportChat.GetResponse>() {
			
			@Override
			public void onSuccess(APIRequest request, APIResponse<SupportChat.GetResponse> response) {
				super.onSuccess(request, response);
				
				for (SupportChat.GetResponse.Message message : response.getModel().messages) {
					addMessage(message);
				}
				
				mApplication.sendUpdateBroadcast(UpdateReasons.CHAT_UPDATED);
			}
			
		});
	}
	
	public Message addMessage(SupportChat.GetResponse.Message message) {
		return addMessage(message, 0);
	}
	
	/**
	 * Every server message is stored as already sent. isFromPush goes into the Message constructor
	 * and is 0 for messages fetched by getMessages.
	 */
	public Message addMessage(SupportChat.GetResponse.Message fromServer, int isFromPush) {
		Message message = new Message(fromServer.id, fromServer.time, fromServer.incoming, fromServer.type, isFromPush, fromServer.message);
		
		message.setIsSent(1);
		mDatabase.addMessage(message, true);
		
		return message;
	}
}
