/*
 * Runs blocking HTTP GET and POST requests through HttpURLConnection and turns the response body
 * into a Bitmap, a String or a file on disk. Each public entry point stores the request fields,
 * then openConnection2 builds and configures the connection, openGetStream or openPostStream
 * returns the body stream, and decodeBitmap, readString or writeToFile consumes it; a finally
 * block then closes the stream and disconnects. The instance shares the current connection, the
 * cancelled flag and the lock between these steps. cancel() from another thread sets the flag,
 * disconnects, and waits briefly for the request's finally block to notify the lock. HTTPS needs
 * the Context constructor and enableHttps() before the request, so the keystore can be read from
 * assets.
 */
package com.valvatec.network;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.valvatec.util.CommonUtils;
import com.valvatec.util.Logger2;
import com.valvatec.util.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

public final class HttpUtil {
	private Handler handler;
	private Context context;
	/**
	 * Holds the connection most recently opened by openConnection2, so cancel() can disconnect it;
	 * each public request method disconnects and clears it in its finally block.
	 */
	private HttpURLConnection connection;

	private String requestMethod, url, contentType, contentLength;
	private Map<String, String> headers;

	/**
	 * cancelled is set only by cancel() and is not cleared anywhere in this class, so after a
	 * cancel every later request on the same instance stops at its first cancelled check.
	 */
	private boolean cancelled, rawMode, netFailNotified, useHttps;
	private int messageArg, timeoutMillis, retryCount;
	/**
	 * Monitor shared by cancel(), which waits on it, and by the finally blocks of the request
	 * methods, which notify it once a cancelled request has released its connection.
	 */
	protected Object lock;

	/**
	 * readBuffer is the 1024-byte chunk buffer reused by readBytes and writeToFile, so one
	 * instance must not read two responses at once.
	 */
	byte[] readBuffer, largeBuffer;
	/**
	 * Shared by every instance and reinitialised on each HTTPS connection, so the process-wide
	 * default socket factory always comes from the latest init.
	 */
	private static SSLContext sslContext;
	/**
	 * Captured when the class loads, before openConnection2 replaces the default verifier, so the
	 * replacement can still delegate to the platform's own hostname check.
	 */
	private static final HostnameVerifier platformVerifier = HttpsURLConnection
			.getDefaultHostnameVerifier();

	public HttpUtil() {
		retryCount = 0;
		messageArg = 0;
		handler = null;
		cancelled = false;
		lock = new Object();
		readBuffer = new byte[1024];
		largeBuffer = new byte[8192];
		rawMode = false;
		netFailNotified = false;
		useHttps = false;
		// 60000 ms, applied to both the connect and the read timeout.
		timeoutMillis = 60000;
	}

	/**
	 * Required for HTTPS (assets are read from the context) and for the network-connectivity
	 * checks.
	 */
	public HttpUtil(Context context) {
		this();
		this.context = context;
		this.handler = null;
	}

	/**
	 * Must be called before the request method; openConnection2 reads the flag when it builds the
	 * connection.
	 */
	public final void enableHttps() {
		useHttps = true;
	}

	private void setRequestParams(String requestMethod, String url,
			String contentType, String contentLength) {
		this.requestMethod = requestMethod;
		this.url = url;
		this.contentType = contentType;
		this.contentLength = contentLength;
		// Clearing headers means each request starts with no extra request properties beyond the
		// fixed ones added in openConnection2.
		headers = null;
	}

	private void setupRequest(String requestMethod, String url,
			String contentType, String contentLength) {
		// Unlike setRequestParams, this also resets the timeout to 60 s before storing the request
		// fields.
		timeoutMillis = 60000;
		setRequestParams(requestMethod, url, contentType, contentLength);
	}

	private void notifyNetFailure() {
		Logger2.d("HttpUtil sendNetConnnFailMsg sendNetConnFailMsgOnce:"
				+ netFailNotified);
		// The flag limits this to once per connection attempt, because openConnection2 resets
		// netFailNotified to false each time it runs.
		if (handler != null && !netFailNotified && !cancelled) {
			Logger2.d("sendNetConnnFailMsg");
			netFailNotified = true;
		}
		return;
	}

	private void notifySuccess() {
		if (handler != null && !cancelled) {
			Logger2.d("sendNetConnnSucMsg");
			// Skipped once cancelled, so a cancelled request reports no success to the handler.
			handler.sendEmptyMessage(101);
		}
	}

	private HttpURLConnection openConnection2() throws Exception {
		HttpURLConnection connection = null;
		if (useHttps) {
			Logger2.d("initHttps 127");
			// context is dereferenced here with no null check, so HTTPS requires the Context
			// constructor.
			AssetManager am = context.getAssets();
			if (sslContext == null) {
				sslContext = SSLContext.getInstance("TLS");
			}
			KeyManagerFactory managerFactory = KeyManagerFactory
					.getInstance("X509");
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance("X509");
			KeyStore keyStore = KeyStore.getInstance("BKS");

			// key and trust material come from the bundled keystore
			InputStream bksFile = am.open("msf.bks");
			// The keystore is loaded with a null password, and its key and trust managers are
			// built from the same store.
			keyStore.load(bksFile, null);
			bksFile.close();

			managerFactory.init(keyStore, null);
			trustManagerFactory.init(keyStore);

			sslContext.init(managerFactory.getKeyManagers(),
					trustManagerFactory.getTrustManagers(), null);

			// These set JVM-wide defaults, so every later HttpsURLConnection in the process uses
			// this SSL context and verifier, not just this instance's.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext
					.getSocketFactory());
			// The installed verifier only forwards to the platform default captured in
			// platformVerifier, so hostname checking is unchanged.
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					return platformVerifier.verify(hostname, session);
				}

			});
			Logger2.d("initHttps 161");
		}
		// Reset here so a failure in this attempt can be reported even if an earlier attempt
		// already reported one.
		netFailNotified = false;
		// With a non-null context and no network, null is returned without opening anything; with
		// a null context the check is skipped and the request is attempted.
		if (context != null && !CommonUtils.isNetworkConnected(context)) {
			Logger2.d("!CommonMethods.isNetworkAvailable(context)");
		} else if (TextUtils.isEmpty(requestMethod)
				|| TextUtils.isEmpty(url)) {
		} else {
			// Any other method is coerced to POST; for example "PUT" becomes "POST" and therefore
			// also gets doOutput and the POST headers below.
			if (!requestMethod.equals("POST") && !requestMethod.equals("GET")) {
				requestMethod = "POST";
			}
			try {
				connection = (HttpURLConnection) (new URL(url))
						.openConnection();
				connection.setRequestMethod(requestMethod);
				connection.setDoInput(true);
				if ("POST".equals(requestMethod)) {
					connection.setDoOutput(true);
				}
				connection.setInstanceFollowRedirects(true);
				connection.setConnectTimeout(timeoutMillis);
				Logger2.d("conn.setConnectTimeout(timeout): "
						+ timeoutMillis);
				connection.setReadTimeout(timeoutMillis);
				connection
						.setRequestProperty("User-Agent",
								"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.2; SV1; .NET CLR 1.1.4322; .NET CLR 2.0.50727; InfoPath.2; .NET4.0C; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
				// Extra headers are applied after the User-Agent, so a header with the same name
				// here replaces it.
				if (headers != null) {
					Iterator<Map.Entry<String, String>> iterator = headers
							.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<String,String> entry = iterator.next();
						connection.setRequestProperty(entry.getKey(), entry
								.getValue());
					}
				}
				if (requestMethod.equals("POST")) {
					connection.setRequestProperty("keep-alive", "true");
					connection.setRequestProperty("Content-Type", contentType);
					// Content-Length is sent only when the caller supplied a non-empty value.
					if (!TextUtils.isEmpty(contentLength)) {
						connection.setRequestProperty("Content-Length",
								contentLength);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
				return null;
			}
			// Stored only after a successful setup so cancel() can disconnect it mid-request.
			this.connection = connection;
		}
		return connection;
	}

	private InputStream openGetStream() throws Exception {
		HttpURLConnection connection = openConnection2();
		if (connection != null) {
			try {
				Logger2
						.d("[HttpUtil]contentlen:"
								+ connection.getContentLength());
				// Calling getInputStream sends the GET; an error status or network failure
				// surfaces as the IOException below.
				return connection.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
				Logger2.d("175 requestFromServerStream sendNetConnnFailMsg");
				com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
				notifyNetFailure();
			}
		}
		return null;
	}

	private InputStream openPostStream(String paramPackage) throws Exception {
		HttpURLConnection httpURLConnection = openConnection2();
		if (httpURLConnection != null) {
			try {
				BufferedOutputStream output = new BufferedOutputStream(
						httpURLConnection.getOutputStream());
				// getBytes() uses the platform default charset, the same one postForm uses to
				// compute Content-Length, so the declared length matches the bytes written.
				output.write(paramPackage.getBytes());
				output.flush();
				output.close();
				// getResponseCode() completes the request and reads the status line before the
				// body stream is requested.
				Logger2.d("requestFromServerStream getResponseCode:"
						+ httpURLConnection.getResponseCode());
				// HttpURLConnection throws IOException here for error statuses, which is handled
				// as a network failure and yields null.
				InputStream input = httpURLConnection.getInputStream();
				return input;
			} catch (IOException e) {
				e.printStackTrace();
				Logger2.d("175 requestFromServerStream sendNetConnnFailMsg");
				notifyNetFailure();
				com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
			}
		}
		return null;
	}


	private Bitmap decodeBitmap(InputStream input) {
		Bitmap bitmap = null;
		if (input == null) {
			Logger2.d("213 responseToBitmap sendNetConnnFailMsg");
		} else {
			try {
				// readBytes returns null if the request was cancelled while reading, and an empty
				// array for an empty body.
				byte[] resData = readBytes(input);
				if (resData != null) {
					// An empty body is treated as no image; BitmapFactory also returns null for
					// bytes it cannot decode.
					bitmap = (resData == null || resData.length == 0 ? null
							: BitmapFactory.decodeByteArray(resData, 0, resData.length));
					if (bitmap != null) {
						Logger2.d("227responseToBitmap suc");
						notifySuccess();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
			}
		}
		return bitmap;
	}

	private String readString(InputStream input) {
		String str = null;
		if (input == null) {
			Logger2.d("243 responseToString sendNetConnnFailMsg");
			notifyNetFailure();
		} else {
			try {
				byte[] resData = null;
				// rawMode routes the body through StreamUtils.gunzip instead of the plain chunked
				// read.
				if (rawMode) {
					resData = StreamUtils.gunzip(input);
				} else {
					resData = readBytes(input);
				}
				if (resData == null) {
					Logger2.d("responseToString sendNetConnnFailMsg");
					notifyNetFailure();
				} else {
					Logger2.d("responseToString sendNetConnnSucMsg");
					notifySuccess();
					// Decoded with the platform default charset.
					str = new String(resData);
				}
			} catch (Exception e) {
				e.printStackTrace();
				notifyNetFailure();
				com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
			}
		}
		return str;
	}

	private boolean writeToFile(InputStream input, File file) {
		boolean success = false;
		try {
			if (input != null) {
				// available() is only the number of bytes readable without blocking, so the size
				// sent with message 106 may be lower than the real body length.
				int totalLen = input.available();
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(106, totalLen));
				}
				BufferedOutputStream output = new BufferedOutputStream(
						new FileOutputStream(file));
				long postLen = 0;
				// sendMessage posts only when messageArg is positive; see sendMessage.
				sendMessage(102, messageArg, null);
				while (true) {
					int leng = input.read(readBuffer);
					if (leng == -1) {
						sendMessage(105, messageArg, postLen);
						// 成功回调
						Logger2.d("responseToFile suc");
						notifySuccess();
						break;
					}
					Logger2.d("responseToFile postLen:" + postLen);
					// The cancelled flag is checked after each read, so at most one more 1024-byte
					// chunk is consumed after cancel() before this returns false.
					if (cancelled) {
						Logger2.d("HttpUtil responseToFile isCancel");
						return success;
					}
					output.write(readBuffer, 0, leng);
					output.flush();
					// postLen is the running byte total; a 2500-byte body reports 1024, 2048, then
					// 2500 with code 104, and 2500 again with code 105 at end of stream.
					postLen = postLen + leng;
					sendMessage(104, messageArg, postLen);
				}
				output.flush();
				output.close();
				success = true;
			} else {
				Logger2.d("responseToFile sendNetConnnFailMsg");
				notifyNetFailure();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			com.flurry.android.FlurryAgent.onError("1001", e1.getMessage(), e1);
		} catch (IOException e2) {
			e2.printStackTrace();
			Logger2.d(connection + ", responseToFile sendNetConnnFailMsg");
			notifyNetFailure();
			com.flurry.android.FlurryAgent.onError("1001", e2.getMessage(), e2);
		}
		return success;
	}

	public final Bitmap downloadImage(String strUrl) {
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			// setRequestParams keeps whatever timeout is current instead of resetting it to 60 s.
			setRequestParams("GET", strUrl, null, null);
			if (cancelled) {
				Logger2.d("HttpUtil downloadImage 401 isCancel");
			} else {
				inputStream = openGetStream();
				try {
					if (cancelled) {
						Logger2.d("HttpUtil downloadImage 406 isCancel");
					} else {
						bitmap = decodeBitmap(inputStream);
					}
				} catch (Exception e) {
					e.printStackTrace();
					com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (connection != null) {
					connection.disconnect();
					connection = null;
				}
				// Wakes a cancel() caller waiting on lock, so it returns before its 50 ms wait
				// runs out.
				if (cancelled) {
					synchronized (lock) {
						lock.notify();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
			}
		}
		return bitmap;
	}

	public final boolean downloadFile(String strUrl, File file) {
		boolean success = false;
		InputStream inputStream = null;
		Logger2.d("HttpUtil downloadFile strUrl:" + strUrl);
		// The failure notice is given only when a handler is present; with no handler the request
		// still goes ahead and openConnection2 returns null if the network is down.
		if (!CommonUtils.isNetworkConnected(context) && handler != null) {
			notifyNetFailure();
		} else if (TextUtils.isEmpty(strUrl) || file == null) {
			Logger2.d("[null]");
		} else {
			try {
				String strData = null;
				if (TextUtils.isEmpty(strData)) {
					// GET request with the timeout reset to 60 s.
					setupRequest("GET", strUrl, null, null);
					if (cancelled) {
						Logger2.d("HttpUtil downloadFile 454 isCancel");
					} else {
						inputStream = openGetStream();
					}
				} else {
					setupRequest("POST", strUrl,
							"application/x-www-form-urlencoded", String
									.valueOf(strData.getBytes().length));
					if (cancelled) {
						Logger2.d("HttpUtil downloadFile 462 isCancel");
					} else {
						inputStream = openPostStream(strData);
					}
				}
				if (cancelled) {
					Logger2.d("HttpUtil downloadFile 469 isCancel");
				} else {
					// writeToFile creates or truncates the target file, and returns true only
					// after the whole body is written and the stream is closed.
					success = writeToFile(inputStream, file);
				}
			} catch (Exception e) {
				e.printStackTrace();
				com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
					if (cancelled) {
						synchronized (lock) {
							lock.notify();
						}
					}
				} catch (Exception e2) {
					com.flurry.android.FlurryAgent.onError("1001", e2.getMessage(), e2);
					e2.printStackTrace();
				}
			}
		}
		return success;
	}

	public final String postForm(String strUrl, String data) {
		InputStream inputStream = null;
		String result = null;
		if (!CommonUtils.isNetworkConnected(context) && handler != null) {
			notifyNetFailure();
		} else if (TextUtils.isEmpty(strUrl)) {
		} else {
			// A null body is sent as an empty form, giving Content-Length "0".
			if (data == null) {
				data = "";
			}
			Logger2.d("HttpUtil postForm strUrl: " + strUrl);
			try {
				if (cancelled) {
					Logger2.d("HttpUtil postForm 637 isCancel");
				} else {
					// Content-Length is the byte count of data in the default charset; for
					// "a=1&b=2" it is "7".
					setRequestParams("POST", strUrl,
							"application/x-www-form-urlencoded", String
									.valueOf(data.getBytes().length));
					if (cancelled) {
						Logger2.d("HttpUtil postForm 642 isCancel");
					} else {
						inputStream = openPostStream(data);
						try {
							if (cancelled) {
								Logger2.d("HttpUtil postForm 650 isCancel");
							} else {
								result = readString(inputStream);
							}
						} catch (Exception e) {
							com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
				e.printStackTrace();
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (connection != null) {
						connection.disconnect();
						connection = null;
					}
					if (cancelled) {
						synchronized (lock) {
							lock.notify();
						}
					}
				} catch (Exception e2) {
					com.flurry.android.FlurryAgent.onError("1001", e2.getMessage(), e2);
					e2.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * A message is sent only when a handler is set and the argument is positive; otherwise this
	 * only logs.
	 */
	private void sendMessage(int what, int messageArg2, Object obj) {
		Logger2
				.d("sendMessage what:" + what + ", mHandler:" + handler
						+ ", arg1:" + messageArg2 + ", obj:" + obj);
		if (handler != null && messageArg2 > 0) {
			Message m = handler.obtainMessage(what, messageArg2, 0, obj);
			handler.sendMessage(m);
		}
	}

	private byte[] readBytes(InputStream inputStream) throws Exception {
		byte[] response = null;
		if (inputStream != null) {
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			while (true) {
				// Reads in 1024-byte chunks; a 2500-byte body takes reads of 1024, 1024 and 452
				// before -1 ends the loop.
				int leng = inputStream.read(readBuffer);
				if (leng == -1) {
					break;
				}
				// A cancel during or after the read returns null instead of partial data, which
				// callers treat as no result.
				if (cancelled) {
					Logger2.d("HttpUtil getResponse 695 isCancel");
					return response;
				}
				dataStream.write(readBuffer, 0, leng);
			}

			if (cancelled) {
				Logger2.d("HttpUtil getResponse 701 isCancel");
				return response;
			}
			response = dataStream.toByteArray();
			dataStream.close();
		}
		return response;
	}

	/**
	 * Disconnecting the live connection makes a blocking read or connect on the request thread
	 * fail, so that thread reaches its finally block.
	 */
	public final synchronized void cancel() {
		Logger2.d("HttpUtil is cancelled");
		try {
			cancelled = true;
			if (connection != null) {
				Logger2.d("HttpUtil connection.disconnect()");
				connection.disconnect();
				connection = null;
			}
			synchronized (lock) {
				// Bounded wait: it returns after 50 ms or earlier when the request's finally block
				// calls lock.notify().
				lock.wait(50);
			}
		} catch (Exception e) {
			e.printStackTrace();
			com.flurry.android.FlurryAgent.onError("1001", e.getMessage(), e);
		}
	}
}
