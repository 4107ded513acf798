/*
 * Drives the whole program through the one View window that View.main opens, found among the AWT
 * frames before any test runs. Helpers build small files byte by byte, from big- or little-endian
 * numbers, padded IFF and RIFF chunks, FLI frames and AVI or ANIM containers, and write them to
 * temporary files. Every call into the window goes through the Swing event thread. Pictures are
 * checked pixel by pixel on view.bimage. Videos are followed by polling until Replay, item[4], is
 * enabled again, and each new image object counts as a frame. All tests share the window, so state
 * such as bimage and current_file carries over from one test to the next.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs each job through the window that View.main builds, on small files written here.
 */
public class ViewTest {

  static View view;

  @BeforeClass
  public static void start() {
    View.main( new String[0] );
    for ( Frame f : Frame.getFrames() ) if ( f instanceof View ) view = (View)f;
  }

  // Bytes of ints, ASCII strings, byte arrays and arrays of these
  static byte[] bytes( Object... parts ) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for ( Object o : parts ) {
      // Only the low byte of an Integer is written, so 255 and -1 give the same byte; any part
      // that is not an Integer, String or Object[] must be a byte array, or the cast fails.
      if ( o instanceof Integer ) out.write( (Integer)o );
      else if ( o instanceof String ) out.writeBytes( ((String)o).getBytes() );
      else if ( o instanceof Object[] ) out.writeBytes( bytes( (Object[])o ) );
      else out.writeBytes( (byte[])o );
    }
    return out.toByteArray();
  }

  static byte[] be( int v, int n ) {
    byte[] b = new byte[n];
    // Most significant byte first, the order of IFF and CVC numbers: be( 64, 4 ) gives 0, 0, 0,
    // 64.
    for ( int i=0; i<n; i++ ) b[i] = (byte)( v >> 8*(n-1-i) );
    return b;
  }

  static byte[] le( int v, int n ) {
    byte[] b = new byte[n];
    // Least significant byte first, the order of RIFF and FLI numbers: le( 0xF1FA, 2 ) gives 0xFA,
    // 0xF1.
    for ( int i=0; i<n; i++ ) b[i] = (byte)( v >> 8*i );
    return b;
  }

  // An IFF (big-endian) or RIFF chunk, padded to even
  static byte[] chunk( String id, boolean big, Object... data ) {
    byte[] d = bytes( data );
    // The length field counts only the data, and odd data gets one zero pad byte, so a JUNK of 1
    // byte is 10 bytes in all, as the readers expect when they step over it.
    return bytes( id, big ? be( d.length, 4 ) : le( d.length, 4 ), d, new byte[ d.length % 2 ] );
  }

  static String file( String ext, Object... parts ) throws Exception {
    // Each call makes a new temporary file with the given extension; it is deleted when the JVM
    // exits.
    File f = File.createTempFile( "test", "."+ ext );
    f.deleteOnExit();
    Files.write( f.toPath(), bytes( parts ) );
    return f.getPath();
  }

  static void open( String file ) throws Exception {
    // Returns only once open_media has returned, and the picture tests rely on this when they read
    // view.bimage on the very next line.
    SwingUtilities.invokeAndWait( () -> view.open_media( file ) );
  }

  static void command( String command ) throws Exception {
    SwingUtilities.invokeAndWait( () -> view.actionPerformed( new ActionEvent( view, 0, command ) ) );
  }

  // Waits for playback to end: Replay is enabled again
  static void await() throws Exception {
    while ( !view.item[4].isEnabled() ) Thread.sleep( 2 );
    // The player clears playing_playback before it queues the enabling of Replay, so once Replay
    // is enabled the flag is already false.
    assertFalse( view.playing_playback );
  }

  // Opens a video and gives the frames it shows
  static List<BufferedImage> play( String file ) throws Exception {
    List<BufferedImage> frames = new ArrayList<>();
    // Frames are told apart by object identity: show makes a new BufferedImage for each frame, and
    // the picture on show before opening is not counted.
    BufferedImage last = view.bimage;
    open( file );
    // Polling every 2 ms sees each frame, because every test video holds its frames for 100 ms or
    // more.
    do {
      if ( view.bimage != last ) frames.add( last = view.bimage );
      Thread.sleep( 2 );
    } while ( !view.item[4].isEnabled() );
    // Catches a last frame shown with no wait, as in Anim's final show( rgb, 0 ), when the loop
    // ended before it saw that frame.
    if ( view.bimage != last ) frames.add( view.bimage );
    assertFalse( view.playing_playback );
    return frames;
  }

  static void row( BufferedImage image, int y, int... colours ) {
    // Only the low 24 bits are compared, because getRGB includes alpha; pixels past the given
    // colours are not checked, so a row can be checked in part.
    for ( int x=0; x<colours.length; x++ ) assertEquals( "x "+ x, colours[x], image.getRGB( x, y ) & 0xFFFFFF );
  }

  // Runs a command that opens a modal dialog, and gives the dialog's texts once closed
  static String dialog( String command ) throws Exception {
    // invokeLater is used because a modal dialog blocks actionPerformed until it closes, and this
    // thread must stay free to find and dispose of the dialog.
    SwingUtilities.invokeLater( () -> view.actionPerformed( new ActionEvent( view, 0, command ) ) );
    // Keeps polling every 20 ms with no time limit until some JDialog is showing.
    for ( ;; Thread.sleep( 20 ) ) {
      for ( Window w : Window.getWindows() ) {
        if ( w instanceof JDialog && w.isShowing() ) {
          String s = texts( w );
          SwingUtilities.invokeAndWait( w::dispose );
          return s;
        }
      }
    }
  }

  static String texts( Component c ) {
    String s = c instanceof JLabel ? ((JLabel)c).getText() : "";
    if ( c instanceof AbstractButton ) s = ((AbstractButton)c).getText() + ( ((AbstractButton)c).getIcon() != null ? "[icon]" : "" );
    // Children follow depth first, each on its own line, so the string holds every label and
    // button text in the dialog.
    if ( c instanceof Container ) for ( Component k : ((Container)c).getComponents() ) s += "\n"+ texts( k );
    return s;
  }

  // A CVC of 4 x 1 pixels, a frame a byte of packed pixels
  static String cvc( int fps, int... frames ) throws Exception {
    Object[] parts = new Object[ frames.length ];
    // Each frame is its length, 2, and one pair: count 1 and the packed byte, which fills the
    // single (4+3)/4 = 1 byte of a 4 x 1 frame.
    for ( int i=0; i<frames.length; i++ ) parts[i] = bytes( be( 2, 2 ), 1, frames[i] );
    return file( "cvc", "CVC1", 4, 1, fps, be( frames.length, 2 ), bytes( parts ) );
  }

  // An ILBM of w x h pixels
  static byte[] ilbm( int w, int h, int depth, int comp, int camg, byte[] cmap, byte[] body ) {
    // BMHD is 20 bytes: width, height, 4 bytes of position, then depth at 8, mask 0 at 9,
    // compression at 10, and the rest, which Iff does not read.
    return chunk( "FORM", true, "ILBM",
      chunk( "BMHD", true, be( w, 2 ), be( h, 2 ), new byte[4], depth, 0, comp, 0, 0, 0, 1, 1, new byte[4] ),
      chunk( "CMAP", true, cmap ), chunk( "CAMG", true, be( camg, 4 ) ), chunk( "BODY", true, body ) );
  }

  // An uncompressed body of one row of up to 16 pixels
  static byte[] planar( int depth, int... values ) {
    // A row of up to 16 pixels is (w + 15) / 16 * 2 = 2 bytes a plane, with the planes one after
    // another, as in one uncompressed body row.
    byte[] b = new byte[ depth * 2 ];
    for ( int x=0; x<values.length; x++ ) {
      // Bit p of pixel x sets bit 7 - x%8 of byte x/8 in plane p; value 33 at x 1 sets 0x40 in
      // planes 0 and 5.
      for ( int p=0; p<depth; p++ ) if ( (values[x] >> p & 1) == 1 ) b[ p*2 + x/8 ] |= 0x80 >> x%8;
    }
    return b;
  }

  @Test
  public void startShowsMenusToolbarAndNoise() {
    // Only exact 0xFF000000 counts as black, so the bounds 50 and 270 reject a start picture whose
    // row 0 of 320 pixels is blank or almost all black.
    assertEquals( 4, view.getJMenuBar().getMenuCount() );
    for ( int i=0; i<4; i++ ) assertNotNull( view.bar_button[i].getIcon() );
    BufferedImage noise = (BufferedImage)view.image_icon.getImage();
    int black = 0;
    for ( int x=0; x<320; x++ ) black += noise.getRGB( x, 0 ) == 0xFF000000 ? 1 : 0;
    assertTrue( black > 50 && black < 270 );
  }

  @Test
  public void copyPutsThePictureOnTheClipboard() throws Exception {
    command( "Copy" );
    // The test expects the clipboard to hand back the very object on view.bimage, which
    // TransferableImage keeps unchanged.
    assertSame( view.bimage, Toolkit.getDefaultToolkit().getSystemClipboard().getData( DataFlavor.imageFlavor ) );
  }

  @Test
  public void aboutShowsFormatsAndBanner() throws Exception {
    String s = dialog( "About" );
    assertTrue( s.contains( "Supported File Formats" ) );
    assertTrue( s.contains( "[icon]" ) );
  }

  @Test
  public void linkWithoutBrowserPrintsTheError() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.err is swapped for a buffer only while the command runs, and the finally block puts
    // it back for later tests.
    System.setErr( new PrintStream( out ) );
    try {
      command( view.bar_button[3].getActionCommand() );
    } finally {
      System.setErr( err );
    }
    assertTrue( out.toString().contains( "Exception" ) );
  }

  @Test
  public void exitEndsTheProgramWhilePlaying() throws Exception {
    // Runs ViewTest.main in a new JVM on the same class path with 50 white frames at 2 fps, 25 s
    // of video; an end within 15 s with status 0 shows that Exit ended the process during
    // playback.
    Process p = new ProcessBuilder( System.getProperty( "java.home" ) +"/bin/java", "-cp",
      System.getProperty( "java.class.path" ), "ViewTest", cvc( 2, new int[50] ) ).inheritIO().start();
    assertTrue( p.waitFor( 15, TimeUnit.SECONDS ) );
    assertEquals( 0, p.exitValue() );
  }

  public static void main( String[] args ) throws Exception {
    start();
    // Opens the one file given as the argument, lets it play for 500 ms, then sends Exit.
    open( args[0] );
    Thread.sleep( 500 );
    command( "Exit" );
  }

  @Test
  public void qoiWrapsAcrossZero() throws Exception {
    // DIFF -1 from black gives white, +1 from white gives black, and so does LUMA +1
    open( file( "qoi", "qoif", be( 2, 4 ), be( 2, 4 ), 3, 0, 0x55, 0x7F, 0x55, 0xA1, 0x88, new byte[7], 1 ) );
    // By the QOI standard, 0x55 is DIFF with every field 1 (bias 2, so -1), 0x7F is +1, and 0xA1
    // 0x88 is LUMA with green +1 and red and blue following green; the pixels run white, black,
    // white, black over two rows.
    row( view.bimage, 0, 0xFFFFFF, 0 );
    row( view.bimage, 1, 0xFFFFFF, 0 );
    assertEquals( "2 2 Quite Okay Image (QOI)", view.info_w +" "+ view.info_h +" "+ view.info_type );

    BufferedImage before = view.bimage;
    // The same data under the magic qoix must be refused, leaving the earlier image object on
    // show.
    open( file( "qoi", "qoix", be( 2, 4 ), be( 2, 4 ), 3, 0, 0x55, 0x7F, 0x55, 0x7F, new byte[7], 1 ) );
    assertSame( before, view.bimage );
  }

  @Test
  public void picAndCviShowFourGreyLevels() throws Exception {
    // Type 2, one picture, then x 0, y 0, width 4 and height 1; the byte 0x1B holds the values 0,
    // 1, 2, 3, which run from white to black.
    open( file( "pic", 2, 1, 4, 1, 0, 0, 4, 1, 0x1B ) );
    row( view.bimage, 0, 0xFFFFFF, 0xAAAAAA, 0x555555, 0 );
    assertEquals( "4 1 2 Cybiko PIC Image", view.info_w +" "+ view.info_h +" "+ view.info_d +" "+ view.info_type );

    // Pairs (count, value) running across the rows
    open( file( "cvi", "CVD1", 5, 2, 1, 0x1B, 2, 0xE4, 1, 0xC0 ) );
    // 5 pixels need (5+3)/4 = 2 bytes a row; the pairs expand to 0x1B, 0xE4, 0xE4, 0xC0, so row 0
    // ends with the black top bits of 0xE4, and row 1 is 0xE4 then 0xC0.
    row( view.bimage, 0, 0xFFFFFF, 0xAAAAAA, 0x555555, 0, 0 );
    row( view.bimage, 1, 0, 0x555555, 0xAAAAAA, 0xFFFFFF, 0 );
    assertEquals( "5 2 2 Cybiko CVI Image", view.info_w +" "+ view.info_h +" "+ view.info_d +" "+ view.info_type );
  }

  @Test
  public void badPicturesAreRefused() throws Exception {
    BufferedImage before = view.bimage;
    // Each file fails its first check: type 3, magic CVD2, and a FORM of type PBM.
    open( file( "pic", 3, 1, 4, 1, 0, 0, 4, 1, 0x1B ) );
    open( file( "cvi", "CVD2", 4, 1, 1, 0x1B ) );
    open( file( "iff", "FORM", be( 4, 4 ), "PBM " ) );
    assertSame( before, view.bimage );
  }

  @Test
  public void iffByteRun1Palette() throws Exception {
    // Plane 0 a literal of 2 bytes, a no-op, plane 1 a run of 2 bytes
    byte[] cmap = bytes( 0, 0, 0, 255, 0, 0, 0, 255, 0, 0, 0, 255 );
    open( file( "iff", ilbm( 16, 1, 2, 1, 0, cmap, bytes( 1, 0xF0, 0, 0x80, 0xFF, 0xCC ) ) ) );
    // Plane 0 gives bit 0 and plane 1 gives bit 1: x 0 has both bits (3, blue), x 2 only plane 0
    // (1, red), x 4 only plane 1 (2, green), x 6 neither (black), and x 8 begins the second 0xCC.
    row( view.bimage, 0, 0x0000FF, 0x0000FF, 0xFF0000, 0xFF0000, 0x00FF00, 0x00FF00, 0, 0, 0x00FF00 );
    assertEquals( "ByteRun1", view.info_comp );
  }

  @Test
  public void iffEhbAndHam() throws Exception {
    byte[] cmap = bytes( 0, 0, 0, 0xFF, 0x80, 0x40 );
    // EHB: value 1 is palette 1, FF8040, and 33 is palette 33 - 32 with each component halved,
    // 7F4020.
    open( file( "iff", ilbm( 4, 1, 6, 0, 0x80, cmap, planar( 6, 1, 33 ) ) ) );
    row( view.bimage, 0, 0xFF8040, 0x7F4020 );

    // Palette colour, then set red, green and blue in turn
    cmap = bytes( 0, 0, 0, 0x10, 0x20, 0x30 );
    open( file( "iff", ilbm( 4, 1, 6, 0, 0x800, cmap, planar( 6, 1, 0x2F, 0x30, 0x15 ) ) ) );
    // HAM6 uses the top 2 of 6 bits: 1 loads palette 1, 0x2F sets red to 15 * 17 = 255, 0x30 sets
    // green to 0, and 0x15 sets blue to 5 * 17 = 0x55, each keeping the other components.
    row( view.bimage, 0, 0x102030, 0xFF2030, 0xFF0030, 0xFF0055 );
    assertEquals( "Amiga IFF ILBM HAM6", view.info_type );
  }

  @Test
  public void cvcPlaysPausesStopsAndReplays() throws Exception {
    // At 5 fps each frame lasts 200 ms; the bytes 0x00, 0x55 and 0xFF make the first pixel white,
    // light grey and black.
    String cvc = cvc( 5, 0x00, 0x55, 0xFF );
    List<BufferedImage> frames = play( cvc );
    assertEquals( 3, frames.size() );
    row( frames.get( 0 ), 0, 0xFFFFFF );
    row( frames.get( 1 ), 0, 0xAAAAAA );
    row( frames.get( 2 ), 0, 0 );
    view.current_file = cvc;
    assertTrue( dialog( "Information" ).contains( "3 frames @ 5 fps" ) );

    BufferedImage before = view.bimage;
    open( cvc );
    while ( view.bimage == before ) Thread.sleep( 2 );
    // While paused, show waits in 100 ms steps, so 700 ms pass with the same image, longer than
    // the frames still to come.
    command( "Pause" );
    BufferedImage held = view.bimage;
    Thread.sleep( 700 );
    assertSame( held, view.bimage );
    command( "Pause" );
    await();
    row( view.bimage, 0, 0 );

    // The toolbar's play while playing restarts it, and Replay stays disabled
    open( cvc );
    command( "play" );
    Thread.sleep( 100 );
    assertFalse( view.item[4].isEnabled() );
    command( "Stop" );
    await();

    open( cvc );
    command( "Stop" );
    await();
    // show draws its frame before it looks at stop_playback, so a video stopped at once leaves its
    // white first frame.
    row( view.bimage, 0, 0xFFFFFF );

    command( "Replay" );
    assertFalse( view.item[4].isEnabled() );
    await();
    row( view.bimage, 0, 0 );
  }

  @Test
  public void informationBeforeAFile() throws Exception {
    view.current_file = null;
    assertTrue( dialog( "Information" ).contains( "No file loaded!" ) );
  }

  @Test
  public void badVideosEndAtOnce() throws Exception {
    for ( String ext : new String[]{ "cvc", "fli", "avi", "anim" } ) {
      // The same CVC0 bytes fail the magic check of each of the four players, so no frame is shown
      // and Replay is still enabled again.
      assertEquals( 0, play( file( ext, "CVC0", new byte[200] ) ).size() );
    }
  }

  // FLI/FLC header, then frames of chunks
  static String flick( String ext, int magic, byte[] speed, byte[]... frames ) throws Exception {
    // The 128-byte header holds magic at 4, frame count at 6, width 4, height 2 and depth 8, then
    // speed at 16 and zeros, so le32 at 80 is 0 and the frames start at 128.
    return file( ext, le( 0, 4 ), le( magic, 2 ), le( frames.length, 2 ), le( 4, 2 ), le( 2, 2 ), le( 8, 2 ), le( 0, 2 ),
      speed, new byte[ 128 - 16 - speed.length ], bytes( (Object[])frames ) );
  }

  static byte[] frame( byte[]... chunks ) {
    byte[] c = bytes( (Object[])chunks );
    // A 16-byte frame header: size including itself, type 0xF1FA, chunk count and 8 zero bytes.
    return bytes( le( 16 + c.length, 4 ), le( 0xF1FA, 2 ), le( chunks.length, 2 ), new byte[8], c );
  }

  static byte[] fchunk( int type, Object... data ) {
    byte[] d = bytes( data );
    return bytes( le( 6 + d.length, 4 ), le( type, 2 ), d );
  }

  @Test
  public void flcByteRunThenDelta() throws Exception {
    List<BufferedImage> frames = play( flick( "flc", 0xAF12, le( 100, 4 ),
      frame( fchunk( 4, le( 1, 2 ), 0, 3, 255, 0, 0, 0, 255, 0, 0, 0, 255 ),
        fchunk( 15, 0, 2, 1, -2 & 255, 2, 0, 0, -4 & 255, 0, 1, 2, 0 ) ),
      // Skip a line, then one packet: column 1, the pair 2, 2 once
      frame( fchunk( 7, le( 1, 2 ), le( -1, 2 ), le( 1, 2 ), 1, 0xFF, 2, 2 ) ) ) );
    assertEquals( 2, frames.size() );
    // Palette 0 red, 1 green, 2 blue; in BYTE_RUN row 0 the count 2 repeats 1 twice and -2 copies
    // 2, 0, and row 1's -4 copies 0, 1, 2, 0.
    row( frames.get( 0 ), 0, 0x00FF00, 0x00FF00, 0x0000FF, 0xFF0000 );
    row( frames.get( 0 ), 1, 0xFF0000, 0x00FF00, 0x0000FF, 0xFF0000 );
    row( frames.get( 1 ), 1, 0xFF0000, 0x0000FF, 0x0000FF, 0xFF0000 );
    // A speed of 100 ms gives 1000 / 100 = 10 fps.
    assertEquals( "FLC 2 frames 10 fps", view.info_type +" "+ view.info_frames +" frames "+ view.info_fps +" fps" );
  }

  @Test
  public void fliColor64ThenDelta() throws Exception {
    List<BufferedImage> frames = play( flick( "fli", 0xAF11, le( 7, 2 ),
      frame( fchunk( 11, le( 1, 2 ), 1, 2, 63, 0, 0, 0, 0, 32 ), fchunk( 16, 2, 2, 1, 1, 0, 0, 0, 0 ) ),
      // Line 1: column 1, copy 2 bytes; then repeat 1 once
      frame( fchunk( 12, le( 1, 2 ), le( 1, 2 ), 2, 1, 2, 1, 2, 0, 0xFF, 1 ) ) ) );
    // COLOR_64 writes from index 1: 63 becomes 63 << 2 | 63 >> 4 = 255 (red) and 32 becomes 128 |
    // 2 = 0x82 (blue at 2); FLI_COPY then sets the 8 pixels.
    row( frames.get( 0 ), 0, 0x000082, 0x000082, 0xFF0000, 0xFF0000 );
    // Column 0 keeps 0 from FLI_COPY and shows palette 0, which is black.
    row( frames.get( 1 ), 1, 0, 0xFF0000, 0x000082, 0xFF0000 );
  }

  // RIFF AVI with one video stream at 5 fps
  static String avi( int w, int h, int bits, Object comp, byte[] palette, Object... movi ) throws Exception {
    // avih gives 200000 microseconds a frame, so 200 ms and 5 fps; strf is a 40-byte header whose
    // palette starts at 40, with palette.length / 4 colours; the 1-byte JUNK is padded and
    // skipped.
    return file( "avi", chunk( "RIFF", false, "AVI ",
      chunk( "LIST", false, "hdrl", chunk( "avih", false, le( 200000, 4 ), new byte[12], le( movi.length, 4 ), new byte[36] ),
        chunk( "LIST", false, "strl", chunk( "strh", false, "vids", new byte[52] ),
          chunk( "strf", false, le( 40, 4 ), le( w, 4 ), le( h, 4 ), le( 1, 2 ), le( bits, 2 ), comp, new byte[12],
            le( palette.length / 4, 4 ), new byte[4], palette ) ) ),
      chunk( "JUNK", false, 0 ), chunk( "LIST", false, "movi", movi ) ) );
  }

  @Test
  public void aviDib24BottomUp() throws Exception {
    List<BufferedImage> frames = play( avi( 2, 2, 24, new byte[4], new byte[0],
      chunk( "00db", false, 0, 0, 255, 0, 255, 0, 0, 0, 255, 0, 0, 255, 255, 255, 0, 0 ) ) );
    // The stride is (2*24 + 31) / 32 * 4 = 8 bytes, the first stored row is the bottom one, and
    // pixels are B, G, R, so 0, 0, 255 is red.
    row( frames.get( 0 ), 0, 0x0000FF, 0xFFFFFF );
    row( frames.get( 0 ), 1, 0xFF0000, 0x00FF00 );
    assertEquals( "DIB", view.info_comp );
  }

  @Test
  public void aviMsVideo1Blocks() throws Exception {
    // Entries are B, G, R, 0: index 0 black, 1 red, 2 green, 3 blue, 4 white; in frame 1 each 4,
    // 0x80 fills a block with 4, white.
    byte[] palette = bytes( 0, 0, 0, 0, 0, 0, 255, 0, 0, 255, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0 );
    List<BufferedImage> frames = play( avi( 16, 4, 8, "CRAM", palette,
      chunk( "00dc", false, 4, 0x80, 4, 0x80, 4, 0x80, 4, 0x80, 0, 0 ),
      // Two colours, eight colours, a fill, a skip; the frame inside LIST rec, audio skipped
      chunk( "LIST", false, "rec ", chunk( "01wb", false, 9 ), chunk( "00dc", false, 1, 0, 1, 2,
        1, 0x90, 1, 2, 3, 0, 2, 1, 0, 3, 3, 0x80, 1, 0x84, 0, 0 ) ) ) );
    BufferedImage f = frames.get( 1 );
    // Block 1, flags 0x9001, has the quarter pairs (1,2), (3,0), (2,1) and (0,3); a set bit picks
    // the first colour, so its bottom row is red, green, black, black and bits 12 to 15 give
    // green, red, blue, black.
    row( f, 3, 0xFF0000, 0x00FF00, 0x00FF00, 0x00FF00, 0xFF0000, 0x00FF00, 0, 0, 0x0000FF, 0x0000FF, 0x0000FF, 0x0000FF, 0xFFFFFF );
    row( f, 0, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0xFF0000, 0x0000FF, 0 );

    // 16 bit: two colours (red for bit 0), then a fill of blue
    frames = play( avi( 8, 4, 16, "MSVC", new byte[0], chunk( "00dc", false, 1, 0, le( 0x7C00, 2 ), le( 0x03E0, 2 ), 0x1F, 0x80, 0, 0 ) ) );
    // 0x7C00 has bit 15 clear, so block 0 has two colours, red and green; block 1's word 0x801F is
    // a fill in its own RGB555 value, blue 31.
    row( frames.get( 0 ), 3, 0xFF0000, 0x00FF00, 0x00FF00, 0x00FF00, 0x0000FF );
    row( frames.get( 0 ), 0, 0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00, 0x0000FF );
  }

  // A delta frame: ANHD of operation 5, interleave 2, reltime 6, and a DLTA for plane 0
  static byte[] delta( Object... plane0 ) {
    // The ANHD has reltime 6 at 14, which is 6 * 1000 / 60 = 100 ms; the zero interleave byte at
    // 18 acts as 2, and zero bits at 20 store values instead of XORing; the DLTA has 64 bytes of
    // offsets, and plane 0 points just past them.
    return chunk( "FORM", true, "ILBM", chunk( "ANHD", true, 5, 0, new byte[12], be( 6, 4 ), new byte[22] ),
      chunk( "DLTA", true, be( 64, 4 ), new byte[60], plane0 ) );
  }

  @Test
  public void animDeltasWithInterleave2() throws Exception {
    List<BufferedImage> frames = play( file( "anim", chunk( "FORM", true, "ANIM",
      ilbm( 16, 2, 1, 0, 0, bytes( 0, 0, 0, 255, 255, 255 ), new byte[4] ),
      // Column 0: copy 0x80 into row 0
      delta( 1, 0x81, 0x80, 0 ),
      // Column 1: skip a row, then 0xFF for one row; on the first frame's picture
      delta( 0, 2, 1, 0, 1, 0xFF ) ) ) );
    assertEquals( 3, frames.size() );
    row( frames.get( 1 ), 0, 0xFFFFFF, 0 );
    // Frame 2 changes the first picture, which frame 1 never touched: row 0 stays black, and row 1
    // gets 0xFF in byte 1, so pixels 8 to 15 are white.
    row( frames.get( 2 ), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 );
    row( frames.get( 2 ), 1, 0, 0, 0, 0, 0, 0, 0, 0, 0xFFFFFF );
  }
}
