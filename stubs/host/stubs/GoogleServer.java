// Stand-in for Google's servers, which can't be had here (see README.md): HTTPS on 127.0.0.1:443
// for www.googleapis.com (Drive v2, JSON) and docs.google.com (Documents List v3, Atom), both
// over one in-memory Drive. The JVM maps both names to 127.0.0.1 (stubs/hosts) and trusts the
// certificate in stubs/keystore.p12; no URL of the app changes.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GoogleServer {

	public static final String FOLDER = "application/vnd.google-apps.folder";
	public static final String DOCUMENT = "application/vnd.google-apps.document";
	public static final String TEXT = "text/plain";
	static final String DRIVE = "https://www.googleapis.com";
	static final String DOCS = "https://docs.google.com";
	static final String FEED_PATH = "/feeds/default/private/full";
	static final String SESSIONS_PATH = "/feeds/upload/create-session/default/private/full";
	static final String FEED = DOCS + FEED_PATH;
	static final String SESSIONS = DOCS + SESSIONS_PATH;
	/**
	 * Every listing page holds at most 100 items whatever maxResults the client sends, unlike
	 * Drive v2, which honours maxResults.
	 */
	static final int PAGE_SIZE = 100;

	/** A file or folder on the stand-in's Drive. */
	public static final class Item {
		public final String id;
		public String title, mimeType, description = "";
		public final Set<String> parents = new LinkedHashSet<>();
		public String content = "";
		public long modified = System.currentTimeMillis();
		public int version = 1;
		public boolean trashed, hidden;

		private Item(String id) {
			this.id = id;
		}

		String etag() {
			return "\"" + id + "." + version + "\"";
		}

		String resourceId() {
			return (FOLDER.equals(mimeType) ? "folder:" : DOCUMENT.equals(mimeType) ? "document:"
					: "file:") + id;
		}

		void touch() {
			version++;
			modified = System.currentTimeMillis();
		}
	}

	private static final Map<String, Item> items = Collections.synchronizedMap(new LinkedHashMap<>());
	private static final Map<String, Item> uploads = Collections.synchronizedMap(new HashMap<>());
	private static final Set<String> revoked = Collections.synchronizedSet(new LinkedHashSet<>());
	private static int nextId = 1;
	private static HttpsServer server;

	private GoogleServer() {
	}

	/** Starts the server once per JVM, with the certificate of stubs/keystore.p12. */
	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			ks.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", GoogleServer::handle);
		server.start();
	}

	/** Empties the Drive. */
	public static void reset() {
		items.clear();
		uploads.clear();
		revoked.clear();
	}

	/** The user withdraws this token's access: requests carrying it get 401. */
	public static void revoke(String token) {
		revoked.add(token);
	}

	/** Puts a file into the Drive, as another device would. */
	public static Item add(String title, String mimeType, String parent, String content) {
		Item item = newItem(title, mimeType);
		item.parents.add(parent);
		item.content = content;
		items.put(item.id, item);
		return item;
	}

	static synchronized Item newItem(String title, String mimeType) {
		Item item = new Item("f" + nextId++);
		item.title = title;
		item.mimeType = mimeType;
		return item;
	}

	/** Files and folders that are not trashed, in creation order. */
	public static List<Item> items() {
		List<Item> result = new ArrayList<>();
		synchronized (items) {
			for (Item item : items.values()) {
				if (!item.trashed) {
					result.add(item);
				}
			}
		}
		return result;
	}

	static final class Reply extends Exception {
		final int code;

		Reply(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String scheme = host.equals("docs.google.com") ? "GoogleLogin auth=" : "Bearer ";
			String token = auth != null && auth.startsWith(scheme) ? auth.substring(scheme.length()) : "";
			// A missing header or the text null is refused; any other token passes until revoked,
			// unlike Google, which accepts only tokens it issued that have not expired.
			if (token.matches("|null") || revoked.contains(token)) {
				throw new Reply(401, "Token invalid");
			}
			if (host.equals("docs.google.com")) {
				DocsList.handle(ex);
			} else {
				Drive.handle(ex);
			}
		} catch (Reply r) {
			// Every error body here is plain text, unlike the Drive v2 API, which answers errors
			// with a JSON error object.
			send(ex, r.code, "text/plain", r.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 400, "text/plain", String.valueOf(e));
		}
	}

	static String body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		}
		return q;
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	static Item find(String id) throws Reply {
		Item item = items.get(id);
		if (item == null) {
			throw new Reply(404, "File not found: " + id);
		}
		return item;
	}

	/** Checks a parent for a new file or a listing: "root" or an existing item, else 404. */
	static void checkParent(String parent) throws Reply {
		if (!parent.equals("root")) {
			find(parent);
		}
	}

	static String newUpload(Item item) {
		String uploadId = "u" + System.nanoTime();
		uploads.put(uploadId, item);
		return uploadId;
	}

	/** Takes the content of a resumable upload into its file, and stores the file if it is new. */
	static Item finishUpload(HttpExchange ex, boolean convert) throws Reply, IOException {
		Item item = uploads.remove(query(ex).get("upload_id"));
		if (item == null) {
			throw new Reply(404, "No such upload");
		}
		item.content = body(ex);
		if (convert && TEXT.equals(item.mimeType)) {
			item.mimeType = DOCUMENT;
		}
		if (items.putIfAbsent(item.id, item) != null) {
			item.touch();
		}
		return item;
	}

	/** The content of a file, whole or the byte range asked for (206). */
	static void download(HttpExchange ex, Item item) throws IOException {
		byte[] bytes = item.content.getBytes(StandardCharsets.UTF_8);
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(
				String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		int code = 200, from = 0, to = bytes.length - 1;
		if (m.matches() && bytes.length > 0) {
			from = Integer.parseInt(m.group(1));
			to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
			code = 206;
		}
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, to - from + 1 == 0 ? -1 : to - from + 1);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes, from, to - from + 1);
		}
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static String rfc3339(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	/** Drive v2 at www.googleapis.com, as the app's Drive client calls it. */
	static final class Drive {
		static void handle(HttpExchange ex) throws Reply, IOException {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex);
			Matcher file = Pattern.compile("/drive/v2/files/([^/]+)(/export)?").matcher(path);
			if (path.equals("/drive/v2/files") && method.equals("GET")) {
				list(ex, q);
			} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
				Item item = fromJson(body(ex));
				items.put(item.id, item);
				json(ex, item);
			} else if (path.equals("/upload/drive/v2/files") && method.equals("POST")
					&& "resumable".equals(q.get("uploadType"))) {
				Item item = fromJson(body(ex));
				ex.getResponseHeaders().set("Location", DRIVE + "/upload/drive/v2/files?uploadType="
						+ "resumable&convert=" + q.get("convert") + "&upload_id=" + newUpload(item));
				send(ex, 200, "text/plain", "");
			} else if (path.equals("/upload/drive/v2/files") && method.equals("PUT")) {
				json(ex, finishUpload(ex, "true".equals(q.get("convert"))));
			} else if (file.matches() && method.equals("GET") && (file.group(2) != null
					? TEXT.equals(q.get("mimeType")) : "media".equals(q.get("alt")))) {
				download(ex, find(file.group(1)));
			} else {
				throw new Reply(404, "Not found: " + method + " " + path);
			}
		}

		/** Metadata of a new file: title, mimeType and parents (My Drive without parents). */
		private static Item fromJson(String body) throws Reply {
			JsonObject o = new JsonParser().parse(body).getAsJsonObject();
			Item item = newItem(o.get("title").getAsString(), o.get("mimeType").getAsString());
			if (o.has("parents")) {
				for (JsonElement p : o.getAsJsonArray("parents")) {
					item.parents.add(p.getAsJsonObject().get("id").getAsString());
				}
			}
			if (item.parents.isEmpty()) {
				item.parents.add("root");
			}
			for (String parent : item.parents) {
				checkParent(parent);
			}
			return item;
		}

		private static void list(HttpExchange ex, Map<String, String> q) throws Reply, IOException {
			Query query = new Query(q.get("q"));
			List<Item> found = new ArrayList<>();
			synchronized (items) {
				for (Item item : items.values()) {
					if (query.matches(item)) {
						found.add(item);
					}
				}
			}
			// The page token is a plain offset into the matches, for example 100 for the second
			// page, unlike Drive's opaque tokens.
			int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
			int to = Math.min(found.size(), from + PAGE_SIZE);
			JsonObject list = new JsonObject();
			JsonArray array = new JsonArray();
			for (Item item : found.subList(from, to)) {
				array.add(toJson(item));
			}
			list.add("items", array);
			if (to < found.size()) {
				list.addProperty("nextPageToken", String.valueOf(to));
			}
			send(ex, 200, "application/json", list.toString());
		}

		/**
		 * Only id, title, mimeType, modifiedDate and one link are sent, whereas a Drive v2 file
		 * resource also carries fields such as parents and labels, which a client gets nothing for
		 * here.
		 */
		private static JsonObject toJson(Item item) {
			JsonObject o = new JsonObject();
			o.addProperty("id", item.id);
			o.addProperty("title", item.title);
			o.addProperty("mimeType", item.mimeType);
			o.addProperty("modifiedDate", rfc3339(item.modified));
			if (DOCUMENT.equals(item.mimeType)) {
				JsonObject links = new JsonObject();
				links.addProperty(TEXT, DRIVE + "/drive/v2/files/" + item.id + "/export?mimeType=text%2Fplain");
				o.add("exportLinks", links);
			} else if (!FOLDER.equals(item.mimeType)) {
				o.addProperty("downloadUrl", DRIVE + "/drive/v2/files/" + item.id + "?alt=media");
			}
			return o;
		}

		private static void json(HttpExchange ex, Item item) throws IOException {
			send(ex, 200, "application/json", toJson(item).toString());
		}
	}

	/**
	 * Drive's search query as the picker sends it: terms "'id' in parents", "trashed = false" and
	 * "mimeType = 'value'", joined by and, or and brackets. A parent that doesn't exist gives 404.
	 */
	static final class Query {
		private final List<String> tokens = new ArrayList<>();
		private int pos;

		Query(String q) throws Reply {
			// Only the terms named above are understood; Drive's other search terms, such as title
			// contains, are not, unlike Drive.
			Matcher m = Pattern.compile("'[^']*'|=|\\(|\\)|[A-Za-z]+").matcher(q);
			while (m.find()) {
				tokens.add(m.group());
			}
			for (int i = 1; i < tokens.size(); i++) {
				if (tokens.get(i).equals("in")) {
					checkParent(unquote(tokens.get(i - 1)));
				}
			}
		}

		private static String unquote(String token) {
			return token.replaceAll("^'|'$", "");
		}

		boolean matches(Item item) {
			pos = 0;
			return or(item);
		}

		private boolean or(Item item) {
			boolean result = and(item);
			while (pos < tokens.size() && tokens.get(pos).equals("or")) {
				pos++;
				result |= and(item);
			}
			return result;
		}

		private boolean and(Item item) {
			boolean result = term(item);
			while (pos < tokens.size() && tokens.get(pos).equals("and")) {
				pos++;
				result &= term(item);
			}
			return result;
		}

		private boolean term(Item item) {
			String token = tokens.get(pos++);
			if (token.equals("(")) {
				boolean result = or(item);
				pos++; // )
				return result;
			}
			if (token.startsWith("'")) {
				pos += 2; // in parents
				return item.parents.contains(unquote(token));
			}
			String value = unquote(tokens.get(pos + 1));
			pos += 2; // = value
			return value.equals(token.equals("trashed") ? String.valueOf(item.trashed) : item.mimeType);
		}
	}

	/** Documents List v3 at docs.google.com, as GdocsClient calls it. */
	static final class DocsList {

		static void handle(HttpExchange ex) throws Reply, IOException {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath().replaceFirst("/$", "");
			Map<String, String> q = query(ex);
			Matcher entry = Pattern.compile(Pattern.quote(FEED_PATH) + "/(\\w+):(\\w+)(/contents)?").matcher(path);
			if (path.equals("/feeds/metadata/default") && method.equals("GET")) {
				// A fixed entry with the single feature upload_any, unlike the Documents List
				// metadata feed, which also reports the account's quota.
				send(ex, 200, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?>"
						+ "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:docs=\""
						+ "http://schemas.google.com/docs/2007\"><docs:feature>"
						+ "<docs:featureName>upload_any</docs:featureName>"
						+ "</docs:feature></entry>");
			} else if (path.matches(Pattern.quote(FEED_PATH) + "(/-/(document|folder))?") && method.equals("GET")) {
				String category = path.contains("/-/") ? path.substring(path.lastIndexOf('/') + 1) : null;
				String title = q.containsKey("title") ? q.get("title").toLowerCase() : null;
				List<Item> found = new ArrayList<>();
				for (Item item : items()) {
					if ((category == null || item.resourceId().startsWith(category + ":"))
							&& (title == null || item.title.toLowerCase().contains(title))) {
						found.add(item);
					}
				}
				feed(ex, DOCS + path, found);
			} else if (path.equals(FEED_PATH) && method.equals("POST")) {
				String atom = body(ex);
				Item folder = add(atomText(atom, "title"), FOLDER, "root", "");
				folder.hidden = atom.contains("labels#hidden");
				entry(ex, 201, folder);
			} else if (entry.matches() && entry.group(3) != null) {
				Item folder = find(entry.group(2));
				if (method.equals("GET")) {
					List<Item> children = new ArrayList<>();
					for (Item item : items()) {
						if (item.parents.contains(folder.id)) {
							children.add(item);
						}
					}
					feed(ex, DOCS + path, children);
				} else {
					String id = decode(atomText(body(ex), "id"));
					Item item = find(id.substring(id.lastIndexOf(':') + 1));
					item.parents.remove("root");
					item.parents.add(folder.id);
					item.touch();
					entry(ex, 201, item);
				}
			} else if (entry.matches()) {
				Item item = find(entry.group(2));
				checkEtag(ex, item);
				if (method.equals("PUT")) {
					String atom = body(ex);
					item.title = atomText(atom, "title");
					item.description = atomText(atom, "docs:description");
					item.touch();
					entry(ex, 200, item);
				} else {
					if ("true".equals(q.get("delete"))) {
						items.remove(item.id);
					} else {
						item.trashed = true;
						item.touch();
					}
					send(ex, 200, "text/plain", "");
				}
			} else if (path.equals(SESSIONS_PATH) && method.equals("POST")) {
				String atom = body(ex);
				Item item = newItem(atomText(atom, "title"),
						ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
				item.hidden = atom.contains("labels#hidden");
				item.parents.add("root");
				String convert = q.containsKey("convert") ? q.get("convert") : "true";
				location(ex, newUpload(item) + "&convert=" + convert);
			} else if (path.startsWith(SESSIONS_PATH + "/") && method.equals("PUT")) {
				String resourceId = path.substring(SESSIONS_PATH.length() + 1);
				Item item = find(resourceId.substring(resourceId.indexOf(':') + 1));
				checkEtag(ex, item);
				location(ex, newUpload(item) + "&convert=false");
			} else if (path.equals(SESSIONS_PATH) && method.equals("PUT")) {
				Item stored = finishUpload(ex, "true".equals(q.get("convert")));
				entry(ex, stored.version == 1 ? 201 : 200, stored);
			} else if (path.startsWith("/feeds/download/") && method.equals("GET")) {
				download(ex, find(path.substring("/feeds/download/".length())));
			} else {
				throw new Reply(404, "Not found: " + method + " " + path);
			}
		}

		private static void location(HttpExchange ex, String upload) throws IOException {
			ex.getResponseHeaders().set("Location", SESSIONS + "?upload_id=" + upload);
			send(ex, 200, "text/plain", "");
		}

		/** If-Match: "*" or the entry's current etag; 412 when it changed since. */
		private static void checkEtag(HttpExchange ex, Item item) throws Reply {
			String ifMatch = ex.getRequestHeaders().getFirst("If-Match");
			if (ifMatch != null && !ifMatch.equals("*") && !ifMatch.equals(item.etag())) {
				throw new Reply(412, "Precondition failed: the entry has changed");
			}
		}

		/** The text of the first element with this name in an Atom document, unescaped. */
		private static String atomText(String atom, String element) {
			Matcher m = Pattern.compile("<" + element + "(?:\\s[^>]*)?>(.*?)</" + element + ">",
					Pattern.DOTALL).matcher(atom);
			return !m.find() ? "" : m.group(1).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
		}

		private static String escape(String s) {
			return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;");
		}

		private static String atom(Item item) {
			String resourceId = item.resourceId();
			String kind = resourceId.substring(0, resourceId.indexOf(':'));
			StringBuilder sb = new StringBuilder("<entry gd:etag=\"" + escape(item.etag()) + "\">");
			sb.append("<id>").append(DOCS).append("/feeds/id/").append(encode(resourceId)).append("</id>");
			sb.append("<updated>").append(rfc3339(item.modified)).append("</updated>");
			sb.append("<title>").append(escape(item.title)).append("</title>");
			if (kind.equals("folder")) {
				sb.append("<content type=\"application/atom+xml;type=feed\" src=\"").append(FEED)
						.append('/').append(encode(resourceId)).append("/contents\"/>");
			} else {
				sb.append("<content type=\"").append(escape(item.mimeType)).append("\" src=\"")
						.append(DOCS).append("/feeds/download/").append(item.id).append("\"/>");
				sb.append("<link rel=\"http://schemas.google.com/g/2005#resumable-edit-media\" "
						+ "type=\"application/atom+xml\" href=\"").append(SESSIONS).append('/')
						.append(encode(resourceId)).append("\"/>");
			}
			sb.append("<gd:resourceId>").append(resourceId).append("</gd:resourceId>");
			return sb.append("</entry>").toString();
		}

		private static final String NAMESPACES = " xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:gd=\"http://schemas.google.com/g/2005\"";

		private static void entry(HttpExchange ex, int code, Item item) throws IOException {
			send(ex, code, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?>"
					+ atom(item).replaceFirst("<entry", "<entry" + NAMESPACES));
		}

		private static void feed(HttpExchange ex, String id, List<Item> entries) throws IOException {
			long updated = 0;
			StringBuilder sb = new StringBuilder();
			for (Item item : entries) {
				updated = Math.max(updated, item.modified);
				sb.append(atom(item));
			}
			send(ex, 200, "application/atom+xml", "<?xml version='1.0' encoding='UTF-8'?><feed"
					+ NAMESPACES + " gd:etag=\"W/&quot;" + entries.size() + "." + updated
					+ "&quot;\"><id>" + escape(id) + "</id><updated>" + rfc3339(updated)
					+ "</updated>" + sb + "</feed>");
		}
	}
}
