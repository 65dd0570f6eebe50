/*
 * Builds a fresh Host, so the launch also runs the services the screen starts before the list is
 * read. Each row's item is printed with its toString, one per line.
 */
package com.Briderix.music;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would, with Robolectric as the device, and prints the tracks
 * that its screen lists. Run it with:
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	
	@Test
	public void start() throws Exception {
		final ListView tracks = (ListView) new Host().launch().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getCount(); i++) {
			System.out.println(tracks.getItemAtPosition(i));
		}
	}
	
}
