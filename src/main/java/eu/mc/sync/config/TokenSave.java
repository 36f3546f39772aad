/* The result of saving a new api token: saved, or failed with a reason. */
package eu.mc.sync.config;

public record TokenSave(String reason) {

    public static TokenSave saved() {
        return new TokenSave(null);
    }

    public static TokenSave failed(String reason) {
        return new TokenSave(reason);
    }

    public boolean isSaved() {
        return reason == null;
    }
}
