package util;

/** Adds up values and gives their (population) standard deviation. */
public class StandardDeviation
{
  private int count = 0;
  private double sum = 0, sumSquares = 0;

  public void add(double value)
  {
    count++;
    sum += value;
    sumSquares += value * value;
  }

  public int getCount() { return count; }

  /** The standard deviation of the values added; null when none were. */
  public Double getResult()
  {
    if (count == 0) return null;
    double mean = sum / count;
    double var = sumSquares / count - mean * mean;
    return Math.sqrt(Math.max(0, var));
  }
}
