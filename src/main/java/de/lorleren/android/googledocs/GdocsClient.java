package de.lorleren.android.googledocs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import de.lorleren.android.googledocs.util.L;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * The Client encapsulating the Communication with Google-Servers
 */
public class GdocsClient {
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String IF_MATCH = "If-Match";
	private static final String X_HTTP_METHOD_OVERRIDE = "X-HTTP-Method-Override";
	private static final String X_UPLOAD_CONTENT_LENGTH = "X-Upload-Content-Length";
	private static final String X_UPLOAD_CONTENT_TYPE = "X-Upload-Content-Type";
	public static final String DEFAULT_FEED = "/feeds/default/private/full";
	public static final String ALL_TEXT_DOCS = "/feeds/default/private/full/-/document";
	public static final String HOST_BASE = "https://docs.google.com";
	public static final String MIME_TEXT = "text/plain";
	public static final String MIME_OCTET = "application/octet-stream";
	public static final String MIME_ATOM = "application/atom+xml";
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
	public static final String GOOGLE_SERVICE_NAME = "writely";
	
	/**
	 * The Tag used for Logging DEFAULT=GdocsClient
	 */
	public static final String LOGTAG = "GdocsClient";
	
	/**
	 * The Buffer size for saving and sending Files
	 */
	protected static int BUFFER_SIZE = 2048;
	public static final boolean DEBUG = true;
	
	/**
	 * Shared by all requests of this client. It stays null until setAuthToken or
	 * blockingAuthenticateAccount sets it.
	 */
	private String authToken = null;

	protected DefaultHttpClient mHttpClient;
	private Context mContext;
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public GdocsClient(Context context) {
		mContext = context;
		mHttpClient = new DefaultHttpClient();
		
		mHttpClient.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext context)
					throws HttpException, IOException {
				
				// A 401 on any request makes the account manager forget the current token before
				// throwing, so the next getAuthToken call fetches a fresh token instead of
				// returning the rejected one.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
					//invalidate the auth-token, so we can request a new one next time
					AccountManager.get(mContext).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, authToken);
					// This is unchecked, so it passes through the ClientProtocolException and
					// IOException handlers of the request methods and reaches their callers.
					throw new InvalidAuthTokenException();
				}
				
				
			}
		});
	}
	
	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	/**
	 * Get auth token for account.
	 * This method is synchronous, in other words, it will not return until the authenticator
	 * has returned an auth-token. This method is safe to call from a background thread.
	 * It cannot be called from an Activiy UI-thread.
	 * @param account the account to be authenticated
	 * @param intentAction defines how the method reacts if it receives an intent from the authenticator
	 * @param notifyAuthFailure unused
	 * @throws AuthenticationException if authentication fails
	 * @throws OperationCanceledException if the authentication process is canceled
	 * @throws RequestedUserAuthenticationException if the account manager responds with an intent
	 * 
	 */
    public void blockingAuthenticateAccount(Account account, int intentAction, boolean notifyAuthFailure) throws AuthenticationException, OperationCanceledException, RequestedUserAuthenticationException {

	    AccountManager am = AccountManager.get(mContext);
	    String authToken = null;
	    Bundle authBundle = null;
	    
	    try {
    	    // The third argument is true only for NEED_AUTH_NOTIFICATION. The account manager then
    	    // posts a notification when the user must act, instead of returning an intent in the
    	    // bundle.
    	    AccountManagerFuture<Bundle> result = am.getAuthToken(account, GOOGLE_SERVICE_NAME, intentAction == NEED_AUTH_NOTIFICATION, null /*callback*/, null /*handler*/);
		    authBundle = result.getResult();
	    } catch (IOException e) {
	    	throw new AuthenticationException("IOException while getting auth token.", e);
	    } catch (AuthenticatorException e) {
	    	throw new AuthenticationException("AuthenticatorException while getting auth token.", e);
	    }
	    // The login intent is started only for NEED_AUTH_INTENT. For any other action, a bundle
	    // holding only an intent falls through and ends in the null-token AuthenticationException
	    // below.
	    if(authBundle.containsKey(AccountManager.KEY_INTENT) && intentAction == NEED_AUTH_INTENT) {
    	    Intent intent = (Intent) authBundle.get(AccountManager.KEY_INTENT);
    	    // Needed because mContext may not be an Activity, and starting an activity from a
    	    // non-Activity context requires a new task.
    	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	    mContext.startActivity(intent);
	    	// The login activity is already started at this point. The caller decides whether to
	    	// retry once the user has finished.
	    	throw new RequestedUserAuthenticationException(); //caller can decide it a continue-intent needs to be sent or not
	    }
	    if (authBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
		    authToken = authBundle.getString(AccountManager.KEY_AUTHTOKEN);
	    }
	    if (authToken == null) {
	    	throw new AuthenticationException("Retrieved auth token was null.");
	    }
	    
	    // The field is set only after a non-null token was obtained, so a failed attempt leaves
	    // any earlier token in place.
	    this.authToken = authToken;
    }
	
    /**
     * Gets an authToken for the account, showing UI elements (a login dialog) if beneccessary
     * This method is asynchronous. If the caller is currently running in an Activity UI-thread
     * it cannot call blockingAuthenticateAccount, which is synchronous.
     * @param accountActivity the activity to launch the signin
     * @param callback gets called after the authToken request has succeeded or failed
     */
    public static void ensureHasTokenWithUI(Activity accountActivity, final Account account, final EnsureHasTokenWithUICallback callback) {
    	final AccountManager am = AccountManager.get(accountActivity);

    	// Passing the Activity lets the account manager show the login screen itself. With a null
    	// handler the callback runs on the main thread.
    	am.getAuthToken(account, GdocsClient.GOOGLE_SERVICE_NAME, null, accountActivity, new AccountManagerCallback<Bundle>() {
    		@Override
    		public void run(AccountManagerFuture<Bundle> f) {
    			Bundle b = null;
    			try {
    				b = f.getResult();    
    			} catch (OperationCanceledException e) {
    				callback.onAuthDenied();
    				return;
    			} catch (AuthenticatorException e) {
    				callback.onError(e);
    				return;
    			} catch (IOException e) {
    				callback.onError(e);
    				return;
    			}

    			// The bundle is non-null here because every getResult failure returned above.
    			if (b.containsKey(AccountManager.KEY_AUTHTOKEN)) {
    				String authToken = (String) b.get(AccountManager.KEY_AUTHTOKEN);
    				callback.onHasToken(account, authToken);
    			} else {
    				callback.onError(new IllegalStateException("No auth token available, but operation not canceled."));
    			} 

    		}
    	}, null);
    }
    
	/**
	 * For each call to ensureHasTokenWithUI, exactly one of these methods is called.
	 */
	public interface EnsureHasTokenWithUICallback {
    	public void onHasToken(Account account, String authToken);
    	public void onAuthDenied();
    	public void onError(Throwable t);
    }
    
    
    /**
     * Reads the response we get from the server
     * @param response the HttpResponse we received from the server
     * @return the contents of the response body as string
     * @throws IllegalStateException
     * @throws IOException
     */
	private String readAndConsumeResponse(HttpResponse response)
			throws IllegalStateException, IOException {
		String result;
		HttpEntity ent = response.getEntity();
		if (ent != null) {
			InputStream is = ent.getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(is),
					BUFFER_SIZE);
			StringBuilder sb = new StringBuilder();

			String line;
			// readLine drops line terminators, so "a\nb" comes back as "ab".
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}
			result = sb.toString();
			response.getEntity().consumeContent();
		} else {
			result = "";
		}
		return result;
	}

	private void logResultToLog(HttpResponse response)
			throws IOException {
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			InputStream is = entity.getContent();
			BufferedReader in = new BufferedReader(new InputStreamReader(is),
					BUFFER_SIZE);
			
			char[] buffer = new char[BUFFER_SIZE];
			int len=-1;

			while ((len=in.read(buffer)) != -1) {
				String sb=new String(buffer,0,len);
				// Output appears only while DEBUG is true, but the body is read and consumed
				// either way.
				if(DEBUG) {L.d(sb);}
			}
			response.getEntity().consumeContent();
		}
	}
	
	private void logResultToFile(HttpEntity entity) {
		FileOutputStream fo;
		try {
			// The millisecond timestamp gives each dump its own file name.
			fo = new FileOutputStream("/sdcard/log"+System.currentTimeMillis()+".xml");
			entity.writeTo(fo);
			entity.consumeContent();
			fo.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void logResultToFile(HttpResponse res) {
		logResultToFile(res.getEntity());
	}
	
	private void addGDataVersion(AbstractHttpMessage msg) {
		msg.addHeader("GData-Version", "3.0");
	}

	/**
	 * Every authenticated request also declares GData version 3.0, which the feed URLs and Atom
	 * bodies in this class are built for.
	 */
	private void addAuthorization(AbstractHttpMessage msg) {
		msg.addHeader("Authorization", "GoogleLogin auth=" + authToken);
		addGDataVersion(msg);
	}
	
	/**
	 * Escapes text that is put into an Atom document
	 */
	private static String xmlEscape(String s) {
		// A null passes through unchanged. Otherwise '<', '>', '&' and quotes become entities, so
		// a title cannot break the surrounding Atom markup.
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * Checks if the user is allowed to upload files
	 * @return true if the upload is allowed else false
	 */
	public boolean isUploadAnyCapable() {
		try {
			HttpGet get = new HttpGet(HOST_BASE+"/feeds/metadata/default");
			addAuthorization(get);
			HttpResponse res = mHttpClient.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The entity must be parsed before consumeContent, which discards what is left of
				// the stream.
				boolean isUploadAny =   AtomParser.parseIsUploadAnyCapable(res.getEntity());
				res.getEntity().consumeContent();
				
				return isUploadAny;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Creates a Folder
	 * @param collectionName the name of the folder
	 * @return Entry of the folder
	 */
	public Entry createCollection(String collectionName) {
				
		try {
			HttpPost post = new HttpPost(HOST_BASE+DEFAULT_FEED);
			addAuthorization(post);
			String content = 
			String.format("<?xml version='1.0' encoding='UTF-8'?>"
				+"<entry xmlns=\"http://www.w3.org/2005/Atom\">"
				+"	<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#folder\"/>"   		
				+"   <category scheme=\"http://schemas.google.com/g/2005/labels\" term=\"http://schemas.google.com/g/2005/labels#hidden\" label=\"hidden\"/>"
				+"  <title>%s</title>"
				+"</entry>", xmlEscape(collectionName));

			StringEntity entity = new StringEntity(content, HTTP.UTF_8);
			entity.setContentType(new BasicHeader(CONTENT_TYPE,
					MIME_ATOM));
			post.setEntity(entity);
			
			HttpResponse res = mHttpClient.execute(post);
			// Only 201 Created counts as success. Any other status returns null.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
				return Entry.parseEntryAndConsumeContent(res.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Search for a folder
	 * @param collectionName the name of the folder to find
	 * @return Feed od a folder
	 */
	public Feed findCollection(String collectionName) {
		try {
			String url = HOST_BASE+DEFAULT_FEED+"/-/folder";
			
			// A null or empty name adds no title filter, so every folder is listed.
			if (collectionName != null && collectionName.length()>0) {
				url += "?title=";
				// Form encoding turns spaces into '+': "My Docs" becomes "My+Docs".
				url += URLEncoder.encode(collectionName);
			}
			
			
			HttpGet get = new HttpGet(url);
			addAuthorization(get);
			HttpResponse res = mHttpClient.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return Feed.parseFeedAndConsumeContent(res.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Receives all text entries in your google account
	 * @return Feed with all google text-docs
	 */
	public Feed getAllTextEntries() {
		return getEntriesFromCollection(HOST_BASE+ALL_TEXT_DOCS);
	}

	/**
	 * Request the Entries from a collection
	 * @param collection the feed from whom we request the Entries
	 * @return Feed with all entries in this collection
	 */
	public Feed getEntriesFromCollection(Entry collection) {
		
		return getEntriesFromCollection(collection.getContentDownloadUrl());
	}
	
	public Feed getEntries() {
		return getEntriesFromCollection(HOST_BASE+DEFAULT_FEED);
	}
	
	/**
	 * Request the Entries from a collection
	 * @param collectionUrl the Url from whom we request the Entries
	 * @return Feed with all entries in this collection
	 */
	public Feed getEntriesFromCollection(String collectionUrl) {	
		try {
			HttpGet get = new HttpGet(collectionUrl);
			addAuthorization(get);
			HttpResponse res = mHttpClient.execute(get);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return Feed.parseFeedAndConsumeContent(res.getEntity());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Deletes a google-entry
	 * @param resourceId the resource id of this entry <br>
	 * This can be found in the entry.resourceId
	 * @param etag the ETag of this entry<br>
	 * The Etag can be found in the entry.getEtag() of this entry
	 * @param permanently if true, "delete=true" is added to the request
	 * 
	 * @return true if the file was deleted else false
	 */
	public boolean deleteFile(String resourceId, String etag, boolean permanently) {
		try {
		
			String url = HOST_BASE+DEFAULT_FEED+"/"+URLEncoder.encode(resourceId);
			
			if (permanently) {
				url += "?delete=true";
			}
			
			HttpDelete del = new HttpDelete(url);
			addAuthorization(del); 
			del.addHeader(X_HTTP_METHOD_OVERRIDE, "DELETE");
			// With no etag, "*" deletes whatever version exists. With an etag, the server refuses
			// if the entry changed since that etag.
			if (etag == null) {
				del.addHeader(IF_MATCH, "*");
			}else {
				del.addHeader(IF_MATCH, etag);
			}
					
			HttpResponse res = mHttpClient.execute(del);
			if (res.getEntity() != null) {
				res.getEntity().consumeContent();
			}
			// A 404 counts as success, since the entry is gone either way.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK || res.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				return true;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Adds a Entry to a collection
	 * @param collection the collection (folder) to which we will add the entry
	 * @param file the entry which will be added to the collection
	 * @return the entry which was added now it includes his new etag, if the operation was successful or null if not
	 */
	public Entry addFileToCollection(Entry collection, Entry file) {
		try {
			String colUrl = HOST_BASE+DEFAULT_FEED+"/"+URLEncoder.encode(collection.getResourceId());
			colUrl += "/contents";
			colUrl = collection.getContentDownloadUrl();
			HttpPost colPost = new HttpPost(colUrl);

			addAuthorization(colPost);

			
			String colAtom = String.format("<?xml version='1.0' encoding='UTF-8'?>"
				+"<entry xmlns=\"http://www.w3.org/2005/Atom\">"
				+"  <id>%s</id>"
				+"</entry>",file.getId() );
			
			StringEntity colEntity = new StringEntity(colAtom, HTTP.UTF_8);			
			colEntity.setContentType(new BasicHeader(CONTENT_TYPE,
					MIME_ATOM));
			
			colPost.setEntity(colEntity);
			
			
			HttpResponse colRes = mHttpClient.execute(colPost);
			return Entry.parseEntryAndConsumeContent(colRes.getEntity());

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Updates the local known Meta-Data of a entry
	 * @param file
	 * @return
	 */
	public Entry updateFileMeta(Entry file, String title, String description) {
		Entry result=null;
		try {
			String url = file.getMetaEditUrl();
			HttpPut put = new HttpPut(url);
			addAuthorization(put);
			// The override header repeats the real method, so a server honouring either one sees a
			// PUT.
			put.addHeader(X_HTTP_METHOD_OVERRIDE, "PUT");
			
			String atom = String.format("<?xml version='1.0' encoding='UTF-8'?>"
				+   "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:docs=\"http://schemas.google.com/docs/2007\">"
				+   "  <category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#document\"/>"
				+   "  <title>%s</title>"
				+   "  <docs:writersCanInvite value=\"false\"/>"
				+   "  <docs:description>%s</docs:description>"
				+   "</entry>",
				    xmlEscape(title), description != null ? xmlEscape(description) : "");

			StringEntity entity = new StringEntity(atom, HTTP.UTF_8);
			entity.setContentType(new BasicHeader(CONTENT_TYPE,
					MIME_ATOM));
			put.setEntity(entity);
			
			// If the entry changed on the server since this etag, the PUT is rejected, the status
			// is not 200, and null is returned.
			put.addHeader(IF_MATCH, file.getEtag());
			
			HttpResponse res = mHttpClient.execute(put);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = Entry.parseEntryAndConsumeContent(res.getEntity());
			}
		} catch (InvalidAuthTokenException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public Entry updateFile(Entry file, String contents, boolean useEtag) {
		Entry result=null;
		try {
			String url = file.getContentEditUrl();
			HttpPut put = new HttpPut(url);
			addAuthorization(put);
			put.addHeader(X_HTTP_METHOD_OVERRIDE, "PUT");

			StringEntity contentEntity = new StringEntity(contents, HTTP.UTF_8);
			contentEntity.setContentEncoding(HTTP.UTF_8);
			contentEntity.setContentType(new BasicHeader(CONTENT_TYPE,
					MIME_OCTET));
			put.addHeader(CONTENT_TYPE,
					MIME_OCTET);
			put.addHeader(X_UPLOAD_CONTENT_TYPE,
					MIME_OCTET);
			
			// This is the byte length of the UTF-8 encoding, not the character count: "ä" gives 2.
			put.addHeader(X_UPLOAD_CONTENT_LENGTH, String.valueOf(contentEntity.getContentLength()));
			
			// An unconditional overwrite happens when no etag is known or the caller opts out.
			// Otherwise a changed entry makes the server refuse, and null is returned.
			if (file.getEtag() == null || !useEtag) {
				put.addHeader(IF_MATCH, "*");
			} else {
				put.addHeader(IF_MATCH, file.getEtag());
			}
			HttpResponse res = mHttpClient.execute(put);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The 200 reply to this PUT carries a Location header, and the bytes are sent
				// there by uploadData. The PUT itself carries only headers.
				result = uploadData(res, contentEntity);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	/**
	 * Downloads and returns a file
	 * @param file the file to download
	 * @return the entity (file) otherwise null
	 */
	public String downloadFile(Entry file) {
		return downloadFile(file.getContentDownloadUrl());
	}
	
	public String downloadFile(String url) {
		HttpResponse res = downloadFileAsHttpResponse(url);
		if (res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			
			try {
				BufferedInputStream bi = new BufferedInputStream(res.getEntity().getContent());
				
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				int c=1024;
				byte data[] =new byte[1024];
				while ((c=bi.read(data, 0, data.length))>=0) {
					result.write(data,0,c);
				}
				res.getEntity().consumeContent();
				return result.toString();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
		} else if (res != null) {
			try {
				// Reading the error body consumes it, which frees the connection.
				logResultToLog(res);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Downloads a file and saves it to a local drive
	 * @param file the file to download
	 * @param outputFile the file to which we will save the the download
	 * @return true on success, false if the operating was not success
	 */
	public boolean downloadFile(Entry file, File outputFile) {
		return downloadFile(file.getContentDownloadUrl(), outputFile);
	}
	
	public boolean downloadFile(String url, File outputFile) {
		HttpResponse res = downloadFileAsHttpResponse(url);
		if (res != null && res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			try {
				// The file is created or truncated before any bytes arrive. An IOException while
				// writing leaves a partial file behind.
				FileOutputStream fo = new FileOutputStream(outputFile);
				try {
					res.getEntity().writeTo(fo);
				} finally {
					fo.close();
				}
				res.getEntity().consumeContent();
				return true;
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}catch (IOException e) {
				e.printStackTrace();
			}
		} else if (res != null) {
			try {
				// Reading the error body consumes it, which frees the connection.
				logResultToLog(res);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Downloads and returns a file
	 * @param file the file to download
	 * @return the HttpResponse from the server otherwise null
	 */
	public HttpResponse downloadFileAsHttpResponse(Entry file) {
		return downloadFileAsHttpResponse(file.getContentDownloadUrl());
	}
	
	/**
	 * The caller owns the returned response and must consume its entity before this client runs
	 * another request, or the connection stays held.
	 */
	public HttpResponse downloadFileAsHttpResponse(String url) {
		try {
			HttpGet get = new HttpGet(url);
			addAuthorization(get);
			return mHttpClient.execute(get);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * uploads the data of a created file
	 * @param response the Http-Response which was sent by google
	 * @param contents the contents of the file which should be uploaded
	 * @return the Entry of the uploaded file
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	protected Entry uploadData(HttpResponse response, AbstractHttpEntity contents) throws ClientProtocolException, IOException {
		// Without a 200 reply and a Location header, nothing is sent and null is returned.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			Header head = response.getFirstHeader("Location");
			if (head != null) {
				HttpPut put = new HttpPut(head.getValue());
				addAuthorization(put);
				put.addHeader(X_HTTP_METHOD_OVERRIDE, "PUT");
				
				put.setEntity(contents);
				// The whole body goes in one range. For 5 bytes the header is "bytes 0-4/5"; an
				// empty body has no range, "bytes */0".
				put.addHeader("Content-Range", contents.getContentLength() == 0 ? "bytes */0" :
						String.format("bytes 0-%d/%d", contents
								.getContentLength() - 1, contents
								.getContentLength()));
				
				
				HttpResponse resp = mHttpClient.execute(put);
				int code = resp.getStatusLine().getStatusCode();
				if (code == HttpStatus.SC_CREATED || code == HttpStatus.SC_OK) {
					return Entry.parseEntryAndConsumeContent(resp.getEntity());
				} else {
					L.e("Unexpected Responsecode: "+resp.getStatusLine().getStatusCode()+" "+resp.getStatusLine().getReasonPhrase(), null);
					// Reading the error body also consumes it, which frees the connection for the
					// next request.
					logResultToLog(resp);			
				}
			}
		} 
		return null;		
	}
	
	/**
	 * Creates a file
	 * @param collectionEntry the collection the file is added to, or null
	 * @param title the title of the file
	 * @param contents the contents of the file
	 * @param description the description of the file
	 * @param contentType the mime type of the contents
	 * @param isHidden if the file should get the hidden label
	 * @param convert if the file should be converted by google 
	 * @return Entry of the created file
	 */
	public Entry createFile(Entry collectionEntry, String title, String contents,
			String description, String contentType, boolean isHidden, boolean convert) {
		Entry result=null;
		try {
			String url = HOST_BASE+"/feeds/upload/create-session/default/private/full/";
			// Without this parameter the server converts the upload to its own document format.
			if (!convert) {
			    url += "?convert=false";
			}
			HttpPost post = new HttpPost(url);
			addAuthorization(post);

			// The content entity is built first only so its byte length can go into
			// X-Upload-Content-Length. The POST body itself is the Atom metadata.
			StringEntity contentEntity = new StringEntity(contents, HTTP.UTF_8);
			contentEntity.setContentEncoding(HTTP.UTF_8);
			contentEntity.setContentType(new BasicHeader(CONTENT_TYPE,
					contentType));
				
			String atom = null;
			if (isHidden) {
			atom = String.format("<?xml version='1.0' encoding='UTF-8'?>"
					   +   "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:docs=\"http://schemas.google.com/docs/2007\">"
					   +   "  <category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#document\"/>"
					   +   "  <title>%s</title>"
					   +   "  <docs:writersCanInvite value=\"false\"/>"
					   +   "  <docs:description>%s</docs:description>"
					   +"  <category scheme=\"http://schemas.google.com/g/2005/labels\" term=\"http://schemas.google.com/g/2005/labels#hidden\" label=\"hidden\"/>"
						+"</entry>",
					    xmlEscape(title), description != null ? xmlEscape(description) : "");
			} else {
				atom = String.format("<?xml version='1.0' encoding='UTF-8'?>"
					   +   "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:docs=\"http://schemas.google.com/docs/2007\">"
					   +   "  <category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/docs/2007#document\"/>"
					   +   "  <title>%s</title>"
					   +   "  <docs:writersCanInvite value=\"false\"/>"
					   +   "  <docs:description>%s</docs:description>"
						+"</entry>",
					    xmlEscape(title), description != null ? xmlEscape(description) : "");
			}
			
			StringEntity entity = new StringEntity(atom, HTTP.UTF_8);
			entity.setContentType(new BasicHeader(CONTENT_TYPE, MIME_ATOM));

			post.setEntity(entity);
			post.addHeader(X_UPLOAD_CONTENT_TYPE, contentType);
			post.addHeader(X_UPLOAD_CONTENT_LENGTH, String.valueOf(contentEntity
					.getContentLength()));
			
			
			HttpResponse res = mHttpClient.execute(post);
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				result = uploadData(res, contentEntity);
				if(result!=null) {
					if(collectionEntry!=null) {
						// The entry is replaced by the collection response. A null here means the
						// add failed, although the file has already been uploaded.
						result = addFileToCollection(collectionEntry, result);
					}
				}
			} else {
				// Reading the body consumes it, so the connection is released even on failure.
				String answer = readAndConsumeResponse(res);
				Log.d("nesync", answer);
				Log.d("nesync", res.getStatusLine().toString());		
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static class InvalidAuthTokenException extends RuntimeException {
		public InvalidAuthTokenException() {}
		public InvalidAuthTokenException(String msg) {
			super(msg);
		}
	}
	
	public static class RequestedUserAuthenticationException extends Exception {
		
	}
	
	/**
	 * These are the values for the intentAction argument of blockingAuthenticateAccount.
	 */
	public static final int NEED_AUTH_NOTIFICATION = 1;
	public static final int NEED_AUTH_INTENT = 2;
}
