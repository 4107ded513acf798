import java.util.ArrayList;

/**
 * Plays an Amiga IFF ANIM: FORM ANIM holding a FORM ILBM a frame, the first a whole picture read
 * through Iff, the others an ANHD and a DLTA of operation 5 (byte vertical delta) or 0 (a BODY).
 */
public class Anim extends Player {

  void play( byte[] a ) throws Exception {

    if ( !new String( a, 0, 4 ).equals("FORM") || !new String( a, 8, 4 ).equals("ANIM") ) {
      System.out.println("This does not look like a valid IFF ANIM file...");
      return;
    }

    ArrayList<Integer> forms = new ArrayList<>();
    int end = Math.min( a.length, 8 + Iff.be32( a, 4 ) );
    for ( int i=12; i + 8 <= end; i += 8 + (Iff.be32( a, i+4 ) + 1 & ~1) ) {
      if ( new String( a, i, 4 ).equals("FORM") ) forms.add( i );
    }

    Iff iff = new Iff();
    // Interleave 2 applies each delta to the picture of two frames before
    byte[][][] buffer = new byte[2][][];
    int rgb[] = null;

    for ( int f=0; f<forms.size(); f++ ) {

      int i = forms.get( f ), ms = 0, k = 0;
      iff.chunks( a, i+12, Math.min( end, i + 8 + Iff.be32( a, i+4 ) ) );

      if ( f == 0 ) {
        buffer[0] = iff.bp;
        buffer[1] = new byte[ iff.bmhd_d ][];
        for ( int pl=0; pl<iff.bmhd_d; pl++ ) buffer[1][pl] = iff.bp[pl].clone();
        info( iff.bmhd_w, iff.bmhd_h, iff.bmhd_d, "Amiga IFF ANIM", "Delta (operation 5)", forms.size(), 0 );
      }
      else {
        int hd = iff.anhd, op = a[hd] & 255, reltime = Iff.be32( a, hd+14 ), interleave = a[hd+18] & 255;
        ms = reltime * 1000 / 60;
        if ( f == 1 ) view.info_fps = 60 / Math.max( 1, reltime );
        k = interleave == 1 ? 0 : f % 2;

        if ( op == 0 ) buffer[k] = iff.bp;
        else if ( op == 5 ) delta( a, iff.dlta, buffer[k], iff.row_bytes, (Iff.be32( a, hd+20 ) & 2) != 0 );
        else {
          System.out.println("ANIM operation "+ op +" is not supported");
          return;
        }
      }

      // The delay before a frame is its own reltime
      if ( rgb != null && !show( rgb, ms ) ) return;
      rgb = iff.render( buffer[k] );
    }
    show( rgb, 0 );
  }

  /**
   * Applies a byte vertical delta at a[d] to the planes: for each plane its offset, for each byte
   * column its ops walking down the rows.
   */
  void delta( byte[] a, int d, byte[][] planes, int row_bytes, boolean xor ) {

    for ( int pl=0; pl<planes.length && pl<8; pl++ ) {

      int p = Iff.be32( a, d + 4*pl );
      if ( p == 0 ) continue;
      p += d;

      for ( int col=0; col<row_bytes; col++ ) {
        for ( int ops = a[p++] & 255, y = 0; ops > 0; ops-- ) {

          int op = a[p++] & 255;
          if ( op == 0 ) {
            // Same: a count, then one value for that many rows
            for ( int n = a[p++] & 255; n > 0; n-- ) put( planes[pl], y++ * row_bytes + col, a[p], xor );
            p++;
          }
          else if ( op < 128 ) y += op;
          else for ( op &= 127; op > 0; op-- ) put( planes[pl], y++ * row_bytes + col, a[p++], xor );
        }
      }
    }
  }

  static void put( byte[] plane, int at, byte v, boolean xor ) {
    plane[at] = (byte)( xor ? plane[at] ^ v : v );
  }

} // end class Anim
