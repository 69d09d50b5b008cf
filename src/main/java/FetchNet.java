/*
 * Saves a web page, and the pages and images it links to, into a local directory, either as an
 * applet or as a standalone window started by main. action reads the form's address, level limit,
 * image option and target directory, derives sourcePath from the address and starts a worker
 * thread whose run calls recursiveLoad at depth 1. recursiveLoad downloads one page line by line
 * and hands each line to lookForLocalUrl. That method starts a grabImg thread per image and calls
 * recursiveLoad one level deeper for HTML links. The page is then written with every occurrence of
 * sourcePath removed. The fields set by action are read by the worker, and the static dialog must
 * be built by init before any of this runs.
 */
import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FetchNet extends Applet implements Runnable
{
	/**
	 * Worker thread running run(), created anew by action on each Fetch! press and stopped by stop,
	 * the Interrupt button or the next Fetch! press.
	 */
	Thread m_FetchNet;
	/**
	 * True only when started through main, so init keeps the values main parsed from args instead
	 * of calling getParameter.
	 */
	boolean m_fStandAlone;
	/**
	 * Defaults kept when the matching parameter is absent; m_fontSize must parse as an int in
	 * init.
	 */
	private String m_licenseKey = "nil";
	private String m_font = "Helvetica";
	private String m_fontSize = "12";
	private final String PARAM_licenseKey = "licenseKey";
	private final String PARAM_font = "font";
	private final String PARAM_fontSize = "fontSize";

	/**
	 * Shared by every method that writes progress to ta; init builds it, so the other methods
	 * assume init has already run.
	 */
	static FetchNetDialog dialog;
	static FetchNetFrame frame;
	
	/**
	 * Written by action on the event thread and read by the worker it starts; sourcePath is the
	 * address up to and including its last separator.
	 */
	String url, sourcePath, startingHtml, targetPath;
	boolean grabAll, grabImgs;
	/**
	 * Depth limit of 1 or more, checked in recursiveLoad only while grabAll is false.
	 */
	int grabLevel;

	public void start()
	{
	}

	public String[][] getParameterInfo()
	{
		String[][] info =
		{
			{ PARAM_licenseKey, "String", "LicenseKey" },
			{ PARAM_font, "String", "display font" },
			{ PARAM_fontSize, "String", "display font size" }
		};
		return info;
	}

	public void stop()
	{
		// Stops only the page worker; image downloads already handed to grabImg keep running.
		if (m_FetchNet!= null)
		{
			m_FetchNet.stop();
			m_FetchNet= null;
		}
	}

	// Recursive subroutine to load links
	public void recursiveLoad(String Url, String Path, int depth)
	{
		URL theURL = null;
		URLConnection conn = null;
		DataInputStream data = null;
		DataOutputStream out = null;
		StringBuffer buf= new StringBuffer();

		// The start page is depth 1, so with grabLevel 2 the page and its direct links are saved,
		// and calls for depth 3 return here at once.
		if(!grabAll && depth > grabLevel)
			return;
		try
		{
			theURL = new URL(Url);
		}
		catch (MalformedURLException mue)
		{
			// A malformed address leaves theURL null, so this page is skipped and the caller goes
			// on with its next line.
			dialog.ta.appendText("Bad web address: " + Url + "\n");
			System.out.println("Bad URL: " + Url);
		}
		if (theURL != null)
			try
			{
				conn = theURL.openConnection();
				conn.connect();
				dialog.ta.appendText("  Connected to " + Url + "...\n");
			
				data = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
		
				// create output filename from url
				String filename = Url.substring(Url.lastIndexOf('/')+1);
				if (filename.lastIndexOf("\\") != -1)
					filename = filename.substring(filename.lastIndexOf("\\")+1);
				else if (filename.lastIndexOf("/") != -1)
					filename = filename.substring(filename.lastIndexOf("\\")+1);
				// an address ending in a separator, such as a site's root, names no file
				if (filename.length() == 0)
					filename = "index.html";
				System.out.println("Filename: " + filename);
	
				// Opening the output file before reading creates it at once, so a page further
				// down that links back here finds it through exists() in lookForLocalUrl and does
				// not load it again.
				out = new DataOutputStream(new FileOutputStream(Path + filename));
		
				dialog.ta.appendText("Reading data...\n");
				String s;
				// Links are followed while this page is still being read, so the crawl is
				// depth-first and this connection stays open until every page below it has
				// finished.
				while((s = data.readLine()) != null)
				{
					lookForLocalUrl(s, Path, Url, depth);
					buf.append(s + "\n");
				}
				// translate file to read locally
				String renamedStr = changeNames(buf, sourcePath);
				// writeBytes keeps only the low byte of each char, so the saved page is 8-bit
				// text.
				out.writeBytes(renamedStr);
				
				out.flush();
				out.close();
				dialog.ta.appendText("Done with " + filename + "\n");
			}
			catch(IOException e)
			{
				// A failure ends this page only; the crawl resumes in the caller with its next
				// line.
				System.out.println("IO Error:" + e.getMessage());
				dialog.ta.appendText("Could not connect to " + Url + ", \nerror: " + e.getMessage() + "\n");
			}
			finally
			{
				grabImg.closeStreams(data, out);
			}
	}

	// remove every occurrence of the source path so links refer to the local copies
	public String changeNames(StringBuffer stringBuf, String path)
	{
		String tempStr = new String(stringBuf);
		StringBuffer changedBuf = new StringBuffer();
		int lastKnownLocation = 0;
		int target = path.indexOf("file:/");
		String strippedPath;
		if(target != -1)
		{
			strippedPath = path.substring(target + 6);
		}
		else
		{
			strippedPath = path;
		}
		System.out.println("Looking for " + strippedPath + " in buffer");
		target = tempStr.indexOf(strippedPath);
		while(target != -1 && strippedPath.length() > 0)
		{
			changedBuf.append(tempStr.substring(lastKnownLocation, target));

			// The search resumes after the match, so matches never overlap.
			lastKnownLocation = target + strippedPath.length();
			target = tempStr.indexOf(strippedPath, lastKnownLocation);
		}
		changedBuf.append(tempStr.substring(lastKnownLocation));
		return changedBuf.toString();
	}



	public String getAppletInfo()
	{
		return	"Name: FetchNet\r\n" +
				"Author: Alex Sample\r\n" +
				"Created with Microsoft Visual J++ Version 1.0";
	}

	// scan input line looking for urls.  If one is found grab the page
	public void lookForLocalUrl(String line, String targetPath, String parent, int level)
	{
		// Only one href and one img reference per line are examined: each indexOf finds the first
		// occurrence of the first spelling that matches, in the order tested, and only the first
		// quoted value after it is used.
		int tagIndex, pathIndex, endpathIndex;
		String component;
		File pollFile;

		if (line.indexOf("mailto") != -1 || (line.indexOf("http://") != -1 && line.indexOf(sourcePath) == -1))
		{
			System.out.println("Ignoring remote reference" + line);
			return;
		}
		// look for next anchor
		if ( ((tagIndex = line.indexOf("href")) != -1) ||
			 ((tagIndex = line.indexOf("HREF")) != -1) ||
			 ((tagIndex = line.indexOf("Href")) != -1) ||
			 ((tagIndex = line.indexOf("HRef")) != -1) ||
			 ((tagIndex = line.indexOf("HREf")) != -1) )
		{
			pathIndex = line.indexOf("\"", tagIndex);
			// only a quoted reference is followed
			if (pathIndex != -1)
			{
				// Step past the opening quote; the value runs to the next quote, and unquoted
				// values are ignored.
				pathIndex++;
				endpathIndex = line.indexOf("\"", pathIndex);
				if (endpathIndex != -1)
				{
					component = line.substring(pathIndex, endpathIndex);
					// pollFile is where this reference would already be saved, its last path
					// segment under targetPath; if it exists the page was fetched earlier or is
					// still being fetched above, and the return also skips the image scan of this
					// line.
					if((pathIndex = component.lastIndexOf("\\")) == -1)
						pathIndex = component.lastIndexOf("/");
					if(pathIndex == -1)
						pollFile = new File(targetPath+component);
					else
						pollFile = new File(targetPath + component.substring(pathIndex));
					// File already loaded
					if(pollFile.exists())
						return;
					else
					{
						// make sure component is a full reference
						if (component.indexOf(sourcePath) == -1)
							component = sourcePath + component.trim();
					}
					// if its an image, grab it right away
					if (grabImgs && (component.indexOf(".gif") != -1 || component.indexOf(".jpg") != -1 || component.indexOf(".GIF") != -1 || component.indexOf(".JPG") != -1))
					{
						grabImg gi = new grabImg(component, targetPath, dialog.ta);
						gi.start();
					}
					else if (component.indexOf(".htm") != -1 || component.indexOf(".HTM") != -1 || component.indexOf(".html") != -1 || component.indexOf(".HTML") != -1)
					{
						System.out.println("HREF recursively loading " + component);
						// The child page is fetched before this line is added to the parent's
						// buffer; level+1 is checked against grabLevel on entry.
						recursiveLoad(component, targetPath, level+1); 
					}
				}
			}
		}
		// Reached only when the href branch did not return, so the same line is scanned again for
		// an img tag and the first quoted value after it is fetched.
		if (grabImgs && (((tagIndex = line.indexOf("img")) != -1) ||
			((tagIndex = line.indexOf("IMG")) != -1) ||
			((tagIndex = line.indexOf("Img")) != -1) ||
			((tagIndex = line.indexOf("IMg")) != -1)) )
		{
			pathIndex = line.indexOf("\"", tagIndex);
			// no quote found
			if (pathIndex == -1)
			{
				// An img with no quote after it ends the scan of this line.
				System.out.println("error line: " + line.substring(tagIndex));
				return;
			}
			else
			{
				pathIndex++;
				endpathIndex = line.indexOf("\"", pathIndex);
				if (endpathIndex == -1)
					return;
				component = line.substring(pathIndex, endpathIndex);
				if((pathIndex = component.lastIndexOf("\\")) == -1)
					pathIndex = component.lastIndexOf("/");
				if(pathIndex == -1)
					pollFile = new File(targetPath + component);
				else
					pollFile = new File(targetPath + component.substring(pathIndex));
				// File already loaded
				if(pollFile.exists())
					return;
				else
				{
					// make sure component is a full reference
					if (component.indexOf(sourcePath) == -1)
						component = sourcePath + component.trim();
				}
				System.out.println("Grabbing " + component);
				grabImg gi = new grabImg(component, targetPath, dialog.ta);
				gi.start();
			}
		}
	}


	public void run()
	{
		// setText clears the previous run's log before the crawl starts at depth 1 on this worker
		// thread.
		dialog.ta.setText("FetchNet started with web address: " + url + "\n");

		recursiveLoad(url, targetPath, 1);
	}

	String GetParameter(String strName, String args[])
	{
		// Applet mode reads the page's parameters; standalone mode scans args for name=value,
		// matching the name case-insensitively.
		if (args == null)
			return getParameter(strName);

		String strArg = strName + "=";
		String strValue = null;

		// The loop does not stop at a match, so the last matching argument wins; one pair of
		// quotes is stripped, so fontSize="14" gives 14.
		for (int i = 0; i < args.length; i++)
			if (args[i].length() >= strArg.length() && strArg.equalsIgnoreCase(args[i].substring(0, strArg.length())))
			{
				strValue = args[i].substring(strArg.length());
				if (strValue.startsWith("\""))
				{
					strValue = strValue.substring(1);
					if (strValue.endsWith("\""))
						strValue = strValue.substring(0, strValue.length()-1);
				}
			}
		return strValue;
	}

	void GetParameters(String args[])
	{
		// Each default is replaced only when its parameter is present.
		String param = null;
		param = GetParameter(PARAM_licenseKey, args);
		if (param != null)
			m_licenseKey = param;
		param = GetParameter(PARAM_font, args);
		if (param != null)
			m_font = param;
		param = GetParameter(PARAM_fontSize, args);
		if (param != null)
			m_fontSize = param;
	}
	/**
	 * Runs on the AWT event thread; true marks the event handled, and false passes it on.
	 */
	public boolean action(Event evt, Object arg)
	{
		if(evt.target instanceof Checkbox)
		{
			// The level count can be edited only while Fetch Entire Web Tree is unchecked.
			if(evt.target == dialog.IDC_CHECK_GRAB_ALL)
			{
				if(dialog.IDC_CHECK_GRAB_ALL.getState())
				{
					dialog.IDC_LEVELS.setEditable(false);
				}
				else
				{
					dialog.IDC_LEVELS.setEditable(true);
				}
			}
		}
		if(evt.target instanceof Button)
		{
			if(evt.target == dialog.IDOK)
			{
				url = dialog.URL.getText();
				// check that a url was specified
				if (url.length() == 0)
				{
					dialog.ta.setText("Error: Please specify a web address. \n");
					return true;
				}
				// the running worker reads the fields set below, so it stops before they change
				stop();
				// grab images if the box is checked
				if (dialog.IDC_CHECK_IMAGE.getState())
					grabImgs = true;
				else
					grabImgs = false;
				if(dialog.IDC_CHECK_GRAB_ALL.getState())
				{
					grabAll = true;
				}
				else
				{
					grabAll = false;
					String strLevels = dialog.IDC_LEVELS.getText();
					if (strLevels.length() == 0)
					{
						dialog.ta.setText("Error: Please specify a number of levels to grab,\nor check 'Grab Entire Web Tree'.\n");
						dialog.ta.appendText("\n" + strLevels);
						return true;
					}
					try
					{
						// parseInt rejects text such as "two" or "2.5", and values below 1 are
						// refused next, so grabLevel is at least 1 when the worker starts.
						grabLevel = Integer.parseInt(strLevels);
					}
					catch (NumberFormatException nfe)
					{
						dialog.ta.setText("Error: Please specify a valid number of levels to grab of 1 or more,\nor check 'Grab Entire Web Tree'.\n");
						dialog.ta.appendText("\n" + strLevels);
						return true;
					}
					if(grabLevel <= 0)
					{
						dialog.ta.setText("Error: Please specify a number of levels to grab of 1 or more,\nor check 'Grab Entire Web Tree'.\n");
						dialog.ta.appendText("\n" + strLevels + " g: " + grabLevel);						
						return true;
					}
				}

				int slashIndex;
				if ((slashIndex = url.lastIndexOf("\\")) == -1)
					slashIndex = url.lastIndexOf("/");
				if (slashIndex != -1)
				{
					sourcePath = url.substring(0, slashIndex + 1);
					startingHtml = url.substring(slashIndex + 1);
				}
				else
					sourcePath = "";	

				targetPath = dialog.FILEPATH.getText();
				// A missing trailing separator is added so file names can be appended: "C:\out"
				// becomes "C:\out/".
				if (targetPath.length() > 0 && targetPath.charAt(targetPath.length()-1) != '/' && targetPath.charAt(targetPath.length()-1) != '\\')
					targetPath += "/";
				else if (targetPath.length() == 0)
				{
					dialog.ta.setText("Error: Please specify a path of where to put the grabbed pages. \n");
					return true;
				}
				
				
				// m_FetchNet now refers to this newest worker, the one Interrupt stops.
				m_FetchNet = new Thread(this);
				m_FetchNet.start();
				return true;
			}
			else if (evt.target == dialog.IDCANCEL)
			{
				if (m_FetchNet != null)
					m_FetchNet.stop();
				return true;
			}
		}
		return false;
	}

	public void destroy()
	{
	}
	
	public static void main(String args[])
	{
		System.out.println("FetchNet main entered.\n");

		frame = new FetchNetFrame("FetchNet! v1.0");

		// Showing the frame creates its peer, so insets() reports the real borders for the resize
		// below.
		frame.show();
		frame.hide();

		frame.resize(frame.insets().left + frame.insets().right + 600,
							 frame.insets().top + frame.insets().bottom + 600);

		FetchNet applet_FetchNet = new FetchNet();
		frame.add("Center", applet_FetchNet);
		// Set before GetParameters and init so init keeps the values parsed from args.
		applet_FetchNet.m_fStandAlone = true;
		applet_FetchNet.GetParameters(args);
		System.out.println("main: about to call init... \n");
		applet_FetchNet.init();
		applet_FetchNet.start();
		frame.show();
		System.out.println("main: done. \n");
	}

	public void init()
	{

		if (!m_fStandAlone)
			GetParameters(null);

		resize(500, 500);	


		if (!m_fStandAlone)
			frame = new FetchNetFrame("FetchNet! v1.0");

		// window is created for us in main for stand alone.  Must create our controls here.
		dialog = new FetchNetDialog(this);
		dialog.CreateControls();

		// A fontSize that is not an integer makes parseInt throw, ending init here.
		dialog.ta.setFont(new Font(m_font, Font.PLAIN, Integer.parseInt(m_fontSize)));
		dialog.ta.setEditable(false);
		dialog.ta.setText("Welcome to FetchNet!\n");	
		dialog.ta.appendText("This is a shareware program designed to make\n");
		dialog.ta.appendText("the most of your precious time.  FetchNet! can\n");
		dialog.ta.appendText("save an entire web site to your local coumputer.\n");
		dialog.ta.appendText("This can come in handy for laptop users who want \n");
		dialog.ta.appendText("do their web surfing offline, or for anyone who feels \n");
		dialog.ta.appendText("like they are growing old waiting for the web server \n");
		dialog.ta.appendText("to respond.  Point FetchNet at a web site during those \n");
		dialog.ta.appendText("off-peak hours and surf the net from your own hard disk \n");
		dialog.ta.appendText("at lightning speed when you are ready. \n");

		dialog.ta.setForeground(Color.blue);
		dialog.ta.setBackground(Color.white);	
		
		// Defaults: images on, whole tree on, and the level field read-only until that box is
		// unchecked.
		dialog.IDC_CHECK_IMAGE.setState(true);
		dialog.IDC_CHECK_GRAB_ALL.setState(true);
		dialog.IDC_LEVELS.setEditable(false);

		dialog.URL.setText("http://www.");

		// Unless licenseKey equals the expected key string, the whole-tree box is unchecked and
		// disabled while the read-only level field holds 2, so action always takes the limited
		// path with grabLevel 2.
		if(!m_licenseKey.equals("LICENSE_KEY_PLACEHOLDER"))
		{
			dialog.IDC_CHECK_GRAB_ALL.setState(false);
			dialog.IDC_CHECK_GRAB_ALL.disable();
			dialog.IDC_LEVELS.setText("2");
			grabLevel = 2;
			dialog.ta.setForeground(Color.black);	
			dialog.ta.setBackground(Color.cyan);	
			dialog.ta.appendText("\nThis is SHAREWARE.  This unlicensed version will \n");
			dialog.ta.appendText("save at most 2 levels of a web tree to your computer. \n");
			dialog.ta.appendText("The registration cost is just $9.95 and enables the \n");
			dialog.ta.appendText("'Fetch Entire Web Tree' option.  Your support of \n");
			dialog.ta.appendText("FetchNet thorough the license purchase encourages the \n");
			dialog.ta.appendText("development of more great shareware.\n");
			dialog.ta.appendText("\nEmail to orders@mail.example for ordering instructions.\n");
		}
		dialog.ta.appendText("Thank you for using FetchNet!");
	}

	public void paint(Graphics g)
	{
	}
}
