package app.window;

import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.service.ServiceHome;

import app.util.Destroyable;

import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ComboBox;

/**
 * Chooses the account an order goes to: the accounts of the connected brokers that trade the
 * instrument. The chosen account stays chosen while it is offered, otherwise the first one is.
 */
public class AccountSelector extends ComboBox<Account> implements Destroyable
{
  private final ObjectProperty<MWInstrument> instrument = new SimpleObjectProperty<>();

  public AccountSelector()
  {
    instrument.addListener((o, oldValue, newValue) -> refresh());
    setOnShowing(e -> refresh());
    refresh();
  }

  public ObjectProperty<MWInstrument> instrumentProperty() { return instrument; }

  /**
   * Offers the accounts for the current instrument again. The list is changed in place: a setAll would empty the value, even of an account still offered,
   * and so would a sort (the shown list's selection clears at its permutation), done only when the order changes.
   */
  public void refresh()
  {
    Account selected = getValue();
    MWInstrument inst = instrument.get();
    List<Account> accounts = ServiceHome.getAccounts(inst == null ? null : inst.getType());
    getItems().retainAll(accounts);
    for (Account a : accounts) if (!getItems().contains(a)) getItems().add(a);
    if (!getItems().equals(accounts)) getItems().sort(Comparator.comparing(accounts::indexOf));
    if (selected != null && getItems().contains(selected)) setValue(selected);
    else setValue(getItems().isEmpty() ? null : getItems().get(0));
  }

  @Override
  public void destroy() { instrument.unbind(); }
}
