package com.zallevia.dldq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README "Start"): runs the app under Robolectric against the backend stand-in
 * (started by AppTestBase, which points the settings at it). It starts the manifest's launcher
 * activity, follows the screens it opens, prints the screen reached with its visible texts and
 * writes a picture of it to target/start-screen.png. Left out of the normal test run; run it with
 * {@code mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase {
	/** How long a screen may take to open the next one (the splash waits 3 s). */
	private static final long SETTLE_MILLIS = 6000;

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = open(launch);
		for (int i = 0; i < 10; i++) {
			Activity current = screen;
			try {
				waitFor(() -> current.isFinishing() || shadowOf(current).peekNextStartedActivity() != null, SETTLE_MILLIS);
			} catch (AssertionError stays) {
				break;
			}
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				break;
			}
			screen = open(next);
		}

		System.out.println();
		System.out.println("Screen reached: " + screen.getClass().getName());
		List<String> texts = new ArrayList<String>();
		visibleTexts(screen.getWindow().getDecorView(), texts);
		for (String text : texts) {
			System.out.println("  " + text);
		}
		File png = new File("target", "start-screen.png");
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
		System.out.println();
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		System.out.println("Opening " + type.getName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void visibleTexts(View view, List<String> texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				visibleTexts(group.getChildAt(i), texts);
			}
		}
	}
}
