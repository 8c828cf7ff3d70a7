/*
 * Drives GdocsClient against the in-process GoogleServer installed by Host, covering
 * authentication, collections, file upload, update, download and delete, etag conflicts and token
 * failures. setUp stores an auth token for the Host account under the client's service name and
 * authenticates once, so every test starts with a working client. Tests that need failures revoke
 * the token or use a second account. Server state is read directly through GoogleServer.items() to
 * see what the client actually sent.
 */
package de.lorleren.android.googledocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.GoogleServer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class GdocsClientTest {

	private AccountManager accounts;
	private GdocsClient client;

	@Before
	public void setUp() throws Exception {
		Host.install();
		accounts = AccountManager.get(Host.context());
		// Storing the token lets blockingAuthenticateAccount find it without any UI. Revoking this
		// same value later makes the server refuse it.
		accounts.setAuthToken(Host.ACCOUNT, GdocsClient.GOOGLE_SERVICE_NAME, "docs-token");
		client = new GdocsClient(Host.context());
		// Runs once per test, so the tests call client methods without authenticating again.
		client.blockingAuthenticateAccount(Host.ACCOUNT, GdocsClient.NEED_AUTH_INTENT, false);
	}

	private static List<String> titles(Feed feed) {
		List<String> titles = new ArrayList<>();
		for (Entry entry : feed.getEntries()) {
			titles.add(entry.getTitle());
		}
		return titles;
	}

	private Entry create(String title, String contents) {
		// Top-level text file (null collection) with both flags the opposite of those in
		// createFileCanKeepPlainTextAndHide.
		return client.createFile(null, title, contents, null, GdocsClient.MIME_TEXT, false, true);
	}

	@Test
	public void authenticatesWithTheDeviceToken() {
		assertTrue(client.isUploadAnyCapable());
		// A one-element array lets the anonymous callback hand the token back to the test method.
		final String[] token = new String[1];
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GdocsClient.ensureHasTokenWithUI(activity, Host.ACCOUNT, new GdocsClient.EnsureHasTokenWithUICallback() {
			public void onHasToken(Account account, String authToken) {
				token[0] = authToken;
			}

			public void onAuthDenied() {
				fail();
			}

			public void onError(Throwable t) {
				fail(t.toString());
			}
		});
		// Host.settle() runs before the check so that work started by ensureHasTokenWithUI can
		// deliver the token.
		Host.settle();
		assertEquals("docs-token", token[0]);
	}

	@Test
	public void foldersAreCreatedFoundAndFilled() {
		Entry folder = client.createCollection("Recipes & more");
		client.createCollection("Other");
		assertTrue(folder.getResourceId().startsWith("folder:"));
		// The lookup ignores case, so 'recipes' finds 'Recipes & more' but not 'Other'. A null
		// query lists both collections.
		assertEquals(Arrays.asList("Recipes & more"), titles(client.findCollection("recipes")));
		assertEquals(2, client.findCollection(null).getEntries().size());
		client.createFile(folder, "cake", "flour", null, GdocsClient.MIME_TEXT, false, true);
		// addFileToCollection puts an existing top-level file into the folder, and the listing
		// then returns both files in the order they were added.
		assertNotNull(client.addFileToCollection(folder, create("bread", "yeast")));
		assertEquals(Arrays.asList("cake", "bread"), titles(client.getEntriesFromCollection(folder)));
	}

	@Test
	public void filesAreUploadedChangedDownloadedAndDeleted() throws Exception {
		// 1023 ASCII bytes followed by the two-byte UTF-8 'ä' place a multi-byte character across
		// the 1024-byte mark, with a newline after it. The round trip therefore checks both
		// decoding and line endings.
		String text = "x".repeat(1023) + "ä\nEnde";
		Entry file = create("memo", text);
		assertEquals(text, client.downloadFile(file));
		// updateFile returns a new entry. Its etag, not the old one, must be used for later
		// changes, as the stale-etag test shows.
		Entry updated = client.updateFile(file, "bye", true);
		assertEquals("bye", client.downloadFile(updated));
		Entry renamed = client.updateFileMeta(updated, "memo 2", "kept");
		assertEquals("memo 2", renamed.getTitle());
		// The description is visible only on the server item, so it is read from GoogleServer.
		assertEquals("kept", GoogleServer.items().get(0).description);
		client.createCollection("Folder");
		// getAllTextEntries leaves out the folder, while getEntries lists both files and folders.
		assertEquals(Arrays.asList("memo 2"), titles(client.getAllTextEntries()));
		assertEquals(Arrays.asList("memo 2", "Folder"), titles(client.getEntries()));
		File out = File.createTempFile("memo", ".txt");
		// The File overload writes the body to disk and reports success as a boolean.
		assertTrue(client.downloadFile(renamed, out));
		assertEquals("bye", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
		HttpResponse response = client.downloadFileAsHttpResponse(renamed);
		assertEquals(200, response.getStatusLine().getStatusCode());
		// Consuming the raw response body releases the HttpClient connection.
		response.getEntity().consumeContent();
		assertTrue(client.deleteFile(renamed.getResourceId(), renamed.getEtag(), true));
		assertEquals(Arrays.asList("Folder"), titles(client.getEntries()));
	}

	@Test
	public void staleEtagIsRefusedAndMissingEntryCountsAsDeleted() {
		Entry file = create("memo", "one");
		// The rename changes the server's etag, so file now holds a stale one.
		assertNotNull(client.updateFileMeta(file, "changed elsewhere", null));
		// With true, the stale etag makes the update return null. With false, the same update goes
		// through.
		assertNull(client.updateFile(file, "two", true));
		assertNotNull(client.updateFile(file, "two", false));
		// Deleting with the stale etag and false fails, while a null etag deletes the file.
		assertFalse(client.deleteFile(file.getResourceId(), file.getEtag(), false));
		assertTrue(client.deleteFile(file.getResourceId(), null, false));
		assertTrue(GoogleServer.items().isEmpty());
		// With true, a resource id that no longer exists counts as deleted, and repeating the call
		// gives the same result.
		assertTrue(client.deleteFile(file.getResourceId(), null, true));
		assertTrue(client.deleteFile(file.getResourceId(), null, true));
	}

	@Test
	public void createFileCanKeepPlainTextAndHide() {
		Entry file = client.createFile(null, "raw", "text", null, GdocsClient.MIME_TEXT, true, false);
		// This flag pair keeps plain text: the resource id is file:, the stored type is text and
		// the item is hidden.
		assertTrue(file.getResourceId().startsWith("file:"));
		assertEquals(GoogleServer.TEXT, GoogleServer.items().get(0).mimeType);
		assertTrue(GoogleServer.items().get(0).hidden);
	}

	@Test
	public void rejectedTokenIsInvalidated() {
		// Once the server refuses the token, the next request throws InvalidAuthTokenException and
		// the token is dropped from AccountManager, so peekAuthToken returns null.
		GoogleServer.revoke("docs-token");
		try {
			client.getEntries();
			fail();
		} catch (GdocsClient.InvalidAuthTokenException expected) {
		}
		assertNull(accounts.peekAuthToken(Host.ACCOUNT, GdocsClient.GOOGLE_SERVICE_NAME));
	}

	@Test
	public void missingTokenFailsOrStartsTheLogin() throws Exception {
		Account other = new Account("other@example.com", "com.google");
		shadowOf(accounts).addAccount(other);
		// A second account with no token and no com.google authenticator fails with a plain
		// AuthenticationException.
		try {
			client.blockingAuthenticateAccount(other, GdocsClient.NEED_AUTH_INTENT, false);
			fail();
		} catch (AuthenticationException expected) {
		}
		shadowOf(accounts).addAuthenticator("com.google");
		// With an authenticator registered, NEED_AUTH_NOTIFICATION still ends in
		// AuthenticationException.
		try {
			client.blockingAuthenticateAccount(other, GdocsClient.NEED_AUTH_NOTIFICATION, true);
			fail();
		} catch (AuthenticationException expected) {
		}
		// NEED_AUTH_INTENT starts the login activity and throws
		// RequestedUserAuthenticationException instead of returning.
		try {
			client.blockingAuthenticateAccount(other, GdocsClient.NEED_AUTH_INTENT, false);
			fail();
		} catch (GdocsClient.RequestedUserAuthenticationException expected) {
		}
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The login intent is started from outside an activity, so it carries
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// The failed attempts for the other account leave the client's upload_any answer
		// unchanged.
		assertTrue(client.isUploadAnyCapable());
	}
}
