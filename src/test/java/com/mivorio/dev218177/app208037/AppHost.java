package com.mivorio.dev218177.app208037;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The host's part under Robolectric: what a device does for the app and Robolectric leaves undone.
 * It runs the services the app starts (one instance per service), hands bindService the real binders, destroys
 * a service once it has stopped itself, or was only bound, and has no client bound any more, gives MediaPlayer
 * its media, and idles the loopers.
 * Shared by the start and the tests.
 */
public final class AppHost {
	/** Length of every media item the player is given, in ms. */
	public static final int MEDIA_DURATION_MS = 60000;

	private static final Map<Class<?>, Service> services = new HashMap<>();
	private static final Map<Service, Integer> lastStartIds = new HashMap<>();
	private static int startId;

	private AppHost() {
	}

	/** Sets up the host for a fresh application and starts the feed host. */
	public static Application start() {
		FeedHost.start();
		services.clear();
		lastStartIds.clear();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
			for (ServiceInfo si : info.services) {
				Class<?> cls = Class.forName(si.name);
				if (IntentService.class.isAssignableFrom(cls))
					continue;
				ComponentName component = new ComponentName(app, si.name);
				final Class<? extends Service> serviceClass = cls.asSubclass(Service.class);
				// The binder reaches the service's current instance, created on the first bind after a destroy.
				IBinder binder = new AudioBinder<Service>(null) {
					@Override
					public Service getService() {
						return service(serviceClass);
					}
				};
				for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForService(component)) {
					for (Iterator<String> it = filter.actionsIterator(); it.hasNext();) {
						Intent intent = new Intent(it.next()).setPackage(app.getPackageName());
						shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return app;
	}

	/** The one instance of a service, created on first use. */
	public static <T extends Service> T service(Class<T> cls) {
		Service service = services.get(cls);
		if (service == null) {
			// Kept before onCreate, since creating runs the main looper, whose binds may ask for it again.
			ServiceController<T> controller = Robolectric.buildService(cls);
			service = controller.get();
			services.put(cls, service);
			controller.create();
		}
		return cls.cast(service);
	}

	/** Runs the services started so far, without waiting for their background work. */
	public static boolean deliver() {
		Application app = RuntimeEnvironment.getApplication();
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			any = true;
			// Robolectric lists the intents bound with among the started ones: the app binds with its START actions.
			if (intent.getAction() != null && intent.getAction().endsWith(".action.START"))
				continue;
			Class<?> cls;
			try {
				if (intent.getComponent() != null) {
					cls = Class.forName(intent.getComponent().getClassName());
				} else {
					ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
					if (ri == null)
						throw new IllegalStateException("No service for " + intent);
					cls = Class.forName(ri.serviceInfo.name);
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			Service service = service(cls.asSubclass(Service.class));
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return any;
	}

	/** Runs started services and idles every looper until nothing is left to do. */
	public static void run() {
		for (int round = 0; round < 50; round++) {
			boolean any = deliver();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
					shadowOf(looper).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
			any |= stopFinished();
			if (!any && !shadowOf(Looper.getMainLooper()).isIdle())
				continue;
			if (!any && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null)
				return;
		}
	}

	/**
	 * Destroys the services that stopped themselves after their last start, or were never started, and that no
	 * client is bound to, as a device does.
	 */
	private static boolean stopFinished() {
		boolean any = false;
		Set<String> bound = boundServices();
		for (Iterator<Service> it = services.values().iterator(); it.hasNext();) {
			Service service = it.next();
			ShadowService shadow = shadowOf(service);
			Integer last = lastStartIds.get(service);
			if (!bound.contains(service.getClass().getName()) && (last == null || shadow.getStopSelfId() == last
					|| shadow.getStopSelfResultId() == last || (service instanceof IntentService && shadow.isStoppedBySelf()))) {
				it.remove();
				lastStartIds.remove(service);
				service.onDestroy();
				any = true;
				break; // its unbinds may free another, which the next round sees
			}
		}
		return any;
	}

	/** The class names of the services that a connection is bound to, from what Robolectric keeps of each bind. */
	private static Set<String> boundServices() {
		Set<String> names = new HashSet<>();
		try {
			Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForServiceConnection");
			field.setAccessible(true);
			Map<?, ?> data = (Map<?, ?>) field.get(Shadow.extract(InstrumentationRegistry.getInstrumentation()));
			for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
				Object bind = data.get(connection);
				if (bind != null) {
					Field component = bind.getClass().getField("componentNameForBindService");
					component.setAccessible(true);
					names.add(((ComponentName) component.get(bind)).getClassName());
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return names;
	}
}
