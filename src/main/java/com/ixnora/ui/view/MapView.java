package com.ixnora.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Web view of the map fragment. The map itself is the page assets/map.html, driven by
 * MapFragment through JavaScript calls and the "jsInterface" bridge.
 */
public class MapView extends WebView {

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
