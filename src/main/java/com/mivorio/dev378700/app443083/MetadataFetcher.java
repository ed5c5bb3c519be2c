package com.mivorio.dev378700.app443083;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads what a live stream tells about itself. It is executed with the stream's http URL, asks
 * for the stream with "Icy-MetaData: 1", keeps the ICY headers (icy-name, icy-genre, icy-br, ...)
 * and the first in-band metadata block (StreamTitle='...';StreamUrl='...';), then asks the
 * station's SHOUTcast status page /7.html for its listener figures. A plain Socket is used
 * because SHOUTcast v1 answers "ICY 200 OK", which is no HTTP status line.
 *
 * The result goes to one of three listeners: a TrackInfoListener gets a TrackInfo (title = the
 * stream title, genre, the station's status lines as shoutcast, name and description as
 * description), an OnFetchMetadataListener gets every key/value pair (in-band pairs first, then the
 * icy- headers), a StreamInfoListener gets the StreamInfo. A stream that cannot be reached gives
 * null, or StreamInfo.empty() to a StreamInfoListener.
 */
public class MetadataFetcher extends TrackInfoLoader {

	public interface OnFetchMetadataListener {
		void onFetchMetadata(Map<String, String> metadata);
	}

	public interface StreamInfoListener {
		void onStreamInfo(StreamInfo streamInfo);
	}

	/** Connect and read timeout; a cancelled task stops at the latest after one timeout. */
	private static final int TIMEOUT = 10000;
	private static final int MAX_HEADER_LINES = 100;
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android)";
	private static final Pattern PAIR = Pattern.compile("(\\w+)='(.*?)';");

	private OnFetchMetadataListener metadataListener;
	private StreamInfoListener streamInfoListener;
	private Map<String, String> metadata;
	private StreamInfo streamInfo;

	public MetadataFetcher(TrackInfoListener listener) {
		super(listener);
	}

	public MetadataFetcher(OnFetchMetadataListener listener) {
		super(null);
		metadataListener = listener;
	}

	public MetadataFetcher(StreamInfoListener listener) {
		super(null);
		streamInfoListener = listener;
	}

	@Override
	protected TrackInfo load(Object source) {
		URL url;
		try {
			url = new URL(source.toString());
		} catch (IOException e) {
			return null;
		}
		Map<String, String> values = readStream(url);
		if (values == null || isCancelled())
			return null;
		String title = values.get("StreamTitle");
		StreamInfo info = readStatusPage(url);
		if (info == null)
			info = new StreamInfo(0, 1, 0, 0, 0, toInt(values.get("icy-br")), title);
		if (title == null || title.length() == 0)
			title = info.getSongTitle().length() > 0 ? info.getSongTitle() : values.get("icy-name");
		metadata = values;
		streamInfo = info;
		return new TrackInfo(title, null, null, null, values.get("icy-genre"), describe(info),
				join(values.get("icy-name"), values.get("icy-description")));
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (metadataListener != null)
			metadataListener.onFetchMetadata(info != null ? metadata : null);
		else if (streamInfoListener != null)
			streamInfoListener.onStreamInfo(info != null ? streamInfo : StreamInfo.empty());
		else
			super.onPostExecute(info);
	}

	/** The in-band pairs and the icy- headers of the stream, or null when it cannot be read. */
	private Map<String, String> readStream(URL url) {
		Socket socket = new Socket();
		try {
			InputStream in = request(socket, url, url.getFile().length() > 0 ? url.getFile() : "/", true);
			Map<String, String> headers = readHeaders(in);
			if (headers == null)
				return null;
			Map<String, String> values = new LinkedHashMap<String, String>();
			int metaInterval = toInt(headers.get("icy-metaint"));
			if (metaInterval > 0) {
				String block = readMetadataBlock(in, metaInterval);
				if (block == null)
					return null;
				Matcher matcher = PAIR.matcher(block);
				while (matcher.find())
					values.put(matcher.group(1), matcher.group(2));
			}
			for (Map.Entry<String, String> header : headers.entrySet()) {
				if (header.getKey().startsWith("icy-") && !header.getKey().equals("icy-metaint"))
					values.put(header.getKey(), header.getValue());
			}
			return values;
		} catch (IOException e) {
			return null;
		} finally {
			close(socket);
		}
	}

	/** The station's 7.html status line, or null when the station has none. */
	private StreamInfo readStatusPage(URL url) {
		Socket socket = new Socket();
		try {
			InputStream in = request(socket, url, "/7.html", false);
			if (readHeaders(in) == null)
				return null;
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0 && page.size() < 4096 && !isCancelled(); n = in.read(buffer))
				page.write(buffer, 0, n);
			return StreamInfo.parse(decode(page.toByteArray()));
		} catch (IOException e) {
			return null;
		} finally {
			close(socket);
		}
	}

	private static InputStream request(Socket socket, URL url, String path, boolean icy) throws IOException {
		int port = url.getPort() > 0 ? url.getPort() : url.getDefaultPort();
		socket.connect(new InetSocketAddress(url.getHost(), port), TIMEOUT);
		socket.setSoTimeout(TIMEOUT);
		String request = "GET " + path + " HTTP/1.0\r\n"
				+ "Host: " + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "") + "\r\n"
				+ "User-Agent: " + USER_AGENT + "\r\n"
				+ (icy ? "Icy-MetaData: 1\r\n" : "")
				+ "Connection: close\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(request.getBytes("ISO-8859-1"));
		out.flush();
		return new BufferedInputStream(socket.getInputStream());
	}

	/**
	 * Reads the status line and the headers (names in lower case). Returns null unless the status
	 * is 200, given as "ICY 200" or "HTTP/1.x 200".
	 */
	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		String status = readLine(in);
		String[] parts = status.split(" ");
		if (parts.length < 2 || !parts[1].equals("200") || !(parts[0].equals("ICY") || parts[0].startsWith("HTTP/")))
			return null;
		Map<String, String> headers = new LinkedHashMap<String, String>();
		for (int i = 0; i < MAX_HEADER_LINES; i++) {
			String line = readLine(in);
			if (line.length() == 0)
				return headers;
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
		}
		return null;
	}

	/** Skips the first metaInterval audio bytes and reads the metadata block after them. */
	private String readMetadataBlock(InputStream in, int metaInterval) throws IOException {
		long left = metaInterval;
		while (left > 0 && !isCancelled()) {
			long skipped = in.skip(left);
			if (skipped <= 0) {
				if (in.read() < 0)
					return null;
				skipped = 1;
			}
			left -= skipped;
		}
		int length = in.read();
		if (length < 0 || isCancelled())
			return null;
		byte[] block = new byte[length * 16];
		for (int read = 0; read < block.length; ) {
			int n = in.read(block, read, block.length - read);
			if (n < 0)
				return null;
			read += n;
		}
		int end = block.length;
		while (end > 0 && block[end - 1] == 0)
			end--;
		byte[] text = new byte[end];
		System.arraycopy(block, 0, text, 0, end);
		return decode(text);
	}

	/** UTF-8 when the bytes are valid UTF-8, else ISO-8859-1, which older stations send. */
	private static String decode(byte[] bytes) {
		try {
			return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, Charset.forName("ISO-8859-1"));
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("connection closed in the headers");
			if (c != '\r' && line.size() < 8192)
				line.write(c);
		}
		return decode(line.toByteArray());
	}

	/** The station's status lines, as the track info dialog shows them under its stream heading. */
	private static String describe(StreamInfo info) {
		return (info.getStatus() != 0 ? "Online" : "Offline")
				+ "\nListeners: " + info.getCurrentListeners() + " (" + info.getUniqueListeners() + " unique)"
				+ "\nPeak listeners: " + info.getPeakListeners()
				+ "\nMax listeners: " + info.getMaxListeners()
				+ "\nBitrate: " + info.getBitrate() + " kbps";
	}

	private static String join(String first, String second) {
		if (first == null || second == null)
			return first != null ? first : second;
		return first + "\n" + second;
	}

	private static int toInt(String value) {
		try {
			return value != null ? Integer.parseInt(value.trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
