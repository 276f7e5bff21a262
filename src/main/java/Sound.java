/**
 * The name under which MenuController and SceneHelper reach the sound functions: every member is
 * SoundPlayer's own static, inherited.
 */
class Sound extends SoundPlayer {
    /**
     * Private, so no Sound is ever made; callers go through the class name alone.
     */
    private Sound() {
    }
}
