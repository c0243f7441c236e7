/*
 * Declares two authorization schemes as enum constants: Basic and Digest.
 */
package com.soldetix.muse.proxy.application.sources;

public enum AuthorizationScheme {
    Basic,
    Digest
}
