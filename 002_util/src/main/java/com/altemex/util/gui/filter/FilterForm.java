/*
 * One criterion row of the filter editor: a combo box of comparison operators, an operand text
 * field, and a Remove button that asks the parent NestingFilterForm to drop the row. Static tables
 * map each FilterImpl.ComparisonOperator to its display label and back, so the combo holds labels
 * while filters hold enum values. formToFilter reads the row into a FilterImpl, and filterToForm
 * does the reverse for an existing filter.
 */
package com.altemex.util.gui.filter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicBorders;

public class FilterForm extends JPanel {

   private static final int DEFAULT_OPERAND_COLUMNS = 8;
   
   private NestingFilterForm parent = null;
   private JTextField operand = null;
   private JComboBox operator = null;
   /**
    * Display labels for operators; both maps and the label array are filled once in the static
    * block below.
    */
   private static final Map<FilterImpl.ComparisonOperator, String> strValues = new HashMap<FilterImpl.ComparisonOperator, String>();
   private static final Map<String, FilterImpl.ComparisonOperator> opValues = new HashMap<String, FilterImpl.ComparisonOperator>();
   private static final String[] operatorStrings;

   static {

      strValues.put (FilterImpl.ComparisonOperator.Equal, "=");
      strValues.put (FilterImpl.ComparisonOperator.NotEqual, "<>");
      strValues.put (FilterImpl.ComparisonOperator.LessThan, "<");
      strValues.put (FilterImpl.ComparisonOperator.LessThanEqual, "<=");
      strValues.put (FilterImpl.ComparisonOperator.GreaterThan, ">");
      strValues.put (FilterImpl.ComparisonOperator.GreaterThanEqual, ">=");
      strValues.put (FilterImpl.ComparisonOperator.StartsWith, "Starts With");
      strValues.put (FilterImpl.ComparisonOperator.EndsWith, "Ends With");
      strValues.put (FilterImpl.ComparisonOperator.Contains, "Contains");

      // Labels follow the enum's declaration order, so the combo lists =, <>, <, <=, >, >=, Starts
      // With, Contains, Ends With. An operator without a label falls back to its enum name.
      operatorStrings = new String[FilterImpl.ComparisonOperator.values().length];
      for(int i = 0; i < FilterImpl.ComparisonOperator.values().length; i++) {
         operatorStrings[i] = strValues.containsKey (FilterImpl.ComparisonOperator.values()[i]) ?
            strValues.get (FilterImpl.ComparisonOperator.values()[i]) : FilterImpl.ComparisonOperator.values()[i].toString();
         // Reverse map that formToFilter uses to turn the selected label back into the enum.
         opValues.put (operatorStrings[i], FilterImpl.ComparisonOperator.values()[i]);
      }

   }
   
   public FilterForm (NestingFilterForm parent) {
      super();
      this.parent = parent;
      this.setBorder(BasicBorders.getInternalFrameBorder());
      operator = new JComboBox(operatorStrings);
      this.add(operator);
      operand = new JTextField(DEFAULT_OPERAND_COLUMNS);
      this.add(operand);
      JButton remove = new JButton("Remove");
      // The parent is looked up at click time, so a parent set later through setFormParent
      // receives the removal.
      remove.addActionListener(new ActionListener() {
         
         public void actionPerformed(ActionEvent e) {
            getFormParent().removeFilter(FilterForm.this);
         }
      });
      this.add(remove);
   }
   
   /**
    * Uses the default locale, so the decimal and grouping separators accepted by formToFilter
    * depend on it.
    */
   private NumberFormat nf = NumberFormat.getInstance();
   
   /**
    * Builds a FilterImpl from the row and, when parent is non-null, also adds it to that
    * NestingFilter.
    */
   public Filter formToFilter (NestingFilter parent, Class operandType) throws IllegalArgumentException,
      SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, ParseException {
      Comparable operand = this.operand.getText();
      
      // For Number targets the text is parsed: NumberFormat.parse gives a Long for whole values
      // and a Double otherwise. For example, "42" becomes 42L, "2.5" in an English locale becomes
      // 2.5, and "12abc" becomes 12 because only the leading number is read. Text with no leading
      // number throws ParseException. Other target types keep the raw String.
      if(Number.class.isAssignableFrom(operandType)) {
         operand = (Comparable)nf.parse(operand.toString());
      }
      
      // FilterImpl compares two Numbers by double value, so a parsed Long 42 still matches a
      // Double 42.0 under Equal.
      Filter filter = FilterFactory.newFilter(opValues.get(operator.getSelectedItem()), operand);
      if(parent != null) {
         parent.addFilter(filter);
      }
      return filter;
   }
   
   /**
    * Creates a fresh row under parentForm and preselects the label of the filter's operator; a
    * null operand leaves the text field empty.
    */
   public static FilterForm filterToForm (Filter filter, NestingFilterForm parentForm) {
      FilterForm form = new FilterForm(parentForm);
      form.operator.setSelectedItem(strValues.get(filter.getOperator()));
      form.operand.setText(filter.getOperand() == null ? null : filter.getOperand().toString());
      return form;
   }
   
   /**
    * Changes the operand field from its default width of 8 columns.
    */
   public void setOperandColumns(int columns) {
      operand.setColumns(columns);
   }

   protected NestingFilterForm getFormParent () {
      return this.parent;
   }
   
   protected void setFormParent(NestingFilterForm form) {
      this.parent = form;
   }
   
}
