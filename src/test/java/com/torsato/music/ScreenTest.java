/*
 * Checks two parts of MainActivity's layout. The toggle buttons show one of the three lists at a
 * time and hide the others as INVISIBLE rather than GONE. The about label carries exactly one
 * link, handled by the SafeLinkMovementMethod singleton.
 */
package com.torsato.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import org.golden.simpledl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@Test
	public void togglesSwitchTheThreeViews() throws Exception {
		MainActivity activity = Host.launch().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lst_results).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lst_downloads).getVisibility());
		
		activity.findViewById(R.id.tgl_downloads).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lst_results).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lst_downloads).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lst_library).getVisibility());
		
		activity.findViewById(R.id.tgl_library).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.lst_downloads).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.lst_library).getVisibility());
	}
	
	@Test
	public void linkTextUsesTheSafeMovementMethod() throws Exception {
		TextView about = Host.launch().get().findViewById(R.id.lbl_about);
		assertSame(SafeLinkMovementMethod.getInstance(), about.getMovementMethod());
		// The cast fails with ClassCastException if the about text loses its styling, and getSpans
		// covers the whole text.
		assertEquals(1, ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class).length);
	}
}
