package com.netease.yunxin.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class or member that is looked up by name (reflection, JNI) and must keep its name.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
