/*
 * Builds FastDFS client objects, keeps one StorageClient per thread, and offers helpers that guess
 * a file's MIME type and extension from its name and that back up, restore or clear FastDFS
 * entries held in the Redis cache. takeStorageClient calls takeTrackerClient, which loads the
 * library's global settings from a properties resource and, if that fails, from values supplied by
 * IpuFastdfsUtil. The storage client stays in a ThreadLocal until close removes it, so a thread
 * should call close when done. resetFastdfsCache can call backupFastdfsCache first, and both use
 * the pattern "ipu:fastdfs:*" when no expression is given and reject a bare "*".
 */
package com.ai.ipu.dfs;

import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.ai.ipu.common.date.TimeUtil;
import com.ai.ipu.dfs.util.IpuFastdfsUtil;

import java.util.Properties;

import org.apache.tika.Tika;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;
import org.csource.fastdfs.ClientGlobal;
import org.csource.fastdfs.StorageClient;
import org.csource.fastdfs.TrackerClient;
import org.jsoup.helper.StringUtil;

/**
 * fastdfs服务上传下载操作所使用的工厂类
 */

public class FastDfsFactory {
	
	private final static transient ILogger LOGGER = IpuLoggerFactory.createLogger(FastDfsFactory.class);
    /**
     * One client per thread, so threads never share one; set lazily by takeStorageClient and
     * cleared by close.
     */
    private static ThreadLocal<StorageClient> storageClients = new ThreadLocal<>();
    
    /**
     * 获取追踪客户端
     * @return TrackerClient 追踪客户端
     * @throws Exception 
     */
    public static TrackerClient takeTrackerClient() throws Exception {
    	// The global configuration is loaded again on every call; any failure here switches to
    	// building the properties below instead.
    	try {
    		ClientGlobal.initByProperties("fastdfs-client.properties");
    	} catch (Exception e1) {
    		LOGGER.warn("没有找到fastdfs-client.properties");
    		// Tracker servers are always set, while each optional key is added only when its
    		// configured value is not blank.
    		Properties props = new Properties();
    		props.put("fastdfs.tracker_servers", IpuFastdfsUtil.getTrackerServers());
    		if (!StringUtil.isBlank(IpuFastdfsUtil.getCharset())) {
    			props.put("fastdfs.charset", IpuFastdfsUtil.getCharset());//非必须，字符集
    		}
    		if (!StringUtil.isBlank(IpuFastdfsUtil.getConnectTimeoutInSeconds())) {
    			props.put("fastdfs.connect_timeout_in_seconds", IpuFastdfsUtil.getConnectTimeoutInSeconds());//非必须，连接超时时间，秒
    		}
    		if (!StringUtil.isBlank(IpuFastdfsUtil.getConnectionPoolEnabled())) {
    			props.put("fastdfs.connection_pool.enabled", IpuFastdfsUtil.getConnectionPoolEnabled());//非必须，是否开启连接池
    		}
    		if (!StringUtil.isBlank(IpuFastdfsUtil.getConnectionPoolMaxCountPerEntry())) {
    			props.put("fastdfs.connection_pool.max_count_per_entry", IpuFastdfsUtil.getConnectionPoolMaxCountPerEntry());//非必须，连接池中每个路由的最大连接数
    		}
    		if (!StringUtil.isBlank(IpuFastdfsUtil.getConnectionPoolMaxIdleTime())) {
    			props.put("fastdfs.connection_pool.max_idle_time", IpuFastdfsUtil.getConnectionPoolMaxIdleTime());//非必须，连接池中连接最大空闲时间，秒
    		}
    		if (!StringUtil.isBlank(IpuFastdfsUtil.getConnectionPoolMaxWaitTimeInMs())) {
    			props.put("fastdfs.connection_pool.max_wait_time_in_ms", IpuFastdfsUtil.getConnectionPoolMaxWaitTimeInMs());//非必须，从连接池获取连接最大等待时间，毫秒
    		}
    		if (!StringUtil.isBlank(IpuFastdfsUtil.getNetworkTimeoutInSeconds())) {
    			props.put("fastdfs.network_timeout_in_seconds", IpuFastdfsUtil.getNetworkTimeoutInSeconds());//非必须，网络超时时间，秒
    		}
    		// If this load also fails, the exception reaches the caller and no client is returned.
    		ClientGlobal.initByProperties(props);//从组装的属性加载配置
    	}
        // A new TrackerClient is returned on each call.
        return new TrackerClient();
    }

    /**
     * 获取存储客户端
     * @return StorageClient 存储客户端
     * @throws Exception 
     */
    public static StorageClient takeStorageClient() throws Exception {
        // takeTrackerClient runs only when this thread has no client yet; later calls on the same
        // thread reuse the stored one.
        if (storageClients.get() == null) {
            storageClients.set(new StorageClient(takeTrackerClient().getTrackerServer(), null));
        }
        return storageClients.get();
    }

    /**
     * 销毁本类所使用的变量
     */
    public static void close() {
        if (storageClients.get() != null) {
            // remove affects only the calling thread's value; other threads keep their clients.
            storageClients.remove();
        }
    }

    /**
     * 获取文件扩展名,主要用于从文件后缀名中获取文件扩展名
     *
     * @param filename 文件名
     * @return 文件的扩展名
     * @throws MimeTypeException mime类型解析异常
     */
    public static String getFileExtension(String filename) throws MimeTypeException {
        Tika tika = new Tika();
        // Detection uses only the name, so the file need not exist; for example "a.png" gives
        // "image/png".
        String mimeType = tika.detect(filename);
        // The mapped extension carries a leading dot, e.g. ".png", which callers strip when
        // needed.
        return MimeTypes.getDefaultMimeTypes().forName(mimeType).getExtension();
    }
    
    public static String takeContentType(String filename) {
        Tika tika = new Tika();
        return tika.detect(filename);
    }
    
    /**
     * 备份fastdfs的缓存
     * @param matchExpr 匹配表达式
     * @param backupFilename 备份文件
     * @param needOverwrite 需要覆盖备份吗
     * @throws Exception 
     */
	public static void backupFastdfsCache(String matchExpr, String backupFilename, boolean needOverwrite) throws Exception {
		if (FileUtil.checkFile(backupFilename)) {
			// An existing backup is first copied to a name like "cache.bak.yyyyMMddHHmmss";
			// without needOverwrite the old file also stays under its own name.
			FileUtil.copyFile(backupFilename, backupFilename + "." + TimeUtil.getSysTime("yyyyMMddHHmmss"));//对原有备份文件加时间戳备份
			if (needOverwrite) {
				FileUtil.deleteFile(backupFilename);//清除原有的备份文件
			}
		}
    	// A blank expression falls back to the key prefix used for cached upload handles.
    	if (StringUtil.isBlank(matchExpr)) {//不设定表达式，默认匹配文件MD5
			RedisCacheFactory.backupRedisCache(IpuCacheUtil.getCacheName(), "ipu:fastdfs:*", backupFilename);
		} else {
			// The check is made after trimming, so " * " is rejected too, since it would match
			// every key in the cache.
			if ("*".equals(matchExpr.trim())) {
				throw new IpuException("备份redis中fastdfs数据错误！入参不能只用*！");
			}
			RedisCacheFactory.backupRedisCache(IpuCacheUtil.getCacheName(), matchExpr.trim(), backupFilename);
		}
    }
    
    /**
     * 还原fastdfs的缓存
     * @param backupFilename 备份文件
     * @throws Exception 
     */
	public static void restoreFastdfsCache(String backupFilename) throws Exception {
		// Loads the backup file into the cache named by IpuCacheUtil.
		RedisCacheFactory.restoreRedisCache(IpuCacheUtil.getCacheName(), backupFilename);
	}
	
    /**
     * 清理fastdfs的缓存
     * @param matchExpr 匹配表达式
     * @param backupFilename 备份文件
     * @param needBackup 需要备份吗
     * @throws Exception 
     */
	public static void resetFastdfsCache(String matchExpr, String backupFilename, boolean needBackup) throws Exception {
		if (needBackup) {
			// The backup uses the same expression and never overwrites, so it covers the keys
			// about to be cleared; a bare "*" throws here before anything is cleared.
			backupFastdfsCache(matchExpr, backupFilename, false);
		}
    	if (StringUtil.isBlank(matchExpr)) {//不设定表达式，默认匹配文件MD5
			RedisCacheFactory.resetRedisCache(IpuCacheUtil.getCacheName(), "ipu:fastdfs:*");
		} else {
			if ("*".equals(matchExpr.trim())) {
				throw new IpuException("清理redis中fastdfs数据错误！入参不能只用*！");
			}
			RedisCacheFactory.resetRedisCache(IpuCacheUtil.getCacheName(), matchExpr.trim());
		}
    }
    
}
