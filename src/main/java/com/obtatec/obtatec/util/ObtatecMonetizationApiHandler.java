/*
 * Calls the server's subscription endpoint over HTTP, using a socket factory that adds
 * certificates from a bundled BKS keystore. checkSubscriptionStatus GETs the current subscription,
 * caches its expiration and package id in Settings, where isPro reads them, and returns both.
 * sendPurchase POSTs a store purchase with its signature and reports whether the server accepted
 * it. Each call builds its own single-connection client and sends the auth token, device id and
 * app version headers. The request runs synchronously on the calling thread.
 */
package com.obtatec.obtatec.util;

import android.os.Build;
import android.os.StrictMode;

import com.obtatec.obtatec.AdditionalKeyStoresSSLSocketFactory;
import com.obtatec.obtatec.HttpHandler;
import com.obtatec.obtatec.R;
import com.obtatec.obtatec.TabsMainActivity;
import com.obtatec.obtatec.models.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.json.JSONException;
import org.json.JSONObject;

public class ObtatecMonetizationApiHandler {
	/**
	 * Returns null when the status is anything other than 200 or 201, and on URI, protocol, I/O or
	 * JSON errors. Unchecked exceptions, such as the one from
	 * createAdditionalCertsSSLSocketFactory, are not caught here.
	 */
	public SubscriptionStatus checkSubscriptionStatus() {
    	String url = HttpHandler.serverUrl("https://app-server.example/mobile/subscription.json");
    	
    	// Relaxing StrictMode lets the blocking request run even on the main thread, and the
    	// relaxed policy stays on that thread afterwards.
    	if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);			    
		}
    	    	 
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	schemeRegistry.register(new Scheme("https", createAdditionalCertsSSLSocketFactory(), 443));
    	
        SingleClientConnManager mgr = new SingleClientConnManager(null, schemeRegistry);
		HttpClient client = new DefaultHttpClient(mgr, null);
		
		
		try {
			HttpGet method = new HttpGet (new URI(url));
			// Sends the same token row that Settings.isLoggedIn checks for.
			method.addHeader("auth_token", Settings.getValue("AUTHENTICATION_TOKEN"));

			// getDeviceId also rewrites the stored device id row if it is missing or differs.
			method.addHeader("device_id", Settings.getDeviceId());
			
			method.addHeader("User-Agent", "Obtatec for Android versionName: "+TabsMainActivity.getVersionName() + " versionCode: "+TabsMainActivity.getVersionCode());
			
			HttpResponse response = client.execute(method);
			InputStream data = response.getEntity().getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
	
			int readBytes = 0;
			// The whole body is read in 512-byte chunks before the status is checked.
			byte[] sBuffer = new byte[512];
			while ((readBytes = data.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			int status = response.getStatusLine().getStatusCode(); 
			// Decoded with the platform default charset. Parsing happens for every status, so an
			// error body that is not JSON ends in JSONException and a null result.
			String dataAsString = new String(content.toByteArray());	
			JSONObject dataAsJSON = new JSONObject(dataAsString);
			if (status == 200 || status == 201) {
				String exp = dataAsJSON.getString("expiration");
    			String pack_id = dataAsJSON.getString("package_id");
    			
    			SubscriptionStatus subStatus = new SubscriptionStatus(exp, pack_id);

				// Values are cached only after both keys have parsed, so a response missing either
				// one leaves the stored values unchanged.
				Settings.createOrUpdateField("expiration", exp);
				Settings.createOrUpdateField("package_id", pack_id);
				
    			return subStatus;
			}
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	/**
	 * Returns false for a null purchase, for transport errors, and for any status outside 200, 201
	 * and 422. A 422 returns true, just as a success does.
	 */
	public boolean sendPurchase(Purchase purchase) {
		
		if(purchase == null) return false;
		
		String url = HttpHandler.serverUrl("https://app-server.example/mobile/subscription.json");
    	
    	if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);			    
		}
    	    	 
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", createAdditionalCertsSSLSocketFactory(), 443));
    	
        SingleClientConnManager mgr = new SingleClientConnManager(null, schemeRegistry);
		HttpClient client = new DefaultHttpClient(mgr, null);
		
		// If building the JSON fails, entity stays null and the POST is still sent with that null
		// entity.
		StringEntity entity = null;
		try {
			JSONObject jsonParams = new JSONObject();
	        jsonParams.put("package_id", purchase.getPackageId());
	        jsonParams.put("order_id", purchase.getOrderId());
	        jsonParams.put("system", "android");
	        
	        JSONObject purchaseData = new JSONObject();
	        purchaseData.put("original_json", purchase.getOriginalJson());
	        purchaseData.put("signature", purchase.getSignature());
	        
	        jsonParams.put("purchase_data", purchaseData);
	        
	        entity = new StringEntity(jsonParams.toString(), "UTF-8"); 
	        
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		try {
			HttpPost method = new HttpPost (new URI(url));
			method.addHeader("auth_token", Settings.getValue("AUTHENTICATION_TOKEN"));
			method.addHeader("device_id", Settings.getDeviceId());
			method.addHeader("User-Agent", "Obtatec for Android versionName: "+TabsMainActivity.getVersionName() + " versionCode: "+TabsMainActivity.getVersionCode());
			method.addHeader("Content-Type", "application/json");
			method.setEntity(entity);
			
			HttpResponse response = client.execute(method);
			InputStream data = response.getEntity().getContent();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
	
			int readBytes = 0;
			byte[] sBuffer = new byte[512];
			while ((readBytes = data.read(sBuffer)) != -1) {
				content.write(sBuffer, 0, readBytes);
			}
			int status = response.getStatusLine().getStatusCode(); 
			if (status == 200 || status == 201 || status == 422) {
    			return true;
			}
			
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Any failure, such as a missing resource or an unset activity, becomes a RuntimeException.
	 * Both request methods call this outside their try blocks, so it reaches their callers.
	 */
	protected SSLSocketFactory createAdditionalCertsSSLSocketFactory() {
	    try {
	        final KeyStore ks = KeyStore.getInstance("BKS");
	        // the BKS keystore is bundled as a raw resource
	        final InputStream in = TabsMainActivity.tma.getResources().openRawResource(R.raw.mystore);
	        try {
	            ks.load(in, null);
	        } finally {
	            // Closes the stream even when load throws.
	            in.close();
	        }            
	        SSLSocketFactory sf = new AdditionalKeyStoresSSLSocketFactory(ks);
	        return sf; 
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    }
	}
}
