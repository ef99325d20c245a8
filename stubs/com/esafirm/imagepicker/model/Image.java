/*
 * Stand-in for the esafirm image picker's Image (the picker is not served): the picked image's file.
 */
package com.esafirm.imagepicker.model;

public class Image {

    private final String path;

    public Image(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
