/* Stand-in for Velocity's ProxyVersion. */
package com.velocitypowered.api.util;

public final class ProxyVersion {

    private final String name;
    private final String version;

    /**
     * Takes no vendor, unlike Velocity's constructor.
     */
    public ProxyVersion(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }
}
