/*
 * Checks each search source end to end through MainActivity, then drives every SearchProvider
 * directly to show that a newer search drowns out an older one. The helpers share one route:
 * searched launches the activity and searches, and results and row read the adapter's
 * SongsAdapter.SongItem entries. The newest toast is the user-facing outcome, so success expects
 * none and failures compare it with the string resources. StandInServer.failNext spoils only the
 * next request, whatever its path.
 */
package com.torsato.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.golden.simpledl.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Searches through MainActivity on each source, served by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private static ListView results(MainActivity activity) {
		return activity.findViewById(R.id.lst_results);
	}
	
	private static SongInfo row(MainActivity activity, int position) {
		return ((SongsAdapter.SongItem) results(activity).getAdapter().getItem(position)).getSong();
	}
	
	private static MainActivity searched(String source, String query) throws Exception {
		MainActivity activity = Host.launch().get();
		Host.search(activity, source, query);
		return activity;
	}
	
	private static void assertLove(MainActivity activity) {
		// Every source that finds "love" must list the same 18 rows, in the same order.
		assertEquals(18, results(activity).getAdapter().getCount());
		assertEquals("Love in the Rain", row(activity, 0).getTitle());
		assertEquals("Anna Lee", row(activity, 0).getArtist());
		// A successful search must raise no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void baidu() throws Exception {
		MainActivity activity = searched("Baidu", "love");
		assertLove(activity);
		// 215 seconds, shown as minutes and seconds.
		assertEquals("3:35", row(activity, 0).getDurationText());
	}
	
	@Test
	public void exFm() throws Exception {
		assertLove(searched("ex.fm", "love"));
	}
	
	@Test
	public void sogouDecodesGb2312() throws Exception {
		MainActivity activity = searched("Sogou", "爱");
		assertEquals(1, results(activity).getAdapter().getCount());
		// Title and artist must come back as Chinese text, not as the page's encoded bytes.
		assertEquals("爱的旋律", row(activity, 0).getTitle());
		assertEquals("王小明", row(activity, 0).getArtist());
	}
	
	/** 15 rows fill the first page, the other 3 come from the second. */
	@Test
	public void xiamiFetchesTheSecondPage() throws Exception {
		MainActivity activity = searched("Xiami", "love");
		assertLove(activity);
		assertEquals("Lovely Day", row(activity, 17).getTitle());
	}
	
	@Test
	public void kuwo() throws Exception {
		assertLove(searched("Kuwo", "love"));
	}
	
	@Test
	public void mp3poisk() throws Exception {
		MainActivity activity = searched("mp3poisk", "звёздная");
		assertEquals(1, results(activity).getAdapter().getCount());
		assertEquals("Иван Петров", row(activity, 0).getArtist());
	}
	
	/** The API host gives the address that lists the songs. */
	@Test
	public void vkTakesTwoSteps() throws Exception {
		MainActivity activity = searched("VK", "love");
		assertLove(activity);
		assertEquals("3:35", row(activity, 0).getDurationText());
		// Row 17 is the last of the 18, at 172 seconds.
		assertEquals("2:52", row(activity, 17).getDurationText());
	}
	
	/** A search started before the last one answered replaces it, on every source. */
	@Test
	public void aNewSearchReplacesTheOneInFlight() throws Exception {
		Host.startStandIn();
		// Every callback appends to this one list, so both extra rows and extra outcomes show up
		// in the final comparison.
		List<String> heard = new ArrayList<String>();
		SearchProvider.SearchListener listener = new SearchProvider.SearchListener() {
			@Override
			public void onResults(List<SongInfo> songs) {
				for (SongInfo song : songs) {
					heard.add(song.getTitle());
				}
			}
			
			@Override
			public void onNoResults() {
				heard.add("no results");
			}
			
			@Override
			public void onError() {
				heard.add("error");
			}
			
			@Override
			public void onHttpError(int statusCode) {
				heard.add("status " + statusCode);
			}
			
			@Override
			public void onSearchComplete() {
				heard.add("complete");
			}
		};
		SearchProvider[] sources = { new BaiduSongSearch(listener), new SongSearcher(listener), new SogouSearcher(listener),
				new XiamiSearcher(listener), new KuwoSearch(listener), new SearchClient(listener), new VkSearch(listener, HttpUtils.getUserAgent()) };
		for (SearchProvider source : sources) {
			heard.clear();
			source.search("love");
			source.search("train");
			// Waiting for complete alone is not enough, because a late answer from the first
			// search could still follow it.
			Host.waitFor(() -> heard.contains("complete"));
			// a task queued now answers after every search task before it
			boolean[] flushed = { false };
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... none) {
					return null;
				}
				
				@Override
				protected void onPostExecute(Void none) {
					flushed[0] = true;
				}
			}.execute();
			Host.waitFor(() -> flushed[0]);
			// Only the "train" row and one complete may be heard, and the provider's class name
			// labels a failure.
			assertEquals(source.getClass().getSimpleName(), Arrays.asList("Midnight Train", "complete"), heard);
		}
	}
	
	@Test
	public void blankQueryAndNoMatchTellTheUser() throws Exception {
		// Three spaces count as a blank query and produce msg_empty_query.
		MainActivity activity = searched("Kuwo", "   ");
		assertEquals(activity.getString(R.string.msg_empty_query), ShadowToast.getTextOfLatestToast());
		
		// A query that matches nothing empties the list and shows msg_no_results rather than an
		// error.
		Host.search(activity, "Baidu", "no such song");
		assertEquals(0, results(activity).getAdapter().getCount());
		assertEquals(activity.getString(R.string.msg_no_results), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void httpStatusReachesTheUser() throws Exception {
		MainActivity activity = Host.launch().get();
		// The fault hits whatever request comes next, here the source's search page, and its
		// status is formatted into msg_http_error.
		StandInServer.failNext(503, "busy");
		Host.search(activity, "Sogou", "love");
		assertEquals(activity.getString(R.string.msg_http_error, 503), ShadowToast.getTextOfLatestToast());
		
		// VK's first step
		StandInServer.failNext(500, "{}");
		Host.search(activity, "VK", "love");
		assertEquals(activity.getString(R.string.msg_http_error, 500), ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void bodyThatDoesNotParse() throws Exception {
		MainActivity activity = Host.launch().get();
		StandInServer.failNext(200, "<html>maintenance</html>");
		// An HTML body that cannot be parsed as the expected answer maps to msg_search_error, not
		// to no results.
		Host.search(activity, "Baidu", "love");
		assertEquals(activity.getString(R.string.msg_search_error), ShadowToast.getTextOfLatestToast());
		
		// mp3poisk counts a body that is no JSON array as no result
		StandInServer.failNext(200, "<html>maintenance</html>");
		Host.search(activity, "mp3poisk", "love");
		assertEquals(activity.getString(R.string.msg_no_results), ShadowToast.getTextOfLatestToast());
		assertTrue(results(activity).getAdapter().isEmpty());
	}
}
