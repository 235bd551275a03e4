package y.layout.hierarchic.incremental;

import y.base.DataAcceptor;
import y.base.DataMap;
import y.base.DataProvider;
import y.base.EdgeMap;
import y.base.NodeMap;

/**
 * This class wraps a {@link y.base.DataMap}, {@link y.base.NodeMap},
 * or {@link y.base.EdgeMap} instance such that it provides its internal
 * data using the {@link IntValueHolder} interface.
 */
public class IntValueHolderAdapter implements DataProvider {

  private DataProvider provider;
  private DataAcceptor acceptor;

  private KeyedIntValueHolder holder = new KeyedIntValueHolder();

  /**
   * Creates a new <code>IntValueHolderAdapter</code> for the given
   * {@link y.base.DataMap}.
   * @param map the DataMap instance to wrap
   */
  public IntValueHolderAdapter(DataMap map) {
    this((DataAcceptor) map, (DataProvider) map);
  }

  /**
   * Creates a new <code>IntValueHolderAdapter</code> for the given
   * {@link y.base.NodeMap}.
   * @param map the NodeMap instance to wrap
   */
  public IntValueHolderAdapter(NodeMap map) {
    this((DataAcceptor) map, (DataProvider) map);
  }

  /**
   * Creates a new <code>IntValueHolderAdapter</code> for the given
   * {@link y.base.EdgeMap}.
   * @param map the EdgeMap instance to wrap
   */
  public IntValueHolderAdapter(EdgeMap map) {
    this((DataAcceptor) map, (DataProvider) map);
  }

  /**
   * Creates a new <code>IntValueHolderAdapter</code> for the given
   * {@link y.base.DataAcceptor} and {@link y.base.DataProvider}.
   * @param acceptor the instance the int values are written to
   * @param provider the instance the int values are read from
   * @see IntValueHolderAdapter#get(Object)
   * @see IntValueHolderAdapter#IntValueHolderAdapter(y.base.DataMap)
   * @see IntValueHolderAdapter#IntValueHolderAdapter(y.base.NodeMap)
   * @see IntValueHolderAdapter#IntValueHolderAdapter(y.base.EdgeMap)
   */
  public IntValueHolderAdapter(DataAcceptor acceptor, DataProvider provider) {
    this.provider = provider;
    this.acceptor = acceptor;
  }

  // the same holder instance is returned for every key, bound to the last requested key
  public Object get(Object dataHolder) {
    holder.key = dataHolder;
    return holder;
  }

  public boolean getBool(Object dataHolder) {
    return false;
  }

  public double getDouble(Object dataHolder) {
    return 0.0d;
  }

  public int getInt(Object dataHolder) {
    return 0;
  }

  final class KeyedIntValueHolder implements IntValueHolder {

    Object key;

    public int getValue() {
      if (key == null || provider == null) {
        throw new IllegalStateException();
      }

      return provider.getInt(key);
    }

    public boolean providesValue() {
      return key != null && provider != null;
    }

    public void setValue(int value) {
      if (key == null || acceptor == null) {
        throw new IllegalStateException();
      }

      acceptor.setInt(key, value);
    }
  }
}
