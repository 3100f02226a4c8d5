package com.melsanex.platform.ui.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import app.chart.ChartFx;
import app.selsarix.StudyFactory;

import com.melsanex.platform.databean.ScanInfo;
import com.melsanex.platform.sdk.common.desc.ValueDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScanEditDialogTest
{
  /** A study chosen in the scan editor: its value list shows each value the study exports by its label. */
  @Test
  void theValueListShowsTheStudysValuesByTheirLabels() throws Exception
  {
    ChartFx.start();
    List<String> shown = new ArrayList<>(), labels = new ArrayList<>();
    ChartFx.fx(() -> {
      ScanEditDialog d = new ScanEditDialog(new ScanInfo("scan"));
      d.studyBox.setValue(StudyFactory.getStudyInfo("com.melsanex", "ID_BOLLINGER_BANDS"));
      for (ValueDescriptor v : d.valueBox.getItems()) {
        shown.add(d.valueBox.getConverter().toString(v));
        labels.add(v.getLabel());
      }
      return null;
    });
    assertFalse(shown.isEmpty());
    assertEquals(labels, shown);
  }
}
