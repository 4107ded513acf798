/**
 * Plays a CVC video, the project's own format: "CVC1", width, height and frames per second (a byte
 * each), the number of frames (2 bytes BE), then each frame's length (2 bytes BE) and the frame,
 * compressed as in a CVI picture.
 */
public class Cvc extends Player {

  void play( byte[] a ) throws Exception {

    if ( !new String( a, 0, 4 ).equals("CVC1") ) {
      System.out.println("This does not look like a valid CVC file...");
      return;
    }

    int fps = a[6] & 255, frames = Iff.be16( a, 7 );
    info( a[4] & 255, a[5] & 255, 2, "Cybiko CVC Video", "CVD1 run-length", frames, fps );

    for ( int f=0, pos=9; f<frames; f++, pos += 2 + Iff.be16( a, pos ) ) {
      if ( !show( Cvd1.decode( a, pos+2, w, h ), 1000 / fps ) ) return;
    }
  }

} // end class Cvc
