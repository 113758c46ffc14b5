/*
 * Holds a camera size as a mutable width and height; toString gives "640x480", which the tests
 * compare whole size lists against.
 */
package com.camera.entity;

/**
 * A camera size. Callers change width and height in place.
 */
public class CameraResolution {
    public int width;
    public int height;

    public CameraResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
