/*
 * Shows the help layout and nothing more; it keeps no state and reads nothing from its intent.
 */
package com.valrelin.multiwindow;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells how to use the floating bar. MainActivity finishes when it opens this screen.
 */
public class Help extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
