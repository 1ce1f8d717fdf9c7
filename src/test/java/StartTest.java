import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	@Test
	public void introRunsThenTitleMenuWithItsImages() throws Exception {
		GameCanvas c = Game.start();
		assertEquals(0, c.gameState);
		Game.atTitle();
		assertNotNull(c.titleImage);
		assertNotNull(c.arrowImage);
		assertEquals(20, c.arrowImage.getWidth());
		assertEquals(15, c.arrowImage.getHeight());
		assertEquals(0, c.gameMenuIndex);
	}
}
