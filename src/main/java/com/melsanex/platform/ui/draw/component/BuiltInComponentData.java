package com.melsanex.platform.ui.draw.component;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.FeatureFlags;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;

import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * A drawing tool that comes with the program: its id, the feature it needs, its localized name
 * and description, its picture (with the turn or flip that tells it from the tools sharing the
 * picture) and the factory of its figures.
 */
public class BuiltInComponentData implements DrawTool
{
  /** How a shared picture is turned or flipped for a tool. */
  public enum Operation
  {
    FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE_90, ROTATE_180, ROTATE_270;

    void apply(Node n)
    {
      switch (this) {
        case FLIP_HORIZONTAL: n.setScaleX(-1); break;
        case FLIP_VERTICAL: n.setScaleY(-1); break;
        case ROTATE_90: n.setRotate(90); break;
        case ROTATE_180: n.setRotate(180); break;
        case ROTATE_270: n.setRotate(270); break;
      }
    }
  }

  private final String id;
  private final Enums.Feature feature;
  private final String name;
  private final String description;
  private final ComponentIcon icon;
  private final Operation operation;
  private final DrawToolFactory factory;

  public BuiltInComponentData(String id, Enums.Feature feature, String name, String description, ComponentIcon icon,
      Operation operation, DrawToolFactory factory)
  {
    this.id = id;
    this.feature = feature;
    this.name = name;
    this.description = description;
    this.icon = icon;
    this.operation = operation;
    this.factory = factory;
  }

  @Override public String getId() { return id; }
  @Override public String getDisplayName() { return name; }
  public String getDescription() { return description; }
  public Enums.Feature getFeature() { return feature; }
  public ComponentIcon getComponentIcon() { return icon; }
  public Operation getOperation() { return operation; }
  @Override public boolean isPreset() { return false; }
  @Override public boolean isAvailable() { return feature == null || FeatureFlags.isEnabled(feature); }

  @Override
  public Node getIcon()
  {
    if (icon == null) return null;
    java.net.URL url = BuiltInComponentData.class.getClassLoader().getResource(icon.getPath());
    if (url == null) return null;
    ImageView view = new ImageView(new Image(url.toExternalForm()));
    if (operation != null) operation.apply(view);
    return view;
  }

  /** A new figure of this tool on the area. */
  public Figure createComponent(DrawableArea area) { return factory == null ? null : factory.create(area); }

  @Override
  public String toString() { return name; }
}
