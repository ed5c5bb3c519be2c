package com.mivorio.dev378700.app443083;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Stand-in for the outside servers the app talks to (the podcast host, the download server and
 * the radio station): a small loopback HTTP server. It serves the files under stubs/media/ and,
 * at /live, one endless live stream with ICY metadata: the audio is stubs/media/live.mp3 played in
 * a loop, the station's name, genre and current title come from stubs/media/live.properties.
 * /7.html is the station's SHOUTcast status line (listeners now, status, peak, max, unique,
 * bitrate, title), counting the clients of /live.
 * The port is the system property media.port (default 8765), the folder media.dir.
 */
public class MediaServer implements Runnable {
	public static final int PORT = Integer.getInteger("media.port", 8765);
	private static final int META_INTERVAL = 8192;
	private static MediaServer running;

	private final ServerSocket serverSocket;
	private final File folder;
	private final java.util.concurrent.atomic.AtomicInteger listeners = new java.util.concurrent.atomic.AtomicInteger();
	private volatile int peakListeners;

	private MediaServer(int port, File folder) throws IOException {
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.folder = folder;
	}

	/** Starts the server once per process; later calls return the running one. */
	public static synchronized MediaServer start() throws IOException {
		if (running == null) {
			running = new MediaServer(PORT, new File(System.getProperty("media.dir", "stubs/media")));
			Thread thread = new Thread(running, "MediaServer");
			thread.setDaemon(true);
			thread.start();
		}
		return running;
	}

	public static String url(String path) {
		return "http://localhost:" + PORT + "/" + path;
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread worker = new Thread(() -> serve(socket), "MediaServer-client");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			String requestLine = readLine(in);
			boolean wantsMetadata = false;
			for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
				if (header.toLowerCase(Locale.US).startsWith("icy-metadata:") && header.trim().endsWith("1"))
					wantsMetadata = true;
			}
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2) {
				return;
			}
			String path = parts[1].replaceFirst("\\?.*", "").replaceFirst("^/+", "");
			if (path.equals("live")) {
				streamLive(out, wantsMetadata);
				return;
			}
			if (path.equals("7.html")) {
				java.util.Properties station = station();
				int now = listeners.get();
				String body = "<html><body>" + now + ",1," + peakListeners + "," + station.getProperty("max-listeners", "0") + ","
						+ now + "," + station.getProperty("icy-br", "0") + "," + station.getProperty("StreamTitle", "") + "</body></html>";
				byte[] bytes = body.getBytes("UTF-8");
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + bytes.length + "\r\n\r\n").getBytes("US-ASCII"));
				out.write(bytes);
				return;
			}
			File file = new File(folder, path);
			if (path.contains("..") || !file.isFile()) {
				out.write(("HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\nContent-Length: 9\r\n\r\nnot found").getBytes("US-ASCII"));
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType(path) + "\r\nContent-Length: " + body.length
					+ "\r\n\r\n").getBytes("US-ASCII"));
			if (!"HEAD".equals(parts[0]))
				out.write(body);
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private java.util.Properties station() throws IOException {
		java.util.Properties station = new java.util.Properties();
		try (InputStream in = new java.io.FileInputStream(new File(folder, "live.properties"))) {
			station.load(in);
		}
		return station;
	}

	/** Loops the live audio until the client closes, with a metadata block every META_INTERVAL bytes. */
	private void streamLive(OutputStream out, boolean withMetadata) throws IOException {
		java.util.Properties station = station();
		peakListeners = Math.max(peakListeners, listeners.incrementAndGet());
		try {
			sendLive(out, withMetadata, station);
		} finally {
			listeners.decrementAndGet();
		}
	}

	private void sendLive(OutputStream out, boolean withMetadata, java.util.Properties station) throws IOException {
		// ICY clients get the SHOUTcast status line, other clients an HTTP one, as Icecast sends
		StringBuilder head = new StringBuilder((withMetadata ? "ICY" : "HTTP/1.0") + " 200 OK\r\nContent-Type: audio/mpeg\r\n");
		for (String key : new String[] {"icy-name", "icy-genre", "icy-br", "icy-url", "icy-description"}) {
			if (station.getProperty(key) != null)
				head.append(key).append(": ").append(station.getProperty(key)).append("\r\n");
		}
		if (withMetadata)
			head.append("icy-metaint: ").append(META_INTERVAL).append("\r\n");
		out.write(head.append("\r\n").toString().getBytes("UTF-8"));
		byte[] audio = Files.readAllBytes(new File(folder, "live.mp3").toPath());
		byte[] metadata = metadataBlock("StreamTitle='" + station.getProperty("StreamTitle", "") + "';");
		int position = 0;
		while (true) {
			for (int sent = 0; sent < META_INTERVAL; sent++) {
				out.write(audio[position]);
				position = (position + 1) % audio.length;
			}
			if (withMetadata)
				out.write(metadata);
			out.flush();
		}
	}

	private static byte[] metadataBlock(String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		int blocks = (bytes.length + 15) / 16;
		byte[] block = new byte[1 + blocks * 16];
		block[0] = (byte) blocks;
		System.arraycopy(bytes, 0, block, 1, bytes.length);
		return block;
	}

	private static String contentType(String path) {
		if (path.endsWith(".xml"))
			return "application/rss+xml";
		if (path.endsWith(".wav"))
			return "audio/wav";
		return path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r')
				line.write(c);
		}
		return line.toString("UTF-8");
	}
}
