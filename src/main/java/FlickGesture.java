/**
 * The map drag as a gesture.
 */
class FlickGesture {
    /** The pointer moved far enough in the current drag to count as a flick, not a tap. */
    static boolean isFlickStrong() {
        return BattleScreen.isFlickStrong();
    }
}
