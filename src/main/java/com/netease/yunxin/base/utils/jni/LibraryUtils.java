/*
 * Finds and loads a native library, accepting libraries shipped under an ABI-suffixed name.
 * findLibrary asks the class loader for the resolved path. loadLibrary tries the plain name, then
 * each device ABI suffix, then an armeabi-v7a suffix, and throws with all errors combined once
 * every attempt has failed.
 */
package com.netease.yunxin.base.utils.jni;

import android.annotation.SuppressLint;
import android.os.Build;

import com.netease.yunxin.base.utils.Compatibility;

import dalvik.system.BaseDexClassLoader;

public class LibraryUtils {

    /**
     * An empty string means this class was not loaded by a BaseDexClassLoader, so no lookup was
     * made.
     */
    public static String findLibrary(String libName) {
        ClassLoader loader = LibraryUtils.class.getClassLoader();
        if (loader instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) loader).findLibrary(libName);
        }
        return "";
    }

    @SuppressLint("NewApi")
    public static void loadLibrary(String libName) throws UnsatisfiedLinkError {
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError plainError) {
            boolean result = false;
            UnsatisfiedLinkError lastAbiError = new UnsatisfiedLinkError();
            String[] abis = null;
            // SUPPORTED_ABIS exists only from Lollipop, hence the version check and NewApi
            // suppression; older devices use the single CPU_ABI value.
            if (Compatibility.runningOnLollipopOrHigher()) {
                abis = Build.SUPPORTED_ABIS;
            }
            if (abis == null) {
                abis = new String[]{Build.CPU_ABI};
            }

            // Example: libName "foo" with ABIs arm64-v8a, armeabi-v7a tries foo_arm64-v8a, then
            // foo_armeabi-v7a, returning at the first that loads.
            for (String abi : abis) {
                try {
                    System.loadLibrary(libName + '_' + abi);
                    result = true;
                } catch (UnsatisfiedLinkError abiError) {
                    lastAbiError = abiError;
                }
                if (result) {
                    return;
                }
            }
            if (!result) {
                try {
                    System.loadLibrary(libName + "_armeabi-v7a");
                } catch (UnsatisfiedLinkError fallbackError) {
                    StringBuilder abisBuilder = new StringBuilder("Supported ABI[ ");
                    for (String abi : abis) {
                        abisBuilder.append(abi).append(" ");
                    }
                    abisBuilder.append("]");
                    // One line each for the plain-name error, the last ABI-suffixed error and the
                    // fallback error.
                    String messages = plainError.getMessage() +
                            '\n' +
                            lastAbiError.getMessage() +
                            '\n' +
                            fallbackError.getMessage() +
                            '\n';
                    throw new UnsatisfiedLinkError("Can not load " + libName + " ," + abisBuilder +
                            "Please use {lib" + libName + ".so or lib" + libName + "_" + Build.CPU_ABI + ".so} \n"
                            + "LinkError: \n" + messages);
                }
            }
        }
    }
}
