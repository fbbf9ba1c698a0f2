package com.netease.nimlib.config.log;

/**
 * The logs whose configuration LogConfigFactory gives.
 */
public enum LogType {
    TYPE_LOG
}
