/*
 * Each test builds option items or a handler, creates an editor through TableEditorFactory or
 * DefaultEditorFactory, then drives the Swing components directly and asserts that values travel
 * both ways between item and component. The helper find walks the component tree depth first to
 * reach the inner widgets, and text reads the label that the table's renderer produces for column
 * 1 of a row. The tests share no state; each builds its own handler or item.
 */
package app.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.Test;

import y.base.YList;

/** The option table and the radio button, comment and image editors. */
public class OptionEditorTest {
	@Test
	public void tableShowsEditsCollapsesAndDescribesRows() {
		// Section A holds n and b, and section B holds s, so the table should have five rows: A,
		// n, b, B, s. The bundle gives n its display name.
		final OptionHandler oh = new OptionHandler("H");
		oh.useSection("A").setAttribute(OptionSection.ATTRIBUTE_LONG_DESCRIPTION, "About A");
		oh.addInt("n", 5, 0, 10).setAttribute(OptionItem.ATTRIBUTE_LONG_DESCRIPTION, "The n");
		oh.addBool("b", true);
		oh.useSection("B");
		oh.addString("s", "x");
		final ResourceBundleGuiFactory texts = new ResourceBundleGuiFactory();
		texts.addBundle("app.option.OptionTexts");
		oh.setGuiFactory(texts);
		final Component c = new TableEditorFactory().createEditor(oh).getComponent();
		final JTable table = (JTable) find(c, JTable.class).get(0);
		// Section rows show the section name, while item rows show the bundle text where one
		// exists, so row 1 reads "Number n" instead of "n".
		assertEquals(5, table.getRowCount());
		assertEquals("Number n", text(table, 1));
		assertEquals("A", text(table, 0));

		// Column 2 is the value column, and row 1 is n.
		assertTrue(table.editCellAt(1, 2));
		final JTextField field = (JTextField) table.getEditorComponent();
		assertEquals("5", field.getText());
		field.setText("seven");
		// "seven" is not an int, so stopCellEditing refuses and the edit stays open; "7" then
		// commits and n becomes 7.
		assertFalse(table.getCellEditor().stopCellEditing());
		field.setText("7");
		assertTrue(table.getCellEditor().stopCellEditing());
		assertEquals(7, oh.getInt("n"));
		// The boolean row is edited through a check box, and one click turns true into false.
		assertTrue(table.editCellAt(2, 2));
		((JCheckBox) table.getEditorComponent()).doClick(0);
		assertFalse(oh.getBool("b"));
		// Once the item is disabled, its cell can no longer be edited.
		oh.getItem("b").setEnabled(false);
		assertFalse(table.editCellAt(2, 2));

		final JEditorPane info = (JEditorPane) find(c, JEditorPane.class).get(0);
		// Selecting a row shows the long description of that item or section in the editor pane
		// below the table.
		table.changeSelection(1, 2, false, false);
		assertTrue(info.getText().indexOf("The n") >= 0);
		table.changeSelection(0, 0, false, false);
		assertTrue(info.getText().indexOf("About A") >= 0);

		// With row 0, section A, selected, collapse hides A's two items. That leaves 5 - 2 = 3
		// rows: A, B, s.
		table.getActionMap().get("collapse").actionPerformed(new ActionEvent(table, 0, null));
		assertEquals(3, table.getRowCount());
		assertEquals("B", text(table, 1));
		assertEquals("s", text(table, 2));
	}

	@Test
	public void oneUnnamedSectionGivesItemRowsOnly() {
		// A handler with only the unnamed default section gets no section row, so the rows are
		// just n and m.
		final OptionHandler oh = new OptionHandler("H");
		oh.addInt("n", 1);
		oh.addInt("m", 2);
		final JTable table = (JTable) find(new TableEditorFactory().createEditor(oh).getComponent(), JTable.class).get(0);
		assertEquals(2, table.getRowCount());
		assertEquals("m", text(table, 1));
	}

	@Test
	public void radioButtonsShowAndChangeTheValue() {
		final EnumOptionItem e = new EnumOptionItem("e", new String[]{"A", "B", "C"}, 0);
		// The radio button attribute swaps the default editor for one button per choice, three
		// here. The buttons follow the item's enabled state.
		e.setAttribute(EnumOptionItem.ATTRIBUTE_RADIO_BUTTONS, Boolean.TRUE);
		e.setEnabled(false);
		final ItemEditor editor = new DefaultEditorFactory().createEditor(e);
		final List buttons = find(editor.getComponent(), JRadioButton.class);
		assertEquals(3, buttons.size());
		assertFalse(((JRadioButton) buttons.get(1)).isEnabled());
		e.setEnabled(true);
		assertEquals("B", ((JRadioButton) buttons.get(1)).getText());
		assertTrue(((JRadioButton) buttons.get(0)).isSelected());
		((JRadioButton) buttons.get(1)).doClick(0);
		assertEquals("B", e.getValue());
		e.setValue("C");
		assertTrue(((JRadioButton) buttons.get(2)).isSelected());
		// "Z" is not one of the choices, so the item keeps "C".
		editor.setValue("Z");
		assertEquals("C", e.getValue());
	}

	@Test
	public void commentEditorShowsAndChangesTheValue() {
		final StringOptionItem s = new StringOptionItem("c", "hello");
		// The multiline attribute gives a wrapping text area, and each change to the text reaches
		// the item at once.
		s.setAttribute(StringOptionItem.ATTRIBUTE_MULTILINE, Boolean.TRUE);
		final ItemEditor editor = new DefaultEditorFactory().createEditor(s);
		final JTextArea area = (JTextArea) find(editor.getComponent(), JTextArea.class).get(0);
		assertTrue(area.getLineWrap());
		assertEquals("hello", area.getText());
		area.setText("bye");
		assertEquals("bye", s.getValue());
		s.setValue("again");
		assertEquals("again", area.getText());
		// Marking the value undefined empties the area but leaves the item's stored value "again"
		// in place.
		s.setValueUndefined(true);
		assertEquals("", area.getText());
		assertEquals("again", s.getValue());
	}

	@Test
	public void imageEditorShowsAndChangesTheValue() throws Exception {
		final URLImageWrapper w1 = new URLImageWrapper(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), null);
		final URLImageWrapper w2 = new URLImageWrapper(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), null);
		// The provider lists w1 and w2, yet the combo box is expected to hold three entries,
		// starting with w1 selected.
		final ImageOptionItem img = new ImageOptionItem("img", new ListImageProvider(new YList(new Object[]{w1, w2})), w1);
		final ItemEditor editor = new DefaultEditorFactory().createEditor(img);
		final JComboBox box = (JComboBox) editor.getComponent();
		assertSame(w1, box.getSelectedItem());
		assertEquals(3, box.getItemCount());
		box.setSelectedItem(w2);
		assertSame(w2, img.getValue());
		img.setValue(w1);
		assertSame(w1, box.getSelectedItem());
		// For the 8 by 8 image w2, the test expects the renderer's icon to be 24 pixels wide.
		final JLabel cell = (JLabel) box.getRenderer().getListCellRendererComponent(new JList(), w2, 0, false, false);
		assertEquals(24, cell.getIcon().getIconWidth());

		// A real PNG in a temp file, set through its URL string, must load as an image, give back
		// the same string and become the box's selection.
		final File file = File.createTempFile("option", ".png");
		file.deleteOnExit();
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", file);
		img.setStringValue(file.toURI().toURL().toString());
		assertNotNull(img.getImage());
		assertEquals(file.toURI().toURL().toString(), img.getStringValue());
		assertSame(img.getValue(), box.getSelectedItem());
	}

	/**
	 * Renders column 1, the name column, of the row and reads its label text.
	 */
	private static String text(JTable table, int row) {
		return ((JLabel) table.prepareRenderer(table.getCellRenderer(row, 1), row, 1)).getText();
	}

	/**
	 * Collects c and every nested component that is an instance of type, parents before children.
	 */
	private static List find(Component c, Class type) {
		final List found = new ArrayList();
		if (type.isInstance(c)) {
			found.add(c);
		}
		if (c instanceof Container) {
			final Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				found.addAll(find(children[i], type));
			}
		}
		return found;
	}
}
