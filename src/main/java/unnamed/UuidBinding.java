/*
 * Groups a UUID, a WorkSpec and a LinkedHashSet of entries under final references for subclasses,
 * keeping the set as given.
 */
package unnamed;

import java.util.LinkedHashSet;
import java.util.UUID;

import androidx.work.impl.model.WorkSpec;

public abstract class UuidBinding {
    public final LinkedHashSet entries;
    public final WorkSpec workSpec;
    public final UUID uuid;

    public UuidBinding(UUID uuid, WorkSpec workSpec, LinkedHashSet entries) {
        this.uuid = uuid;
        this.workSpec = workSpec;
        this.entries = entries;
    }
}
