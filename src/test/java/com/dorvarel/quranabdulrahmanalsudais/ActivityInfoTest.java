package com.dorvarel.quranabdulrahmanalsudais;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityInfoTest {
    @Test
    public void indexIsThePlaceInTheFirstArrayListingTheClassAndTitleIsTheManifestLabel() {
        Context context = RuntimeEnvironment.getApplication();
        String pkg = context.getPackageName() + ".";

        assertEquals(1, ActivityInfo.indexOf(context, pkg + "Radio71056"));
        assertEquals(0, ActivityInfo.indexOf(context, pkg + "Podcast6950_Episode"));
        assertEquals(-1, ActivityInfo.indexOf(context, pkg + "Unknown"));
        assertEquals(context.getString(R.string.Radio71056_activity_title), ActivityInfo.getTitle(context, 1));
        assertEquals(context.getString(R.string.app_name), ActivityInfo.getTitle(context, -1));
    }
}
