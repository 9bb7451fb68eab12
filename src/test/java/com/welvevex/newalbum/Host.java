/*
 * Acts as the Android host for Robolectric tests. It keeps one ServiceController per service
 * class, wires bindService to those running instances, collects local broadcasts and drains the
 * intents the app starts. The services map is shared by binding, service and run, so a service
 * that a screen binds and later starts is the same instance. A test creates a Host in a field
 * initializer and calls binding before launching an activity, so the activity's binds connect. It
 * calls run, which launch also does, whenever the app may have started services.
 */
package com.welvevex.newalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part that Android does and Robolectric leaves to the caller: one instance of each
 * service the app binds or starts, bound on request, and every started intent delivered to its
 * service (an IntentService handles it at once).
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name. A controller is created on the first request and reused afterwards.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Class names of the services that binding has wired. run drops bind-only intents only for
     * these.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * Incremented per delivered start, so successive startCommand calls get start ids 1, 2, 3 and
     * so on.
     */
    private int startId;
    /**
     * The actions of the app's bind intents, which match on their action. Robolectric lists bind
     * intents among the started ones: those with these actions to a bound service are only ever
     * bound, never started.
     */
    private static final List<String> BOUND_ONLY = Arrays.asList(null, "com.welvevex.newalbum.audio.action.START");
    /**
     * PLAY is bound in binding as well but is not in BOUND_ONLY, so a started PLAY intent still
     * reaches the service.
     */
    private static final String PLAY = "com.welvevex.newalbum.audio.action.PLAY";

    /**
     * LocalBroadcastManager is a process-wide singleton: a fresh one drops the receivers of
     * services that earlier tests left behind.
     */
    Host() {
        try {
            // Setting the private static field to null makes the next getInstance create a new
            // manager, and receiving registers on that one.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Makes bindService to these services connect to their running instances. */
    @SafeVarargs
    final Host binding(Class<? extends Service>... classes) {
        for (Class<? extends Service> cls : classes) {
            // Goes through service() first, so the bound instance is the same one that later
            // started intents reach.
            Service service = service(cls).get();
            bound.add(cls.getName());
            // Each of the three actions the app binds with (null, START and PLAY) gets its own
            // registration, with the binder that onBind returns for that intent.
            for (String action : new String[]{BOUND_ONLY.get(0), BOUND_ONLY.get(1), PLAY}) {
                Intent intent = new Intent(action, null, app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            }
        }
        return this;
    }

    /** Collects the local broadcasts with these actions as they arrive, in the returned list. */
    List<Intent> receiving(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match. An intent
        // with no category matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        List<Intent> received = new ArrayList<>();
        // The receiver is never unregistered. The next Host's reset drops it along with the old
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Appends in delivery order. Delivery happens on the main looper, so the list
                // grows only when that looper is idled.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    <T extends Service> ServiceController<T> service(Class<T> cls) {
        @SuppressWarnings("unchecked")
        ServiceController<T> controller = (ServiceController<T>) services.get(cls.getName());
        if (controller == null) {
            // create() runs onCreate once, here, and not on later lookups.
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
        }
        return controller;
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return activity(cls, intent).get();
    }

    /** Launches like launch, for a caller that later pauses, stops or destroys the activity. */
    <T extends Activity> ActivityController<T> activity(Class<T> cls, Intent intent) {
        // setup drives create, start, postCreate, resume and visible. run then delivers whatever
        // the screen started during those steps.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        run();
        return controller;
    }

    /** Idles the main looper and delivers started intents until none is left. */
    void run() {
        while (true) {
            // Idles first so that starts posted to the main looper are recorded before the next
            // one is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) return;
            // A bind intent that Robolectric recorded as started is dropped for a service that
            // binding already connected.
            if (BOUND_ONLY.contains(intent.getAction()) && bound.contains(intent.getComponent().getClassName())) continue;
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // An IntentService gets a new instance per intent and handles it synchronously on
                // this thread. Any other service is the shared instance and receives the next
                // start id.
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent();
                } else {
                    service(cls).withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
