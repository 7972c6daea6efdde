/*
 * Boots the application under the test runner and runs the launcher activity. It follows the
 * activity that one starts into a visible screen, then dumps that screen's text and renders it to
 * a PNG. The launcher is found by querying the package manager with a MAIN/LAUNCHER intent for the
 * app's own package, and the second screen comes from the first one's next started intent, so
 * neither class name is written into the test.
 */
package com.welbefen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.welbefen.stubs.CallIntercom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host (Robolectric): the stand-ins on 127.0.0.1, the manifest's launcher activity with the two
 * permissions the welcome screen asks for granted, then the login screen it opens; prints the screen's texts and writes
 * target/start.png. Run with `mvn -q test -Dtest=AppStart`; not part of the normal suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		TestSupport.backend();
		CallIntercom.get();
		Application app = RuntimeEnvironment.getApplication();
		// Granting before the first activity is built means its permission checks already pass
		// when setup runs.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// get(0) takes the first match and throws if the manifest declares no launcher activity.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> first = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		System.out.println("application: " + app.getClass().getName() + ", launcher: " + first.getName());
		Activity welcome = Robolectric.buildActivity(first).setup().get();
		// The welcome screen must have started an activity during setup; otherwise next is null
		// and the test stops at getComponent.
		Intent next = shadowOf(welcome).getNextStartedActivity();
		Class<? extends Activity> loginClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity login = Robolectric.buildActivity(loginClass, next).setup().visible().get();
		System.out.println("screen: " + loginClass.getName());
		View root = login.getWindow().getDecorView();
		printTexts(root);
		// Measuring and laying out at exactly 720 by 1280 gives the view tree the same size as the
		// bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// mkdirs creates target when it is absent, and the try block closes the stream even if
		// compress throws.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE is skipped along with all its children, and an empty TextView
		// prints its hint in brackets instead.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				System.out.println("  " + text.getText());
			} else if (text.getHint() != null) {
				System.out.println("  [" + text.getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
