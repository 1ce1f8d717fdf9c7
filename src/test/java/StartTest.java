/*
 * Checks that the game starts in state 0 and, once at the title, holds its title image, a 20 by 15
 * arrow and menu index 0, and that packed bytes and images still load when resource streams skip
 * at most 1000 bytes per call. The second test defines its own copy of GameCanvas in a child
 * loader so its resource reads pass through the capped stream, then reaches that copy only by
 * reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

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

	/** InputStream.skip may pass fewer bytes than asked: the last image in the packed file still loads whole. */
	@Test
	public void imagesLoadWhenTheResourceStreamSkipsInSmallSteps() throws Exception {
		// Loaded through the normal loader, this canvas supplies the expected bytes.
		GameCanvas plain = Game.start();
		ClassLoader smallSkips = new ClassLoader(GameCanvas.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Every other class comes from the parent, so Game and EvilMIDlet stay the same
				// types the copy's constructor expects.
				if (!name.equals("GameCanvas")) {
					return super.loadClass(name, resolve);
				}
				try {
					byte[] code = Files.readAllBytes(Paths.get(getParent().getResource("GameCanvas.class").toURI()));
					return defineClass(name, code, 0, code.length);
				} catch (Exception e) {
					throw new ClassNotFoundException(name, e);
				}
			}

			@Override
			public InputStream getResourceAsStream(String name) {
				return new FilterInputStream(getParent().getResourceAsStream(name)) {
					@Override
					public long skip(long n) throws IOException {
						// A 28388-byte skip now takes many calls, so a reader that skips only once
						// stops short.
						return super.skip(Math.min(n, 1000));
					}
				};
			}
		};
		// This class differs from the plain GameCanvas, so it cannot be cast to it.
		Class<?> type = smallSkips.loadClass("GameCanvas");
		Constructor<?> make = type.getDeclaredConstructor(EvilMIDlet.class);
		make.setAccessible(true);
		Object c = make.newInstance(Game.midlet);
		Method load = type.getDeclaredMethod("loadResourceBytes", int.class, int.class, int.class);
		load.setAccessible(true);
		// The last image, 244 bytes at 28388, after the other thirteen.
		assertArrayEquals(plain.loadResourceBytes(5, 28388, 244), (byte[]) load.invoke(c, 5, 28388, 244));
		Method image = type.getDeclaredMethod("loadPackedImage", int.class);
		image.setAccessible(true);
		assertNotNull(image.invoke(c, 13));
	}
}
