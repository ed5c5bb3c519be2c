package com.mivorio.dev378700.app443083;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): launches a section screen under Robolectric as the launcher
 * would (-Dsection=Audio56310, Audio56313, Audio56316 or Audio56325; Audio56316 by default),
 * lets it play its first track, prints its title, rows and now-playing text, and writes a
 * screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		final Host host = new Host();
		final SherlockListActivity screen = host.<SherlockListActivity>launch(System.getProperty("section", "Audio56316")).get();
		host.await(() -> host.player.isPlaying());
		host.play(1000);
		System.out.println("Title: " + screen.getSupportActionBar().getTitle());
		ListAdapter rows = screen.getListAdapter();
		for (int row = 0; rows != null && row < rows.getCount(); row++) {
			AudioItem item = (AudioItem) rows.getItem(row);
			System.out.println("Row " + (row + 1) + ": " + item.getTitle() + " - " + item.getDescription());
		}
		System.out.println("Now playing: " + host.player.getNowPlayingText() + " (" + host.player.getState() + ")");

		View window = screen.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File file = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getPath());
	}
}
