import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the MIDlet entry point. It builds the game on first start, forwards pause and resume,
 * and writes the save stores when the application is destroyed.
 */
public class GloftWAMP extends MIDlet {

	public static GameState gameApp;
	public static GloftWAMP instance;

	public GloftWAMP() {
		instance = this;
	}

	public void startApp() {
		// startApp runs again after each pause. The game is therefore built and initialised only
		// on the first start; later starts only resume it.
		if (gameApp == null) {
			gameApp = new GameState(this, Display.getDisplay(this));
			gameApp.init();
		}
		gameApp.resume();
	}

	public void pauseApp() {
		gameApp.pause();
	}

	public void destroyApp(boolean unconditional) {
		if (gameApp != null) {
			gameApp = null;
		}
		// Nothing is saved when GameState.state is 10. In any other state, every store below is
		// written in this order.
		if (GameState.state != 10) {
			LotteryScene.saveLotteryData();
			SaveData.updateAllUnits();
			GameState.saveOnExit();
			SaveData.saveTriggersRecord();
			SaveData.saveGdtRecord();
			SaveData.saveUdtRecord();
			GameHelper.saveMapData();
			MenuScreen.saveGame();
		}
	}

}
