import javax.microedition.lcdui.Graphics;

/**
 * Holds a moving object's fixed-point world position, its velocity and a vertical acceleration
 * term. update advances these by the elapsed ticks, and paint converts the position to screen
 * space and skips objects lying far outside the screen.
 */
public class Sprite {

    public int worldX = -1;
    public int worldY = -1;
    public int velocityX;
    public int velocityY;
    public int accelerationX;
    public int remaining = -1;
    public int spriteIndex;
    public int flagA;
    public int flagB;
    public int flagC;
    public int flagD;
    public byte flagE;
    public byte kind = 0;
    public Object userData;
    public SpriteEngine spriteView;

    Sprite() {
    }

    static int toPixels(int fixed) {
        return Core.fixedToInt(fixed);
    }

    /**
     * remaining starts at -1, so a new sprite is not alive until remaining is set above zero.
     */
    public boolean isAlive() {
        return remaining > 0;
    }

    public void update(int delta) {
        worldX += scaleBy(velocityX, delta);
        worldY += scaleBy(velocityY, delta);
        // accelerationX is subtracted from velocityY, so a positive value lowers velocityY on
        // every step.
        velocityY -= scaleBy(accelerationX, delta);
        switch (kind) {
        default: return;
        }
    }

    // Scales a rate by the elapsed time, in twentieths.
    public int scaleBy(int value, int ticks) {
        // Integer division truncates toward zero. A rate of 40 over 10 ticks gives 20, while 3
        // over 5 ticks gives 0, so small rates over short steps add nothing.
        return value * ticks / 20;
    }

    public void clear() {
        userData = null;
        spriteView = null;
    }

    public void onDeactivate() {
    }

    public void paint(Graphics g) {
        int screenX = GameHelper.viewToWorldX(toPixels(worldX));
        int screenY = GameHelper.viewToWorldY(toPixels(worldY));
        // The cull below uses the values after MenuController.toScreen: mapSize must lie in
        // -100..420 and mapEnd in -100..340.
        int mapSize = MenuController.toScreen(screenX);
        int mapEnd = MenuController.toScreen(screenY);
        // Skip sprites lying more than 100px outside the screen.
        if (mapSize < -100 || mapSize > 420) return;
        if (mapEnd < -100 || mapEnd > 340) return;

        int clip = 0;
        int focus = 0;
        switch (kind) {
        default: if (clip != 0) GameState.spriteSheets[spriteIndex].paintFrame(g, focus, screenX, screenY, 0); return;
        }
    }
}
