import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Loads the first picture of a Cybiko PIC file: type byte 2, picture count, width and height, then
 * for each picture x, y, width, height (a byte each) and its 2-bit grey pixels.
 */
public class Cypic {

  public int bmhd_w, bmhd_h, bmhd_d = 2;
  public final String bmhd_type = "Cybiko PIC Image";
  public final String bmhd_comp = "Uncompressed";

  public int rgb[];

  // Colours of the 2-bit values: white, light grey, dark grey, black
  static final int grey[] = { 0xFFFFFFFF, 0xFFAAAAAA, 0xFF555555, 0xFF000000 };

  /**
   * Colours of w x h pixels packed four a byte from a[pos], leftmost pixel in the top bits, each
   * row starting on a new byte.
   */
  static int[] unpack( byte[] a, int pos, int w, int h ) {

    int rgb[] = new int[ w * h ];
    for ( int y=0; y<h; y++ ) {
      for ( int x=0; x<w; x++ ) {
        rgb[ y*w + x ] = grey[ ( a[ pos + y*((w+3)/4) + x/4 ] >> ( 6 - 2*(x%4) ) ) & 3 ];
      }
    }
    return rgb;
  }

  public boolean load( String filename ) {

    try {
      byte[] a = Files.readAllBytes( Paths.get( filename ) );

      if ( a[0] != 2 ) {
        System.out.println("This does not look like a valid PIC file...");
        return false;
      }

      // The first picture's header is x, y, width, height at 4 to 7
      bmhd_w = a[6] & 255;
      bmhd_h = a[7] & 255;
      rgb = unpack( a, 8, bmhd_w, bmhd_h );
      return true;

    } catch ( Exception e ) {
      System.out.println("Exception "+ e );
    }
    return false;
  }

} // end class Cypic
