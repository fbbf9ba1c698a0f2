package com.netease.yunxin.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter key that the engine reads while a session runs.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Runtime {
}
