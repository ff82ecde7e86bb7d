package com.meldetec.suaraburungkakatuaoffline;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private a bus;

	/** The static Resources object. */
	private static Resources resources;
	private static Context appContext;

	static Resources getAppResources() {
		return resources;
	}

	static Context getAppContext() {
		return appContext;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run in attachBaseContext, before any class from a secondary dex
		// file is loaded.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		bus = a.a;

		// setup the resources
		AndromoApplication.resources = getResources();
		// set the app context
		AndromoApplication.appContext = getApplicationContext();
		// touch the singletons so they get initialized
		// Reading the holder field triggers class initialization.
		AnalyticsManager analyticsManager = AnalyticsManager.Holder.INSTANCE;

		AdHelper.initialize();
		OptionsManager optionsManager = OptionsManager.Holder.INSTANCE;
	}

}
