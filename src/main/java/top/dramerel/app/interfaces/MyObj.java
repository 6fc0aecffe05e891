package top.dramerel.app.interfaces;

/**
 * A value whose listener is told on every setValue, even when the same value is set again.
 */
public class MyObj {

    private Object value;
    private VariableChangeListener variableChangeListener;

    public MyObj(Object value) {
        this.value = value;
    }

    public void setValue(Object value) {
        this.value = value;
        if (variableChangeListener != null)
            variableChangeListener.onVariableChanged(value);
    }

    public void setVariableChangeListener(VariableChangeListener variableChangeListener) {
        this.variableChangeListener = variableChangeListener;
    }

    public interface VariableChangeListener {
        void onVariableChanged(Object... newValue);
    }
}
