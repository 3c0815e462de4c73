package unnamed;

import java.util.LinkedHashSet;
import java.util.UUID;

public abstract class UuidBinding {
    public final LinkedHashSet entries;
    public final kl0 descriptor;
    public final UUID uuid;

    /**
     * The caller's set is kept itself, not a copy, so later changes to it show here.
     */
    public UuidBinding(UUID uuid, kl0 descriptor, LinkedHashSet entries) {
        this.uuid = uuid;
        this.descriptor = descriptor;
        this.entries = entries;
    }
}
