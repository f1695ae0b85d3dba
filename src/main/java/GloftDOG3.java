import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDOG3 extends MIDlet
{
	public static Game game;
	
	public GloftDOG3() 
	{
	}

	public final void startApp() 
	{
		try
		{
			// Guards against startApp being called again after a pause, which would otherwise
			// create a second game and thread.
			if (game == null)
			{
				game = new Game(this);
				
  				Display.getDisplay(this).setCurrent(game);
				Game.instance = game;
				new Thread(game).start();
			}
		}
		catch (Exception ex)
		{
			// a game left half set up is made again at the next start
			ex.printStackTrace();
			game = null;
		}
	}

	public final void pauseApp(){}
	
	public final void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
