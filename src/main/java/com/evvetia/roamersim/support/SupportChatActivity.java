/*
 * Shows the live support chat: messages read from SupportChatDatabase through SupportChatAdapter,
 * topped by a fixed incoming-style header bubble, plus an input field and a send button. Sending
 * stores the message locally when the POST request starts, clears the input and refreshes the
 * list. When the request finishes, the row is marked sent or failed and an update reason is
 * broadcast. The scroll position decides whether the list follows new rows. The input field's
 * height is passed to the adapter as extra padding for the last row.
 */
package com.evvetia.roamersim.support;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.evvetia.library.api.APIController;
import com.evvetia.library.api.callbacks.APICallback;
import com.evvetia.library.api.models.APIRequest;
import com.evvetia.library.api.models.APIResponse;
import com.evvetia.library.api.models.data.APIObject;
import com.evvetia.library.dialogs.AlertDialogBuilder;
import com.evvetia.library.utils.DateTimeUtils;
import com.evvetia.library.utils.ImageUtils;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.activities.UpdateReasons;
import com.evvetia.roamersim.api.SupportChat;
import com.evvetia.roamersim.framework.activity.RoamerActivity;
import com.evvetia.roamersim.framework.activity.RoamerMenuActivity;
import com.evvetia.roamersim.support.models.Message;

import java.util.Timer;
import java.util.TimerTask;

public class SupportChatActivity extends RoamerMenuActivity implements View.OnClickListener{
	APIController mAPIController;
	
	ListView mMessagesList;
	EditText mMessageNew;
	ImageView mSendButton;

	SupportChatDatabase mDatabase;
	SupportChatAdapter mAdapter;
	SupportChatController mChatController;
	
	/* flag shows if the list is scrolled to the end */
	boolean mIsListAtBottom = true;
	
	View mHeaderView;
	View headerContainer;
	TextView headerViewText;
	ImageView headerIcon;
	/**
	 * isHeaderFollowed is true when the first message is incoming, which gives the header the
	 * "followed" bubble and the small bottom padding. haveAnyMessages picks between the small
	 * padding and the last-row padding when the header stands alone.
	 */
	boolean isHeaderFollowed = false;
	boolean haveAnyMessages = false;
	View headerTimeView;
	/**
	 * One density-independent pixel in pixels, set in onCreate.
	 */
	int bottomHeaderPadding = 0;
	/**
	 * Last height of the input field that was applied; it starts at 0 so the first real
	 * measurement always triggers an update.
	 */
	int lastItemPaddingExtra = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setAccessLevel(RoamerActivity.AccessLevel.ANY);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_chat);
		
		/* API controller instance */
		mAPIController = APIController.getInstance();
		
		bottomHeaderPadding = Math.round(ScreenUtils.convertDIPToPixels(mActivity, 1));
		
		/* database helper instance */
		mDatabase = SupportChatDatabase.getInstance(this);
		
		/* get support chat controller instance */
		mChatController = SupportChatController.getInstance(this, mDatabase);
		
		/* initialize adapter */
		mAdapter = new SupportChatAdapter(this, mDatabase.getAll());

		/* get new message views */
		mMessageNew = (EditText)findViewById(R.id.message_new);
		
		/* bind text watcher for new message input field */
		mMessageNew.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				checkMessageLength(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		
		/* bind global layout listener on the edit text */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mMessageNew.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					updateLastItemPadding();
				}
			});
		} else {
			mMessageNew.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					updateLastItemPadding();
				}
			});
		}
		// Posted so the first measurement runs after the input has been laid out and has a real
		// height.
		mMessageNew.post(new Runnable() {
			public void run() {
				updateLastItemPadding();
			}
		});
		
		mMessagesList = (ListView)findViewById(R.id.messages);
		
		/* init header */
		updateHeaderMessage();
		
		/* attach and then setup the view */
		mMessagesList.addHeaderView(mHeaderView, null, false);
		
		/* attach adapter to the list */
		mMessagesList.setAdapter(mAdapter);
		
		/* retrieve send button */
		mSendButton = (ImageView)findViewById(R.id.button_send);
		
		/* set OnClickListener for the send button */
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAnalyticsHelper.track("Send");
				
				// After trim, whitespace-only input becomes empty and is not sent.
				String messageBody = mMessageNew.getText().toString().trim();
				
				if (messageBody != null && !messageBody.isEmpty()) {
					/* prepare message model */
					Message message = new Message(
						0L, 
						DateTimeUtils.getTimeSeconds(86400L), 
						false, 
						0, 
						messageBody
					);
	
					/* send message */
					sendMessage(message);
				}
			}
		});
		
		mMessagesList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				/* determine whether the list is scrolled to bottom */
				if (mMessagesList.getLastVisiblePosition() == mMessagesList.getAdapter().getCount() - 1 &&
					mMessagesList.getChildAt(mMessagesList.getChildCount() - 1).getBottom() <= mMessagesList.getHeight())
					mIsListAtBottom = true;
				else
					mIsListAtBottom = false;
				
				// Re-applied on every scroll-state change, so new rows are followed only while the
				// user sits at the bottom.
				setListTranscriptionMode();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
		});
	}
	
	/**
	 * Inflates the header on first call from the incoming message row layout with its time hidden,
	 * then sets padding and bubble from isHeaderFollowed and haveAnyMessages. Example: with no
	 * messages and a 120 px input, the bottom padding is mAdapter.lastBottomPadding + 120, so the
	 * header takes the place of the last row.
	 */
	private void updateHeaderMessage() {
		if (mHeaderView == null) {
			mHeaderView = getLayoutInflater().inflate(R.layout.activity_support_chat_message_row_in, mMessagesList, false);
			headerViewText = (TextView)mHeaderView.findViewById(R.id.body);
			headerContainer = mHeaderView.findViewById(R.id.parent);
			headerIcon = (ImageView)mHeaderView.findViewById(R.id.roamer_icon);
			headerTimeView = mHeaderView.findViewById(R.id.time);
			
			/* hide header time */
			headerTimeView.setVisibility(View.GONE);
		}
		
		if (isHeaderFollowed) {
			headerContainer.setPadding(0, mAdapter.topPadding, 0, bottomHeaderPadding);
			headerViewText.setBackgroundResource(R.drawable.bubble_chat_white_in_followed);
		} else {
			headerContainer.setPadding(0, mAdapter.topPadding, 0, haveAnyMessages ? bottomHeaderPadding : (mAdapter.lastBottomPadding + lastItemPaddingExtra));
			headerViewText.setBackgroundResource(R.drawable.bubble_chat_white_in);
		}
		
		headerViewText.setText(R.string.support_chat_default_message);
		// The filter goes onto the drawable that setBackgroundResource just created, so it has to
		// be applied again on every call.
		headerViewText.getBackground().setColorFilter(Color.parseColor("#2988e4"), PorterDuff.Mode.SRC_IN);
		
		headerIcon.setImageBitmap(ImageUtils.createRoundedBitmap(getResources(), R.drawable.ic_chat_answer));
	}
	
	/**
	 * Hands the input's current height to the adapter and redraws only on a change. For example,
	 * the field growing from 96 to 144 px updates the adapter and header once, and further layouts
	 * at 144 px do nothing. The header is updated too because, with no messages, it carries that
	 * padding.
	 */
	private void updateLastItemPadding() {
		int newHeight = mMessageNew.getHeight();
		
		if (newHeight != lastItemPaddingExtra) {
			mAdapter.setLastItemPaddingExtra(newHeight);
			mAdapter.notifyDataSetChanged();
			lastItemPaddingExtra = newHeight;
			updateHeaderMessage();
		}
	}
	
	/**
	 * TRANSCRIPT_MODE_NORMAL lets ListView scroll to new items only when the last item is already
	 * visible; DISABLED keeps the current position.
	 */
	public void setListTranscriptionMode() {
		if (mIsListAtBottom)
			mMessagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		else
			mMessagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
	}
	
	/**
	 * Enables send only for trimmed text of at least two characters and while no SupportChat.POST
	 * request is active. A one-character message keeps the button disabled, and a second send
	 * waits until the request ends.
	 */
	public void checkMessageLength(Editable s) {
		String messageString = s.toString().trim();
		
		if (messageString.length() > 1 && !mAPIController.isRequestActive(SupportChat.POST))
			mSendButton.setEnabled(true);
		else
			mSendButton.setEnabled(false);
	}
	
	/**
	 * The shorter overloads default animate to true and animate_forced to false.
	 */
	public void sendMessage(final Message message) {
		sendMessage(message, true);
	}
	
	public void sendMessage(final Message message, final boolean animate) {
		sendMessage(message, animate, false);
	}
	
	/**
	 * With no connection, nothing is sent or stored. onFail marks every unsent message as failed,
	 * and onSuccess writes the server id and time into the unsent row. Each of them then
	 * broadcasts its UpdateReasons value.
	 */
	public void sendMessage(final Message message, final boolean animate, final boolean animate_forced) {
		/* check connection */
		if (mConnectionUtils.hasConnection(true)) {
			/* initialize post object */
			APIObject data = new APIObject(1);
			
			/* add message body */
			data.put("message", message.getBody());
			
			mAPIController.makeRequest(SupportChat.POST, data, new APICallback<SupportChat.PostResponse>(mActivity){
				@Override
				public void onStart(APIRequest request) {
					super.onStart(request);
					
					/* add message to the database */
					mDatabase.addMessage(message);
					
					runOnUiThread(new Runnable() {
						public void run() {
							// Checked here and again in onEnd, so the button state follows whether
							// the POST request is still active.
							checkMessageLength(mMessageNew.getText());
							
							/* clear text field */
							mMessageNew.setText("");
							
							/* force refresh without ordering by id */
							refreshListFromDatabase(animate, false, animate_forced);
						}
					});
				}
				
				@Override
				public void onFail(APIRequest request, int errorCode) {
					super.onFail(request, errorCode);
					
					/* set error flag to all message in case of any error occurred during sending */
					mDatabase.setErrorToAllUnsent();
					
					/* send broadcast */
					mApplication.sendUpdateBroadcast(UpdateReasons.CHAT_MESSAGE_SEND_FAIL);
				}
				
				@Override
				public void onSuccess(APIRequest request, APIResponse<SupportChat.PostResponse> response) {
					super.onSuccess(request, response);
					
					SupportChat.PostResponse postResponse = response.getModel();
					
					/* update database */
					mDatabase.updateUnSentMessage(postResponse.id, postResponse.time);
					
					/* send broadcast */
					mApplication.sendUpdateBroadcast(UpdateReasons.CHAT_MESSAGE_SEND_SUCCESS);
				}
				
				@Override
				public void onEnd(APIRequest request) {
					super.onEnd(request);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							checkMessageLength(mMessageNew.getText());
						}
					});
				}
			});
		}
	}
	
	/**
	 * Removes the failed message and puts its text back into the input; sending it again creates a
	 * new message.
	 */
	public void editMessage(final Message message) {
		runOnUiThread(new Runnable() {
			public void run() {
				deleteMessage(message);
				
				/* insert message back into main message input field */
				mMessageNew.setText(message.getBody());
				mMessageNew.requestFocusFromTouch();
			}
		});
	}
	
	/**
	 * Refreshes without animation, so the list keeps its scroll position after the row disappears.
	 */
	public void deleteMessage(final Message message) {
		runOnUiThread(new Runnable() {
			public void run() {
				/* delete message from the database */
				mDatabase.deleteMessage(message);
				
				/* refresh list view */
				refreshListFromDatabase(false);
			}
		});
	}
	
	/**
	 * Refreshes the list, then restores the row found by the tags "body_<id>" and
	 * "send_error_<id>" to full opacity with the error hidden. Views that are not on screen come
	 * back null, hence the checks.
	 */
	public void messageSent(final Message message) {
		final long messageId = message.getId();
		
		runOnUiThread(new Runnable() {
			public void run() {
				/* refresh list view */
				refreshListFromDatabase(false);

				/* reset message views */
				View messageBody = mMessagesList.findViewWithTag("body_" + messageId);
				View messageError = mMessagesList.findViewWithTag("send_error_" + messageId);
				
				if (messageBody != null)
					ViewHelper.setAlpha(messageBody, 1);
				if (messageError != null)
					messageError.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * The no-argument form animates; order_by_id and animate_forced default to false in all
	 * shorter overloads.
	 */
	public void refreshListFromDatabase() {
		refreshListFromDatabase(true, false);
	}
	
	public void refreshListFromDatabase(final boolean animate) {
		refreshListFromDatabase(animate, false, false);
	}
	
	public void refreshListFromDatabase(final boolean animate, final boolean order_by_id) {
		refreshListFromDatabase(animate, order_by_id, false);
	}
	
	/**
	 * Reloads all messages into the adapter on the UI thread and sets the header state from the
	 * first row. When animating, transcript mode is switched off first so the list does not jump
	 * on its own. The smooth scroll then moves to the end, and the mode is restored 200 ms later.
	 * All messages are marked read only while the activity is visible.
	 */
	public void refreshListFromDatabase(final boolean animate, final boolean order_by_id, final boolean animate_forced) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (animate || animate_forced)
					mMessagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				
				/* get messages from the database */
				Cursor cursor = null;
				if (order_by_id)
					cursor = mDatabase.getAll("_id");
				else
					cursor = mDatabase.getAll();
				
				/* determine header state from the first message */
				if (cursor != null && cursor.getCount() > 0) {
					// The cursor goes back before its first row so the adapter starts reading from
					// the beginning.
					cursor.moveToPosition(0);
					isHeaderFollowed = SupportChatDatabase.isIncoming(cursor);
					cursor.moveToPosition(-1);
					
					haveAnyMessages = true;
				} else {
					haveAnyMessages = false;
					isHeaderFollowed = false;
				}
				
				mAdapter.changeCursor(cursor);
				mAdapter.notifyDataSetChanged();
				
				/* move list to bottom */
				if (animate && mIsListAtBottom || animate_forced) {
					mMessagesList.smoothScrollToPosition(mMessagesList.getCount());
					
					/* reset list transcription mode with a delay */
					final Timer transcriptModeTimer = new Timer();
					transcriptModeTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// Timer runs on a background thread, so the transcript mode change is
							// posted back to the UI thread. The thread ends after this one task.
							transcriptModeTimer.cancel();
							runOnUiThread(new Runnable() {
								public void run() {
									setListTranscriptionMode();
								}
							});
						}
					}, 200);
				}
				
				/* update header */
				updateHeaderMessage();
				
				/* execute this only if activity is active */
				if (!isActivityVisible())
					return;
	
				/* set all messages as read */
				setAllMessagesRead();
			}
		});
	}
	
	private void setAllMessagesRead() {
		mDatabase.setAllRead();
	}
	
	/**
	 * Refreshes with animation and re-checks the send button, since an update may follow the end
	 * of a request.
	 */
	@Override
	protected void onActivityUpdate(Context context, Intent intent) {
		super.onActivityUpdate(context, intent);
		refreshListFromDatabase();
		checkMessageLength(mMessageNew.getText());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		/* track screen */
		mAnalyticsHelper.setScreenName("Live Support Chat", "Support");
		
		mUser.Preferences.WAS_CHAT_OPENED.set(true);
		
		/* in case there's no message sending at the moment mark all unsent messages as failed */
		if (!mAPIController.isRequestActive(SupportChat.POST))
			mDatabase.setErrorToAllUnsent();
		
		/* set activity title */
		setTitle(R.string.title_support);
		
		/* initially remove focus from message new */
		mMessageNew.clearFocus();
		
		// Runs on every resume, so messages are fetched each time the screen comes back.
		mChatController.getMessages();

		/* init this flag value */
		setListTranscriptionMode();
		
		/* mark all messages as read on activity resume */
		setAllMessagesRead();
		
		/* check send button at first */
		checkMessageLength(mMessageNew.getText());
		
		// Checked last, so the steps above have already run when the activity closes because chat
		// is disabled.
		boolean isChatActive = mUser.Preferences.SUPPORT_CHAT_ENABLED.get();
		if (!isChatActive)
			finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onClick(View v) {
		// The clicked view's tag must hold a Message; the dialog offers edit, delete or cancel for
		// it.
		final Message message = (Message)v.getTag();
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialogBuilder builder = new AlertDialogBuilder(SupportChatActivity.this);
				builder.setTitle(R.string.support_chat_message_error_title)
					   .setMessage(R.string.support_chat_message_error_body)
					   .setPositiveButton(R.string.support_chat_message_error_edit, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   editMessage(message);
						   }
					   })
					   .setNegativeButton(R.string.dialog_button_cancel, null)
					   .setNeutralButton(R.string.support_chat_message_error_delete, new DialogInterface.OnClickListener() {
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   deleteMessage(message);
						   }
					   });
				builder.showOnUIThread();
			}
		});
	}
}
