package com.netease.yunxin.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter key that an app may write.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Writable {
}
