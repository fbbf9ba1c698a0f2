/*
 * Tests LibraryUtils native loading under Robolectric. A missing library must throw
 * UnsatisfiedLinkError whose message names the ABI-suffixed names it also tried, and findLibrary
 * must return an empty string when nothing can be found.
 */
package com.netease.yunxin.base.utils.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryUtilsTest {
    @Test
    public void missingLibraryTriesTheFallbackNamesAndFails() {
        try {
            // No library of this name exists, so every candidate name fails and the call must
            // throw.
            LibraryUtils.loadLibrary("no_such_sdk");
            fail();
        } catch (UnsatisfiedLinkError e) {
            String message = e.getMessage();
            assertTrue(message, message.contains("Can not load no_such_sdk"));
            assertTrue(message, message.contains("no_such_sdk_armeabi-v7a"));
            // Besides the armeabi-v7a suffix, the message must name the suffix taken from the last
            // entry of Build.SUPPORTED_ABIS.
            assertTrue(message, message.contains("no_such_sdk_" + Build.SUPPORTED_ABIS[Build.SUPPORTED_ABIS.length - 1]));
        }
    }

    @Test
    public void findLibraryOutsideADexLoaderIsEmpty() {
        // Under Robolectric's class loader, no library path is found and the result is an empty
        // string, not null.
        assertEquals("", LibraryUtils.findLibrary("no_such_sdk"));
    }
}
