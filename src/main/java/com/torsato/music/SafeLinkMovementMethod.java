/*
 * Link taps in a TextView go through the parent's handling with any exception caught. One shared
 * instance is created on the first request.
 */
package com.torsato.music;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that swallows exceptions thrown while handling taps on links
 */
public final class SafeLinkMovementMethod extends LinkMovementMethod {
	private static SafeLinkMovementMethod instance = null;
	
	public static SafeLinkMovementMethod getInstance() {
		if (instance == null) instance = new SafeLinkMovementMethod();
		return instance;
	}
	
	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		try {
			return super.onTouchEvent(widget, buffer, event);
		} catch (Exception ex) {
			// A failed tap is reported as consumed.
			return true;
		}
	} 
}
