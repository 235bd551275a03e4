package y.base;

/**
 * A data holder that can be read and written.
 */
public interface DataMap extends DataProvider, DataAcceptor {
}
