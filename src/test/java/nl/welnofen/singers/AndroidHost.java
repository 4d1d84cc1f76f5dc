/*
 * Test harness held per test. The constructor sets up Robolectric's player and AsyncTask shadows
 * and binds the two app services once, and withStandInServer reroutes HTTP until close undoes it.
 * Tests move time forward through run and reach the bound services through service.
 */
package nl.welnofen.singers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import nl.welnofen.singers.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android does for the app and Robolectric, its host, leaves to the caller: it opens a screen
 * from the launcher, runs the services that the app binds and starts (one instance of each bound
 * service, an IntentService per start), lets time pass for the host's player and the posted work,
 * and routes the track data's stand-in address, localhost:8089, to a stand-in server on a free
 * loopback port. The host's player takes every source as one second of audio; background tasks
 * run at once.
 */
final class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds only the bound services, one per class; IntentServices that get started are built for
	 * each intent and never stored here.
	 */
	private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
	private StandInServer server;
	private ProxySelector proxies;

	AndroidHost() {
		// The second MediaInfo value is the preparation delay, 0, so preparing completes without
		// waiting on the clock.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Runs each AsyncTask on the calling thread, so a load finishes within the call that
		// started it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		bindable(AudioService.class, "nl.welnofen.singers.audio.action.START");
		bindable(AudioCacheService.class, AudioCacheService.START);
	}

	/**
	 * Starts the stand-in server on a free port, reached through the address the track data names.
	 */
	AndroidHost withStandInServer() throws IOException {
		// Port 0 lets the server take any free port; the proxy below sends requests for
		// StandInServer.DEFAULT_PORT there, matching by port alone.
		server = new StandInServer(0, new File(StandInServer.DEFAULT_FOLDER), 5);
		server.start();
		final SocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(),
				URI.create(server.getBaseUrl()).getPort());
		// Only the first call saves the default, so a second call does not save this host's own
		// selector, and close can still restore the original.
		if (proxies == null) {
			proxies = ProxySelector.getDefault();
		}
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return uri.getPort() == StandInServer.DEFAULT_PORT
						? Collections.singletonList(new Proxy(Proxy.Type.HTTP, address))
						: Collections.singletonList(Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		return this;
	}

	/**
	 * Stops the stand-in server; its address stays routed there, so requests for it are refused.
	 */
	void stopStandInServer() {
		server.stop();
	}

	void close() {
		if (server != null) {
			ProxySelector.setDefault(proxies);
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S service(Class<S> type) {
		return (S) running.get(type);
	}

	/**
	 * Runs what the app started and posted, and lets the given time pass, until nothing is left.
	 */
	void run(long millis) {
		// Time is advanced once: after the first round millis is 0, so later rounds only drain
		// queued work. With run(500), round one starts the queued services and idles 500 ms; if
		// that work started another service, round two starts it and idles 0 ms.
		do {
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				start(intent);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
			millis = 0;
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	void run() {
		run(0);
	}

	/**
	 * Opens a screen from the launcher as a tap on its entry does: the launcher starts it by name
	 * through ActivityLauncher, the started intent builds it, then what it started and posted runs.
	 */
	<A extends Activity> ActivityController<A> open(Class<A> screen) {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		ActivityLauncher.launchByName(launcher, screen.getSimpleName(), screen.getSimpleName());
		// Robolectric records started activities rather than launching them, so the intent is
		// fetched and the screen is built from it, keeping whatever launchByName put in it.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
		run();
		return controller;
	}

	private void bindable(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		// Created once here and kept for every bind and start in the test; its binder is
		// registered for exactly this intent.
		Service service = Robolectric.buildService(type, intent).create().get();
		running.put(type, service);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		Class<?> type;
		try {
			type = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// A bound service gets the start on its single instance, with flags 0 and start id 1 each
		// time; a class that is neither bound nor an IntentService is skipped.
		if (running.containsKey(type)) {
			running.get(type).onStartCommand(intent, 0, 1);
		} else if (IntentService.class.isAssignableFrom(type)) {
			Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create()
					.handleIntent().destroy();
		}
	}
}
