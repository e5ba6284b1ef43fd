/*
 * Paints the loaded flow field each time Swing repaints. It samples the GridStore on a step grid
 * and draws vector arrows, optionally coloured by pressure, plus streamlines seeded from each
 * sample. Data coordinates become pixels by fitting the data extent into the component while
 * keeping its aspect ratio. The layers, vlen, dsep and dtest fields are written by ControlPanel
 * and only read here, so changing them takes effect on the next paint.
 */
package braveza;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;

import javax.swing.JComponent;

public class Canvas extends JComponent
{
  /**
   * Glyph types accepted by drawGlyph.
   */
  public static final int GLYPH_ARROW = 1;
  public static final int GLYPH_FILLED_ARROW = 2;

  protected GridStore gs;

  // texture buffer
  protected Textures textures;

  // texture index to display
  protected int textureIndex;

  // selected layers [0]=enabled, [2]: type (different for each layer)
  protected int[][] layers;

  // square of streamline distances
  protected int dsep, dtest;

  // vector length
  protected float vlen;

  public Canvas (GridStore gs)
  {
    this.gs = gs;
    this.textures = null;
    this.textureIndex = 0;
    // Only the outer array is made here; its three rows are filled by ControlPanel's constructor,
    // and paint reads layers[0], [1] and [2] without checks, so the panel must be built before the
    // first paint.
    this.layers = new int[3][];
    // defaults
    this.dsep = 18*18;
    // Slider values are squared before storage: the defaults correspond to slider positions 18 and
    // 12.
    this.dtest = 12*12;
    this.vlen = 4.0F;
  }

  /**
   * Maps a data coordinate to a pixel on axis index (0 = x, 1 = y), leaving a 5-pixel margin.
   * Example: window 600x400 and data 100 wide by 50 high, so 0.5 < 0.667 and it scales by width:
   * gw = 590, gh = 290, xo = 5, yo = 55. A point halfway across in x gives 5 + 50*590/100 = 300.
   * With offsets false the margins are dropped, which the texture getters use.
   */
  public int getWindowCoord (int index, float coord, boolean offsets)
  {
    float w = getWidth();
    if (w == 0) return 0; // window is not displayed yet
    float h = getHeight();

    float gsminx = gs.min[0];
    float gsmaxx = gs.max[0];
    float gsminy = gs.min[1];
    float gsmaxy = gs.max[1];

    float gsw = gsmaxx-gsminx;
    float gsh = gsmaxy-gsminy;

    float gw,gh; // draw area size
    float xo = 0, yo = 0; // offsets

    // data aspect ratio(gsw/gsh) < window aspect ratio
    if (gsh/gsw < h/w)
    { // scale by width
      gw = w-10F;
      gh = w*gsh/gsw-10F;
      if (offsets) { xo = 5f; yo = (h-gh)/2; }
    }
    else
    { // scale by height
      gw = h*gsw/gsh-10F;
      gh = h-10F;
      if (offsets) { xo = (w-gw)/2; yo = 5f; }
    }

    // Any other index returns 0 rather than failing.
    if (index == 0) return (int)(xo + (coord-gsminx)*gw/(gsmaxx-gsminx));
    else if (index == 1) return (int)(yo + (coord-gsminy)*gh/(gsmaxy-gsminy));
    else return 0;
  }

  public int getWindowX (float x)
  {
    return getWindowCoord(0,x,true);
  }

  public int getWindowY (float y)
  {
    return getWindowCoord(1,y,true);
  }

  public int getTextureX (float x)
  {
    return getWindowCoord(0,x,false);
  }

  public int getTextureY (float y)
  {
    return getWindowCoord(1,y,false);
  }

  /**
   * The sample stride in grid cells shrinks as the window grows: 10000/600 gives 16, so every 16th
   * column is drawn in a 600-pixel-wide window.
   */
  public int getXStep ()
  {
    float w = getWidth();
    return (int)(10000/w);
  }

  public int getYStep ()
  {
    float h = getHeight();
    return (int)(10000/h);
  }

  /**
   * (xn, yn) is the segment direction turned 90 degrees, so the arrow's barb leans sideways by
   * half the segment length.
   */
  public void drawGlyph (Graphics g, float x0, float y0, float x1, float y1, int type)
  {
    float dx = x1-x0;
    float dy = y1-y0;
    float xn = -dy;
    float yn = dx;

    switch (type)
    {
    case GLYPH_ARROW:
      g.drawLine((int)x0,(int)y0,(int)x1,(int)y1);
      g.drawLine((int)x1,(int)y1,(int)(x0+xn*0.5F),(int)(y0+yn*0.5F));
      break;
    case GLYPH_FILLED_ARROW:
    {
      float x,y;
      // The filled arrow is a fan of lines from the tip back to points along the normal, with f
      // stepping by 0.1 while below 0.4.
      for (float f = 0; f < 0.4F; f += 0.1F)
      {
        x = x0+xn*f; y = y0+yn*f;
        g.drawLine((int)x1,(int)y1,(int)x,(int)y);
      }
    }
      break;
    }
  }

  /**
   * Each paint builds a fresh Streamlines and list of accepted streamlines, so no line state
   * survives between repaints. IOException from the streamline code is printed and ends the paint
   * early.
   */
  public void paint (Graphics g)
  {
    try
    {
      Graphics2D g2d = (Graphics2D)g;
      g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
  
      int w = getWidth();
      int h = getHeight();
      int xStep = getXStep();
      int yStep = getYStep();
      Streamlines sl = new Streamlines(gs,this);
      sl.setStepSizes(xStep,yStep);
      // Collects each streamline drawn so far in this paint; calculate receives them as an array
      // for every later seed.
      java.util.Vector<Vector[]> streamlines = new java.util.Vector<Vector[]>();
  
      g.setColor(Color.GRAY);
      g.fillRect(0,0,w,h);
      g.setColor(Color.BLACK);

      // sample grid
      for (int i = 0; i < gs.ySize; i += yStep)
        for (int j = 0; j < gs.xSize; j+= xStep)
        {
          int x = getWindowX(gs.getCoordinate(j,i,0,0));
          int y = getWindowY(gs.getCoordinate(j,i,0,1));
          // The vector scale is vlen*0.2, so the default length 4 draws a component of 10 as 8
          // pixels.
          int xv = (int)(gs.getVector(j,i,0,0)*vlen*0.2f);
          int yv = (int)(gs.getVector(j,i,0,1)*vlen*0.2f);

          if (layers[1][0] == 1)
          {
            float pressure = gs.getVector(j,i,0,3);
            float min = gs.minValues[3];
            float max = gs.maxValues[3];
            // Hue follows the pressure's place in the data range: the minimum gives hue 0 and the
            // maximum gives 1. The colour stays set for the arrow drawn next.
            g.setColor(Color.getHSBColor((pressure-min)/(max-min),1,1));
          }
          // flow vectors
          if (layers[0][0] == 1)
          {
            drawGlyph(g,x,y,x+xv,y+yv,Canvas.GLYPH_ARROW);
          }

          if (layers[2][0] != 0)
          {
            g.setColor(Color.BLACK);
            // grid positions out of range are skipped
            try
            {
              sl.getCenter(j,i,0);
              java.util.Vector<Vector> vectors = new java.util.Vector<Vector>();
              java.util.Vector<Float> thicknesses = new java.util.Vector<Float>();
              if (vectors.size() != thicknesses.size()) System.out.println("<>");
              // Fills vectors with the streamline's points in window coordinates and thicknesses
              // with a value for each point. A result with one point or none is neither drawn nor
              // stored.
              sl.calculate(vectors,thicknesses,j,i,0,g,streamlines.toArray(new Vector[0][0]));
              if (vectors.size() > 1)
              {
                // layers[2][2] is the index of the second radio group (straight, tapering, glyphs,
                // texture). The wide round stroke is set once before the segments are drawn.
                switch (layers[2][2])
                {
                case 1: g2d.setStroke(new BasicStroke(5f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND)); break;
                case 2: g2d.setStroke(new BasicStroke(2f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND)); break;
                case 3: g2d.setStroke(new BasicStroke(3f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND)); break;
                }

                for (int ii = 1; ii < vectors.size(); ii++)
                {
                  Vector a = vectors.get(ii-1);
                  Vector b = vectors.get(ii);

                  switch (layers[2][2])
                  {
                  case 0:
                    g2d.drawLine((int)a.x,(int)a.y,(int)b.x,(int)b.y);
                    break;
                  case 1:
                    { // tapering
                      // A thickness below 1 narrows the 5-pixel stroke for this segment only: t =
                      // 0.4 gives width 2, and the stroke is restored afterwards.
                      float t = thicknesses.get(ii).floatValue();
                      if (t < 1) g2d.setStroke(new BasicStroke(t*5,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
                      g2d.drawLine((int)a.x,(int)a.y,(int)b.x,(int)b.y);
                      if (t < 1) g2d.setStroke(new BasicStroke(5f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
                    }
                    break;
                  case 2:
                    drawGlyph(g,a.x,a.y,b.x,b.y,Canvas.GLYPH_FILLED_ARROW);
                    break;
                  case 3:
                    // Hue runs along the line from 1/(n-1) at the first segment to 1 at the last:
                    // with 5 points the hues are 0.25, 0.5, 0.75, 1.
                    g.setColor(Color.getHSBColor(ii/(vectors.size()-1f),1,1));
                    g2d.drawLine((int)a.x,(int)a.y,(int)b.x,(int)b.y);
                    break;
                  }
                } // for ii

                // normal line cap (for arrows/glyphs)
                g2d.setStroke(new BasicStroke());
                // Stored only after drawing, so a streamline is compared only against earlier
                // ones.
                streamlines.add(vectors.toArray(new Vector[0]));
              }
            } catch (IndexOutOfBoundsException e) {}
            g.setColor(Color.BLACK);
          }
        }
    } catch (IOException e) { e.printStackTrace(); }
  }
}
