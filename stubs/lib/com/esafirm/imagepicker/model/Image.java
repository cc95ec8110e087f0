// Stand-in for the esafirm image picker's picked-picture model (see ImagePicker).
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
