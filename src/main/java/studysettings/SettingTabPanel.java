/*
 * A settings tab built from a study's descriptor, with one editor per setting kind it can edit.
 * The constructor makes the editors from the plain form of each current value, then reset shows
 * the settings and records in shown what each editor reads back. isDirty compares what the editors
 * read now with shown. applyChanges writes back only the editors that differ, turning colours into
 * AWT colours and rebuilding colour, path, indicator and guide values from copies of the old ones.
 */
package studysettings;

import app.ui.fonts.UIUtil;
import app.window.BasePanel;

import com.melsanex.platform.sdk.common.ColorInfo;
import com.melsanex.platform.sdk.common.Enums;
import com.melsanex.platform.sdk.common.GuideInfo;
import com.melsanex.platform.sdk.common.IndicatorInfo;
import com.melsanex.platform.sdk.common.NVP;
import com.melsanex.platform.sdk.common.PathInfo;
import com.melsanex.platform.sdk.common.Settings;
import com.melsanex.platform.sdk.common.desc.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * One tab a study declares in its settings descriptor: a labelled row per setting of a common kind
 * (a spinner for a number, a check box, a choice of inputs, methods or values, a text, a colour
 * picker for a colour and for the colour of a path, value indicator or guide). Other kinds are not
 * shown and keep their values. The settings change only when the changes are applied.
 */
public class SettingTabPanel extends BasePanel
{
  /**
   * Read by the constructor and by reset, and written only by applyChanges.
   */
  final Settings settings;
  /**
   * Only settings that got an editor are here. Insertion order follows the tab's groups and rows,
   * so reset, isDirty and applyChanges walk the settings in grid order.
   */
  final Map<SettingDescriptor, Node> editors = new LinkedHashMap<>();
  /** What each editor showed after the last reset; only what the user changed since is written. */
  final Map<SettingDescriptor, Object> shown = new HashMap<>();

  public SettingTabPanel(SettingTab tab, Settings settings)
  {
    super(tab.getName());
    this.settings = settings;
    GridPane grid = createGridPane();
    int row = 0;
    for (SettingGroup group : tab.getGroups())
    {
      boolean titled = false;
      for (List<SettingDescriptor> sds : group.getRows()) for (SettingDescriptor sd : sds)
      {
        // A setting with no editor gets no row and no entry in editors, so applyChanges never
        // writes it.
        Node editor = createEditor(sd, plain(settings.getValue(sd.getName())));
        if (editor == null) continue;
        // The heading spans both columns and goes in just before the group's first shown setting,
        // so a group with no editable setting gets no heading.
        if (!titled && group.getLabel() != null) grid.add(createSectionLabel(group.getLabel()), 0, row++, 2, 1);
        titled = true;
        editors.put(sd, editor);
        grid.addRow(row++, createLabel(sd.getLabel()), editor);
      }
    }
    grid.setPadding(insets(10));
    setCenter(new ScrollPane(grid));
    // Without this, shown would be empty and isDirty would compare every editor with null.
    reset();
  }

  /** The part of a value the editors show: the value itself, or the colour (and a guide's level). */
  static Object plain(Object v)
  {
    if (v instanceof ColorInfo) return UIUtil.toFxColor(((ColorInfo)v).getColor());
    if (v instanceof PathInfo) return UIUtil.toFxColor(((PathInfo)v).getColor());
    if (v instanceof IndicatorInfo) return UIUtil.toFxColor(((IndicatorInfo)v).getBackground());
    // A guide becomes the pair [level, colour], in the same order as its spinner and picker in the
    // HBox.
    if (v instanceof GuideInfo) return Arrays.asList(((GuideInfo)v).getValue(), UIUtil.toFxColor(((GuideInfo)v).getLineColor()));
    return v;
  }

  Node createEditor(SettingDescriptor sd, Object v)
  {
    if (sd instanceof IntegerDescriptor)
    {
      IntegerDescriptor d = (IntegerDescriptor)sd;
      // The bounds are ordered whatever order the descriptor gives, and the step is at least 1.
      // For example, min 10, max 2, step 0 and no value gives a spinner from 2 to 10, step 1,
      // starting at 10.
      return createIntSpinner(v == null ? d.getMin() : (Integer)v, Math.min(d.getMin(), d.getMax()), Math.max(d.getMin(), d.getMax()), Math.max(1, d.getStep()));
    }
    if (sd instanceof DoubleDescriptor)
    {
      DoubleDescriptor d = (DoubleDescriptor)sd;
      return createDoubleSpinner(v == null ? d.getMin() : (Double)v, Math.min(d.getMin(), d.getMax()), Math.max(d.getMin(), d.getMax()), d.getStep());
    }
    if (sd instanceof GuideDescriptor)
    {
      GuideDescriptor d = (GuideDescriptor)sd;
      List guide = (List)v;
      Spinner level = createDoubleSpinner((Double)guide.get(0), Math.min(d.getMin(), d.getMax()), Math.max(d.getMin(), d.getMax()), d.getStep());
      // With no colour the HBox holds only the spinner.
      return guide.get(1) == null ? createHBox(level) : createHBox(level, new ColorPicker((Color)guide.get(1)));
    }
    if (sd instanceof BooleanDescriptor) return new CheckBox();
    if (sd instanceof InputDescriptor)
    {
      // A free input offers the bar inputs as well as the values its descriptor lists
      List inputs = new ArrayList();
      // Bar inputs come first, then the descriptor's own inputs, and an input already listed is
      // not added twice.
      if (!((InputDescriptor)sd).isDiscreteValues()) inputs.addAll(Arrays.asList(Enums.BarInput.values()));
      for (Object input : ((InputDescriptor)sd).getInputs()) if (!inputs.contains(input)) inputs.add(input);
      return createComboBox(inputs, v);
    }
    if (sd instanceof MAMethodDescriptor) return createComboBox(Enums.MAMethod.values(), v);
    // Created with no value; reset picks the current one.
    if (sd instanceof DiscreteDescriptor) return createComboBox(((DiscreteDescriptor)sd).getValues(), null);
    if (sd instanceof StringDescriptor) return createTextField(v == null ? "" : (String)v, 200, false);
    // A colour setting whose value is null gets no editor and so keeps its value.
    if ((sd instanceof ColorDescriptor || sd instanceof PathDescriptor || sd instanceof IndicatorDescriptor) && v != null) return new ColorPicker((Color)v);
    return null;
  }

  /** Puts the plain value into the editor. */
  void show(Node editor, Object v)
  {
    if (editor instanceof Spinner) ((Spinner)editor).getValueFactory().setValue(v);
    else if (editor instanceof CheckBox) ((CheckBox)editor).setSelected(Boolean.TRUE.equals(v));
    else if (editor instanceof TextField) ((TextField)editor).setText(v == null ? "" : v.toString());
    else if (editor instanceof ColorPicker) ((ColorPicker)editor).setValue((Color)v);
    else if (editor instanceof ComboBox)
    {
      ComboBox combo = (ComboBox)editor;
      // Items are compared by their stored value, so an NVP matches by its value. When several
      // items match, the last one wins; when none does, the combo keeps what it showed.
      for (Object item : combo.getItems()) if (Objects.equals(stored(item), v)) combo.setValue(item);
    }
    else for (int i = 0; i < ((HBox)editor).getChildren().size(); i++) show(((HBox)editor).getChildren().get(i), ((List)v).get(i));
  }

  /** The plain value the editor shows now. */
  Object read(Node editor)
  {
    if (editor instanceof Spinner)
    {
      // Commits text typed but not yet committed, so the value read is the one on screen.
      commitSpinner((Spinner)editor);
      return ((Spinner)editor).getValue();
    }
    if (editor instanceof CheckBox) return ((CheckBox)editor).isSelected();
    if (editor instanceof TextField) return ((TextField)editor).getText();
    if (editor instanceof ColorPicker) return ((ColorPicker)editor).getValue();
    if (editor instanceof ComboBox) return stored(((ComboBox)editor).getValue());
    // A fixed pair, so a guide shown with only its spinner reads as [level, null].
    List values = Arrays.asList(null, null);
    for (int i = 0; i < ((HBox)editor).getChildren().size(); i++) values.set(i, read(((HBox)editor).getChildren().get(i)));
    return values;
  }

  static Object stored(Object item) { return item instanceof NVP ? ((NVP)item).getValue() : item; }

  @Override
  public void reset()
  {
    for (Map.Entry<SettingDescriptor, Node> e : editors.entrySet())
    {
      show(e.getValue(), plain(settings.getValue(e.getKey().getName())));
      // Records what the editor reads back rather than the plain value, so a value the editor
      // cannot show exactly does not count as a change.
      shown.put(e.getKey(), read(e.getValue()));
    }
  }

  @Override
  public void resetToDefaults()
  {
    // Only the editors change and shown stays as it was, so the defaults count as changes and are
    // written on apply.
    for (Map.Entry<SettingDescriptor, Node> e : editors.entrySet()) show(e.getValue(), plain(e.getKey().getDefaultValue()));
  }

  @Override
  public boolean isDirty()
  {
    for (Map.Entry<SettingDescriptor, Node> e : editors.entrySet())
      if (!Objects.equals(read(e.getValue()), shown.get(e.getKey()))) return true;
    return false;
  }

  /** Writes each changed value; a colour, path, indicator or guide is written as a copy with the new colour (and level). */
  @Override
  public void applyChanges()
  {
    for (Map.Entry<SettingDescriptor, Node> e : editors.entrySet())
    {
      SettingDescriptor sd = e.getKey();
      String key = sd.getName();
      // The old value is read first, because colour, path, indicator and guide are rebuilt from
      // it.
      Object old = settings.getValue(key), v = read(e.getValue());
      if (Objects.equals(v, shown.get(sd))) continue;
      if (sd instanceof IntegerDescriptor) settings.setInteger(key, (Integer)v);
      else if (sd instanceof DoubleDescriptor) settings.setDouble(key, (Double)v);
      else if (sd instanceof BooleanDescriptor) settings.setBoolean(key, (Boolean)v);
      else if (sd instanceof InputDescriptor) settings.setInput(key, v);
      else if (sd instanceof MAMethodDescriptor) settings.setMAMethod(key, (Enums.MAMethod)v);
      else if (sd instanceof DiscreteDescriptor || sd instanceof StringDescriptor) settings.setString(key, (String)v);
      else if (sd instanceof ColorDescriptor) settings.setColor(key, new ColorInfo(UIUtil.toAwtColor((Color)v), ((ColorInfo)old).isEnabled()));
      else if (sd instanceof PathDescriptor) { PathInfo p = ((PathInfo)old).clone(); p.setColor(UIUtil.toAwtColor((Color)v)); settings.setPath(key, p); }
      else if (sd instanceof IndicatorDescriptor) { IndicatorInfo i = ((IndicatorInfo)old).clone(); i.setBackground(UIUtil.toAwtColor((Color)v)); settings.setIndicator(key, i); }
      else
      {
        // Only a guide gets an HBox editor, so this branch handles guides. The level is always
        // written, while the line colour is written only when a picker was shown.
        GuideInfo g = ((GuideInfo)old).clone();
        g.setValue((Double)((List)v).get(0));
        if (((List)v).get(1) != null) g.setLineColor(UIUtil.toAwtColor((Color)((List)v).get(1)));
        settings.setGuide(key, g);
      }
    }
  }
}
