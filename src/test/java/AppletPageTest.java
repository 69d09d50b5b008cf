/*
 * The applet path, as a browser takes it: examples/AppletPage creates FetchNet, hands it the
 * page's parameters through its AppletStub, and calls init and start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppletPageTest
{
	@Test
	public void initReadsThePageParametersAndKeepsTheLicenceCheck()
	{
		AppletPage.main(new String[] {"fontSize=14"});
		FetchNet applet = (FetchNet)FetchNet.dialog.m_Parent;
		try
		{
			assertTrue(applet.getParent() instanceof AppletPage && applet.getParent().isShowing());
			assertTrue(applet.getAppletInfo().startsWith("Name: FetchNet"));
			assertEquals("14", applet.getParameter(applet.getParameterInfo()[2][0]));
			assertTrue(FetchNet.dialog.IDOK.getParent() == applet);
			assertEquals("Helvetica", FetchNet.dialog.ta.getFont().getName());
			assertEquals(14, FetchNet.dialog.ta.getFont().getSize());
			assertFalse(FetchNet.dialog.IDC_CHECK_GRAB_ALL.isEnabled());
		}
		finally
		{
			((AppletPage)applet.getParent()).dispose();
		}
	}
}
