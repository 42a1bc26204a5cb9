/*
 * Runs the app's launcher screens under Robolectric and prints what each one shows. Before any
 * screen starts, bind builds the two bound services and registers their binders with the shadow
 * application. Each screen is then started and shown, and then torn down, and runServices drains
 * and executes the service starts it recorded. The services map keeps one instance per class
 * across all screens, so binding and starts reach the same object; all are destroyed at the end.
 */
package com.dorvarel.quranabdulrahmanalsudais;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start command under Robolectric (mvn -B test -Dtest=AppStart): resolves the
 * manifest's launcher screens, starts each one and prints its title and visible rows. It
 * prints only; a screen that does not start is reported, not failed.
 * Robolectric runs no service by itself, so this plays the system's part: it hands the bound
 * services' binders to the screens and runs each service start the screens record.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Service class names and actions are built from this prefix, so they must match the
     * manifest's package.
     */
    private static final String PACKAGE = "com.dorvarel.quranabdulrahmanalsudais";
    /**
     * One created service per class name, shared by bind and runServices, so a started service is
     * the same instance whose binder the screens hold.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Increases with each onStartCommand, so every start gets a distinct id, as the system would
     * give.
     */
    private int startId;

    @Test
    public void startLauncherScreens() throws Exception {
        // The binders must be registered before any screen starts, because a screen that binds
        // while starting would otherwise get no connection.
        bind(PACKAGE + ".audio.action.START", PACKAGE + ".AudioService");
        bind(PACKAGE + ".AudioCache.action.START", PACKAGE + ".AudioCacheService");
        // The package restriction keeps the query to this app's own launcher screens.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo info : screens) {
            String name = info.activityInfo.name;
            System.out.println("== " + name);
            Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
            try {
                ActivityController<? extends Activity> screen = Robolectric.buildActivity(type,
                        new Intent(main).setClassName(info.activityInfo.packageName, name)).setup();
                show(screen.get());
                // Tearing the screen down before runServices lets any service starts it records
                // while stopping also run.
                screen.pause().stop().destroy();
                runServices();
            } catch (RuntimeException | LinkageError e) {
                System.out.println("   did not start: " + e);
            }
        }
        // Like the system, end the services, so nothing of this run outlives it.
        for (Service service : services.values()) {
            service.onDestroy();
        }
    }

    /** Creates the service and hands its binder to whoever binds with the action. */
    private void bind(String action, String className) throws Exception {
        Intent intent = new Intent(action).setClassName(PACKAGE, className);
        // Robolectric hands this binder, with the component name, to any bindService call whose
        // intent matches this one.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(className).onBind(intent));
    }

    private Service service(String className) throws Exception {
        Service service = services.get(className);
        if (service == null) {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            // create() runs onCreate, so the service is ready before its binder is taken or
            // onStartCommand is called.
            service = Robolectric.buildService(type).create().get();
            services.put(className, service);
        }
        return service;
    }

    /** Runs each recorded service start: an IntentService's work on a new one, others by onStartCommand. */
    private void runServices() {
        Intent intent;
        // Each call removes one recorded start, so the loop ends once none are left, including
        // starts that the service work itself records.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    // A fresh IntentService is built for each intent and its work runs on this
                    // thread through handleIntent.
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                } else {
                    service(type.getName()).onStartCommand(intent, 0, ++startId);
                }
            } catch (Exception e) {
                // A failing service is printed and skipped, so later starts still run.
                System.out.println("   service " + intent.getComponent().getShortClassName() + " failed: " + e);
            }
            // Idling after each start runs the main-thread messages it posted before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void show(Activity activity) {
        RecyclerView list = null;
        // Waits at most 5 s for the list to fill from background work.
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runServices();
            list = find(activity.getWindow().getDecorView());
            // The loop ends when the screen has no visible list, the list has rows, or time runs
            // out; rows are printed only when a list was found.
            if (list == null || list.getChildCount() > 0 || System.nanoTime() > end) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        // An AppCompat screen's toolbar title is preferred, because the activity title may not be
        // what is shown.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("   title: " + title);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println("   row " + (i + 1) + ":" + row);
        }
    }

    private static RecyclerView find(View view) {
        // Searches depth first and returns the first shown RecyclerView, so a hidden list earlier
        // in the tree is skipped.
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        // Only visible, non-empty texts count; they are joined with " | " in tree order, and the
        // first gets a leading space.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : " ").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
