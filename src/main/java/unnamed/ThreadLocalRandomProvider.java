package unnamed;

import java.util.Random;

public final class ThreadLocalRandomProvider extends d0 {
    public final gl randomHolder = new gl((byte) 0);

    @Override
    public final Random a() {
        Object obj = this.randomHolder.get();
        // Fails here with NullPointerException if the holder gives null.
        obj.getClass();
        return (Random) obj;
    }
}
