/*
 * Checks that the Glide instance built for the app applies the app's module configuration, by
 * reading its decode format through reflection.
 */
package com.mivorio.dev662530.app827090;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @After
    public void tearDown() throws Exception {
        // Glide.get keeps one process-wide instance; calling the private tearDown lets the next
        // test build a fresh one.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    @Test
    public void glideAppliesTheModuleFromTheManifest() throws Exception {
        // Glide's own default is PREFER_RGB_565; only GlideConfiguration.applyOptions changes it.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
