/*
 * Shows an option handler's sections and items as table rows whose first three columns hold a tree
 * icon, a localized label and an in-place editable value. Construction first adds a row per
 * section and item to this editor, then builds the table over a model of this editor. It registers
 * a value renderer and editor per item under the item's context-qualified name, and wraps the
 * table with an optional HTML info pane that shows the selected row's long description. Colors
 * come from a theme found in the context map or on the handler, with missing colors taken from a
 * default theme built from UI defaults.
 */
package app.option;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;

import y.util.ObjectStringConversion;
import y.util.ObjectStringConverter;

/**
 * Creates an editor that renders each <code>OptionSection</code> and
 * <code>OptionItem</code> of a <code>OptionHandler</code> in a row.
 * The layout and appearance of the <code>OptionTableEditor</code> can be
 * customized with a {@link app.option.TableEditorFactory.Theme}.
 * If a long description is available for a section or item, selecting that
 * row will display the text in an info area of the editor.
 * The layout and appearance of this description text box can also be
 * customized with a Theme.
 */
class OptionTableEditor extends DefaultCompoundEditor {

    /**
     * Expanded section rows show the section icon and collapsed ones the item icon; the item
     * icon's width also sizes the icon column.
     */
    private static final Icon itemIcon = UiDefaults.getItemIcon();
    private static final Icon sectionIcon = UiDefaults.getSectionIcon();

    // used to reference this attribute in an items hash map
    private static final String contextAttribute = OptionItem.ATTRIBUTE_CONTEXT;

    // used to reference this attribute in an items hash map
    private static final String editorAttribute = TableEditorFactory.ATTRIBUTE_TABLE_EDITOR;

    // used to reference this attribute in an item's hash map
    private static final String rendererAttribute = TableEditorFactory.ATTRIBUTE_TABLE_RENDERER;

    // text that is set in the long description area when it is empty
    private static final String emptyInfoHtml =
            "<html>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br><br></html>";

   private JTable table; // the table that edits the options
   private JEditorPane infoPane; // a component to display long descriptions of editor items      
   private JComponent panel; // the panel that contains the infoPane and table
   private LabelRenderer labelRenderer; // renders the values of OptionRow "Name" columns
   private ValueCellRenderer valueRenderer; // renders the values of OptionRow "Value" columns
   private ItemCellEditor valueEditor; // edits the values of OptionItem "Value" columns
   private OptionModel model; // the model that backs the table
   /**
    * Field initializers run before the constructor body, so this theme exists when createTable
    * reads its grid color.
    */
   private final TableEditorFactory.Theme defaultTheme = createDefaultTheme(); // theme for this component       

    OptionTableEditor(OptionHandler optionHandler, TableEditorFactory factory) {
        // Without a context map, the info position and theme are looked up only on the handler.
        this(optionHandler, factory, null);
    }
    
    OptionTableEditor(OptionHandler optionHandler, TableEditorFactory factory, Map editorFactoryContexts) {
        super();
        // Rows must exist before the component is built, because createTable makes the table model
        // from this editor.
        addEditors(optionHandler);
        createComponent(optionHandler, factory, editorFactoryContexts);
    }
    
    /**
     * Gets the preferred size of the panel that holds the table and
     * information text area.
     * @return The preferred size.
     */
    public Dimension getPanelPreferredSize() {
        // The panel keeps the first preferred size it computes, so later changes inside it are not
        // reflected until setPanelPreferredSize clears that cache.
        return panel.getPreferredSize();
    }

    /**
     * Sets the preferred size of the panel that holds the table and the
     * information text area.
     * @param size The preferred size.
     */
    public void setPanelPreferredSize(Dimension size) {
        panel.setPreferredSize(size);
    }

    public JComponent getComponent() {
        return panel;
    }

    void rebuild(final OptionHandler opt, final Map editorFactoryContexts, final TableEditorFactory fac) {
        // Old rows are dropped and the new handler's rows added before the table is told at the
        // end that its data changed.
        clearEditors();
        addEditors(opt);
        // Switching the factory also empties the label cache, so names are looked up again with
        // the new factory.
        labelRenderer.setGuiFactory(fac.getGuiFactory());
        // Registrations are keyed by context-qualified name, so they are cleared first; otherwise
        // entries of items absent from the new handler would stay in the maps.
        clearRenderersAndEditors();
        registerRenderersAndEditors(opt, fac);
        applyTheme(opt, editorFactoryContexts);
        // The table reads the new rows only after this event, which comes after every registration
        // and the theme.
        model.fireTableDataChanged();
    }
    
    void cancelEditing() {
        // JTable returns no cell editor when it is not editing, so this check guards the cancel
        // call.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
    }

    void setAllEnabled(boolean enabled) {
        setAllEnabled(enabled, this);
    }

    void setAllEditable(boolean editable) {
        setAllEditable(editable, this);
    }

    private TableEditorFactory.Theme createDefaultTheme() {
        // Each theme color is read from a TableEditor key, then from the generic Panel or Table
        // key, then from a fixed color; for example, with neither TableEditor.table.gridColor nor
        // Panel.background set, the grid is gray.
        final Color panelBackground = UiDefaults.getColor("Panel.background", Color.gray);
        final Color tableBackground = UiDefaults.getColor("Table.background", Color.white);
        final Color tableForeground = UiDefaults.getColor("Table.foreground", Color.black);
        final Color tableSelectionBackground = UiDefaults.getColor("Table.selectionBackground", new Color(204, 204, 255));
        final Color tableSelectionForeground = UiDefaults.getColor("Table.selectionForeground", Color.black);
        TableEditorFactory.Theme t = TableEditorFactory.createTheme();
        t.infoBackground = UiDefaults.getColor("TableEditor.info.background", tableBackground);
        t.infoForeground = UiDefaults.getColor("TableEditor.info.foreground", tableForeground);
        t.infoSelectionBackground = UiDefaults.getColor("TableEditor.info.selectionBackground", tableSelectionBackground);
        t.infoSelectionForeground = UiDefaults.getColor("TableEditor.info.selectionForeground", tableSelectionForeground);
        t.tableBackground = UiDefaults.getColor("TableEditor.table.background", tableBackground);
        t.tableForeground = UiDefaults.getColor("TableEditor.table.foreground", tableForeground);
        t.tableSelectionBackground = UiDefaults.getColor("TableEditor.table.selectionBackground", tableSelectionBackground);
        t.tableSelectionForeground = UiDefaults.getColor("TableEditor.table.selectionForeground", tableSelectionForeground);
        t.tableGridColor = UiDefaults.getColor("TableEditor.table.gridColor", panelBackground);
        t.tableViewportBackground = UiDefaults.getColor("TableEditor.table.viewportBackground", panelBackground);
        return t;
    }

    // enumerates the options and initializes a row for each section and item
    private void addEditors(OptionHandler optionHandler) {
        final int sectionCount = optionHandler.sectionCount();
        if (sectionCount == 1 && optionHandler.section(0).getName().length() == 0) {
            // A single unnamed section is shown as plain item rows without a section row.
            final OptionSection s = optionHandler.section(0);
            final int ic = s.itemCount();
            for (int j=0; j<ic; ++j) {
                final OptionItem item = s.item(j);
                final ItemRow itemRow = ItemRow.create(item);
                addEditor(itemRow);
                // The row is added both to this editor and to the item's own editors.
                item.addEditor(itemRow);
            }
        } else {
            for (int i=0; i<sectionCount; ++i) {
                final OptionSection s = optionHandler.section(i);
                // With several sections, or one named section, each gets a group row, and its item
                // rows are nested under that row rather than added to this editor directly.
                final GroupRow section = new GroupRow(s);
                addEditor(section);
                final int ic = s.itemCount();
                for (int j=0; j<ic; ++j) {
                    final OptionItem item = s.item(j);
                    final ItemRow itemRow = ItemRow.create(item);
                    section.addEditor(itemRow);
                    item.addEditor(itemRow);
                }
            }
        }
    }
    
    // creates the visual components of this editor: the table and, unless the
    // info position is NONE, the info area next to it
    private JComponent createComponent(OptionHandler optionHandler, TableEditorFactory factory,
                                       Map editorFactoryContexts) {
        table = createTable(optionHandler, factory, editorFactoryContexts);
        JScrollPane componentsScroller = new JScrollPane(table);

        // determine the position of the info area within this component
        Object positionObject = null;
        // A map value is used only if it is an InfoPosition; any other value, or none, falls
        // through to the handler's attribute and then to SOUTH.
        if (editorFactoryContexts != null) {
            positionObject = editorFactoryContexts.get(TableEditorFactory.ATTRIBUTE_INFO_POSITION);
        }
        if (!(positionObject instanceof TableEditorFactory.InfoPosition)) {
            positionObject = optionHandler.getAttribute(TableEditorFactory.ATTRIBUTE_INFO_POSITION);
        }        
        if (!(positionObject instanceof TableEditorFactory.InfoPosition)) {
            positionObject = TableEditorFactory.InfoPosition.SOUTH;
        }

        // create the component with the info area
        panel = new CachedSizePanel(new BorderLayout());
        // Constants are compared by reference, so only the InfoPosition instances themselves
        // match.
        if (TableEditorFactory.InfoPosition.NONE == positionObject) {
            // no info position, just put the table in the center
            panel.add(componentsScroller, BorderLayout.CENTER);
        } else {
            // create an info area and a split pane with the info beside the table
            infoPane = new JEditorPane("text/html", emptyInfoHtml);
            infoPane.setEditable(false);
            // WEST and EAST put the info pane and the table side by side, while NORTH and SOUTH
            // stack them.
            final boolean horizontalSplit = TableEditorFactory.InfoPosition.WEST == positionObject ||
                    TableEditorFactory.InfoPosition.EAST == positionObject;
            final JSplitPane splitPane;
            if (TableEditorFactory.InfoPosition.WEST == positionObject ||
                    TableEditorFactory.InfoPosition.NORTH == positionObject) {
                splitPane = new JSplitPane(horizontalSplit ?
                        JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
                        new JScrollPane(infoPane), componentsScroller);
                // With the info pane first (WEST or NORTH), weight 0 gives any extra space to the
                // second component, the table.
                splitPane.setResizeWeight(0.0);
            } else {
                splitPane = new JSplitPane(horizontalSplit ?
                        JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
                        componentsScroller, new JScrollPane(infoPane));
                // With the table first (EAST or SOUTH), weight 1 gives extra space to the table,
                // so in every position resizing grows the table and keeps the info pane's size.
                splitPane.setResizeWeight(1.0);
            }
            splitPane.setOneTouchExpandable(true);
            panel.add(splitPane, BorderLayout.CENTER);
        }
        // The theme is applied only once the table sits in its scroll pane and the info pane
        // exists, since both are colored here.
        applyTheme(optionHandler, editorFactoryContexts);
        return panel;
    }

    private JTable createTable(OptionHandler optionHandler, TableEditorFactory factory, Map editorFactoryContexts) {
        // The model, renderers and editor are created before the table because the column setup
        // below installs them and registerRenderersAndEditors fills them.
        model = new OptionModel(this);
        valueRenderer = new ValueCellRenderer(defaultTheme.tableGridColor);
        valueEditor = new ItemCellEditor(editorFactoryContexts);
        labelRenderer = new LabelRenderer(factory.getGuiFactory());        
        
        JTable table = new OptionTable(model);
        // Selection changes drive the info pane's text.
        table.getSelectionModel().addListSelectionListener(new SelectionListener());

        registerRenderersAndEditors(optionHandler, factory);

        // The icon column is fixed at the larger of the icon width plus two pixels and the row
        // height: a 16-pixel icon with 18-pixel rows gives 18, and a 20-pixel icon with 16-pixel
        // rows gives 22.
        final int treeIconSize = Math.max(itemIcon.getIconWidth() + 2, table.getRowHeight());
        final TableColumnModel columnModel = table.getColumnModel();
        final TableColumn iconColumn = columnModel.getColumn(0);
        iconColumn.setMinWidth(treeIconSize);
        iconColumn.setPreferredWidth(treeIconSize);
        iconColumn.setMaxWidth(treeIconSize);
        iconColumn.setResizable(false);
        iconColumn.setCellRenderer(new RowIconRenderer(defaultTheme.tableGridColor));
        // Column 1 draws labels and column 2 draws values; only the value column gets a cell
        // editor.
        columnModel.getColumn(1).setCellRenderer(labelRenderer);

        final TableColumn valueColumn = columnModel.getColumn(2);
        valueColumn.setCellRenderer(valueRenderer);
        valueColumn.setCellEditor(valueEditor);

        return table;
    }

    private void clearRenderersAndEditors() {
        valueRenderer.clearRenderers();
        valueEditor.clearRegistrations();
    }

    private void registerRenderersAndEditors(OptionHandler opt, TableEditorFactory fac) {
        // Unlike addEditors, this treats a single unnamed section like any other, and every item
        // in every section is registered; the factory defaults passed here may be overridden by
        // item attributes inside the register methods.
        int sectionCount = opt.sectionCount();
        for (int i = 0; i < sectionCount; i++) {
            OptionSection s = opt.section(i);
            int itemCount = s.itemCount();
            for (int j = 0; j < itemCount; j++) {
                OptionItem item = s.item(j);
                valueRenderer.registerRenderer(item, fac.getDefaultRenderer(item));
                valueEditor.registerEditor(item, fac.getDefaultEditor(item));
            }
        }        
    }
    
    private void setInfoText(String item) {
        // With position NONE there is no info pane and the text is dropped.
        if (infoPane != null) {
            if (item != null && item.length() > 0) {
                // Text that is already HTML is used as is; plain text such as "Sets the gap"
                // becomes "<html>Sets the gap</html>" so the pane renders it as HTML.
                if (BasicHTML.isHTMLString(item)) {
                    infoPane.setText(item);
                } else {
                    item = "<html>" + item + "</html>";
                    infoPane.setText(item);
                }
            } else {
                // Null or empty text shows the fixed placeholder.
                infoPane.setText(emptyInfoHtml);
            }
            // Moving the caret to the start scrolls the pane back to the top of the new text.
            infoPane.setCaretPosition(0);
        }
    }
    
    // returns the item's name, prefixed by its context if it has one
    private static String getContextualName(OptionItem item) {
        // Context "layout" and name "gap" give "layout.gap", and a null or empty context gives
        // just "gap"; items with equal contextual names share one renderer and editor entry.
        final String context = (String)item.getAttribute(contextAttribute);
        return context != null && context.length() > 0 ? context + "." + item.getName() : item.getName();
    }

    class SelectionListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events while the selection is still changing are ignored, so only the
            // final selection updates the pane.
            if (!e.getValueIsAdjusting()) {
                final int selectedRow = table.getSelectedRow();
                // A cleared selection gives -1 and empties the pane.
                if (selectedRow < 0) {
                    setInfoText(null);
                    return;
                }
                // Column 0 of the model yields the row object; the long-description key depends on
                // whether the row is a section or an item, and a non-String value empties the
                // pane.
                final OptionRow row = (OptionRow)model.getValueAt(selectedRow, 0);
                final Object value = row.getAttribute(row.isSection() ?
                    OptionSection.ATTRIBUTE_LONG_DESCRIPTION : OptionItem.ATTRIBUTE_LONG_DESCRIPTION);
                if (value instanceof String) {
                    setInfoText((String)value);
                } else {
                    setInfoText(null);
                }
            }
        }
    }

    // applies the theme from the given map or, failing that, from the handler's
    // attribute; colors the theme leaves unset are taken from the default theme
    private void applyTheme(OptionHandler optionHandler, Map editorFactoryContexts) {
        final String themeAttribute = TableEditorFactory.ATTRIBUTE_THEME;
        Object themeObject = null;
        // The theme is looked up in the same order as the info position: context map, then handler
        // attribute, then the default theme.
        if (editorFactoryContexts != null) {
            themeObject = editorFactoryContexts.get(themeAttribute);
        }
        if (!(themeObject instanceof TableEditorFactory.Theme)) {
            themeObject = optionHandler.getAttribute(themeAttribute);
        }

        TableEditorFactory.Theme theme = themeObject instanceof TableEditorFactory.Theme ?
                (TableEditorFactory.Theme)themeObject : defaultTheme;
        // Each color that the chosen theme leaves null falls back to the default theme's color, so
        // a partial theme overrides only what it sets.
        final Color tableBackground = theme.tableBackground != null ?
                theme.tableBackground : defaultTheme.tableBackground;
        table.setBackground(tableBackground);
        final Color tableForeground = theme.tableForeground != null ?
                theme.tableForeground : defaultTheme.tableForeground;
        table.setForeground(tableForeground);
        final Color tableSelectionBackground = theme.tableSelectionBackground != null ?
                theme.tableSelectionBackground : defaultTheme.tableSelectionBackground;
        table.setSelectionBackground(tableSelectionBackground);
        final Color tableSelectionForeground = theme.tableSelectionForeground != null ?
                theme.tableSelectionForeground : defaultTheme.tableSelectionForeground;
        table.setSelectionForeground(tableSelectionForeground);
        final Color tableGridColor = theme.tableGridColor != null ?
                theme.tableGridColor : defaultTheme.tableGridColor;
        table.setGridColor(tableGridColor);

        // apply the table viewport color
        final Color tableViewportBackground = theme.tableViewportBackground != null ?
                theme.tableViewportBackground : defaultTheme.tableViewportBackground;
        Container p;
        // The table sits in a scroll pane, so its parent is that pane's viewport, and the
        // viewport's background shows wherever the table does not cover it.
        while ((p = table.getParent()) != null) {
            if (p instanceof JViewport) {
                p.setBackground(tableViewportBackground);
                break;
            } else if (p instanceof JScrollPane) {
                ((JScrollPane)p).getViewport().setBackground(tableViewportBackground);
                break;
            }
        }

        if (infoPane != null) {
            final Color infoBackground = theme.infoBackground != null ?
                    theme.infoBackground : defaultTheme.infoBackground;
            infoPane.setBackground(infoBackground);
            final Color infoForeground = theme.infoForeground != null ?
                    theme.infoForeground : defaultTheme.infoForeground;
            infoPane.setForeground(infoForeground);
            // The body rule of the HTML kit's style sheet gets the same color, because the pane's
            // text is HTML styled by that sheet.
            StyleConstants.setForeground(((HTMLEditorKit)infoPane.getEditorKit()).getStyleSheet().getStyle("body"), infoForeground);
            final Color infoSelectionBackground = theme.infoSelectionBackground != null ?
                    theme.infoSelectionBackground : defaultTheme.infoSelectionBackground;
            infoPane.setSelectionColor(infoSelectionBackground);
            final Color infoSelectionForeground = theme.infoSelectionForeground != null ?
                    theme.infoSelectionForeground : defaultTheme.infoSelectionForeground;
            infoPane.setSelectedTextColor(infoSelectionForeground);
        }
    }

    /**
     * A validate-root panel that caches its minimum and preferred sizes.
     */
    private static final class CachedSizePanel extends JPanel {
        /**
         * Sizes are computed once and then reused; setPreferredSize clears the cached preferred
         * size, while the minimum size is kept after its first computation.
         */
        private Dimension minimumSize;
        private Dimension preferredSize;

        public CachedSizePanel() {
            super();
        }

        public CachedSizePanel(boolean isDoubleBuffered) {
            super(isDoubleBuffered);
        }

        public CachedSizePanel(LayoutManager layout) {
            super(layout);
        }

        public CachedSizePanel(LayoutManager layout, boolean isDoubleBuffered) {
            super(layout, isDoubleBuffered);
        }

        /**
         * Returning true makes revalidate calls from components inside the panel stop here instead
         * of invalidating its ancestors.
         */
        public boolean isValidateRoot() {
            return true;
        }

        public Dimension getMinimumSize() {
            if (minimumSize == null) {
                minimumSize = super.getMinimumSize();
            }
            return minimumSize;
        }

        public Dimension getMaximumSize() {
            return super.getMaximumSize();
        }

        public Dimension getPreferredSize() {
            if (preferredSize == null) {
                preferredSize = super.getPreferredSize();
            }
            return preferredSize;
        }

        public void setPreferredSize(Dimension dim) {
            // Clearing the cache lets the next getPreferredSize fetch the newly set size from the
            // superclass.
            preferredSize = null;
            super.setPreferredSize(dim);
        }
    }

    /**
     * Fills the narrow first column: group rows get an icon that reflects their expanded state,
     * and item rows get an empty cell, both on the table's grid color.
     */
    private static final class RowIconRenderer implements TableCellRenderer {
        final DefaultTableCellRenderer plainRenderer = new DefaultTableCellRenderer();
        final DefaultTableCellRenderer sectionRenderer = new DefaultTableCellRenderer(); // section

        public RowIconRenderer(Color gridColor) {
            sectionRenderer.setText("");
            sectionRenderer.setBackground(gridColor);
            sectionRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value instanceof GroupRow) {
                final GroupRow s = (GroupRow)value;
                sectionRenderer.setIcon(s.isExpanded() ? sectionIcon : itemIcon);
                // The grid color is read on every call, so after a theme change it replaces the
                // color passed to the constructor.
                sectionRenderer.setBackground(table.getGridColor());
                return sectionRenderer;
            } else {
                // Passing a null value with no selection or focus gives an empty, unhighlighted
                // cell.
                plainRenderer.getTableCellRendererComponent(table, null, false, false, row, column);
                plainRenderer.setBackground(table.getGridColor());
                return plainRenderer;
            }
        }
    }

    /**
     * Draws the name column: section names are bold on the grid color unless selected, and item
     * names are plain with a tooltip; the text is looked up through the GUI factory using the
     * row's context prefix.
     */
    private static final class LabelRenderer
            implements TableCellRenderer {
        private GuiFactory guiFactory;
        private final DefaultTableCellRenderer sectionLabelRenderer; // section row
        private final DefaultTableCellRenderer itemLabelRenderer;
        private final Map labelCache;
        private Font boldFont;

        public LabelRenderer(GuiFactory guiFactory) {
            this.guiFactory = guiFactory;
            sectionLabelRenderer = new DefaultTableCellRenderer();
            itemLabelRenderer = new DefaultTableCellRenderer();
            labelCache = new HashMap();

            final Font normalFont = sectionLabelRenderer.getFont();
            // The bold font is derived once at construction from the renderer's default font,
            // keeping its name and size.
            boldFont = new Font(normalFont.getFontName(), Font.BOLD, normalFont.getSize());
        }
        
        public GuiFactory getGuiFactory() {
            return this.guiFactory;
        }

        public void setGuiFactory(GuiFactory guiFactory) {
            this.guiFactory = guiFactory;
            // Cached labels came from the old factory, so they are discarded.
            labelCache.clear();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // cells are always rendered without the focus indication
            final boolean focused = false;
            OptionRow s = (OptionRow)value;
            if (s.isSection()) {
                sectionLabelRenderer.getTableCellRendererComponent(table, getDisplayText(s), isSelected, focused, row, column);
                // Selected section rows keep the selection background that the default renderer
                // set.
                if (!isSelected) {
                    sectionLabelRenderer.setBackground(table.getGridColor());
                }
                sectionLabelRenderer.setFont(boldFont);
                return sectionLabelRenderer;
            } else {
                itemLabelRenderer.getTableCellRendererComponent(table, getDisplayText(s), isSelected, focused, row, column);
                updateToolTip((ItemRow)s);
                return itemLabelRenderer;
            }
        }

        private void updateToolTip(ItemRow s) {
            try {
                OptionItem optionItem = s.getItem();
                String tooltip = optionItem.getTipText();
                // The item's own tip text wins; otherwise the factory is asked for the key plus
                // ".TOOLTIP", and a result still ending in "TOOLTIP" counts as no translation.
                if (tooltip == null && guiFactory != null) {
                    tooltip = guiFactory.getString(TooltipKeys.tooltipKey(optionItem) + ".TOOLTIP");
                    if (tooltip != null && tooltip.endsWith("TOOLTIP")) {
                        tooltip = null;
                    }
                }
                // An empty tooltip is replaced by null so no empty tip pops up.
                itemLabelRenderer.setToolTipText(
                        tooltip != null && tooltip.length() > 0 ? tooltip : null
                );
            }
            catch (MissingResourceException mre) {
                // A missing resource leaves the label without a tooltip instead of failing the
                // paint.
                itemLabelRenderer.setToolTipText(null);   // hide
            }
        }

        private String getDisplayText(OptionRow or) {
            String keyPeriod = "";
            // A non-empty String context such as "layout" yields the prefix "layout.", and any
            // other value gives no prefix.
            final Object context = or.getAttribute(or.isSection() ? "OptionSection.context" : "OptionItem.context");
            if (context instanceof String) {
                keyPeriod = (String)context;
                if (keyPeriod.length() > 0) {
                    keyPeriod = keyPeriod + ".";
                }
            }
            return lookupText(keyPeriod, or.getName());
        }

        private String lookupText(String keyPeriod, String itemName) {
            final String cacheKey = keyPeriod + itemName;
            String text = (String) labelCache.get(cacheKey);

            // Texts are cached per key: if the factory returns the key itself, for example
            // "layout.gap", the bare name "gap" is shown and cached, and without a factory nothing
            // is cached and the name is used.
            if (text == null) {
                if (guiFactory != null) {
                    text = guiFactory.getString(cacheKey);

                    if (text != null) {
                        if (text.equals(cacheKey)) {
                            text = itemName;
                        }
                        labelCache.put(cacheKey, text);
                    } else {
                        text = itemName;
                        labelCache.put(cacheKey, itemName);
                    }
                } else {
                    text = itemName;
                }
            }

            return text;
        }
    }

    /**
     * Draws the value column by handing each item row to the renderer registered under its
     * contextual name.
     */
    private static final class ValueCellRenderer
            implements TableCellRenderer {
        private static final Color undefinedColor = UiDefaults.getUndefinedColor();
        final DefaultTableCellRenderer defaultRenderer; // item rows with no customization
        final DefaultTableCellRenderer blankRenderer; // group rows
        final DefaultTableCellRenderer undefinedRenderer; // undefined values of items whose renderer cannot show them
        final Map renderers;

        public ValueCellRenderer(Color gridColor) {
            defaultRenderer = new DefaultTableCellRenderer();
            blankRenderer = new DefaultTableCellRenderer();
            blankRenderer.setText("");
            blankRenderer.setIcon(null);
            blankRenderer.setBackground(gridColor);
            undefinedRenderer = new DefaultTableCellRenderer();
            undefinedRenderer.setText("");
            undefinedRenderer.setIcon(null);
            // The undefined renderer paints an empty cell in the undefined color.
            undefinedRenderer.setBackground(undefinedColor);
            renderers = new HashMap();
        }

        public void registerRenderer(OptionItem item, TableCellRenderer renderer) {
            final String key = getContextualName(item);

            // use the one in the map or the default if the map doesn't specify one
            final Object mapObject = item.getAttribute(rendererAttribute);
            // A renderer stored on the item overrides the factory's; when neither exists, the item
            // gets no entry and is drawn by the default renderer.
            if (mapObject instanceof TableCellRenderer) {
                renderers.put(key, mapObject);
            } else if (renderer != null) {
                renderers.put(key, renderer);
            }
        }

        public void clearRenderers() {
            renderers.clear();
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // cells are always rendered without the focus indication
            final boolean focused = false;
            final OptionRow row2 = (OptionRow)value;
            // Section rows get an empty cell in the grid color unless selected.
            if (row2.isSection()) {
                blankRenderer.getTableCellRendererComponent(table, "", isSelected, focused, row, column);
                if (!isSelected) {
                    blankRenderer.setBackground(table.getGridColor());
                }
                return blankRenderer;
            }

            ItemRow itemRow = (ItemRow)row2;
            final String key = getContextualName(itemRow.getItem());
            if (key != null) {
                TableCellRenderer r = (TableCellRenderer)renderers.get(key);
                if (r != null) {
                    // Renderers that own an item editor are handed the row and draw undefined
                    // values themselves; for other renderers an undefined value gets the blank
                    // undefined cell, which takes the selection background when selected.
                    if (r instanceof TableEditorFactory.ItemEditorOwner) {
                        ((TableEditorFactory.ItemEditorOwner)r).setEditor(itemRow);
                    } else if (itemRow.isValueUndefined()) {
                        // this renderer does not know how to render an undefined value
                        // using a standard undefined renderer
                        undefinedRenderer.setBackground(isSelected ? table.getSelectionBackground() : undefinedColor);
                        return undefinedRenderer;
                    }

                    // The renderer receives the item's value rather than the row.
                    Object obj = itemRow.getValue();
                    return r.getTableCellRendererComponent(table, obj, isSelected, focused, row, column);
                }
            }

            // Items without a registered renderer are drawn by the default renderer from the row
            // object itself.
            return defaultRenderer.getTableCellRendererComponent(table, value, isSelected, focused, row, column);
        }
    }

    /**
     * Acts as the single editor of the value column: it holds one editor per contextual name,
     * picks the one for the row being edited, and relays that editor's stop and cancel events to
     * the listeners JTable registers here.
     */
    private static final class ItemCellEditor
            implements TableCellEditor {
        final Map editorsByKey;
        final Map optionMap;
        final ObjectStringConverter converter;
        TableCellEditor activeEditor;
        private List listeners = new ArrayList();
        private CellEditorListener forwardingListener;

        public ItemCellEditor(Map editorFactoryContexts) {
            super();
            optionMap = editorFactoryContexts;
            editorsByKey = new HashMap();
            converter = ObjectStringConversion.getInstance();
            // Starting with a check-box editor gives the delegating methods an editor before the
            // first edit.
            activeEditor = new DefaultCellEditor(new JCheckBox());
            // Events from the active editor are fired again with this editor as source, so the
            // table sees them as coming from its own cell editor.
            forwardingListener = new CellEditorListener() {
                public void editingCanceled(ChangeEvent e) {
                    fireEditingCanceled();
                }

                public void editingStopped(ChangeEvent e) {
                    fireEditingStopped();
                }
            };
        }

        public void registerEditor(OptionItem item, TableCellEditor editor) {
            final String key = getContextualName(item);

            // an editor set as item attribute overrides the given default editor
            final Object mapObject = item.getAttribute(editorAttribute);
            TableCellEditor itemEditor = null;
            if (mapObject instanceof TableCellEditor) {
                itemEditor = (TableCellEditor)mapObject;
            } else if (editor != null) {
                itemEditor = editor;
            }
            if (itemEditor != null) {
                editorsByKey.put(key, itemEditor);
            }
        }

        public void clearRegistrations() {
            editorsByKey.clear();
        }

        public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
            // detach the listener from any previously active editor
            if (activeEditor != null) {
                // The relay listener is detached from the previous editor so that editor's events
                // no longer reach the table.
                activeEditor.removeCellEditorListener(forwardingListener);
                activeEditor = null;
            }

            // selective editing -- only items can be edited
            final OptionRow row2 = (OptionRow)value;
            // Returning null for sections and read-only items means no editing component is shown.
            if (!row2.isItem() || !row2.isEditable()) {
                return null;
            }
            final ItemRow itemRow = (ItemRow)row2;

            // find the registered editor for this item.  if none are found, return null and prevent editing
            final String key = getContextualName(itemRow.getItem());
            if (key == null) {
                return null;
            }
            final TableCellEditor itemEditor = (TableCellEditor)editorsByKey.get(key);
            // Items with no registered editor cannot be edited.
            if (itemEditor == null) {
                return null;
            }

            // add our listener and set the components value
            activeEditor = itemEditor;
            activeEditor.addCellEditorListener(forwardingListener);
            // Owner editors get the row so they can work on the item directly.
            if (itemEditor instanceof TableEditorFactory.ItemEditorOwner) {
                ((TableEditorFactory.ItemEditorOwner)itemEditor).setEditor(itemRow);
            }

            Object obj = itemRow.getValue();
            // For an undefined value, the editor starts from the item's backup value when the item
            // keeps one.
            if (itemRow.isValueUndefined() && itemRow.getItem() instanceof BackupValueOwner) {
                obj = ((BackupValueOwner)itemRow.getItem()).getBackupValue();
            }
            final Component c = itemEditor.getTableCellEditorComponent(table, obj, isSelected, row, column);

            // convenience to automatically select the item's value
            boolean prepare;
            // When a context map is given, only its setting counts and the row attribute is
            // ignored; text is then selected only in editable text components or selectable
            // components.
            if (optionMap != null) {
                prepare = Boolean.TRUE.equals(optionMap.get("ItemEditor.selectTextOnFocusGained"));
            } else {
                prepare = Boolean.TRUE.equals(itemRow.getAttribute("ItemEditor.selectTextOnFocusGained"));
            }

            if (prepare) {
                if (c instanceof JTextComponent) {
                    JTextComponent tc = (JTextComponent)c;
                    if (tc.isEditable()) {
                        tc.selectAll();
                    }
                } else if (c instanceof TableEditorFactory.SelectableComponent) {
                    ((TableEditorFactory.SelectableComponent)c).selectText();
                }
            }

            // Focus moves to the editor component so typing reaches it at once.
            c.requestFocus();
            return c;
        }

        private void fireEditingCanceled() {
            // Each fire creates one event whose source is this delegating editor.
            final ChangeEvent changeEvent = new ChangeEvent(this);
            for (int i = 0; i < listeners.size(); i++)
                ((CellEditorListener)listeners.get(i)).editingCanceled(changeEvent);
        }

        private void fireEditingStopped() {
            final ChangeEvent changeEvent = new ChangeEvent(this);
            for (int i = 0; i < listeners.size(); i++)
                ((CellEditorListener)listeners.get(i)).editingStopped(changeEvent);
        }

        public void cancelCellEditing() {
            // Cancel, stop and value calls go to the editor chosen for the current edit.
            activeEditor.cancelCellEditing();
        }

        public boolean stopCellEditing() {
            return activeEditor.stopCellEditing();
        }

        public Object getCellEditorValue() {
            return activeEditor.getCellEditorValue();
        }

        public boolean isCellEditable(EventObject anEvent) {
            // Whether a row can be edited is decided in getTableCellEditorComponent, so every
            // event is accepted here.
            return true;
        }

        public boolean shouldSelectCell(EventObject anEvent) {
            return true;
        }

        public void addCellEditorListener(CellEditorListener l) {
            listeners.add(l);
        }

        public void removeCellEditorListener(CellEditorListener l) {
            listeners.remove(l);
        }
    }
}
