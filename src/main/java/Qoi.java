/*
 * Decodes a QOI image file into a packed ARGB pixel array. load reads the whole file into memory,
 * checks the magic word and dimensions, then walks the byte stream from offset 14, decoding one op
 * per pass into four per-channel arrays while a 64-slot colour cache, filled by cache_add, serves
 * later index ops. The channels are finally packed into rgb with alpha forced opaque. Callers read
 * bmhd_w, bmhd_h, bmhd_d and rgb only after load returns true; on a rejected header bmhd_comp_txt
 * holds an error text instead.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class Qoi {

  // Image details, named like the other loaders' fields
  public int bmhd_w, bmhd_h, bmhd_d;
  public final String bmhd_type = "Quite Okay Image (QOI)";
  public String bmhd_comp_txt = "Compressed";

  public int rgb[];

  /**
   * Puts b1 in the lowest byte, so passing header bytes in reverse order reads a big-endian value:
   * bytes 00 00 01 40 at offsets 4..7 become 0x140 = 320.
   */
  private int swp( byte b1, byte b2, byte b3, byte b4 ) {
    int i;
    i = Byte.toUnsignedInt(b1)
    + (Byte.toUnsignedInt(b2) << 8)
    + (Byte.toUnsignedInt(b3) << 16)
    + (Byte.toUnsignedInt(b4) << 24);
    return i;    
  }

  /**
   * Color cache for R,G,B,A values, indexed by a hash of the color
   */
  private int cache_r[] = new int[64];
  private int cache_g[] = new int[64];
  private int cache_b[] = new int[64];
  private int cache_a[] = new int[64];

  /**
   * The hash stays in 0..63 because every channel is non-negative; for r=255, g=0, b=0, a=255 it
   * is (765 + 2805) % 64 = 50. A later colour with the same hash overwrites the slot.
   */
  private void cache_add( int r, int g, int b, int a ) {
    int hash = ((r*3) + (g*5) + (b*7) + (a*11)) % 64;
    cache_r[ hash ] = r;
    cache_g[ hash ] = g;
    cache_b[ hash ] = b;
    cache_a[ hash ] = a;    
  }

  
  public boolean load( String filename ) {

    int i, x, y, z;
    boolean loaded = false;
    
    try {
      
      File file = new File(filename);
      // A missing file returns false without touching any field.
      if ( !file.exists() ) return loaded;

      InputStream is = new FileInputStream( filename );
      byte[] a = is.readAllBytes();
      is.close();

      // Read the header 
      int image_w = swp( a[7], a[6], a[5], a[4] );
      int image_h = swp( a[11], a[10], a[9], a[8] );
      byte channels = a[12];

      System.out.println("--> File Size "+ a.length );
      System.out.println("--> Dimensions  : "+ image_w + " x "+ image_h );
      System.out.println("--> Depth : "+ channels * 8 );

      // Check magic word
      String magic = ""+ (char)a[0] + (char)a[1] + (char)a[2] + (char)a[3];
      if ( !magic.equals("qoif") ) {

        System.out.println("This does not look like a valid QOI file...");
        System.out.println("Magic: ["+ magic +"]");
        bmhd_comp_txt = "Invalid QOI header";

        return false;
      }

      // Check dimensions
      if ( image_w <= 0 || image_h <= 0 ) {

        System.out.println("These dimensions do not seem right...");
        bmhd_comp_txt = "Invalid QOI dimensions";
        return false;
      }

      // Each encoded byte yields at most 64 pixels (longest run)
      long pixels = (long)image_w * image_h;
      // Rejects a pixel count that would overflow an int index and sizes the data after the
      // 14-byte header could not encode, before the large arrays are allocated; a 100-byte file
      // allows at most 86 * 64 = 5504 pixels.
      if ( pixels > Integer.MAX_VALUE || pixels > (long)( a.length - 14 ) * 64 ) {

        System.out.println("These dimensions do not match the data...");
        bmhd_comp_txt = "Invalid QOI dimensions";
        return false;
      }

      // Copy details
      bmhd_w = image_w;
      bmhd_h = image_h;
      bmhd_d = channels * 8;

      rgb = new int[ bmhd_w * bmhd_h ];
      int r,g,b,a_,red[],grn[],blu[],alf[];

      red = new int[ image_w * image_h ];
      grn = new int[ image_w * image_h ];
      blu = new int[ image_w * image_h ];
      alf = new int[ image_w * image_h ];

      // Decoding starts from opaque black, which is the previous pixel the first DIFF or LUMA op
      // is relative to.
      r = 0;
      g = 0;
      b = 0;
      a_ = 255;

      x = 0;
      i = 14;
      // x counts output pixels and i is the read position; each pass consumes one op byte plus its
      // operands.
      do{

        int run = 0, op, op2;
        boolean rawdata = false;

        op = Byte.toUnsignedInt( a[ i++ ] );

        // The two 8-bit tags are tested first because their top bits, 11, would otherwise be taken
        // as a run.
        switch( op ) {

          case 0b11111110: // QOI_OP_RGB

            r = Byte.toUnsignedInt( a[ i++ ] );
            g = Byte.toUnsignedInt( a[ i++ ] );
            b = Byte.toUnsignedInt( a[ i++ ] );
            rawdata = true;
          break;

          case 0b11111111: // QOI_OP_RGBA

            r = Byte.toUnsignedInt( a[ i++ ] );
            g = Byte.toUnsignedInt( a[ i++ ] );
            b = Byte.toUnsignedInt( a[ i++ ] );
            a_ = Byte.toUnsignedInt( a[ i++ ] );
            rawdata = true;
          break;
        }

        // Raw values are already read, otherwise decode the tagged op
        if ( true == rawdata ) {
        }
        else {

          // Use tag to determine if Run, Index, Rgb_Delta
          op2 = op;
          // For every other op the top two bits pick the kind and the low six bits carry its data.
          op = (op & 0b11000000) >> 6; // The tag
          
          switch( op ) {

            case 0: // QOI_OP_INDEX

              // Six bits select one of the 64 cache slots filled by cache_add.
              int src_index = (op2 & 0b0111111);

              if ( src_index < 0 || src_index > 63 ) {
              }
              else {
                r = cache_r[ src_index ];
                g = cache_g[ src_index ];
                b = cache_b[ src_index ];
                a_ = cache_a[ src_index ];
              }
            break;

            case 1: // QOI_OP_DIFF

              // Add the deltas to r,g,b, which wrap modulo 256 below
              int dr2 = (op2 & 0b00110000) >> 4;
              int dg2 = (op2 & 0b00001100) >> 2;
              int db2 = (op2 & 0b00000011);

              // Each 2-bit field is biased by 2, giving -2..1: op 0b01111001 yields dr=1, dg=0,
              // db=-1, so a blue of 0 becomes -1 and the mask below turns it into 255.
              dr2 -= 2;
              dg2 -= 2;
              db2 -= 2;

              r += dr2;
              g += dg2;
              b += db2;
            break;
          
            case 2: // QOI_OP_LUMA

              // LUMA reads one more byte: green's delta is the low six bits minus 32, and the red
              // and blue deltas, each a nibble minus 8, are relative to it. For 0xA1 then 0x97,
              // dg=1, dr=9+1-8=2 and db=7+1-8=0.
              op = Byte.toUnsignedInt( a[ i++ ] );

              int dg = (op2 & 0b00111111) - 32;

              dr2 = ((op & 0b11110000) >> 4) + dg - 8;
              db2 = (op & 0b00001111) + dg - 8;

              r += dr2;
              g += dg;
              b += db2;
            break;
            
            case 3: // QOI_OP_RUN

              // The six bits store the run length minus one, so 3 writes four pixels; a stored 0
              // leaves run at 0 and the single pixel takes the else branch below.
              run = op2 & 0b00111111;
              if ( run < 0 ) run += 256;
            break;

            default:System.out.println("Unknown tag! "+ op);
          }          
          // DIFF and LUMA work modulo 256: 0 - 1 gives 255
          r &= 255; g &= 255; b &= 255;
        }

        // Run pixels repeat the current colour and skip cache_add; every other op, INDEX included,
        // caches the colour it produces before writing it.
        if ( run > 0 ) {

          for( z=0; z<run + 1; z++ ) {

            red[x] = r;
            grn[x] = g;
            blu[x] = b;
            alf[x] = a_;
            x++;
          }
        }
        else {

          cache_add( r, g, b, a_ );

          red[x] = r;
          grn[x] = g;
          blu[x] = b;
          alf[x] = a_;
          x++;
        }

      } while ( x < image_w * image_h && i < a.length );

      // Assume 24 bit color?
      x = 0;
      // -16777216 is 0xFF000000, so alpha is always opaque and alf goes unused; r=0x12, g=0x34,
      // b=0x56 packs to 0xFF123456.
      for( y=0; y<bmhd_h; y++ ) {
        for( z=0; z<bmhd_w; z++ ) {

          // Force alpha to 255
          rgb[ x ] = -16777216 + (red[x] << 16) + (grn[x] << 8)+ blu[x];
          
          x++;
        }
      }

      loaded = true;

    } catch (Exception e) {

      // Any exception, including an index past the end of the data, is printed and leaves loaded
      // false.
      System.out.println("Exception "+ e );
    }

    return loaded;
  }

} // end class Qoi
