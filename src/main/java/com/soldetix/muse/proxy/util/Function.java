/*
 * Generic single-method mapping from a T input to a U result, which DecodePath implements.
 */
package com.soldetix.muse.proxy.util;

public interface Function<T,U> {
	U apply (T input);
}
