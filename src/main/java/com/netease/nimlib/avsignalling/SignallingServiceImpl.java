/*
 * Implements SignallingService with no members beyond what AbstractService supplies.
 */
package com.netease.nimlib.avsignalling;

import com.netease.nimlib.sdk.avsignalling.SignallingService;
import com.netease.nimlib.service.AbstractService;

public class SignallingServiceImpl extends AbstractService implements SignallingService {
}
