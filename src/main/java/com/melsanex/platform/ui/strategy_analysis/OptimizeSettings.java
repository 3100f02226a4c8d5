package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums.OptimizeMetric;
import com.melsanex.platform.common.Enums.Optimizer;

import java.util.ArrayList;
import java.util.List;

/**
 * How a strategy is optimized: the parameters and the values each takes (a DoubleRange, an integer
 * range or a list of values, by parameter name), the search (exhaustive or genetic), the metric the
 * results are ranked by and how many are kept. The genetic search breeds populationSize settings
 * for a number of generations, keeping the best survivors of each, crossing pairs with the
 * crossover rate and mutating each parameter with the mutation rate by up to mutationAmount of its
 * range.
 */
public class OptimizeSettings {
  private List<NameValuePair> parameters = new ArrayList<>();
  private Optimizer optimizer = Optimizer.EXHAUSTIVE;
  private OptimizeMetric metric = OptimizeMetric.NET_PROFIT;
  private int populationSize = 20, generations = 10, survivors = 5, maxResults = 10;
  private double crossOverRate = 0.5, mutationRate = 0.1, mutationAmount = 0.2;

  public List<NameValuePair> getParameters() { return parameters; }
  public void setParameters(List<NameValuePair> parameters) { this.parameters = parameters; }
  public Optimizer getOptimizer() { return optimizer; }
  public void setOptimizer(Optimizer optimizer) { this.optimizer = optimizer; }
  public OptimizeMetric getMetric() { return metric; }
  public void setMetric(OptimizeMetric metric) { this.metric = metric; }
  public int getPopulationSize() { return populationSize; }
  public void setPopulationSize(int n) { populationSize = n; }
  public int getGenerations() { return generations; }
  public void setGenerations(int n) { generations = n; }
  public int getSurvivors() { return survivors; }
  public void setSurvivors(int n) { survivors = n; }
  public int getMaxResults() { return maxResults; }
  public void setMaxResults(int n) { maxResults = n; }
  public double getCrossOverRate() { return crossOverRate; }
  public void setCrossOverRate(double rate) { crossOverRate = rate; }
  public double getMutationRate() { return mutationRate; }
  public void setMutationRate(double rate) { mutationRate = rate; }
  public double getMutationAmount() { return mutationAmount; }
  public void setMutationAmount(double amount) { mutationAmount = amount; }
}
