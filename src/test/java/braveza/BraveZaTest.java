package braveza;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;

import javax.swing.JList;

import org.junit.After;
import org.junit.Test;

/**
 * The program's jobs, on one GridStore with a Canvas and a ControlPanel on it, joined as BraveZa
 * joins them, on the shipped data sets.
 */
public class BraveZaTest
{
  GridStore gs = new GridStore();
  Canvas canvas = new Canvas(gs);
  ControlPanel panel = new ControlPanel(gs,canvas);

  @After
  public void stopAnimation () throws InterruptedException
  {
    if (panel.reloadThread != null)
    {
      panel.reloadThread.interrupt();
      panel.reloadThread.join();
    }
  }

  static <T> T find (Container c, Class<T> type)
  {
    for (Component k : c.getComponents())
    {
      if (type.isInstance(k)) return type.cast(k);
      if (k instanceof Container)
      {
        T found = find((Container)k,type);
        if (found != null) return found;
      }
    }
    return null;
  }

  void choose (String name)
  {
    find(panel,JList.class).setSelectedValue(name,false);
  }

  @Test
  public void choosingDataSetsLoadsThemAndStopsTheAnimation () throws Exception
  {
    JList<?> list = find(panel,JList.class);
    Object[] names = new Object[list.getModel().getSize()];
    for (int i = 0; i < names.length; i++) names[i] = list.getModel().getElementAt(i);
    Arrays.sort(names);
    assertArrayEquals(new Object[] {"hurricane_p_tc_singletime10","vortex"},names);

    choose("vortex");
    assertEquals(200,gs.xSize);
    assertFalse(gs.xyexchanged);
    Thread animation = panel.reloadThread;
    assertTrue(animation.isAlive());
    // pressure is the distance to the vortex centre, which moves from frame to frame
    float first = gs.getVector(70,100,0,3);
    long end = System.currentTimeMillis()+5000;
    while (gs.getVector(70,100,0,3) == first && System.currentTimeMillis() < end) Thread.sleep(10);
    assertNotEquals(first,gs.getVector(70,100,0,3),0f);

    choose("hurricane_p_tc_singletime10");
    assertFalse(animation.isAlive());
    assertNull(panel.reloadThread);
    assertTrue(gs.xyexchanged);
    assertEquals(150,gs.ySize);
    // grid index (120, 60) lies at x = 60, y = 120, the centre of its single frame
    assertEquals(0f,gs.getVector(120,60,0,3),1e-4f);

    choose("vortex");
    assertFalse(gs.xyexchanged);
  }
}
