package com.mivorio.dev378700.app443083;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The Audio56316 section screen, opened from its launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio56316Test {
	private Host host;
	private ActivityController<Audio56316> controller;
	private Audio56316 screen;

	@Before
	public void open() throws Exception {
		host = new Host();
		controller = host.launch("Audio56316");
		screen = controller.get();
	}

	@Test
	public void opensListsItsTracksAndPlaysTheFirst() throws Exception {
		ListView list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(host.player.isPlaying());
		assertEquals("Morning Tune", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
