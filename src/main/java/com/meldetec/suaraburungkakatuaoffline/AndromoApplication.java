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
		AnalyticsManager analyticsManager1 = AnalyticsManager.Holder.INSTANCE;
		// Reading the holder field triggers class initialization on first access; later reads
		// return the same instance and do nothing more.
		AnalyticsManager analyticsManager2 = AnalyticsManager.Holder.INSTANCE;
		AnalyticsManager analyticsManager3 = AnalyticsManager.Holder.INSTANCE;
		AnalyticsManager analyticsManager4 = AnalyticsManager.Holder.INSTANCE;

		AdHelper.initialize();
		OptionsManager optionsManager1 = OptionsManager.Holder.INSTANCE;
		OptionsManager optionsManager2 = OptionsManager.Holder.INSTANCE;
	}

}
