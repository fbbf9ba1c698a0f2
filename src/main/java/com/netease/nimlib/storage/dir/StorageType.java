package com.netease.nimlib.storage.dir;

/**
 * The SDK's storage directories, each under the app's files directory.
 */
public enum StorageType {
    TYPE_LOG("nim/log");

    final String path;

    StorageType(String path) {
        this.path = path;
    }
}
