package com.netease.nimlib.service;

/**
 * Base of each service implementation that NIMClient.getService hands out. A plugin maps the
 * service's interface to its implementation class; the core creates one instance of it through
 * its public no-argument constructor, on the first getService.
 */
public abstract class AbstractService {
}
