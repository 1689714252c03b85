/*
 * An Application subclass that installs MultiDex first and keeps the application context and
 * resources in static fields. At process start it touches several singleton holders and runs
 * AppInitializer.initialize() once.
 */
package com.syribex.ben.atik;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;
    private com.squareup.a.a singleton;

    /**
     * Returns null until onCreate has run.
     */
    static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext, which it needs, and before onCreate, so classes in
        // secondary dex files can load later.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        singleton = com.squareup.a.a.a;
        resources = getResources();
        appContext = getApplicationContext();

        // Force creation & activation
        SocialManager instagramManager = SocialManager.Holder.INSTANCE;
        // Reading Holder.INSTANCE initializes the holder class on first access. These reads all
        // yield the same instance, one per holder.
        SocialManager facebookManager = SocialManager.Holder.INSTANCE;
        SocialManager twitterManager = SocialManager.Holder.INSTANCE;
        SocialManager googlePlusManager = SocialManager.Holder.INSTANCE;

        AppInitializer.initialize();
        AnalyticsManager googleAnalyticsManager = AnalyticsManager.Holder.INSTANCE;
        AnalyticsManager firebaseAnalyticsManager = AnalyticsManager.Holder.INSTANCE;
    }

}
