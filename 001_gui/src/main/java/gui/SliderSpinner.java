/*
 * Keeps a slider and a spinner showing one number in step, for either Integer or Double values,
 * and re-announces settled changes to its own ChangeListeners. For Double values the slider works
 * on an integer scale of value×10000, and the panel shows only the spinner and a fine-tuning
 * checkbox; for Integer values it shows the slider and the spinner. Spinner edits move the slider,
 * and the slider's change event is what updates the spinner and notifies listeners. getValue
 * reports the value cached from the construction or the last spinner change.
 */
package gui;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

public class SliderSpinner extends JPanel implements ChangeListener, ItemListener {

   private static final long serialVersionUID = 1L;
   JSlider slider;
   JSpinner spinner;
   JCheckBox fineTuning;
   JLabel label;
   /**
    * Exactly one of these flags is set when current and max values are both Integer or both
    * Double; otherwise neither is set, the slider keeps the 1..50 defaults below, and getValue
    * returns null.
    */
   boolean doubleInstance = false;
   boolean intInstance = false;
   private EventListenerList listenerList = new EventListenerList();
   ChangeEvent ev = null;
   int currentValueInt;
   double currentValueDouble;


   public SliderSpinner(String label, Number currentValue, Number minValue, Number maxValue, Number stepValue) {
      this.label = new JLabel(label);
      if (currentValue instanceof Integer && maxValue instanceof Integer)
         intInstance = true;
      if (currentValue instanceof Double && maxValue instanceof Double)
         doubleInstance = true;
      int minValueP = 1;
      int maxValueP = 50;
      int currentValueP = 25;

      // Internal frame
      this.setLayout(new FlowLayout());

      // Spinner
      spinner = new JSpinner();

      // Models
      if (intInstance) {
         minValueP = (Integer)minValue;
         maxValueP = (Integer)maxValue;
         currentValueP = (Integer)currentValue;
         currentValueInt = currentValueP;
         spinner.setModel(new SpinnerNumberModel(currentValue,
                 Integer.valueOf(minValueP), Integer.valueOf(maxValueP), stepValue));
      }
      if (doubleInstance) {
         // Double bounds are scaled by 10000 and truncated for the slider, e.g. max 1.0 gives
         // 10000 and current 0.25 gives 2500.
         minValueP = (int)((Double)minValue*10000);
         maxValueP = (int)((Double)maxValue*10000);
         currentValueP = (int)((Double)currentValue*10000);
         currentValueDouble = (Double)currentValue;
         spinner.setModel(new MultiplySpinnerNumberModel(currentValue,
                 minValue.doubleValue(), maxValue.doubleValue(), stepValue));
         JSpinner.NumberEditor ne = new JSpinner.NumberEditor(spinner, "0.0000");
         spinner.setEditor(ne);
      }

      // Slider
      slider = new JSlider(JSlider.HORIZONTAL, minValueP, maxValueP, currentValueP);
      // With max 100 the major ticks fall every 10; a max below 10 gives a spacing of 0.
      slider.setMajorTickSpacing(maxValueP/10);
      slider.setMinorTickSpacing(1);
      slider.setSnapToTicks(true);
      slider.setPaintTicks(true);
      slider.addChangeListener(this);
      spinner.addChangeListener(this);

      // Fine tuning checkbox
      if (doubleInstance) {
         fineTuning = new JCheckBox("Fine Tuning");
         fineTuning.addItemListener(this);
      }

      // Layouts
      add(this.label);
      // The slider is still built and listened to for Double values, so it keeps tracking the
      // spinner without being shown.
      if (intInstance) {add(slider);}
      add(spinner);
      if (doubleInstance) {add(fineTuning);}
   }

   public void stateChanged(ChangeEvent event){
      Object e = event.getSource();
      // A spinner change updates the cache and then sets the slider; the slider's own event comes
      // back into this method, and that branch fires listeners.
      if (e instanceof JSpinner) {
         JSpinner s = (JSpinner)e;
         if (intInstance) {
            currentValueInt = (Integer)s.getValue();
            slider.setValue((Integer)s.getValue());
         }
         if (doubleInstance) {
            currentValueDouble = (Double)s.getValue();
            // Rounding here, unlike the truncation in the constructor, maps 0.12345 to slider
            // position 1235.
            slider.setValue((int)Math.round(((Double)s.getValue())*10000));
         }
      }
      if (e instanceof JSlider) {
         JSlider s = (JSlider)e;
         // Events while the knob is still being dragged are ignored, so the spinner and listeners
         // see only the released value.
         if (!s.getValueIsAdjusting()) {
            if (intInstance) {
               spinner.setValue(s.getValue());
            }
            if (doubleInstance) {
               Double f = new Double((double)s.getValue()/10000);
               spinner.setValue(f);
            }
            fireChange(event);
         }

      }
   }

   public Number getValue() {
      Number ret = null;
      if (intInstance) ret = currentValueInt;
      if (doubleInstance) ret = currentValueDouble;
      return ret;
   }

   public void itemStateChanged(ItemEvent e) {
      if(e.getSource() == fineTuning) {
         SpinnerNumberModel temp = (SpinnerNumberModel)spinner.getModel();
         // Selecting swaps in a plain model with step 0.0001 and deselecting swaps in the multiply
         // model with 10; each keeps the current value and bounds of the model being replaced.
         if(e.getStateChange() == ItemEvent.SELECTED)
            spinner.setModel(new SpinnerNumberModel((Number)temp.getValue(), temp.getMinimum(), temp.getMaximum(), new Double(0.0001)));
         if(e.getStateChange() == ItemEvent.DESELECTED ) 
            spinner.setModel(new MultiplySpinnerNumberModel((Number)temp.getValue(), temp.getMinimum(), temp.getMaximum(), new Double(10)));
      }
   }
   // Event listeners ############
   public void addListener(ChangeListener listener) {
      listenerList.add(ChangeListener.class, listener);
   }
   public void removeListener(ChangeListener listener) {
      listenerList.remove(ChangeListener.class, listener);
   }
   protected void fireChange(ChangeEvent event) {
      Object[] listeners = listenerList.getListenerList();
      // EventListenerList stores class/listener pairs, so the loop steps by two from the end and
      // the most recently added listener is called first; one event with this panel as its source
      // is made once and reused.
      for (int i = listeners.length-2; i>=0; i-=2) {
         if (listeners[i] == ChangeListener.class) {
            if (ev == null)
               ev = new ChangeEvent(this);
            ((ChangeListener)listeners[i+1]).stateChanged(ev);
         }
      }
   }

}
