/*
 * Runs a row's download end to end: the tap's intent starts DownService by hand, the served zip is
 * downloaded, checked against the listed CRC, unzipped into external storage, and the installer or
 * uninstaller is opened. The shadow package manager and package broadcasts play the installer's
 * answers, and each case ends by waiting for the row's state text. Storage space comes from
 * ShadowStatFs, so the low-space case only re-registers the stats.
 */
package com.brimevio.gjwprogrammanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

public class DownThreadTest extends AppHost {

	private static final String PACKAGE = "air.WZD.JFB";

	private File root;

	@Before
	public void storage() {
		root = Environment.getExternalStorageDirectory();
		// Arguments are block count, free blocks and available blocks; the low-space case later
		// registers 100, 1, 1.
		ShadowStatFs.registerStats(root, 100000, 100000, 100000);
	}

	private TextView download(int type, byte[] servedZip, long crc) throws Exception {
		// The listed size equals the served file's length, so only the resumed-download case
		// passes a size of its own.
		return download(type, servedZip, servedZip.length, crc);
	}

	/**
	 * Serves the zip as the one row of that type and size and taps its button; the host starts
	 * DownService with the intent the tap gave. Returns the row's state line.
	 */
	private TextView download(int type, byte[] servedZip, long size, long crc) throws Exception {
		Files.write(served("one.zip"), servedZip);
		serveList(resource(1, "one", size, "one.zip", type, crc));
		DownFileActivity activity = showRows(1).get();
		row(activity, 0).findViewById(R.id.button).performClick();
		// Robolectric records a started service without running it, so the service is built from
		// the tap's intent and onStartCommand is called with flags 0 and start id 1.
		Robolectric.buildService(DownService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		return row(activity, 0).findViewById(R.id.showstate);
	}

	private Intent nextStartedActivity() throws InterruptedException {
		// peek leaves the intent in place; getNextStartedActivity then removes it, so each call
		// returns the next one.
		waitFor("an installer", () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** The installer's answer: the package is installed or not, and the broadcast that says so. */
	private void installed(boolean installed, String action) {
		if (installed) {
			PackageInfo info = new PackageInfo();
			info.packageName = PACKAGE;
			shadowOf(app.getPackageManager()).installPackage(info);
		} else {
			shadowOf(app.getPackageManager()).removePackage(PACKAGE);
		}
		// A null action changes only the package manager, which sets the precondition that the app
		// is already installed.
		if (action != null)
			app.sendBroadcast(new Intent(action, Uri.parse("package:" + PACKAGE)));
	}

	/** The installer opens the install folder's apk, the zip's files beside it, and installs it. */
	private void installFromInstallFolder() throws Exception {
		Intent installer = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(new File(root, "GJW_AppFile/apk/jfb.apk"), new File(installer.getData().getPath()));
		assertEquals("data", read(new File(root, "GJW_AppFile/data.txt")));
		installed(true, Intent.ACTION_PACKAGE_ADDED);
	}

	private static void waitForState(TextView state, String expected) throws InterruptedException {
		waitFor(expected, () -> expected.equals(state.getText().toString()));
	}

	@Test
	public void installRowDownloadsUnzipsIntoTheStorageAndOpensTheInstaller() throws Exception {
		// Entries under GJW_AppFile/ unzip to root/GJW_AppFile, where the installer check expects
		// the apk and data file.
		byte[] zip = zip("GJW_AppFile/apk/jfb.apk", "apk", "GJW_AppFile/data.txt", "data");
		TextView state = download(2, zip, crc(zip));
		installFromInstallFolder();
		waitForState(state, "成功");
	}

	@Test
	public void repairRowUninstallsThenInstallsFromTheInstallFolder() throws Exception {
		// The install folder must exist already; without it a repair fails, as the error-path test
		// shows.
		new File(root, "GJW_AppFile").mkdirs();
		installed(true, null);
		// Repair entries lack the GJW_AppFile prefix, yet the installer check still finds them
		// under root/GJW_AppFile.
		byte[] zip = zip("apk/jfb.apk", "apk", "data.txt", "data");
		TextView state = download(1, zip, crc(zip));

		Intent uninstaller = nextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstaller.getAction());
		assertEquals("package:" + PACKAGE, uninstaller.getDataString());
		installed(false, Intent.ACTION_PACKAGE_REMOVED);

		installFromInstallFolder();
		waitForState(state, "成功");
	}

	@Test
	public void errorPathsAndStoredDownloads() throws Exception {
		byte[] zip = zip("GJW_AppFile/data.txt", "data");
		File stored = new File(root, "DownFile/one.zip");

		// A CRC one too high fails the check, and the stored download is deleted.
		waitForState(download(2, zip, crc(zip) + 1), "校验失败，下载文件出错，请重新开始");
		assertFalse(stored.exists());

		// Fresh storage has no GJW_AppFile folder, so the repair stops with the folder-not-found
		// state.
		waitForState(download(1, zip, crc(zip)), "修复失败，没有找到管教王安装目录");

		// a download cut short is kept and resumed: only a Range request for the rest gives the
		// right CRC, as the served copy's head is spoiled; the zip holds no apk to install
		waitForState(download(2, Arrays.copyOf(zip, 10), zip.length, crc(zip)), "下载文件出错，请重新开始");
		// The 10 bytes received are kept in DownFile/one.zip for resuming.
		assertEquals(10, stored.length());
		byte[] spoiled = zip.clone();
		Arrays.fill(spoiled, 0, 10, (byte) 0);
		// The served copy has its first 10 bytes zeroed; only the resumed tail joined to the
		// stored head forms the valid zip, which unzips data.txt but holds no apk, hence install
		// failed.
		waitForState(download(2, spoiled, crc(zip)), "安装失败");
		assertEquals("data", read(new File(root, "GJW_AppFile/data.txt")));

		// the complete zip now stored is used without downloading the spoiled copy
		Files.delete(new File(root, "GJW_AppFile/data.txt").toPath());
		// data.txt reappearing shows the stored zip was unzipped again.
		waitForState(download(2, spoiled, crc(zip)), "安装失败");
		assertEquals("data", read(new File(root, "GJW_AppFile/data.txt")));

		Files.delete(stored.toPath());
		ShadowStatFs.registerStats(root, 100, 1, 1);
		waitForState(download(2, zip, crc(zip)), "安装失败，下载过程没有足够的存储空间");
	}
}
