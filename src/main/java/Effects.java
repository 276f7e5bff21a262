/**
 * Sounds and blinking for the shop.
 */
public class Effects {

    /** The phase of a blink with the given period: true during the second half. */
    static boolean blink(int period) {
        return SoundPlayer.blinkTimer(period);
    }

    static void playSound(int id) {
        SoundPlayer.playSound(id);
    }
}
