// Stand-in for jfeinstein's SlidingMenu: a FrameLayout that takes over the activity's content and
// lays the menu layout over it, hidden until showMenu(). The touch, fade and shadow settings are
// only stored; nothing slides.
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private int touchModeBehind;
	private int touchModeAbove;
	private float fadeDegree;
	private int shadowWidth;
	private int shadowDrawable;
	private int behindOffset;
	private View menu;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setTouchModeBehind(int mode) {
		touchModeBehind = mode;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = resId;
	}

	/** Width in pixels of the content left visible beside the open menu. */
	public void setBehindOffset(int offset) {
		behindOffset = offset;
	}

	/** Moves the activity's content views into this view and puts this view in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout over the content, hidden until showMenu(). */
	public void setMenu(int layoutResId) {
		if (menu != null) {
			removeView(menu);
		}
		menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.rightMargin = behindOffset;
		// Touches on the open menu stop there instead of reaching the content below.
		menu.setClickable(true);
		menu.setVisibility(View.GONE);
		addView(menu, params);
	}

	public void showMenu() {
		menu.setVisibility(View.VISIBLE);
	}

	public void showContent() {
		menu.setVisibility(View.GONE);
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}
}
