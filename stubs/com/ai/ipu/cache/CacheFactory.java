package com.ai.ipu.cache;

import com.ai.ipu.cache.redis.RedisCacheFactory;

import redis.clients.jedis.Jedis;

/**
 * Stand-in for the maker's cache library (no registry serves it): a cache is a connection to the
 * Redis server that cache.properties names for it; values are kept as strings.
 */
public class CacheFactory {

    public static ICache getCache(String cacheName) {
        Jedis jedis = RedisCacheFactory.connect(cacheName);
        return new ICache() {
            public void put(String key, Object value) {
                jedis.set(key, String.valueOf(value));
            }

            public Object get(String key) {
                return jedis.get(key);
            }

            public void remove(String key) {
                jedis.del(key);
            }

            public void close() {
                jedis.close();
            }
        };
    }
}
