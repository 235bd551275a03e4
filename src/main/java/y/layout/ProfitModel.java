package y.layout;

/**
 * Rates label candidates: the higher the profit, the better the position.
 */
public interface ProfitModel
{
  /** Returns the profit of the candidate, a value between 0 and 1. */
  public double getProfit(LabelCandidate candidate);
}
