/*
 * Two shape choices: a circle or a square.
 */
package com.fm.datamigration.sony.ui;

public enum ShapeType {
    CIRCLE,
    SQUARE
}
