/*
 * Loads fastdfs.properties from the class path once, on first use of the class, and hands each
 * setting back as its raw string, so callers parse numbers and flags themselves; an absent key
 * gives null.
 */
package com.ai.ipu.dfs.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * fastdfs客户端的配置，读取类路径下的fastdfs.properties
 */
public class IpuFastdfsUtil {

    private static final Properties PROPS = new Properties();

    static {
        // A missing resource gives a null stream, and load then throws NullPointerException; that,
        // like the wrapped IOException below, fails class initialisation, after which each use
        // throws NoClassDefFoundError.
        try (InputStream in = IpuFastdfsUtil.class.getClassLoader().getResourceAsStream("fastdfs.properties")) {
            PROPS.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getTrackerServers() {
        return PROPS.getProperty("fastdfs.tracker_servers");
    }

    public static String getCharset() {
        return PROPS.getProperty("fastdfs.charset");
    }

    public static String getConnectTimeoutInSeconds() {
        return PROPS.getProperty("fastdfs.connect_timeout_in_seconds");
    }

    public static String getNetworkTimeoutInSeconds() {
        return PROPS.getProperty("fastdfs.network_timeout_in_seconds");
    }

    public static String getConnectionPoolEnabled() {
        return PROPS.getProperty("fastdfs.connection_pool.enabled");
    }

    public static String getConnectionPoolMaxCountPerEntry() {
        return PROPS.getProperty("fastdfs.connection_pool.max_count_per_entry");
    }

    public static String getConnectionPoolMaxIdleTime() {
        return PROPS.getProperty("fastdfs.connection_pool.max_idle_time");
    }

    public static String getConnectionPoolMaxWaitTimeInMs() {
        return PROPS.getProperty("fastdfs.connection_pool.max_wait_time_in_ms");
    }
}
