/*
 * Holds a fixed pair whose equals and hashCode combine both parts, with null parts matching only
 * null, so equal pairs act as one composite key in hash-based collections.
 */
package y.util;

/**
 * A pair of objects, equal to another pair with equal parts.
 */
public class Tuple {
	public final Object o1;
	public final Object o2;

	private Tuple( Object o1, Object o2 ) {
		this.o1 = o1;
		this.o2 = o2;
	}

	public static Tuple create( Object o1, Object o2 ) {
		return new Tuple( o1, o2 );
	}

	public boolean equals( Object o ) {
		if ( !( o instanceof Tuple ) ) {
			return false;
		}
		Tuple t = ( Tuple ) o;
		return ( o1 == null ? t.o1 == null : o1.equals( t.o1 ) )
			&& ( o2 == null ? t.o2 == null : o2.equals( t.o2 ) );
	}

	public int hashCode() {
		// Part hashes 2 and 3 give 2*31+3 = 65, and the swapped pair gives 95, so order matters; a
		// null part counts as 0.
		return ( o1 == null ? 0 : o1.hashCode() ) * 31 + ( o2 == null ? 0 : o2.hashCode() );
	}
}
