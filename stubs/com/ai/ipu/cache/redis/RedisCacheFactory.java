package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.util.IpuCacheUtil;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the maker's cache library (no registry serves it): backs up, restores and resets
 * the string keys of a cache's Redis server. A backup file is in java.util.Properties form, and a
 * new backup is added to the end of an existing file.
 */
public class RedisCacheFactory {

    public static Jedis connect(String cacheName) {
        String[] address = IpuCacheUtil.getRedisAddress(cacheName).split(":");
        return new Jedis(address[0], Integer.parseInt(address[1]));
    }

    public static void backupRedisCache(String cacheName, String matchExpr, String backupFilename) throws IOException {
        Properties backup = new Properties();
        try (Jedis jedis = connect(cacheName); Writer out = new FileWriter(backupFilename, StandardCharsets.UTF_8, true)) {
            for (String key : jedis.keys(matchExpr)) {
                backup.setProperty(key, jedis.get(key));
            }
            backup.store(out, matchExpr);
        }
    }

    public static void restoreRedisCache(String cacheName, String backupFilename) throws IOException {
        Properties backup = new Properties();
        try (Jedis jedis = connect(cacheName); Reader in = new FileReader(backupFilename, StandardCharsets.UTF_8)) {
            backup.load(in);
            backup.stringPropertyNames().forEach(key -> jedis.set(key, backup.getProperty(key)));
        }
    }

    public static void resetRedisCache(String cacheName, String matchExpr) {
        try (Jedis jedis = connect(cacheName)) {
            jedis.keys(matchExpr).forEach(jedis::del);
        }
    }
}
