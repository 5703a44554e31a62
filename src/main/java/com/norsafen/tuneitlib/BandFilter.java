/*
 * Declares a final class with no fields or methods, so it holds no state and performs no work.
 */
package com.norsafen.tuneitlib;

public final class BandFilter {
}
