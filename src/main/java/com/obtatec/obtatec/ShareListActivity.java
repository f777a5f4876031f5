/*
 * Lets the user publish the words list currently selected in the main tabs
 * (TabsMainActivity.currentWordsListId) under a name and a description. onCreate fills the name
 * field from the local WordsList row with that id and sets up Mixpanel and Google Analytics
 * tracking. The share button builds a JSON body, checks the network and both fields, then posts to
 * the list's share endpoint through HttpHandler.postWithToken. On success it marks the list for
 * reloading, fetches it again through SynchronizationHandler and switches the tabs to the store.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obtatec.obtatec.models.WordsList;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareListActivity extends Activity {
    private MixpanelAPI mMixpanel;
    private Tracker mGaTracker;
    private GoogleAnalytics mGaInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_share_list);

        // Runs after setContentView, because initTexts looks up editListName in the inflated
        // layout.
        initTexts();

        mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));

        GAServiceManager.getInstance().setDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker(getResources().getString(R.string.ga_trackingId));
        mGaTracker.sendView("Share list");
    }

    @Override
    protected void onDestroy() {
        // Flushed before the activity goes away, so events queued by this screen, such as the
        // share event, are sent.
        mMixpanel.flush();
        super.onDestroy();
    }

    /**
     * Dispatches on the clicked view's id: back closes the screen, and share runs the whole
     * publish flow; other ids do nothing.
     */
    public void BtClick(View v) {
        switch(v.getId()) {
            case R.id.button_back:
                this.finish();
                break;
            case R.id.buttonShareList:
                JSONObject jsonParams = new JSONObject();
                JSONObject jsonWl = new JSONObject();
                String sharedName = "";
                String sharedDescription = "";
                StringEntity params = null;
                try {
                    sharedName = ((EditText)findViewById(R.id.editListName))
                            .getText()
                            .toString();
                    sharedDescription = ((EditText)findViewById(R.id.editListDescription))
                        .getText()
                        .toString();
                    jsonWl.put("shared_name", sharedName);
                    jsonWl.put("shared_description", sharedDescription);
                    jsonParams.put("word_list", jsonWl);
                    // Example: name "Verbs" and description "Irregular" give the UTF-8 body
                    // {"word_list":{"shared_name":"Verbs","shared_description":"Irregular"}}.
                    params = new StringEntity(jsonParams.toString(), "UTF-8");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Checks run in order: connection, then name, then description. The first failing
                // check shows its toast, and nothing is sent; with both fields blank only the name
                // toast appears.
                if (hasConnection()) {
                    if (!sharedName.equals("") && !sharedDescription.equals("")) {
                        // The path comes from the current list id, so id 42 gives
                        // "word_lists/42/share.json". The content type is passed here because the
                        // entity has none set.
                        HttpHandler.postWithToken(getBaseContext(), "word_lists/" + TabsMainActivity.currentWordsListId + "/share.json", params, "application/json", new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // refreshedListsIds holds ids as strings, hence the "" + id.
                                // Removing the id and clearing isListsMenuRefreshed makes the list
                                // views reload it, and getWordsList fetches the shared list again
                                // using ListsActivity's pull-to-refresh view.
                                TabsMainActivity.refreshedListsIds.remove(
                                        "" + TabsMainActivity.currentWordsListId);
                                TabsMainActivity.isListsMenuRefreshed = false;
                                SynchronizationHandler.getWordsList(TabsMainActivity.currentWordsListId, ListsActivity.that, ListsActivity.that.pullToRefreshView, false);

                                Toast.makeText(getApplicationContext(), "list shared", Toast.LENGTH_LONG).show();
                                mMixpanel.track("List shared on list store", null);
                                // The main tabs' store tab opens on its "your" view and reloads at
                                // once, so it lists the list just shared; this screen then
                                // finishes, so Back does not return to it.
                                ListsStoreActivity.currentList = "your";
                                ListsStoreActivity.lastRefreshTime = null;
                                TabsMainActivity.getTabHost().setCurrentTab(3);
                                finish();

                            }

                            @Override
                            public void onFinish() {
                            }

                            @Override
                            public void onFailure(Throwable e, JSONObject response) {
                                // Only a toast; the screen stays open, so the user can press share
                                // again.
                                Toast.makeText(getApplicationContext(), "something went wrong", Toast.LENGTH_LONG).show();
                            }
                        });
                    } else if (sharedName.equals("")) {
                        Toast.makeText(getApplicationContext(), "Please provide list name", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please provide list description", Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void initTexts() {
        // Takes the single local row whose _Id matches the current list; if there is none, the
        // name field keeps its layout text.
        WordsList wl = new Select().from(WordsList.class).where("_Id = ?", TabsMainActivity.currentWordsListId).executeSingle();
        if (wl != null)
            ((EditText)findViewById(R.id.editListName)).setText(wl.name);
    }

    /**
     * True only when an active network exists and reports connected; with no network at all,
     * getActiveNetworkInfo returns null, and the result is false.
     */
    private boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }
}
