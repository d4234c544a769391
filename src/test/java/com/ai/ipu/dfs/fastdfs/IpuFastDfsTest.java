package com.ai.ipu.dfs.fastdfs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import com.ai.ipu.basic.util.IpuException;

import fastdfs.FastDfsServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.ProtoCommon;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IpuFastDfsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh client for each test method, closed after each.
     */
    private final IpuFastDfs fastDfs = new IpuFastDfs();

    @BeforeClass
    public static void startFastDfs() throws Exception {
        FastDfsServer.start(new File("target/fastdfs-data"));
    }

    @After
    public void close() {
        fastDfs.close();
    }

    @Test
    public void groupsHoldTheAskedFields() throws Exception {
        List<Map<String, Object>> groups = fastDfs.takeGroupStats(Arrays.asList("groupName", "storageCount"));
        assertEquals(1, groups.size());
        // Only the two asked fields are kept, while takeGroups below still gives all ten.
        assertEquals(new HashSet<>(Arrays.asList("groupName", "storageCount")), groups.get(0).keySet());
        // The value is compared as an Integer, so the map must hold the count as an int, not a
        // long.
        assertEquals(1, groups.get(0).get("storageCount"));
        assertEquals(10, fastDfs.takeGroups().get(0).size());
        assertEquals(Arrays.asList("group1"), fastDfs.takeGroupNames());
    }

    @Test
    public void storageServersOfEachGroup() throws Exception {
        List<Map<String, Object>> storageServers = fastDfs.takeStorageServers();
        assertEquals(1, storageServers.size());
        assertEquals("group1", storageServers.get(0).get("groupName"));
        assertEquals("127.0.0.1", storageServers.get(0).get("ipAddr"));
        // Likewise 23000 must be an Integer and the status a Byte for these to compare equal.
        assertEquals(23000, storageServers.get(0).get("storagePort"));
        assertEquals(ProtoCommon.FDFS_STORAGE_STATUS_ACTIVE, storageServers.get(0).get("status"));
    }

    @Test
    public void uploadBytesThenFindDownloadAndDelete() throws Exception {
        byte[] content = "first file".getBytes(StandardCharsets.UTF_8);
        // The extension goes without a dot and the stored name ends in .txt; the metadata pair is
        // only sent, not read back here.
        Map<String, String> uploaded = fastDfs.uploadFile(content, "txt", new NameValuePair[] {new NameValuePair("author", "test")});
        String group = uploaded.get("group");
        String remote = uploaded.get("remoteFileName");
        assertEquals("group1", group);
        assertTrue(remote.endsWith(".txt"));
        // The MD5 of the UTF-8 bytes of "first file", computed by the client, not the server.
        assertEquals("79ffed91dea0b50d7b7fd966672b0d5e", uploaded.get("fastDfsMd5"));
        // Expects the tracker HTTP port in the test configuration to be 80.
        assertEquals("http://127.0.0.1:80/group1/" + remote, fastDfs.getDownloadUrl(group, remote));
        assertArrayEquals(content, fastDfs.downloadFile(group, remote));
        FileInfo fileInfo = fastDfs.getFileInfo(group, remote);
        CRC32 crc32 = new CRC32();
        crc32.update(content);
        assertEquals(content.length, fileInfo.getFileSize());
        // Both sides are cast to int, so a CRC whose top bit is set compares equal however each
        // long carries it.
        assertEquals((int) crc32.getValue(), (int) fileInfo.getCrc32());
        assertTrue(fastDfs.isExist(group, remote));

        fastDfs.deleteFile(group, remote);
        // After the delete, file info is null and isExist is false, while download and a second
        // delete throw IpuException.
        assertNull(fastDfs.getFileInfo(group, remote));
        assertFalse(fastDfs.isExist(group, remote));
        assertThrows(IpuException.class, () -> fastDfs.downloadFile(group, remote));
        assertThrows(IpuException.class, () -> fastDfs.deleteFile(group, remote));
    }

    @Test
    public void uploadLocalFileThenDownloadByName() throws Exception {
        File local = tmp.newFile("second.png");
        Files.write(local.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        Map<String, String> uploaded = fastDfs.uploadFile(local.getPath());
        String group = uploaded.get("group");
        String remote = uploaded.get("remoteFileName");
        // The local upload takes its extension from the file name, png here.
        assertTrue(remote.endsWith(".png"));

        File copy = new File(tmp.getRoot(), "copy.png");
        fastDfs.downloadFileByName(group, remote, copy.getPath());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));
        fastDfs.deleteFile(group, remote);
        // Downloading a deleted file to a local name fails with IpuException.
        assertThrows(IpuException.class, () -> fastDfs.downloadFileByName(group, remote, copy.getPath()));
    }
}
