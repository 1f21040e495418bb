/**
 * Holds one global, mutable sound switch, on by default.
 */
public final class Config {
    public static boolean soundEnabled = true;
}
