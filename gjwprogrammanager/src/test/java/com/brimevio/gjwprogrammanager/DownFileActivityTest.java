/*
 * Drives DownFileActivity against lists served from the test's folder: the rows and their size
 * text, fetch errors in the status line, the service a row tap starts and its parameters, rows
 * kept across recreation, and the list's item click. The constants ONE and TWO are the list
 * entries most tests serve.
 */
package com.brimevio.gjwprogrammanager;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.Menu;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

public class DownFileActivityTest extends AppHost {

	/**
	 * Row with id 1, size 1234, type 2 and CRC written as "1a2b".
	 */
	private static final String ONE = resource(1, "one", 1234, "one.zip", 2, 0x1a2b);
	/**
	 * The escaped ampersand checks that the row shows the decoded text "two & more".
	 */
	private static final String TWO = resource(2, "two &amp; more", 5678901, "two.zip", 1, 0x3c4d);

	@Test
	public void startShowsOneRowPerResourceAndTheOptionsMenu() throws Exception {
		serveList(ONE, TWO);
		DownFileActivity activity = showRows(2).get();
		assertEquals("one", text(row(activity, 0), R.id.showcontent));
		// The expected size text comes from toRightShow itself, so this pins that the row uses it,
		// not its format.
		assertEquals(FileUtils.Intance().toRightShow(1234), text(row(activity, 0), R.id.showsize));
		assertEquals("two & more", text(row(activity, 1), R.id.showcontent));
		assertEquals(FileUtils.Intance().toRightShow(5678901), text(row(activity, 1), R.id.showsize));

		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
	}

	@Test
	public void fetchErrorsShowInTheStatusLineAndRefreshFetchesAgain() throws Exception {
		// No list has been served yet, so no server listens and the fetch is refused; the refresh
		// button turning enabled again marks each fetch as finished.
		DownFileActivity activity = Robolectric.buildActivity(DownFileActivity.class).setup().get();
		TextView status = activity.findViewById(R.id.showbrush);
		Button refresh = activity.findViewById(R.id.button1);
		waitFor("the refused fetch", refresh::isEnabled);
		assertEquals("服务器异常", status.getText().toString());

		serveList(ONE);
		// The server now runs but lacks the list file, giving the IO error text.
		Files.delete(served("resources_jyws.xml"));
		refresh.performClick();
		waitFor("the missing list", refresh::isEnabled);
		assertEquals("IO异常", status.getText().toString());

		// A truncated document reaches the parser and gives the parser error text.
		Files.write(served("resources_jyws.xml"), "<resources><resource>".getBytes(UTF_8));
		refresh.performClick();
		waitFor("the malformed list", refresh::isEnabled);
		assertEquals("xml解析器异常", status.getText().toString());

		serveList(ONE, TWO);
		refresh.performClick();
		ListView listView = activity.findViewById(R.id.listView1);
		waitFor("the rows", () -> listView.getChildCount() == 2);
		assertEquals("two & more", text(row(activity, 1), R.id.showcontent));
	}

	@Test
	public void tappingARowStartsDownServiceAndDisablesTheOtherRows() throws Exception {
		serveList(ONE, TWO);
		DownFileActivity activity = showRows(2).get();
		Button first = row(activity, 0).findViewById(R.id.button);
		first.performClick();

		// getNextStartedService removes the recorded start, so the later call at the recycled row
		// sees only the next one.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownService.class.getName(), started.getComponent().getClassName());
		// The order is: URL, folder DownFile, file name, id, size, type, CRC hex, then the four
		// directory and package fields from the list.
		assertArrayEquals(new String[] { "http://apk.download.example:8080/android_update/one.zip", "DownFile",
				"one.zip", "1", "1234", "2", "1a2b", "GJW_AppFile", "guanjiaowang", "jfb.apk", "air.WZD.JFB" },
				started.getStringArrayExtra("params"));
		// While a download runs only the tapped row's button stays enabled.
		assertTrue(first.isEnabled());
		assertFalse(row(activity, 1).findViewById(R.id.button).isEnabled());

		// a progress broadcast with no state still moves the tapped row's bar
		app.sendBroadcast(new Intent("sendbroadcast", Uri.parse("package://")).putExtra("id", "1").putExtra("size", 100L));
		// The broadcast receiver runs on the paused main looper, so it must be idled before the
		// bar is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(100, ((ProgressBar) row(activity, 0).findViewById(R.id.progress)).getProgress());

		// a row view the list recycles for another item downloads that item
		ListView listView = activity.findViewById(R.id.listView1);
		// Rebinding row 0's view to position 1 checks that the click handler uses the item
		// currently bound, not the one first bound to that view.
		listView.getAdapter().getView(1, row(activity, 0), listView).findViewById(R.id.button).performClick();
		assertEquals("two.zip", shadowOf(app).getNextStartedService().getStringArrayExtra("params")[2]);
	}

	@Test
	public void rowsSurviveTheActivityBeingRecreated() throws Exception {
		serveList(ONE, TWO);
		ActivityController<DownFileActivity> shown = showRows(2);
		Bundle outState = new Bundle();
		shown.pause().stop().saveInstanceState(outState).destroy();
		// Writing the bundle to a Parcel and reading it back with the app's class loader forces
		// whatever the activity saved to survive flattening, as after process death.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(outState);
		parcel.setDataPosition(0);
		Bundle savedState = parcel.readBundle(DownFileActivity.class.getClassLoader());
		// With the server gone the new activity's fetch fails, so any rows it shows must come from
		// the saved state.
		stopServer();

		DownFileActivity activity = Robolectric.buildActivity(DownFileActivity.class).setup(savedState).get();
		Button refresh = activity.findViewById(R.id.button1);
		// Rows are checked after the failed fetch has finished, showing that the failure does not
		// clear them.
		waitFor("the refused fetch", refresh::isEnabled);
		assertEquals(2, ((ListView) activity.findViewById(R.id.listView1)).getChildCount());
		assertEquals("one", text(row(activity, 0), R.id.showcontent));
		assertEquals(FileUtils.Intance().toRightShow(5678901), text(row(activity, 1), R.id.showsize));

		row(activity, 1).findViewById(R.id.button).performClick();
		assertArrayEquals(new String[] { "http://apk.download.example:8080/android_update/two.zip", "DownFile",
				"two.zip", "2", "5678901", "1", "3c4d", "GJW_AppFile", "guanjiaowang", "jfb.apk", "air.WZD.JFB" },
				shadowOf(app).getNextStartedService().getStringArrayExtra("params"));
	}

	@Test
	public void tappingARowReachesItsListener() throws Exception {
		serveList(ONE);
		DownFileActivity activity = showRows(1).get();
		ListView listView = activity.findViewById(R.id.listView1);
		// Goes through the list's OnItemClickListener rather than a row button; its effect is seen
		// only as a log line under DownFileActivity.Tag.
		shadowOf(listView).performItemClick(0);
		assertTrue(ShadowLog.getLogsForTag(DownFileActivity.Tag).stream()
				.anyMatch(log -> log.msg.startsWith("startService id:")));
	}
}
