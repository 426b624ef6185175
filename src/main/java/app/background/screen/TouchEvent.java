package app.background.screen;

/**
 * A touch queued by the TouchHandler for the editor's update: where it is and what kind it is.
 */
public final class TouchEvent {
    /**
     * type holds one of these three values, which are the values markDown, markUp and markMove
     * return.
     */
    public static final int TOUCH_DOWN = 0;
    public static final int TOUCH_UP = 1;
    public static final int TOUCH_DRAGGED = 2;

    public int type;
    public int x;
    public int y;

    /** The kinds as the TouchHandler marks them. */
    public static final class TouchEvents {
        public static int markDown() {
            return TOUCH_DOWN;
        }

        public static int markUp() {
            return TOUCH_UP;
        }

        public static int markMove() {
            return TOUCH_DRAGGED;
        }
    }
}
