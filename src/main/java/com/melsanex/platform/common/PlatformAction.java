/*
 * Describes a user action for the ActionItem interface. An id names it, its display name comes
 * from the actions resource bundle, an optional icon supplies the graphic, and an optional feature
 * decides whether it is allowed.
 */
package com.melsanex.platform.common;

import action.ActionItem;

import com.melsanex.common.StringResolver;
import com.melsanex.common.ui.util.FXIcon;

import javafx.scene.Node;

public class PlatformAction implements ActionItem
{
  static StringResolver bundle = StringResolver.forBundle( "com.melsanex.platform.common.nls.actions" );

  public static String localize( String key, Object ...args )
  {
    // Keys missing from the bundle are formatted by Messages instead.
    if ( bundle.hasKey( key ) ) return bundle.resolve( key, args );
    return Messages.format( key, args );
  }

  public PlatformAction( String actionId ) { this.actionId = actionId; }
  public PlatformAction( String actionId, FXIcon icon ) { this( actionId, icon, null ); }
  public PlatformAction( String actionId, FXIcon icon, Enums.Feature feature )
  {
    this.actionId = actionId;
    this.icon = icon;
    this.feature = feature;
  }

  @Override public String getId() { return actionId; }
  /**
   * Unlike localize, this resolves through the bundle alone, with no Messages fallback.
   */
  @Override public String getName() { return bundle.resolve( actionId ); }
  @Override public String getLongName() { return getName(); }
  @Override public Node getGraphic() { return (icon == null) ? null : icon.get(); }
  @Override public FXIcon getIcon() { return icon; }
  /**
   * Actions built without a feature are always allowed; otherwise FeatureFlags.isPermitted
   * decides.
   */
  @Override public boolean isAllowed() { return (feature == null) || FeatureFlags.isPermitted( feature ); }
  @Override public Object getCategory() { return Enums.ActionCategory.OTHER; }

  private String actionId;
  private FXIcon icon;
  private Enums.Feature feature;
}
