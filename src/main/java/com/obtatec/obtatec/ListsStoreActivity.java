/*
 * Shows a store of word lists in three categories (hot, popular and the user's own) plus a search
 * result list, each a ListView with its own adapter, with only one list visible at a time. The
 * static currentList decides which category displayCurrentList shows. The static that lets static
 * helpers and the nested scroll listener reach the live instance. getLists loads the first page of
 * each category with HttpHandler.getWithToken, parses every JSON entry into a WordsList and
 * installs an EndlessScrollListener that fetches later pages as the user nears the end.
 * performSearch sends the search box text and swaps in the search list, while Mixpanel events go
 * through static helpers and are flushed in onDestroy.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obtatec.obtatec.adapters.ListStoreAdapter;
import com.obtatec.obtatec.adapters.ListStoreMineAdapter;
import com.obtatec.obtatec.models.WordsList;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static fields are shared by every instance in the process, so currentList and
 * lastRefreshTime outlive a recreated activity, and that always points at the instance whose
 * onCreate ran last.
 */
public class ListsStoreActivity extends Activity {

    /**
     * Set in onCreate; hideKeyboard, getLists and EndlessScrollListener read it, so they need
     * onCreate to have run first.
     */
    public static ListsStoreActivity that;

    // Current visible list - 'hot', 'popular', 'your'
    public static String currentList = "hot";
    /**
     * Epoch milliseconds of the last successful first-page load of any of the three categories; it
     * stays null until one succeeds.
     */
    public static Long lastRefreshTime = null;

    // Views
    ListView listHot, listPopular, listYour, listSearch;
    /**
     * One adapter per list, each created empty in onCreate; the search list reuses the store row
     * layout, and only the own-lists adapter uses a different class and row layout.
     */
    ListStoreAdapter adapterHot, adapterPopular, adapterSearch;
    ListStoreMineAdapter adapterYour;
    EditText editSearch;

    // Mixpanel
    private static MixpanelAPI mMixpanel;

    /**
     * Create activity.
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, otherwise the framework throws,
        // so this order has to stay.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stored before any view or request is set up, so anything started from here on can reach
        // this instance through that.
        ListsStoreActivity.that = this;
        setContentView(R.layout.activity_lists_store);

        // Mixpanel
        mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));

        // Fill adapters
        listHot = (ListView) findViewById(R.id.listHot);
        // Each list starts with an empty adapter. getLists fills the three categories and sets
        // their scroll listeners, which append further pages, and performSearch fills the search
        // list.
        adapterHot = new ListStoreAdapter(this, R.layout.row_list_store,
                new ArrayList<WordsList>());
        listHot.setAdapter(adapterHot);
        listPopular = (ListView) findViewById(R.id.listPopular);
        adapterPopular = new ListStoreAdapter(this, R.layout.row_list_store,
                new ArrayList<WordsList>());
        listPopular.setAdapter(adapterPopular);
        listYour = (ListView) findViewById(R.id.listYour);
        adapterYour = new ListStoreMineAdapter(this, R.layout.row_list_store_mine,
                new ArrayList<WordsList>());
        listYour.setAdapter(adapterYour);
        listSearch = (ListView) findViewById(R.id.listSearch);
        adapterSearch = new ListStoreAdapter(this, R.layout.row_list_store,
                new ArrayList<WordsList>());
        listSearch.setAdapter(adapterSearch);

        // Set search listeners
        editSearch = (EditText) findViewById(R.id.editSearch);
        // Only the keyboard's search action starts a search; typing itself sends nothing.
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks the search action as handled; any other action returns
                // false and keeps the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    // Checked before the request so that an offline user gets a short toast
                    // instead of a progress dialog and a failure.
                    if (hasConnection()) {
                        performSearch();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                "No internet connection. Try again later.", Toast.LENGTH_SHORT)
                                .show();
                    }
                    return true;
                }
                return false;
            }
        });

        // Display view
        displayCurrentList();
    }

    /**
     * Screen returned.
     */
    public void onResume() {
        super.onResume();

        // Re-applies the stored category on return, which also hides the search list again,
        // although adapterSearch still holds its rows.
        displayCurrentList();
    }

    /**
     * Flush mixpanel before destroying activity.
     */
    @Override
    protected void onDestroy() {
        // Flush mixpanel
        mMixpanel.flush();
        // Queued Mixpanel events are flushed while the activity is still alive, before the
        // superclass tears it down.
        super.onDestroy();
    }

    /**
     * Track 'List download' event.
     */
    public static void mxListDownload() {
        // Static so other classes can log the event without a reference to this activity; it uses
        // the Mixpanel instance fetched in onCreate, so that must have run first.
        mMixpanel.track("List download", null);
    }

    /**
     * Track 'Invite' event.
     */
    public static void mxInvite() {
        mMixpanel.track("Invite", null);
    }

    /**
     * Hides the keyboard using the window token of whichever view in that currently has focus, so
     * a view must be focused when this is called; the search action satisfies this because the
     * search box holds focus.
     */
    public static void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                that.getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(that.getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Button click handler.
     * @param btn Button view.
     */
    public void BtClick(View btn) {
        // Only the left sliding-menu button is handled here; any other view id is ignored.
        switch (btn.getId()) {
            case R.id.button_sliding_menu_left:
                TabsMainActivity.getMenuLeft().showMenu();
                // A refresh of the menu is started only when the device is online and
                // TabsMainActivity reports that its lists menu has not been refreshed yet.
                if (hasConnection() && !TabsMainActivity.isListsMenuRefreshed)
                    TabsMainActivity.pullToRefreshView.setRefreshing();
                break;
            default:
                break;
        }
    }

    /**
     * Handle click on category(list) button.
     * @param buttonCategory Button view.
     */
    public void ToggleListButtons(View buttonCategory) {
        // Tapping an already checked ToggleButton unchecks it, but displayCurrentList checks it
        // again right away, so one category button always stays selected.
        switch (buttonCategory.getId()) {
            case R.id.buttonHot:
                currentList = "hot";
                displayCurrentList();
                break;
            case R.id.buttonPopular:
                currentList = "popular";
                displayCurrentList();
                break;
            case R.id.buttonYour:
                currentList = "your";
                displayCurrentList();
                break;
            default:
                break;
        }
    }

    /**
     * Display current category.
     */
    public void displayCurrentList() {
        // The three ToggleButtons are set one by one on each call so that exactly one is checked
        // and exactly one list is visible; any value of currentList other than the three names
        // leaves the views as they are.
        if (currentList.equals("hot")) {
            ((ToggleButton) findViewById(R.id.buttonHot)).setChecked(true);
            ((ToggleButton) findViewById(R.id.buttonPopular)).setChecked(false);
            ((ToggleButton) findViewById(R.id.buttonYour)).setChecked(false);
            listHot.setVisibility(ListView.VISIBLE);
            listPopular.setVisibility(ListView.GONE);
            listYour.setVisibility(ListView.GONE);
            listSearch.setVisibility(ListView.GONE);
        }
        else if (currentList.equals("popular")) {
            ((ToggleButton) findViewById(R.id.buttonHot)).setChecked(false);
            ((ToggleButton) findViewById(R.id.buttonPopular)).setChecked(true);
            ((ToggleButton) findViewById(R.id.buttonYour)).setChecked(false);
            listHot.setVisibility(ListView.GONE);
            listPopular.setVisibility(ListView.VISIBLE);
            listYour.setVisibility(ListView.GONE);
            listSearch.setVisibility(ListView.GONE);
        }
        else if (currentList.equals("your")) {
            ((ToggleButton) findViewById(R.id.buttonHot)).setChecked(false);
            ((ToggleButton) findViewById(R.id.buttonPopular)).setChecked(false);
            ((ToggleButton) findViewById(R.id.buttonYour)).setChecked(true);
            listHot.setVisibility(ListView.GONE);
            listPopular.setVisibility(ListView.GONE);
            listYour.setVisibility(ListView.VISIBLE);
            listSearch.setVisibility(ListView.GONE);
        }
    }

    /**
     * Refresh the hot, popular and own store lists.
     */
    public void getLists() {
        // One dialog is shared by the three category requests below; it is made only while that
        // exists and is not finishing, so no dialog is shown over an activity that is going away,
        // and each handler checks it for null.
        final ProgressDialog dialog = that != null && !that.isFinishing()
                ? ProgressDialog.show(that, "", "Please wait..", true) : null;

        // hot
        HttpHandler.getWithToken("store/word_lists.json?display=hot", null,
                new JsonHttpResponseHandler() {

                    // Runs on a successful response: the old rows are dropped, then each entry of
                    // the word_lists array becomes one WordsList row.
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            adapterHot.clear();
                            // A fresh scroll listener, set once the list is empty, so paging
                            // starts again from page 2 after each reload of page 1.
                            listHot.setOnScrollListener(new EndlessScrollListener("hot"));
                            // A response without a word_lists array throws JSONException, which
                            // skips straight to the catch and leaves the list empty.
                            JSONArray word_lists = response.getJSONArray("word_lists");
                            for (int i = 0; i < word_lists.length(); i++) {
                                // Every field below is required; a missing or mistyped key throws
                                // JSONException, which ends the loop, keeps the rows added so far
                                // and skips the refresh time update.
                                JSONObject wlJson = word_lists.getJSONObject(i);
                                WordsList wl = new WordsList();
                                wl._id = wlJson.getInt("id");
                                wl.name = wlJson.getString("name");
                                wl.cloned = wlJson.getBoolean("cloned");
                                wl.shared = wlJson.getBoolean("shared");
                                wl.mainList = wlJson.getBoolean("main");
                                wl.sharedName = wlJson.getString("shared_name");
                                wl.sharedDescription = wlJson.getString("shared_description");
                                wl.wordsCount = wlJson.getInt("memo_words_count");
                                String bid = wlJson.getString("base_word_list_id");
                                if (bid != "null")
                                    wl.baseWordListId = Integer.parseInt(bid);
                                wl.downloadsCount = wlJson.getInt("downloads_count");
                                wl.authorName = wlJson.getString("author_name");
                                adapterHot.add(wl);
                            }
                            // The refresh time is only stamped after the whole array has parsed.
                            adapterHot.notifyDataSetChanged();
                            // Time has been refreshed
                            lastRefreshTime = new Date().getTime();
                        } catch (JSONException e) {
                            // Parse errors are only printed; the user sees no message.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {
                        // The dialog is already visible from ProgressDialog.show, so this call
                        // only re-shows it if it was closed in the meantime.
                        if (dialog != null) {
                            dialog.show();
                        }
                    }

                    // A failed category request leaves the rows that are already shown; the dialog
                    // still closes in onFinish.
                    @Override
                    public void onFailure(Throwable e, String response) {
                        // no internet
                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs after both success and failure, so the shared dialog is
                        // closed in either case.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        // popular lists
        HttpHandler.getWithToken("store/word_lists.json?display=popular", null,
                new JsonHttpResponseHandler() {

                    // Parsing is the same as for the hot list, but the rows go to the popular
                    // adapter.
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            adapterPopular.clear();
                            // This listener asks the server for display=popular pages, matching
                            // the first-page request.
                            listPopular.setOnScrollListener(new EndlessScrollListener("popular"));
                            JSONArray word_lists = response.getJSONArray("word_lists");
                            for (int i = 0; i < word_lists.length(); i++) {
                                JSONObject wlJson = word_lists.getJSONObject(i);
                                WordsList wl = new WordsList();
                                wl._id = wlJson.getInt("id");
                                wl.name = wlJson.getString("name");
                                wl.cloned = wlJson.getBoolean("cloned");
                                wl.shared = wlJson.getBoolean("shared");
                                wl.mainList = wlJson.getBoolean("main");
                                wl.sharedName = wlJson.getString("shared_name");
                                wl.sharedDescription = wlJson.getString("shared_description");
                                wl.wordsCount = wlJson.getInt("memo_words_count");
                                String bid = wlJson.getString("base_word_list_id");
                                if (bid != "null")
                                    wl.baseWordListId = Integer.parseInt(bid);
                                wl.downloadsCount = wlJson.getInt("downloads_count");
                                wl.authorName = wlJson.getString("author_name");
                                adapterPopular.add(wl);
                            }
                            adapterPopular.notifyDataSetChanged();
                            // Time has been refreshed
                            lastRefreshTime = new Date().getTime();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (dialog != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // no internet
                    }

                    @Override
                    public void onFinish() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

        // mine lists
        HttpHandler.getWithToken("store/word_lists.json?display=mine", null,
                new JsonHttpResponseHandler() {

                    // The server calls this category mine, while currentList calls the same list
                    // your; both names must be kept apart when either side changes.
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            adapterYour.clear();
                            // The listener's display type must be mine, the server's name, not
                            // your, because it is put straight into the page URL.
                            listYour.setOnScrollListener(new EndlessScrollListener("mine"));
                            JSONArray word_lists = response.getJSONArray("word_lists");
                            for (int i = 0; i < word_lists.length(); i++) {
                                JSONObject wlJson = word_lists.getJSONObject(i);
                                WordsList wl = new WordsList();
                                wl._id = wlJson.getInt("id");
                                wl.name = wlJson.getString("name");
                                wl.cloned = wlJson.getBoolean("cloned");
                                wl.shared = wlJson.getBoolean("shared");
                                wl.mainList = wlJson.getBoolean("main");
                                wl.sharedName = wlJson.getString("shared_name");
                                wl.sharedDescription = wlJson.getString("shared_description");
                                wl.wordsCount = wlJson.getInt("memo_words_count");
                                String bid = wlJson.getString("base_word_list_id");
                                if (bid != "null")
                                    wl.baseWordListId = Integer.parseInt(bid);
                                wl.downloadsCount = wlJson.getInt("downloads_count");
                                wl.authorName = wlJson.getString("author_name");
                                adapterYour.add(wl);
                            }
                            adapterYour.notifyDataSetChanged();
                            // Time has been refreshed
                            lastRefreshTime = new Date().getTime();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStart() {
                        if (dialog != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                        // no internet
                    }

                    @Override
                    public void onFinish() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Search performing search with specified query.
     */
    private void performSearch() {
        // The text is sent as typed; an empty box still sends a request with an empty query
        // parameter.
        String query = editSearch.getText().toString();

        RequestParams params = new RequestParams();
        // RequestParams passes the query to the search endpoint as a request parameter, so it is
        // encoded by the library and not joined into the path by hand.
        params.put("query", query);

        // Make a request for searched items
        ProgressDialog dialog = null;
        // The dialog is only shown while the activity is not finishing; otherwise dialog stays
        // null and the handler skips dismissing it.
        if (!isFinishing()) {
            dialog = ProgressDialog.show(this, "", "Please wait..", true);
        }
        // A final copy is needed because the anonymous handler below can only capture final
        // locals.
        final ProgressDialog dialog2 = dialog;
        HttpHandler.getWithToken("store/word_lists/search.json", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The adapter's data list is emptied in place so each search replaces the
                    // previous results instead of adding to them.
                    adapterSearch.data.clear();
                    JSONArray word_lists = response.getJSONArray("word_lists");
                    for (int i = 0; i < word_lists.length(); i++) {
                        JSONObject wlJson = word_lists.getJSONObject(i);
                        WordsList wl = new WordsList();
                        wl._id = wlJson.getInt("id");
                        wl.name = wlJson.getString("name");
                        wl.cloned = wlJson.getBoolean("cloned");
                        wl.shared = wlJson.getBoolean("shared");
                        wl.mainList = wlJson.getBoolean("main");
                        wl.sharedName = wlJson.getString("shared_name");
                        wl.sharedDescription = wlJson.getString("shared_description");
                        wl.wordsCount = wlJson.getInt("memo_words_count");
                        String bid = wlJson.getString("base_word_list_id");
                        if (bid != "null")
                            wl.baseWordListId = Integer.parseInt(bid);
                        wl.downloadsCount = wlJson.getInt("downloads_count");
                        wl.authorName = wlJson.getString("author_name");
                        adapterSearch.add(wl);
                    }
                    adapterSearch.notifyDataSetChanged();
                    // Results are shown in place of every category list, and all three category
                    // buttons are unchecked so none appears selected; tapping one goes back
                    // through displayCurrentList.
                    listHot.setVisibility(ListView.GONE);
                    listPopular.setVisibility(ListView.GONE);
                    listYour.setVisibility(ListView.GONE);
                    listSearch.setVisibility(ListView.VISIBLE);
                    ((ToggleButton) findViewById(R.id.buttonHot)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.buttonPopular)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.buttonYour)).setChecked(false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // Closes the dialog after success or failure alike.
                if (dialog2 != null) {
                    dialog2.dismiss();
                }
            }

            @Override
            public void onFailure(Throwable e, String response) {
                // Unlike the category loads, a failed search is reported to the user with a toast.
                Toast.makeText(getApplicationContext(), "Something went wrong",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Check for internet connection.
     * @return <b>true</b> if connected, <b>false</b> otherwise.
     */
    private boolean hasConnection() {
        // getActiveNetworkInfo returns null when no network is active, so the null check below
        // covers the offline case before isConnected is read.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * List scroll(pagination) listener.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        /**
         * Number of items still to come before the end that starts loading the next page.
         */
        private int visibleThreshold = 5;
        /**
         * Last page already loaded; getLists has loaded page 1, so the first request from this
         * listener is for page 2.
         */
        private int currentPage = 1;
        /**
         * True while a page request is in flight, so the many onScroll calls made during one fling
         * start only one request.
         */
        private boolean loading = false;
        /**
         * Set once a page comes back empty. After that this listener never requests again, until
         * getLists reloads the first page and puts a fresh listener in its place.
         */
        private boolean loaded = false;
        /**
         * Server display name put into the page URL and used to pick which adapter receives the
         * rows.
         */
        private String displayType = "popular";

        public EndlessScrollListener(String displayType) {
            this.displayType = displayType;
        }

        /**
         * On scroll.
         * @param view List view.
         * @param firstVisibleItem First view visible item.
         * @param visibleItemCount Count of visible items.
         * @param totalItemCount Count of total items.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Once loaded is set, this listener never sends another request.
            if (!loaded) {
                // Loads when the items not yet on screen are within the threshold; for example 20
                // items with 8 visible from position 7 gives 20 - 8 = 12 <= 7 + 5 = 12, so the
                // next page is requested, and an empty list never triggers a request.
                if(!loading && totalItemCount > 0 && (totalItemCount-visibleItemCount  <= (firstVisibleItem + visibleThreshold))) {
                    // Set before the request is sent so that further scroll events are ignored
                    // until onFinish clears it.
                    loading = true;

                    ProgressDialog dialog = null;
                    // Shown only while the activity behind that exists and is not finishing, so no
                    // dialog appears over a closed screen.
                    if (that != null && !that.isFinishing()) {
                        dialog = ProgressDialog.show(that, "", "Please wait..", true);
                    }
                    final ProgressDialog dialog2 = dialog;
                    // The page asked for is the one after the last loaded; with displayType hot
                    // and currentPage 1 the path ends in display=hot&page=2.
                    HttpHandler.getWithToken("store/word_lists.json?display="
                            + displayType + "&page=" + (currentPage + 1), null,
                            new JsonHttpResponseHandler() {

                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {
                                        JSONArray word_lists = response.getJSONArray("word_lists");
                                        // An empty page means there is nothing more to fetch, so
                                        // loaded is set and paging stops for this listener.
                                        if (word_lists.length() == 0)
                                            loaded = true;
                                        for (int i = 0; i < word_lists.length(); i++) {
                                            JSONObject wlJson = word_lists.getJSONObject(i);
                                            WordsList wl = new WordsList();
                                            wl._id = wlJson.getInt("id");
                                            wl.name = wlJson.getString("name");
                                            wl.cloned = wlJson.getBoolean("cloned");
                                            wl.shared = wlJson.getBoolean("shared");
                                            wl.mainList = wlJson.getBoolean("main");
                                            wl.sharedName = wlJson.getString("shared_name");
                                            wl.sharedDescription = wlJson.getString("shared_description");
                                            wl.wordsCount = wlJson.getInt("memo_words_count");
                                            String bid = wlJson.getString("base_word_list_id");
                                            if (bid != "null")
                                                wl.baseWordListId = Integer.parseInt(bid);
                                            wl.downloadsCount = wlJson.getInt("downloads_count");
                                            wl.authorName = wlJson.getString("author_name");
                                            if (displayType == "hot")
                                                adapterHot.add(wl);
                                            else if (displayType == "popular")
                                                adapterPopular.add(wl);
                                            else if (displayType == "mine")
                                                adapterYour.add(wl);
                                        }
                                        adapterHot.notifyDataSetChanged();
                                        // currentPage only advances on a successful parse, so a
                                        // page that failed or did not parse is asked for again on
                                        // the next scroll.
                                        currentPage++;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onStart() {
                                    if (dialog2 != null) {
                                        dialog2.show();
                                    }
                                }

                                // A failed page adds nothing; loading is still cleared in
                                // onFinish, so the same page can be retried.
                                @Override
                                public void onFailure(Throwable e, String response) {
                                    // no internet
                                }

                                @Override
                                public void onFinish() {
                                    if (dialog2 != null) {
                                        dialog2.dismiss();
                                    }
                                    // Cleared after success or failure alike, which lets the next
                                    // scroll near the end start another request.
                                    loading = false;
                                }
                            });
                }
            }
        }

        /**
         * Paging is driven only by onScroll, so changes in scroll state need no handling.
         */
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
