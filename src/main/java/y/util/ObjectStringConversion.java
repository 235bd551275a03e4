package y.util;

import java.lang.reflect.InvocationTargetException;

/**
 * The shared {@link ObjectStringConverter}. Primitive types stand for their wrappers.
 * An object is written with <code>toString</code> and read back with the type's static
 * <code>valueOf(String)</code> method or, failing that, its constructor that takes a String;
 * String and Object values are the string itself. <code>null</code> maps to <code>null</code>.
 */
public class ObjectStringConversion implements ObjectStringConverter {
	private static final Class[] PRIMITIVES = { Integer.TYPE, Double.TYPE, Boolean.TYPE, Long.TYPE,
			Float.TYPE, Short.TYPE, Byte.TYPE, Character.TYPE };
	private static final Class[] WRAPPERS = { Integer.class, Double.class, Boolean.class, Long.class,
			Float.class, Short.class, Byte.class, Character.class };

	private static final ObjectStringConversion instance = new ObjectStringConversion();

	protected ObjectStringConversion() {
	}

	/** Returns the shared instance. */
	public static ObjectStringConversion getInstance() {
		return instance;
	}

	public String convertToString( Object o, Class type ) {
		if ( o == null ) {
			return null;
		}
		if ( !wrapper( type ).isInstance( o ) ) {
			throw new IllegalArgumentException( o + " is no " + type.getName() );
		}
		return o.toString();
	}

	public Object convertToObject( String s, Class type ) {
		final Class c = wrapper( type );
		if ( s == null || c == String.class || c == Object.class ) {
			return s;
		}
		if ( c == Character.class ) {
			if ( s.length() != 1 ) {
				throw new IllegalArgumentException( "not one character: " + s );
			}
			return new Character( s.charAt( 0 ) );
		}
		try {
			try {
				return c.getMethod( "valueOf", new Class[]{ String.class } ).invoke( null, new Object[]{ s } );
			} catch ( NoSuchMethodException e ) {
				return c.getConstructor( new Class[]{ String.class } ).newInstance( new Object[]{ s } );
			}
		} catch ( InvocationTargetException e ) {
			throw new IllegalArgumentException( "not a " + type.getName() + ": " + s );
		} catch ( Exception e ) {
			throw new IllegalArgumentException( "cannot read a " + type.getName() + " from a string" );
		}
	}

	private static Class wrapper( Class type ) {
		for ( int i = 0; i < PRIMITIVES.length; i++ ) {
			if ( PRIMITIVES[i] == type ) {
				return WRAPPERS[i];
			}
		}
		return type;
	}
}
