package com.melsanex.platform.ui.strategy_analysis;

import com.melsanex.common.NameValuePair;
import com.melsanex.platform.common.Enums.OptimizeMetric;
import com.melsanex.platform.common.Enums.Optimizer;
import com.melsanex.platform.sdk.common.Enums.BarInput;
import com.melsanex.platform.sdk.common.Enums.MAMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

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

  /**
   * As kept with a strategy analysis: each parameter by name with its range ("int" or "double":
   * start, end, step) or its values ("boolean", "maMethod" or "input"), and the search settings.
   */
  public JSONObject toJSON() {
    List<JSONObject> params = new ArrayList<>();
    for (NameValuePair p : parameters) {
      JSONObject o = new JSONObject().put("name", p.getName());
      Object v = p.getValue();
      if (v instanceof DoubleRange) o.put("double", List.of(((DoubleRange)v).start, ((DoubleRange)v).end, ((DoubleRange)v).step));
      else if (v instanceof IntegerRange) o.put("int", List.of(((IntegerRange)v).start, ((IntegerRange)v).end, ((IntegerRange)v).step));
      else if (v instanceof List && !((List)v).isEmpty())
        o.put(((List)v).get(0) instanceof MAMethod ? "maMethod" : ((List)v).get(0) instanceof BarInput ? "input" : "boolean", v);
      params.add(o);
    }
    return new JSONObject().put("parameters", params).put("optimizer", optimizer).put("metric", metric).put("populationSize", populationSize)
        .put("generations", generations).put("survivors", survivors).put("maxResults", maxResults).put("crossOverRate", crossOverRate)
        .put("mutationRate", mutationRate).put("mutationAmount", mutationAmount);
  }

  /** Reads what toJSON writes. */
  public void fromJSON(JSONObject j) {
    for (JSONObject o : j.getObjList("parameters")) {
      double[] r = o.has("double") ? o.getDoubleArray("double") : o.getDoubleArray("int");
      List values = new ArrayList();
      for (String s : o.getStringList("maMethod")) values.add(MAMethod.valueOf(s));
      for (String s : o.getStringList("input")) values.add(BarInput.valueOf(s));
      for (String s : o.getStringList("boolean")) values.add(Boolean.valueOf(s));
      parameters.add(new NameValuePair(o.str("name"), o.has("double") ? new DoubleRange(r[0], r[1], r[2])
          : o.has("int") ? new IntegerRange((int)r[0], (int)r[1], (int)r[2]) : values));
    }
    optimizer = Optimizer.valueOf(j.str("optimizer", optimizer.name()));
    metric = OptimizeMetric.valueOf(j.str("metric", metric.name()));
    populationSize = j.getInt("populationSize", populationSize);
    generations = j.getInt("generations", generations);
    survivors = j.getInt("survivors", survivors);
    maxResults = j.getInt("maxResults", maxResults);
    crossOverRate = j.getDouble("crossOverRate", crossOverRate);
    mutationRate = j.getDouble("mutationRate", mutationRate);
    mutationAmount = j.getDouble("mutationAmount", mutationAmount);
  }
}
