package braveza;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Canvas's mapping from data to window coordinates and its glyphs.
 */
public class CanvasTest
{
  /**
   * A Canvas of the given size on a GridStore holding the set's grid and first frame, loaded as
   * ControlPanel loads them, with a ControlPanel on both for the layer switches.
   */
  static Canvas canvasOn (String name, int w, int h) throws Exception
  {
    GridStore gs = new GridStore();
    gs.xyexchanged = "hurricane_p_tc_singletime10".equals(name);
    gs.loadGrid("data/"+name+"/"+name+".gri",true);
    gs.loadVectors("data/"+name+"/"+name+"_00.dat",true);
    Canvas canvas = new Canvas(gs);
    new ControlPanel(gs,canvas);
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

  @Test
  public void windowCoordinatesAreZeroBeforeTheCanvasHasASize () throws Exception
  {
    Canvas canvas = canvasOn("vortex",0,0);
    assertEquals(0,canvas.getWindowX(150));
    assertEquals(0,canvas.getWindowY(150));
  }

  @Test
  public void drawGlyphDrawsNothingForAnUnknownType () throws Exception
  {
    BufferedImage img = new BufferedImage(20,20,BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = img.getGraphics();
    g.setColor(java.awt.Color.WHITE);
    new Canvas(new GridStore()).drawGlyph(g,2,10,18,10,0);
    for (int x = 0; x < 20; x++)
      for (int y = 0; y < 20; y++) assertEquals(0,img.getRGB(x,y) & 0xFFFFFF);
  }
}
