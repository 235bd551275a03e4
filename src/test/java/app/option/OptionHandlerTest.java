/*
 * Tests for option items without a GUI, or with one default editor: range limits and type checks,
 * vetoed changes and reset, conversion to and from strings, sections of a handler, a value
 * constraint between two items, and text lookup in resource bundles.
 */
package app.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.net.URL;
import java.util.MissingResourceException;

import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.Test;

import y.util.ObjectStringConversion;

/** The option items and handler. */
public class OptionHandlerTest {
	@Test
	public void intItemRefusesNonNumbersAndItsEditorKeepsMinAndMax() {
		// The item allows the range 0 to 10 and starts at 5. A non-integer value throws
		// IllegalArgumentException.
		final IntOptionItem n = new IntOptionItem("n", 5, 0, 10);
		try {
			n.setValue("x");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		final ItemEditor editor = new DefaultEditorFactory().createEditor(n);
		// 50 lies outside 0 to 10, so neither the item nor the editor takes it; both stay at 5.
		editor.setValue(new Integer(50));
		assertEquals(new Integer(5), n.getValue());
		assertEquals(new Integer(5), editor.getValue());
		((JSpinner) editor.getComponent()).setValue(new Integer(7));
		assertEquals(new Integer(7), n.getValue());
		n.setValue(new Integer(3));
		assertEquals(new Integer(3), ((JSpinner) editor.getComponent()).getValue());
	}

	@Test
	public void vetoKeepsOldValueAndResetRestoresBackup() throws Exception {
		final StringOptionItem s = new StringOptionItem("s", "a");
		// The listener vetoes only the value "bad".
		s.addVetoableChangeListener(OptionItem.PROPERTY_VALUE, new VetoableChangeListener() {
			public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
				if ("bad".equals(e.getNewValue())) {
					throw new PropertyVetoException("no", e);
				}
			}
		});
		final ItemEditor editor = new DefaultEditorFactory().createEditor(s);
		final JTextField field = (JTextField) editor.getComponent();
		s.setValue("b");
		assertEquals("b", field.getText());
		s.setValue("bad");
		assertEquals("b", s.getValue());
		// Inserting "ad" at offset 1 turns the field into "bad". The veto keeps "b" in both the
		// item and the editor.
		field.getDocument().insertString(1, "ad", null);
		assertEquals("b", s.getValue());
		assertEquals("b", editor.getValue());
		field.setText("c");
		assertEquals("c", s.getValue());
		// resetValue goes back to the initial value "a", and the field follows.
		s.resetValue();
		assertEquals("a", s.getValue());
		assertEquals("a", field.getText());
	}

	@Test
	public void valuesConvertToAndFromStrings() throws Exception {
		final IntOptionItem n = new IntOptionItem("n", 5);
		assertEquals("5", n.getStringValue());
		n.setStringValue("8");
		assertEquals(new Integer(8), n.getValue());
		// Text that does not parse leaves the value at 8. The marker "<null/>" sets null and reads
		// back as the same marker.
		n.setStringValue("eight");
		assertEquals(new Integer(8), n.getValue());
		n.setStringValue("<null/>");
		assertNull(n.getValue());
		assertEquals("<null/>", n.getStringValue());

		final DoubleOptionItem d = new DoubleOptionItem("d", 1);
		d.setStringValue("1.0E-7");
		assertEquals(new Double(1e-7), d.getValue());
		final BoolOptionItem b = new BoolOptionItem("b", false);
		b.setStringValue("true");
		assertEquals(Boolean.TRUE, b.getValue());
		final EnumOptionItem e = new EnumOptionItem("e", new String[]{"A", "B"}, 0);
		e.setStringValue("B");
		assertEquals("B", e.getValue());
		assertEquals(new URL("http://a/b"), ObjectStringConversion.getInstance().convertToObject("http://a/b", URL.class));
	}

	@Test
	public void handlerKeepsSectionsAndReadsValuesByName() {
		final OptionHandler oh = new OptionHandler("H");
		// Items added before any useSection go into the unnamed section, and useSection("")
		// returns to it. So section 0 holds plain and i, while S holds d, b, s, e, with e at index
		// 3.
		oh.addInt("plain", 1);
		oh.useSection("S");
		oh.addDouble("d", 0.5).setAttribute(DoubleOptionItem.ATTRIBUTE_MIN_VALUE, new Double(0));
		oh.addBool("b", true);
		oh.addString("s", "x");
		oh.addEnum("e", new String[]{"A", "B"}, 1);
		oh.useSection("");
		oh.addInt("i", 3, 0, 9);

		assertEquals(2, oh.sectionCount());
		assertEquals("", oh.section(0).getName());
		assertEquals(2, oh.section(0).itemCount());
		assertEquals("S", oh.section(1).getName());
		assertEquals("e", oh.section(1).item(3).getName());
		assertEquals(1, oh.getInt("plain"));
		assertEquals(0.5, oh.getDouble("d"), 0);
		assertTrue(oh.getBool("b"));
		assertEquals("x", oh.getString("s"));
		assertEquals("B", oh.get("e"));
		assertEquals("Enum", oh.getItem("e").getType());
		assertEquals(3, oh.getInt("i"));
		// Each item added through the handler gets the handler's name "H" as its context
		// attribute.
		assertEquals("H", oh.getItem("d").getAttribute(OptionItem.ATTRIBUTE_CONTEXT));
	}

	@Test
	public void constraintEnablesTargetOnlyWhileSourceHasTheValue() {
		final OptionHandler oh = new OptionHandler("H");
		oh.addEnum("size", new String[]{"ORIGINAL", "CUSTOM"}, 0);
		oh.addInt("width", 100);
		// Width stays enabled only while size equals "CUSTOM". It starts disabled because size
		// begins as "ORIGINAL".
		new ConstraintManager(oh).setEnabledOnValueEquals("size", "CUSTOM", "width");
		final OptionItem width = oh.getItem("width");
		assertFalse(width.isEnabled());
		oh.getItem("size").setValue("CUSTOM");
		assertTrue(width.isEnabled());
		oh.getItem("size").setValue("ORIGINAL");
		assertFalse(width.isEnabled());
	}

	@Test
	public void resourceBundleGuiFactoryFallsBackToTheKey() {
		final ResourceBundleGuiFactory f = new ResourceBundleGuiFactory();
		f.addBundle("app.option.OptionTexts");
		// A key missing from every bundle comes back unchanged, while adding a bundle that does
		// not exist throws MissingResourceException.
		assertEquals("Number n", f.getString("H.n"));
		assertEquals("H.x", f.getString("H.x"));
		try {
			f.addBundle("app.option.NoSuchTexts");
			fail();
		} catch (MissingResourceException expected) {
		}
	}
}
