package com.ai.ipu.dfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.util.IpuException;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;

public class FastDfsFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Jedis jedis = new Jedis("127.0.0.1", 6379);

    @After
    public void close() {
        // Deletes only the keys these tests set, leaving other data on that Redis alone.
        jedis.del("ipu:fastdfs:group1:a", "ipu:fastdfs:group1:b", "other:key");
        jedis.close();
    }

    /**
     * Reads the backup file fresh each time; Properties keeps the last value of a repeated key, so
     * appended backups read back as one merged set.
     */
    private static Properties load(File backup) throws Exception {
        Properties saved = new Properties();
        try (Reader in = new FileReader(backup)) {
            saved.load(in);
        }
        return saved;
    }

    @Test
    public void extensionAndContentTypeComeFromTheName() throws Exception {
        assertEquals(".png", FastDfsFactory.getFileExtension("a.png"));
        assertEquals("image/png", FastDfsFactory.takeContentType("a.png"));
    }

    @Test
    public void backupAddsOrOverwritesAndKeepsTheOldBackup() throws Exception {
        File backup = new File(tmp.getRoot(), "fastdfs.bak");
        jedis.set("ipu:fastdfs:group1:a", "M00/00/00/a.txt");
        jedis.set("other:key", "other");
        FastDfsFactory.backupFastdfsCache(" ", backup.getPath(), true);
        assertEquals("M00/00/00/a.txt", load(backup).getProperty("ipu:fastdfs:group1:a"));
        // Keys outside ipu:fastdfs: stay out even with a blank pattern.
        assertNull(load(backup).getProperty("other:key"));

        jedis.set("ipu:fastdfs:group1:b", "M00/00/00/b.png");
        // With false, key a from the earlier backup is still read back, and a copy with a 14-digit
        // suffix appears beside the file.
        FastDfsFactory.backupFastdfsCache("ipu:fastdfs:group1:b", backup.getPath(), false);
        assertTrue(load(backup).keySet().containsAll(Arrays.asList("ipu:fastdfs:group1:a", "ipu:fastdfs:group1:b")));
        assertTrue(Arrays.stream(tmp.getRoot().list()).anyMatch(name -> name.matches("fastdfs\\.bak\\.\\d{14}")));
        // With true the file is replaced, so only key b remains.
        FastDfsFactory.backupFastdfsCache("ipu:fastdfs:group1:b", backup.getPath(), true);
        assertEquals(Collections.singleton("ipu:fastdfs:group1:b"), load(backup).keySet());
    }

    @Test
    public void resetThenRestore() throws Exception {
        String backup = new File(tmp.getRoot(), "fastdfs.bak").getPath();
        jedis.set("ipu:fastdfs:group1:a", "M00/00/00/a.txt");
        FastDfsFactory.resetFastdfsCache(null, backup, true);
        assertNull(jedis.get("ipu:fastdfs:group1:a"));
        FastDfsFactory.restoreFastdfsCache(backup);
        assertEquals("M00/00/00/a.txt", jedis.get("ipu:fastdfs:group1:a"));
        // A null backup file with false deletes the key without writing any backup.
        FastDfsFactory.resetFastdfsCache("ipu:fastdfs:group1:a", null, false);
        assertNull(jedis.get("ipu:fastdfs:group1:a"));
    }

    @Test
    public void bareStarIsRefused() {
        String backup = new File(tmp.getRoot(), "fastdfs.bak").getPath();
        jedis.set("other:key", "other");
        // A star alone, also after trimming, is refused before anything is read or deleted, so
        // other:key survives.
        assertThrows(IpuException.class, () -> FastDfsFactory.backupFastdfsCache("*", backup, false));
        assertThrows(IpuException.class, () -> FastDfsFactory.resetFastdfsCache(" * ", backup, false));
        assertEquals("other", jedis.get("other:key"));
    }
}
