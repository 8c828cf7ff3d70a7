package de.lorleren.android.noteeverythinggdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.GoogleServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

	@Before
	public void setUp() throws Exception {
		Host.install();
		Host.signIn();
	}

	@Test
	public void sharedNoteIsUploadedAsGoogleDoc() {
		Intent i = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Shopping")
				.putExtra(Intent.EXTRA_TEXT, "milk\neggs");
		ExportActivity a = Robolectric.buildActivity(ExportActivity.class, i).setup().get();
		assertEquals("Shopping", ((EditText) a.findViewById(R.id.title)).getText().toString());
		Host.settle();
		a.findViewById(R.id.upload).performClick();
		Host.settle();
		assertTrue(a.isFinishing());
		List<GoogleServer.Item> items = GoogleServer.items();
		assertEquals(1, items.size());
		assertEquals(GoogleServer.DOCUMENT, items.get(0).mimeType);
		assertEquals("milk\neggs", items.get(0).content);
	}
}
