/*
 * Turns connection and order events into sounds. One static SoundSettings holds the disabled flag
 * and a sound file for each event. It is saved through getNVPs and loaded through fromJSON, and
 * getSoundSettings and sounds both return it. The one static DefaultListener picks the file for
 * each event and passes it to play. play starts a daemon thread for each sound, so the listener
 * callbacks return without waiting for playback.
 */
package com.melsanex.platform.common;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.OrderListener;
import com.melsanex.platform.service.ServiceListener;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import org.json.JSONObject;

/**
 * The program's own listeners: the default service and order listener, which plays the configured
 * sounds, and the sound settings it reads.
 */
public class Listeners
{
  /**
   * Shared by the default listener and both accessors, so a setter call changes which file the
   * next event plays.
   */
  private static final SoundSettings soundSettings = new SoundSettings();

  private static final DefaultListener defaultListener = new DefaultListener();

  /**
   * Plays the configured sound when a connection comes up or goes down, and when an order is
   * created, changed, filled (in part or whole), cancelled or rejected.
   */
  public static class DefaultListener implements ServiceListener, OrderListener
  {
    /**
     * The last connection state seen for each service. It is keyed by identity, so two services
     * that compare equal still keep separate entries. Access is guarded by the synchronized
     * serviceChanged.
     */
    private final Map<AbstractService, Boolean> connected = new IdentityHashMap<>();

    @Override
    public synchronized void serviceChanged(AbstractService service)
    {
      boolean now = service.isConnected();
      // put returns the previous state, which is null the first time a service reports. For
      // example, false then false plays nothing, while false then true plays the connected sound.
      Boolean before = connected.put(service, now);
      if (before == null || before != now) soundSettings.play(now ? soundSettings.getConnectedSound() : soundSettings.getDisconnectedSound());
    }

    @Override public void orderCreated(MWOrder order) { soundSettings.play(soundSettings.getOrderCreatedSound()); }
    @Override public void orderModified(MWOrder order) { soundSettings.play(soundSettings.getOrderModifiedSound()); }
    @Override public void orderCancelled(MWOrder order) { soundSettings.play(soundSettings.getOrderCancelledSound()); }
    @Override public void orderRejected(MWOrder order) { soundSettings.play(soundSettings.getOrderRejectedSound()); }

    @Override
    public void orderFilled(MWOrder order)
    {
      // A null order counts as fully filled, so it plays the filled sound.
      boolean partly = order != null && order.isPartiallyFilled();
      soundSettings.play(partly ? soundSettings.getOrderPartiallyFilledSound() : soundSettings.getOrderFilledSound());
    }
  }

  public static DefaultListener getDefault() { return defaultListener; }
  public static SoundSettings getSoundSettings() { return soundSettings; }
  /** The sound settings as they are saved with the configuration. */
  public static SoundSettings sounds() { return soundSettings; }

  /** The sound file for each event; none plays while the sounds are disabled. */
  public static class SoundSettings implements JsonPersistable, JsonText
  {
    private boolean disabled;
    private File orderCreatedSound;
    private File orderModifiedSound;
    private File orderRejectedSound;
    private File orderCancelledSound;
    private File orderFilledSound;
    private File orderPartiallyFilledSound;
    private File connectedSound;
    private File disconnectedSound;
    private File alertActivatedSound;

    public boolean isDisabled() { return disabled; }
    public void setDisabled(boolean b) { disabled = b; }
    public File getOrderCreatedSound() { return orderCreatedSound; }
    public void setOrderCreatedSound(File f) { orderCreatedSound = f; }
    public File getOrderModifiedSound() { return orderModifiedSound; }
    public void setOrderModifiedSound(File f) { orderModifiedSound = f; }
    public File getOrderRejectedSound() { return orderRejectedSound; }
    public void setOrderRejectedSound(File f) { orderRejectedSound = f; }
    public File getOrderCancelledSound() { return orderCancelledSound; }
    public void setOrderCancelledSound(File f) { orderCancelledSound = f; }
    public File getOrderFilledSound() { return orderFilledSound; }
    public void setOrderFilledSound(File f) { orderFilledSound = f; }
    public File getOrderPartiallyFilledSound() { return orderPartiallyFilledSound; }
    public void setOrderPartiallyFilledSound(File f) { orderPartiallyFilledSound = f; }
    public File getConnectedSound() { return connectedSound; }
    public void setConnectedSound(File f) { connectedSound = f; }
    public File getDisconnectedSound() { return disconnectedSound; }
    public void setDisconnectedSound(File f) { disconnectedSound = f; }
    public File getAlertActivatedSound() { return alertActivatedSound; }
    public void setAlertActivatedSound(File f) { alertActivatedSound = f; }

    /** Plays the file in the background; a missing file, or disabled sounds, play nothing. */
    public void play(File file)
    {
      // These checks run on the caller's thread when play is called. Disabling sounds stops later
      // events but not a sound already playing.
      if (disabled || file == null || !file.exists()) return;
      // Each call gets its own clip and thread, so events that arrive close together play over
      // each other.
      Thread t = new Thread(() -> {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
          Clip clip = AudioSystem.getClip();
          // Closing the line once it stops frees the clip's audio resources. open loads the data
          // into the clip, so the stream can close when the try block ends while the clip keeps
          // playing.
          clip.addLineListener(ev -> { if (ev.getType() == LineEvent.Type.STOP) ev.getLine().close(); });
          clip.open(in);
          clip.start();
        }
        catch (Exception e) { CollectionUtil.logger.warning("Listeners::play() " + file + ": " + e); }
      }, "sound");
      // A daemon thread does not keep the JVM running if the program exits during a sound.
      t.setDaemon(true);
      t.start();
    }

    @Override
    public List getNVPs()
    {
      // These names are the keys fromJSON reads, so renaming one means changing it in both
      // methods.
      return CollectionUtil.newList(nvp("disableAll", disabled, false),
          nvp("orderCreated", orderCreatedSound),
          nvp("orderModified", orderModifiedSound),
          nvp("orderRejected", orderRejectedSound),
          nvp("orderCancelled", orderCancelledSound),
          nvp("orderFilled", orderFilledSound),
          nvp("orderPartiallyFilled", orderPartiallyFilledSound),
          nvp("connected", connectedSound),
          nvp("disconnected", disconnectedSound),
          nvp("alertActivated", alertActivatedSound));
    }

    @Override
    public void fromJSON(JSONObject o)
    {
      // A null object leaves the current settings untouched. Otherwise each field is overwritten
      // from its key.
      if (o == null) return;
      disabled = o.is("disableAll", false);
      orderCreatedSound = o.getFile("orderCreated");
      orderModifiedSound = o.getFile("orderModified");
      orderRejectedSound = o.getFile("orderRejected");
      orderCancelledSound = o.getFile("orderCancelled");
      orderFilledSound = o.getFile("orderFilled");
      orderPartiallyFilledSound = o.getFile("orderPartiallyFilled");
      connectedSound = o.getFile("connected");
      disconnectedSound = o.getFile("disconnected");
      alertActivatedSound = o.getFile("alertActivated");
    }
  }
}
