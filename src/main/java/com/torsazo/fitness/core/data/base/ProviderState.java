/*
 * Enumerates five lifecycle states, from Init through Stopped.
 */
package com.torsazo.fitness.core.data.base;

public enum ProviderState {
  Init,
  Preparing,
  Running,
  Pausing,
  Stopped,
}
