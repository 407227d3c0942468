/*
 * Checks that the media record log binds to the file from its first successful init, and that a
 * later successful init does not move warn and error lines elsewhere.
 */
package com.zalsaza.mrlog;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MediaRecordLogTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void linesGoToTheFileOfTheFirstSuccessfulInit() throws Exception {
        // A plain file given as the directory is expected to make init return false.
        File notADir = tmp.newFile("plain");
        assertFalse(MediaRecordLog.init(notADir.getPath(), "log.txt", 3));

        // The logs directory is not created beforehand, yet init is expected to succeed on it.
        File dir = new File(tmp.getRoot(), "logs");
        assertTrue(MediaRecordLog.init(dir.getPath(), "log.txt", 3));
        // This second init also returns true, but the final assertion requires other.txt never to
        // appear.
        assertTrue(MediaRecordLog.init(tmp.getRoot().getPath(), "other.txt", 3));
        MRLog.warn("Recorder", "disk almost full");
        MRLog.error(this, new IllegalStateException("boom"));

        String log = new String(Files.readAllBytes(new File(dir, "log.txt").toPath()));
        assertTrue(log, log.contains("D/MediaRecordLog: init OK"));
        assertTrue(log, log.contains("W/Recorder: disk almost full"));
        // Passing this as the source is expected to tag the line with the caller's simple class
        // name, followed by the exception's string form.
        assertTrue(log, log.contains("E/MediaRecordLogTest: java.lang.IllegalStateException: boom"));
        assertFalse(new File(tmp.getRoot(), "other.txt").exists());
    }
}
