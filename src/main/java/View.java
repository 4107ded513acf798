/*
 * Runs the viewer's main window: a menu bar and toolbar whose items send action commands to
 * actionPerformed, and a label showing the current image, which starts as random noise. Opening a
 * file goes through open_media, which picks a loader or player by extension. Still images are
 * decoded on the calling thread into bimage, while video players are handed this window and
 * started through their start method, coordinated by the three volatile playback flags.
 * graceful_stop sets stop_playback and polls until playing_playback is false before a new video or
 * exit proceeds. The info_ fields keep details of the last loaded file for the Information dialog.
 */
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

public class View extends JFrame implements ActionListener, ClipboardOwner {
	
  public static final String prog_name = "Cybiko Viewer";
  final String prog_desc = "File Viewer";
  final String prog_author = "by devname";
  final static String prog_version = "0.6b (23/12/2024)";
  final String prog_url = "https://homepage.example";
	
  JFrame frame;

  BufferedImage bimage;
  JButton mybutton;
  JLabel image_label;
  ImageIcon image_icon;

  /**
   * Menu items in creation order: 0 Open..., 1 Information, 2 Exit, 3 Copy, 4 Replay, 5 Pause, 6
   * Stop, 7 About. open_media and the Stop case use indices 4 and 0, so inserting a menu entry
   * shifts them.
   */
  JMenuItem item[] = new JMenuItem[15];
  /**
   * Only real buttons take a slot: open 0, play 1, stop 2 and the link button 3; separators and
   * glue do not.
   */
  JButton bar_button[] = new JButton[19+1];

  /**
   * volatile makes each write visible to other threads without locking; the polling loops in
   * graceful_stop and open_media depend on reading the latest playing_playback.
   */
  volatile boolean stop_playback = false;
  volatile boolean pause_playback = false;
  volatile boolean playing_playback = false;

  // Information for the loaded file
  int info_w, info_h, info_d;
  String info_comp = "", info_type  = "";
  int info_frames, info_fps;

  /**
   * Set only when a file is chosen in the open dialog; while it is null, Replay and play do
   * nothing and Information reports that no file is loaded.
   */
  String current_file;
	
  public View() {
		
    super( prog_name );
    
    // Set default window size
    setSize( 350, 320 );

    setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

    setLayout( new BorderLayout() );
	
    JMenuBar menuBar = new JMenuBar();
	
    JMenu file_menu = new JMenu("File");
    file_menu.setMnemonic(KeyEvent.VK_F);

    int xx=0;
    // Each item's action command is its label, the exact string actionPerformed switches on.
    for ( String s : new String[]{ "Open...","Information","Exit"} ) {
            
      item[xx] = new JMenuItem( s );
      item[xx].addActionListener( this );
      item[xx].setActionCommand( s );
      file_menu.add( item[xx] );

      if ( s.equals("Open...") ) {

        item[xx].setMnemonic( KeyEvent.VK_O );
        // The accelerators are bare keys with no modifier, so O, I, Escape and F1 fire whenever
        // the window has focus.
        item[xx].setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_O, 0 ) );
      }      
      
      if ( s.equals("Information") ) {

        item[xx].setMnemonic( KeyEvent.VK_I );
        item[xx].setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_I, 0 ) );
      }

      if ( s.equals("Exit") ) {

        item[xx].setMnemonic( KeyEvent.VK_X );
        item[xx].setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ) );
      }
      
      xx++;
    }

    JMenu edit_menu = new JMenu( "Edit" );
    edit_menu.setMnemonic(KeyEvent.VK_E);

    for ( String s : new String[]{ "Copy" } ) {         
      item[xx] = new JMenuItem( s );
      item[xx].addActionListener( this );
      item[xx].setActionCommand( s );
      edit_menu.add( item[xx] );
      xx++;
    }

    JMenu view_menu = new JMenu( "Controls" );
    view_menu.setMnemonic(KeyEvent.VK_C );

    for ( String s : new String[]{ "Replay","Pause","Stop"} ) {         
      item[xx] = new JMenuItem( s );
      item[xx].addActionListener( this );
      item[xx].setActionCommand( s );
      view_menu.add( item[xx] );      
      xx++;
    }

    // help menu
    JMenu help_menu = new JMenu( "Help" );
    help_menu.setMnemonic(KeyEvent.VK_H);

    for ( String s : new String[]{ "About"} ) {         
      item[xx] = new JMenuItem( s );
      item[xx].addActionListener( this );
      item[xx].setActionCommand( s );

      // Shortcuts
      if ( s.equals("About") ) item[xx].setAccelerator( KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 ) );

      help_menu.add( item[xx] );      
      xx++;
    }
    
    menuBar.add( file_menu );
    menuBar.add( edit_menu );
    menuBar.add( view_menu );
    menuBar.add( help_menu );

    setJMenuBar( menuBar );

    JToolBar toolbar = new JToolBar( "Main Toolbar" );
    toolbar.setFloatable( false );

    // Toolbar buttons are numbered from zero
    xx = 0;
    String command = "";
    // # becomes glue that pushes later buttons to the right edge, and | becomes a separator.
    for ( String s : new String[]{ "open","|","play","stop","#","coin" } ) {

      if ( s.equals("#") ) {
        toolbar.add( Box.createGlue() );
      }
      else {
        if ( s.equals("coin") ) {

          // Math.random is below 1, so coiner is 0 or 1 with equal odds, choosing one of two
          // referral links and its tooltip; the choice holds for the life of the window.
          int coiner = (int)Math.floor( Math.random() * 2 );
          bar_button[xx] = new JButton();
          command = "";
          if ( coiner==0 ) {
            command = "coin";
            bar_button[xx].setToolTipText("Earn Free Bitcoin at Cointiply!");
          }
          if ( coiner==1 ) {
            command = "pound";
            bar_button[xx].setToolTipText("Save money shopping online with TopCashback!");
          }

          bar_button[xx].addActionListener( this );
          bar_button[xx].setActionCommand( command );
          bar_button[xx].setFocusable( false );
          toolbar.add( bar_button[xx] );

          try {
            // The icon file is named after the chosen command; if it cannot be read, the button
            // shows the text coin instead.
            bar_button[xx].setIcon( new ImageIcon( ImageIO.read( getClass().getResource("gifs/"+ command +".gif" ) ) ) );              
          } catch ( Exception je ) {

            // Temp alt.
            bar_button[xx].setText(s);         
          }
        }

        else {
          
            if ( s.equals("|") ) {
              toolbar.addSeparator();
            }
            else {
              
              bar_button[xx] = new JButton();
              BufferedImage bi;
              try {
                  
                // A missing gif makes getResource return null and ImageIO.read throw; the catch
                // then labels the button with its command text.
                bi = ImageIO.read( getClass().getResource("gifs/"+ s +".gif" ) );
                bar_button[xx].setIcon( new ImageIcon( bi ) );

              } catch ( Exception je ) {

                // Temp alt.
                bar_button[xx].setText(s); 
              }

              switch ( s ) {

                case "open":bar_button[xx].setToolTipText("Open");break;
                case "play":bar_button[xx].setToolTipText("Play");break;
                case "stop":bar_button[xx].setToolTipText("Stop");break;

                case "coin":bar_button[xx].setToolTipText("Earn Free Bitcoin at Cointiply!");break;

              } // end switch

              // The toolbar string doubles as the action command, matching the lower-case cases in
              // actionPerformed.
              bar_button[xx].addActionListener( this );
              bar_button[xx].setActionCommand( s );
              toolbar.add( bar_button[xx] );

              // Only increment if we added the button
              xx++;
            }
        }
      }
    }

    // add the toolbar
    add( toolbar, BorderLayout.PAGE_START );

    // Black and white noise
    bimage = new BufferedImage( 320, 200, BufferedImage.TYPE_INT_RGB );
    // nextInt(10) gives 0..9, so 6..9, four in ten, are black and the rest white. The noise also
    // leaves bimage non-null from the start, so Copy works before any file is loaded.
    Random rand = new Random();

    for( int y=0; y<bimage.getHeight(); y++ ) {
      for( int x=0; x<bimage.getWidth(); x++ ) {

        if ( rand.nextInt(10) > 5 )
          bimage.setRGB(x, y, 0x000000);
        else
          bimage.setRGB(x, y, 0xFFFFFF);
      }
    }

    image_icon = new ImageIcon( bimage );
    image_label = new JLabel( image_icon );
    add( image_label, BorderLayout.CENTER );

    setVisible( true );
    
    // Better titlebar
    setTitle( prog_name +" "+ prog_version + " by devname [https://homepage.example]" );      
  } // constructor

  public void open_media( String filename ) {

    // Change title
    setTitle( filename +" - "+ prog_name );

    // show still image?
    boolean show_image = false;

    // The extension is the text after the last dot, lower-cased; with no dot lastIndexOf gives -1,
    // the whole name is compared, and no branch matches.
    String ext = filename.substring( filename.lastIndexOf(".") + 1 ).toLowerCase(); 
    System.out.println("Ext:"+ ext );

    // PIC image
    if ( ext.equals("pic") ) {
      
      Cypic cypic = new Cypic();
      if ( cypic.load( filename ) ) {

        bimage = new BufferedImage( cypic.bmhd_w, cypic.bmhd_h, BufferedImage.TYPE_INT_RGB );

        // Each still loader fills rgb row by row with w*h entries, so pos walks it in step with x
        // and y.
        int pos = 0;
        for ( int y=0; y<cypic.bmhd_h; y++ ) {
          for ( int x=0; x<cypic.bmhd_w; x++ ) {

            // Draw a dot
            bimage.setRGB( x, y, cypic.rgb[pos] );
            pos++;
          }
        }
        show_image = true;

        info_w = cypic.bmhd_w;
        info_h = cypic.bmhd_h;
        info_d = cypic.bmhd_d;
        info_type = cypic.bmhd_type;
        info_comp = cypic.bmhd_comp;
        info_frames = 0;
        info_fps = 0;
      }
    }

    // CVI video frame image
    if ( ext.equals("cvi") ) {

      // load it?
      Cvd1 cvd1 = new Cvd1();
      if ( cvd1.load( filename ) ) {

        bimage = new BufferedImage( cvd1.bmhd_w, cvd1.bmhd_h, BufferedImage.TYPE_INT_RGB );

        int pos = 0;
        for ( int y=0; y<cvd1.bmhd_h; y++ ) {
          for ( int x=0; x<cvd1.bmhd_w; x++ ) {

            // Just put the pixels...
            bimage.setRGB( x, y, cvd1.rgb[pos++] );                 
          }
        }

        show_image = true;
        
        info_w = cvd1.bmhd_w;
        info_h = cvd1.bmhd_h;
        info_d = cvd1.bmhd_d;
        info_type = cvd1.bmhd_type;
        info_comp = cvd1.bmhd_comp;
        info_frames = 0;
        info_fps = 0;
      }
    }   

    // Amiga IFF image
    if ( ext.equals("iff") ) {

      Iff iff = new Iff();
      if ( iff.load( filename ) ) {

        bimage = new BufferedImage( iff.bmhd_w, iff.bmhd_h, BufferedImage.TYPE_INT_RGB );

        int pos = 0;
        for ( int y=0; y<iff.bmhd_h; y++ ) {
          for ( int x=0; x<iff.bmhd_w; x++ ) {

            // Draw a dot
            bimage.setRGB( x, y, iff.rgb[pos] );
            pos++;
          }
        }

        show_image = true;
        
        info_w = iff.bmhd_w;
        info_h = iff.bmhd_h;
        info_d = iff.bmhd_d;
        info_type = iff.bmhd_type;
        info_comp = iff.bmhd_comp_txt;
        info_frames = 0;
        info_fps = 0;
      }
    }

    // Quite Okay Image (QOI)
    if ( ext.equals("qoi") ) {

      Qoi qoi = new Qoi();
      if ( qoi.load( filename ) ) {

        bimage = new BufferedImage( qoi.bmhd_w, qoi.bmhd_h, BufferedImage.TYPE_INT_RGB );

        int pos = 0;
        for ( int y=0; y<qoi.bmhd_h; y++ ) {
          for ( int x=0; x<qoi.bmhd_w; x++ ) {

            // Draw a dot
            bimage.setRGB( x, y, qoi.rgb[pos] );
            pos++;
          }
        }

        show_image = true;
        
        info_w = qoi.bmhd_w;
        info_h = qoi.bmhd_h;
        info_d = qoi.bmhd_d;
        info_type = qoi.bmhd_type;
        info_comp = qoi.bmhd_comp_txt;
        info_frames = 0;
        info_fps = 0;
      }
    }

    // Still image?
    if ( true == show_image ) {

      // Graceful exit for whatever was playing...
      stop_playback = true;
      do{
        try { Thread.sleep( 100 ); } catch ( InterruptedException ie ) { System.out.println( ie ); break; }
      } while ( playing_playback );

      // Adds room for borders, menu and toolbar: a 320 x 200 image gives a 350 x 300 window.
      setSize( info_w + 30, info_h + 100 );
      image_label.setIcon( new ImageIcon( bimage ) );
      image_label.repaint();
    }

    // Is one of the video options?
    boolean show_video = false;

    // avi video
    if ( ext.equals("avi") ) {

      // Graceful exit for whatever was playing...
      graceful_stop();
      // The flag is cleared only after graceful_stop has seen the previous player report it
      // stopped; clearing it earlier could let the old player keep running alongside the new one.
      stop_playback = false;
      show_video = true;

      // Set up the playing
      Avi avi = new Avi();
      avi.init( filename, this );

      // run the player
      avi.start();
    }

    // cvc cybiko 1 video
    if ( ext.equals("cvc") ) {

      // Graceful exit for whatever was playing...
      graceful_stop();
      stop_playback = false;
      show_video = true;

      // Set up the playing
      Cvc cvc = new Cvc();
      cvc.init( filename, this );

      // run the player
      cvc.start();
    }

    // flc or fli?
    if ( ext.equals("fli") || ext.equals("flc") ) {

      // Graceful exit for whatever was playing...
      graceful_stop();
      stop_playback = false;
      show_video = true;

      // Set up the playing
      Flick flick = new Flick();
      flick.init( filename, this );

      // run the player
      flick.start();
    }

    // Anim
    if ( ext.equals("anim") ) {

      // Graceful exit for whatever was playing...
      graceful_stop();
      stop_playback = false;
      show_video = true;

      // Set up the playing
      Anim anim = new Anim();
      anim.init( filename, this );

      // run the player
      anim.start();
    }

    // any playback?
    if ( show_video ) {

      // Disable the Replay menu item while playing
      item[4].setEnabled( false );
    }

  } // open_media()

  /**
   * Runs on the caller's thread, which for menu and toolbar actions is the Swing event thread, so
   * the window does not repaint while it waits. The do-while sleeps before its first check, so
   * each call takes at least 100 ms; an interrupt ends the wait early.
   */
  public void graceful_stop() {

    // Graceful exit for whatever was playing...
    stop_playback = true;

    System.out.println("Gracefully stopping any playing video...");
    do{
      try { Thread.sleep( 100 ); } catch ( InterruptedException ie ) { System.out.println( ie ); return; }
    } while ( playing_playback );
  }

  @Override
  public void actionPerformed( ActionEvent evt ) {

    switch ( evt.getActionCommand() ) {

      // Web links
      case "coin":openWebpage("https://cointiply.com/r/REFERRAL_CODE");break;
      case "pound":openWebpage("https://www.topcashback.co.uk/ref/referrer");break;

      // Copy image
      case "Copy":
        // TransferableImage wraps the current image for the system clipboard; passing null as
        // owner means lostOwnership is not called for this copy.
        if ( null != bimage ) {
          TransferableImage trans = new TransferableImage( bimage );
          Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          clipboard.setContents( trans, null );
        }
      break;

      case "Information":

        // Nothing loaded?          
        if( null == current_file ) {            
          JOptionPane.showMessageDialog( null, "No file loaded!", "File Info", JOptionPane.INFORMATION_MESSAGE );
        }
        else {

          // Show details about the loaded file?
          String infoMessage[] = new String[ 3 ];

          // Information
          infoMessage[ 0 ] = info_w +" x "+ info_h +" x "+ info_d;
          infoMessage[ 1 ] = info_type;
          infoMessage[ 2 ] = info_comp;        

          // String concat
          String s = infoMessage[ 0 ] +"\n"+ infoMessage[ 1 ] +"\n"+ infoMessage[2];
          if ( info_frames > 0 ) {
          
            s += "\n"+ info_frames +" frames @ "+ info_fps +" fps";
          }           

          JOptionPane.showMessageDialog( null, s, "File Info", JOptionPane.INFORMATION_MESSAGE );
        }
      break;

      // Quits the app
      case "Exit":

        // Graceful exit for whatever was playing...
        graceful_stop();
        System.exit(0);
      break;

      // Intro is modal and shows itself in its constructor, so this call returns only once the
      // dialog closes.
      case "About":new Intro();break;

      case "Pause":
        // Pause only toggles while playback reports it is playing; otherwise the command is
        // ignored.
        if ( playing_playback ) {
          if ( !pause_playback )
            pause_playback = true;
          else
            pause_playback = false;
        }
      break;

      case "Stop":
      case "stop":
        // Only raises the flag and does not wait for playing_playback, unlike graceful_stop.
        stop_playback = true;
        item[0].setEnabled( true ); // re-enable the Open menu item
        
      break;

      case "Replay":
      case "play":
        // Reopens the same file from scratch through open_media, which stops any current video
        // first.
        if ( null != current_file ) {
          open_media( current_file );
        }
      break;
        
      // System dialog?
      case "open":
      case "Open...":
          
      FileDialog fd = new FileDialog( this, "Open", FileDialog.LOAD );

      // Add file filter?
      fd.setFile("*.cvi;*.iff;*.cvc;*.flc;*.fli;*.avi;*.pic;*.anim;*qoi");
      fd.setVisible( true );

      // Check filename, just in case the dialog was cancelled
      if ( fd.getFile() != null ) {

        // Remember and open the chosen file
        String filename = fd.getDirectory() + fd.getFile();
        // current_file is set before loading, so Replay and Information refer to it even if the
        // loader then fails.
        current_file = filename;
        open_media( filename );
      }
    } // end switch
  }

  public static void openWebpage(String url) {
    try {
        Desktop.getDesktop().browse(new URL(url).toURI()); // Open URL in default browser
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  @Override
  public void lostOwnership( Clipboard clip, Transferable trans ) {

    System.out.println("Lost Clipboard Ownership");
  }
	
  /**
   * Constructing View builds and shows the window; nothing else is needed to start.
   */
  public static void main( String[] args ) {
	
    new View();
  }
}
