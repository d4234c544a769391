package com.ai.ipu.basic.util;

/**
 * Stand-in for the maker's basic library (no registry serves it): the exception this project
 * throws.
 */
public class IpuException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IpuException(String message) {
        super(message);
    }
}
