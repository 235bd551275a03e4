package y.layout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import y.base.Edge;

/**
 * The port candidates of a node, each with the number of edges it can take.
 * Sets are handed to layouters per node under {@link #NODE_DP_KEY}.
 */
public class PortCandidateSet
{
  /** DataProvider key for the PortCandidateSet of each node. */
  public static final Object NODE_DP_KEY = "y.layout.PortCandidateSet.NODE_DP_KEY";

  private final List entries = new ArrayList();

  /**
   * A candidate of the set with the number of edges it can take.
   */
  public interface Entry
  {
    /** Returns the candidate. */
    public PortCandidate getPortCandidate();

    /** Returns the number of edges that may use the candidate. */
    public int getConnections();
  }

  /**
   * Hands out the candidates of a set to the edges of its node, one after the other.
   */
  public interface CandidateMatcher
  {
    /**
     * Returns the cheapest entry at one of the sides in directionMask that still
     * has a free connection; if there is none, the cheapest at those sides, else
     * the cheapest of all. The entry returned counts as used by the edge.
     */
    public Entry findMatchingCandidate(Edge edge, boolean source, int directionMask);
  }

  /**
   * Adds a candidate that can take the given number of edges.
   */
  public void add(final PortCandidate candidate, final int connections)
  {
    entries.add(new Entry() {
      public PortCandidate getPortCandidate()
      {
        return candidate;
      }

      public int getConnections()
      {
        return connections;
      }
    });
  }

  /**
   * Returns a new matcher; every matcher counts its own uses.
   */
  public CandidateMatcher createMatcher()
  {
    return new CandidateMatcher() {
      private final Map used = new HashMap();

      public Entry findMatchingCandidate(Edge edge, boolean source, int directionMask)
      {
        Entry best = null;
        int bestRank = 3;
        for (int i = 0; i < entries.size(); i++) {
          Entry entry = (Entry) entries.get(i);
          int rank = (entry.getPortCandidate().getDirection() & directionMask) == 0 ? 2
                     : uses(entry) < entry.getConnections() ? 0 : 1;
          if (rank < bestRank || rank == bestRank
              && entry.getPortCandidate().getCost() < best.getPortCandidate().getCost()) {
            best = entry;
            bestRank = rank;
          }
        }
        if (best != null) {
          used.put(best, new Integer(uses(best) + 1));
        }
        return best;
      }

      private int uses(Entry entry)
      {
        Integer n = (Integer) used.get(entry);
        return n == null ? 0 : n.intValue();
      }
    };
  }
}
