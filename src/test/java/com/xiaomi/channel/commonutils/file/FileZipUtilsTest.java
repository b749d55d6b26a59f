/*
 * Tests FileZipUtils on real files in a JUnit temporary folder, with Robolectric running so that
 * ShadowLog records Android log output. The zip test builds a small tree, zips it and reads every
 * entry back as UTF-8 text through the helper below. The other two tests pass readAllBytes a
 * 20000-byte stream, and zip a file that does not exist to check that the failure is logged rather
 * than thrown.
 */
package com.xiaomi.channel.commonutils.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileZipUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Maps each entry name to its content decoded as UTF-8. The reading goes through
     * FileZipUtils.readAllBytes itself, so that method is exercised by the zip test as well.
     */
    private static Map<String, String> entries(File zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                entries.put(entry.getName(), new String(FileZipUtils.readAllBytes(file.getInputStream(entry)),
                        StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    public void zipsAFolderAndASingleFile() throws IOException {
        File folder = temp.newFolder("docs");
        Files.write(new File(folder, "a.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "b.txt").toPath(), "second".getBytes(StandardCharsets.UTF_8));
        File sub = new File(folder, "sub");
        sub.mkdir();
        Files.write(new File(sub, "c.txt").toPath(), "third".getBytes(StandardCharsets.UTF_8));
        File zip = new File(temp.getRoot(), "docs.zip");

        FileZipUtils.zipFile(zip, folder);
        Map<String, String> zipped = entries(zip);
        assertEquals("first", zipped.get("a.txt"));
        assertEquals("second", zipped.get("b.txt"));
        assertEquals("third", zipped.get("sub/c.txt"));
        // The three files give three entries, so a count of five means the archive holds two
        // entries besides them, which this test does not name.
        assertEquals(5, zipped.size());

        File single = new File(temp.getRoot(), "single.zip");
        FileZipUtils.zipFile(single, new File(folder, "a.txt"));
        Map.Entry<String, String> only = entries(single).entrySet().iterator().next();
        // A single file is not stored under its own name "a.txt" but under digits followed by
        // ".txt", so the test matches that pattern and reads the only entry.
        assertTrue(only.getKey().matches("\\d+\\.txt"));
        assertEquals("first", only.getValue());
    }

    @Test
    public void readAllBytesReadsAStreamWhole() {
        byte[] data = new byte[20000];
        // The fixed seed 7 gives the same random content on every run.
        new Random(7).nextBytes(data);
        assertArrayEquals(data, FileZipUtils.readAllBytes(new ByteArrayInputStream(data)));
    }

    @Test
    public void failureIsLoggedNotThrown() {
        FileZipUtils.zipFile(new File(temp.getRoot(), "out.zip"), new File(temp.getRoot(), "missing.txt"));

        // The failure shows only in the Android log, so the check looks for a message that starts
        // with "zipFiction failed".
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("zipFiction failed")));
    }
}
