import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Loads a CVI picture, the project's own format: "CVD1", width and height (a byte each), then one
 * frame of (count, value) byte pairs, value being a byte of packed 2-bit grey pixels written count
 * times. Cvc decodes its frames with decode.
 */
public class Cvd1 {

  public int bmhd_w, bmhd_h, bmhd_d = 2;
  public final String bmhd_type = "Cybiko CVI Image";
  public final String bmhd_comp = "CVD1 run-length";

  public int rgb[];

  /**
   * Expands the pairs from a[pos] until the (w+3)/4 * h bytes of the frame are filled, and gives
   * their colours.
   */
  static int[] decode( byte[] a, int pos, int w, int h ) {

    byte[] packed = new byte[ (w+3)/4 * h ];
    for ( int n=0; n<packed.length; pos += 2 ) {
      for ( int count = a[pos] & 255; count > 0 && n < packed.length; count-- ) packed[n++] = a[pos+1];
    }
    return Cypic.unpack( packed, 0, w, h );
  }

  public boolean load( String filename ) {

    try {
      byte[] a = Files.readAllBytes( Paths.get( filename ) );

      if ( !new String( a, 0, 4 ).equals("CVD1") ) {
        System.out.println("This does not look like a valid CVI file...");
        return false;
      }

      bmhd_w = a[4] & 255;
      bmhd_h = a[5] & 255;
      rgb = decode( a, 6, bmhd_w, bmhd_h );
      return true;

    } catch ( Exception e ) {
      System.out.println("Exception "+ e );
    }
    return false;
  }

} // end class Cvd1
