/*
 * Handles push broadcasts whose "data" extra holds a JSON object with a "type" field, and acts
 * only on "support_answer". Such a payload is converted from the old message model into the chat
 * response model and stored through SupportChatController. It is then shown as a notification, or,
 * when chat notifications are switched off, followed by a message fetch instead.
 */
package com.evvetia.roamersim.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvetia.library.api.utils.ParseUtils;
import com.evvetia.roamersim.api.SupportChat;
import com.evvetia.roamersim.framework.application.RoamerSIMApplication;
import com.evvetia.roamersim.support.SupportChatActivity;
import com.evvetia.roamersim.support.SupportChatController;
import com.evvetia.roamersim.support.SupportChatDatabase;
import com.evvetia.roamersim.user.User;
import com.evvetia.roamersim.utils.NotificationUtils;

import org.json.JSONObject;

public class PushBroadcastReceiver extends BroadcastReceiver {
	
	Context mContext;
	RoamerSIMApplication mApplication;
	NotificationUtils mNotificationUtils;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mApplication = (RoamerSIMApplication) context.getApplicationContext();
		
		String dataString = null;
		JSONObject data = null;
		String type = null;
		
		// Any failure here leaves data or type null, and the broadcast is then silently ignored.
		// Failures include a missing extra, invalid JSON or an absent "type".
		try {
			dataString = intent.getStringExtra("data");
			data = new JSONObject(dataString);
			type = data.getString("type");
		} catch (Exception e) { }
			
		if (data != null && type != null) {
			// Kept in fields because processSupportAnswer reads them; they are set only for
			// payloads that parsed.
			mContext = context;
			mNotificationUtils = new NotificationUtils(mContext);
			
			switch (type) {
				case "support_answer":
					processSupportAnswer(data);
					break;
			}
		}
	}
	
	private void processSupportAnswer(JSONObject data) {
		SupportChatController chatController = SupportChatController.getInstance(mContext, SupportChatDatabase.getInstance(mContext));
		
		SupportChat.MessageModelOld messageOld = ParseUtils.getModelFromJSON(data.optString("message"), SupportChat.MessageModelOld.class);
		SupportChat.GetResponse.Message message = new SupportChat.GetResponse.Message();
		message.incoming = false;
        // answer == 1 marks the message incoming and flash == 1 marks it FLASH; any other value
        // leaves it outgoing with the default type.
        if (messageOld.answer == 1)
        	message.incoming = true;
        if (messageOld.flash == 1)
        	message.type = SupportChat.MessageType.FLASH;

        message.id = messageOld.id;
        message.message = messageOld.body;
        message.time = messageOld.time;
        
        chatController.addMessage(message, 1);
        
        if (mApplication.getShowChatNotifications()) {
        	/* don't send notification for new message command of type 1 (flash command) */
        	if (message.type != SupportChat.MessageType.FLASH) {
        		Intent chatIntent = new Intent(mContext, SupportChatActivity.class);
	        	
	        	// When the chat preference is off, the intent carries no open_chat extra and the
	        	// last argument to sendNotification becomes true.
	        	boolean openChat = User.getInstance().Preferences.SUPPORT_CHAT_ENABLED.get();
	        	if (openChat)
	        		chatIntent.putExtra("open_chat", true);
	        	
	        	mNotificationUtils.sendNotification("Roamer SIM", message.message, chatIntent, !openChat);
        	}
        } else
        	/* only refresh messages when no notification is shown */
        	chatController.getMessages();
	}
}
