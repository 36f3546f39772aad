/* Whether a console command worked, and what it wrote. */
package eu.mc.sync.platform;

public record CommandOutcome(boolean success, String output) {

    public static CommandOutcome of(boolean success, String output) {
        return new CommandOutcome(success, output);
    }

    public static CommandOutcome failed(String reason) {
        return new CommandOutcome(false, reason);
    }
}
