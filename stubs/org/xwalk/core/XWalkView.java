/*
 * Stand-in for org.xwalk.core.XWalkView, the Crosswalk embedded web engine, which no registry
 * serves: a plain view that keeps the URL it is asked to load and renders nothing.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class XWalkView extends View {

    private String url;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps `url`; `content`, page data the real engine would show under that URL, is not used.
     */
    public void load(String url, String content) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
