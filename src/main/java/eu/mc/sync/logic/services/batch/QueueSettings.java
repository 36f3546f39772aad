/* How often queued events are synced with the service, and how many go in one sync. */
package eu.mc.sync.logic.services.batch;

public record QueueSettings(int intervalSeconds, int batchSize) {
}
