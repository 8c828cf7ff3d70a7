/*
 * Parses a Google Docs Atom feed from an HTTP response into its etag, updated time, id and list of
 * entries. The top-level loop reads the feed's own fields and, at each entry start tag, hands the
 * parser to Entry.parseSingleEntry. That method reads up to the entry's end tag, so the entry's id
 * and updated text never reach the feed's fields.
 */
package de.lorleren.android.googledocs;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Feed {

	private enum Positions {
		NONE, UPDATED, ID
	}

	private String etag;
	private long updated;
	private String id;
	/**
	 * Filled in document order by parseFeedAndConsumeContent and returned as-is by getEntries.
	 */
	private ArrayList<Entry> entries;

	protected Feed() {
		entries = new ArrayList<Entry>();
	}

	/**
	 * Returns null if the content cannot be read or parsed; getContent can throw
	 * IllegalStateException, which is caught as well. The entity's content is consumed in every
	 * case.
	 */
	public static Feed parseFeedAndConsumeContent(HttpEntity entity) {
		try {
			Feed ret = new Feed();

			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(entity.getContent(), AtomParser.ENCODING);

			Positions position = Positions.NONE;
			int e = p.getEventType();
			while (e != XmlPullParser.END_DOCUMENT) {
				if (e == XmlPullParser.START_TAG) {
					if ("entry".equals(p.getName())) {
						Entry entry = Entry.parseSingleEntry(p);

						ret.getEntries().add(entry);

					} else if ("feed".equals(p.getName())) {
						ret.setEtag(p.getAttributeValue(null, "gd:etag"));
					} else if ("updated".equals(p.getName())) {
						position = Positions.UPDATED;
					} else if ("id".equals(p.getName())) {
						position = Positions.ID;
					} else {
						position = Positions.NONE;
					}
				}

				if (position != Positions.NONE && e == XmlPullParser.TEXT) {
					switch (position) {
						case UPDATED:
							ret.setUpdated(AtomParser.parseDateISO8601(p.getText()).getTime());
							break;

						case ID:
							ret.setId(p.getText());
							break;
						default:
							break;
					}
				}

				e = p.next();
			}

			return ret;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
		}

		return null;
	}

	public String getEtag() {
		return etag;
	}

	public long getUpdated() {
		return updated;
	}

	public String getId() {
		return id;
	}

	public ArrayList<Entry> getEntries() {
		return entries;
	}

	protected void setEtag(String etag) {
		this.etag = etag;
	}

	protected void setUpdated(long updated) {
		this.updated = updated;
	}

	protected void setId(String id) {
		this.id = id;
	}

}
