/*
 * Stand-in for the outside servers of the radio player: the stream-list server, the ad server, the
 * Live365 feeds, the playlist hosts and the radio stream hosts. One loopback port; it serves the files
 * under stubs/ and, under /radio and /live365.com/, an ICY radio stream whose titles come from
 * stubs/radio/titles.txt. GET /requests lists the requests served so far; each one is logged too.
 * Start it from the project's root: java stubs/StubServer.java [port, default 8765]
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StubServer {

	private static final Path ROOT = Paths.get("stubs");
	private static final int META_INT = 8192;
	// A stream ends by itself after this many metadata blocks, half a second apart
	private static final int STREAM_BLOCKS = 1200;
	private static final List<String> REQUESTS = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("StubServer listening on 127.0.0.1:" + port);
		while (true) {
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}

	private static void serve(Socket client) {
		try (client) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			// Only the request line and headers are read; the method is never checked, so any
			// method gets the same answer as a GET.
			String[] request = reader.readLine().split(" ");
			boolean wantsMetadata = false;
			for (String header = reader.readLine(); header != null && !header.isEmpty(); header = reader.readLine()) {
				wantsMetadata |= header.toLowerCase().replace(" ", "").equals("icy-metadata:1");
			}
			// The query is dropped here, so every /radio?... address gets the same stream, while
			// /requests still lists the full address.
			String path = request[1].split("\\?")[0];
			System.out.println(request[0] + " " + request[1] + (wantsMetadata ? " (Icy-MetaData)" : ""));
			synchronized (REQUESTS) {
				REQUESTS.add(request[1]);
			}
			OutputStream out = client.getOutputStream();
			if (path.startsWith("/radio") || path.startsWith("/live365.com/")) {
				stream(out, wantsMetadata);
			} else if (path.equals("/requests")) {
				synchronized (REQUESTS) {
					send(out, "200 OK", "text/plain", String.join("\n", REQUESTS).getBytes(StandardCharsets.UTF_8));
				}
			} else {
				Path file = ROOT.resolve(path.substring(1));
				if (Files.isRegularFile(file)) {
					send(out, "200 OK", contentType(path), Files.readAllBytes(file));
				} else {
					send(out, "404 Not Found", "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception exception) {
			System.out.println("Request ended: " + exception);
		}
	}

	private static void send(OutputStream out, String status, String contentType, byte[] body) throws IOException {
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
	}

	/**
	 * Answers as SHOUTcast does: "ICY 200 OK", and with icy-metaint when the client asked for metadata.
	 * The audio is stubs/silence.wav over and over; every block carries the next title.
	 */
	private static void stream(OutputStream out, boolean wantsMetadata) throws Exception {
		List<String> titles = Files.readAllLines(ROOT.resolve("radio/titles.txt"), StandardCharsets.UTF_8);
		byte[] audio = Files.readAllBytes(ROOT.resolve("silence.wav"));
		out.write(("ICY 200 OK\r\nicy-name: Talvetix Radio\r\ncontent-type: audio/wav\r\n"
				+ (wantsMetadata ? "icy-metaint: " + META_INT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		byte[] chunk = new byte[META_INT];
		for (int block = 0; block < STREAM_BLOCKS; block++) {
			for (int i = 0; i < META_INT; i++) {
				chunk[i] = audio[(block * META_INT + i) % audio.length];
			}
			out.write(chunk);
			if (wantsMetadata) {
				byte[] text = ("StreamTitle='" + titles.get(block % titles.size()) + "';StreamUrl='';").getBytes(StandardCharsets.UTF_8);
				byte[] metadata = Arrays.copyOf(text, (text.length + 15) / 16 * 16);
				out.write(metadata.length / 16);
				out.write(metadata);
			}
			out.flush();
			Thread.sleep(500);
		}
	}

	private static String contentType(String path) {
		if (path.endsWith(".json")) {
			return "application/json";
		} else if (path.endsWith(".pls")) {
			return "audio/x-scpls";
		} else if (path.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		} else if (path.endsWith(".wav")) {
			return "audio/wav";
		}
		return "text/plain";
	}
}
