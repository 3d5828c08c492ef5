/*
 * Checks NativeZipUtils.UNZIP with a callback that records the last progress report and can ask to
 * stop: entries land under the target folder, a stop request or a missing archive writes nothing,
 * and GetZipPath gives the extracted top folder or null.
 */
package com.brimevio.gjwprogrammanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.beldevex.utils.NativeZipUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class NativeZipUtilsTest extends AppHost {

	/** Records the last progress it is given; asks to break when told to. */
	private static class Progress implements IDecompressCallback {
		final boolean stop;
		/**
		 * Starts at zeros so a run that reports nothing leaves {0, 0, 0, 0}.
		 */
		long[] last = new long[4];

		Progress(boolean stop) {
			this.stop = stop;
		}

		@Override
		public void publishProgress(int progressCount, int progress, long fileSize, long fileAllSize) {
			// Only the last report is kept; earlier ones are overwritten.
			last = new long[] { progressCount, progress, fileSize, fileAllSize };
		}

		@Override
		public boolean hasBreak() {
			return stop;
		}
	}

	@Test
	public void unzipWritesEachEntryUnderTheFolderAndReportsProgress() throws Exception {
		File zip = folder.newFile("two.zip");
		Files.write(zip.toPath(), zip("GJW_AppFile/a.txt", "alpha", "GJW_AppFile/apk/b.apk", "beta"));
		File to = folder.newFolder("to");
		Progress progress = new Progress(false);
		NativeZipUtils.getInstance().UNZIP(zip.getPath(), to.getPath(), 0, 0, 0, 0, progress);

		assertEquals("alpha", read(new File(to, "GJW_AppFile/a.txt")));
		assertEquals("beta", read(new File(to, "GJW_AppFile/apk/b.apk")));
		// Two entries of 5 and 4 bytes ("alpha", "beta") make the final report 2 of 2 entries and
		// 9 of 9 bytes.
		assertArrayEquals(new long[] { 2, 2, 9, 9 }, progress.last);
		// Both entries sit under GJW_AppFile, and GetZipPath gives the target folder joined with
		// it.
		assertEquals(new File(to, "GJW_AppFile").getPath(), NativeZipUtils.getInstance().GetZipPath(zip.getPath(), to.getPath()));
	}

	@Test
	public void unzipStopsWhenAskedAndWritesNothingFromAMissingArchive() throws Exception {
		File zip = folder.newFile("one.zip");
		Files.write(zip.toPath(), zip("a.txt", "alpha"));
		File to = folder.newFolder("to");
		// hasBreak returning true means not even the first entry is written.
		NativeZipUtils.getInstance().UNZIP(zip.getPath(), to.getPath(), 0, 0, 0, 0, new Progress(true));
		assertFalse(new File(to, "a.txt").exists());

		String missing = new File(folder.getRoot(), "missing.zip").getPath();
		// A missing archive must not throw here; the target stays empty and GetZipPath gives null.
		NativeZipUtils.getInstance().UNZIP(missing, to.getPath(), 0, 0, 0, 0, new Progress(false));
		assertEquals(0, to.list().length);
		assertNull(NativeZipUtils.getInstance().GetZipPath(missing, to.getPath()));
	}
}
