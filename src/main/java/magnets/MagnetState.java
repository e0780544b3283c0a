package magnets;

public final class MagnetState {

    /**
     * Every field starts negative, overriding Java's default of zero.
     */
    public MagnetState() {
        lastY = lastX = lastZ = -1;
        mode = -2;
        timeoutMillis = -4500;
    }
    int lastX;
    int lastY;
    int lastZ;
    int mode;

    int timeoutMillis;
}
