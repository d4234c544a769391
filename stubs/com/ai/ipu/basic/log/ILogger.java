package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's basic library (no registry serves it): the logger calls this project
 * makes.
 */
public interface ILogger {

    void warn(String message);
}
