package braveza;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Streamlines on the shipped data sets, with the step sizes of the canvas they are drawn on.
 */
public class StreamlinesTest
{
  @Test
  public void interpolateFollowsTheFieldWithXAndYExchanged () throws Exception
  {
    Canvas canvas = CanvasTest.canvasOn("hurricane_p_tc_singletime10",640,900);
    GridStore gs = canvas.gs;
    gs.xyexchanged = true;
    gs.loadVectors("data/hurricane_p_tc_singletime10/hurricane_p_tc_singletime10_00.dat",true);
    Streamlines sl = new Streamlines(gs,canvas);
    sl.setStepSizes(canvas.getXStep(),canvas.getYStep());

    // the cell at grid index (90, 60) spans x 60..71 and y 90..105; there vy = (x - 60) * 0.2
    for (float x : new float[] {62.75f,65.5f,68.25f})
    {
      Vector pos = new Vector(canvas.getWindowX(x),canvas.getWindowY(97.5f),0);
      assertEquals((x-60)*0.2f,sl.interpolate(90,60,0,pos).y,0.1f);
    }
  }
}
