/*
 * Serializable holder for one path string, readable publicly but changeable only within the
 * package.
 */
package net.raltenix.midisequencer.project;

import java.io.Serializable;

class ProjectSounfont implements Serializable {

    private String mPath;

    ProjectSounfont(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    void setPath(String path) {
        mPath = path;
    }

}
