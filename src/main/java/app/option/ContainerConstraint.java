package app.option;

import java.awt.GridBagConstraints;

/**
 * Constraint of a component in a GroupGridBagLayout.
 */
interface ContainerConstraint {
	/** Returns the grid bag constraints the component is laid out with. */
	GridBagConstraints toConstraints();
}
