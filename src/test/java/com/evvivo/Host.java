package com.evvivo;

import android.app.Activity;
import android.content.Intent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvivo.utils.WebViewUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests need of the host: a file server on 127.0.0.1, the web views' page events and waiting for background work. */
final class Host {

	private Host() {
	}

	/** Serves the files put in the map (path to content) on 127.0.0.1; anything else is 404. */
	static final class FileServer implements AutoCloseable {
		final Map<String, byte[]> files = new ConcurrentHashMap<>();
		private final HttpServer server;

		FileServer() throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				final byte[] body = files.get(exchange.getRequestURI().getPath());
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				}
				exchange.close();
			});
			server.start();
		}

		String url(final String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}

	static WebView arWebView(final Activity activity) {
		return WebViewUtils.getWebView(activity.findViewById(R.id.architectView));
	}

	/** The web view reports its last url started and finished, and keeps it in its history, as a loaded page does. */
	static void pageLoaded(final WebView webView) {
		final String url = shadowOf(webView).getLastLoadedUrl();
		final WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		shadowOf(webView).pushEntryToHistory(url);
	}

	static void pageFailed(final WebView webView) {
		final String url = shadowOf(webView).getLastLoadedUrl();
		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
	}

	/** An ARL download from the web view opens the camera with its url and launch info, any other download a viewer. */
	static void assertDownloadsOpen(final Activity activity, final WebView webView, final String launchInfo) {
		final DownloadListener downloads = shadowOf(webView).getDownloadListener();
		downloads.onDownloadStart("http://127.0.0.1/w.arl", "agent", "", activity.getString(R.string.ARLink_mimeType), 10);
		ShadowLooper.idleMainLooper();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(CamActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1/w.arl", started.getDataString());
		assertEquals(launchInfo, started.getStringExtra("launchInfo"));

		downloads.onDownloadStart("http://127.0.0.1/file.pdf", "agent", "", "application/pdf", 10);
		ShadowLooper.idleMainLooper();
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://127.0.0.1/file.pdf", started.getDataString());
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	static void waitFor(final BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
