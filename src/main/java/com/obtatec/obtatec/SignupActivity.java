/*
 * Creates a server account, either from an email and password or from a Facebook login, and then
 * hands the user to the subscription purchase screen. The static skuSubscription and
 * subscriptionPrice are read by initTexts in onCreate, so callers set them before starting this
 * screen. The Facebook path opens or reuses the active Session, and every status change runs
 * makeMeRequest, which reads the user's profile. Both paths then call HttpsHandler.doRegister,
 * which sends a JSON "user" object by PUT on a background thread over a client with a
 * keystore-based HTTPS socket factory. The reply is handled on the UI thread: on success the email
 * and name are saved in Settings and GoProActivity is started; on failure the button is re-enabled
 * and a toast explains.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.obtatec.obtatec.models.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {
    /**
     * Set to this activity in onCreate; HttpsHandler uses it as the context for the progress
     * dialog and for the Intent to GoProActivity.
     */
    SignupActivity that;
    private MixpanelAPI mMixpanel;

    /**
     * Static values that callers fill before opening the screen; skuSubscription is also passed on
     * to GoProActivity after a successful sign-up.
     */
    public static String skuSubscription = null;
    public static String subscriptionPrice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signup);
        that = this;

        mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));

        initTexts();


        // Keeps an already active session. Otherwise it restores one from saved state, for example
        // after a configuration change, or creates a new one. It then makes that session active,
        // so the click handler and onActivityResult find it.
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(this, null, null, savedInstanceState);
            }
            if (session == null) {
                session = new Session(this);
            }
            Session.setActiveSession(session);
        }
    }

    @Override
    protected void onDestroy() {
        mMixpanel.flush();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the login activity's result to the active session, so that a login started by
        // openForRead can complete and trigger statusCallback.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    public void BtClick(View v) {
        switch(v.getId()) {
        case R.id.buttonSignUpFb:
            if (hasConnection()) {
                ((ImageButton)v).setImageResource(R.drawable.signup_fb_button_inverted);
                v.setClickable(false);

                Session session = Session.getActiveSession();
                // A session that is neither opened nor closed is opened with the "email" read
                // permission. Any other session goes through openActiveSession with the login UI
                // allowed, and both paths report to statusCallback.
                if (!session.isOpened() && !session.isClosed()) {
                    session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("email")).setCallback(statusCallback));
                } else {
                    Session.openActiveSession(this, true, statusCallback);
                }
            } else
                Toast.makeText(getBaseContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
            break;
        case R.id.buttonSignup:
            JSONObject jsonParams = new JSONObject();
            JSONObject jsonUser = new JSONObject();

            try {
                // The button is disabled for the request; it is enabled again when there is no
                // connection, and in handleReply on failure.
                v.setClickable(false);
                String newEmail = ((EditText)findViewById(R.id
                        .editEmail))
                        .getText()
                        .toString();
                String newPassword = ((EditText)findViewById(R.id.editPassword))
                        .getText()
                        .toString();

                jsonUser.put("email", newEmail);
                jsonUser.put("password", newPassword);
                jsonParams.put("user", jsonUser);
                StringEntity params = new StringEntity(jsonParams.toString(), "UTF-8");
                // The content type is set on the entity itself, because doRegister attaches only
                // the entity to the PUT.
                params.setContentType("application/json");

                if (hasConnection()) {
                    HttpsHandler handler = new HttpsHandler();
                    handler.doRegister("https://wordsapp.example/mobile/account.json", params, newEmail.split("@")[0], newEmail);
                } else {
                    v.setClickable(true);
                    Toast.makeText(getApplicationContext(), "No internet connection. Try again later.", Toast.LENGTH_SHORT).show();
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            break;
        case R.id.button_back:
            this.finish();
            break;
        }
    }

    private void initTexts() {
        TextView txtSubsPrice = (TextView)findViewById(R.id.txtSubscriptionPrice);
        TextView txtSubsTitle = (TextView)findViewById(R.id.txtSubscriptionTitle);
        TextView txtSubsDesc = (TextView)findViewById(R.id.txtSubscriptionDescription);

        txtSubsPrice.setText(subscriptionPrice);
        // Only the two known SKUs set the title and description; any other value, or none, leaves
        // the layout text.
        if ("one_month_subscription".equals(skuSubscription)) {
            txtSubsTitle.setText(getString(R.string.signup_subscription_one_month_title));
            txtSubsDesc.setText(getString(R.string.signup_subscription_one_month_description));
        } else if ("three_months_subscription".equals(skuSubscription)) {
            txtSubsTitle.setText(getString(R.string.signup_subscription_three_months_title));
            txtSubsDesc.setText(getString(R.string.signup_subscription_three_months_description));
        }
    }

    /**
     * Runs for every session state change, whether opened, closed or failed; makeMeRequest's
     * callback decides what each outcome means.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            makeMeRequest(session);
        }
    }

    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    private void makeMeRequest(final Session session) {
        // Make an API call to get user data and define a
        // new callback to handle the response.
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Replies that belong to a session which is no longer the active one are ignored.
                if (session == Session.getActiveSession()) {
                    if (user != null) {
                        String ruser_email = (String) user.getProperty("email");
                        String ruser_name = (String) user.getProperty("name");

                        JSONObject jsonParams = new JSONObject();
                        JSONObject jsonUser = new JSONObject();
                        StringEntity rparams = null;
                        try {
                            jsonUser.put("name", ruser_name);
                            jsonUser.put("email", ruser_email);
                            jsonUser.put("provider", "facebook");
                            jsonUser.put("uid", user.getId());
                            jsonParams.put("user", jsonUser);
                            rparams = new StringEntity(jsonParams.toString(), "UTF-8");
                            rparams.setContentType("application/json");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        HttpsHandler handler = new HttpsHandler();
                        // Unlike the email path, the stored name here is the profile's full name,
                        // and the body carries provider "facebook" and the Facebook user id
                        // instead of a password.
                        handler.doRegister("https://wordsapp.example/mobile/account.json", rparams, ruser_name, ruser_email);
                    } else if (session.isOpened() || session.isClosed()) {
                        // The login failed or was cancelled, or /me failed: the button comes back.
                        ImageButton fb = (ImageButton) findViewById(R.id.buttonSignUpFb);
                        fb.setImageResource(R.drawable.signup_fb_button);
                        fb.setClickable(true);
                        Toast.makeText(getApplicationContext(), "something went wrong", Toast.LENGTH_LONG).show();
                    }
                }
                response.getError();
            }
        });
        request.executeAsync();
    }

    private boolean hasConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Performs the registration request for both sign-up paths. It reads the outer activity's
     * views, its that field and mMixpanel, so it lives only as an inner class of this activity.
     */
    private class HttpsHandler {

        /**
         * Runs the PUT on a thread of its own, so the UI thread stays free, and handles the reply
         * back on the UI thread; the progress dialog is shown only while the activity is not
         * finishing.
         */
        public void doRegister(final String url, final StringEntity entity, final String uName, final String uEmail) {
            ProgressDialog dialog = null;
            if (that != null) {
                if (!that.isFinishing()) {
                    dialog = ProgressDialog.show(that, "", "Please wait..", true);
                }
            }
            if (android.os.Build.VERSION.SDK_INT > 9) {
                // Allows all thread operations on the current thread on API levels above 9.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            // A final copy, so the background Runnable can capture the dialog, which may be null.
            final ProgressDialog shownDialog = dialog;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A fresh client is built for each request: http maps to port 80 with plain
                    // sockets, and https maps to port 443 with the socket factory built from the
                    // bundled keystore.
                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    // http scheme
                    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    // https scheme
                    schemeRegistry.register(new Scheme("https", createAdditionalCertsSSLSocketFactory(), 443));

                    // A single-connection manager, shut down in the finally block once the request
                    // ends.
                    SingleClientConnManager mgr = new SingleClientConnManager(null, schemeRegistry);
                    HttpClient client = new DefaultHttpClient(mgr, null);
                    // No reply (null) when the request fails.
                    String reply = null;
                    int status = 0;

                    try {
                        URI uri = new URI(HttpHandler.serverUrl(url));
                        HttpPut method = new HttpPut(uri);
                        // Headers carry the stored authentication token and the device id, and the
                        // User-Agent is built from TabsMainActivity's version name and version
                        // code.
                        method.addHeader("auth_token", Settings.getValue("AUTHENTICATION_TOKEN"));
                        method.addHeader("device_id", Settings.getDeviceId());
                        method.addHeader("User-Agent", "WordsApp for Android " + "versionName: " + TabsMainActivity.getVersionName() + " versionCode: " + TabsMainActivity.getVersionCode());
                        method.setEntity(entity);
                        HttpResponse response  = client.execute(method);
                        InputStream data = response.getEntity().getContent();
                        ByteArrayOutputStream content = new ByteArrayOutputStream();
                        byte[] sBuffer = new byte[512];
                        int readBytes;

                        // The whole body is read in 512-byte chunks before the status is checked.
                        while ((readBytes = data.read(sBuffer)) != -1)
                            content.write(sBuffer, 0, readBytes);
                        // status and reply are set only after the whole body has been read. Any
                        // exception leaves reply null and status 0, which handleReply treats as no
                        // reply.
                        status = response.getStatusLine().getStatusCode();
                        reply = new String(content.toByteArray());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the connection and its response stream.
                        mgr.shutdown();
                    }

                    // Final copies, so the UI-thread Runnable can capture the result.
                    final String dataAsString = reply;
                    final int replyStatus = status;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Moved to the UI thread, because handleReply changes views, shows
                            // toasts and starts an activity.
                            handleReply(replyStatus, dataAsString, uName, uEmail, shownDialog);
                        }
                    });
                }
            }).start();
        }

        /** Handles the reply on the UI thread; dataAsString is null when no reply came. */
        private void handleReply(int status, String dataAsString, String uName, String uEmail, ProgressDialog dialog) {
            try {
                //Server error handling starts here
                // With no reply the button comes back. Both 200 and 201 count as success; the new
                // account is stored locally as not a guest.
                if (dataAsString == null) {
                    // With no reply, no toast is shown; only the email sign-up button is enabled
                    // again.
                    findViewById(R.id.buttonSignup).setClickable(true);
                } else if (status == 200 || status == 201) {
                    // Saved first, because the Mixpanel calls below read the email back from
                    // Settings.
                    Settings.createOrUpdateField("email", uEmail);
                    Settings.createOrUpdateField("name", uName);
                    Settings.createOrUpdateField("is_quest", "false");

                    try {
                        // Switches the main tabs to the first tab and flags the ranking for
                        // refresh. Failures here, such as no tab host or no RankingActivity
                        // instance, are ignored, so the sign-up still goes on.
                        TabsMainActivity.getTabHost().setCurrentTab(0);
                        RankingActivity.that.needRefresh = true;
                    } catch (IllegalStateException | NullPointerException e) {

                    }

                    // The flags are set before startActivity, so GoProActivity starts buying the
                    // SKU chosen for this screen. finish() only schedules the close, so the
                    // tracking lines below still run.
                    GoProActivity.launchBuyOnStart = true;
                    GoProActivity.skuLaunchSubscription = skuSubscription;
                    Intent gpa = new Intent(that, GoProActivity.class);
                    startActivity(gpa);
                    finish();

                    mMixpanel.identify(Settings.getValue("email"));
                    mMixpanel.getPeople().identify(Settings.getValue("email"));
                    mMixpanel.getPeople().set("$email", Settings.getValue("email"));
                    mMixpanel.track("Signed up", null);


                } else if (status == 422){
                    findViewById(R.id.buttonSignup).setClickable(true);
                    String toastText = "bad data entered";
                    // Only this reply is read as JSON; another error may come as a plain page.
                    JSONObject dataAsJSON = new JSONObject(dataAsString);
                    if (dataAsJSON.has("errors")) {
                        JSONObject errorsJSON = dataAsJSON.getJSONObject("errors");
                        if (errorsJSON.has("email"))
                            toastText = "email " + errorsJSON.getJSONArray("email").getString(0);
                    }
                    Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
                } else {
                    findViewById(R.id.buttonSignup).setClickable(true);
                    // Any status other than 200, 201 or 422 shows the generic server error string
                    // from resources.
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.http_server_error), Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Reached when a 422 body is not valid JSON; no toast is shown.
                findViewById(R.id.buttonSignup).setClickable(true);
                e.printStackTrace();
            } finally {
                // Runs on every path; the dialog is null when the activity was finishing at the
                // time doRegister started.
                if (dialog != null)
                    dialog.dismiss();
            }
        }

        /**
         * Loads the BKS keystore from raw resources with a null password, so the load skips the
         * integrity check. The keystore is handed to AdditionalKeyStoresSSLSocketFactory. Any
         * failure is rethrown as a RuntimeException on the request thread before the request is
         * sent.
         */
        protected SSLSocketFactory createAdditionalCertsSSLSocketFactory() {
            try {
                final KeyStore ks = KeyStore.getInstance("BKS");

                // bundled BKS keystore with the additional certificates
                final InputStream in = getBaseContext().getResources().openRawResource(R.raw.mystore);
                try {
                    ks.load(in, null);
                } finally {
                    // Closes the resource stream even when loading fails.
                    in.close();
                }

                return new AdditionalKeyStoresSSLSocketFactory(ks);

            } catch( Exception e ) {
                throw new RuntimeException(e);
            }
        }
    }
}
