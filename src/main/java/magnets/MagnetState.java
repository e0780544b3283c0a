package magnets;

public final class MagnetState {

    /**
     * Every field starts negative, overriding Java's default of zero.
     */
    public MagnetState() {
        col = dir = row = -1;
        mode = -2;
        move = MagnetCanvas.noCode;
    }
    /**
     * A probed magnet after its step: its direction, head column and head row, and the move code
     * that pushed it. mode is the outcome: 0 moved, -1 blocked, 1 sticks, 2 nothing to push.
     */
    int dir;
    int col;
    int row;
    int mode;

    int move;
}
