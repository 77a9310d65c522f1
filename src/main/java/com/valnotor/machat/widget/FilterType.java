/*
 * Filter choices that FilterItem maps to filter objects, with NONE meaning no filter.
 */
package com.valnotor.machat.widget;

public enum FilterType {
    NONE,
    CAMEO,
    GRAY,
    KUWAHARA,
    SNOW,
    LUT1,
    LUT2,
    LUT3,
    LUT4,
    LUT5
}
