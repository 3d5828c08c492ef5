/*
 * Base for the app's Robolectric tests, giving each test a temporary folder that the download
 * server reads. serveList writes the resource list under android_update and starts the server on
 * first use; the @After method stops it, so every test starts without one. The static helpers open
 * DownFileActivity, reach its rows, wait for the app's background work by pumping the main looper,
 * and build zip bytes with their CRC for the served files.
 */
package com.brimevio.gjwprogrammanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import download.DownloadServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part in the tests: the download server's stand-in serving a temporary folder,
 * the app's activity, and waiting for the app's own threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected final Application app = RuntimeEnvironment.getApplication();

	private DownloadServer server;

	/** A path under the served android_update folder. */
	protected Path served(String name) throws IOException {
		// createDirectories does nothing if the folder exists, so this can be called repeatedly;
		// it returns the path only and creates no file.
		return Files.createDirectories(folder.getRoot().toPath().resolve("android_update")).resolve(name);
	}

	/** Serves the list of these resources, starting the stand-in on first use. */
	protected void serveList(String... resources) throws Exception {
		// Each call replaces the whole list, so a later call changes which rows the next fetch
		// sees.
		Files.write(served("resources_jyws.xml"), ("<resources>" + String.join("", resources) + "</resources>").getBytes(UTF_8));
		// Later calls in the same test reuse the running server and only rewrite the list.
		if (server == null)
			server = new DownloadServer(folder.getRoot().toPath()).start();
	}

	@After
	public void stopServer() throws Exception {
		if (server != null)
			server.stop();
		// Cleared so a test that calls stopServer itself does not stop the server again when
		// @After runs.
		server = null;
	}

	static String resource(int id, String name, long size, String content, int type, long crc) {
		// The name is inserted unescaped, so callers escape XML themselves; the CRC goes out as
		// lowercase hex without leading zeros, e.g. 0x1a2b becomes "1a2b".
		return "<resource><id>" + id + "</id><name>" + name + "</name><size>" + size + "</size><content>" + content
				+ "</content><type>" + type + "</type><crc>" + Long.toHexString(crc) + "</crc><appdirnm>GJW_AppFile</appdirnm>"
				+ "<datadirnm>guanjiaowang</datadirnm><apkname>jfb.apk</apkname><packagename>air.WZD.JFB</packagename></resource>";
	}

	/** Opens DownFileActivity and waits until it shows this many rows. */
	static ActivityController<DownFileActivity> showRows(int count) throws InterruptedException {
		ActivityController<DownFileActivity> controller = Robolectric.buildActivity(DownFileActivity.class).setup();
		ListView listView = controller.get().findViewById(R.id.listView1);
		// Rows appear only after the app's fetch finishes and its result reaches the main thread,
		// so the count is polled rather than read once.
		waitFor(count + " rows", () -> listView.getChildCount() == count);
		return controller;
	}

	static View row(DownFileActivity activity, int position) {
		// getChildAt counts visible children, so this equals the adapter position only while the
		// list is not scrolled.
		return ((ListView) activity.findViewById(R.id.listView1)).getChildAt(position);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Runs the main looper, its clock moving with real time, until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// A 20 second deadline; fail throws AssertionError, ending the loop.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// The sleep gives the app's own threads real time to work, then idleFor moves the
			// paused looper clock by the same 50 ms and runs what fell due; a message delayed 200
			// ms runs after about four rounds.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** A zip archive of these entries, each a name followed by its content. */
	static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory, so toByteArray runs only after
		// the try block.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			// Entries come in pairs, name at even index and content after it; an odd count throws
			// ArrayIndexOutOfBoundsException on the last name.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static long crc(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}
}
