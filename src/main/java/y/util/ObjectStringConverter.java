package y.util;

/**
 * Turns objects of a given type into strings and back.
 */
public interface ObjectStringConverter {
	/**
	 * Returns the string form of an object of the given type.
	 * @throws IllegalArgumentException if the object cannot be written as that type
	 */
	String convertToString( Object o, Class type );

	/**
	 * Returns the object of the given type that the string describes.
	 * @throws IllegalArgumentException if the string is no value of that type
	 */
	Object convertToObject( String s, Class type );
}
