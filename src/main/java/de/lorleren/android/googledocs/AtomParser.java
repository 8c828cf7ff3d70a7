/*
 * Static helpers that read Google Docs Atom responses with an XML pull parser, and that convert
 * timestamps to and from Atom date text, always in UTC with a literal Z suffix.
 */
package de.lorleren.android.googledocs;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AtomParser {

	protected static final String ENCODING = "UTF-8";
	/**
	 * Shared by both date helpers; the trailing Z is literal text, which is why the time zone is
	 * pinned to GMT explicitly.
	 */
	private static SimpleDateFormat sAtomDateFormatWoTZ = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		sAtomDateFormatWoTZ.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	}

	/**
	 * Returns true as soon as any text node equals upload_any, and false at end of input or on an
	 * I/O error; malformed XML becomes an unchecked ParseException. The entity's content is
	 * consumed in every case.
	 */
	public static boolean parseIsUploadAnyCapable(HttpEntity entity) {
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(entity.getContent(), ENCODING);

			int e = p.getEventType();

			while (e != XmlPullParser.END_DOCUMENT) {
				if (e == XmlPullParser.TEXT && "upload_any".equals(p.getText())) {
					return true;
				}
				e = p.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			throw new ParseException();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
		}
		return false;
	}

	/**
	 * Returns the text of the first gd:resourceId element, or null if none is found or reading
	 * fails; each start tag resets the flag, so only text directly inside that element counts.
	 */
	public static String parseCreateCollection(InputStream is) {
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(is, ENCODING);

			int e = p.getEventType();
			
			boolean inResource = false;

			while (e != XmlPullParser.END_DOCUMENT) {
				switch (e) {
					case XmlPullParser.START_TAG:
						if ("gd:resourceId".equals(p.getName())) 
							inResource = true;
						else
							inResource = false;
						break;
					case XmlPullParser.TEXT:
						if (inResource)
							return p.getText();
						break;

					default:
						break;
				}
				
				e = p.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public final static String formatDateISO8601(Date d) {
		return sAtomDateFormatWoTZ.format(d);
	}

	public final static Date parseDateISO8601(String s) {
		Date date = null;
		try {
			date = sAtomDateFormatWoTZ.parse(s);
		} catch (java.text.ParseException e) {
			e.printStackTrace();
			// An unparsable string yields the current time instead of null, so callers always get
			// a usable Date.
			date = new Date();
		}

		return date;
	}
}
