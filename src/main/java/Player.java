import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * What the video players share. View.open_media calls init, which sets playing_playback, then
 * start; run reads the file and plays it, and at the end clears playing_playback and
 * pause_playback and enables Replay again.
 */
public abstract class Player extends Thread {

  String filename;
  View view;
  int w, h;

  public void init( String filename, View view ) {
    this.filename = filename;
    this.view = view;
    // Set before start, so that Replay stays disabled when the player before ends late
    view.playing_playback = true;
  }

  @Override
  public void run() {

    try {
      play( Files.readAllBytes( Paths.get( filename ) ) );
    } catch ( Exception e ) {
      System.out.println("Exception "+ e );
    }
    view.playing_playback = false;
    view.pause_playback = false;
    // Later than open_media, which disables Replay after starting the player; not once another
    // player has begun
    SwingUtilities.invokeLater( () -> view.item[4].setEnabled( !view.playing_playback ) );
  }

  /**
   * Shows the frames of the file's bytes; returns at the end, on a stop, or on a file it can't read.
   */
  abstract void play( byte[] a ) throws Exception;

  /**
   * Fills File > Information and sizes the window as a still image does.
   */
  void info( int w, int h, int d, String type, String comp, int frames, int fps ) {

    this.w = w;
    this.h = h;
    view.info_w = w;
    view.info_h = h;
    view.info_d = d;
    view.info_type = type;
    view.info_comp = comp;
    view.info_frames = frames;
    view.info_fps = fps;
    view.setSize( w + 30, h + 100 );
  }

  /**
   * Shows a frame of w x h colours, then waits ms, and on while paused. False once stopped.
   */
  boolean show( int[] rgb, int ms ) throws InterruptedException {

    BufferedImage bi = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
    bi.setRGB( 0, 0, w, h, rgb, 0, w );
    view.bimage = bi;
    view.image_label.setIcon( new ImageIcon( bi ) );

    long end = System.currentTimeMillis() + ms;
    while ( !view.stop_playback && ( view.pause_playback || System.currentTimeMillis() < end ) ) {
      sleep( view.pause_playback ? 100 : 5 );
    }
    return !view.stop_playback;
  }

  static int le16( byte[] a, int i ) {
    return (a[i] & 255) | (a[i+1] & 255) << 8;
  }

  static int le32( byte[] a, int i ) {
    return le16( a, i ) | le16( a, i+2 ) << 16;
  }

} // end class Player
