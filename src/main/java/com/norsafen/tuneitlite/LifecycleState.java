/*
 * Int constants 0 to 5, numbered in the order an activity reaches each state from creation to
 * destruction.
 */
package com.norsafen.tuneitlite;

/**
 * The lifecycle states that TuneitliteActivity records.
 */
final class LifecycleState {
  static final int INITIAL = 0;
  static final int STARTED = 1;
  static final int RESUMED = 2;
  static final int PAUSED = 3;
  static final int STOPPED = 4;
  static final int DESTROYED = 5;
}
