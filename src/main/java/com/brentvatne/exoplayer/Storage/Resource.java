/*
 * Two operations, implemented by ResourceManager: store content under an id, and request a
 * resource with a timeout.
 */
package com.brentvatne.exoplayer.Storage;

import javax.annotation.Nullable;

public interface Resource {
    void addResource(String resource, byte[] content);
    void getResourceEventSender(@Nullable String resource, int timeoutInstance);
}
