package com.netease.nimlib.biz.response;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares which packets a Response class decodes: its service id and its command ids. The class
 * is registered with RequestDispatcher.register (plugins do it through getResponseHandlers);
 * packets of ids that no class declares decode as a bare NetResponse.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ResponseID {
    int service();

    int[] command();
}
