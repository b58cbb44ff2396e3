/*
 * Shows one logged API request as formatted text and lets the user delete it. onCreate reads the
 * log key from the intent, loads that entry's fields from LogDatabaseModule and renders them as
 * HTML into one TextView. The same key drives the clear-history action and, with the URL extra,
 * the title set in onResume.
 */
package com.evvetia.library.api.debug;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import com.evvetia.library.api.LogDatabaseModule;
import com.evvetia.library.api.R;
import com.evvetia.library.databases.MainDatabase;
import com.evvetia.library.json.RoamerJSONObject;
import com.evvetia.library.utils.TextUtils;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Activity to view logs for particular API method
 */
@SuppressWarnings("WeakerAccess")
public class APILogsViewActivity extends APIBaseActivity {

    TextView mText;
    String mKey = "";
    String mKeyUrl = "";

    LogDatabaseModule mLogDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mKey = getIntent().getStringExtra("key");
        // Without a key there is no entry to load, so the screen closes before the layout or
        // database are set up.
        if (TextUtils.isStringEmpty(mKey)) {
            finish();
            return;
        }

        mKeyUrl = getIntent().getStringExtra("key_url");

        // The class is used as a lookup key into the shared database.
        mLogDatabase = MainDatabase.getModule(LogDatabaseModule.class);

        setContentView(R.layout.activity_debug_api_logs_view);

        mText = (TextView) findViewById(R.id.text);

        try {
            LinkedHashMap<String, String> requestData = mLogDatabase.getRequest(mKey);
            StringBuilder entryText = new StringBuilder();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
            for (Map.Entry<String, String> data : requestData.entrySet()) {
                String formattedJSON;

                // Start and end values are epoch milliseconds held as text, shown in red through
                // the date pattern above.
                if (data.getKey().equals("Request start") || data.getKey().equals("Request end")) {
                    entryText.append("<font color='red'>");
                    entryText.append("<b>").append(data.getKey()).append(": </b>");
                    // A value that is not a whole number throws here; the outer catch then ends
                    // the loop and the text is never set.
                    entryText.append(sdf.format(Long.valueOf(data.getValue())));
                    entryText.append("</font>");
                    entryText.append("<br>");
                } else if (data.getKey().equals("Response text")) {
                    entryText.append("<b>").append(data.getKey()).append(": </b>");
                    try {
                        // If the body does not parse as a JSON object, the raw text is shown
                        // instead, still escaped.
                        formattedJSON = new RoamerJSONObject(data.getValue()).toString(4);
                        entryText.append(escapeHtml(formattedJSON));
                    } catch (Exception e) {
                        entryText.append(escapeHtml(data.getValue()));
                    }
                    entryText.append("<br>");
                } else {
                    entryText.append("<b>").append(data.getKey()).append(": </b>");
                    entryText.append("<font color='#303030'>");
                    entryText.append(escapeHtml(data.getValue()));
                    entryText.append("</font>");
                    entryText.append("<br>");
                }
            }
            mText.setText(Html.fromHtml(entryText.toString()));
        } catch (Exception ex) {
        }

    }

    /**
     * A logged value as HTML text: markup characters are escaped, and line breaks and runs of
     * spaces, such as the JSON indentation, are kept.
     */
    private static String escapeHtml(String value) {
        // e.g. "a<b" followed by a newline becomes "a&lt;b&#10;" and then "a&lt;b<br>"; a null
        // value prints as "null".
        return Html.escapeHtml(String.valueOf(value)).replace("&#10;", "<br>");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deletes the stored entry for this key and closes the screen.
        if (item.getItemId() == R.id.action_clear_history) {
            mLogDatabase.deleteRequest(mKey);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // e.g. key_url "/login" and key "abc" give the title "/login - abc"; a missing key_url
        // shows as "null".
        mActivity.setTitle(mKeyUrl + " - " + mKey);
    }

}
