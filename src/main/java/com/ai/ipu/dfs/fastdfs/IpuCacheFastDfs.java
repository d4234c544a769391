/*
 * Wraps the parent's FastDFS operations so that callers address files by their local upload path
 * instead of the FastDFS remote name. An upload stores the remote name in the cache under
 * "ipu:fastdfs:<group>:<md5 of path>" and the FastDFS MD5 under the same key plus ":md5", and it
 * writes that MD5 to a sidecar file. Every other method rebuilds the same key from the group and
 * the path, reads the remote name and passes it to the parent. downloadFileByName compares the
 * cached MD5 with a local sidecar to skip downloads of unchanged files. Each method gets the cache
 * and closes it in a finally block.
 */
package com.ai.ipu.dfs.fastdfs;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.ai.ipu.dfs.FastDfsFactory;

import java.io.File;
import java.util.Map;

import org.csource.common.NameValuePair;
import org.csource.fastdfs.FileInfo;
import org.jsoup.helper.StringUtil;

/**
 * fastdfs服务上传下载操作实现类，实现带缓存的fastdfs服务
 */
public class IpuCacheFastDfs extends IpuFastDfs {
	
    @Override
    public Map<String, String> uploadFile(String uploadFilename, NameValuePair[] metaList) throws Exception {
    	// The parent does the actual upload; only its "group", "remoteFileName" and optional
    	// "fastDfsMd5" are used here.
    	Map<String, String> results = super.uploadFile(uploadFilename, metaList);
        String remoteFileName = results.get("remoteFileName");
        String groupName = results.get("group");
        // The key hashes the path string, not the content, so one file uploaded under two paths
        // gets two entries.
        String cacheFileKey = "ipu:fastdfs:" + groupName + ":"
        		+ MD5.hexDigest(uploadFilename);//同文件和同groupName一一缓存
        ICache cache = null;
        try {
            cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
            cache.put(cacheFileKey, remoteFileName);
            if (results.containsKey("fastDfsMd5")) {
            	cache.put(cacheFileKey + ":md5", results.get("fastDfsMd5"));
            	// A failed sidecar write is ignored, so the upload still returns its results.
            	try {
            		// A sidecar file named by the path hash is written next to the upload, e.g.
            		// "/data/up/a.png" gives "/data/up/<md5 of path>". It holds the FastDFS MD5. A
            		// name without a folder puts it in the current directory.
            		String uploadFolder = new File(uploadFilename).getAbsoluteFile().getParent();
                	FileUtil.writeFile(results.get("fastDfsMd5"), uploadFolder + File.separator + MD5.hexDigest(uploadFilename));
            	} catch (Exception e) {
				}
            }
        } finally {
            if (cache != null) {
                // Closing in finally releases the cache even when a put throws.
                cache.close();
            }
        }
        return results;
    }

    @Override
    public Map<String, String> uploadFile(byte[] fileBuff, String uploadFilename, NameValuePair[] metaList) throws Exception {
    	Map<String, String> results = null;
    	try {
			// The second argument is a file name. The parent receives the extension of its
			// detected type, without the dot, as fileExtName.
			results = super.uploadFile(fileBuff, FastDfsFactory.getFileExtension(uploadFilename).replaceFirst("\\.", ""), metaList);
		} catch (Exception e) {
			// If extension detection or the byte upload throws, the upload is retried from the
			// path, which then has to exist on disk.
			results = super.uploadFile(uploadFilename, metaList);
		}
    	// Filling in an MD5 computed from the bytes means the branch below is always taken for
    	// byte uploads.
    	if (!results.containsKey("fastDfsMd5")) {
			results.put("fastDfsMd5", MD5.hexDigest(fileBuff));
		}
        String remoteFileName = results.get("remoteFileName");
        String groupName = results.get("group");
        // The name, not the bytes, forms the key, so later lookups must pass this same name.
        String cacheFileKey = "ipu:fastdfs:" + groupName + ":"
        		+ MD5.hexDigest(uploadFilename);//同文件和同groupName一一缓存
        ICache cache = null;
        try {
            cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
            cache.put(cacheFileKey, remoteFileName);
            if (results.containsKey("fastDfsMd5")) {
            	cache.put(cacheFileKey + ":md5", results.get("fastDfsMd5"));
            	try {
            		String uploadFolder = new File(uploadFilename).getAbsoluteFile().getParent();
                	FileUtil.writeFile(results.get("fastDfsMd5"), uploadFolder + File.separator + MD5.hexDigest(uploadFilename));
            	} catch (Exception e) {
				}
            }
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
        return results;
    }
    
    @Override
    public void deleteFile(String groupName, String uploadFilename) throws Exception {
        String cacheFileKey = "ipu:fastdfs:" + groupName + ":"
        		+ MD5.hexDigest(uploadFilename);//同文件和同groupName一一缓存
        String remoteFilename = null;
        ICache cache = null;
        try {
            cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
            remoteFilename = (String) cache.get(cacheFileKey);
            // With no cached handle the call throws before anything is deleted.
            if (StringUtil.isBlank(remoteFilename)) {
    			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
    		}
            // The remote delete comes before the cache entries are removed, so if it throws the
            // entries stay and the call can be repeated.
            super.deleteFile(groupName, remoteFilename);
            cache.remove(cacheFileKey);
            cache.remove(cacheFileKey + ":md5");
            try {
            	// The local file and then its sidecar are deleted; failures in either are ignored.
            	if (FileUtil.checkFile(uploadFilename)) {
            		FileUtil.deleteFile(uploadFilename);
            	}
			} catch (Exception e) {
			}
            try {
            	String uploadFolder = new File(uploadFilename).getAbsoluteFile().getParent();
            	if (FileUtil.checkFile(uploadFolder + File.separator + MD5.hexDigest(uploadFilename))) {
            		FileUtil.deleteFile(uploadFolder + File.separator + MD5.hexDigest(uploadFilename));
            	}
			} catch (Exception e) {
			}
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
    }
    
    @Override
    public String getDownloadUrl(String groupName, String uploadFilename) throws Exception {
        String cacheFileKey = "ipu:fastdfs:" + groupName + ":"
        		+ MD5.hexDigest(uploadFilename);//同文件和同groupName一一缓存
        String remoteFilename = null;
        ICache cache = null;
        try {
            cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
            // The cache is closed before the parent call, so it is not held open during the remote
            // request.
            remoteFilename = (String) cache.get(cacheFileKey);
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
        // A missing entry raises an error instead of passing a null remote name to the parent.
        if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
        return super.getDownloadUrl(groupName, remoteFilename);
    }
    
    @Override
    public byte[] downloadFile(String groupName, String uploadFilename) throws Exception {
        String cacheFileKey = "ipu:fastdfs:" + groupName + ":"
        		+ MD5.hexDigest(uploadFilename);//同文件和同groupName一一缓存
        String remoteFilename = null;
        ICache cache = null;
        try {
            cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
            // Same lookup as getDownloadUrl; only the remote name is needed for the download.
            remoteFilename = (String) cache.get(cacheFileKey);
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
        if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
        return super.downloadFile(groupName, remoteFilename);
    }
    
    @Override
    public FileInfo getFileInfo(String groupName, String uploadFilename) throws Exception {
        String cacheFileKey = "ipu:fastdfs:" + groupName + ":"
        		+ MD5.hexDigest(uploadFilename);//同文件和同groupName一一缓存
        String remoteFilename = null;
        ICache cache = null;
        try {
            cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
            // The FastDFS name is looked up from the path in the same way before any remote call.
            remoteFilename = (String) cache.get(cacheFileKey);
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
        if (StringUtil.isBlank(remoteFilename)) {
			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
		}
        return super.getFileInfo(groupName, remoteFilename);
    }
    
    @Override
    public void downloadFileByName(String groupName, String uploadFilename, String localFilename) throws Exception {
        String cacheFileKey = "ipu:fastdfs:" + groupName + ":"
        		+ MD5.hexDigest(uploadFilename);//同文件和同groupName一一缓存
        String remoteFilename = null;
        ICache cache = null;
        try {
            cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
            remoteFilename = (String) cache.get(cacheFileKey);
            // The MD5 recorded at upload, compared below with the local sidecar.
            String md5 = (String) cache.get(cacheFileKey + ":md5");
            // The local file's sidecar is named by the hash of its path, as at upload.
            String localFolder = new File(localFilename).getAbsoluteFile().getParent();
            try {
            	// The download is skipped only when the cached MD5 is set, the local file exists
            	// and its sidecar holds the same text; any error in this check leads on to a full
            	// download.
            	if (!StringUtil.isBlank(md5)
            			&& FileUtil.checkFile(localFilename)) {
            		if (FileUtil.checkFile(localFolder + File.separator 
            				+ MD5.hexDigest(localFilename))
            				&& md5.equals(FileUtil.readFile(localFolder + File.separator 
            						+ MD5.hexDigest(localFilename)))) {
						return;
					}
            	}
    		} catch (Exception e) {
    		}
            // Checked only after the skip test, so a matching local copy returns even without
            // reaching this point.
            if (StringUtil.isBlank(remoteFilename)) {
    			throw new IpuException("无法从缓存中获取上传文件的fastdfs的句柄");
    		}
            super.downloadFileByName(groupName, remoteFilename, localFilename);
            try {
            	// The sidecar is written for the local target name, so the next call with the same
            	// MD5 can skip the download; failures are ignored.
            	FileUtil.writeFile(md5, localFolder + File.separator + MD5.hexDigest(localFilename));
    		} catch (Exception e) {
    		}
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
    }
    
    @Override
    public boolean isExist(String groupName, String uploadFilename) throws Exception {
        String cacheFileKey = "ipu:fastdfs:" + groupName + ":"
        		+ MD5.hexDigest(uploadFilename);//同文件和同groupName一一缓存
        String remoteFilename = null;
        ICache cache = null;
        try {
            cache = CacheFactory.getCache(IpuCacheUtil.getCacheName());
            remoteFilename = (String) cache.get(cacheFileKey);
        } finally {
            if (cache != null) {
                cache.close();
            }
        }
        // A path with no cache entry was never uploaded.
        if (StringUtil.isBlank(remoteFilename)) {
			return false;
		}
        // The parent receives the remote name, not the upload path.
        return super.isExist(groupName, remoteFilename);
    }
    
}
