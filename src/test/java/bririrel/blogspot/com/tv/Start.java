package bririrel.blogspot.com.tv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app as the launcher would and follows what it starts, then prints the
 * foreground activity with the texts of its visible views and writes its window to
 * target/screen.png. Run with: stubs/with-server.sh mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Activity activity = new Host().launch();
		System.out.println("Foreground: " + activity.getClass().getName());
		for (String text : Host.texts(activity))
			System.out.println("  " + text);
		View root = activity.getWindow().getDecorView();
		// Fails with IllegalArgumentException when the window has not been laid out, since a
		// bitmap needs a width and height above zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders; the result is ignored, as the folder may
		// already exist.
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: target/screen.png");
	}
}
