package com.netease.yunxin.base.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotated int takes one of the listed values.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface IntDef {
    int[] value();
}
