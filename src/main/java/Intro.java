/*
 * Builds and shows a modal about dialog as soon as it is constructed. The dialog holds a vertical
 * panel of HTML labels listing the supported formats, a home-page button and a support section
 * with an optional image button read from the class path. Both buttons carry action commands that
 * actionPerformed switches on, passing a link to openWebpage, which opens it in the desktop
 * browser.
 */
import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Acts as its own button listener, so every button added in the constructor reports back to
 * actionPerformed below.
 */
public class Intro extends JDialog implements ActionListener {

  Font infofont = new Font( "Verdana", Font.PLAIN, 12 );
  Font myfont = new Font( "Verdana", Font.PLAIN, 16 );

  // Support banner image and its link
  String[] pics = { "topcashback.png" };
  /**
   * pics and url are parallel arrays: adnum picks both the banner image and the link its button
   * opens, so they must keep the same order and at least adnum + 1 entries.
   */
  String[] url = { "https://www.topcashback.co.uk/ref/referrer" };
  final int adnum = 0;
  
  public Intro() {

    // A fresh hidden Frame serves as owner, so the dialog does not depend on the main window being
    // passed in; the title appends the viewer's version string.
    super( new Frame(), "Welcome to Cybiko Viewer "+View.prog_version );
    // Application-modal: the setVisible(true) at the end of the constructor blocks the caller
    // until the dialog is disposed, so new Intro() returns only after the dialog closes.
    setModalityType( Dialog.ModalityType.APPLICATION_MODAL );
    setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
    setResizable( false );

    JPanel mainpanel = new JPanel();
    mainpanel.setLayout( new BoxLayout( mainpanel, BoxLayout.Y_AXIS ) );

    JPanel mypanel = new JPanel();
    mypanel.setBorder( new EmptyBorder(10, 10, 10, 10) );

    mypanel.setLayout( new BoxLayout( mypanel, BoxLayout.Y_AXIS ) );

    JLabel label2 = new JLabel("<html>"
      +"<b>Supported File Formats</b><br>"
      +"Note that compatibility may not be 100%!<br>"
      +"* Image: Amiga IFF / ANIM (Including HAM/EHB), QOI<br>"
      +"* Cybiko: CVC Video, CVI Image, PIC image<br>"
      +"* Video: FLI, FLC, AVI (dib,msvc1)<br>" 
      +"<br>"
      +"</html>");

    label2.setFont( myfont );
    mypanel.add( label2 );

    JLabel label = new JLabel("<html><b>Home Page</b>"
        +"<br>Click the button below to find updates and more applications!</html>");
    label.setFont( myfont );
    mypanel.add( label );

    // The action command, not the visible label, selects the branch in actionPerformed, so the
    // label text can change freely.
    JButton button = new JButton("Visit https://homepage.example");
    button.addActionListener( this );
    button.setActionCommand("homepage");
    mypanel.add( button );

    // The label text is built by alternating between s and html, each step appending one line, and
    // ends with the closing html tag.
    String s="", html = "<html><br><b>Support This Application</b>";
    s = html + "<br>Save money shopping online with the UK's";
    html = s + "<br>leading cashback website!";
    s = html + "<br>Click the button below to find out more!";
    html = s + "</html>";
    label = new JLabel( html );
    label.setFont( myfont );
    mypanel.add( label );

    try {
      // The image is looked up relative to this class's package; a missing resource makes
      // getResource return null and ImageIO.read throw, and the catch only prints it, leaving the
      // dialog without the banner button.
      BufferedImage bi = ImageIO.read( getClass().getResource("ads/"+pics[adnum] ) );
      
      // ImageIO.read returns null for data no installed reader can decode, so the button is only
      // added for a real image.
      if( bi != null ) {
        JButton but = new JButton();
        but.setIcon( new ImageIcon( bi ) );
        but.setBorderPainted( false );
        but.addActionListener( this );
        but.setActionCommand( "playasia" );
        mypanel.add( but );
      }
      
    } catch ( Exception e ) {
      System.out.println(e);
    }

    // main panel
    mainpanel.setLayout( new BorderLayout() );
    mainpanel.add( mypanel, BorderLayout.CENTER );
    add( mainpanel );

    // pack sizes the dialog to its content first, so centring with a null component uses the final
    // size.
    pack();
    setLocationRelativeTo( null );
    setVisible(true);
    
  } // constructor

  /**
   * Any failure, such as a malformed URL or a platform without browse support, is printed rather
   * than thrown, so a click never breaks the dialog.
   */
  public static void openWebpage(String url) {
      try {
          Desktop.getDesktop().browse(new URL(url).toURI()); // Open URL in default browser
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  @Override
  public void actionPerformed(ActionEvent actionEvent) {

    // Commands not listed here fall through with no action.
    switch ( actionEvent.getActionCommand() ) {

      case "homepage":openWebpage("https://homepage.example"); break;
      case "close":dispose();break;
      case "playasia":openWebpage( url[adnum] ); break;

    } 
  }
	
} // end class Intro
