/*
 * Top-level window for the standalone run that disposes itself and ends the process when closed,
 * passing every other event to Frame.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

class FetchNetFrame extends Frame
{
	Label debug = new Label ("debug");

	public FetchNetFrame( String str )
	{
		super( str );

	}	  		        
	public boolean handleEvent(Event evt) 
	{
		switch(evt.id) 
		{
		case Event.WINDOW_DESTROY:
			dispose();
			System.exit(0);
			return true;

		default:
			return super.handleEvent(evt);
		}
	}
}
