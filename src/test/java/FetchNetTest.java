/*
 * The program as FetchNet.main joins it, driven through its form with real AWT events, against a
 * small site served from 127.0.0.1 on a free port.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Button;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FetchNetTest
{
	/**
	 * A fresh folder for each test, deleted after it, so files saved by one fetch never show up in
	 * another test's checks.
	 */
	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	HttpServer m_Server;
	String m_Site;
	/**
	 * Request path to response body; a path with no entry is answered with 404 and an empty body.
	 */
	Map<String, byte[]> m_Pages = new HashMap<String, byte[]>();
	/**
	 * Every path asked for, 404s included, in arrival order; synchronized because the handler runs
	 * on pool threads while the test reads it.
	 */
	List<String> m_Requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Holds back the tail of slow.htm until a test or closeAll counts it down.
	 */
	CountDownLatch m_SlowRest = new CountDownLatch(1);

	@Before
	public void serveSite() throws Exception
	{
		// Port 0 lets the system pick a free port, read back below; backlog 0 takes the system
		// default.
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool rather than the server's single default thread, so a slow.htm handler
		// blocked on the latch does not stop later requests from being served.
		m_Server.setExecutor(Executors.newCachedThreadPool());
		m_Server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			m_Requests.add(path);
			byte[] body = m_Pages.get(path);
			// Length 0 sends the body chunked, of any length, which lets slow.htm add its tail
			// later.
			exchange.sendResponseHeaders(body == null ? 404 : 200, 0);
			OutputStream out = exchange.getResponseBody();
			if (body != null)
				out.write(body);
			if (path.endsWith("slow.htm"))
			{
				// the rest of the page comes only when the test lets it
				out.flush();
				try {m_SlowRest.await(20, TimeUnit.SECONDS);} catch (InterruptedException e) {}
				out.write("<p>rest</p>\n</html>\n".getBytes());
			}
			// Closing the stream ends the chunked body; the client sees the whole page only now.
			out.close();
		});
		m_Server.start();
		m_Site = "http://127.0.0.1:" + m_Server.getAddress().getPort() + "/site/";
	}

	@After
	public void closeAll()
	{
		// Releases any slow.htm handler still waiting, so its pool thread finishes instead of
		// sitting out the 20 seconds.
		m_SlowRest.countDown();
		m_Server.stop(0);
		// frame is static and set by FetchNet.main, so each test closes its window before the next
		// one starts.
		if (FetchNet.frame != null)
			FetchNet.frame.dispose();
	}

	/**
	 * The applet that FetchNet.main creates is reached through the dialog's m_Parent.
	 */
	static FetchNet startProgram(String... args)
	{
		FetchNet.main(args);
		return (FetchNet)FetchNet.dialog.m_Parent;
	}

	/**
	 * Posts the event a click would; the empty invokeAndWait returns only after earlier queued
	 * events are dispatched, so the button's handler has run when press returns.
	 */
	static void press(Button button) throws Exception
	{
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel()));
		EventQueue.invokeAndWait(() -> {});
	}

	/**
	 * Polls up to 200 times at 50 ms, about 10 seconds, then asserts, so a condition never met
	 * fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	static String log()
	{
		return FetchNet.dialog.ta.getText();
	}

	static void startFetch(String url, String path) throws Exception
	{
		FetchNet.dialog.URL.setText(url);
		FetchNet.dialog.FILEPATH.setText(path);
		press(FetchNet.dialog.IDOK);
	}

	/**
	 * m_FetchNet is the thread started by the OK button; the fetch must end within 20 seconds.
	 */
	static void fetch(FetchNet applet, String url, String path) throws Exception
	{
		startFetch(url, path);
		applet.m_FetchNet.join(20000);
		assertFalse(applet.m_FetchNet.isAlive());
	}

	@Test
	public void startShowsTheUnlicensedFormWithTheGivenFont()
	{
		// The font value keeps its quotes, and the checks below expect them gone.
		FetchNet applet = startProgram("font=\"Courier\"", "fontSize=14", "licenseKey=not-a-key");
		FetchNetDialog dialog = FetchNet.dialog;

		assertEquals("FetchNet! v1.0", FetchNet.frame.getTitle());
		assertTrue(FetchNet.frame.isShowing());
		Component[] controls = {dialog.IDOK, dialog.IDCANCEL, dialog.URL, dialog.FILEPATH, dialog.IDC_STATIC1, dialog.IDC_STATIC2,
			dialog.IDC_CHECK_IMAGE, dialog.IDC_CHECK_GRAB_ALL, dialog.IDC_LEVELS, dialog.IDC_STATIC3, dialog.ta};
		// Each control must have a nonzero size and lie inside the applet, which holds only when
		// the layout gave it a shape.
		for (Component control : controls)
		{
			assertTrue(control.getParent() == applet && control.getWidth() > 0 && control.getHeight() > 0);
			assertTrue(control.getX() + control.getWidth() <= applet.getWidth() && control.getY() + control.getHeight() <= applet.getHeight());
		}
		assertTrue(dialog.IDC_CHECK_IMAGE.getState());
		assertFalse(dialog.IDC_CHECK_GRAB_ALL.getState());
		assertFalse(dialog.IDC_CHECK_GRAB_ALL.isEnabled());
		assertEquals("2", dialog.IDC_LEVELS.getText());
		assertFalse(dialog.IDC_LEVELS.isEditable());
		assertEquals("Courier", dialog.ta.getFont().getName());
		assertEquals(14, dialog.ta.getFont().getSize());
		assertTrue(log().startsWith("Welcome to FetchNet!") && log().contains("save at most 2 levels"));
	}

	@Test(timeout = 60000)
	public void fetchSavesTwoLevelsAndTheImagesWithLocalLinks() throws Exception
	{
		// Seeded random bytes make fixed binary images that must come back byte for byte.
		byte[] gif = new byte[5000], jpg = new byte[3000];
		new Random(1).nextBytes(gif);
		new Random(2).nextBytes(jpg);
		// Links cover an absolute and a relative link to the same page, an image by link and by
		// img tag, a page under another path, a missing page and a mailto.
		m_Pages.put("/site/index.htm", ("<html>\n<a href=\"" + m_Site + "page2.htm\">next</a>\n<a href=\"page2.htm\">again</a>\n<a href=\"a.gif\">picture</a>\n<img src=\"b.jpg\">\n"
			+ "<a href=\"" + m_Site.replace("/site/", "/other/") + "remote.htm\">remote</a>\n<a href=\"contact.htm\">contact</a> <a href=\"mailto:me@mail.example\">mail</a>\n</html>\n").getBytes());
		m_Pages.put("/site/page2.htm", "<html>\n<a href=\"page3.htm\">deeper</a>\n<a href=\"index.htm\">back</a>\n</html>\n".getBytes());
		m_Pages.put("/site/page3.htm", "<html>third</html>\n".getBytes());
		m_Pages.put("/site/a.gif", gif);
		m_Pages.put("/site/b.jpg", jpg);
		File out = m_Folder.getRoot();
		FetchNet applet = startProgram();

		fetch(applet, m_Site + "index.htm", out.getPath());
		// each grabImg thread logs its end once its file is closed
		waitFor(() -> log().split("done with image", -1).length == 3);

		List<String> requests = new ArrayList<String>(m_Requests);
		Collections.sort(requests);
		// Sorted because images and pages are fetched concurrently; page2 appears once despite two
		// links, and page3, the other path, contact.htm and mailto are never asked for.
		assertEquals(List.of("/site/a.gif", "/site/b.jpg", "/site/index.htm", "/site/page2.htm"), requests);
		String index = new String(Files.readAllBytes(new File(out, "index.htm").toPath()));
		assertTrue(index.contains("<a href=\"page2.htm\">next</a>"));
		// No absolute site address is left: saved links point at the local files.
		assertFalse(index.contains(m_Site));
		assertTrue(new File(out, "page2.htm").exists());
		assertFalse(new File(out, "page3.htm").exists());
		assertArrayEquals(gif, Files.readAllBytes(new File(out, "a.gif").toPath()));
		assertArrayEquals(jpg, Files.readAllBytes(new File(out, "b.jpg").toPath()));
		assertTrue(log().startsWith("FetchNet started with web address: " + m_Site + "index.htm"));
		assertTrue(log().contains("Done with page2.htm") && log().contains("Done with index.htm"));

		// a site's root address saves its page as index.html, and a root file: address removes nothing
		m_Pages.put("/site/", "<html>root</html>\n".getBytes());
		// m_Site ends in "/", so the page has no file name and must be saved as index.html.
		File root = m_Folder.newFolder("root");
		fetch(applet, m_Site, root.getPath());
		assertEquals("<html>root</html>\n", new String(Files.readAllBytes(new File(root, "index.html").toPath())));
		assertEquals(index, applet.changeNames(new StringBuffer(index), "file:/"));
	}

	@Test
	public void grabImgEndsEveryDownloadAndClosesItsFiles() throws Exception
	{
		// An empty file read through a file: address; the second image address has no scheme and
		// must fail, yet both must log their end.
		File gif = m_Folder.newFile("a.gif");
		String path = m_Folder.newFolder("out").getPath() + "/";
		TextArea ta = new TextArea();
		new grabImg("www.example/b.gif", path, ta).start();
		new grabImg(gif.toURI().toString(), path, ta).start();
		waitFor(() -> ta.getText().split("done with image", -1).length == 3);

		// Lists this process's open descriptors on Linux; a link to a.gif means a grabImg left it
		// open, and a descriptor closed after the listing raises NoSuchFileException and is
		// skipped.
		for (String fd : new File("/proc/self/fd").list())
			try {assertFalse(Files.readSymbolicLink(new File("/proc/self/fd", fd).toPath()).equals(gif.toPath()));} catch (NoSuchFileException e) {}
	}

	@Test
	public void mistakesAreReportedInTheLog() throws Exception
	{
		FetchNet applet = startProgram();
		String path = m_Folder.getRoot().getPath();

		// An empty address, then an empty path, each only logs an error; no fetch thread is
		// started.
		FetchNet.dialog.URL.setText("");
		press(FetchNet.dialog.IDOK);
		assertTrue(log().startsWith("Error: Please specify a web address."));
		FetchNet.dialog.URL.setText(m_Site + "index.htm");
		FetchNet.dialog.FILEPATH.setText("");
		press(FetchNet.dialog.IDOK);
		assertTrue(log().startsWith("Error: Please specify a path"));
		assertNull(applet.m_FetchNet);

		fetch(applet, "www.example/index.htm", path);
		assertTrue(log().contains("Bad web address: www.example/index.htm"));

		// Binding and closing a socket yields a port on the server's address where nothing
		// listens, so the connection is refused.
		ServerSocket closed = new ServerSocket(0, 1, m_Server.getAddress().getAddress());
		closed.close();
		fetch(applet, "http://127.0.0.1:" + closed.getLocalPort() + "/index.htm", path);
		assertTrue(log().contains("Could not connect to http://127.0.0.1:" + closed.getLocalPort()));
	}

	@Test
	public void fetchAgainOrInterruptStopsTheRunningFetch() throws Exception
	{
		m_Pages.put("/site/slow.htm", "<html>\n".getBytes());
		FetchNet applet = startProgram();
		startFetch(m_Site + "slow.htm", m_Folder.getRoot().getPath());
		// The first fetch has read the first chunk and is blocked waiting for the rest.
		waitFor(() -> log().contains("Reading data..."));
		Thread first = applet.m_FetchNet;
		startFetch(m_Site + "slow.htm", m_Folder.getRoot().getPath());
		// Two requests mean the second fetch is running while the first is still blocked.
		waitFor(() -> m_Requests.size() == 2);

		// Cancel comes before the rest is released, so neither fetch may log its page as done.
		press(FetchNet.dialog.IDCANCEL);
		m_SlowRest.countDown();
		first.join(20000);
		applet.m_FetchNet.join(20000);

		assertFalse(first.isAlive() || applet.m_FetchNet.isAlive());
		assertFalse(log().contains("Done with slow.htm"));
	}

	@Test
	public void closingTheWindowEndsTheProgram() throws Exception
	{
		// Runs main below in its own JVM with the same class path, since closing the window is
		// expected to end that whole process with status 0.
		Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", System.getProperty("java.class.path"), "FetchNetTest").inheritIO().start();
		boolean ended = program.waitFor(60, TimeUnit.SECONDS);
		// Kills a child that hung; ended must be checked before exitValue, which throws for a live
		// process.
		program.destroyForcibly();
		assertTrue(ended);
		assertEquals(0, program.exitValue());
	}

	// the program of closingTheWindowEndsTheProgram: start it, then close its window as a user does
	public static void main(String args[])
	{
		FetchNet.main(args);
		// Posted as a user's close of the window would be.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(FetchNet.frame, WindowEvent.WINDOW_CLOSING));
	}
}
