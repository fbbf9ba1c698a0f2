package com.huawei.hms.api;

/**
 * Stand-in for the Huawei HMS SDK's API client: only its name is looked up, to tell that the HMS
 * SDK is in the app.
 */
public class HuaweiApiClient {
}
