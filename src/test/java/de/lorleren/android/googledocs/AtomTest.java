/*
 * Tests the Atom XML parsing of Docs list feeds and entries. A feed with two entries is parsed
 * from an HTTP entity, an entry is serialized and rebuilt, and the ISO 8601 date helpers and two
 * small single-purpose parsers are checked. The ENTRY sample carries every field the Entry getters
 * read, so one fixture covers etag, id, title, content and edit URLs and resource id.
 */
package de.lorleren.android.googledocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AtomTest {

	/**
	 * The title holds an escaped ampersand that must come back as a plain '&'. The edit URL comes
	 * from the link whose rel is resumable-edit-media, not from the alternate link.
	 */
	private static final String ENTRY = "<entry gd:etag='\"e1\"'><id>https://docs.google.com/feeds/id/document%3A1</id>"
			+ "<updated>2026-01-02T03:04:05.678Z</updated>"
			+ "<category scheme='http://schemas.google.com/g/2005#kind' term='x'/><title>One &amp; two</title>"
			+ "<content type='text/plain' src='https://docs.google.com/c/1'/>"
			+ "<link rel='alternate' href='https://docs.google.com/view'/>"
			+ "<link rel='http://schemas.google.com/g/2005#resumable-edit-media' href='https://docs.google.com/e/1'/>"
			+ "<gd:resourceId>document:1</gd:resourceId></entry>";

	private static StringEntity entity(String xml) throws Exception {
		// Prepends an XML declaration and encodes as UTF-8, so the parser receives a complete
		// document.
		return new StringEntity("<?xml version='1.0' encoding='UTF-8'?>" + xml, "UTF-8");
	}

	@Test
	public void feedAndEntriesAreParsed() throws Exception {
		Feed feed = Feed.parseFeedAndConsumeContent(entity("<feed xmlns='http://www.w3.org/2005/Atom' "
				+ "gd:etag='W/\"f\"'><id>feed-id</id><updated>2026-01-02T00:00:00.000Z</updated>"
				+ "<title>Docs</title>" + ENTRY + "<entry><id>second</id><title>Two</title></entry></feed>"));
		// The feed's gd:etag attribute is kept verbatim, including the W/ prefix and the quotes.
		assertEquals("W/\"f\"", feed.getEtag());
		assertEquals("feed-id", feed.getId());
		// Dates are compared as milliseconds through the parser's own helper, so no epoch values
		// are hard-coded.
		assertEquals(AtomParser.parseDateISO8601("2026-01-02T00:00:00.000Z").getTime(), feed.getUpdated());
		assertEquals(2, feed.getEntries().size());
		Entry first = feed.getEntries().get(0);
		assertEquals("https://docs.google.com/feeds/id/document%3A1", first.getId());
		assertEquals("\"e1\"", first.getEtag());
		assertEquals("One & two", first.getTitle());
		assertEquals("document:1", first.getResourceId());
		assertEquals("https://docs.google.com/c/1", first.getContentDownloadUrl());
		assertEquals("https://docs.google.com/e/1", first.getContentEditUrl());
		assertEquals(AtomParser.parseDateISO8601("2026-01-02T03:04:05.678Z").getTime(), first.getUpdated());
		// No link in the XML gives this URL. It reuses the document%3A1 segment of the id under
		// the default private full feed path.
		assertEquals("https://docs.google.com/feeds/default/private/full/document%3A1", first.getMetaEditUrl());
		// The second entry has only an id and a title, and it still parses.
		assertEquals("Two", feed.getEntries().get(1).getTitle());
	}

	@Test
	public void entrySurvivesSerialization() throws Exception {
		Entry entry = Entry.parseEntryAndConsumeContent(entity(ENTRY));
		// Round trip: the serialize() output passed to the String constructor must restore every
		// field checked below.
		Entry copy = new Entry(entry.serialize());
		assertEquals(entry.getId(), copy.getId());
		assertEquals(entry.getUpdated(), copy.getUpdated());
		assertEquals(entry.getTitle(), copy.getTitle());
		assertEquals(entry.getResourceId(), copy.getResourceId());
		assertEquals(entry.getContentDownloadUrl(), copy.getContentDownloadUrl());
		assertEquals(entry.getContentEditUrl(), copy.getContentEditUrl());
		assertEquals(entry.getEtag(), copy.getEtag());
		// An entry built from only an edit URL and an etag serializes those two fields, and its id
		// stays null.
		copy = new Entry(new Entry("https://docs.google.com/e/2", "\"f42.3\"").serialize());
		assertEquals("https://docs.google.com/e/2", copy.getContentEditUrl());
		assertEquals("\"f42.3\"", copy.getEtag());
		assertNull(copy.getId());
	}

	@Test
	public void datesAndSmallDocumentsAreRead() throws Exception {
		Date date = new Date(1234567890123L);
		// Formatting uses UTC with milliseconds and a Z suffix, so 1234567890123 ms gives
		// 2009-02-13T23:31:30.123Z, and parsing reverses it exactly.
		assertEquals("2009-02-13T23:31:30.123Z", AtomParser.formatDateISO8601(date));
		assertEquals(date, AtomParser.parseDateISO8601("2009-02-13T23:31:30.123Z"));
		long now = System.currentTimeMillis();
		// An unparsable date does not throw. It yields a time no earlier than the moment taken
		// just before the call.
		assertTrue(AtomParser.parseDateISO8601("yesterday").getTime() >= now);
		// Reads the resource id from the raw stream of a collection-creation reply.
		assertEquals("folder:9", AtomParser.parseCreateCollection(new ByteArrayInputStream(
				"<entry><title>x</title><gd:resourceId>folder:9</gd:resourceId></entry>".getBytes(StandardCharsets.UTF_8))));
		// upload_any inside docs:feature makes the account capable, while another feature name,
		// here ocr, returns false.
		assertTrue(AtomParser.parseIsUploadAnyCapable(entity("<entry><docs:feature><docs:featureName>"
				+ "upload_any</docs:featureName></docs:feature></entry>")));
		assertFalse(AtomParser.parseIsUploadAnyCapable(entity("<entry><docs:featureName>ocr</docs:featureName></entry>")));
	}
}
