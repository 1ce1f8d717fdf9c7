import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit (item 9) ends the game: the host destroys the MIDlet and shows its launcher. */
public class ExitTest {

	@Test
	public void exitItemDestroysTheMidlet() throws Exception {
		GameCanvas c = Game.atTitle();
		Game.menuItem(c, 9);
		Game.until(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet, 5000);
	}
}
