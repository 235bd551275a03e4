/*
 * Stores an int option as a java.lang.Integer and rejects every non-null value of another type in
 * setValue. The four-argument constructor also records min and max, both in fields read through
 * isBounded, getMin and getMax and as the ATTRIBUTE_MIN_VALUE and ATTRIBUTE_MAX_VALUE attributes;
 * setValue itself checks only the type.
 */
package app.option;

/**
 * Models an item that holds an integer value.
 */
public class IntOptionItem extends ObjectOptionItem {
    /**
     * Attribute key for minimum allowed int value.
     */
    public static final String ATTRIBUTE_MIN_VALUE = "IntOptionItem.minValue"; //$NON-NLS-1$

    /**
     * Attribute key for maximum allowed int value.
     */
    public static final String ATTRIBUTE_MAX_VALUE = "IntOptionItem.maxValue"; //$NON-NLS-1$

    /**
     * Attribute key for marking unsigned integers.
     */
    public static final String ATTRIBUTE_UNSIGNED = "IntOptionItem.unsigned"; //$NON-NLS-1$

    /** lower int bounds */
    protected int min;

    /** upper int bounds */
    protected int max;

    /** flag that indicates whether min/max values should be applied */
    protected boolean hasBounds;

    /**
     * Creates an integer option item with the given value.
     */
    public IntOptionItem(String name, Integer value) {
        super(name, value);
        // Integer.TYPE is the primitive int class; it replaces the Object class type set by the
        // superclass and selects the conversion used by OptionItem's string methods.
        setClassType(Integer.TYPE);
        hasBounds = false;
    }

    /**
     * Creates an integer option item with the given value.
     */
    public IntOptionItem(String name, int value) {
        this(name, new Integer(value));
    }

    /**
     * Creates an integer option item with the given value and bounds.
     */
    public IntOptionItem(String name, int value, int min, int max) {
        // Example: new IntOptionItem("n", 5, 0, 10) stores 5, sets hasBounds and records 0 and 10
        // in both the fields and the attributes; with the other constructors min and max stay 0
        // and hasBounds stays false.
        this(name, new Integer(value));
        this.min = min;
        this.max = max;
        hasBounds = true;
        setAttribute(ATTRIBUTE_MIN_VALUE, new Integer(this.min));
        setAttribute(ATTRIBUTE_MAX_VALUE, new Integer(this.max));
    }

    /**
     * Returns the identifier for this class: "Int".
     */
    public String getType() {
        return "Int"; //$NON-NLS-1$
    }

    /**
     * Sets the value for this option item.
     * 
     * @param value the passed value must be an instance of java.lang.Integer or null.
     * @exception IllegalArgumentException if the specified
     *            <code>value</code> is neither.
     */
    public void setValue(Object value) {
        // null is accepted here, so getIntValue can later meet a null value.
        if ((value instanceof Integer) || (value == null)) {
            super.setValue(value);
        } else {
            throw new IllegalArgumentException("argument type mismatch"); //$NON-NLS-1$
        }
    }

    /**
     * Returns the integer value stored in this option item in the form of a
     * primitive.
     */
    int getIntValue() {
        // Unboxes the stored value directly; a null value makes this throw NullPointerException.
        return ((Integer) value).intValue();
    }

    /**
     * Checks if the min/max-values of this item are applied on integer values
     * that are set on this item.
     */
    boolean isBounded() {
        return this.hasBounds;
    }

    /** Returns the current minimum bounds of this int item. */
    int getMin() {
        return this.min;
    }

    /** Returns the current maximum bounds of this int item. */
    int getMax() {
        return this.max;
    }
}
