package y.util;

import java.util.Random;

/**
 * A random generator with a few convenience methods.
 */
public class YRandom extends Random {
	public YRandom() {
	}

	public YRandom( long seed ) {
		super( seed );
	}

	/** A uniformly distributed value in [min, max). */
	public double nextDouble( double min, double max ) {
		return min + nextDouble() * ( max - min );
	}

	/** Puts the elements of the array in a random order. */
	public void permutate( Object[] a ) {
		for ( int i = a.length - 1; i > 0; i-- ) {
			int j = nextInt( i + 1 );
			Object t = a[ i ];
			a[ i ] = a[ j ];
			a[ j ] = t;
		}
	}
}
