// Stand-in for Cling 1.x org.teleal.cling.model.state.StateVariableValue (the value of one state variable;
// toString gives the value as text).
package org.teleal.cling.model.state;

public class StateVariableValue {

    private final String variableName;
    private final Object value;

    public StateVariableValue(String variableName, Object value) {
        this.variableName = variableName;
        this.value = value;
    }

    public String getVariableName() {
        return variableName;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value.toString();
    }
}
