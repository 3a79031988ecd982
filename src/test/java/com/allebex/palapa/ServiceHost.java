/*
 * Test support that drives AudioCacheService and the services it starts without the system's help.
 * A test calls start to get the running instance through its binder, send to deliver further
 * intents, and await to block until a given status broadcast arrives. Both entry points end in
 * runStarted, which drains Robolectric's queue of started services into one controller per class.
 * runUntil repeats that drain and idles the main looper until a condition holds or ten seconds
 * pass.
 */
package com.allebex.palapa;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static com.allebex.palapa.AudioCacheService.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part under Robolectric, which records started services but runs none: each
 * recorded intent runs on the one instance of its service, and the main looper is idled while
 * the services' worker threads finish. It keeps every broadcast that AudioCacheService sends.
 */
class ServiceHost
{
	final Application application = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * When set, every broadcast is printed here as it arrives.
	 */
	PrintStream log;
	/**
	 * Keyed by service class name; a controller is created on the first intent for its class and
	 * reused after that, so later intents reach the same instance.
	 */
	final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Shared by all services and incremented before use, so start ids begin at 1 and never repeat.
	 */
	private int startId;
	
	ServiceHost()
	{
		// One filter carries the status action and each result action, so the receiver records
		// every kind of broadcast in the order it arrives.
		IntentFilter filter = new IntentFilter(ACTION_STATUS_CHANGE);
		for(String action : new String[] {ACTION_ERROR, ACTION_SAVED, ACTION_LOADED, ACTION_DOWNLOADED, ACTION_DOWNLOADING, ACTION_CANCELLED, ACTION_DELETED, ACTION_ALREADY_IN_CACHE})
		{
			filter.addAction(action);
		}
		filter.addCategory(CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
				if(log != null)
				{
					log.println(intent.getAction() + " " + intent.getExtras());
				}
			}
		}, filter);
	}
	
	/**
	 * Starts the service as an app does, with ACTION_START, and binds it.
	 */
	@SuppressWarnings("unchecked")
	AudioCacheService start()
	{
		Intent intent = new Intent(application, AudioCacheService.class).setAction(ACTION_START);
		application.startService(intent);
		runStarted();
		// runStarted has already created the controller, so the lookup cannot miss; onBind is
		// called straight on that instance, and the cast requires its binder to be a
		// ServiceBinder.
		return ((ServiceBinder<AudioCacheService>)services.get(AudioCacheService.class.getName()).get().onBind(intent)).getService();
	}
	
	void send(Intent intent)
	{
		application.startService(intent.setClass(application, AudioCacheService.class));
		runStarted();
	}
	
	void runStarted()
	{
		Intent intent;
		// Loops until the queue is empty, so services started by the services themselves during
		// startCommand are run in the same call.
		while((intent = shadowOf(application).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			if(controller == null)
			{
				try
				{
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
				}
				catch(ClassNotFoundException exception)
				{
					throw new IllegalStateException(exception);
				}
				services.put(name, controller);
			}
			// Flags are always 0.
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}
	
	void runUntil(BooleanSupplier condition)
	{
		// Each pass runs newly started services, idles the main looper so posted work and local
		// broadcasts are delivered, then sleeps 5 ms so worker threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out; broadcasts: " + broadcasts);
			}
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(5);
			}
			catch(InterruptedException exception)
			{
				throw new IllegalStateException(exception);
			}
		}
	}
	
	/**
	 * Runs until a broadcast of the action arrives, and takes the first one from the list.
	 */
	Intent await(String action)
	{
		runUntil(() -> find(action) != null);
		// find is called again because the condition keeps no result; removing the match means a
		// second await for the same action waits for a later broadcast.
		Intent intent = find(action);
		broadcasts.remove(intent);
		return intent;
	}
	
	Intent find(String action)
	{
		// Scans in arrival order and returns null when no broadcast has that action.
		for(Intent intent : broadcasts)
		{
			if(action.equals(intent.getAction()))
			{
				return intent;
			}
		}
		return null;
	}
}
