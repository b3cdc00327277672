package com.evtetia;

/**
 * Marker: the consumer rule in META-INF/proguard/evtetia.pro keeps every class that implements it.
 */
public interface NoProguard {
}
