package com.ai.ipu.cache;

/**
 * Stand-in for the maker's cache library (no registry serves it): the cache calls this project
 * makes.
 */
public interface ICache {

    void put(String key, Object value);

    Object get(String key);

    void remove(String key);

    void close();
}
