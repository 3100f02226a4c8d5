/*
 * Builds a four-row form of account, symbol, quantity and average price; on OK, save parses the
 * numbers and either changes the given position or makes a new one, then reports it to
 * PositionDirectory. In edit mode account and symbol are locked, so only quantity and price can
 * change.
 */
package export;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

/**
 * A position of a simulated account entered by hand: a new one (no position given) on an
 * instrument, or the quantity and average price of an existing one. No broker owns such a
 * position, so it goes straight to the position directory.
 */
public class SimulatedPositionDialog extends BaseDialog
{
  /**
   * Holds Account values; save reads the choice back with a cast.
   */
  final ComboBox accountBox;
  final TextField symbolField, quantityField, priceField;
  /**
   * Null means the dialog creates a new position; otherwise this one is changed in place.
   */
  private final Position position;

  public SimulatedPositionDialog(Position position)
  {
    super(false);
    this.position = position;
    setTitle(getString(position == null ? "TITLE_ADD_POSITION" : "TITLE_EDIT_POSITION"));
    List<Account> accounts = new ArrayList<>();
    // Only simulated or replay accounts are offered; with none, the box starts empty and a new
    // position cannot be saved.
    for (Account a : Account.getAll()) if (a.isSimulatedAccount() || a.isReplay()) accounts.add(a);
    accountBox = createComboBox(accounts, position == null ? (accounts.isEmpty() ? null : accounts.get(0)) : position.getAccount());
    symbolField = createTextField(position == null ? "" : position.getInstrument().getSymbol(), 150, true);
    quantityField = createTextField(position == null ? "" : String.valueOf(position.getQuantity()), 100, true);
    priceField = createTextField(position == null ? "" : String.valueOf(position.getAvgPrice()), 100, true);
    // When editing, account and symbol are fixed because save writes only quantity and price to
    // the existing position.
    accountBox.setDisable(position != null);
    symbolField.setDisable(position != null);
    getGridPane().addRow(0, createLabel("LBL_ACCOUNT"), accountBox);
    getGridPane().addRow(1, createLabel("LBL_SYMBOL"), symbolField);
    getGridPane().addRow(2, createLabel("LBL_QUANTITY"), quantityField);
    getGridPane().addRow(3, createLabel("LBL_AVG_PRICE"), priceField);
    setContent(getGridPane());
    setButtons(new ButtonBase[] { createOkButton(e -> save()), createCancelButton() });
  }

  void save()
  {
    long qty;
    float price;
    try
    {
      // Both fields must parse, e.g. "10" and "1.25"; a quantity of "1.5" or an empty field throws
      // NumberFormatException, and the dialog stays open with an error.
      qty = Long.parseLong(CollectionUtil.trim(quantityField.getText()));
      price = Float.parseFloat(CollectionUtil.trim(priceField.getText()));
    }
    catch (NumberFormatException ex)
    {
      showErrorMessage("TITLE_INVALID_POSITION", "MSG_INVALID_QUANTITY_PRICE");
      return;
    }
    // Edit path: the same object is changed and announced with updated, so no new id is made.
    if (position != null)
    {
      position.setQuantity(qty);
      position.setAvgPrice(price);
      PositionDirectory.updated(position);
      closeDialog(false);
      return;
    }
    Account account = (Account)accountBox.getValue();
    MWInstrument inst = MWInstrument.get(CollectionUtil.trim(symbolField.getText()));
    // An empty account box or a symbol MWInstrument.get does not find stops here with the
    // unknown-instrument error and keeps the dialog open.
    if (account == null || inst == null)
    {
      showErrorMessage("TITLE_INVALID_POSITION", "MSG_UNKNOWN_INSTRUMENT");
      return;
    }
    // A random UUID string gives each new position its own id; the ticker comes from the
    // instrument.
    Position p = new Position(UUID.randomUUID().toString(), account.getAccountID(), null, LiveTicker.get(inst), true);
    p.setQuantity(qty);
    p.setAvgPrice(price);
    // The open time is the moment of saving, in epoch milliseconds.
    p.setOpenTime(System.currentTimeMillis());
    PositionDirectory.created(p);
    closeDialog(false);
  }
}
