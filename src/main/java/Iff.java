import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Loads an Amiga IFF ILBM picture: FORM ILBM with BMHD, CMAP, CAMG and BODY chunks, an uncompressed
 * or ByteRun1 body of 1 to 8 bitplanes, shown through the palette, as EHB or as HAM6/HAM8. Anim
 * reads its frames through chunks, body and render.
 */
public class Iff {

  public int bmhd_w, bmhd_h, bmhd_d, bmhd_mask, bmhd_comp, camg;
  public String bmhd_type = "Amiga IFF ILBM";
  public String bmhd_comp_txt = "Uncompressed";

  public int pal[] = new int[256];
  public int rgb[];

  // Bitplanes of bmhd_h rows of row_bytes bytes
  byte bp[][];
  int row_bytes;

  // Where the data of the last ANHD and DLTA chunks start, for Anim
  int anhd, dlta;

  static int be16( byte[] a, int i ) {
    return (a[i] & 255) << 8 | (a[i+1] & 255);
  }

  static int be32( byte[] a, int i ) {
    return be16( a, i ) << 16 | be16( a, i+2 );
  }

  /**
   * Reads the chunks from a[i] to end; an odd length is followed by a pad byte.
   */
  void chunks( byte[] a, int i, int end ) {

    while ( i + 8 <= end ) {

      int len = be32( a, i+4 ), p = i + 8;
      switch ( new String( a, i, 4 ) ) {

        case "BMHD":
          bmhd_w = be16( a, p );
          bmhd_h = be16( a, p+2 );
          bmhd_d = a[p+8] & 255;
          bmhd_mask = a[p+9];
          bmhd_comp = a[p+10];
          row_bytes = (bmhd_w + 15) / 16 * 2;
        break;

        case "CMAP":
          for ( int c=0; c<len/3 && c<256; c++ ) {
            pal[c] = 0xFF000000 | (a[p+3*c] & 255) << 16 | (a[p+3*c+1] & 255) << 8 | (a[p+3*c+2] & 255);
          }
        break;

        case "CAMG":camg = be32( a, p );break;
        case "BODY":bp = body( a, p );break;
        case "ANHD":anhd = p;break;
        case "DLTA":dlta = p;break;
      }
      i = p + len + (len & 1);
    }
  }

  /**
   * Splits a BODY at a[p] into bitplanes; each row holds a row of every plane, then the mask row.
   */
  byte[][] body( byte[] a, int p ) {

    int planes = bmhd_d + (bmhd_mask == 1 ? 1 : 0), size = bmhd_h * planes * row_bytes;
    byte[] u = bmhd_comp == 1 ? new byte[ size ] : Arrays.copyOfRange( a, p, p + size );

    // ByteRun1: 0..127 copies the next n+1 bytes, -1..-127 repeats the next byte 1-n times
    for ( int n=0; bmhd_comp == 1 && n < u.length; ) {
      int c = a[p++];
      if ( c >= 0 ) {
        System.arraycopy( a, p, u, n, c+1 );
        p += c+1;
        n += c+1;
      }
      else if ( c != -128 ) {
        Arrays.fill( u, n, n+1-c, a[p++] );
        n += 1-c;
      }
    }

    byte[][] bp = new byte[ bmhd_d ][ bmhd_h * row_bytes ];
    for ( int y=0; y<bmhd_h; y++ ) {
      for ( int pl=0; pl<bmhd_d; pl++ ) {
        System.arraycopy( u, (y*planes + pl) * row_bytes, bp[pl], y * row_bytes, row_bytes );
      }
    }
    return bp;
  }

  /**
   * Colours of the bitplanes, row by row; bit 7 is the leftmost pixel and plane p gives bit p.
   */
  int[] render( byte[][] bp ) {

    int out[] = new int[ bmhd_w * bmhd_h ];
    boolean ham = (camg & 0x800) != 0, ehb = (camg & 0x80) != 0 && bmhd_d == 6;
    // HAM: the top 2 bits pick the palette or the component set from the other bits
    int bits = bmhd_d - 2;

    for ( int y=0; y<bmhd_h; y++ ) {
      int c = pal[0];
      for ( int x=0; x<bmhd_w; x++ ) {

        int v = 0;
        for ( int pl=0; pl<bmhd_d; pl++ ) v |= ( bp[pl][ y*row_bytes + x/8 ] >> (7 - x%8) & 1 ) << pl;

        if ( ham ) {
          int l = v & ((1 << bits) - 1);
          l = bits == 6 ? l << 2 | l >> 4 : l * 17;
          switch ( v >> bits ) {
            case 0:c = pal[v];break;
            case 1:c = c & 0xFFFFFF00 | l;break;
            case 2:c = c & 0xFF00FFFF | l << 16;break;
            case 3:c = c & 0xFFFF00FF | l << 8;break;
          }
        }
        else c = ehb && v >= 32 ? 0xFF000000 | (pal[v-32] >> 1 & 0x7F7F7F) : pal[v];

        out[ y*bmhd_w + x ] = c;
      }
    }
    return out;
  }

  public boolean load( String filename ) {

    try {
      byte[] a = Files.readAllBytes( Paths.get( filename ) );

      if ( !new String( a, 0, 4 ).equals("FORM") || !new String( a, 8, 4 ).equals("ILBM") ) {
        System.out.println("This does not look like a valid IFF ILBM file...");
        return false;
      }

      chunks( a, 12, Math.min( a.length, 8 + be32( a, 4 ) ) );
      rgb = render( bp );

      if ( (camg & 0x800) != 0 ) bmhd_type += " HAM"+ bmhd_d;
      else if ( (camg & 0x80) != 0 && bmhd_d == 6 ) bmhd_type += " EHB";
      if ( bmhd_comp == 1 ) bmhd_comp_txt = "ByteRun1";
      return true;

    } catch ( Exception e ) {
      System.out.println("Exception "+ e );
    }
    return false;
  }

} // end class Iff
