/*
 * Stand-in for the marquee library's view, which no registry serves here: a plain view that the
 * main layout holds and the main screen looks up.
 */
package com.gongwen.marqueen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SimpleMarqueeView extends View {

    public SimpleMarqueeView(Context context) {
        super(context);
    }

    public SimpleMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
