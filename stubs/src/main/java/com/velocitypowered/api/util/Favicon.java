/* Stand-in for Velocity's Favicon: a PNG as a data URL. */
package com.velocitypowered.api.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public final class Favicon {

    private final String base64Url;

    public Favicon(String base64Url) {
        this.base64Url = base64Url;
    }

    /**
     * Encodes file bytes unchecked; Velocity requires a 64x64 image.
     */
    public static Favicon create(Path image) throws IOException {
        return new Favicon("data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(image)));
    }

    public String getBase64Url() {
        return base64Url;
    }
}
