package com.ai.ipu.dfs.fastdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.util.IpuException;

import fastdfs.FastDfsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import redis.clients.jedis.Jedis;

public class IpuCacheFastDfsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new test instance for each method, so each test gets its own client, closed
     * in close.
     */
    private final IpuCacheFastDfs fastDfs = new IpuCacheFastDfs();
    private final Jedis jedis = new Jedis("127.0.0.1", 6379);

    @BeforeClass
    public static void startFastDfs() throws Exception {
        // start serves one tracker and one storage server per JVM, so both FastDFS test classes
        // share them.
        FastDfsServer.start(new File("target/fastdfs-data"));
    }

    @After
    public void close() {
        fastDfs.close();
        jedis.close();
    }

    @Test
    public void uploadByPathThenFindDownloadAndDelete() throws Exception {
        File local = tmp.newFile("a.txt");
        byte[] content = "cached file".getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), content);
        String path = local.getPath();
        Map<String, String> uploaded = fastDfs.uploadFile(path);
        String group = uploaded.get("group");
        String remote = uploaded.get("remoteFileName");
        // Key and sidecar names come from the MD5 of the path string as given, so another spelling
        // of the same file gives other names.
        String cacheKey = "ipu:fastdfs:" + group + ":" + MD5.hexDigest(path);
        File sidecar = new File(tmp.getRoot(), MD5.hexDigest(path));
        assertEquals(remote, jedis.get(cacheKey));
        assertEquals(uploaded.get("fastDfsMd5"), jedis.get(cacheKey + ":md5"));
        assertEquals(uploaded.get("fastDfsMd5"), new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8));

        // The URL carries the remote name although the path was passed.
        assertEquals("http://127.0.0.1:80/" + group + "/" + remote, fastDfs.getDownloadUrl(group, path));
        assertArrayEquals(content, fastDfs.downloadFile(group, path));
        assertEquals(content.length, fastDfs.getFileInfo(group, path).getFileSize());
        assertTrue(fastDfs.isExist(group, path));

        // skipped while the local file and its sidecar match the cache, downloaded once it is gone
        Files.write(local.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        fastDfs.downloadFileByName(group, path, path);
        assertEquals("changed", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        // Downloading to another path is not skipped and brings back the server's content.
        File copy = new File(tmp.getRoot(), "copy.txt");
        fastDfs.downloadFileByName(group, path, copy.getPath());
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
        local.delete();
        fastDfs.downloadFileByName(group, path, path);
        assertArrayEquals(content, Files.readAllBytes(local.toPath()));

        fastDfs.deleteFile(group, path);
        // The plain client is asked with the remote name, to check that the server copy is gone
        // and not only the cache entry.
        assertFalse(new IpuFastDfs().isExist(group, remote));
        assertNull(jedis.get(cacheKey));
        assertNull(jedis.get(cacheKey + ":md5"));
        assertFalse(local.exists());
        assertFalse(sidecar.exists());
    }

    @Test
    public void uploadBytesKeepsTheExtensionOfTheName() throws Exception {
        // Here the second argument is a path whose name supplies the extension, where IpuFastDfs
        // takes the bare extension.
        String path = new File(tmp.getRoot(), "b.png").getPath();
        byte[] content = {(byte) 0x89, 'P', 'N', 'G'};
        Map<String, String> uploaded = fastDfs.uploadFile(content, path, new NameValuePair[0]);
        assertTrue(uploaded.get("remoteFileName").endsWith(".png"));
        assertTrue(fastDfs.getDownloadUrl(uploaded.get("group"), path).endsWith(".png"));
        assertArrayEquals(content, fastDfs.downloadFile(uploaded.get("group"), path));
        fastDfs.deleteFile(uploaded.get("group"), path);
    }

    /**
     * Without a cache entry a path cannot be turned into a remote name: URL, download and delete
     * throw IpuException, and isExist answers false.
     */
    @Test
    public void pathWithoutCacheEntryIsRefused() throws Exception {
        String path = new File(tmp.getRoot(), "never-uploaded.txt").getPath();
        assertThrows(IpuException.class, () -> fastDfs.getDownloadUrl("group1", path));
        assertThrows(IpuException.class, () -> fastDfs.downloadFile("group1", path));
        assertFalse(fastDfs.isExist("group1", path));
        assertThrows(IpuException.class, () -> fastDfs.deleteFile("group1", path));
    }
}
