package com.valbevel.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The action bar's back button of the navigation screen; its size is set through LayoutParams.
 */
public class MyButton extends Button {

    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
