/*
 * Runs the app's main screen: a five-tab host whose tabs run child activities through a
 * LocalActivityManager, plus a left sliding menu that lists the words lists stored in the local
 * database. Much of its state is static, and the static helpers reach this instance through tma,
 * so tma must be set before hasConnection, getVersionCode or getVersionName run. On creation it
 * records an analytics view, builds tabs and menu, fills the menu, selects the main list, and when
 * online checks the API version and subscription status and starts list and dashboard sync. It
 * then sets up in-app billing asynchronously, queries the subscription products, and passes owned
 * purchases to the monetization handler. Each tab change triggers that tab's own refresh and an
 * analytics view.
 */
package com.obtatec.obtatec;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.slidingmenu.lib.SlidingMenu;
import com.obtatec.obtatec.adapters.WordsListAdapter;
import com.obtatec.obtatec.models.Settings;
import com.obtatec.obtatec.models.WordsList;
import com.obtatec.obtatec.util.IabHelper;
import com.obtatec.obtatec.util.IabResult;
import com.obtatec.obtatec.util.Inventory;
import com.obtatec.obtatec.util.Purchase;
import com.obtatec.obtatec.util.Security;
import com.obtatec.obtatec.util.ObtatecMonetizationApiHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TabsMainActivity extends FragmentActivity {

    /* Statics across all activities */
    public static TabsMainActivity tma = null;
    static final String TAG = "Obtatec";
    private static TabHost tabHost;
    private static SlidingMenu menuLeft;
    /**
     * Created only in initMenu; updateMenu dereferences it, so initMenu must run before the first
     * updateMenu call.
     */
    static WordsListAdapter adapter;
    public static PullToRefreshListView pullToRefreshView;
    /**
     * Read and reset in onCreate: when true at creation, SignupActivity is opened once with the
     * one-month SKU.
     */
    public static boolean startSignUpActivity = false;
    /**
     * Holds a words list _id as text: set from the main list in onCreate and from the tapped row
     * in the menu click handler, and stays empty when neither has happened.
     */
    public static String currentWordsListId = "";
    public static List<String> refreshedListsIds = new ArrayList<String>();
    public static boolean isListsMenuRefreshed = false;
    private GoogleAnalytics mGaInstance;
    private Tracker mGaTracker;
    /**
     * Created in initTabs; onResume and onPause forward lifecycle events to it so the tab child
     * activities follow this activity's state.
     */
    LocalActivityManager mLocalActivityManager;

    IabHelper mHelper; // In-App Billing helper

    /**
     * Runs after queryInventoryAsync completes. Only the one-month and three-month purchases are
     * checked: each is handed to sendPurchase, and only when that returns true is it consumed
     * asynchronously with no completion listener. On a failed query it logs and reports nothing.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            if (mHelper == null) return;

            if (result.isFailure()) {
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            } else {
                Log.d(TAG, "Query inventory was successful.");

                ObtatecMonetizationApiHandler monetizationApiHandler = new ObtatecMonetizationApiHandler();

                // The same variable is reused for the three-month product below, so each SKU gets
                // its own send-then-consume step.
                Purchase tempPurchase =  inventory.getPurchase("one_month_subscription");
                if(monetizationApiHandler.sendPurchase(tempPurchase)) {
                    mHelper.consumeAsync(tempPurchase,null);
                }
                tempPurchase =  inventory.getPurchase("three_months_subscription");
                if(monetizationApiHandler.sendPurchase(tempPurchase)) {
                    mHelper.consumeAsync(tempPurchase,null);
                }
            }
        }
    };

    /**
     * The order of steps matters: the window feature precedes setContentView, tma precedes every
     * static helper call, and initMenu precedes updateMenu because it creates the adapter that
     * updateMenu fills.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before content is set, so this must stay above
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set this early because hasConnection below and getVersionCode inside checkApiVersion
        // both read tma.
        tma = this;

        /* Google Analytics setup */
        GAServiceManager.getInstance().setDispatchPeriod(getResources().getInteger(R.integer.ga_dispatchPeriod));
        mGaInstance = GoogleAnalytics.getInstance(this);
        mGaTracker = mGaInstance.getTracker(getResources().getString(R.string.ga_trackingId));
        mGaTracker.sendView("Dashboard");

        setContentView(R.layout.activity_tabs_main);

        /* Prepare tab host */
        initTabs(savedInstanceState);

        /* Prepare sliding left menu */
        initSlidingMenu();

        /* Initialize menu and update values */
        initMenu();
        updateMenu();

        // Select the main list as current list
        WordsList wlMain = new Select()
                .from(WordsList.class)
                .where("MainList = 1")
                .executeSingle();

        // When no row has MainList = 1, the id keeps its previous value, which is the empty string
        // on a fresh start.
        if(wlMain!=null) {
            currentWordsListId = wlMain._id + "";
        }

        // Getting lists and synchronize
        if(hasConnection()) {
            // Check api version to send if outdated
            checkApiVersion();

            // Check subscription status once on launch
            ObtatecMonetizationApiHandler monetizationApiHandler = new ObtatecMonetizationApiHandler();
            // The list sync below passes null instead of a pull-to-refresh view because no refresh
            // gesture is in progress, unlike the onRefresh handler in initMenu.
            monetizationApiHandler.checkSubscriptionStatus();

            // Synchronize lists
            SynchronizationHandler.getWordsLists(null, false);
            // Get dashboard data
            SynchronizationHandler.getDashboard(false);
        }
        else
            Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();

        Log.d(TAG, "Creating IAB helper.");
        // Billing setup runs whether or not there is a connection, independently of the sync calls
        // above.
        mHelper = new IabHelper(this, Security.getIabKey());
        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(false);
        // Start setup. This is asynchronous; the listener will be called when setup completes.
        Log.d(TAG, "Starting setup.");
        // The callback runs after setup completes; on failure it logs and returns, so no inventory
        // query is made.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                if (mHelper == null) return;

                // Query inventory for the subscription products
                Log.d(TAG, "Setup successful. Querying inventory.");
                // Three SKUs are requested, but mGotInventoryListener only checks purchases for
                // the first two.
                List<String> additionalSkuList = new ArrayList<String>();
                additionalSkuList.add("one_month_subscription");
                additionalSkuList.add("three_months_subscription");
                additionalSkuList.add("three_months_subscription_regular_price");
                mHelper.queryInventoryAsync(true, additionalSkuList,
                        mGotInventoryListener);
            }
        });

        /* Check for existence of SD card */
        Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // Any state other than MEDIA_MOUNTED triggers the alert, including storage mounted
        // read-only.
        if (!isSDPresent) {
            alert(getString(R.string.alert_no_sd_card));
        }
        // The flag is cleared before the intent starts, so the signup screen opens once per time
        // the flag is set.
        if (startSignUpActivity) {
            // Set on SignupActivity's static field before the intent is started, so the new
            // activity sees the one-month SKU.
            SignupActivity.skuSubscription = "one_month_subscription";
            startSignUpActivity = false;
            Intent i = new Intent(this, SignupActivity.class);
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper returns true when the result belongs to its purchase flow; anything
        // else goes to the default handling.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    /**
     * The neutral button has a null listener, so pressing OK only dismisses the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Called from every onResume, so the overlay follows changes to guest or pro status each time
     * the screen returns. It appears only for a signed-in user who is not pro and shows that
     * user's stored email.
     */
    public void handleGoProPopup() {
        View popup = findViewById(R.id.popupGoPro);
        if (!Settings.isGuest() && !Settings.isPro()) {
            popup.setVisibility(View.VISIBLE);
            TextView txtUserName = (TextView) findViewById(R.id.txtUserName);
            String email = Settings.getValue("email");
            txtUserName.setText(email);
            // Returning true consumes every touch, so views under the visible overlay receive
            // none.
            popup.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            popup.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the platform and the installed version code, e.g. version "0" when the lookup in
     * getVersionCode fails. A missing "supported" or "message" key throws JSONException, which is
     * printed, and no dialog appears.
     */
    private void checkApiVersion() {
        RequestParams params = new RequestParams();
        params.put("platform", "android");
        params.put("version", getVersionCode() + "");

        HttpHandler.getWithToken("version_check.json", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // "No thanks" only closes the dialog, and setCancelable(false) blocks
                    // dismissing it with back, so the user must pick a button.
                    if (!response.getBoolean("supported")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(tma);
                        builder.setMessage(response.getString("message"))
                                .setCancelable(false)
                                .setNegativeButton("No thanks",
                                        null)
                                .setPositiveButton("Update now!",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                Intent i = new Intent(Intent.ACTION_VIEW);
                                                i.setData(Uri.parse("market://details?id=com.obtatec.obtatec"));
                                                startActivity(i);
                                                // After the store page is launched, the main screen
                                                // is finished, so returning from the store does not
                                                // land back here.
                                                finish();


                                            }
                                        });
                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns 0 when either caught exception is thrown, including when tma is still null.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pInfo = tma.getPackageManager().getPackageInfo(tma.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) { // TODO: Understand why this error occurs

        }
        return versionCode;
    }

    /**
     * Returns null rather than a name on the same failures as getVersionCode.
     */
    public static String getVersionName() {
        String versionName = null;
        try {
            PackageInfo pInfo = tma.getPackageManager().getPackageInfo(tma.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) { // TODO: Understand why this error occurs

        }
        return versionName;
    }

    /**
     * Null until initTabs has run in onCreate.
     */
    public static TabHost getTabHost() {
        return tabHost;
    }

    public static SlidingMenu getMenuLeft() {
        return menuLeft;
    }

    /**
     * Ids other than the three handled ones fall through and do nothing.
     */
    public void BtClick(View v) {
        switch (v.getId()) {
            case R.id.buttonLogout:
                // Application state is cleared first, then the language tour starts and this
                // screen finishes, so back does not return to a logged-out dashboard.
                LoginActivity.clearApplicationAfterLogout();
                Intent i = new Intent(this, TourChoseLanguageActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.buttonGoPro:
                Intent gp = new Intent(this, GoProActivity.class);
                startActivity(gp);
                break;
            case R.id.buttonNewList:
                Intent nl = new Intent(this, NewListActivity.class);
                startActivity(nl);
                break;
        }
    }

    @Override
    protected void onResume() {
        mLocalActivityManager.dispatchResume();
        handleGoProPopup();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // isFinishing tells the local manager whether the parent is being finished or only paused,
        // and the child activities are handled to match.
        mLocalActivityManager.dispatchPause(isFinishing());
        super.onPause();
    }

    /**
     * The behind offset is given in dp and converted to pixels: 50 at density 2.0 gives 100 px of
     * the content left visible when the menu is open.
     */
    private void initSlidingMenu() {
        menuLeft = new SlidingMenu(this);
        menuLeft.setTouchModeBehind(1);
        menuLeft.setTouchModeAbove(2);
        menuLeft.setFadeDegree(0.35f);
        menuLeft.setShadowWidth(20);
        menuLeft.setShadowDrawable(R.drawable.sliding_menu_shadow);
        float spaceSize = 50;
        menuLeft.setBehindOffset((int) (spaceSize * getResources().getDisplayMetrics().density));
        menuLeft.attachToActivity(this, 0);
        menuLeft.setMenu(R.layout.sliding_menu_left);
    }

    /**
     * Update words lists in left menu list
     */
    @SuppressWarnings("unchecked")
    public static void updateMenu() {
        // Rebuilds the menu from every WordsList row, in the order the query returns them, with no
        // filter; an empty table leaves the menu empty.
        List<WordsList> wl = new Select()
                .from(WordsList.class)
                .execute();

        adapter.clear();

        for (int i = 0; i < wl.size(); ++i) {
            adapter.data.add(wl.get(i));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter starts with an empty list, and updateMenu fills it afterwards. Row clicks and
     * pull-to-refresh both depend on ListsActivity.that and menuLeft being set by the time the
     * user interacts.
     */
    public void initMenu() {
        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.menuLeftListView);

        adapter = new WordsListAdapter(
                this,
                R.layout.sliding_menu_left_row,
                new ArrayList<WordsList>()
        );

        pullToRefreshView.setAdapter(adapter);

        pullToRefreshView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                menuLeft.showContent();
                // Index 1 is the "lists" tab, because initTabs adds tabs in the order dashboard 0,
                // lists 1, new word 2, lists_store 3, ranking 4.
                TabsMainActivity.tabHost.setCurrentTab(1);
                TextView listIdView = (TextView) view.findViewById(R.id.txtListId);
                // The list id is read back from the row's txtListId text view, not from the
                // adapter position, which would be offset by the pull-to-refresh header.
                currentWordsListId = listIdView.getText().toString();
                // Online, ListsActivity may fetch the selected list; offline it only shows what is
                // stored locally.
                if (TabsMainActivity.hasConnection()) {
                    ListsActivity.that.refreshCurrentMemoWordsListIfNeeded();
                } else {
                    ListsActivity.that.setCurrentMemoWordsList();
                }
            }
        });

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (hasConnection()) {
                    // The refresh view is passed on so that the sync can end the pull-to-refresh
                    // animation when it finishes.
                    SynchronizationHandler.getWordsLists(refreshView, false);
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                    // No sync starts here, so the indicator is stopped directly; without this it
                    // would keep spinning.
                    refreshView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * The manager is created with singleMode false, so the child activities of several tabs can
     * stay alive together, and it receives the saved state before the tab host is set up with it.
     */
    private void initTabs(Bundle savedInstanceState) {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        mLocalActivityManager = new LocalActivityManager(this, false);
        mLocalActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(mLocalActivityManager);

        Intent intent = new Intent(this, DashboardActivity.class);
        TabHost.TabSpec spec = tabHost.newTabSpec("dashboard")
                .setIndicator(makeTabIndicator("Dashboard", R.drawable.button1))
                .setContent(intent);
        tabHost.addTab(spec);

        Intent intent1 = new Intent(this, ListsActivity.class);
        spec = tabHost.newTabSpec("lists")
                .setIndicator(makeTabIndicator("Lists", R.drawable.button2))
                .setContent(intent1);
        tabHost.addTab(spec);

        Intent intent2 = new Intent(this, NewWordActivity.class);
        spec = tabHost.newTabSpec("new word")
                .setIndicator(makeTabIndicator("New Word", R.drawable.button3))
                .setContent(intent2);
        tabHost.addTab(spec);

        Intent intent3 = new Intent(this, ListsStoreActivity.class);
        spec = tabHost.newTabSpec("lists_store")
                .setIndicator(makeTabIndicator("Library", R.drawable.button4))
                .setContent(intent3);
        tabHost.addTab(spec);

        Intent intent4 = new Intent(this, RankingActivity.class);
        spec = tabHost.newTabSpec("ranking")
                .setIndicator(makeTabIndicator("Ranking", R.drawable.button5))
                .setContent(intent4);
        tabHost.addTab(spec);

        // The change listener is attached only afterwards, so this initial selection triggers no
        // per-tab refresh; onCreate fetches the dashboard itself.
        tabHost.setCurrentTab(0);

        tabHost
                .setOnTabChangedListener(new OnTabChangeListener() {

                    @Override
                    public void onTabChanged(String tabId) {
                        // These are separate if statements rather than else-ifs, but the tab ids
                        // are distinct, so each change matches at most one branch.
                        if (tabId.equals("dashboard")) {
                            if (hasConnection()) {
                                SynchronizationHandler.getDashboard(false);
                            } else {
                                Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                            }
                            mGaTracker.sendView("Dashboard");
                        } if (tabId.equals("lists")) {
                            if (hasConnection()) {
                                ListsActivity.that.refreshCurrentMemoWordsListIfNeeded();
                            } else {
                                ListsActivity.that.setCurrentMemoWordsList();
                                Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                            }
                            mGaTracker.sendView("Lists");
                        } if (tabId.equals("new word")) {
                            if (hasConnection()) {
                                SynchronizationHandler.getSuggestedWords(tma);
                            } else {
                                Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                            }
                            mGaTracker.sendView("New word");
                        } if (tabId.equals("ranking")) {
                            // Ranking refresh is triggered whether or not there is a connection,
                            // unlike the other tabs.
                            mGaTracker.sendView("Ranking");
                            // Get ranking if needed
                            RankingActivity.listView.setRefreshing();
                        } if (tabId.equals("lists_store")) {
                            mGaTracker.sendView("Lists store");
                            if (hasConnection() ) {
                                // lastRefreshTime is in milliseconds, and null means never
                                // fetched. For example, if the last fetch was at T and the tab
                                // reopens at T + 30000, no fetch happens; the next fetch happens
                                // only after T + 60000.
                                if (ListsStoreActivity.lastRefreshTime == null || (new Date().getTime() > ListsStoreActivity.lastRefreshTime + 60000)) { // refresh every minute
                                    ListsStoreActivity.that.getLists();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_LONG).show();
                            }
                            // Runs both online and offline, so the store always shows whatever
                            // list it already holds.
                            ListsStoreActivity.that.displayCurrentList();
                        }
                    }
                });
    }

    /**
     * Weight 1.0 with wrap-content width gives each indicator an equal share of the spare width,
     * so the five tabs come out the same size. The text size of 10 is in scaled pixels, while the
     * 2 bottom padding is in raw pixels.
     */
    private TextView makeTabIndicator(String text, int resId) {
        TextView tabView = new TextView(this);
        LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
        layoutParams.setMargins(0, 0, 0, 0);
        tabView.setLayoutParams(layoutParams);
        tabView.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        tabView.setText(text);
        tabView.setTextColor(Color.WHITE);
        tabView.setTextSize(10);
        tabView.setBackgroundResource(resId);
        tabView.setPadding(0, 0, 0, 2);
        return tabView;
    }

    /**
     * Check for internet connectivity
     *
     * @return boolean
     */
    public static boolean hasConnection() {
        // Uses only the active network: in airplane mode there is no active network info, so this
        // returns false; a network that exists but is still connecting also returns false.
        ConnectivityManager conn = (ConnectivityManager) tma.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Check for wifi connectivity
     *
     * @return boolean
     */
    public static boolean hasWifiConnection() {
        // Checks the Wi-Fi network alone, so it can return true even when a different network is
        // the active one.
        ConnectivityManager connManager = (ConnectivityManager) tma.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiInfo.isConnected();
    }
}
