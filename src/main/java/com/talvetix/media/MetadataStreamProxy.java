/*
 * Runs a small HTTP/1.0 proxy on the loopback interface. start opens a server socket on a free
 * port and starts a thread that accepts connections, each served on its own thread. A request's
 * path holds the full stream URL. The proxy requests that URL with Icy-MetaData: 1, checks the
 * status and takes the content type. It then copies audio to the player in metaInt-sized chunks,
 * strips each metadata block and hands the block's items to the listener. stop closes the server
 * socket, which ends the accept loop; open connections run until their streams end.
 * getListeningPort needs start to have run.
 */
package com.talvetix.media;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP proxy that MediaService's player reads a stream through. "GET /<stream URL>" is
 * fetched from the stream server asking for in-band (ICY) metadata; the audio goes back to the
 * player without the metadata blocks, and each block's StreamTitle goes to the listener.
 */
public class MetadataStreamProxy implements Runnable {

	private static final String TAG = MetadataStreamProxy.class.getSimpleName();

	// One "Key='value';" item of a metadata block
	private static final Pattern META_ITEM = Pattern.compile("(\\w+)='(.*?)';");

	private final IMetadataListener _listener;
	private ServerSocket _serverSocket;
	private Thread _thread;

	private MetadataStreamProxy(IMetadataListener listener) {
		_listener = listener;
	}

	public static MetadataStreamProxy newInstance(IMetadataListener listener) {
		return new MetadataStreamProxy(listener);
	}

	/**
	 * Listen on a free port of 127.0.0.1.
	 */
	public void start() throws IOException {
		_serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		// The accept loop runs on this thread, so start returns at once.
		_thread = new Thread(this, TAG);
		_thread.start();
	}

	public void stop() {
		try {
			// Closing the socket ends the accept loop in run()
			if (_serverSocket != null) {
				_serverSocket.close();
			}
		} catch (IOException exception) {
			Log.e(TAG, "IOException while stopping proxy.", exception);
		}
	}

	public boolean isAlive() {
		// False before start and after the accept loop has ended.
		return _thread != null && _thread.isAlive();
	}

	public int getListeningPort() {
		// _serverSocket is only set by start, so this throws NullPointerException if called
		// earlier.
		return _serverSocket.getLocalPort();
	}

	@Override
	public void run() {
		try {
			// Runs until accept throws, which is how stop ends it. One thread per client lets a
			// reconnecting player be served while an older connection is still open.
			while (true) {
				final Socket client = _serverSocket.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client);
					}
				}, TAG).start();
			}
		} catch (IOException exception) {
			Log.d(TAG, "Proxy stopped: " + exception.getMessage());
		}
	}

	private void serve(Socket client) {
		Socket upstream = null;
		OutputStream clientOut = null;
		boolean answered = false;
		try {
			InputStream clientIn = new BufferedInputStream(client.getInputStream());
			clientOut = client.getOutputStream();
			String[] request = readLine(clientIn).split(" ");
			// The player's own headers are not passed on
			while (readLine(clientIn).length() > 0) {
			}

			// Dropping the leading slash leaves the stream URL; in the example that is host
			// "host", port 8000 and file "/live".
			URL url = new URL(request[1].substring(1));
			// Without an explicit port, the scheme's default is used (80 for http).
			upstream = new Socket(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort());
			// HTTP/1.0 keeps the server from using chunked encoding, so the body is raw stream
			// bytes. Icy-MetaData: 1 asks for the metadata blocks.
			upstream.getOutputStream().write(("GET " + url.getFile() + " HTTP/1.0\r\nHost: " + url.getHost()
					+ "\r\nIcy-MetaData: 1\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new BufferedInputStream(upstream.getInputStream());

			// SHOUTcast answers "ICY 200 OK", Icecast "HTTP/1.x 200 OK"
			String statusLine = readLine(in);
			String[] status = statusLine.split(" ");
			// Any 2xx status word passes; "ICY 200 OK" splits into "ICY", "200", "OK".
			if (status.length < 2 || !status[1].startsWith("2")) {
				throw new IOException("Stream server answered " + statusLine);
			}
			int metaInt = 0;
			String contentType = "audio/mpeg";
			// Header names are compared case-insensitively, and a line without a colon is skipped.
			for (String header = readLine(in); header.length() > 0; header = readLine(in)) {
				String[] pair = header.split(":", 2);
				String name = pair[0].trim().toLowerCase(Locale.US);
				if (pair.length == 2 && name.equals("icy-metaint")) {
					// A value that is not a number throws NumberFormatException, which is caught
					// below, so the player gets a 502.
					metaInt = Integer.parseInt(pair[1].trim());
				} else if (pair.length == 2 && name.equals("content-type")) {
					contentType = pair[1].trim();
				}
			}
			// The player is answered only after the upstream status and headers have been read, so
			// any earlier failure can still be reported as a 502.
			clientOut.write(("HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes("UTF-8"));
			answered = true;

			// The buffer holds at least one audio chunk of metaInt bytes. A metadata block is at
			// most 255*16 = 4080 bytes, so it also fits, because the buffer is never under 8192.
			byte[] buffer = new byte[Math.max(metaInt, 8192)];
			if (metaInt <= 0) {
				// Without icy-metaint the stream has no metadata blocks and passes through as it is
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
					clientOut.write(buffer, 0, count);
				}
			} else {
				// After every metaInt bytes of audio come one length byte (in 16 byte units) and the block
				while (copy(in, clientOut, buffer, metaInt)) {
					// At the end, read() gives -1, and -1*16 = -16 ends the loop. A length byte of
					// 2 means a 32-byte block, and 0 means an empty block with nothing to parse.
					int length = in.read() * 16;
					if (length < 0 || readFully(in, buffer, length) < length) {
						break;
					}
					if (length > 0) {
						parseMetadata(new String(buffer, 0, length, "UTF-8"));
					}
				}
			}
		} catch (Exception exception) {
			Log.d(TAG, "Proxied stream ended: " + exception.getMessage());
			// Once the 200 header has gone out, a 502 would land inside the audio, so a player
			// that was already answered just sees the connection close.
			if (!answered && clientOut != null) {
				try {
					clientOut.write("HTTP/1.0 502 Bad Gateway\r\n\r\n".getBytes("UTF-8"));
				} catch (IOException ignored) {
					// The player has gone too
				}
			}
		} finally {
			// Both sockets are closed on every path, which ends the player's read and the upstream
			// download.
			close(upstream);
			close(client);
		}
	}

	/**
	 * A repeated key keeps its last value, and a block without StreamTitle never reaches the
	 * listener.
	 */
	private void parseMetadata(String block) {
		Map<String, String> items = new HashMap<String, String>();
		Matcher matcher = META_ITEM.matcher(block);
		while (matcher.find()) {
			items.put(matcher.group(1), matcher.group(2));
		}
		String title = items.get("StreamTitle");
		if (title != null) {
			_listener.onMetadataReceived(title, items);
		}
	}

	/**
	 * Copy count bytes, or what is left at the end of the stream; false at the end.
	 */
	private static boolean copy(InputStream in, OutputStream out, byte[] buffer, int count) throws IOException {
		// The chunk is written even when short, so the last audio bytes before the end still reach
		// the player.
		int read = readFully(in, buffer, count);
		out.write(buffer, 0, read);
		return read == count;
	}

	/**
	 * Read count bytes; fewer only at the end of the stream.
	 */
	private static int readFully(InputStream in, byte[] buffer, int count) throws IOException {
		int done = 0;
		// Stops at count bytes or at -1; Math.max keeps the final -1 from lowering done.
		for (int read = 0; done < count && read >= 0; done += Math.max(read, 0)) {
			read = in.read(buffer, done, count - done);
		}
		return done;
	}

	/**
	 * One header line without its line end; "" at the end of the headers or the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		// Each byte becomes one char, so lines are read as single-byte text. The \r of \r\n is
		// dropped, and a stream that ends mid-line returns what was read so far.
		for (int ch = in.read(); ch != -1 && ch != '\n'; ch = in.read()) {
			if (ch != '\r') {
				line.append((char) ch);
			}
		}
		return line.toString();
	}

	private static void close(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ignored) {
			// Already closed
		}
	}
}
