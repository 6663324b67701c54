/*
 * A mutable pair of floats, filled and read by the code that tracks where an image sits
 * horizontally.
 */
package com.dordavio.quicksimplegallery.classes;

/**
 * Left and right edge of an image on screen, in view pixels.
 */
public class EdgeHolder {
    public float leftEdge;
    public float rightEdge;
}
