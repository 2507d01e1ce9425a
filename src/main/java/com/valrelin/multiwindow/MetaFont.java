/*
 * Provides a TextView that sets a typeface loaded from the asset font3.ttf whenever it is built
 * with an attribute set, as during layout inflation.
 */
package com.valrelin.multiwindow;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MetaFont extends AppCompatTextView {
    private static final int[] textAttributes = new int[]{
            android.R.attr.textSize,
            android.R.attr.text,
            android.R.attr.textColor};

    public MetaFont(Context context) {
        super(context);
        // With no attribute set, applyTypeface does nothing, so a view made in code keeps the
        // default typeface.
        applyTypeface(null);
    }

    public MetaFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(attrs);
    }

    public MetaFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface(attrs);
    }

    private void applyTypeface(AttributeSet attributeSet) {
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, textAttributes);
            // The font file is read from assets again for every view built.
            Typeface typeface = Typeface.createFromAsset(getContext()
                    .getAssets(), "font3.ttf");
            setTypeface(typeface);


            // Recycled after use, as the TypedArray contract requires.
            typedArray.recycle();

        }
    }
}
