/*
 * TextView that always reports itself as focused. It forwards focus and window-focus changes to
 * TextView only when focus is gained, so losing either kind of focus is never passed on. The
 * constructors only delegate.
 */
package com.mivorio.dev378700.app443083;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	    if(focused) {
	        super.onFocusChanged(focused, direction, previouslyFocusedRect);
	    }
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
	    if(focused) {
	        super.onWindowFocusChanged(focused);
	    }
	}

	@Override
	public boolean isFocused() {
		// Returns true whatever the real focus state, so TextView logic that checks isFocused acts
		// as if focused.
		return true;
	}
	
}
