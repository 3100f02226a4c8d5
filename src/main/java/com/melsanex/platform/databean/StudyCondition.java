package com.melsanex.platform.databean;

import app.selsarix.DataSeriesImpl;

import com.melsanex.platform.common.Enums.Operator;
import com.melsanex.platform.sdk.common.Enums.ValueType;
import com.melsanex.platform.sdk.study.Study;

import java.util.Map;
import java.util.Objects;

/**
 * A condition of a study scan: a study output compared with a constant or with another study's
 * output, some bars back from the last. Numbers compare by the operator (crossing means the order
 * changed since the bar before); booleans and choices only match for EQUALS.
 */
public class StudyCondition
{
  public StudyCondition(Study study, Object key, ValueType valueType, Operator operator, Object value)
  {
    this.study = study; this.key = key; this.valueType = valueType; this.operator = operator; this.value = value;
  }

  /** Compares with another study's output instead of a constant. */
  public void setTarget(Study targetStudy, Object targetKey)
  {
    this.targetStudy = targetStudy;
    this.targetKey = targetKey;
  }

  public Study getStudy() { return study; }
  public Object getKey() { return key; }
  public ValueType getValueType() { return valueType; }
  public Operator getOperator() { return operator; }
  public Object getValue() { return value; }

  private Object target(Map<Study, DataSeriesImpl> data, int index)
  {
    if (targetStudy == null) return value;
    DataSeriesImpl d = data.get(targetStudy);
    return d == null ? null : d.getValue(index, targetKey);
  }

  private static Double num(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : null; }

  /** True when the condition holds lookBack bars before the last bar of the study's data that is complete or has a value. */
  public boolean evaluate(Map<Study, DataSeriesImpl> studyData, int lookBack, DataSeriesImpl series)
  {
    DataSeriesImpl d = studyData.get(study);
    if (d == null) d = series;
    int end = d.getEndIndex();
    // a live service's last bar is still forming: a study computes it only with bar updates on
    if (!d.isBarComplete(end) && d.getValue(end, key) == null) end--;
    int i = end - lookBack;
    if (i < 0) return false;
    Object cur = d.getValue(i, key), tgt = target(studyData, i);
    switch (valueType) {
      case DOUBLE:
      case INTEGER:
        Double c = num(cur), t = num(tgt);
        if (c == null || t == null) return false;
        switch (operator) {
          case GT: return c > t;
          case GTE: return c >= t;
          case LT: return c < t;
          case LTE: return c <= t;
          case EQUALS: return c.doubleValue() == t.doubleValue();
          default:
            if (i < 1) return false;
            Double pc = num(d.getValue(i - 1, key)), pt = num(target(studyData, i - 1));
            if (pc == null || pt == null) return false;
            boolean above = pc <= pt && c > t, below = pc >= pt && c < t;
            if (operator == Operator.CROSSES_ABOVE) return above;
            if (operator == Operator.CROSSES_BELOW) return below;
            return above || below;
        }
      case BOOLEAN:
      case CHOICE:
        return operator == Operator.EQUALS && Objects.equals(cur, tgt);
      default:
        return false;
    }
  }

  private final Study study;
  private final Object key;
  private final ValueType valueType;
  private final Operator operator;
  private final Object value;
  private Study targetStudy;
  private Object targetKey;
}
