package com.lannefen.lekaremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    @Test
    public void opensLinkWithViewerTheme() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("link", "localhost:7444");
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
        assertEquals("http://localhost:7444/", shadowOf(viewer.web).getLastLoadedUrl());
        assertEquals(R.style.ViewerTheme, (int) shadowOf(viewer).callGetThemeResId());
    }
}
