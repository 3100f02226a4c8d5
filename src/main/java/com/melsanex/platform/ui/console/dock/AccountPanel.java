/*
 * Shows the accounts in a single-selection table whose columns come from a ColumnSet. The panel
 * listens to Account, so each account created or deleted reloads the whole table. The title
 * carries the row count, and destroy stops listening and drops the table.
 */
package com.melsanex.platform.ui.console.dock;

import app.columns.ColumnSet;
import app.ui.fonts.UIUtil;

import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.dock.DockLayoutStore;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.DirectoryListener;
import com.melsanex.platform.service.ServiceHome;

import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;

/** The accounts of the workspace's services, one row each, in the service's account columns; an account made joins them. */
public class AccountPanel extends DockablePanel implements DirectoryListener
{
  TableView table;

  public AccountPanel()
  {
    this(new ColumnSet(ServiceHome.getAccountColumns()));
  }

  public AccountPanel(ColumnSet columns)
  {
    super("LBL_ACCOUNTS", new BorderPane());
    // A null column set falls back to the service's account columns, the same ones the no-argument
    // constructor uses.
    if (columns == null) columns = new ColumnSet(ServiceHome.getAccountColumns());
    setFactoryName("accountPanelFactory");
    setIcon(Icon.DATABASE);
    addAction("RELOAD_ACCOUNTS", Icon.REFRESH, e -> refresh());

    table = new TableView();
    table.setFocusTraversable(false);
    table.setTableMenuButtonVisible(true);
    table.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
    table.setPlaceholder(new Label());
    columns.attachColumns(table);
    columns.bindColumns(table);
    ((BorderPane)getContent()).setCenter(table);
    // The title follows the row count, so three accounts show as the label's text followed by (3).
    addItemsListener(table, () -> setTitle(getString("LBL_ACCOUNTS") + " (" + table.getItems().size() + ")"));
    refresh();
    // The listener is added after the first fill, so only later changes trigger a reload.
    Account.addListener(this);
  }

  @Override
  public void created(Object account) { refresh(); }

  @Override
  public void deleted(Object account) { refresh(); }

  /** Shows the accounts as they are now. */
  public void refresh()
  {
    UIUtil.runOnFxThread(() ->
    {
      // A refresh posted before destroy can still run after it, and the null table makes it do
      // nothing.
      if (table == null) return;
      table.getItems().setAll(Account.getAll());
      UIUtil.sortTable(table);
    });
  }

  @Override
  public void destroy() { Account.removeListener(this); table = null; }

  public static DockLayoutStore createFactory() { return new AccountPanelFactory(); }
}
