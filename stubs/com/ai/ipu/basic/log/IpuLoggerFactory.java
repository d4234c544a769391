package com.ai.ipu.basic.log;

import java.util.logging.Logger;

/**
 * Stand-in for the maker's basic library (no registry serves it): hands logging on to
 * java.util.logging.
 */
public class IpuLoggerFactory {

    public static ILogger createLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName())::warning;
    }
}
