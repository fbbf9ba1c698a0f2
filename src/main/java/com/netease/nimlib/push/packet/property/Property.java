package com.netease.nimlib.push.packet.property;

/**
 * The name requests use for a property they pack; the same thing as PropertyMap.
 */
public class Property extends PropertyMap {
}
