/*
 * Spinner number model that steps by multiplying and dividing instead of adding and subtracting.
 * Next multiplies the current value by the step, previous divides by it, and both results keep the
 * current value's numeric type and are clamped to the model's bounds. With step 10, 0.001 goes up
 * to 0.01 and back down to 0.001.
 */
package gui;

import javax.swing.SpinnerNumberModel;

public class MultiplySpinnerNumberModel extends SpinnerNumberModel {
    private static final long serialVersionUID = 1L;

    public MultiplySpinnerNumberModel(Number value, Comparable minimum, Comparable maximum, Number stepSize) {
        super(value, minimum, maximum, stepSize);
    }
    
    /**
     * Clamping after the multiply means with maximum 1.0 and step 10, the value 0.5 goes to 1.0
     * rather than 5.0.
     */
    @SuppressWarnings("unchecked")
    public Object getNextValue() {
        Number value = (Number) getValue();
        Number stepSize = getStepSize();
        Number newValue;
        
        if ((value instanceof Float) || (value instanceof Double)) {
            double v = value.doubleValue() * stepSize.doubleValue();
            if (value instanceof Double)
                newValue = new Double(v);
            else
                newValue = new Float(v);
        } else {
            // Whole-number types multiply as long, then narrow to the value's own type, so an
            // Integer result is cast back from long.
            long v = value.longValue() * stepSize.longValue();
            if (value instanceof Long)
                newValue = new Long(v);
            else if (value instanceof Integer)
                newValue = new Integer((int) v);
            else if (value instanceof Short)
                newValue = new Short((short) v);
            else
                newValue = new Byte((byte) v);
        }
        
        // Maximum is checked before minimum, so when both apply the minimum wins.
        if(getMaximum() != null && getMaximum().compareTo(newValue) < 0)
            newValue = (Number) getMaximum();
        
        if(getMinimum() != null && getMinimum().compareTo(newValue) > 0)
            newValue = (Number) getMinimum();
        
        return newValue;
    }

    /**
     * Division makes repeated presses from 1.0 with step 10 give 0.1, then 0.01, until the minimum
     * stops it.
     */
    @SuppressWarnings("unchecked")
    public Object getPreviousValue() {
        Number value = (Number) getValue();
        Number stepSize = getStepSize();
        Number newValue;

        if ((value instanceof Float) || (value instanceof Double)) {
            double v = value.doubleValue() / stepSize.doubleValue();
            if (value instanceof Double)
                newValue = new Double(v);
            else
                newValue = new Float(v);
        } else {
            // A zero integer step would divide by zero, so the value is returned unchanged in that
            // case; with a floating step of zero, division gives infinity, which a maximum then
            // clamps.
            long v = stepSize.longValue() != 0 ? value.longValue() / stepSize.longValue() : value.longValue();
            if (value instanceof Long)
                newValue = new Long(v);
            else if (value instanceof Integer)
                newValue = new Integer((int) v);
            else if (value instanceof Short)
                newValue = new Short((short) v);
            else
                newValue = new Byte((byte) v);
        }
        
        if(getMaximum() != null && getMaximum().compareTo(newValue) < 0)
            newValue = (Number) getMaximum();
        
        if(getMinimum() != null && getMinimum().compareTo(newValue) > 0)
            newValue = (Number) getMinimum();
     
        return newValue;
    }
}
