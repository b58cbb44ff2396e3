/*
 * Lists each url that has logged requests, appending the number of distinct requests when there is
 * more than one; tapping a url opens APILogsListActivity with the url under "key". prepareItems
 * rebuilds mItems from the database on create, on resume and after clearing. The adapter reads
 * mItems through its own getCount and getView, so notifyDataSetChanged must follow each rebuild.
 * The clear-history item recreates the whole log table, removing logs for every url.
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

import java.util.ArrayList;
import java.util.List;

public class APILogsActivity extends APIBaseActivity {

    ListView mList;
    View mEmpty;
    TextView mEmptyText;
    /**
     * prepareItems replaces this list rather than mutating it; the adapter reads the field on each
     * call, so it sees the new list.
     */
    List<String> mItems;
    ArrayAdapter<String> mAdapter;
    LogDatabaseModule mLogDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
                launchActivity(APILogsListActivity.class, data);
            }
        });
    }

    public void prepareItems() {
        mItems = new ArrayList<String>();
        for (String key : mLogDatabase.getUrls()) {
            mItems.add(key);
        }
    }

    private void initArrayAdapter() {
        prepareItems();

        // Created without a backing list; getCount and getView are overridden to read mItems
        // instead.
        mAdapter = new ArrayAdapter<String>(mActivity.getApplicationContext(), android.R.layout.simple_list_item_1) {
            @Override
            public int getCount() {
                return mItems != null ? mItems.size() : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                ViewHolder holder;
                // Inflates and tags a row only on first use; recycled rows reuse the tagged
                // holder.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1, mList, false);
                    holder.mText = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.mText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // A failed lookup leaves 0, so the bare url is shown. E.g. three uids show "url
                // (3)", while one shows just "url".
                int count = 0;
                try {
                    // One database query per drawn row.
                    count = mLogDatabase.getRequestCount(mItems.get(position));
                } catch (Exception e) {
                }

                if (count > 1) {
                    holder.mText.setText(mItems.get(position) + " (" + count + ")");
                } else {
                    holder.mText.setText(mItems.get(position));
                }

                return convertView;
            }

            class ViewHolder {
                public TextView mText;
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasClicked = false;
        if (item.getItemId() == R.id.action_clear_history) {
            // onCreate drops and recreates the table, so logs for all urls go, not only the listed
            // ones.
            mLogDatabase.onCreate();
            prepareItems();
            mAdapter.notifyDataSetChanged();
            wasClicked = true;
        }

        // Other items, such as up navigation, fall through to the superclass.
        if (!wasClicked) {
            wasClicked = super.onOptionsItemSelected(item);
        }

        return wasClicked;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle("API Logs");
        prepareItems();
        mAdapter.notifyDataSetChanged();
    }
}
