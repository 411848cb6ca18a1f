/*
 * Tests a single value against one stored operand using a chosen comparison, and saves or restores
 * that operator and operand as an XML element. passesFilter picks a branch by operator. The three
 * text operators compare lowercased toString forms. The equality and ordering operators compare as
 * doubles when both sides are Numbers, and otherwise fall back to equals or String.compareTo.
 * toXML writes the operator as an attribute and the operand as hex text of Java serialization, and
 * fromXML reads that element back through SAVED_VALUES.
 */
package com.telletro.prop.gui.filter;

import com.telletro.prop.io.HexInputStream;
import com.telletro.prop.io.HexOutputStream;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FilterImpl implements Filter {
    public enum ComparisonOperator {
        Equal, NotEqual, LessThan, LessThanEqual, GreaterThan, GreaterThanEqual, StartsWith, Contains, EndsWith
    }

    /**
     * While this is null no branch in passesFilter matches, so every non-null object passes.
     */
    private ComparisonOperator operator;

    /**
     * Null here means passesFilter accepts a null object.
     */
    private Comparable operand = null;

    /**
     * Lets a saved filter load only what it holds: the values it compares
     * (numbers and other comparables, with their primitive fields) and the
     * set of them that a {@link SimpleFilterImpl} keeps (a HashSet, read
     * through an array of map entries).
     */
    static final ObjectInputFilter SAVED_VALUES = info -> {
        Class<?> c = info.serialClass();
        // Unwraps array types to their element type, so Map.Entry[][] is checked as Map.Entry.
        while (c != null && c.isArray())
            c = c.getComponentType();
        // serialClass is null when the filter is asked only about stream limits rather than a
        // class, and that case is allowed.
        return (c == null || c.isPrimitive() || c == HashSet.class || c == Map.Entry.class || Number.class.isAssignableFrom(c)
                || Comparable.class.isAssignableFrom(c)) ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
    };

    public FilterImpl() {
    }

    public FilterImpl(final Comparable operand) {
        this.operand = operand;
    }

    public FilterImpl(final Comparable operand,
            final ComparisonOperator operator) {
        this(operand);
        this.operator = operator;
    }

    public boolean passesFilter(final Object obj) {
        boolean passesFilter = true;

        // A null object passes only when the operand is also null, whatever the operator.
        if (obj == null) {
            if (operand == null) {
                return true;
            }
            return false;
        }

        if (ComparisonOperator.StartsWith.equals(operator)) {
            // Case is ignored: object "HelloWorld" with operand "hello" becomes
            // "helloworld".startsWith("hello"), which is true.
            passesFilter = obj.toString().toLowerCase().startsWith(
                    operand.toString().toLowerCase());
        } else if (ComparisonOperator.EndsWith.equals(operator)) {
            passesFilter = obj.toString().toLowerCase().endsWith(
                    operand.toString().toLowerCase());
        } else if (ComparisonOperator.Contains.equals(operator)) {
            passesFilter = obj.toString().toLowerCase().indexOf(
                    operand.toString().toLowerCase()) >= 0;
        } else if (ComparisonOperator.Equal.equals(operator)) {
            // Comparing as doubles lets different number types match: Integer 5 and Double 5.0 are
            // not equals, but 5.0 == 5.0 passes.
            if (obj instanceof Number && operand instanceof Number) {
                passesFilter = ((Number) obj).doubleValue() == ((Number) operand)
                        .doubleValue();
            } else {
                passesFilter = obj.equals(operand);
            }
        } else if (ComparisonOperator.NotEqual.equals(operator)) {
            if (obj instanceof Number && operand instanceof Number) {
                passesFilter = ((Number) obj).doubleValue() != ((Number) operand)
                        .doubleValue();
            } else {
                passesFilter = !obj.equals(operand);
            }
        } else if (ComparisonOperator.LessThan.equals(operator)) {
            if (obj instanceof Number && operand instanceof Number) {
                passesFilter = ((Number) (obj)).doubleValue() < ((Number) (operand))
                        .doubleValue();
            } else {
                // Without two Numbers the ordering is lexicographic on toString, so Integer 10
                // against String "9" gives "10".compareTo("9") < 0 and passes LessThan.
                passesFilter = obj.toString().compareTo(operand.toString()) < 0;
            }
        } else if (ComparisonOperator.LessThanEqual.equals(operator)) {
            if (obj instanceof Number && operand instanceof Number) {
                passesFilter = ((Number) (obj)).doubleValue() <= ((Number) (operand))
                        .doubleValue();
            } else {
                passesFilter = obj.toString().compareTo(operand.toString()) <= 0;
            }
        } else if (ComparisonOperator.GreaterThan.equals(operator)) {
            if (obj instanceof Number && operand instanceof Number) {
                passesFilter = ((Number) (obj)).doubleValue() > ((Number) (operand))
                        .doubleValue();
            } else {
                passesFilter = obj.toString().compareTo(operand.toString()) > 0;
            }
        } else if (ComparisonOperator.GreaterThanEqual.equals(operator)) {
            if (obj instanceof Number && operand instanceof Number) {
                passesFilter = ((Number) (obj)).doubleValue() >= ((Number) (operand))
                        .doubleValue();
            } else {
                passesFilter = obj.toString().compareTo(operand.toString()) >= 0;
            }
        }

        return passesFilter;
    }

    public Object getOperand() {
        return operand;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public void setOperator(final ComparisonOperator operator) {
        this.operator = operator;
    }

    /**
     * Both this accessor and its setter read and write the same field as getOperator and
     * setOperator.
     */
    public ComparisonOperator getOperatorName() {
        return operator;
    }

    public void setOperatorName(final ComparisonOperator operatorName) {
        this.operator = operatorName;
    }

    public void setOperand(final Comparable object) {
        operand = object;
    }

    public String toString() {
        return operator + " " + (operand == null ? "null" : operand.toString());
    }

    public void fromXML(final org.w3c.dom.Node node) {
        // Expects the first child of the node to be the filter element that toXML appended.
        final org.w3c.dom.Element filter = (org.w3c.dom.Element) node
                .getFirstChild();

        // The operator is set before decoding starts, so it keeps its new value even when the
        // operand fails to load. An unknown name makes valueOf throw outside the try.
        operator = ComparisonOperator.valueOf(filter.getAttribute("operator"));

        try {
            final ObjectInputStream ois = new ObjectInputStream(new HexInputStream(filter
                    .getTextContent()));
            // The filter is installed before readObject, so every class in the stream is checked
            // against SAVED_VALUES.
            ois.setObjectInputFilter(SAVED_VALUES);
            operand = (Comparable) ois.readObject();
            ois.close();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public void toXML(final org.w3c.dom.Node node) {
        final org.w3c.dom.Element filter = node.getOwnerDocument()
                .createElement("filter");
        node.appendChild(filter);

        filter.setAttribute("operator", operator.toString());

        try {
            // The operand must implement Serializable, because the cast is not covered by the
            // IOException handler.
            filter.setTextContent(HexOutputStream
                    .objectToHex((Serializable) operand));
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }
}
