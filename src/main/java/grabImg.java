/*
 * Downloads one resource byte for byte into a file on its own thread and reports in a text area
 * when done. The constructor derives the file name and parses the address, and start launches the
 * thread once. run waits while more than three downloads are active, then copies. The counters and
 * ta are static and so shared by all instances, and each constructor call sets ta anew.
 */
import java.awt.TextArea;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class grabImg implements Runnable
{
	URL theURL;
	Thread runner;
	String url;
	String filename;
	/**
	 * threadCount counts instances started but not finished and appears in messages; activeThreads
	 * counts those past the wait in run.
	 */
	static int threadCount = 0;
	static int activeThreads = 0;

	static TextArea ta;

	public void start()
	{
		synchronized(grabImg.class)
		{
			threadCount++;
		}
		if (runner == null)         // create the thread, if need be,
 		{
			runner = new Thread(this);
			runner.start();         // start it
		}
	}

	public void stop()
	{
		if (runner != null) 
 		{
			runner.stop();           // stop the thread, if necessary
			runner = null;
		}
		synchronized(grabImg.class)
		{
			threadCount--;
			activeThreads--;
		}
	}


	// Closes a download's streams, those that were opened, after success and failure alike; also
	// used by FetchNet for its pages.
	static void closeStreams(DataInputStream data, DataOutputStream out)
	{
		try
		{
			if (data != null)
				data.close();
			if (out != null)
				out.close();
		}
		catch (IOException e) {}
	}

	public grabImg(String urlIn, String pathIn, TextArea textArea)
	{
		ta = textArea;
		System.out.println("grabImg created, grabbing " + urlIn);
		url = urlIn;
		int slashIndex;
		if ((slashIndex = url.lastIndexOf("\\")) == -1)
			slashIndex = url.lastIndexOf("/");
		if (slashIndex != -1)
			filename = pathIn + url.substring(slashIndex + 1);
		else
			filename = pathIn + url;
		// an address ending in a separator names no file; FetchNet saves such a page the same way
		if (filename.equals(pathIn))
			filename = pathIn + "index.html";
		
		try
		{
			theURL = new URL(url);
		}
		catch (MalformedURLException e)
		{
			System.out.println("Bad URL: " + url);
		}
	}

	public void run()
	{
		URLConnection conn = null;
		DataInputStream data = null;
		DataOutputStream out = null;
		int bytesRead = 0;
		byte[] buf = new byte[2048];
		
		// wait while too many downloads are running
		synchronized(grabImg.class)
		{
			while (activeThreads > 3)
				try {grabImg.class.wait(3000);} catch (InterruptedException e) {}
			activeThreads++;	
		}

		System.out.println("grabImg: runner " + threadCount + " started");
		try
		{
			if (theURL == null)
				throw new MalformedURLException(url);
			conn = theURL.openConnection();
			conn.connect();
			data = new DataInputStream(new BufferedInputStream(conn.getInputStream()));

			out = new DataOutputStream(new FileOutputStream(filename));
			System.out.println("grabImg: Reading from " + url + " writting to " + filename);
			// read returns up to 2048 bytes, or -1 at the end; only bytesRead bytes are written,
			// so a short last chunk is copied exactly.
			while((bytesRead = data.read(buf, 0, buf.length)) != -1)
			{
				out.write(buf, 0, bytesRead);
			}

			out.flush();
			out.close();

		}
		catch(IOException e)
		{
			System.out.println("IO Error:" + e.getMessage());
		}
		finally
		{
			closeStreams(data, out);
		}
		// Reached after success and after an IOException alike, so both counters always drop and
		// the done message is always written.
		synchronized(grabImg.class)
		{
			ta.appendText("  Thread " + threadCount + " done with image " + filename + "\n");
			activeThreads--;
			threadCount--;
		}
	}
}
