package com.torsazo.log;

/**
 * The properties of one tracked event.
 */
public class Properties extends ValueMap {
}
