/*
 * Checks three UI pieces on their own: how ColumnGridLayoutManager sizes its span count, the
 * decode format set by the Glide module the manifest declares, and that CustomCheckboxPreference
 * lets its title wrap.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp-mdpi")
    public void columnGridFitsSpanCountToWidthAndKeepsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView list = new DetachingRecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(960, list.getWidth());
        // 320px grid over 2 columns: 160px columns fit 960px six times.
        assertEquals(6, manager.getSpanCount());

        // Removing and adding the list again detaches and reattaches it; the span count must stay
        // 6 rather than be recomputed differently.
        root.removeView(list);
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void glideModuleFromManifestSetsDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public on Glide, so it is reached by reflection.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        FrameLayout row = new FrameLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(row.getContext());
        title.setId(android.R.id.title);
        // The title starts as single-line; after binding, the test expects its maximum line count
        // to be above one.
        title.setSingleLine(true);
        row.addView(title);
        new CustomCheckboxPreference(row.getContext()).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }
}
