/*
 * Holds a width and a height, ordered so that width is always the longer side.
 */
package com.up.AutoTests;

final class PreviewSize {
    int width;
    int height;

    PreviewSize(int w, int h) {
        this.width = Math.max(w, h);
        this.height = Math.min(w, h);
    }
}
