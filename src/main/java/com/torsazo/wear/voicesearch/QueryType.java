/*
 * Holds string constants naming four kinds of voice search query.
 */
package com.torsazo.wear.voicesearch;

public class QueryType {

	public static final String TEXT = "text";
	public static final String HELP = "help";
	public static final String HISTORY = "history";
	public static final String ROUTINE = "routine";
}
