/*
 * Drives the panel's controls the way a user would and checks the effects on the shared GridStore,
 * on the Canvas, and on the canvas's painted pixels. Helpers find Swing components by type through
 * a recursive walk of the panel, select a data set in the first JList, and press buttons by label.
 * They also paint the canvas into an off-screen 640x900 image so tests can count the pixels that
 * are not grey. Choosing vortex starts a reload thread that animates frames, and the @After method
 * ends that thread before the next test.
 */
package braveza;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JSlider;

import org.junit.After;
import org.junit.Test;

/**
 * The program's jobs, on one GridStore with a Canvas and a ControlPanel on it, joined as BraveZa
 * joins them, on the shipped data sets.
 */
public class BraveZaTest
{
  /**
   * JUnit makes a new instance for each test method, so each test starts from an empty GridStore
   * with its own canvas and panel.
   */
  GridStore gs = new GridStore();
  Canvas canvas = new Canvas(gs);
  ControlPanel panel = new ControlPanel(gs,canvas);

  public BraveZaTest ()
  {
    // The size matches the image that paint() draws into, so the canvas's window coordinates line
    // up with pixel indices in the returned array.
    canvas.setSize(640,900);
  }

  @After
  public void stopAnimation () throws InterruptedException
  {
    // The null check covers tests that never started an animation; join waits for the interrupted
    // thread to end so it cannot go on writing frames after the test.
    if (panel.reloadThread != null)
    {
      panel.reloadThread.interrupt();
      panel.reloadThread.join();
    }
  }

  /** The components of a type in the panel, in the order they were added. */
  static <T> List<T> all (Container c, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    // The walk is depth-first: a matching component is taken and not searched further, and any
    // other container is walked into, so results follow the order of addition.
    for (Component k : c.getComponents())
    {
      if (type.isInstance(k)) found.add(type.cast(k));
      else if (k instanceof Container) found.addAll(all((Container)k,type));
    }
    return found;
  }

  void choose (String name)
  {
    // Selecting in the first list loads the set just as a user's choice would; false means the
    // list is not scrolled to it.
    all(panel,JList.class).get(0).setSelectedValue(name,false);
  }

  void click (String text)
  {
    // Every button with exactly this label is clicked, not only the first; doClick(0) fires at
    // once, with no pressed-look delay.
    for (AbstractButton b : all(panel,AbstractButton.class))
      if (text.equals(b.getText())) b.doClick(0);
  }

  /** The pixels of the canvas painted at 640x900, row by row. */
  int[] paint ()
  {
    BufferedImage img = new BufferedImage(640,900,BufferedImage.TYPE_INT_RGB);
    canvas.paint(img.getGraphics());
    // A scansize of 640 lays the rows end to end, so pixel (x, y) sits at index y*640+x, which the
    // pressure test relies on.
    return img.getRGB(0,0,640,900,null,0,640);
  }

  static int notGrey (int[] pixels)
  {
    int n = 0;
    // The comparison uses full ARGB values; TYPE_INT_RGB pixels come back opaque, so background
    // pixels equal Color.GRAY exactly.
    for (int p : pixels) if (p != Color.GRAY.getRGB()) n++;
    return n;
  }

  @Test
  public void choosingDataSetsLoadsThemAndStopsTheAnimation () throws Exception
  {
    JList<?> list = all(panel,JList.class).get(0);
    Object[] names = new Object[list.getModel().getSize()];
    for (int i = 0; i < names.length; i++) names[i] = list.getModel().getElementAt(i);
    Arrays.sort(names);
    assertArrayEquals(new Object[] {"hurricane_p_tc_singletime10","vortex"},names);

    choose("vortex");
    assertEquals(200,gs.xSize);
    assertFalse(gs.xyexchanged);
    // The thread is kept here because the field is cleared on the next choice, and the test must
    // see that this same thread has stopped.
    Thread animation = panel.reloadThread;
    assertTrue(animation.isAlive());
    // pressure is the distance to the vortex centre, which moves from frame to frame
    float first = gs.getVector(70,100,0,3);
    // Polls for up to five seconds until a new frame changes the value at grid point (70, 100).
    long end = System.currentTimeMillis()+5000;
    while (gs.getVector(70,100,0,3) == first && System.currentTimeMillis() < end) Thread.sleep(10);
    assertNotEquals(first,gs.getVector(70,100,0,3),0f);

    choose("hurricane_p_tc_singletime10");
    assertFalse(animation.isAlive());
    assertNull(panel.reloadThread);
    assertTrue(gs.xyexchanged);
    // With x and y exchanged, the 150 points of this set run along ySize; choosing vortex again
    // afterwards shows the flag is reset, not kept.
    assertEquals(150,gs.ySize);
    // grid index (120, 60) lies at x = 60, y = 120, the centre of its single frame
    assertEquals(0f,gs.getVector(120,60,0,3),1e-4f);

    choose("vortex");
    assertFalse(gs.xyexchanged);
  }

  @Test
  public void vectorsLayerDrawsArrowsOnGreyAndNoLayerLeavesItGrey ()
  {
    choose("hurricane_p_tc_singletime10");
    // Arrows are drawn by default and cover many grey pixels; clicking vectors turns that layer
    // off, and with no layer on, the canvas stays all grey.
    assertTrue(notGrey(paint()) > 1000);
    click("vectors");
    assertEquals(0,notGrey(paint()));
  }

  @Test
  public void pressureLayerColoursTheArrowsByValue3 ()
  {
    choose("hurricane_p_tc_singletime10");
    click("pressure");
    int[] pixels = paint();
    // the arrows at x = 0, y = 0 and x = 66, y = 0 start at pressures (distances to x = 60,
    // y = 120) of 134.2 and 120.1, of a range from 0 to 149.4
    float[] hues = {134.16f/149.4f,120.15f/149.4f};
    float[] xs = {0,66};
    for (int i = 0; i < hues.length; i++)
    {
      // Each arrow's start pixel must have a hue equal to its pressure's share of the range, for
      // example 134.16/149.4 ≈ 0.90, and be clearly saturated rather than grey.
      Color c = new Color(pixels[canvas.getWindowY(0)*640+canvas.getWindowX(xs[i])]);
      float[] hsb = Color.RGBtoHSB(c.getRed(),c.getGreen(),c.getBlue(),null);
      assertEquals(hues[i],hsb[0],0.02f);
      assertTrue(hsb[1] > 0.5f);
    }
  }

  @Test
  public void streamlinesLayerDrawsLinesThatIntegrationAndStyleChange ()
  {
    choose("hurricane_p_tc_singletime10");
    // Arrows are switched off first, so only the streamlines are compared; each later click must
    // change the picture from the runge-kutta one.
    click("vectors");
    click("streamlines");
    int[] euler = paint();
    assertTrue(notGrey(euler) > 1000);
    click("runge-kutta");
    int[] straight = paint();
    assertFalse(Arrays.equals(euler,straight));
    for (String style : new String[] {"tapering","glyphs","texture"})
    {
      click(style);
      assertFalse(style,Arrays.equals(straight,paint()));
    }
  }

  @Test
  public void slidersSetTheLengthAndTheSquaredDistances ()
  {
    choose("hurricane_p_tc_singletime10");
    int shortArrows = notGrey(paint());
    List<JSlider> sliders = all(panel,JSlider.class);
    // The first slider sets the arrow length directly, and longer arrows cover more pixels.
    sliders.get(0).setValue(20);
    assertEquals(20f,canvas.vlen,0f);
    assertTrue(notGrey(paint()) > shortArrows);
    // The next two sliders are squared when stored: 30 gives dsep 900 and 10 gives dtest 100.
    sliders.get(1).setValue(30);
    sliders.get(2).setValue(10);
    assertEquals(900,canvas.dsep);
    assertEquals(100,canvas.dtest);
  }

  @Test
  public void texturesKeepAPixelInItsOwnImage ()
  {
    Textures textures = new Textures(4,3,2);
    // A pixel set in image 1 must appear there and leave the same position in image 0 black, its
    // starting value.
    textures.setPixel(1,2,1,Color.RED);
    assertEquals(Color.RED.getRGB(),textures.getTexture(1).getRGB(2,1));
    assertEquals(Color.BLACK.getRGB(),textures.getTexture(0).getRGB(2,1));
  }
}
