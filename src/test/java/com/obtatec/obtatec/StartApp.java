/*
 * Runs the app once under Robolectric and reports the screen it ends on. After launch, it follows
 * each newly started activity intent in turn, building and setting up that activity, until no
 * intent is left; the last one built is taken as shown. It then prints that screen's visible texts
 * and content descriptions, depth-first, and renders the content view at 480 by 800 pixels into a
 * PNG. Native graphics mode is what makes the drawing produce real pixels.
 */
package com.obtatec.obtatec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), not a test: launches the manifest's launcher against the backend
 * stand-in, follows the screens it opens, prints the one shown with its visible texts and draws
 * it to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Activity shown = launch();
		Intent next;
		// Each pass takes the next started intent, which consumes it, so the loop ends once no
		// intent is left.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();

		System.out.println("Activity shown: " + shown.getClass().getName());
		// Only the content view is printed and drawn, not the window decor around it.
		View screen = shown.findViewById(android.R.id.content);
		printTexts(screen);

		// The off-screen view has no size until it is measured and laid out at the bitmap's exact
		// size.
		screen.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Shows a view's text if it has some, else its content description in brackets, then
		// recurses into children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		else if (view.getContentDescription() != null)
			System.out.println("  [" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
