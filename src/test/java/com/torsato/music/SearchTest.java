package com.torsato.music;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.golden.simpledl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private int rows(MainActivity activity) {
		return ((ListView) activity.findViewById(R.id.lst_results)).getAdapter().getCount();
	}
	
	@Test
	public void kuwoListsMatchingSongs() throws Exception {
		MainActivity activity = Host.launch().get();
		Host.search(activity, "Kuwo", "love");
		assertEquals(18, rows(activity));
	}
}
