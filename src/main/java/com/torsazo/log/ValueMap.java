package com.torsazo.log;

import java.util.LinkedHashMap;

/**
 * A map of values keyed by name, kept in insertion order.
 */
public class ValueMap extends LinkedHashMap<String, Object> {
}
