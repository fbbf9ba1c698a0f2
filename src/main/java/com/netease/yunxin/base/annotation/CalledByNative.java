package com.netease.yunxin.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a Java method or constructor that native code calls through JNI.
 */
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
}
