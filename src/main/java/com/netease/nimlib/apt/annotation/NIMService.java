package com.netease.nimlib.apt.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Names a service interface of the SDK.
 */
@Target(ElementType.TYPE)
public @interface NIMService {
    String value();
}
