package com.syribex.ben.atik;

import android.app.Application;

/**
 * Stand-in for the AirBop push-notification service's Application base class. The push service
 * is not part of this build; the stand-in is a plain Application.
 */
public class AirBopApplication extends Application {
}
