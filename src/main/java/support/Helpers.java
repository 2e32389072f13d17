package support;

/** Small helpers shared by the library. */
public final class Helpers {
    private Helpers() {
    }

    /** Takes the value and does nothing with it. */
    public static void consume(Object value) {
    }
}
