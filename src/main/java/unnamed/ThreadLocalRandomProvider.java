/*
 * Gives AbstractPlatformRandom the Random held by randomHolder, reading it again on each getImpl
 * call.
 */
package unnamed;

import java.util.Random;

public final class ThreadLocalRandomProvider extends AbstractPlatformRandom {
    public final RandomThreadLocal randomHolder = new RandomThreadLocal((byte) 0);

    @Override
    public final Random getImpl() {
        Object obj = this.randomHolder.get();
        // Throws NullPointerException if the holder yields null.
        obj.getClass();
        return (Random) obj;
    }
}
