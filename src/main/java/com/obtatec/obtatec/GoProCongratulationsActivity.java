/*
 * Shows a thank-you screen after a subscription succeeds, recording a "YouArePro" Mixpanel event
 * on creation and flushing queued events on destroy.
 */
package com.obtatec.obtatec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class GoProCongratulationsActivity extends Activity {
	private MixpanelAPI mMixpanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_go_pro_congratulations);
		mMixpanel = MixpanelAPI.getInstance(this, getResources().getString(R.string.mx_token));
		mMixpanel.track("YouArePro", null);
	}

	@Override
	protected void onDestroy() {
		mMixpanel.flush();
		super.onDestroy();

	}

	public void BtClick(View v) {
		switch (v.getId()) {
		case R.id.buttonStart:
			// Only starts a fresh TabsMainActivity when its static reference is gone or finishing;
			// otherwise finishing this screen returns to the live one.
			if (TabsMainActivity.tma == null || TabsMainActivity.tma.isFinishing()) {
				Intent i = new Intent(this, TabsMainActivity.class);
				startActivity(i);
			} else
				finish();
			break;
		default:
			break;
		}
	}
}
