/*
 * Stands in for the web browser, since no applet host runs on JDK 17: creates FetchNet, hands it
 * the page's parameters through an AppletStub, calls init and start, and shows it in a Frame.
 * Run after the build: java -cp target/classes examples/AppletPage.java font=Courier fontSize=14
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.net.URL;

public class AppletPage extends Frame implements AppletStub
{
	String m_args[];
	FetchNet m_applet = new FetchNet();

	public AppletPage(String args[])
	{
		super("FetchNet applet");
		m_args = args;
	}

	// a param tag given as name=value on the command line; null for a name that is not given
	public String getParameter(String name)
	{
		for (int i = 0; i < m_args.length; i++)
			if (m_args[i].startsWith(name + "="))
				return m_args[i].substring(name.length() + 1);
		return null;
	}

	public boolean isActive()
	{
		return true;
	}

	public URL getDocumentBase()
	{
		return null;
	}

	public URL getCodeBase()
	{
		return null;
	}

	public AppletContext getAppletContext()
	{
		return null;
	}

	public void appletResize(int width, int height)
	{
	}

	// leaving the page: the applet is stopped and destroyed, and the stand-in ends
	public boolean handleEvent(Event evt)
	{
		if (evt.id == Event.WINDOW_DESTROY)
		{
			m_applet.stop();
			m_applet.destroy();
			dispose();
			System.exit(0);
			return true;
		}
		return super.handleEvent(evt);
	}

	public static void main(String args[])
	{
		AppletPage page = new AppletPage(args);
		page.m_applet.setStub(page);
		page.add("Center", page.m_applet);
		// as in a browser, the applet's window exists when init runs
		page.addNotify();
		page.m_applet.init();
		page.m_applet.start();
		page.pack();
		page.show();
	}
}
