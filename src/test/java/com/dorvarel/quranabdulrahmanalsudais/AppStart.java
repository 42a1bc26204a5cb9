package com.dorvarel.quranabdulrahmanalsudais;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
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

import java.util.List;

/**
 * The app's start command under Robolectric (mvn -B test -Dtest=AppStart): resolves the
 * manifest's launcher screens, starts each one that is built and prints its title and visible
 * rows. It prints only; a screen that is not built or does not start is reported, not failed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void startLauncherScreens() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        for (ResolveInfo info : screens) {
            String name = info.activityInfo.name;
            System.out.println("== " + name);
            Class<? extends Activity> type;
            try {
                type = Class.forName(name, false, AppStart.class.getClassLoader()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("   not built yet");
                continue;
            }
            try {
                show(Robolectric.buildActivity(type, new Intent(main).setClassName(info.activityInfo.packageName, name))
                        .setup().get());
            } catch (RuntimeException | LinkageError e) {
                System.out.println("   did not start: " + e);
            }
        }
    }

    private static void show(Activity activity) {
        RecyclerView list = null;
        long end = SystemClock.uptimeMillis() + 3000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            list = find(activity.getWindow().getDecorView());
            if (list == null || list.getChildCount() > 0 || SystemClock.uptimeMillis() > end) {
                break;
            }
            SystemClock.sleep(100);
        }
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
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.append(out.length() > 0 ? " | " : " ").append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
