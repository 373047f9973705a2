package valnorel;

import java.util.Random;

/**
 * Random positive ids for engine objects; callers check them against the ids in use.
 */
public final class IdGenerator {

    private static final Random RANDOM = new Random();

    private IdGenerator() {
    }

    public static synchronized int nextId() {
        return 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
    }
}
