import org.junit.Test;
import org.microemu.MIDletBridge;

/** The right soft key on the title ends the game as the Exit item does. */
public class QuitTest {

	@Test
	public void rightSoftKeyOnTheTitleDestroysTheMidlet() throws Exception {
		GameCanvas c = Game.atTitle();
		Game.press(c, Game.RIGHT);
		Game.press(c, Game.RIGHT_SOFT);
		Game.until(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet, 5000);
	}
}
