/*
 * Stand-in for the outside indicator library com.pm10.library (not served by any registry).
 */
package com.pm10.library;

public enum IndicatorType {
    LINE, CIRCLE
}
