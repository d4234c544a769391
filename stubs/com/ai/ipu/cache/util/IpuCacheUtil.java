/*
 * Reads cache.properties once at class load; each getter gives null for an absent key.
 */
package com.ai.ipu.cache.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's cache library (no registry serves it): reads cache.properties.
 */
public class IpuCacheUtil {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = IpuCacheUtil.class.getClassLoader().getResourceAsStream("cache.properties")) {
            PROPS.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String getCacheName() {
        return PROPS.getProperty("cache.name");
    }

    public static String getRedisAddress(String cacheName) {
        return PROPS.getProperty("cache." + cacheName + ".redis");
    }
}
