/*
 * Tests the just-in-time logger made by JitLogSettings.createJitLogger. Records are queued in
 * memory, bounded by element and byte limits, and written to dump0.log in the temporary directory
 * only when a severe DUMP_ALERT_MESSAGE is logged. isAlertable matches an exception against the
 * configured error codes, SQLState prefixes and message texts. The dump shows each stream record
 * as a header, hex lines with their printable text, annotations and a byte total.
 */
package adobe.sqlserver.util;

import adobe.sqlserver.jdbcsnoop.HexCharFormat.OffsetAnnotation;
import adobe.sqlserver.util.logging.JitLogSettings;
import adobe.sqlserver.util.logging.JitLogger;
import adobe.sqlserver.util.logging.JitRecord.StreamRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import static org.junit.jupiter.api.Assertions.*;

class JitLoggingTest {
    @TempDir
    Path dir;

    /**
     * Each key given is prefixed with DDTDBG. and set beside the two settings that enable the
     * logger and send its dump to dir/dump.
     */
    JitLogger logger(String... keyValues) {
        Properties props = new Properties();
        props.setProperty("DDTDBG.JITENABLE", "true");
        props.setProperty("DDTDBG.JITTRACEFILE", dir.resolve("dump").toString());
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty("DDTDBG." + keyValues[i], keyValues[i + 1]);
        }
        return JitLogSettings.createJitLogger(props);
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    void alertDumpsTheQueuedRecords() throws Exception {
        // Four records go into a queue of three, so the first is pushed out; dump lines are 4
        // bytes wide.
        JitLogger jit = logger("JITMAXELEMENTS", "3", "JITBYTESPERLINE", "4", "JITALERTERRORCODES", "(18456;4060)");
        // The first record is pushed out by the element limit.
        jit.logStreamEvent(Level.CONFIG, StreamRecord.TYPE_OUT_STREAM, ascii("dropped"), 0, 7, null);
        // Offset 2 and length 8 skip the two dashes, so the dump holds SELECT 1 across two lines.
        jit.logStreamEvent(Level.CONFIG, StreamRecord.TYPE_OUT_STREAM, ascii("--SELECT 1"), 2, 8, null);
        jit.withParam("rows", 1).logConfig("reply");
        // Bytes 01, 02 and FF are not printable and show as dots in the dump.
        jit.logStreamEvent(Level.CONFIG, StreamRecord.TYPE_IN_STREAM, new byte[] {1, 2, (byte) 0xFF}, 0, 3, null);

        SQLException e = new SQLException("Login failed", "28000", 18456);
        // 18456 is one of the listed error codes, so the alert dumps the queue.
        if (jit.isAlertable(e)) {
            jit.logSevere(JitLogger.DUMP_ALERT_MESSAGE);
        }
        assertLinesMatch(List.of(
                "",
                "Send :.* : \\d+",
                "53 45 4C 45     SELE",
                "43 54 20 31     CT 1",
                "Bytes Sent : 8",
                ".* : Thread \\d+ : alertDumpsTheQueuedRecords - reply rows=1",
                "",
                "Receive :.* : \\d+",
                "01 02 FF        ...",
                "Bytes Received : 3"),
                Files.readAllLines(dir.resolve("dump0.log")));
    }

    @Test
    void dumpShowsAnnotationsMaskingAndLostBytes() throws Exception {
        // The cache keeps 10 bytes, so of the 14 sent the first four, abcd, are reported as lost;
        // both sends appear under one Send header with a total of 14.
        JitLogger jit = logger("JITMAXBYTES", "10", "JITBYTESPERLINE", "8", "JITALERTSQLSTATES", "08");
        LinkedList<OffsetAnnotation> notes = new LinkedList<>();
        // In the expected dump, TOKEN at offset 9 starts a new line before j, and PWD at offset 12
        // is listed at offset 3 of that line, with its two bytes m and n printed as 2A and *.
        notes.add(new OffsetAnnotation(9, "TOKEN", true, 0, 0));
        notes.add(new OffsetAnnotation(12, "PWD", false, 1, 2));
        jit.logStreamEvent(Level.CONFIG, StreamRecord.TYPE_OUT_STREAM, ascii("abcdef"), 0, 6, null);
        jit.logStreamEvent(Level.CONFIG, StreamRecord.TYPE_OUT_STREAM, ascii("ghijklmn"), 0, 8, notes);
        jit.logSevere(JitLogger.DUMP_ALERT_MESSAGE);

        assertLinesMatch(List.of(
                "",
                "Send :.*",
                "*** The next 4 bytes are no longer in the cache ***",
                "65 66 67 68 69              efghi",
                "TOKEN",
                "PWD (at offset 3)",
                "6A 6B 6C 2A 2A              jkl**",
                "Bytes Sent : 14"),
                Files.readAllLines(dir.resolve("dump0.log")));
    }

    @Test
    void onlyAlertsMatchTheFilter() throws Exception {
        JitLogger jit = logger("JITALERTSQLSTATES", "(08;HY000)", "JITALERTEXCEPTMSGS", "deadlock");
        // 08S01 matches the SQLState prefix 08; the second exception matches by the message text
        // deadlock.
        assertTrue(jit.isAlertable(new SQLException("Connection reset", "08S01", 0)));
        assertTrue(jit.isAlertable(new SQLException("Transaction was deadlocked", "40001", 1205)));

        SQLException other = new SQLException("Invalid object name", "42S02", 208);
        // A non-matching exception logged as severe leaves dir empty: no dump file is written.
        assertFalse(jit.isAlertable(other));
        jit.logStreamEvent(Level.CONFIG, StreamRecord.TYPE_OUT_STREAM, ascii("abc"), 0, 3, null);
        jit.logSevere("statement failed", other);
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count());
        }
    }
}
