package com.meldetec.suaraburungkakatuaoffline;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's Application base, which is not rebuilt here: it
 * registers for nothing and receives nothing.
 */
public class AirBopApplication extends Application {
}
