package com.meldetec.suaraburungkakatuaoffline;

/**
 * Base of the app's dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
