/*
 * Slides a TickerBar across the pane in an endless linear loop at a fixed speed, from the pane's
 * right edge until the bar's end has passed the left edge. Any change of the pane's or the bar's
 * width stops the run and starts it again from the right edge.
 */
package com.melsanex.platform.ui.component;

import app.util.Destroyable;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.geometry.Insets;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * The ticker tape: the ticker instruments' quotes running from right to left across the window,
 * over and over.
 */
public class AccessoryPanel extends Pane implements Destroyable {

  /** How far the tape runs each second, in pixels. */
  static final double SPEED=60;

  private final TickerBar tape=new TickerBar();
  private final TranslateTransition scroll=new TranslateTransition();

  public AccessoryPanel() {
    getStyleClass().add("ticker-tape");
    setPadding(new Insets(2, 0, 2, 0));
    getChildren().add(tape);
    // The clip hides the part of the tape that is outside the pane.
    Rectangle clip=new Rectangle();
    clip.widthProperty().bind(widthProperty());
    clip.heightProperty().bind(heightProperty());
    setClip(clip);
    setMinHeight(20);
    scroll.setNode(tape);
    scroll.setInterpolator(Interpolator.LINEAR);
    scroll.setCycleCount(Animation.INDEFINITE);
    widthProperty().addListener((p, o, w) -> restart());
    tape.widthProperty().addListener((p, o, w) -> restart());
  }

  private void restart() {
    scroll.stop();
    double from=getWidth(), to=-tape.getWidth();
    // No run starts until both the pane and the tape have a width.
    if (from<=0 || to>=0) return;
    scroll.setFromX(from);
    scroll.setToX(to);
    // A 600-pixel pane and a 900-pixel tape give a 1500-pixel run, which takes 25 seconds.
    scroll.setDuration(Duration.seconds((from-to)/SPEED));
    scroll.playFromStart();
  }

  @Override
  public void destroy() {
    scroll.stop();
    tape.destroy();
  }
}
