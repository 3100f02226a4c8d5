/*
 * Adapts a dock container to a desktop window. It creates tab panels and chart docks for the owner
 * window, and uses a page dialog to add or edit docks and a settings dialog to configure one.
 * Adding and showing settings both stop silently unless ActionPermissions allows the action. After
 * an add or an edit that is not cancelled, BarSizeUtil.notifyChanged is called. Preferences are
 * handed to the owner's action registry.
 */
package com.melsanex.platform.ui.console;

import export.PageDialog;
import export.DockSettingsDialog;

import com.melsanex.common.ui.dock.DockContainer;
import com.melsanex.common.ui.dock.DockHandler;
import com.melsanex.common.ui.dock.DockPanel;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.ActionPermissions;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.ui.console.dock.ConsoleTabPanel;
import com.melsanex.platform.ui.console.dock.ChartDock;

class DesktopDockAdapter extends DockContainer
{
  final DockableWindow owner;

  DesktopDockAdapter(DockableWindow owner)
  {
    this.owner = owner;
  }

  @Override
  public DockPanel newTabPanel()
  {
    return new ConsoleTabPanel(owner);
  }

  @Override
  public DockHandler newDockable()
  {
    return new ChartDock();
  }

  @Override
  public void addDockable()
  {
    if (!ActionPermissions.isAllowed()) return;
    PageDialog csd = new PageDialog(owner, null);
    csd.showAndWait();
    // A cancelled dialog, or one that returns no layout, leaves the container unchanged.
    if (csd.isCancelled() || csd.getLayout() == null) return;
    ChartDock cd = new ChartDock(csd.getContent(), csd.getPageTitle());
    owner.applyLayout(cd, csd.getLayout());
    addDock(cd);
    selectDock(cd);
    BarSizeUtil.notifyChanged();
  }

  @Override
  public void editDockable(DockHandler dockable)
  {
    ChartDock cd = (ChartDock)dockable;
    PageDialog csd = new PageDialog(owner, cd);
    csd.showAndWait();
    if (csd.isCancelled()) return;
    // The dock is reset and retitled before the layout choice. A default layout reloads the
    // owner's whole default layout and does not set new content. A null layout keeps the reset
    // dock without new content.
    cd.reset();
    cd.setTitle(csd.getPageTitle());
    if (csd.isDefaultLayout()) owner.loadDefaultLayout();
    else if (csd.getLayout() != null) 
    {
      cd.setContent(csd.getContent());
      owner.applyLayout(dockable, csd.getLayout());
    }
    BarSizeUtil.notifyChanged();
  }

  @Override
  public void showSettings(DockHandler dockable)
  {
    if (!ActionPermissions.isAllowed()) return;
    // The cast relies on every dock being a ChartDock, as both newDockable and addDockable create.
    DockSettingsDialog csd = new DockSettingsDialog(owner, this, (ChartDock)dockable);
    csd.show();
  }

  @Override
  public void openPreferences()
  {
    owner.actionRegistry.perform(Enums.Action.PREFERENCES);
  }
}
