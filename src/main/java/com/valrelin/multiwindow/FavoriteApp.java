/*
 * A favorite's package name and display label, Serializable so MultiWinService can write the whole
 * favorites list to one file.
 */
package com.valrelin.multiwindow;

import java.io.Serializable;

public class FavoriteApp implements Serializable {

    public String packageName;
    public String label;

    public FavoriteApp(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }
}
