package com.netease.nimlib.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks an interface that NIMClient.getService hands out.
 */
@Target(ElementType.TYPE)
public @interface ServiceInterface {
}
