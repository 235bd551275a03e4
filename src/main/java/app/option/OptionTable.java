package app.option;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Our private implementation of the JTable used to display option rows and
 * group rows in a toggle, a names and a values column.
 */
final class OptionTable extends JTable
{
    // constants
    protected static final String  collapseKey = "collapse";
    protected static final String cycleDownKey = "cycleDown";
    protected static final String   cycleUpKey = "cycleUp";

    protected static final String expandKey = "expand";
    private static final int hitMargin = 6;

    // static properties
    protected static Action  collapseAction;
    protected static Action    expandAction;
    protected static Action  cycleUpAction;
    protected static Action cycleDownAction;

    // properties
    private final ResizeHandler resizer;

    /**
     * Creates a new OptionTable object.
     *
     * @param model the model this table should display.
     */
    public OptionTable(OptionModel model)
    {
        // configure ourself
        super(model, new ColumnModel());
        setColumnSelectionAllowed(false);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);
        setTableHeader(null);
        setShowGrid(true);
        setFocusCycleRoot(true);
        setSurrendersFocusOnKeystroke(true);
        putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // add our mouse event handlers
        resizer = new ResizeHandler(this);
        addMouseListener(resizer);
        addMouseMotionListener(resizer);
        addMouseListener(new ToggleClickHandler(this));
    }

    /**
     * Prepares the specified cell to be edited.
     *
     * @param    editor    the editor to use for this cell
     * @param    row       the row index of the cell to be edited
     * @param    column    the column index of the cell to be edited
     *
     * @return   the component used to edit the cell
     */
    public Component prepareEditor(TableCellEditor editor, int row, int column)
    {
        Component retValue = super.prepareEditor(editor, row, column);

        repaint(getCellRect(row, column, false));

        return retValue;
    }

    /**
     * Paints the table and then paints group rows across the names and
     * values columns.
     *
     * @param    g    the Graphics surface onto which this component will be
     *               painted
     */
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        paintToggleCells(g);
    }

    /**
     * Paints each visible group row as one cell spanning the names and
     * values columns.
     *
     * @param    g    Graphics
     */
    private void paintToggleCells(Graphics g)
    {
        OptionModel model = (OptionModel)getModel();
        int         rows  = getRowCount();

        for (int i = 0; i < rows; i++)
        {
            if (model.isGroupRow(i))
            {
                Rectangle rect = getCellRect(i, 1, false);
                rect.add(getCellRect(i, 2, false));

                if (g.hitClip(rect.x, rect.y, rect.width, rect.height))
                {
                    Component comp =
                        getCellRenderer(i, 1)
                            .getTableCellRendererComponent(this,
                                                           getValueAt(i, 1),
                                                           getSelectedRow() == i,
                                                           false, i, 1);

                    paintCell(g, comp, rect);
                }
            }
        }
    }

    /**
     * Paint cell.
     *
     * @param    g          Graphics
     *
     * @param c Component
     *
     * @param    r          Rectangle
     */
    private void paintCell(Graphics g, Component c, Rectangle r)
    {
        Rectangle original = c.getBounds();
        c.setBounds(r);
        g.translate(r.x, r.y);
        c.paint(g);
        g.translate(-r.x, -r.y);
        c.setBounds(original);
    }

    /**
     * Changes the selection to the given row, selecting the toggle column
     * for group rows and the values column otherwise. Nothing happens while
     * the mouse hovers over the resize area or while another row is being
     * edited.
     *
     * @param    firstRow          the row to select
     * @param    firstColumn       ignored, the column is chosen by row type
     * @param    toggle            passed on to the superclass
     * @param    extend            passed on to the superclass
     */
    public void changeSelection(int     firstRow, int     firstColumn,
                                boolean toggle, boolean extend)
    {
        if (((resizer != null) && resizer.isHovering()) ||
            (isEditing() && (getEditingRow() != firstRow)))
        {
            return;
        }

        super.changeSelection(firstRow,
                              (((OptionModel)getModel()).isGroupRow(firstRow)) ? 0
                                                                               : 2,
                              toggle, extend);
    }

    /**
     * Process key event.
     *
     * @param    e         the key event to process
     */
    protected void processKeyEvent(KeyEvent e)
    {
        if ((resizer != null) && resizer.isHovering())
        {
            resizer.setHover(false);
        }

        super.processKeyEvent(e);
    }

    /**
     * Reloads the appearance of the component.
     */
    public void updateUI()
    {
        super.updateUI();
        installKeyBindings();
    }

    /**
     * Install key bindings.
     */
    protected void installKeyBindings()
    {
        InputMap keys = getInputMap();
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), collapseKey);
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), expandKey);
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), cycleDownKey);
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), cycleDownKey);
        keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK),
                 cycleUpKey);

        ActionMap actions = getActionMap();
        actions.put(collapseKey, getCollapseAction());
        actions.put(expandKey, getExpandAction());
        actions.put(cycleDownKey, getCycleDownAction());
        actions.put(cycleUpKey, getCycleUpAction());
    }

    /**
     * Get collapse action.
     *
     * @return the Action that collapses the selected group row.
     */
    private static Action getCollapseAction()
    {
        if (collapseAction == null)
        {
            collapseAction = new ToggleAction(false);
        }

        return collapseAction;
    }

    /**
     * Get cycle down action.
     *
     * @return the Action that moves the row selection down, wrapping from
     *         the last row to the first.
     */
    private static Action getCycleDownAction()
    {
        if (cycleDownAction == null)
        {
            cycleDownAction = new CycleAction(false, true);
        }

        return cycleDownAction;
    }

    /**
     * Get expand action.
     *
     * @return the Action that expands the selected group row.
     */
    private static Action getExpandAction()
    {
        if (expandAction == null)
        {
            expandAction = new ToggleAction(true);
        }

        return expandAction;
    }

    /**
     * Get cycle up action.
     *
     * @return the Action that moves the row selection up, wrapping from the
     *         first row to the last.
     */
    private static Action getCycleUpAction()
    {
        if (cycleUpAction == null)
        {
            cycleUpAction = new CycleAction(true, true);
        }

        return cycleUpAction;
    }

    /**
     * Moves the selected row of the table up or down by one row. If the
     * wrap field is true, the selection continues at the other end of the
     * list when there are no further rows.
     */
    static final class CycleAction extends AbstractAction
    {
        final boolean   up;
        final boolean wrap;

        /**
         * Creates a new CycleAction object.
         *
         * @param    up     the +direction to cycle, if true, up, if false,
         *                  down
         *
         */
        public CycleAction(boolean up)
        {
            this(up, false);
        }

        /**
         * Creates a new CycleAction object.
         *
         * @param    up     the +direction to cycle, if true, up, if false,
         *                  down
         * @param    wrap  wheter or not to wrap around.
         */
        public CycleAction(boolean up, boolean wrap)
        {
            this.up   = up;
            this.wrap = wrap;
        }

        /**
         * cycles the selection to the next item in the list based on the
         * given direction.
         *
         * @param e ActionEvent
         */
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source instanceof OptionTable)
            {
                moveSelection((OptionTable)source);
            }
        }

        /**
         * Move selection.
         *
         * @param    table     the table who's selection to cycle
         */
        private void moveSelection(OptionTable table)
        {
            final OptionModel model = (OptionModel)table.getModel();
            int               row   = table.getSelectedRow();
            if (up)
            {
                --row;
                if (row < 0)
                {
                    if (wrap)
                    {
                        row = model.getRowCount() - 1;
                    }
                    else
                    {
                        return;
                    }
                }

                table.changeSelection(row,
                                      ((model.isGroupRow(row)) ? 0
                                                               : 2),
                                      false, false);
            }
            else
            {
                ++row;
                if (row > (model.getRowCount() - 1))
                {
                    if (wrap)
                    {
                        row = 0;
                    }
                    else
                    {
                        return;
                    }
                }

                table.changeSelection(row,
                                      ((model.isGroupRow(row)) ? 0
                                                               : 2),
                                      false, false);
            }
        }
    }

    /**
     * expands or collapses a row groups based on the direction set when the
     * action was instantiated. i.e. one instance may be created that has a
     * positive direction, and another instance may be created that has a
     * negative direction. The positive direction will open or expand the
     * selected row in the table if it represents a {@link GroupRow} instance,
     * while the negative direction will close the row instead.
     */
    static final class ToggleAction extends AbstractAction
    {
        final boolean expand;

        /**
         * Creates a new ToggleAction object.
         *
         * @param    expand    the +direction to cycle, if true, expand,
         *                     if false, collapse
         */
        public ToggleAction(boolean expand)
        {
            this.expand = expand;
        }

        /**
         * Invoked when an action occurs on the source {@link OptionTable}.
         *
         * @param e ActionEvent
         */
        public void actionPerformed(ActionEvent e)
        {
            Object source = e.getSource();
            if (source instanceof OptionTable)
            {
                toggleRow((OptionTable)source);
            }
        }

        /**
         * Toggle row.
         *
         * @param    table     The OptionTable on which to complete this action.
         */
        private void toggleRow(OptionTable table)
        {
            int index = table.getSelectedRow();
            if (index < 0)
            {
                return;
            }

            OptionRow option = (OptionRow)table.getValueAt(index, 0);
            if (option.isGroup())
            {
                GroupRow group = (GroupRow)option;
                if (group.isExpanded() != expand)
                {
                    group.setExpanded(expand);
                    ((OptionModel)table.getModel()).fireTableStructureChanged();
                    table.getSelectionModel().setSelectionInterval(index, index);
                }
            }
        }
    }

    /**
     * There are three non-modifiable columns within this model. Column 0 is a
     * toggle column. This is the small column where a {@link GroupRow}
     * instance can be toggled between an open and closed state. Column 1 is
     * the names column and column 2 is the values column. Columns cannot be
     * added, removed, moved or selected.
     */
    static final class ColumnModel implements TableColumnModel
    {
        static final Object toggleId = "toggle";
        static final Object namesId  = "names";
        static final Object valuesId = "values";

        final TableColumn toggleColumn;
        final TableColumn namesColumn;
        final TableColumn valuesColumn;
        ListSelectionModel selectionModel;

        /**
         * Creates a new ColumnModel object with its three columns.
         */
        public ColumnModel()
        {
            toggleColumn = new TableColumn(0);
            toggleColumn.setIdentifier(toggleId);
            namesColumn = new TableColumn(1);
            namesColumn.setIdentifier(namesId);
            valuesColumn = new TableColumn(2);
            valuesColumn.setIdentifier(valuesId);
            selectionModel = new DefaultListSelectionModel();
        }

        /**
         * Get column count.
         *
         * @return   3 : the number of columns in this model.
         */
        public int getColumnCount()
        {
            return 3;
        }

        /**
         * Get column margin.
         *
         * @return   1 : the width, in pixels, of the margin between columns.
         */
        public int getColumnMargin()
        {
            return 1;
        }

        /**
         * Get selected column count.
         *
         * @return   0 : the number of columns in the model which are
         *           currently selected.
         */
        public int getSelectedColumnCount()
        {
            return 0;
        }

        /**
         * Get total column width.
         *
         * @return   the total width, in pixels, of all the columns.
         */
        public int getTotalColumnWidth()
        {
            return toggleColumn.getWidth() + namesColumn.getWidth() +
                   valuesColumn.getWidth();
        }

        /**
         * Some implementations may allow the user to select columns as well
         * as cells. This method returns whether the columns of this model can
         * be selected.
         *
         * @return   false -- column selection is not allowed.
         */
        public boolean getColumnSelectionAllowed()
        {
            return false;
        }

        /**
         * Return selected columns.
         *
         * @return   an empty array. column selection is not allowed
         */
        public int[] getSelectedColumns()
        {
            return new int[] {  };
        }

        /**
         * Returns the index of the column that lies on the horizontal point,
         * x, or -1 if is the point lies outside the range that this column
         * model manages.
         *
         * @param    x         the horizontal location of interest
         *
         * @return   the index of the column, otherwise -1 if the point lies
         *           outside this columnModel's range.
         */
        public int getColumnIndexAtX(int x)
        {
            // test if x is within the bounds of this table model.
            if (x < 0)
            {
                return -1;
            }

            // test if x is within the bounds of the toggle column.
            int toggleWidth = toggleColumn.getWidth();
            if (x < toggleWidth)
            {
                return 0;
            }

            // test if x is within the bounds of the names column.
            int namesWidth = namesColumn.getWidth();
            if (x < (toggleWidth + namesWidth))
            {
                return 1;
            }

            // test if x is within the bounds of the values column.
            int valuesWidth = valuesColumn.getWidth();
            if (x < (toggleWidth + namesWidth + valuesWidth))
            {
                return 2;
            }

            // else x is not within the bounds of this model.
            return -1;
        }

        /**
         * Set columnmargin. Not supported, the margin is fixed.
         *
         * @param    newMargin  the width, in pixels, of the new margin
         */
        public void setColumnMargin(int newMargin)
        {
        }

        /**
         * Move a column. Not supported, the columns are fixed.
         *
         * @param    from   the index of the column to move.
         * @param    to     the index of the column to receive the column
         *                  currently at 'from'.
         */
        public void moveColumn(int from, int to)
        {
        }

        /**
         * Set column selection allowed. Since the columns of this selection
         * model are not currently modifiable, this method is not used.
         *
         * @param    flag      whether or not to allow columns to be selected
         */
        public void setColumnSelectionAllowed(boolean flag)
        {
        }

        /**
         * Returns the index position of the column with the identifier
         * identifier.
         *
         * @param    identifier Identifies to the column of interest.
         *
         * @return   the index of this column.
         *
         * @exception java.lang.IllegalArgumentException not a valid column
         *            identifier within the context of this model.
         */
        public int getColumnIndex(Object identifier)
        {
            if (toggleId.equals(identifier))
            {
                return 0;
            }
            else if (namesId.equals(identifier))
            {
                return 1;
            }
            else if (valuesId.equals(identifier))
            {
                return 2;
            }

            throw new IllegalArgumentException("Invalid column identifier: " +
                                               identifier);
        }

        /**
         * Returns an enumeration of all the columns in the model.
         *
         * @return An enumeration of all the columns of this table model.
         */
        public Enumeration getColumns()
        {
            return new Enumeration()
            {
                int index = 0;

                /**
                 * Tests if this enumeration contains more elements.
                 *
                 * @return  <code>true</code> if and only if this enumeration
                 *          object contains at least one more element to
                 *          provide; <code>false</code> otherwise.
                 */
                public boolean hasMoreElements()
                {
                    return index < 3;
                }

                /**
                 * Returns the next element of this enumeration if this
                 * enumeration object has at least one more element to
                 * provide.
                 *
                 *
                 * @return The next element of this enumeration.
                 */
                public Object nextElement()
                {
                    Object retValue;

                    switch (index)
                    {
                        case 0:
                            index++;
                            retValue = toggleColumn;

                            break;

                        case 1:
                            index++;
                            retValue = namesColumn;

                            break;

                        case 2:
                            index++;
                            retValue = valuesColumn;

                            break;

                        default:
                            retValue = null;

                            break;
                    } // end switch

                    return retValue;
                } // end nextElement()
            }; // end new Enumeration()
        } // end getColumns()

        /**
         * Get selection model.
         *
         * @return   the DefaultListSelectionModel used by this implementation
         *           of the TableColumnModel.
         */
        public ListSelectionModel getSelectionModel()
        {
            return selectionModel;
        }

        /**
         * Set selection model. Not supported, the call is ignored.
         *
         * @param    newModel  an instance of the ListSelectionModel or null.
         */
        public void setSelectionModel(ListSelectionModel newModel)
        {
        }

        /**
         * Add column model listener. The listener is ignored.
         *
         * @param    x         the TableColumnModelListener to add.
         */
        public void addColumnModelListener(TableColumnModelListener x)
        {
        }

        /**
         * Remove column model listener. The call is ignored.
         *
         * @param    x         the TableColumnModelListener to remove.
         */
        public void removeColumnModelListener(TableColumnModelListener x)
        {
        }

        /**
         * Get column.
         *
         * @param    columnIndex the index of the column desired.
         *
         * @return   the TableColumn object for the column at columnIndex.
         *
         * @exception java.lang.IllegalArgumentException columnIndex is not
         *            0, 1 or 2
         */
        public TableColumn getColumn(int columnIndex)
        {
            TableColumn column;

            switch (columnIndex)
            {
                case 0:
                    column = toggleColumn;

                    break;

                case 1:
                    column = namesColumn;

                    break;

                case 2:
                    column = valuesColumn;

                    break;

                default:
                    throw new IllegalArgumentException("Invalid column index: " +
                                                       columnIndex);
            }

            return column;
        } // end getColumn()

        /**
         * Unsupported.
         *
         * @param    x         a  value of type 'TableColumn'
         */
        public void addColumn(TableColumn x)
        {
            throw new UnsupportedOperationException();
        }

        /**
         * Unsupported.
         *
         * @param    x         a  value of type 'TableColumn'
         */
        public void removeColumn(TableColumn x)
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Handles the resizing of the columns within the table via a drag and
     * drop mouse action. This class assumes that the only tablecolumns that
     * should be of consequence are the names column(location 1) and values
     * column(location 2). This class also handles the cursor when over an
     * area that can be the drag location.
     *
     */
    static final class ResizeHandler extends MouseAdapter
        implements MouseMotionListener
    {
        final TableColumn toggleColumn;
        final TableColumn namesColumn;
        final TableColumn valuesColumn;

        // internal fields
        private boolean hovering;
        private boolean dragging;
        private int     dragX;
        private long    pressTime;
        private final OptionTable table;

        /**
         * Creates a new ResizeHandler object.
         *
         * @param    table     the table to listen for resize events.
         */
        public ResizeHandler(OptionTable table)
        {
            this.table = table;

            toggleColumn = table.getColumnModel().getColumn(0);
            namesColumn  = table.getColumnModel().getColumn(1);
            valuesColumn = table.getColumnModel().getColumn(2);

            hovering = false;
            dragging = false;
            dragX    = -1;
        }

        /**
         * Invoked when the mouse exits a component.
         *
         * @param    e         the mouse event
         */
        public void mouseExited(MouseEvent e)
        {
            if (!isDragging())
            {
                setHover(false);
            }
        }

        /**
         * Invoked when a mouse button has been pressed on a component.
         *
         * @param    e         the mouse event
         */
        public void mousePressed(MouseEvent e)
        {
            if (isHovering() && isOverResizer(e))
            {
                if (!table.isEditing())
                {
                    beginDrag();
                }
                else
                {
                    setHover(false);
                }
            }
        }

        /**
         * Invoked when a mouse button has been released on a component.
         *
         * @param    e         the mouse event
         */
        public void mouseReleased(MouseEvent e)
        {
            if (isDragging())
            {
                finishDrag();
                setHover(false);
            }
        }

        /**
         * Invoked when a mouse is moved with a button pressed on a component.
         *
         * @param    e         the mouse event
         */
        public void mouseDragged(MouseEvent e)
        {
            if (!(isHovering() || isDragging()))
            {
                return;
            }

            int mouseX = e.getPoint().x;
            int min    =
                Math.max(toggleColumn.getWidth() + namesColumn.getMinWidth(),
                         table.getWidth() - (Math.min(100000,
                                                      valuesColumn.getMaxWidth())
                                             + toggleColumn.getWidth()));
            int max =
                Math.min(toggleColumn.getWidth() + Math.min(100000,
                                                            namesColumn.getMaxWidth()),
                         table.getWidth() - (valuesColumn.getMinWidth()
                                             + toggleColumn.getWidth()));

            if ((mouseX >= min) && (mouseX <= max))
            {
                dragX = mouseX;
                applyWidths();
            }
        }

        /**
         * Invoked when the mouse button has been moved on a component
         * (with no buttons no down).
         *
         * @param    e         the mouse event
         */
        public void mouseMoved(MouseEvent e)
        {
            setHover(!table.isEditing() && isOverResizer(e));
        }

        /**
         * Return whether or not the mouse cursor is hovering just above the
         * border between the two resizeable columns of the table.
         *
         * @return   true if hovering.
         */
        public boolean isHovering()
        {
            return hovering;
        }

        /**
         * Set whether or not the mouse cursor is hovering just above the
         * border between the two resizeable columns of the table.
         *
         * @param    hover true if hovering
         */
        public void setHover(boolean hover)
        {
            if (hovering != hover)
            {
                hovering = hover;

                if (hovering)
                {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
                }
                else
                {
                    table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }

        /**
         * Return whether or not the user is currently resizing the columns.
         *
         * @return   true if the user is dragging the resizer.
         */
        public boolean isDragging()
        {
            return dragging;
        }

        /**
         * Call this method to remove the resize handle from the display.
         */
        public void cancelDrag()
        {
            dragging = false;
            setHover(false);
            table.repaint();
        }

        /**
         * initialize the drag operation.
         */
        private void beginDrag()
        {
            dragging  = true;
            pressTime = System.currentTimeMillis();
        }

        /**
         * Complete the drag operation.
         */
        private void finishDrag()
        {
            dragging = false;

            // a quick press and release applies the last drag position,
            // otherwise the drag is cancelled
            if ((System.currentTimeMillis() - pressTime) < 400)
            {
                applyWidths();
            }
            else
            {
                cancelDrag();
            }
        }

        /**
         * Return whether or not the mouse is currently hovering just above
         * the resize area.
         *
         * @param e MouseEvent
         *
         * @return   true if the mouse is hovering in the resize area.
         */
        private boolean isOverResizer(MouseEvent e)
        {
            return isNearResizer(e.getPoint().x);
        }

        /**
         * Return whether or not the mouse is currently within a border
         * area...
         *
         * @param    mouseX    The elapsed distance along the x axis.
         *
         * @return   ture if within the resize area.
         */
        private boolean isNearResizer(int mouseX)
        {
            final int test = toggleColumn.getWidth() + namesColumn.getWidth();

            return (mouseX > (test - hitMargin)) && (mouseX < test);
        }

        /**
         * Reset the width of the names and values columns to their resized
         * length.
         */
        private void applyWidths()
        {
            if ((dragX < 0) || (dragX > table.getWidth()))
            {
                table.repaint();

                return;
            }

            int namesWidth  = dragX - toggleColumn.getWidth();
            int valuesWidth = table.getWidth() - dragX;

            synchronized (table.getTreeLock())
            {
                namesColumn.setWidth(namesWidth);
                namesColumn.setPreferredWidth(namesWidth);
                valuesColumn.setWidth(valuesWidth);
                valuesColumn.setPreferredWidth(valuesWidth);
            }

            table.repaint();
        }
    }

    /**
     * Toggles the expanded state of a {@link GroupRow} when the user presses
     * the mouse in the toggle column, then selects that row again. Rows that
     * are not group rows are left unchanged.
     */
    static final class ToggleClickHandler extends MouseAdapter
    {
        final TableColumn toggleColumn;
        final OptionModel model;
        final ListSelectionModel selectionModel;
        private final OptionTable table;

        /**
         * Creates a new ToggleClickHandler object.
         *
         * @param    table     the table to listen for clicks on.
         */
        public ToggleClickHandler(OptionTable table)
        {
            this.table = table;

            toggleColumn   = table.getColumnModel().getColumn(0);
            model          = (OptionModel)table.getModel();
            selectionModel = table.getSelectionModel();
        }

        public void mousePressed(MouseEvent event)
        {
            final int colAtPoint = table.columnAtPoint(event.getPoint());

            if (0 == colAtPoint)
            {
                int        row    = table.rowAtPoint(event.getPoint());
                OptionRow  option = (OptionRow)model.getValueAt(row, 0);
                if (option.isGroup())
                {
                    GroupRow group = (GroupRow)option;
                    group.setExpanded(!group.isExpanded());
                    model.fireTableStructureChanged();
                    selectionModel.setSelectionInterval(row, row);
                }
            }
        }
    }
}
