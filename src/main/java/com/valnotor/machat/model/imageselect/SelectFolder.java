/*
 * Image folder with a name, path, cover picture and picture list; two folders are equal when their
 * paths match ignoring case.
 */
package com.valnotor.machat.model.imageselect;

import java.util.List;

public class SelectFolder {
    public String name;
    public String path;
    public SelectPicture cover;
    public List<SelectPicture> images;

    @Override
    public boolean equals(Object o) {
        try {
            SelectFolder other = (SelectFolder) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return super.equals(o);
    }
}
