/*
 * Checks FileUtils: the writable paths list begins with external storage and includes a writable
 * mount under /mnt without leaving files in it, DeleteFiles removes a nested tree, and toRightShow
 * formats sizes.
 */
package com.brimevio.gjwprogrammanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	/** Runs under the README's private /mnt. */
	@Test
	public void writePathsAreTheExternalStorageAndTheWritableMountsLeftClean() throws Exception {
		File usb = new File("/mnt/usb");
		usb.mkdirs();
		try {
			String[] paths = FileUtils.Intance().getWritePaths();
			assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), paths[0]);
			assertTrue(asList(paths).toString(), asList(paths).contains("/mnt/usb"));
			// Nothing may be left in the probed mount, which also lets the finally block's delete
			// succeed, since File.delete removes only empty directories.
			assertEquals(0, usb.list().length);
		} finally {
			usb.delete();
		}
	}

	@Test
	public void deleteFilesRemovesATree() throws Exception {
		File tree = new File(Environment.getExternalStorageDirectory(), "tree");
		new File(tree, "a/b").mkdirs();
		Files.write(new File(tree, "a/b/c.txt").toPath(), new byte[] { 1 });
		FileUtils.Intance().DeleteFiles(tree.getPath());
		assertFalse(tree.exists());
	}

	@Test
	public void sizesShowInBytesThousandsAndMillions() {
		// Thousands and millions use base 1000 with two decimals and a trailing space: 1500 gives
		// "1.50K ", 2500000 gives "2.50M ".
		assertEquals("999byte ", FileUtils.Intance().toRightShow(999));
		assertEquals("1.50K ", FileUtils.Intance().toRightShow(1500));
		assertEquals("2.50M ", FileUtils.Intance().toRightShow(2500000));
	}
}
