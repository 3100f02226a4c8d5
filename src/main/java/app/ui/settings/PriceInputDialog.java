package app.ui.settings;

import app.window.BaseDialog;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums.Icon;
import com.melsanex.platform.ui.draw.Graph;

import javafx.scene.control.TextField;

/** Asks for a price of the graph's instrument, starting from the initial value. */
public class PriceInputDialog extends BaseDialog {
	private final TextField priceField;

	public PriceInputDialog(Graph graph, double initialValue) {
		super(false);
		setTitle(translate("TITLE_SET_PRICE"));
		setIcon(Icon.PENCIL);
		priceField = createDecimalField(initialValue, true);
		setContent(createRow(createLabel("LBL_PRICE"), priceField));
		setButtons(createOkButton(), createCancelButton());
		// isNumber decides this: " 12.5 " enables OK, while "12,5" or an empty field keeps it
		// disabled because parseDouble throws.
		setUpdater(() -> okButton.setDisable(!isNumber(priceField.getText())));
		bindEnterKey(priceField);
		setInitialFocus(priceField);
	}

	/** The price typed */
	public double getPrice() { return CollectionUtil.toDouble(priceField.getText().trim()); }

	private static boolean isNumber(String s) {
		try { Double.parseDouble(s.trim()); return true; }
		catch (NumberFormatException e) { return false; }
	}
}
