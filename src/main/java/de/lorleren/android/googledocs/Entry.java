/*
 * Holds the metadata of one Google Docs Atom entry: id, updated time in epoch milliseconds, title,
 * resource id, download and resumable-edit URLs, and etag. An Entry comes from
 * parseEntryAndConsumeContent, which finds the first entry element in an HTTP response and hands
 * the parser to parseSingleEntry, or from Feed, which calls parseSingleEntry for each entry
 * element. serialize and deserialize turn the fields into a compact JSON string and back, so an
 * entry can be stored and restored.
 */
package de.lorleren.android.googledocs;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Entry {

	/**
	 * Says which field the next text event belongs to; a start tag sets it, and it is kept until
	 * another start tag changes it.
	 */
	private enum Positions {
		NONE, ID, UPDATED, TITLE, RESOURCEID
	}

	private String id;
	private long updated;
	private String title;
	private String resourceId;
	private String contentUrl;
	private String editUrl;

	private String etag;

	protected Entry() {

	}

	/**
	 * Holds only the edit URL and etag; every other field stays null or 0.
	 */
	public Entry(String editUrl, String etag) {
		this.editUrl = editUrl;
		this.etag = etag;
	}

	public Entry(String serializedData) {
		deserialize(serializedData);
	}

	/**
	 * The keys must match deserialize. org.json drops keys with null values, so a null field is
	 * missing from the output and deserialize reads it back as null.
	 */
	public String serialize() {
		JSONObject res = new JSONObject();
		try {
			res.put("i", id);
			res.put("u", updated);
			res.put("t", title);
			res.put("r", resourceId);
			res.put("c", contentUrl);
			res.put("e", editUrl);
			res.put("a", etag);
		} catch (JSONException e) {
			// won't happen, but return partial result for robustness
		}
		return res.toString();
	}

	/**
	 * Reads each field on its own: a missing key reads as null, or 0 for the date.
	 */
	public void deserialize(String data) {
		// A string that is not valid JSON skips all assignments and leaves the fields as they
		// were, which from the String constructor means null and 0.
		try {
			JSONObject o = new JSONObject(data);
			id = o.optString("i", null);
			updated = o.optLong("u");
			title = o.optString("t", null);
			resourceId = o.optString("r", null);
			contentUrl = o.optString("c", null);
			editUrl = o.optString("e", null);
			etag = o.optString("a", null);
		} catch (JSONException e) {
		}
	}

	/**
	 * Expects the parser to sit on the entry start tag, so that tag's gd:etag attribute is read,
	 * and stops on the matching end tag, leaving the parser there for the caller to continue.
	 * Returns null if reading fails.
	 */
	public static Entry parseSingleEntry(XmlPullParser p) {
		try {
			Entry ret = new Entry();

			Positions position = Positions.NONE;
			int e = p.getEventType();
			while (e != XmlPullParser.END_DOCUMENT) {
				if (e == XmlPullParser.START_TAG) {
					// Names are compared with their prefix, as in gd:resourceId, because the
					// parsers here come from a factory left non-namespace-aware.
					if ("id".equals(p.getName())) {
						position = Positions.ID;
					} else if ("updated".equals(p.getName())) {
						position = Positions.UPDATED;
					} else if ("title".equals(p.getName())) {
						position = Positions.TITLE;
					} else if ("gd:resourceId".equals(p.getName())) {
						position = Positions.RESOURCEID;
					} else if ("content".equals(p.getName())) {
						ret.setContentUrl(p.getAttributeValue(null, "src"));
					} else if ("link".equals(p.getName())) {
						// Only the resumable edit-media link is kept; other link relations are
						// ignored.
						if ("http://schemas.google.com/g/2005#resumable-edit-media"
								.equals(p.getAttributeValue(null, "rel"))) {
							ret.setEditUrl(p.getAttributeValue(null, "href"));
						}
					} else if ("entry".equals(p.getName())) {
						ret.setEtag(p.getAttributeValue(null, "gd:etag"));
					} else {
						position = Positions.NONE;
					}
				}

				if (position != Positions.NONE && e == XmlPullParser.TEXT) {
					switch (position) {
						case ID:
							ret.setId(p.getText());
							break;
						case UPDATED:
							// A date that fails to parse is stored as the current time.
							ret.setUpdated(AtomParser.parseDateISO8601(p.getText()).getTime());
							break;
						case TITLE:
							ret.setTitle(p.getText());
							break;
						case RESOURCEID:
							ret.setResourceId(p.getText());
							break;
						default:
							break;
					}
				}

				if (e == XmlPullParser.END_TAG && "entry".equals(p.getName())) {
					break;
				}

				e = p.next();
			}
			return ret;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Entry parseEntryAndConsumeContent(HttpEntity entity) {
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(entity.getContent(), AtomParser.ENCODING);

			int e = p.getEventType();

			while (e != XmlPullParser.END_DOCUMENT) {
				if (e == XmlPullParser.START_TAG && "entry".equals(p.getName())) {
					return parseSingleEntry(p);
				}
				e = p.next();
			}
		} catch (XmlPullParserException e) {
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

	protected void setId(String id) {
		this.id = id;
	}

	protected void setUpdated(long updated) {
		this.updated = updated;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	protected void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	protected void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	protected void setEditUrl(String editUrl) {
		this.editUrl = editUrl;
	}

	public String getId() {
		return id;
	}

	public long getUpdated() {
		return updated;
	}

	public String getTitle() {
		return title;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getContentDownloadUrl() {
		return contentUrl;
	}

	public String getContentEditUrl() {
		return editUrl;
	}

	public String getMetaEditUrl() {
		// The resource id is URL-encoded into the path, so a colon, for example, becomes %3A.
		return "https://docs.google.com/feeds/default/private/full/"
				+ URLEncoder.encode(getResourceId());
	}

	public String getEtag() {
		return etag;
	}

	protected void setEtag(String etag) {
		this.etag = etag;
	}
}
