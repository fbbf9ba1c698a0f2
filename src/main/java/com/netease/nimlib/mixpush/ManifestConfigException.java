package com.netease.nimlib.mixpush;

/**
 * The app's manifest lacks a declaration a vendor push needs.
 */
public class ManifestConfigException extends Exception {
    public ManifestConfigException(String message) {
        super(message);
    }
}
