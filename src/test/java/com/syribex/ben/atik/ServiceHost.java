/*
 * Plays the system's role for the app's services during Robolectric tests. Each service class gets
 * one ServiceController, created lazily by controller and kept in services, so service,
 * bindService and started intents all reach the same instance. The constructor creates the bound
 * services and registers their binders. run loops: it idles the main looper, delivers queued start
 * intents with rising start ids and idles each IntentService's worker looper, until no new start
 * intent is queued. runUntil repeats run with short sleeps while work on other threads finishes.
 */
package com.syribex.ben.atik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part that Robolectric leaves out: creates the services that the app starts
 * or binds, hands the bound ones' binders to bindService, delivers each started intent to its
 * service and lets the services' worker threads and the main looper run.
 */
public final class ServiceHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * The map is keyed by class name, so an intent's component and a Class both reach the same
     * controller.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * This is incremented for each delivered intent, so every startCommand gets a distinct id
     * starting at 1.
     */
    private int startId;

    /** The radio stand-in on the sample data's port, or null when another run's stand-in serves it. */
    static RadioServer startSampleRadio() throws IOException {
        try {
            return RadioServer.start(8000);
        } catch (BindException e) {
            return null;
        }
    }

    /** The given services answer bindService with their own binder; create them before binding. */
    @SafeVarargs
    public ServiceHost(Class<? extends Service>... bound) {
        for (Class<? extends Service> type : bound) {
            // Building the controller calls onCreate before onBind, so the registered binder comes
            // from a created service.
            Service service = controller(type.getName()).get();
            ComponentName name = new ComponentName(app, type);
            shadowApp.setComponentNameAndServiceForBindService(name, service.onBind(new Intent(app, type)));
        }
    }

    /** The running instance of a service, created on first use. */
    public <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    /** Delivers every started intent and runs the loopers until nothing is left to do. */
    public void run() {
        do {
            // The main looper runs first, so work the activity posted can start services before
            // the queue is drained.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                // Intents without an explicit component are dropped, because no class can be
                // resolved for them.
                if (intent.getComponent() != null) {
                    // startCommand runs onStartCommand. For an IntentService this queues the
                    // intent on its worker looper, which the loop below idles.
                    controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                }
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                Looper worker = workerLooper(controller.get());
                if (worker != null) {
                    shadowOf(worker).idle();
                }
            }
            // A final idle delivers what the workers posted back to the main thread; the loop
            // repeats while that queued new start intents.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowApp.peekNextStartedService() != null);
    }

    /** Runs until the condition holds; background work (downloads, tasks) gets up to ten seconds. */
    public void runUntil(BooleanSupplier condition) {
        // The deadline is ten seconds of wall time, because downloads run on real threads that the
        // loopers don't control.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // The 20 ms sleep between checks gives those threads time to progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    private static Looper workerLooper(Service service) {
        if (!(service instanceof IntentService)) {
            return null;
        }
        try {
            // IntentService keeps its worker looper in a private field, which is read here by
            // reflection; if the field is missing, the test fails.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
