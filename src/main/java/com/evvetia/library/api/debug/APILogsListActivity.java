/*
 * Lists the requests logged for one url, received in the "key" extra. Each row shows a request uid
 * and its "Request start" time as day, month, year and time to milliseconds. Tapping a uid opens
 * APILogsViewActivity with the uid under "key" and the url under "key_url". Without a url the
 * activity finishes before building any views. As in the url list, prepareItems reloads mItems on
 * create and resume, the adapter reads it through overridden getCount and getView, and clearing
 * deletes only this url's rows.
 */
package com.evvetia.library.api.debug;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvetia.library.api.LogDatabaseModule;
import com.evvetia.library.api.R;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class APILogsListActivity extends APIBaseActivity {

    ListView mList;
    View mEmpty;
    TextView mEmptyText;
    List<String> mItems;
    ArrayAdapter<String> mAdapter;

    LogDatabaseModule mLogDatabase;

    String mKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra named "key" carries the url that APILogsActivity put there.
        mKey = getIntent().getStringExtra("key");
        if (TextUtils.isStringEmpty(mKey)) {
            finish();
        } else {
            setContentView(R.layout.activity_debug_api_logs);

            mLogDatabase = MainDatabase.getModule(LogDatabaseModule.class);

            mList = (ListView) findViewById(R.id.list);

            mEmpty = findViewById(R.id.empty_list_item);

            mEmptyText = (TextView) mEmpty.findViewById(R.id.empty);
            mEmptyText.setText("No logs to show");

            mList.setEmptyView(mEmpty);

            initArrayAdapter();

            mList.setAdapter(mAdapter);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Bundle data = new Bundle();
                    data.putString("key", mItems.get(position));
                    data.putString("key_url", mKey);
                    launchActivity(APILogsViewActivity.class, data);
                }
            });
        }
    }

    public void prepareItems() {
        mItems = new ArrayList<String>();
        // Distinct uids logged under this url.
        for (String key : mLogDatabase.getRequests(mKey)) {
            mItems.add(key);
        }
    }

    private void initArrayAdapter() {
        prepareItems();

        // One formatter serves every row. format receives a long, taken as epoch milliseconds, so
        // a request with no start row, which reads as 0, shows the epoch in the device's time
        // zone.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");

        mAdapter = new ArrayAdapter<String>(mActivity.getApplicationContext(), android.R.layout.simple_list_item_2) {
            @Override
            public int getCount() {
                return mItems != null ? mItems.size() : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewHolder holder;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(android.R.layout.simple_list_item_2, mList, false);
                    holder.mText = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.mText2 = (TextView) convertView.findViewById(android.R.id.text2);
                    holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
                    holder.mText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0F);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // One database query per drawn row.
                long requestStartDate = mLogDatabase.getRequestDate(mItems.get(position));

                holder.mText.setText(mItems.get(position));
                holder.mText2.setText(sdf.format(requestStartDate));

                return convertView;
            }

            class ViewHolder {
                public TextView mText;
                public TextView mText2;
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasClicked = false;
        if (item.getItemId() == R.id.action_clear_history) {
            // Deletes only this url's rows, then empties mItems in place, so no re-query is needed
            // before refreshing.
            mLogDatabase.clearRequests(mKey);
            mItems.clear();
            mAdapter.notifyDataSetChanged();
            wasClicked = true;
        }

        if (!wasClicked) {
            wasClicked = super.onOptionsItemSelected(item);
        }

        return wasClicked;
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareItems();
        mAdapter.notifyDataSetChanged();
        // The title shows the url being browsed.
        setTitle(mKey);
    }
}
