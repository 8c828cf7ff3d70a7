// The start (see README.md): Robolectric stands in for Android and launches the app's screens as
// Android would, with the stand-ins up and a Google account on the device, and saves a picture
// of each under target/. Run it with: mvn -q test -Dtest=Start -Dsubject=... -Dtext=...
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import de.lorleren.android.googledocs.AccountSelectActivity;
import de.lorleren.android.noteeverythinggdocs.DrivePickerActivity;
import de.lorleren.android.noteeverythinggdocs.ExportActivity;
import de.lorleren.android.noteeverythinggdocs.ImportBaseActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.install();
		Host.signIn();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, System.getProperty("subject", ""))
				.putExtra(Intent.EXTRA_TEXT, System.getProperty("text", ""));
		save(Robolectric.buildActivity(ExportActivity.class, share).setup().get(), "export");
		save(Robolectric.buildActivity(ImportBaseActivity.class, new Intent(Intent.ACTION_MAIN))
				.setup().get(), "import");
		save(Robolectric.buildActivity(DrivePickerActivity.class, new Intent(Intent.ACTION_PICK))
				.setup().get(), "drive_picker");
		save(Robolectric.buildActivity(AccountSelectActivity.class).setup().get(), "account_select");
	}

	private static void save(Activity activity, String name) throws Exception {
		Host.settle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/" + name + ".png" + (activity.isFinishing() ? " (the screen closed)" : ""));
	}
}
