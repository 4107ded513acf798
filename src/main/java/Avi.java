import java.util.Set;

/**
 * Plays an AVI file: RIFF AVI with the avih and strf headers, then the video frames of LIST movi,
 * uncompressed DIB (8, 16 or 24 bit) or Microsoft Video 1 (8 or 16 bit).
 */
public class Avi extends Player {

  int ms, frames, bits, fps;
  boolean video, bottom_up, msvc;
  int pal[] = new int[256];
  // The frame on show; blocks that Microsoft Video 1 skips keep it
  int rgb[];

  void play( byte[] a ) throws Exception {

    if ( !new String( a, 0, 4 ).equals("RIFF") || !new String( a, 8, 4 ).equals("AVI ") ) {
      System.out.println("This does not look like a valid AVI file...");
      return;
    }
    walk( a, 12, Math.min( a.length, 8 + le32( a, 4 ) ) );
  }

  /**
   * Reads the chunks from a[i] to end, stepping into each LIST. False once playback ends.
   */
  boolean walk( byte[] a, int i, int end ) throws Exception {

    for ( ; i + 8 <= end; i += 8 + (le32( a, i+4 ) + 1 & ~1) ) {

      int p = i + 8, len = le32( a, i+4 );
      switch ( new String( a, i, 4 ) ) {

        case "LIST":
          if ( !walk( a, p+4, Math.min( end, p+len ) ) ) return false;
        break;

        case "avih":
          ms = le32( a, p ) / 1000;
          fps = 1000000 / Math.max( 1, le32( a, p ) );
          frames = le32( a, p+16 );
        break;

        case "strh":video = new String( a, p, 4 ).equals("vids");break;

        case "strf":
          if ( !video ) break;
          // BITMAPINFOHEADER; a negative height stores the rows top to bottom
          int height = le32( a, p+8 ), colours = le32( a, p+32 );
          String fourcc = new String( a, p+16, 4 );
          bits = le16( a, p+14 );
          bottom_up = height > 0;
          msvc = Set.of( "CRAM", "MSVC", "msvc", "WHAM" ).contains( fourcc );
          if ( le32( a, p+16 ) != 0 && !msvc ) {
            System.out.println("AVI compression "+ fourcc +" is not supported");
            return false;
          }
          if ( colours == 0 && bits <= 8 ) colours = 1 << bits;
          for ( int c=0; c<colours && c<256; c++ ) pal[c] = 0xFF000000 | le32( a, p + le32( a, p ) + 4*c );
          info( le32( a, p+4 ), Math.abs( height ), bits, "AVI", msvc ? "Microsoft Video 1" : "DIB", frames, fps );
          rgb = new int[ w * h ];
        break;

        case "00dc":
        case "00db":
          // An empty frame repeats the previous one
          if ( len > 0 && msvc ) msvc( a, p );
          else if ( len > 0 ) dib( a, p );
          if ( !show( rgb, ms ) ) return false;
        break;
      }
    }
    return true;
  }

  /**
   * Colour of the pixel at a[q]: a palette index, or an RGB555 word (a 5-bit v gives v<<3 | v>>2).
   */
  int colour( byte[] a, int q ) {

    if ( bits == 8 ) return pal[ a[q] & 255 ];
    int v = le16( a, q ), r = v >> 10 & 31, g = v >> 5 & 31, b = v & 31;
    return 0xFF000000 | (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (b << 3 | b >> 2);
  }

  void dib( byte[] a, int p ) {

    int stride = (w * bits + 31) / 32 * 4;
    for ( int y=0; y<h; y++ ) {
      int row = p + (bottom_up ? h-1-y : y) * stride;
      for ( int x=0; x<w; x++ ) {
        int q = row + x * bits / 8;
        rgb[ y*w + x ] = bits == 24 ? 0xFF000000 | le16( a, q ) | (a[q+2] & 255) << 16 : colour( a, q );
      }
    }
  }

  /**
   * Microsoft Video 1: 4x4 blocks from the bottom left, rows of blocks going up; pixel i of a block
   * is counted from its bottom row up, and flag bit i picks its colour.
   */
  void msvc( byte[] a, int p ) {

    int size = bits / 8, across = w / 4, c[] = new int[8];

    for ( int block=0, skip=0; block < across * (h/4); block++ ) {

      if ( skip > 0 ) {
        skip--;
        continue;
      }
      int lo = a[p] & 255, hi = a[p+1] & 255, flags = hi << 8 | lo;
      p += 2;
      if ( (hi & 0xFC) == 0x84 ) {
        skip = ((hi - 0x84) << 8 | lo) - 1;
        continue;
      }

      // Colours: 2 for the whole block, or a pair for each quarter (bottom left, bottom right, top
      // left, top right); none for a block of one colour, given by the flags
      int n = hi < 0x80 ? ( size == 2 && (le16( a, p ) & 0x8000) != 0 ? 8 : 2 ) : size == 1 && hi >= 0x90 ? 8 : 0;
      for ( int k=0; k<8; k++ ) c[k] = colour( a, n == 0 ? p-2 : p + size * (n == 8 ? k : k%2) );
      p += size * n;

      int x0 = block % across * 4, y0 = h - 1 - block / across * 4;
      for ( int i=0; i<16; i++ ) {
        int quarter = i / 8 * 2 + i % 4 / 2;
        rgb[ (y0 - i/4) * w + x0 + i%4 ] = c[ quarter*2 + ((flags >> i & 1) == 1 ? 0 : 1) ];
      }
    }
  }

} // end class Avi
