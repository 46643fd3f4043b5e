/*
 * Builds a small zip whose middle entry climbs out of the target folder through ".." into a
 * sibling folder. It then unpacks the zip with ZipUtils.unzip and asks for that entry alone with
 * extractEntryTo, checking that nothing is written outside the target folder.
 */
package com.norlavik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

	@Test
	public void entriesOutsideTheFolderAreRefused() throws Exception {
		File dir = Files.createTempDirectory("t1-zip").toFile();
		File zip = new File(dir, "map.idm");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// Each entry's content is its own name, so the text read back for ok.txt must equal
			// "ok.txt".
			for (String name : new String[] { "ok.txt", "../out2/evil.txt", "later.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes("UTF-8"));
			}
		}
		File out = new File(dir, "out");
		// The first entry is written before the refused one is reached.
		ZipUtils.unzip(zip, out);
		assertEquals("ok.txt", new String(Files.readAllBytes(new File(out, "ok.txt").toPath()), "UTF-8"));
		// "out2" shares the prefix "out": the folder's own separator must follow it
		assertFalse(new File(dir, "out2/evil.txt").exists());
		assertFalse(new File(out, "later.txt").exists()); // extraction stops at the refused entry
		// Asked for the refused entry by name, extractEntryTo returns null and writes nothing.
		assertNull(ZipUtils.extractEntryTo(zip, "../out2/evil.txt", out));
		assertFalse(new File(dir, "out2/evil.txt").exists());
	}
}
