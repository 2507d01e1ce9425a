/*
 * Static app-wide values: a font file name, a Typeface field left null until assigned, store and
 * developer page addresses, and the text of a share message.
 */
package com.valrelin.multiwindow;

import android.graphics.Typeface;

public class AppConstants {

    public static String fontFile="font3.ttf";
    public static Typeface typeface;
    public static String appUrl="https://play.google.com/store/apps/details?id=com.valrelin.multiwindow";
    public static String shareMessage="Hey! Check Out Multi Window;Now Enjoy With Multi Window Experience In Your Mobile Phone Also!";
    public static String developerUrl="https://play.google.com/store/apps/developer?id=Example+Developer";

}
