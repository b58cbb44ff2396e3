/*
 * Shows a support chat conversation from a database cursor as a list of message bubbles. For each
 * row, the neighbouring rows are checked to pick one of eight view types: outgoing or incoming,
 * combined with the row's place in a run of messages going the same way. newView uses that type to
 * choose the inflated layout and bubble background. bindView then copies the row into the holder's
 * Message and sets the text, a status or time line and the padding. One shared listener keeps at
 * most one text selection active across the rows.
 */
package com.evvetia.roamersim.support;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.evvetia.library.application.BaseApplication;
import com.evvetia.library.utils.ImageUtils;
import com.evvetia.library.utils.ScreenUtils;
import com.evvetia.library.views.RoamerTextView;
import com.evvetia.library.views.RoamerTextView.SelectionChangeListener;
import com.evvetia.roamersim.R;
import com.evvetia.roamersim.support.models.Message;

import java.util.Date;

public class SupportChatAdapter extends CursorAdapter {

	/**
	 * Cached as each row view's tag. The message object is reused and overwritten on every bind.
	 * isFollow marks a continuation layout, which bindView uses to drop the top padding.
	 */
	public static class ViewHolder {
    
		public LinearLayout parent;
		public RoamerTextView body;
		public TextView time;
		public ImageView roamer_icon;
		public ImageView send_error;
		public Message message = new Message();
		boolean isFollow;
    }
	
	private final Context context;
	private final Resources resources;
	private final Activity activity;
	
	BaseApplication mApplication;
	
	Bitmap mRoamerChatIcon;
	
	LayoutInflater mLayoutInflater;
	
	/**
	 * Added to the last row's bottom padding and set through setLastItemPaddingExtra.
	 */
	int lastItemPaddingExtra = 0;
	/**
	 * Pixel values converted from dp in the constructor: 10dp above rows that are not
	 * continuations, 1dp below ordinary rows, and 12dp below the last row.
	 */
	public int topPadding;
	int bottomPadding;
	public int lastBottomPadding;
	
	RoamerTextView lastSelectedView;
	
	/**
	 * These values must stay within 0..7, because getViewTypeCount reports 8 and the list only
	 * accepts types below that count.
	 */
	private final int TYPE_OUT = 0;
	private final int TYPE_OUT_FOLLOWED = 1;
	private final int TYPE_OUT_FOLLOW = 2;
	private final int TYPE_OUT_FOLLOW_LAST = 3;
	
	private final int TYPE_IN = 4;
	private final int TYPE_IN_FOLLOWED = 5;
	private final int TYPE_IN_FOLLOW = 6;
	private final int TYPE_IN_FOLLOW_LAST = 7;
	
	@SuppressLint("NewApi")
	public SupportChatAdapter(Activity context, Cursor c) {
		super(context, c, 0);
		this.context = context;
		this.activity = context;
		resources = context.getResources();
		
		mLayoutInflater = LayoutInflater.from(context);
		topPadding = Math.round(ScreenUtils.convertDIPToPixels(this.context, 10));
		bottomPadding = Math.round(ScreenUtils.convertDIPToPixels(this.context, 1));
		lastBottomPadding = Math.round(ScreenUtils.convertDIPToPixels(this.context, 12));
		mApplication = (BaseApplication) context.getApplicationContext();
		
		mRoamerChatIcon = ImageUtils.createRoundedBitmap(resources, R.drawable.ic_chat_answer);
		
		// The listener is only created from Honeycomb on. Below that it stays null, and newView
		// does not attach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			selectionChangeListener = new SelectionChangeListener() {
				
				@Override
				public void onSelectionChanged(RoamerTextView watcher, int selStart, int selEnd) {
					// Keep only one text selection active across the list
					if (selEnd > 0) {
						if (lastSelectedView != null && lastSelectedView != watcher) {
							lastSelectedView.cancelSelection();
						}
						// Remember this view so that a later selection in another row can cancel
						// it. A selection ending at 0 leaves the remembered view unchanged.
						lastSelectedView = watcher;
					}
				}
			};
		}
	}
	
	public RoamerTextView getLastSelectedView() {
		return lastSelectedView;
	}
	
	/**
	 * Classifies the current row by comparing its direction with the rows before and after it. The
	 * cursor is moved to those rows and then moved back, so callers keep reading the same row.
	 * previous starts true when there is no earlier row, and hasNext stays false on the last row.
	 * Example: outgoing rows 3 to 5 between incoming rows 2 and 6 give row 3 TYPE_OUT_FOLLOWED,
	 * row 4 TYPE_OUT_FOLLOW and row 5 TYPE_OUT_FOLLOW_LAST.
	 */
	private int getItemViewType(Cursor cursor) {
		
		int position = cursor.getPosition();
		
		boolean previous = true;
		boolean next = false;
		boolean hasNext = false;

		if (position >= 0) {
			if (position > 0) {
				cursor.moveToPosition(position - 1);
				previous = SupportChatDatabase.isIncoming(cursor) ? true : false;
			}
			
			if (position < cursor.getCount() - 1) {
				cursor.moveToPosition(position + 1);
				hasNext = true;
				next = SupportChatDatabase.isIncoming(cursor) ? true : false;
			}
			
			cursor.moveToPosition(position);
		}
		
		int viewType = TYPE_OUT;
		
		if (!SupportChatDatabase.isIncoming(cursor)) {
			if (!previous) {
				if (hasNext && !next) {
					viewType = TYPE_OUT_FOLLOW;
				} else {
					viewType = TYPE_OUT_FOLLOW_LAST;
				}
			} else if (hasNext && !next) {
				viewType = TYPE_OUT_FOLLOWED;
			}
		} else {
			// Example: incoming rows 2 and 3 between outgoing rows 1 and 4 give row 2
			// TYPE_IN_FOLLOWED (previous false, next true) and row 3 TYPE_IN_FOLLOW_LAST (previous
			// true, next false).
			if (previous) {
				if (next) {
					viewType = TYPE_IN_FOLLOW;
				} else {
					viewType = TYPE_IN_FOLLOW_LAST;
				}
			} else if (next) {
				viewType = TYPE_IN_FOLLOWED;
			} else {
				viewType = TYPE_IN;
			}
		}
		
		return viewType;
	}
	
	public void setLastItemPaddingExtra(int value) {
		lastItemPaddingExtra = value;
	}
	
	@Override
	public int getItemViewType(int position) {
		// getItem positions the adapter's cursor at the given position, so the cursor-based
		// overload classifies that row.
		Cursor cursor = (Cursor) getItem(position);
		return getItemViewType(cursor);
	}
	
	@Override
	public int getViewTypeCount() {
		return 8;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		ViewHolder holder = new ViewHolder();
		
		View convertView = null;
		int viewType = getItemViewType(cursor);
		
		boolean isFollow = false;
		
		switch(viewType) {
			case TYPE_OUT:
			case TYPE_OUT_FOLLOWED:
				convertView = mLayoutInflater.inflate(R.layout.activity_support_chat_message_row_out, parent, false);
				break;
			case TYPE_OUT_FOLLOW:
			case TYPE_OUT_FOLLOW_LAST:
				isFollow = true;
				convertView = mLayoutInflater.inflate(R.layout.activity_support_chat_message_row_out_follow, parent, false);
				break;
			case TYPE_IN:
			case TYPE_IN_FOLLOWED:
				convertView = mLayoutInflater.inflate(R.layout.activity_support_chat_message_row_in, parent, false);
				
				holder.roamer_icon = (ImageView) convertView.findViewById(R.id.roamer_icon);
				holder.roamer_icon.setImageBitmap(mRoamerChatIcon);
				
				break;
			case TYPE_IN_FOLLOW:
			case TYPE_IN_FOLLOW_LAST:
				isFollow = true;
				convertView = mLayoutInflater.inflate(R.layout.activity_support_chat_message_row_in_follow, parent, false);
				break;
		}
		
		holder.isFollow = isFollow;
		
		holder.parent = (LinearLayout) convertView.findViewById(R.id.parent);
		
		holder.body = (RoamerTextView) convertView.findViewById(R.id.body);
		holder.time = (TextView) convertView.findViewById(R.id.time);
		
		holder.send_error = (ImageView) convertView.findViewById(R.id.send_error);
		
		if (viewType == TYPE_IN) {
			holder.body.setBackgroundResource(R.drawable.bubble_chat_white_in);
		} else if (viewType == TYPE_IN_FOLLOWED) {
			holder.body.setBackgroundResource(R.drawable.bubble_chat_white_in_followed);
		} else if (viewType == TYPE_IN_FOLLOW) {
			holder.body.setBackgroundResource(R.drawable.bubble_chat_white_in_follow);
		} else if (viewType == TYPE_IN_FOLLOW_LAST) {
			holder.body.setBackgroundResource(R.drawable.bubble_chat_white_in_follow_last);
		} else if (viewType == TYPE_OUT) {
			holder.body.setBackgroundResource(R.drawable.bubble_chat_white_out);
		} else if (viewType == TYPE_OUT_FOLLOWED) {
			holder.body.setBackgroundResource(R.drawable.bubble_chat_white_out_followed);
		} else if (viewType == TYPE_OUT_FOLLOW) {
			holder.body.setBackgroundResource(R.drawable.bubble_chat_white_out_follow);
		} else if (viewType == TYPE_OUT_FOLLOW_LAST) {
			holder.body.setBackgroundResource(R.drawable.bubble_chat_white_out_follow_last);
		}
		
		// Only incoming bubbles are tinted. SRC_IN replaces the background's colour while keeping
		// its shape.
		switch(viewType) {
			case TYPE_IN:
			case TYPE_IN_FOLLOWED:
			case TYPE_IN_FOLLOW:
			case TYPE_IN_FOLLOW_LAST:
				holder.body.getBackground().setColorFilter(Color.parseColor("#2988e4"), PorterDuff.Mode.SRC_IN);
				break;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			holder.body.setOnSelectionChangeListener(selectionChangeListener);
		}
		
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Timestamps are in seconds, since bindView multiplies them by 1000. The time is hidden when
	 * the next row is less than 60 seconds later. Example: 1000 then 1045 gives 45, which is below
	 * 60, so it returns false. The last row always returns true, and the cursor is restored before
	 * returning.
	 */
	public boolean shouldDisplayTimeMinute(Cursor cursor) {
		boolean shouldDisplayTime = true;
		
		int position = cursor.getPosition();
		long current = SupportChatDatabase.getTimestamp(cursor);
		if (position >= 0) {
			if (position < cursor.getCount() - 1) {
				cursor.moveToPosition(position + 1);
				long next = SupportChatDatabase.getTimestamp(cursor);
				
				if (next - current < 60) {
					shouldDisplayTime = false;
				}
			}
			
			cursor.moveToPosition(position);
		}
		
		return shouldDisplayTime;
	}
	
	/**
	 * Builds a key from year, day of month, month, hour and minute in local time. The time is
	 * hidden when the next row has the same key and the same direction. Example: two incoming
	 * messages at 10:15:05 and 10:15:50 show the time only on the second, so a same-minute run is
	 * labelled on its last message. The last row always shows its time.
	 */
	public boolean shouldDisplayTime(Cursor cursor) {
		boolean shouldDisplayTime = true;
		int position = cursor.getPosition();
		
		Date currentDate = new Date(SupportChatDatabase.getTimestamp(cursor) * 1000L);
		String current = currentDate.getYear() + "." + currentDate.getDate() + "." + currentDate.getMonth() + "." + currentDate.getHours() + "." + currentDate.getMinutes();
		
		boolean currentIncoming = SupportChatDatabase.isIncoming(cursor);
		
		if (position >= 0) {
			if (position < cursor.getCount() - 1) {
				cursor.moveToPosition(position + 1);
				
				Date nextDate = new Date(SupportChatDatabase.getTimestamp(cursor) * 1000L);
				String next = nextDate.getYear() + "." + nextDate.getDate() + "." + nextDate.getMonth() + "." + nextDate.getHours() + "." + nextDate.getMinutes();
				
				if (next.equals(current) && currentIncoming == SupportChatDatabase.isIncoming(cursor)) {
					shouldDisplayTime = false;
				}
			}
			
			cursor.moveToPosition(position);
		}
		
		return shouldDisplayTime;
	}
	
	/**
	 * Shared by every row. It stays null below Honeycomb.
	 */
	SelectionChangeListener selectionChangeListener;
	
	@Override
	public void bindView(View convertView, Context context, Cursor cursor) {
		
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		// shouldDisplayTime moves the cursor and restores it, so the reads that follow still see
		// this row.
		boolean shouldDisplayTime = shouldDisplayTime(cursor);
		
		holder.message.setId(SupportChatDatabase.getId(cursor));
		holder.message.setIdRemote(SupportChatDatabase.getIdRemote(cursor));
		holder.message.setTimestamp(SupportChatDatabase.getTimestamp(cursor));
		holder.message.setIsIncoming(SupportChatDatabase.isIncoming(cursor));
		holder.message.setType(SupportChatDatabase.getType(cursor));
		holder.message.setIsSent(SupportChatDatabase.isSent(cursor));
		holder.message.setError(SupportChatDatabase.hasError(cursor));
		holder.message.setBody(SupportChatDatabase.getBody(cursor));
		
		// The tags let a row's views be looked up by message id. In the error case the send_error
		// tag is replaced by the Message itself for the click handler.
		holder.send_error.setTag("send_error_" + holder.message.getId());
		holder.body.setTag("body_" + holder.message.getId());
		
		holder.body.setText(holder.message.getBody());
		// Clearing the listener stops a recycled view from keeping the click handler of an earlier
		// error row.
		holder.send_error.setOnClickListener(null);
		
		// An error takes precedence over the unsent state. The click goes to the activity, which
		// must implement View.OnClickListener or the cast fails.
		if (holder.message.getError() == 1) {
			ViewHelper.setAlpha(holder.body, 1);
			holder.send_error.setVisibility(View.VISIBLE);
			holder.send_error.setTag(holder.message);
			
			holder.send_error.setOnClickListener((View.OnClickListener)activity);
			if (shouldDisplayTime) {
				holder.time.setText("Error while sending...");
			}
		} else if (holder.message.getIsSent() == 0) {
			// Messages not yet sent are drawn at half opacity.
			ViewHelper.setAlpha(holder.body, 0.5f);
			holder.send_error.setVisibility(View.GONE);
			
			if (shouldDisplayTime) {
				holder.time.setText("Sending...");
			}
		} else {
			ViewHelper.setAlpha(holder.body, 1);
			holder.send_error.setVisibility(View.GONE);
			
			if (shouldDisplayTime) {
				holder.time.setText(mApplication.mSystemDateFormat.format(holder.message.getTimestamp() * 1000L) + " " + mApplication.mSystemTimeFormat.format(holder.message.getTimestamp() * 1000L));
			}
		}
		
		if (shouldDisplayTime) {
			holder.time.setVisibility(View.VISIBLE);
		} else {
			holder.time.setVisibility(View.GONE);
		}
		
		// The last row gets the larger bottom padding plus any extra. Continuation rows get no top
		// padding, so a run of bubbles sits together.
		if (cursor.getPosition() == cursor.getCount() - 1) {
			if (!holder.isFollow) {
				holder.parent.setPadding(0, topPadding, 0, lastBottomPadding + lastItemPaddingExtra);
			} else {
				holder.parent.setPadding(0, 0, 0, lastBottomPadding + lastItemPaddingExtra);
			}
		} else {
			if (!holder.isFollow) {
				holder.parent.setPadding(0, topPadding, 0, bottomPadding);
			} else {
				holder.parent.setPadding(0, 0, 0, bottomPadding);
			}
		}
	}
}
