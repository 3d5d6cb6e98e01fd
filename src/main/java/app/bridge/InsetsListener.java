package app.bridge;

import android.view.View;
import android.view.WindowInsets;

/** Pads the view it is set on with the system bars' insets. */
public class InsetsListener implements View.OnApplyWindowInsetsListener {
    /**
     * Consuming the insets stops child views from padding again for the same bars.
     */
    @Override public WindowInsets onApplyWindowInsets(View v,WindowInsets in){v.setPadding(in.getSystemWindowInsetLeft(),in.getSystemWindowInsetTop(),in.getSystemWindowInsetRight(),in.getSystemWindowInsetBottom());return in.consumeSystemWindowInsets();}
}
