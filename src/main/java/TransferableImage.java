/*
 * Wraps one BufferedImage as a clipboard Transferable that offers only DataFlavor.imageFlavor and
 * gives back the stored image object itself, unconverted.
 */
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;

/**
 * Hands a picture to the clipboard as DataFlavor.imageFlavor, for Edit > Copy.
 */
public class TransferableImage implements Transferable {

  BufferedImage image;

  public TransferableImage( BufferedImage image ) {
    this.image = image;
  }

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[]{ DataFlavor.imageFlavor };
  }

  public boolean isDataFlavorSupported( DataFlavor flavor ) {
    return DataFlavor.imageFlavor.equals( flavor );
  }

  /**
   * Any other flavour throws UnsupportedFlavorException instead of returning something.
   */
  public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException {
    if ( !isDataFlavorSupported( flavor ) ) throw new UnsupportedFlavorException( flavor );
    return image;
  }
}
