package braveza;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

  /**
   * Closes the window and ends the program when the window is closed.
   */
  public class WindowClosingAdapter extends WindowAdapter
  {
    public void windowClosing (WindowEvent event)
    {
      event.getWindow().setVisible(false);
      event.getWindow().dispose();
      System.exit(0);
    }
  }
