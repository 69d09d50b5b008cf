/*
 * Creates the fetch form's controls on a parent container and places each through a DialogLayout,
 * exposing them as fields that FetchNet reads and sets directly. The constructor only stores the
 * parent. CreateControls must then run once before any control field is used, since the fields
 * stay null until it does.
 */
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextField;

public class FetchNetDialog
{
	Container m_Parent;
	boolean m_fInitialized;
	DialogLayout m_Layout;

	Button IDOK;
	Button IDCANCEL;
	TextField URL, FILEPATH;
	Label IDC_STATIC1, IDC_STATIC2;
	Checkbox IDC_CHECK_IMAGE, IDC_CHECK_GRAB_ALL;
	TextField IDC_LEVELS;
	Label IDC_STATIC3;
	TextArea ta;

	public boolean CreateControls()
	{
		// Returns false without changes when already built or when there is no parent, so a second
		// call keeps the existing controls.
		if (m_fInitialized || m_Parent == null)
			return false;

		if (!(m_Parent instanceof Container))
			return false;

		// The parent's font drops to 8 points, keeping its name and style, before the layout is
		// built.
		Font OldFnt = m_Parent.getFont();
		if (OldFnt != null)
		{
		  Font NewFnt = new Font(OldFnt.getName(), OldFnt.getStyle(), 8);
		  m_Parent.setFont(NewFnt);
		}
		m_Layout = new DialogLayout(m_Parent, 340, 325);
		m_Parent.setLayout(m_Layout);
		// addNotify creates the parent's peer so insets() gives real borders for the resize below.
		m_Parent.addNotify();
		Dimension size = m_Layout.getDialogSize();
		Insets insets = m_Parent.insets();
		m_Parent.resize(insets.left + size.width + insets.right, insets.top + size.height + insets.bottom);

		// Each control is added to the parent first and then given its position and size through
		// m_Layout.
		IDOK = new Button("Fetch!");
		m_Parent.add(IDOK);
		m_Layout.setShape(IDOK, 283, 23, 50, 14);

		IDCANCEL = new Button("Interrupt");
		m_Parent.add(IDCANCEL);
		m_Layout.setShape(IDCANCEL, 283, 305, 50, 14);

		URL = new TextField("");
		m_Parent.add(URL);
		m_Layout.setShape(URL, 11, 23, 259, 17);

		FILEPATH = new TextField("");
		m_Parent.add(FILEPATH);
		m_Layout.setShape(FILEPATH, 11, 65, 201, 18);

		IDC_STATIC1 = new Label("Path where to save the web pages:", Label.LEFT);
		m_Parent.add(IDC_STATIC1);
		m_Layout.setShape(IDC_STATIC1, 12, 49, 117, 12);

		IDC_STATIC2 = new Label("Source Web address: (http://....)", Label.LEFT);
		m_Parent.add(IDC_STATIC2);
		m_Layout.setShape(IDC_STATIC2, 12, 9, 106, 13);

		IDC_CHECK_IMAGE = new Checkbox("Fetch Images");
		m_Parent.add(IDC_CHECK_IMAGE);
		m_Layout.setShape(IDC_CHECK_IMAGE, 240, 50, 56, 10);

		IDC_CHECK_GRAB_ALL = new Checkbox("Fetch Entire Web Tree");
		m_Parent.add(IDC_CHECK_GRAB_ALL);
		m_Layout.setShape(IDC_CHECK_GRAB_ALL, 240, 64, 85, 10);

		IDC_LEVELS = new TextField("");
		m_Parent.add(IDC_LEVELS);
		m_Layout.setShape(IDC_LEVELS, 240, 78, 22, 14);

		IDC_STATIC3 = new Label("Levels to grab", Label.LEFT);
		m_Parent.add(IDC_STATIC3);
		m_Layout.setShape(IDC_STATIC3, 269, 81, 48, 8);

		ta = new TextArea("Waiting for web address...", 25, 70);
		m_Parent.add(ta);
		m_Layout.setShape(ta, 12, 95, 295, 200);

		m_fInitialized = true;
		return true;
	}


	public FetchNetDialog(Container parent)
	{
		m_Parent = parent;
	}

}
