package com.talvetix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.StyleSpan;

import com.talvetix.PlayerHarness;
import com.talvetix.core.PlayerFragment;
import com.talvetix.corelibrary.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Now playing: ICY titles through MetadataStreamProxy and MediaService, and Live365 feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

	private final PlayerHarness _harness = new PlayerHarness();

	@After
	public void endTheService() {
		// The reader that listen() starts outlives the test, and a playing service would go on
		// posting its titles, and notifications, into the next test.
		_harness.service.onDestroy();
	}

	@Test
	public void streamTitlesShowCleanedWithTheSongBold() throws Exception {
		final PlayerFragment fragment = _harness.launch();
		_harness.click(R.id.playerPlayButton);
		_harness.waitFor("playing", () -> _harness.status().equals("Playing Talvetix Radio"));
		_harness.listen();
		_harness.waitFor("title", () -> _harness.status().equals("Talvetix Band - Northern Lights"));
		final Spanned status = (Spanned) _harness.text(R.id.playerStatus);
		final StyleSpan bold = status.getSpans(0, status.length(), StyleSpan.class)[0];
		assertEquals("Talvetix Band -".length(), status.getSpanStart(bold));
		assertEquals("Talvetix Band - Northern Lights", fragment.getLastMetaData());
	}

	@Test
	public void albumArtStreamHandsTitlesToTheHost() throws Exception {
		_harness.launch();
		_harness.click(R.id.playerChooseStreamButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		_harness.waitFor("playing", () -> _harness.status().equals("Playing Talvetix Album Art"));
		_harness.listen();
		_harness.waitFor("title", () -> _harness.text(R.id.mainNowPlaying).toString().equals("Talvetix Band - Northern Lights"));
		assertEquals("Playing Talvetix Album Art", _harness.status());
	}

	@Test
	public void serviceCleansTitles() {
		final String[][] cases = {
				{"Artist~Title~123", "Artist - Title"},
				{"Night%20Drive+Home", "Night Drive Home"},
				{"BREAK - Station ID", "Night Drive Home"},
				{"TARGETSPOT - ad", "Night Drive Home"},
				// A lone '%' is no escape, so the title shows as it came
				{"50% Rock", "50% Rock"},
		};
		for (String[] titleAndShown : cases) {
			_harness.service.onMetadataReceived(titleAndShown[0], new HashMap<String, String>());
			_harness.idle();
			assertEquals(titleAndShown[1], _harness.service.getMetadata());
		}
	}

	@Test
	public void live365FeedIsPolledAtItsRefreshUntilStop() throws Exception {
		_harness.launch();
		_harness.click(R.id.playerChooseStreamButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		_harness.waitFor("feed", () -> _harness.status().equals("Northern Lights - Talvetix Band") && !_harness.service.isBuffering());
		final String feed = "/live365/talvetix.json";
		Thread.sleep(300);
		_harness.idle();
		final int fetched = PlayerHarness.requests(feed);

		_harness.idleFor(Duration.ofSeconds(4));
		Thread.sleep(300);
		assertEquals(fetched, PlayerHarness.requests(feed));
		_harness.idleFor(Duration.ofSeconds(1));
		_harness.waitFor("refetch", () -> PlayerHarness.requests(feed) == fetched + 1);
		// One polling chain: the next fetch is another refresh away
		_harness.idleFor(Duration.ofSeconds(4));
		Thread.sleep(300);
		assertEquals(fetched + 1, PlayerHarness.requests(feed));

		_harness.click(R.id.playerPlayButton);
		assertEquals("Press play to listen", _harness.status());
		_harness.idleFor(Duration.ofSeconds(10));
		Thread.sleep(300);
		assertEquals(fetched + 1, PlayerHarness.requests(feed));
	}

	@Test
	public void missingFeedGivesNull() {
		assertNull(new com.talvetix.datatype.Live365MetaData.Live365MetaDataTask() {
			Object fetch() {
				return doInBackground(PlayerHarness.STUB + "/live365/missing.json");
			}
		}.fetch());
	}

	@Test
	public void proxySplitsMetadataOutOfTheAudio() throws Exception {
		final Map<String, String> received = new HashMap<String, String>();
		final MetadataStreamProxy proxy = MetadataStreamProxy.newInstance((title, items) -> received.putAll(items));
		proxy.start();
		try {
			// Icecast style, a block after every 4 bytes: one of 16 bytes, then an empty one
			final byte[] block = "StreamTitle='A~B';X='1';\0\0\0\0\0\0\0\0".getBytes("UTF-8");
			final String withMetaInt = "abcd" + (char) 2 + new String(block, "ISO-8859-1") + "efgh" + (char) 0 + "ij";
			assertEquals("abcdefghij", fetch(proxy, serve("HTTP/1.0 200 OK\r\nicy-metaint: 4\r\n\r\n" + withMetaInt)));
			assertEquals("A~B", received.get("StreamTitle"));
			assertEquals("1", received.get("X"));

			// SHOUTcast style without icy-metaint: the stream passes through as it is
			assertEquals("ab\u0002cd", fetch(proxy, serve("ICY 200 OK\r\n\r\nab\u0002cd")));

			// An upstream that fails, and one that refuses
			final ServerSocket refusing = new ServerSocket(0);
			refusing.close();
			final int closed = refusing.getLocalPort();
			assertEquals(502, connect(proxy, "http://127.0.0.1:" + closed + "/").getResponseCode());
			assertEquals(502, connect(proxy, "http://127.0.0.1:" + serve("HTTP/1.0 404 Not Found\r\n\r\n") + "/").getResponseCode());
		} finally {
			proxy.stop();
		}
		assertTrue(received.size() == 2);
	}

	/** A one-shot upstream that answers with the given bytes; its port. */
	private static int serve(String answer) throws Exception {
		final ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket client = server.accept(); OutputStream out = client.getOutputStream()) {
				client.getInputStream().read(new byte[1024]);
				out.write(answer.getBytes("ISO-8859-1"));
				server.close();
			} catch (Exception ignored) {
			}
		}).start();
		return server.getLocalPort();
	}

	private static String fetch(MetadataStreamProxy proxy, int port) throws Exception {
		try (InputStream in = connect(proxy, "http://127.0.0.1:" + port + "/radio").getInputStream()) {
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}

	private static HttpURLConnection connect(MetadataStreamProxy proxy, String url) throws Exception {
		return (HttpURLConnection) new URL("http://127.0.0.1:" + proxy.getListeningPort() + "/" + url).openConnection();
	}
}
