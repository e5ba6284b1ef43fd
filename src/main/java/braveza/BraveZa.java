/*
 * Builds the main window: one GridStore is shared by a Canvas, which draws it, and a ControlPanel,
 * which loads data into it and sets the Canvas's drawing options. main first prints the result of
 * a Streamlines.intersectXY call on fixed values, then opens the window centred on screen.
 */
package braveza;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JFrame;

  public class BraveZa extends JFrame
  {
    protected GridStore gs;

    protected Streamlines sl;

    public BraveZa () throws IOException
    {
      super("BraveZa");

      // setup GUI
      Container cp = getContentPane();

      // The same GridStore instance goes to the canvas, the control panel and the Streamlines
      // object, so data loaded by the panel is what the canvas paints.
      gs = new GridStore();
      Canvas canvas = new Canvas(gs);

      cp.setLayout(new BorderLayout());
      cp.add(new ControlPanel(gs,canvas),BorderLayout.WEST);
      cp.add(canvas,BorderLayout.CENTER);

      sl = new Streamlines(gs,canvas);
    }

    public static void main (String argv[]) throws IOException
    {
      // Two point/direction pairs in the XY plane are passed to intersectXY, and the x and y of
      // the returned Vector are printed to the console.
      Vector p0 = new Vector(6,0,0);
      Vector v0 = new Vector(-2,0,0);
      Vector p1 = new Vector(3,-2,0);
      Vector v1 = new Vector(0.25f,1,0);
      Vector result = Streamlines.intersectXY(p0,v0,p1,v1);
      System.out.println(result.x+"; "+result.y);

      JFrame wnd = new BraveZa();
      wnd.addWindowListener(new WindowClosingAdapter());

      Dimension scrsize = wnd.getToolkit().getScreenSize();
      int w = 600, h = 400;
      wnd.setSize(w,h);
      // Centres the 600x400 window; on a 1920x1080 screen it is placed at (660, 340).
      wnd.setLocation((scrsize.width-w)/2,(scrsize.height-h)/2);
      wnd.setVisible(true);
    }
  }
