/*
 * Holds one mutable key and value in public fields, with no constructor arguments; WebContexts
 * keeps custom HTTP headers as lists of these pairs.
 */
package com.soldetix.muse.proxy.handler.web;

public class Pair <K,V>
{
    public K key;
    public V value;
}
