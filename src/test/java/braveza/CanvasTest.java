package braveza;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Canvas's mapping from data to window coordinates.
 */
public class CanvasTest
{
  static Canvas canvasOn (String name, int w, int h) throws Exception
  {
    GridStore gs = new GridStore();
    gs.loadGrid("data/"+name+"/"+name+".gri",true);
    Canvas canvas = new Canvas(gs);
    canvas.setSize(w,h);
    return canvas;
  }

  @Test
  public void dataKeepsItsAspectInsideTheMargin () throws Exception
  {
    Canvas vortex = canvasOn("vortex",640,900);
    assertEquals(5,vortex.getWindowX(0));
    assertEquals(635,vortex.getWindowX(199));
    assertEquals(135,vortex.getWindowY(0));
    assertEquals(765,vortex.getWindowY(199));

    Canvas hurricane = canvasOn("hurricane_p_tc_singletime10",640,900);
    assertEquals(635,hurricane.getWindowX(149));
    assertEquals(27,hurricane.getWindowY(0));
    assertEquals(872,hurricane.getWindowY(199));
  }
}
