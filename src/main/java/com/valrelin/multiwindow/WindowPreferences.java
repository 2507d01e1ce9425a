/*
 * Reads and writes the bar speed and window theme in the private preference file "Multi Window",
 * and reads a policy flag that defaults to false.
 */
package com.valrelin.multiwindow;

import android.content.Context;
import android.content.SharedPreferences;

public class WindowPreferences {

    private SharedPreferences prefs;
    private Context context;
    private SharedPreferences.Editor editor;

    public WindowPreferences(Context context) {
        this.context=context;
        prefs=this.context.getSharedPreferences("Multi Window", Context.MODE_PRIVATE);
    }

    public int getBarSpeed() {
        // Default 2; MultiWinService turns it into an animation length of 250 + speed × 250 ms.
        return prefs.getInt("barSpeed", 2);
    }

    public void setBarSpeed(int barSpeed) {
        editor=prefs.edit();
        editor.putInt("barSpeed",barSpeed);
        // commit writes synchronously; its success result is ignored.
        editor.commit();
    }

    public int getWindowTheme() {
        // Default 5; used as an index into MultiWinService.themeDrawables, so it must stay in 0 to
        // 5.
        return prefs.getInt("windowTheme",5);
    }

    public void setWindowTheme(int themeId) {
        editor=prefs.edit();
        editor.putInt("windowTheme",themeId);
        editor.commit();
    }

    public boolean isPolicyRead() {
        return prefs.getBoolean("policyRead",false);
    }
}
