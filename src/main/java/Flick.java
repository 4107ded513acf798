import java.util.Arrays;

/**
 * Plays FLI and FLC animations: a 128-byte header, then frames of chunks that change the palette
 * and the 8-bit pixels, both kept from frame to frame. The ring frame after the last is not shown.
 */
public class Flick extends Player {

  void play( byte[] a ) throws Exception {

    int magic = le16( a, 4 ), frames = le16( a, 6 );
    if ( magic != 0xAF11 && magic != 0xAF12 ) {
      System.out.println("This does not look like a valid FLI/FLC file...");
      return;
    }

    // FLI speed is in 1/70 s, FLC in milliseconds
    boolean fli = magic == 0xAF11;
    int ms = fli ? le16( a, 16 ) * 1000 / 70 : le32( a, 16 );
    int pos = !fli && le32( a, 80 ) != 0 ? le32( a, 80 ) : 128;
    info( le16( a, 8 ), le16( a, 10 ), 8, fli ? "FLI" : "FLC", "Delta, run-length", frames, 1000 / Math.max( 1, ms ) );

    byte px[] = new byte[ w * h ];
    int pal[] = new int[256], rgb[] = new int[ w * h ];

    for ( int f=0; f<frames && pos + 16 <= a.length; pos += Math.max( 16, le32( a, pos ) ) ) {

      // Other frame types, such as a prefix, are skipped
      if ( le16( a, pos+4 ) != 0xF1FA ) continue;

      int p = pos + 16;
      for ( int c = le16( a, pos+6 ); c > 0; c--, p += le32( a, p ) ) {

        int type = le16( a, p+4 ), q = p + 6;
        switch ( type ) {

          case 4: // COLOR_256
          case 11: // COLOR_64
            q += 2;
            for ( int packets = le16( a, p+6 ), i = 0; packets > 0; packets-- ) {
              i += a[q] & 255;
              int n = a[q+1] & 255;
              q += 2;
              for ( n = n == 0 ? 256 : n; n > 0; n--, q += 3 ) {
                pal[i++] = 0xFF000000 | level( a[q], type ) << 16 | level( a[q+1], type ) << 8 | level( a[q+2], type );
              }
            }
          break;

          case 7: // DELTA_FLC: only lines with a packet count are counted
            q += 2;
            for ( int lines = le16( a, p+6 ), y = 0; lines > 0; ) {
              int word = (short)le16( a, q );
              q += 2;
              if ( (word & 0xC000) == 0xC000 ) y -= word;
              else if ( (word & 0xC000) == 0x8000 ) px[ y*w + w-1 ] = (byte)word;
              else {
                for ( int x=0; word > 0; word-- ) {
                  x += a[q] & 255;
                  int n = a[q+1];
                  q += 2;
                  // A pixel pair n times, or n pairs
                  for ( int k=0; k < 2*Math.abs( n ); k++ ) px[ y*w + x++ ] = a[ n > 0 ? q++ : q + k%2 ];
                  if ( n < 0 ) q += 2;
                }
                y++;
                lines--;
              }
            }
          break;

          case 12: // DELTA_FLI
            q += 4;
            for ( int y = le16( a, p+6 ), lines = le16( a, p+8 ); lines > 0; lines--, y++ ) {
              for ( int packets = a[q++] & 255, x = 0; packets > 0; packets-- ) {
                x += a[q++] & 255;
                int n = a[q++];
                q = run( a, q, px, y*w + x, n );
                x += Math.abs( n );
              }
            }
          break;

          case 13:Arrays.fill( px, (byte)0 );break; // BLACK
          case 16:System.arraycopy( a, q, px, 0, w*h );break; // FLI_COPY

          case 15: // BYTE_RUN: a byte to ignore at each line's start
            for ( int y=0; y<h; y++ ) {
              q++;
              for ( int x=0; x<w; ) {
                int n = -a[q++];
                q = run( a, q, px, y*w + x, n );
                x += Math.abs( n );
              }
            }
          break;
        }
      }

      for ( int i=0; i<px.length; i++ ) rgb[i] = pal[ px[i] & 255 ];
      if ( !show( rgb, ms ) ) return;
      f++;
    }
  }

  /**
   * Copies n bytes from a[q] to px[i] when n > 0, else repeats a[q] -n times; gives the next q.
   */
  static int run( byte[] a, int q, byte[] px, int i, int n ) {

    if ( n > 0 ) {
      System.arraycopy( a, q, px, i, n );
      return q + n;
    }
    Arrays.fill( px, i, i-n, a[q] );
    return q + 1;
  }

  // COLOR_64 levels are 0-63
  static int level( byte v, int type ) {
    return type == 11 ? (v & 63) << 2 | (v & 63) >> 4 : v & 255;
  }

} // end class Flick
