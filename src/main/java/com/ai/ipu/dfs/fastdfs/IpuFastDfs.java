/*
 * Uploads, downloads and deletes FastDFS files and queries the cluster with the csource client,
 * naming each file by the group and remote name the storage server gave at upload. Every method
 * asks FastDfsFactory for a tracker or storage client on each call, and the class keeps no fields
 * of its own. Most methods turn the client's failure signal, a null result or a non-zero code,
 * into an IpuException holding the client's error code; the file-info lookups give null or false
 * instead. Both uploads end in one helper that builds the group, remote-name and MD5 map.
 */
package com.ai.ipu.dfs.fastdfs;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.dfs.FastDfsFactory;
import com.ai.ipu.dfs.IIpuFastDfs;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.FileInfo;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.StructGroupStat;
import org.csource.fastdfs.StructStorageStat;
import org.csource.fastdfs.TrackerClient;
import org.csource.fastdfs.TrackerServer;

/**
 * fastdfs服务上传下载操作实现类，直接使用fastdfs的远程文件名
 */
public class IpuFastDfs implements IIpuFastDfs {

    /**
     * Lists all groups through the tracker, copies ten fields of each into a map, then drops any
     * field not named in groupFields; a null array from the client means the query failed.
     */
    @Override
    public List<Map<String, Object>> takeGroupStats(List<String> groupFields) throws Exception {
        TrackerClient trackerClient = FastDfsFactory.takeTrackerClient();
        StructGroupStat[] groupStats = trackerClient.listGroups(trackerClient.getTrackerServer());
        if (groupStats == null) {
            throw new IpuException("获取fastdfs的组信息失败，错误码：" + trackerClient.getErrorCode());
        }
        List<Map<String, Object>> groups = new ArrayList<>();
        for (StructGroupStat groupStat : groupStats) {
            Map<String, Object> group = new HashMap<>();
            group.put("groupName", groupStat.getGroupName());
            group.put("totalMB", groupStat.getTotalMB());
            group.put("freeMB", groupStat.getFreeMB());
            group.put("trunkFreeMB", groupStat.getTrunkFreeMB());
            group.put("storageCount", groupStat.getStorageCount());
            group.put("activeCount", groupStat.getActiveCount());
            group.put("currentWriteServer", groupStat.getCurrentWriteServer());
            group.put("storePathCount", groupStat.getStorePathCount());
            group.put("subdirCountPerPath", groupStat.getSubdirCountPerPath());
            group.put("currentTrunkFileId", groupStat.getCurrentTrunkFileId());
            // Only the asked fields are kept.
            group.keySet().retainAll(groupFields);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Gets the group names first, then asks the same tracker server for each group's storages; one
     * failing group stops the whole listing with an IpuException.
     */
    @Override
    public List<Map<String, Object>> takeStorageServers() throws Exception {
        TrackerClient trackerClient = FastDfsFactory.takeTrackerClient();
        TrackerServer trackerServer = trackerClient.getTrackerServer();
        List<Map<String, Object>> storageServers = new ArrayList<>();
        for (String groupName : takeGroupNames()) {
            StructStorageStat[] storageStats = trackerClient.listStorages(trackerServer, groupName);
            if (storageStats == null) {
                throw new IpuException("获取fastdfs的存储服务器信息失败，错误码：" + trackerClient.getErrorCode());
            }
            for (StructStorageStat storageStat : storageStats) {
                // A LinkedHashMap keeps the keys in insertion order, starting with the group the
                // storage was listed under.
                Map<String, Object> storageServer = new LinkedHashMap<>();
                storageServer.put("groupName", groupName);
                storageServer.put("id", storageStat.getId());
                storageServer.put("ipAddr", storageStat.getIpAddr());
                storageServer.put("status", storageStat.getStatus());
                storageServer.put("storagePort", storageStat.getStoragePort());
                storageServer.put("storageHttpPort", storageStat.getStorageHttpPort());
                storageServer.put("totalMB", storageStat.getTotalMB());
                storageServer.put("freeMB", storageStat.getFreeMB());
                storageServer.put("joinTime", storageStat.getJoinTime());
                storageServer.put("upTime", storageStat.getUpTime());
                storageServers.add(storageServer);
            }
        }
        return storageServers;
    }

    /**
     * fileExtName is the bare extension, as in "txt"; the MD5 is taken over the same buffer that
     * was sent.
     */
    @Override
    public Map<String, String> uploadFile(byte[] fileBuff, String fileExtName, NameValuePair[] metaList) throws Exception {
        StorageClient storageClient = FastDfsFactory.takeStorageClient();
        return takeUploadResults(storageClient, storageClient.upload_file(fileBuff, fileExtName, metaList), fileBuff);
    }

    @Override
    public Map<String, String> uploadFile(String localFilename, NameValuePair[] metaList) throws Exception {
        StorageClient storageClient = FastDfsFactory.takeStorageClient();
        // A null extension lets the client take it from the local file name.
        String[] uploadResults = storageClient.upload_file(localFilename, null, metaList);
        // The local file is read again in full after the upload, only to compute its MD5, so the
        // whole file is held in memory.
        return takeUploadResults(storageClient, uploadResults, Files.readAllBytes(Paths.get(localFilename)));
    }

    /**
     * upload_file gives null on failure, otherwise an array whose first entry is the group and
     * second the remote file name. The MD5 in the map is computed here from the local bytes, not
     * by the server.
     */
    private Map<String, String> takeUploadResults(StorageClient storageClient, String[] uploadResults, byte[] fileBuff) throws Exception {
        if (uploadResults == null) {
            throw new IpuException("上传文件到fastdfs失败，错误码：" + storageClient.getErrorCode());
        }
        Map<String, String> results = new HashMap<>();
        results.put("group", uploadResults[0]);
        results.put("remoteFileName", uploadResults[1]);
        results.put("fastDfsMd5", MD5.hexDigest(fileBuff));
        return results;
    }

    @Override
    public void deleteFile(String groupName, String remoteFilename) throws Exception {
        StorageClient storageClient = FastDfsFactory.takeStorageClient();
        // delete_file returns 0 on success; a missing file gives a non-zero code and so an
        // exception, as a second delete of the same name does.
        if (storageClient.delete_file(groupName, remoteFilename) != 0) {
            throw new IpuException("删除fastdfs文件失败，错误码：" + storageClient.getErrorCode());
        }
    }

    @Override
    public String getDownloadUrl(String groupName, String remoteFilename) throws Exception {
        InetSocketAddress tracker = FastDfsFactory.takeTrackerClient().getTrackerServer().getInetSocketAddress();
        return "http://" + tracker.getHostString() + ":" + ClientGlobal.g_tracker_http_port + "/" + groupName + "/" + remoteFilename;
    }

    @Override
    public byte[] downloadFile(String groupName, String remoteFilename) throws Exception {
        StorageClient storageClient = FastDfsFactory.takeStorageClient();
        // Without a local name, download_file returns the whole file in memory, or null on
        // failure.
        byte[] fileBuff = storageClient.download_file(groupName, remoteFilename);
        if (fileBuff == null) {
            throw new IpuException("下载fastdfs文件失败，错误码：" + storageClient.getErrorCode());
        }
        return fileBuff;
    }

    @Override
    public void downloadFileByName(String groupName, String remoteFilename, String localFilename) throws Exception {
        StorageClient storageClient = FastDfsFactory.takeStorageClient();
        if (storageClient.download_file(groupName, remoteFilename, localFilename) != 0) {
            throw new IpuException("下载fastdfs文件失败，错误码：" + storageClient.getErrorCode());
        }
    }

    /**
     * Unlike the downloads, a deleted file here gives null rather than an exception.
     */
    @Override
    public FileInfo getFileInfo(String groupName, String remoteFilename) throws Exception {
        return queryFileInfo(groupName, remoteFilename);
    }

    /**
     * Asks the storage server through queryFileInfo, not getFileInfo: a subclass's getFileInfo
     * may take another name than the remote one.
     */
    @Override
    public boolean isExist(String groupName, String remoteFilename) throws Exception {
        // Any exception, a lost connection as much as a missing file, is read as the file not
        // existing.
        try {
            return queryFileInfo(groupName, remoteFilename) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The storage server is asked, so a deleted file gives null.
     */
    private FileInfo queryFileInfo(String groupName, String remoteFilename) throws Exception {
        return FastDfsFactory.takeStorageClient().query_file_info(groupName, remoteFilename);
    }
}
