package app.core;

final class Defaults {
    public static final Defaults INSTANCE;

    private Defaults() {
    }

    public static final Config defaultConfig() {
        // Builds a new Config on every call, so callers never share one instance.
        return new Config(2, 1, 0);
    }

    static {
        Defaults defaults = new Defaults();
        INSTANCE = defaults;
    }
}
