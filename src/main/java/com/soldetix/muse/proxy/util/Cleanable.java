/*
 * Declares one no-argument clean() operation that implementing classes supply.
 */
package com.soldetix.muse.proxy.util;

public interface Cleanable {
    public void clean();
}
