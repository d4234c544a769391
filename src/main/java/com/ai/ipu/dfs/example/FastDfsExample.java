/*
 * Command-line demo of the caching client: each argument is uploaded under its absolute path, and
 * that same path, not the remote name, is then used for the file info and the download URL. The
 * client is closed even if a step throws.
 */
package com.ai.ipu.dfs.example;

import com.ai.ipu.dfs.IIpuFastDfs;
import com.ai.ipu.dfs.fastdfs.IpuCacheFastDfs;

import java.io.File;
import java.util.Map;

import org.csource.fastdfs.FileInfo;

/**
 * 示例：按本地路径上传命令行给出的文件，打印组名、远程文件名、下载地址和文件信息，最后打印所有组名
 */
public class FastDfsExample {

    public static void main(String[] args) throws Exception {
        IIpuFastDfs fastDfs = new IpuCacheFastDfs();
        try {
            for (String localFilename : args) {
                // The cache keys a file by its path, so the same file always gives the same path.
                String path = new File(localFilename).getAbsolutePath();
                Map<String, String> uploaded = fastDfs.uploadFile(path);
                String group = uploaded.get("group");
                FileInfo fileInfo = fastDfs.getFileInfo(group, path);
                // The CRC is cast to int and printed unsigned, so it always shows as 0 to
                // 4294967295 whatever the sign of the long; -1 prints 4294967295.
                System.out.println(path + ": group=" + group + ", remoteFileName=" + uploaded.get("remoteFileName")
                        + ", url=" + fastDfs.getDownloadUrl(group, path) + ", size=" + fileInfo.getFileSize()
                        + ", crc32=" + Integer.toUnsignedString((int) fileInfo.getCrc32()));
            }
            System.out.println("groups: " + fastDfs.takeGroupNames());
        } finally {
            fastDfs.close();
        }
    }
}
