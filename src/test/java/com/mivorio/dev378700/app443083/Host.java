package com.mivorio.dev378700.app443083;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: starts the media server, tells the media player how
 * long each track is (2 s; a live stream an hour), launches a section screen from its launcher
 * entry, binds AudioService and hands every started service its intents.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private int startId;
	public final AudioService player;

	public Host() throws Exception {
		MediaServer.start();
		final DataSource live = DataSource.toDataSource(MediaServer.url("live"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
				source.equals(live) ? 3600000 : 2000, 0));
		player = service(new Intent(app, AudioService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(new Intent(app, AudioService.class)));
	}

	/** Launches the named section screen as the launcher does. */
	public <A extends Activity> ActivityController<A> launch(String section) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
		for (ResolveInfo entry : entries) {
			if (entry.activityInfo.name.endsWith("." + section)) {
				@SuppressWarnings("unchecked")
				Class<A> screen = (Class<A>) Class.forName(entry.activityInfo.name);
				ActivityController<A> controller = Robolectric.buildActivity(screen,
						launcher.setClassName(app, entry.activityInfo.name)).setup();
				run();
				return controller;
			}
		}
		throw new IllegalArgumentException("no launcher entry for " + section);
	}

	@SuppressWarnings("unchecked")
	private <S extends Service> S service(Intent intent) throws ClassNotFoundException {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			services.put(name, controller);
		}
		return (S) controller.get();
	}

	/** Delivers the started services' intents and runs the main thread until nothing is left. */
	public void run() throws Exception {
		for (Intent started = next(); started != null; started = next()) {
			service(started).onStartCommand(started, 0, ++startId);
		}
	}

	private Intent next() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService();
	}

	/** Lets the clock run, as a track plays. */
	public void play(long millis) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		run();
	}

	/** Waits for background work (a manager, a loader) until the condition holds, at most 10 s. */
	public boolean await(BooleanSupplier condition) throws Exception {
		for (int tries = 0; tries < 500; tries++) {
			run();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}
}
