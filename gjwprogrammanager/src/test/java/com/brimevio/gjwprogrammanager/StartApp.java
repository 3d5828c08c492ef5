/*
 * Starts the app by hand: a server on the folder from -Dserved, DownFileActivity under
 * Robolectric, then prints the status line and each row's name and size. It asserts nothing, so it
 * passes whatever the fetch shows, unless the wait times out.
 */
package com.brimevio.gjwprogrammanager;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import download.DownloadServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app (README): the download server's stand-in serves the folder -Dserved names
 * (stubs/example by default), DownFileActivity opens under Robolectric, and what it shows is printed.
 */
public class StartApp extends AppHost {

	@Test
	public void start() throws Exception {
		// Its own server rather than serveList, as it serves an existing folder instead of the
		// temporary one.
		DownloadServer server = new DownloadServer(Paths.get(System.getProperty("served", "../stubs/example"))).start();
		try {
			DownFileActivity activity = Robolectric.buildActivity(DownFileActivity.class).setup().get();
			TextView status = activity.findViewById(R.id.showbrush);
			Button refresh = activity.findViewById(R.id.button1);
			ListView listView = activity.findViewById(R.id.listView1);
			// A failed fetch re-enables refresh and a good one fills rows, so either ends the
			// wait.
			waitFor("the list", () -> refresh.isEnabled() || listView.getChildCount() > 0);
			System.out.println("status line: " + status.getText());
			for (int i = 0; i < listView.getChildCount(); i++)
				System.out.println("row: " + text(row(activity, i), R.id.showcontent) + "  " + text(row(activity, i), R.id.showsize));
		} finally {
			// Stopped in finally so port 8080 is freed even when the wait fails.
			server.stop();
		}
	}
}
