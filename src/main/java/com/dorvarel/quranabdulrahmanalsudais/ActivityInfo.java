package com.dorvarel.quranabdulrahmanalsudais;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * A screen's place in the activity class arrays (class names relative to the package) and its
 * title, the label the manifest gives it.
 */
final class ActivityInfo {
    private static final int[] ACTIVITY_ARRAYS = { R.array.activity_000_classes, R.array.hidden_activity_classes };

    private ActivityInfo() {
    }

    /** The context's position in the first activity array that lists it, -1 when none does. */
    static int getIndex(Context context) {
        String className = context.getClass().getName();
        String packageName = context.getPackageName() + ".";
        for (int arrayId : ACTIVITY_ARRAYS) {
            String[] classes = context.getResources().getStringArray(arrayId);
            for (int i = 0; i < classes.length; i++) {
                if (className.equals(packageName + classes[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The title of the top-level screen at index; the app's label for an index outside the list. */
    static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            try {
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the app's label stands for it.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
