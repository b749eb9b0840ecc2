/*
 * Replacement for the phone maker's media Manager, written for this game: it makes Players that
 * hand on to MIDP 2.0's javax.microedition.media, from the MIDlet's resources.
 */
package com.siemens.mp.media;

import java.io.IOException;

import javax.microedition.media.MediaException;

public class Manager {
  /** A resource named without its leading slash: "_85.mid" is MIDI, "_85.mmf" SMAF. */
  public static Player createPlayer(String name) throws IOException, MediaException {
    return open("/" + name, name.endsWith(".mid") ? "audio/midi" : "application/vnd.smaf");
  }

  /** The resource at that path, played by the device that the locator names: "device://midi". */
  public static Player createPlayer(String path, String locator) throws IOException, MediaException {
    return open(path, "audio/" + locator.substring(locator.lastIndexOf('/') + 1));
  }

  private static Player open(String path, String contentType) throws IOException, MediaException {
    javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(
        Manager.class.getResourceAsStream(path), contentType);
    if (player == null) {
      throw new MediaException("no player for " + contentType);
    }
    return new Player(player);
  }
}
