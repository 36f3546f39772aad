/* Stand-in for Velocity's InboundConnection. */
package com.velocitypowered.api.proxy;

public interface InboundConnection {
    boolean isActive();
}
