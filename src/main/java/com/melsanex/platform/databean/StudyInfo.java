/*
 * Describes one study class by a fixed namespace and id plus a name, menus, texts and capability
 * flags. The namespace and id never change after construction, while every other field is filled
 * in through setters once the instance exists. The unique id derived from the two fixed fields
 * breaks ties when sorting and serves as the display text when no name is set.
 */
package com.melsanex.platform.databean;

/**
 * What a study class declares about itself in its header: its id within its namespace, names and
 * menus, and the features it supports. StudyFactory makes one for each registered study class.
 */
public class StudyInfo implements Comparable<StudyInfo>
{
  /**
   * The namespace may be null; getUniqueID then returns the id alone, so null and "rsi" give "rsi"
   * while "core" and "rsi" give "core;rsi".
   */
  public StudyInfo(String namespace, String id)
  {
    this.namespace = namespace;
    this.iD = id;
  }

  public String getID() { return iD; }
  public String getNamespace() { return namespace; }
  /** "namespace;id": unique over all registered studies, the key StudyFactory looks studies up by. */
  public String getUniqueID() { return namespace == null ? iD : namespace + ";" + iD; }
  /** A secured study is a premium one: it runs only where the licence allows it. */
  public boolean isPremium() { return secured; }

  /** A study can be made when its class is known. */
  public boolean isSupported() { return studyClass != null; }

  public boolean isStrategy() { return strategy; }
  public void setStrategy(boolean v) { strategy = v; }
  public boolean isOverlay() { return overlay; }
  public void setOverlay(boolean v) { overlay = v; }
  public boolean isSupportsSessions() { return supportsSessions; }
  public void setSupportsSessions(boolean v) { supportsSessions = v; }
  public String getName() { return name; }

  /** Studies are listed by name, then by their unique id. */
  @Override
  public int compareTo(StudyInfo o)
  {
    // String.valueOf turns a null name into the text "null", so comparing never throws here; case
    // is ignored, so "alpha" sorts before "Beta".
    int c = String.valueOf(name).compareToIgnoreCase(String.valueOf(o.name));
    // Names equal apart from case fall back to the unique id, compared with case; ids "rsi" in
    // namespaces "a" and "b" give "a;rsi" before "b;rsi".
    return c != 0 ? c : getUniqueID().compareTo(o.getUniqueID());
  }
  /**
   * Changing the name changes this instance's place in any sorted collection, so set it before
   * adding the instance to one.
   */
  public void setName(String v) { name = v; }
  public boolean isRequiresBarUpdates() { return requiresBarUpdates; }
  public void setRequiresBarUpdates(boolean v) { requiresBarUpdates = v; }
  public String getMenu() { return menu; }
  public void setMenu(String v) { menu = v; }
  public String getMenu2() { return menu2; }
  public void setMenu2(String v) { menu2 = v; }
  public String getMenu3() { return menu3; }
  public void setMenu3(String v) { menu3 = v; }
  public int getSessions() { return sessions; }
  public void setSessions(int v) { sessions = v; }
  /**
   * Raw Class type; until setStudyClass is called it is null and isSupported returns false.
   */
  public Class getStudyClass() { return studyClass; }
  /**
   * Passing null makes the study unsupported again.
   */
  public void setStudyClass(Class v) { studyClass = v; }
  public boolean isComponentStrategy() { return componentStrategy; }
  public void setComponentStrategy(boolean v) { componentStrategy = v; }
  public boolean isRequiresUseAccountPosition() { return requiresUseAccountPosition; }
  public void setRequiresUseAccountPosition(boolean v) { requiresUseAccountPosition = v; }
  public boolean isRequiresVolume() { return requiresVolume; }
  public void setRequiresVolume(boolean v) { requiresVolume = v; }
  public boolean isSupportsBarUpdates() { return supportsBarUpdates; }
  public void setSupportsBarUpdates(boolean v) { supportsBarUpdates = v; }
  public boolean isSupportsCloseOnDeactivate() { return supportsCloseOnDeactivate; }
  public void setSupportsCloseOnDeactivate(boolean v) { supportsCloseOnDeactivate = v; }
  public boolean isSupportsCloseOnSessionEnd() { return supportsCloseOnSessionEnd; }
  public void setSupportsCloseOnSessionEnd(boolean v) { supportsCloseOnSessionEnd = v; }
  public boolean isSupportsEnterOnActivate() { return supportsEnterOnActivate; }
  public void setSupportsEnterOnActivate(boolean v) { supportsEnterOnActivate = v; }
  public boolean isSupportsEnterOnSessionStart() { return supportsEnterOnSessionStart; }
  public void setSupportsEnterOnSessionStart(boolean v) { supportsEnterOnSessionStart = v; }
  public boolean isSupportsGraphOverlay() { return supportsGraphOverlay; }
  public void setSupportsGraphOverlay(boolean v) { supportsGraphOverlay = v; }
  public boolean isSupportsPositionType() { return supportsPositionType; }
  public void setSupportsPositionType(boolean v) { supportsPositionType = v; }
  public boolean isSupportsTIF() { return supportsTIF; }
  public void setSupportsTIF(boolean v) { supportsTIF = v; }
  public boolean isSupportsTradeLots() { return supportsTradeLots; }
  public void setSupportsTradeLots(boolean v) { supportsTradeLots = v; }
  public boolean isSupportsUseAccountPosition() { return supportsUseAccountPosition; }
  public void setSupportsUseAccountPosition(boolean v) { supportsUseAccountPosition = v; }
  public boolean isUnderlayByDefault() { return underlayByDefault; }
  public void setUnderlayByDefault(boolean v) { underlayByDefault = v; }
  public boolean isAutoEntry() { return autoEntry; }
  public void setAutoEntry(boolean v) { autoEntry = v; }
  public String getDescription() { return description; }
  public void setDescription(String v) { description = v; }
  public String getGraphLabel() { return graphLabel; }
  public void setGraphLabel(String v) { graphLabel = v; }
  public String getHelpLink() { return helpLink; }
  public void setHelpLink(String v) { helpLink = v; }
  public boolean isManualEntry() { return manualEntry; }
  public void setManualEntry(boolean v) { manualEntry = v; }
  public boolean isMultipleInstruments() { return multipleInstruments; }
  public void setMultipleInstruments(boolean v) { multipleInstruments = v; }
  public boolean isRequiresBidAskHistory() { return requiresBidAskHistory; }
  public void setRequiresBidAskHistory(boolean v) { requiresBidAskHistory = v; }
  public String getResourceBundle() { return resourceBundle; }
  public void setResourceBundle(String v) { resourceBundle = v; }
  /**
   * Reads the same field as isPremium, so setSecured changes both.
   */
  public boolean isSecured() { return secured; }
  public void setSecured(boolean v) { secured = v; }
  public boolean isShowTradeOptions() { return showTradeOptions; }
  public void setShowTradeOptions(boolean v) { showTradeOptions = v; }
  public boolean isSupportsLongShort() { return supportsLongShort; }
  public void setSupportsLongShort(boolean v) { supportsLongShort = v; }
  public boolean isSupportsSignals() { return supportsSignals; }
  public void setSupportsSignals(boolean v) { supportsSignals = v; }
  public String getTabName() { return tabName; }
  public void setTabName(String v) { tabName = v; }

  /**
   * Every flag starts false, so a study supports or requires nothing until the matching setter is
   * called.
   */
  private boolean strategy, overlay, supportsSessions, requiresBarUpdates, componentStrategy, requiresUseAccountPosition, requiresVolume, supportsBarUpdates, supportsCloseOnDeactivate, supportsCloseOnSessionEnd, supportsEnterOnActivate, supportsEnterOnSessionStart, supportsGraphOverlay, supportsPositionType, supportsTIF, supportsTradeLots, supportsUseAccountPosition, underlayByDefault, autoEntry, manualEntry, multipleInstruments, requiresBidAskHistory, secured, showTradeOptions, supportsLongShort, supportsSignals;
  /**
   * These texts start null; a null name makes toString fall back to the unique id and makes
   * compareTo treat it as the text "null".
   */
  private String name, menu, menu2, menu3, description, graphLabel, helpLink, resourceBundle, tabName;
  /**
   * Starts at zero until setSessions is called.
   */
  private int sessions;
  private Class studyClass;

  /**
   * With no name set, a study with namespace "core" and id "rsi" shows as "core;rsi".
   */
  @Override
  public String toString() { return name == null ? getUniqueID() : name; }

  /**
   * Final and set only in the constructor, so the unique id and the tie-break in compareTo never
   * change for an instance.
   */
  private final String iD, namespace;
}
