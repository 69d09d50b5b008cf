/*
 * Places each control of a form at a position and size given in dialog units: a horizontal unit
 * is a quarter of the average character width, a vertical unit an eighth of the character height,
 * of the parent's font when the layout is created. Controls with no shape are left where they are.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Hashtable;

public class DialogLayout implements LayoutManager
{
	Hashtable m_Shapes = new Hashtable();
	Dimension m_DialogSize;
	// pixels per 52 average characters across, and per character height
	int m_nAlphabetWidth;
	int m_nCharHeight;

	public DialogLayout(Container parent, int width, int height)
	{
		FontMetrics fm = parent.getFontMetrics(parent.getFont());
		m_nAlphabetWidth = fm.stringWidth("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
		m_nCharHeight = fm.getHeight();
		m_DialogSize = new Dimension(toPixelsX(width), toPixelsY(height));
	}

	int toPixelsX(int x)
	{
		return x * m_nAlphabetWidth / (52 * 4);
	}

	int toPixelsY(int y)
	{
		return y * m_nCharHeight / 8;
	}

	public void setShape(Component comp, int x, int y, int width, int height)
	{
		m_Shapes.put(comp, new Rectangle(toPixelsX(x), toPixelsY(y), toPixelsX(width), toPixelsY(height)));
	}

	public Dimension getDialogSize()
	{
		return new Dimension(m_DialogSize.width, m_DialogSize.height);
	}

	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
		m_Shapes.remove(comp);
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Insets insets = parent.insets();
		return new Dimension(insets.left + m_DialogSize.width + insets.right, insets.top + m_DialogSize.height + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent)
	{
		Insets insets = parent.insets();
		int count = parent.countComponents();
		for (int i = 0; i < count; i++)
		{
			Component comp = parent.getComponent(i);
			Rectangle shape = (Rectangle)m_Shapes.get(comp);
			if (shape != null)
				comp.reshape(insets.left + shape.x, insets.top + shape.y, shape.width, shape.height);
		}
	}
}
