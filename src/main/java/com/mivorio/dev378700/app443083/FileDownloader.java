package com.mivorio.dev378700.app443083;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one intent after the other. The body is written to TO_PATH.part
 * and renamed once complete, so a file at TO_PATH is always whole; with OVERWRITE false an existing
 * TO_PATH counts as downloaded. A response whose type is among UNACCEPTABLE_MIME_TYPES (say a login
 * page of a hotspot) is refused. It broadcasts DOWNLOADING, then DOWNLOADED (with AUTOPLAY handed
 * back), CANCELLED or ERROR (with ERROR_MESSAGE). The CANCEL action with FROM_URI stops the
 * download of that URI, whether it is running or still waiting.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.mivorio.dev378700.app443083.FileDownloader.action.CANCEL";
	static final String EXTRA_FROM_URI = "com.mivorio.dev378700.app443083.extra.FROM_URI";
	static final String EXTRA_TO_PATH = "com.mivorio.dev378700.app443083.extra.TO_PATH";
	static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev378700.app443083.extra.ACCEPT_HEADER";
	static final String EXTRA_AUTOPLAY = "com.mivorio.dev378700.app443083.extra.AUTOPLAY";
	static final String EXTRA_OVERWRITE = "com.mivorio.dev378700.app443083.extra.OVERWRITE";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev378700.app443083.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev378700.app443083.extra.ERROR_MESSAGE";
	private static final String BROADCAST = "com.mivorio.dev378700.app443083.FileDownloader.broadcast.";
	private static final int TIMEOUT = 15000;

	/** URIs waiting or downloading, and those of them a CANCEL asked to stop. */
	private final Set<String> pending = new HashSet<String>();
	private final Set<String> cancelled = new HashSet<String>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/** A CANCEL takes effect at once, not after the downloads queued before it. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String uri = intent.getStringExtra(EXTRA_FROM_URI);
			synchronized (pending) {
				if (!ACTION_CANCEL.equals(intent.getAction()))
					pending.add(uri);
				else if (pending.contains(uri))
					cancelled.add(uri);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		String uri = intent.getStringExtra(EXTRA_FROM_URI);
		String path = intent.getStringExtra(EXTRA_TO_PATH);
		try {
			download(intent, uri, path);
		} finally {
			synchronized (pending) {
				pending.remove(uri);
				cancelled.remove(uri);
			}
		}
	}

	private void download(Intent intent, String uri, String path) {
		if (uri == null || path == null) {
			broadcast("ERROR", uri, path, intent, "No address or no path to download to");
			return;
		}
		if (isCancelled(uri)) {
			broadcast("CANCELLED", uri, path, intent, null);
			return;
		}
		File file = new File(path);
		if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
			broadcast("DOWNLOADED", uri, path, intent, null);
			return;
		}
		broadcast("DOWNLOADING", uri, path, intent, null);
		File part = new File(path + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " for " + uri);
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (type != null && refused != null
					&& refused.contains(type.replaceFirst(";.*$", "").trim().toLowerCase(Locale.US)))
				throw new IOException("Refused content type " + type + " for " + uri);
			File folder = file.getParentFile();
			if (folder != null)
				folder.mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					if (isCancelled(uri))
						break;
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			if (isCancelled(uri)) {
				part.delete();
				broadcast("CANCELLED", uri, path, intent, null);
			} else if (part.renameTo(file)) {
				broadcast("DOWNLOADED", uri, path, intent, null);
			} else {
				throw new IOException("Cannot write " + path);
			}
		} catch (IOException | RuntimeException e) {
			part.delete();
			broadcast("ERROR", uri, path, intent, e.getMessage() != null ? e.getMessage() : e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private boolean isCancelled(String uri) {
		synchronized (pending) {
			return cancelled.contains(uri);
		}
	}

	private void broadcast(String what, String uri, String path, Intent request, String errorMessage) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		if ("DOWNLOADED".equals(what))
			intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
		if (errorMessage != null)
			intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}
}
