// Stand-in for the TheGlowingLoader library view, which no reachable registry serves: a plain
// coloured square that shows while the view is visible.
package com.varunest.loader;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * No animation is drawn, unlike the library's loader.
 */
public class TheGlowingLoader extends View {
    public TheGlowingLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(255, 179, 0));
    }
}
