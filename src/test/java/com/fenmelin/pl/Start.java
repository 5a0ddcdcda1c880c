/*
 * A manual run rather than an assertion: it launches the main screen against the real service and
 * dumps what a user would see. NATIVE graphics mode makes draw() produce real pixels. The fixed
 * 360x640 dp qualifiers set the size of the saved image.
 */
package com.fenmelin.pl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * The start, not part of the test run (mvn test -Dtest=Start): opens the main screen as a
 * launcher would, bound to the real RemoteService, prints the visible rows' texts and the last
 * toast, and writes the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		AppHost.bindRealService();
		View screen = AppHost.launchMain().getWindow().getDecorView();
		print(screen);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

		// setup has already laid out the decor view, so its width and height size the bitmap; PNG
		// is lossless and ignores the quality value 100.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view) {
		// A hidden view is skipped together with all its children, so only on-screen text is
		// printed, in tree order.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
