/*
 * Checks HttpTask's form POST against a local com.sun HttpServer. Each test gets an EaHttpHandler
 * whose main-looper Handler records message codes, runs the task, waits for a code and pairs it
 * with TransactionManager's stored response. The server saves the request body and the
 * X-Connect-Session header into fields that the tests then assert. It picks the status from the
 * path and always sends the same JSON body.
 */
package jp.co.bririnix.bnom_alliance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import jp.co.bririnix.Host;
import jp.co.bririnix.net.HttpTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** One form POST to a server on this machine, its result through TransactionManager's HttpHandler. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
	private HttpServer server;
	private String base;
	/**
	 * The last request body and session header the server saw, written on the server's thread and
	 * read after post returns.
	 */
	private String body;
	private String session;
	private Activity activity;
	/**
	 * Message codes in arrival order; post reads the entry just past the size it saw before
	 * starting.
	 */
	private final List<Integer> results = new ArrayList<Integer>();

	@Before
	public void start() throws Exception {
		Host.newProcess();
		activity = Robolectric.buildActivity(com.galnetra.sousei.ExtendedUnityPlayerActivity.class).setup().get();
		// Port 0 lets the system choose a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			session = exchange.getRequestHeaders().getFirst("X-Connect-Session");
			String path = exchange.getRequestURI().getPath();
			// /api gives 200, /gone gives 404, and any other path, such as /busy, gives 503.
			int status = path.equals("/api") ? 200 : path.equals("/gone") ? 404 : 503;
			byte[] reply = "{\"respond_flag\":1}".getBytes("UTF-8");
			exchange.sendResponseHeaders(status, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Returns "code:response", for example "1:{"respond_flag":1}" for /api; a null sid leaves the
	 * session header unset.
	 */
	private String post(String url, boolean urlEncode, String sid) throws Exception {
		TransactionManager.EaHttpHandler handler = new TransactionManager.EaHttpHandler();
		handler.SetHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				results.add(msg.what);
			}
		});
		HttpTask task = new HttpTask(activity, url, handler, urlEncode);
		task.addPostParam("name", "a b&c");
		if (sid != null) {
			task.setSessionID(sid);
		}
		// results may already hold codes from earlier posts in the same test, so this call's code
		// is the one at index before.
		int before = results.size();
		task.execute();
		// Waits at most 500 × 10 ms, about 5 s; if no code arrives, results.get(before) throws and
		// the test fails.
		for (int i = 0; i < 500 && results.size() == before; i++) {
			Thread.sleep(10);
			Host.idle();
		}
		return results.get(before) + ":" + TransactionManager.GetInstance().GetResponse();
	}

	@Test
	public void postsTheFormAndHandsOnTheBody() throws Exception {
		assertEquals("1:{\"respond_flag\":1}", post(base + "/api", false, "s-1"));
		// URLEncoder turns "a b&c" into "a+b%26c", so the plain form body is "name=a+b%26c".
		assertEquals("name=" + URLEncoder.encode("a b&c", "UTF-8"), body);
		assertEquals("s-1", session);
	}

	@Test
	public void urlEncodesTheValuesWhenAsked() throws Exception {
		post(base + "/api", true, null);
		// With urlEncode the body decodes to that same encoded form, so the value carries one more
		// layer of encoding on the wire.
		assertEquals("name=" + URLEncoder.encode("a b&c", "UTF-8"), URLDecoder.decode(body, "UTF-8"));
		assertEquals(null, session);
	}

	@Test
	public void failuresHandOnTheirText() throws Exception {
		// Every failure gives code 0: a 404 gives its status line, a 503 gives a
		// communication-error text, and a space in the host gives an invalid-URL text.
		assertEquals("0:404 Not Found", post(base + "/gone", false, null));
		assertEquals("0:通信エラーが発生", post(base + "/busy", false, null));
		assertEquals("0:不正なURL", post("http://bad host/api", false, null));
	}
}
