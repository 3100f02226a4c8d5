/*
 * A menu button for choosing a chart link: each available link gets a menu item that sets the link
 * property, and a listener on that property redraws the button's icon and text. LINK_ALL and null
 * show the caller's default text instead of the link's own name. The listener is added before
 * setChartLink in the constructor, so the first value already updates the button.
 */
package app.ui.settings;

import app.window.DialogHelper;

import com.melsanex.platform.common.Enums;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;

public class ChartLinkButton extends MenuButton implements DialogHelper {
	private String defaultText;
	private ObjectProperty<Enums.ChartLink> linkProperty = new SimpleObjectProperty<>(null);

	public ChartLinkButton(Enums.ChartLink cl, String defText) {
		defaultText = defText;
		// A null argument becomes LINK_ALL, so the first set always moves the property off its
		// null start and fires the listener.
		if(cl == null) cl = Enums.ChartLink.LINK_ALL;

		linkProperty.addListener((ob, o, n) -> {
			Enums.ChartLink lnk = n;
			// A later setChartLink(null) is drawn as LINK_ALL, though the property itself keeps
			// null.
			if(lnk == null) lnk = Enums.ChartLink.LINK_ALL;

			setGraphic(lnk.getSmallIconFX());
			setText(linkText(lnk));
		});

		List<MenuItem> items = new ArrayList<>();
		for(Enums.ChartLink link: Enums.ChartLink.availableLinks())
			items.add(createMenuItem(link));
		getItems().setAll(items);
		setChartLink(cl);
	}

	public Enums.ChartLink getChartLink() {
		return (Enums.ChartLink)linkProperty.get();
	}

	public void setChartLink(Enums.ChartLink cl) {
		linkProperty.set(cl);
	}

	public ObjectProperty chartLinkProperty() {
		return linkProperty;
	}

	private String linkText(Enums.ChartLink lnk) {
		if(lnk == null || lnk == Enums.ChartLink.LINK_ALL)
			return defaultText;
		else
			return lnk.toString();
	}

	private MenuItem createMenuItem(Enums.ChartLink lnk) {
		MenuItem item = new MenuItem(linkText(lnk), lnk.getSmallIconFX());
		item.setOnAction(e -> setChartLink(lnk));
		return item;
	}
}
