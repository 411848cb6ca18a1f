/*
 * Tests single values against one comparison operator and a Comparable operand, and saves that
 * pair to an XML element and reads it back. passesFilter picks a branch by operator. The text
 * operators compare lowercased toString forms. The equality and ordering operators compare double
 * values when the value and the operand are both Numbers, and otherwise fall back to equals or
 * string order. Saving hex-encodes the Java-serialized operand, and reading it back limits
 * deserialization to the classes SAVED_VALUES allows.
 */
package com.altemex.util.gui.filter;

import com.altemex.util.io.HexInputStream;
import com.altemex.util.io.HexOutputStream;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FilterImpl implements Filter {
   
   public static enum ComparisonOperator {
      Equal, NotEqual, LessThan, LessThanEqual, GreaterThan, GreaterThanEqual, StartsWith, Contains, EndsWith
   };
      
   private ComparisonOperator operator;
   
   /**
    * Null by default; only a null operand lets a null object pass.
    */
   private Comparable operand = null;   

   /**
    * Applied while reading the operand back: array types are unwrapped to their element type, then
    * primitives, HashSet, Map.Entry, Number subclasses and Comparable implementations are allowed,
    * a null class is allowed, and every other class is rejected.
    */
   static final ObjectInputFilter SAVED_VALUES = info -> {
      Class<?> c = info.serialClass();
      while (c != null && c.isArray())
         c = c.getComponentType();
      return (c == null || c.isPrimitive() || c == HashSet.class || c == Map.Entry.class || Number.class.isAssignableFrom(c)
            || Comparable.class.isAssignableFrom(c)) ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
   };
   
   public FilterImpl() {
      super();
   }   
   
   public FilterImpl(Comparable operand) {
	   this.operand = operand;
   }
   
   public FilterImpl (Comparable operand, ComparisonOperator operator) {
      this(operand);
      this.operator = operator;
   }
   
   public boolean passesFilter (Object obj) {
      
      // Stays true when operator is null, so with no operator set any non-null object passes.
      boolean passesFilter = true;

      // If the object is null, it only passes if the operand is also null
      if (obj == null) {
         if (this.operand == null) {
            return true;
         }
         else {
            return false;
         }
      }
      else if (ComparisonOperator.StartsWith.equals (this.operator)) {
         // Case-insensitive: the object "Apple" with the operand "ap" passes.
         passesFilter = obj.toString().toLowerCase().startsWith(this.operand.toString().toLowerCase());
      }
      else if (ComparisonOperator.EndsWith.equals (this.operator)) {
         passesFilter = obj.toString().toLowerCase().endsWith(this.operand.toString().toLowerCase());
      } else if (ComparisonOperator.Contains.equals(this.operator)) {
         passesFilter = obj.toString().toLowerCase().indexOf(this.operand.toString().toLowerCase()) >= 0;
      } else if (ComparisonOperator.Equal.equals(this.operator)) {
         // Comparing double values makes Integer 3 equal to Double 3.0, which equals alone would
         // reject.
         if (obj instanceof Number && operand instanceof Number) {
            passesFilter = ((Number) obj).doubleValue() == ((Number) operand).doubleValue();
         }
         else { // Not both numbers, fall back to equals
            passesFilter = obj.equals(this.operand);
         }
      } else if (ComparisonOperator.NotEqual.equals(this.operator)) {
         if (obj instanceof Number && operand instanceof Number) {
            passesFilter = ((Number) obj).doubleValue() != ((Number) operand).doubleValue();
         }
         else { // Not both numbers, fall back to equals
            passesFilter = ! obj.equals(this.operand);
         }
      } else if (ComparisonOperator.LessThan.equals(this.operator)) {
         // Non-numeric ordering uses String.compareTo on the toString forms, so "10" sorts before
         // "9".
         passesFilter = bothNumbers(obj) ? ((Number)obj).doubleValue() < ((Number)this.operand).doubleValue() : obj.toString().compareTo(this.operand.toString()) < 0;
      } else if (ComparisonOperator.LessThanEqual.equals(this.operator)) {
         passesFilter = bothNumbers(obj) ? ((Number)obj).doubleValue() <= ((Number)this.operand).doubleValue() : obj.toString().compareTo(this.operand.toString()) <= 0;
      } else if (ComparisonOperator.GreaterThan.equals(this.operator)) {
         passesFilter = bothNumbers(obj) ? ((Number)obj).doubleValue() > ((Number)this.operand).doubleValue() : obj.toString().compareTo(this.operand.toString()) > 0;
      } else if (ComparisonOperator.GreaterThanEqual.equals(this.operator)) {
         passesFilter = bothNumbers(obj) ? ((Number)obj).doubleValue() >= ((Number)this.operand).doubleValue() : obj.toString().compareTo(this.operand.toString()) >= 0;
      }
      
      return passesFilter;
   }
   
   private boolean bothNumbers(Object obj) {
      return obj instanceof Number && this.operand instanceof Number;
   }
   
   public Object getOperand() {
      return this.operand;
   }
   
   public ComparisonOperator getOperator() {
      return this.operator;
   }
   
   public void setOperator(ComparisonOperator operator) {
      this.operator = operator;
   }
   
   /**
    * Alias of getOperator and setOperator, exposed as the operatorName bean property.
    */
   public ComparisonOperator getOperatorName() {
      return this.operator;
   }
   
   public void setOperatorName(ComparisonOperator operatorName) {
      this.operator = operatorName;
   }
   
   public void setOperand(Comparable operand) {
      this.operand = operand;
   }
   
   public String toString() {
      return this.operator + " " + (this.operand == null ? "null" : this.operand.toString());
   }

   public void fromXML (Node node) {
      // <filter operator="LessThan">hex-encoded serialized operand</filter>
      Element filter = (Element) node.getFirstChild();
      this.operator = ComparisonOperator.valueOf(filter.getAttribute("operator"));
      try {
         ObjectInputStream ois = new ObjectInputStream(new HexInputStream(filter.getTextContent()));
         ois.setObjectInputFilter(SAVED_VALUES);
         this.operand = (Comparable) ois.readObject();
         ois.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void toXML (Node node) {
      Element filter = node.getOwnerDocument().createElement("filter");
      node.appendChild(filter);
      filter.setAttribute("operator", this.operator.toString());
      try {
         // The hex text of the serialized operand is what fromXML decodes back.
         filter.setTextContent(HexOutputStream.objectToHex((Serializable)this.operand));
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

}
