package com.brarovex.scaryvoice.horrorsounds;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.leakcanary.RefWatcher;

public class AndromoApplication extends AirBopApplication {
	private RefWatcher refWatcher;

	/**Reference to the Application context.*/
	static Context appContext;

	/**Resources for the app.*/
	private static Resources appResources;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed here, before onCreate, so classes in secondary dex files can
		// load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		refWatcher = RefWatcher.DISABLED;
		// These static fields stay null until onCreate has run.
		appResources = getResources();
		appContext = getApplicationContext();

		// Reading the holders creates the singletons at start-up
		AppComponents components = AppComponents.Holder.INSTANCE;

		// Runs after the component singletons exist and before the registry holder is first read.
		StartupTasks.run();

		AppRegistry registry = AppRegistry.Holder.INSTANCE;
	}
}
