/*
 * Builds the left-hand control column and ties every control to the shared GridStore and Canvas.
 * Choosing a data-set folder loads its .gri grid and its .dat vector files. With several .dat
 * files, a background thread cycles through them and asks for repaints, producing an animation;
 * the previous thread is stopped before a new one starts. Checkboxes and radio groups write into
 * canvas.layers, and sliders write vlen, dsep and dtest. The sliders do not repaint by themselves,
 * so the update button triggers the redraw.
 */
package braveza;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ControlPanel extends JPanel
{
  /**
   * The animation thread for the current data set, or null when no data set has more than one .dat
   * file.
   */
  protected Thread reloadThread = null;

  public ControlPanel (final GridStore gs, final Canvas canvas)
  {
    setLayout(new BorderLayout());
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    add(buttonPanel,BorderLayout.NORTH);
    GridBagConstraints gc = new GridBagConstraints();

    JPanel filePanel = new JPanel(new BorderLayout());
    filePanel.add(new JLabel("data set:"),BorderLayout.NORTH);
    { // data set list
      System.out.println(new File("data").list()[0]);
      // Data sets are looked up under "data" relative to the working directory.
      String files[] = new File("data").list();
      java.util.Vector<String> fileVector = new java.util.Vector<String>();
      for (int i = 0; i < files.length; i++)
      {
        String file = files[i];
        // Hidden entries and plain files are left out of the list: each data set is a folder.
        if (!file.startsWith(".") && new File("data",file).isDirectory()) fileVector.add(file);
      }
      final JList fileList = new JList(fileVector.toArray());
      fileList.addListSelectionListener(new ListSelectionListener()
      {
        public void valueChanged (ListSelectionEvent e)
        {
          // Skips intermediate selection events, so a data set loads only once its selection has
          // settled.
          if (e.getValueIsAdjusting()) return;

          final String basename = fileList.getSelectedValue().toString();

          // Reset on every selection, so the flag stays true only while that one folder is loaded.
          gs.xyexchanged = false;
          if ("hurricane_p_tc_singletime10".equals(basename)) gs.xyexchanged = true;

          final String dir = "data/"+basename;
          final String basepath = dir+"/"+basename;
          final String filenames[] = new File(dir).list();
          // Sorting the listing fixes the order of the .dat frames in the animation loop.
          Arrays.sort(filenames);

          try
          {
            // interrupt then join makes sure the old thread has stopped before loadGrid replaces
            // the grid it is reading from.
            if (reloadThread != null)
            {
              try
              {
                reloadThread.interrupt();
                System.out.println("waiting for thread...");
                reloadThread.join();
                System.out.println("prev thread killed");
              }
              catch (InterruptedException ex) { ex.printStackTrace(); }
              reloadThread = null;
            }
  
            // The grid file takes the folder's own name, so data/x must contain data/x/x.gri.
            gs.loadGrid(basepath+".gri",true);

            final java.util.Vector<String> v = new java.util.Vector<String>();
            for (int i = 0; i < filenames.length; i++)
            {
              String filename = filenames[i];
              if (filename.endsWith(".dat"))
              {
                v.add(filename);
              }
            }

            // With no .dat files the new grid stays loaded but no vectors are loaded and nothing
            // repaints.
            if (v.size() < 1) return;

            if (v.size() > 1)
            {
              reloadThread = new Thread()
                {
                  public void run ()
                  {
                    // The flag is checked only after a full pass over the files. Once interrupted,
                    // each later sleep throws at once and re-sets the flag, so the pass runs to
                    // its end without pauses and the loop then exits.
                    while (!isInterrupted())
                      for (int i = 0; i < v.size(); i++)
                      {
                        try
                        {
                          gs.loadVectors(dir+"/"+v.get(i),true);
                          // The repaint is handed to the Swing event thread, while loading stays
                          // on this background thread.
                          SwingUtilities.invokeLater(new Runnable()
                          {
                            public void run ()
                            {
                              canvas.repaint();
                            }
                          });
                          // A 50 ms pause between frames, plus the load time, sets the animation
                          // speed.
                          Thread.sleep(50);
                        }
                        catch (IOException e) { e.printStackTrace(); }
                        catch (InterruptedException e) { interrupt(); }
                      }
                  }
                };
              reloadThread.start();
            }
            else
            {
              // A single frame is loaded on the event thread and painted once, with no background
              // thread.
              gs.loadVectors(dir+"/"+v.get(0),true);
              canvas.repaint();
            }

          } catch (IOException ex) { ex.printStackTrace(); }
        }
      });
      filePanel.add(new JScrollPane(fileList),BorderLayout.CENTER);
    }
    gc.gridy = 0; gc.insets = new Insets(4,4,8,8); gc.fill = GridBagConstraints.HORIZONTAL;
    buttonPanel.add(filePanel,gc);

    // Five columns per row. Each layer fills one column for its checkbox and one for each option
    // group, then pads with empty labels so the next layer starts on a new row.
    JPanel layerPanel = new JPanel(new GridLayout(0,5));
    String layerNames[][] =
      {
        {"vectors"},
        {"pressure"},
        {"streamlines","o:euler|runge-kutta","o:straight|tapering|glyphs|texture"},
      };
    for (int layerIdx = 0; layerIdx < layerNames.length; layerIdx++)
    {
      final int layer = layerIdx;
      String controlTexts[] = layerNames[layerIdx];
      // Each layer's row has one slot per control text: slot 0 for the checkbox and slot k for the
      // k-th option group, holding the chosen option's index.
      canvas.layers[layerIdx] = new int[controlTexts.length];

      final JCheckBox cb = new JCheckBox(controlTexts[0],layerIdx == 0);
      // Keeps the model in step with the checkbox, which starts checked only for the first layer.
      if (layerIdx == 0) canvas.layers[layer][0] = 1;
      cb.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent e)
        {
          if (cb.isSelected()) canvas.layers[layer][0] = 1;
          else canvas.layers[layer][0] = 0;
          canvas.repaint();
        }
      });
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(cb,BorderLayout.NORTH);
      layerPanel.add(panel);

      for (int colIdx = 1; colIdx < controlTexts.length; colIdx++)
      {
        final int col = colIdx;
        String text = controlTexts[colIdx];

        // A control text of the form "o:a|b|c" becomes a radio group with options a, b and c.
        // Texts without the "o" prefix make no control here.
        String parts[] = text.split("[:]");

        if ("o".equals(parts[0]))
        {
          JPanel optionPanel = new JPanel(new GridLayout(0,1));

          parts = parts[1].split("[|]");
          ButtonGroup bg = new ButtonGroup();
          for (int k = 0; k < parts.length; k++)
          {
            System.out.println(parts[k]);
            // The first option starts selected, which matches the 0 that a new int array already
            // holds.
            JRadioButton rb = new JRadioButton(parts[k],k==0);
            final int optIdx = k;
            rb.addActionListener(new ActionListener()
            {
              public void actionPerformed (ActionEvent e)
              {
                // Stores the option's position, so for streamlines 0 is straight and 3 is texture
                // in the second group.
                canvas.layers[layer][col] = optIdx;
                canvas.repaint();
              }
            });
            bg.add(rb);
            optionPanel.add(rb);
          }
          panel = new JPanel(new BorderLayout());
          panel.add(optionPanel,BorderLayout.NORTH);
          layerPanel.add(panel);
        }
      }

      // padding to trigger wraparound
      for (int i = 0; i < 5-controlTexts.length; i++) layerPanel.add(new JLabel());
    }
    gc.gridy = 1;
    buttonPanel.add(layerPanel,gc);

    JPanel vectorPanel = new JPanel(new BorderLayout());
    vectorPanel.add(new JLabel("flow vector control:"),BorderLayout.NORTH);
    {
      JPanel vectorControlPanel = new JPanel(new GridLayout(0,1));
      final JLabel vectorLengthLabel = new JLabel();
      final JSlider vectorLengthSlider = new JSlider();
      vectorLengthSlider.setMinimum(0);
      vectorLengthSlider.setMaximum(100);
      // The listener is added before setValue, so the initial value fills in the label. The
      // slider's default of 50 differs from 4, so the change event fires.
      vectorLengthSlider.addChangeListener(new ChangeListener()
      {
        public void stateChanged (ChangeEvent e)
        {
          canvas.vlen = vectorLengthSlider.getValue();
          vectorLengthLabel.setText("length = "+canvas.vlen);
        }
      });
      vectorLengthSlider.setValue((int)canvas.vlen);
      vectorControlPanel.add(vectorLengthLabel);
      vectorControlPanel.add(vectorLengthSlider);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(vectorControlPanel,BorderLayout.WEST);
      vectorPanel.add(panel,BorderLayout.CENTER);
    }
    gc.gridy = 2;
    buttonPanel.add(vectorPanel,gc);

    JPanel streamlinePanel = new JPanel(new BorderLayout());
    streamlinePanel.add(new JLabel("streamline control:"),BorderLayout.NORTH);
    {
      JPanel streamlineSepControlPanel = new JPanel(new GridLayout(0,1));
      final JLabel dsepLabel = new JLabel();
      final JLabel dtestLabel = new JLabel();
      final JSlider dsepSlider = new JSlider();
      dsepSlider.setMinimum(0);
      dsepSlider.setMaximum(100);
      dsepSlider.addChangeListener(new ChangeListener()
      {
        public void stateChanged (ChangeEvent e)
        {
          int value = dsepSlider.getValue();
          // Stored squared, as Canvas expects, so position 18 gives 324.
          canvas.dsep = value*value;
          dsepLabel.setText("dsep = "+value);
        }
      });
      // Converts the squared default back to a slider position; sqrt(324) gives 18.
      dsepSlider.setValue((int)Math.sqrt(canvas.dsep));
      streamlineSepControlPanel.add(dsepLabel);
      streamlineSepControlPanel.add(dsepSlider);
      final JSlider dtestSlider = new JSlider();
      dtestSlider.setMinimum(0);
      dtestSlider.setMaximum(100);
      dtestSlider.addChangeListener(new ChangeListener()
      {
        public void stateChanged (ChangeEvent e)
        {
          int value = dtestSlider.getValue();
          canvas.dtest = value*value;
          dtestLabel.setText("dtest = "+value);
        }
      });
      dtestSlider.setValue((int)Math.sqrt(canvas.dtest));
      streamlineSepControlPanel.add(dtestLabel);
      streamlineSepControlPanel.add(dtestSlider);
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(streamlineSepControlPanel,BorderLayout.WEST);
      streamlinePanel.add(panel,BorderLayout.CENTER);
    }
    gc.gridy = 3;
    buttonPanel.add(streamlinePanel,gc);

    // Repaints with the current slider values; slider changes alone do not redraw.
    JButton updateButton = new JButton("update");
    updateButton.addActionListener(new ActionListener()
    {
      public void actionPerformed (ActionEvent e)
      {
        canvas.repaint();
      }
    });
    gc.gridy = 4; gc.fill = GridBagConstraints.NONE;
    buttonPanel.add(updateButton,gc);
  }
}
