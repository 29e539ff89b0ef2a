import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Rule;
import org.junit.rules.Timeout;

/**
 * Starts CMIDlet in MicroEmulator (headless, record store in memory) once per JVM, lets its own
 * frame thread run the splash screens, then stops that thread's painting (pauseGame) so a test
 * drives frames itself through the canvas's keyPressed, keyReleased and paint. get, set and call
 * reach AppController's private statics.
 */
class Emu
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_L = -6, SOFT_R = -7, FIRE = '5';
	static AppController app;
	static Image shot;
	static Graphics g;
	static long splashMillis;
	/** A test that hangs (say, a path search that never ends) fails instead. */
	@Rule
	public Timeout limit = Timeout.seconds(60);

	static void start() throws Exception
	{
		if(app != null)
		{
			return;
		}
		long t = System.currentTimeMillis();
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "game.jad", "CMIDlet"});
		while(AppController.screenState != 3 && System.currentTimeMillis() - t < 20000)
		{
			Thread.sleep(10);
		}
		splashMillis = System.currentTimeMillis() - t;
		AppController.pauseGame();
		Thread.sleep(200);
		app = CMIDlet.appController;
		shot = Image.createImage(176, 220);
		g = shot.getGraphics();
	}

	static void frame()
	{
		app.paint(g);
	}

	/** Presses and releases a key, one frame each, as the handset would over two frames. */
	static void press(int... keys)
	{
		for(int k : keys)
		{
			app.keyPressed(k);
			frame();
			app.keyReleased(k);
			frame();
		}
	}

	/** Runs frames until cond holds; false if it still fails after max frames. */
	static boolean until(BooleanSupplier cond, int max)
	{
		for(int i = 0;i < max;i++)
		{
			if(cond.getAsBoolean())
			{
				return true;
			}
			frame();
		}
		return cond.getAsBoolean();
	}

	static int screen()
	{
		return num("screenId");
	}

	/** Whether menu screen id is showing. */
	static boolean at(int id)
	{
		return AppController.screenState == 3 && screen() == id;
	}

	/** Moves the menu selection down to item and chooses it. */
	static void pick(int item)
	{
		for(int i = 0;i < 12 && num("selectedIndex") != item;i++)
		{
			press(DOWN);
		}
		press(FIRE);
	}

	/** The first actor of a type and subtype in the level, or null. */
	static Actor find(int type, int subtype)
	{
		for(Actor a : AppController.actors)
		{
			if(a != null && a.type == type && a.subtype == subtype)
			{
				return a;
			}
		}
		return null;
	}

	/** Loads level as the briefing's Start does and runs frames until play begins. */
	static void play(int level)
	{
		AppController.currentLevel = (byte)level;
		call("runMenuAction", 16);
		if(!until(() -> AppController.screenState == 2, 40))
		{
			throw new AssertionError("level " + level + " did not load");
		}
	}

	/** Opens menu screen id as the program does (changeScreen), e.g. 1 for the main menu. */
	static void menu(int id)
	{
		call("changeScreen", (byte)id, id == 1 ? 1 : 0);
		frame();
	}

	/** The wrapped text lines the current screen shows, run together as they were wrapped. */
	static String lines()
	{
		StringBuilder b = new StringBuilder();
		byte[][] t = (byte[][])get("textLines");
		for(int i = 0;i < ((Number)get("itemCount")).intValue();i++)
		{
			b.append(new String(t[i]));
		}
		return b.toString();
	}

	static String text(int index)
	{
		return new String(((byte[][])get("textData"))[index]);
	}

	static int num(String name)
	{
		return ((Number)get(name)).intValue();
	}

	static Object get(String name)
	{
		try
		{
			Field f = AppController.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(String name, Object value)
	{
		try
		{
			Field f = AppController.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static Object call(String name, Object... args)
	{
		for(Method m : AppController.class.getDeclaredMethods())
		{
			if(m.getName().equals(name) && m.getParameterCount() == args.length)
			{
				try
				{
					m.setAccessible(true);
					return m.invoke(null, args);
				}
				catch(ReflectiveOperationException e)
				{
					throw new AssertionError(e.getCause() != null ? e.getCause() : e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
