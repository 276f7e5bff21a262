import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tests share one started game; the building is tapped before the map is dragged. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void theMidletStartsAndReachesTheCityMap() {
        GameHarness.startToCity();
        assertEquals(6, GameState.state);
    }

    /** Holding an arrow key, then dragging the pointer, moves the view of the map. */
    @Test
    public void theMapScrollsByArrowKeysAndByDraggingThePointer() {
        GameHarness.startToCity();
        // Lets the start settle before the camera is read.
        GameHarness.frames(40);
        int x = GameState.cameraX;
        int right = GloftWAMP.gameApp.getKeyCode(Canvas.RIGHT);
        GloftWAMP.gameApp.keyPressed(right);
        GameHarness.frames(20);
        GloftWAMP.gameApp.keyReleased(right);
        GameHarness.frames(1);
        assertTrue(GameState.cameraX > x);

        x = GameState.cameraX;
        int y = GameState.cameraY;
        GloftWAMP.gameApp.pointerPressed(100, 100);
        GameHarness.frames(1);
        for (int i = 1; i <= 5; i++) {
            // The pointer moves right and down by 50, 25, and the view moves the other way, so the
            // map follows the pointer.
            GloftWAMP.gameApp.pointerDragged(100 + 10 * i, 100 + 5 * i);
            GameHarness.frames(1);
        }
        GloftWAMP.gameApp.pointerReleased(150, 125);
        GameHarness.frames(1);
        assertTrue(GameState.cameraX < x);
        assertTrue(GameState.cameraY < y);
    }

    /** A tap on the headquarters selects it and opens its menu over it. */
    @Test
    public void aTapOnABuildingSelectsItAndOpensItsMenu() {
        GameHarness.startToCity();
        BattleUnit hq = GameState.findUnitByKind(37);
        // Centres the view on the headquarters so that the tap below lands on the screen.
        GameState.centerViewOn(hq.col, hq.row, true);
        GameHarness.frames(2);
        // Screen position is map position minus the camera.
        GameHarness.tap(hq.posX - GameState.cameraX, hq.posY - GameState.cameraY);
        GameHarness.frames(1);
        assertSame(hq, GameState.selectedUnit);
        assertSame(hq, GameState.focusedUnit);
        assertTrue(GameState.popupId != -1 && GameState.checkElement(GameState.popupId, false));
    }
}
