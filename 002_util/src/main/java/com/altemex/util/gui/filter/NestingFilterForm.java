/*
 * Builds a Swing panel tree that mirrors a nested boolean filter. Each form holds an operator
 * combo box, a column of child rows (plain criteria forms or further nested forms), and buttons
 * that add children or remove the form from its parent form. formToFilter walks the child rows
 * depth first and builds a NestingFilterImpl tree, with each child attaching its result to the
 * node passed down. filterToForm goes the other way, recursively building forms from a
 * NestingFilter's children. The GridBag layout puts the combo at column 0, row 0, the child list
 * at column 1, row 0, and the buttons beneath it at column 1, row 1.
 */
package com.altemex.util.gui.filter;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicBorders;

/**
 * This class is a ui representation of a Filter object.  it allows 
 * the user to construct nested criteria hierarchies in a graphical
 * fashion.
 * 
 * methods exist for converting the ui hierarchy to an actual criteria 
 * hierarchy and for converting a Filter back to a ui form.
 */
@SuppressWarnings({"unchecked"})
public class NestingFilterForm extends JPanel {
    
    private static final String ADD_EXPRESSION    = "Add Expr";
    private static final String ADD_CRITERIA      = "Add Criteria";
    private static final String REMOVE_EXPRESSION = "Remove Expr";
    
    // Child forms live here, one per grid row, and formToFilter reads them back in this component
    // order.
    JPanel                    fifPanel           = new FlexListPanel();
    JPanel                    buttonPanel        = new JPanel();
    
    JButton                   addFilterButton         = null;
    JButton                   addNestingFilterButton  = null;
    
    JComboBox                 operator           = null;
    GridBagLayout             gbl                = null;
    
    // The enclosing form, or null at the top level; it decides whether a remove button is created
    // and is what that button calls back into.
    NestingFilterForm         parent             = null;
    
    /** constructor for new top-level Filters.
     * 
     */
    public NestingFilterForm (){
        this(null);
    }

    /** Creates a new instance nested under the given parent form (may be null) */
    public NestingFilterForm (NestingFilterForm parent) {
        this.parent = parent;
        setBorder(BasicBorders.getInternalFrameBorder());
        gbl = new GridBagLayout();
        setLayout(gbl);
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridheight         = 1;
            gbc.gridwidth          = 1;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            
            // The combo is filled with every BooleanOperator.Type constant, so its selected item
            // is a Type, which is what getOperator casts it back to.
            operator = new JComboBox(BooleanOperator.Type.values());
            gbl.setConstraints(operator,gbc);
        }
        
        add(operator);
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 1;
            gbc.fill = GridBagConstraints.NONE;

            gbl.setConstraints(buttonPanel,gbc);
        }
        add(buttonPanel);
        {
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.fill = GridBagConstraints.BOTH;

            gbl.setConstraints(fifPanel,gbc);
        }
        
        add(fifPanel);
        
        addNestingFilterButton = new JButton(ADD_EXPRESSION);
        addNestingFilterButton.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent ae) {
                addNestingFilter();
                // Validating the root pane lays out the whole window again so the new row shows
                // up; the call is skipped while the form is not yet inside a window.
                if (NestingFilterForm.this.getRootPane() != null) NestingFilterForm.this.getRootPane().validate();
            } });
        buttonPanel.add(addNestingFilterButton);
        addFilterButton = new JButton(ADD_CRITERIA);
        addFilterButton.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent ae) {
                addFilter();
                if (NestingFilterForm.this.getRootPane() != null) NestingFilterForm.this.getRootPane().validate();
            } });
        buttonPanel.add(addFilterButton);
        
        // Only nested forms get a remove button, and it asks the parent form to drop this form
        // from the parent's child list.
        if (parent != null) {
            JButton removeNestingFilterButton = new JButton(REMOVE_EXPRESSION);
            removeNestingFilterButton.addActionListener(new ActionListener() { 
                public void actionPerformed(ActionEvent ae) {
                    NestingFilterForm.this.getFormParent().removeFilter(NestingFilterForm.this);
                    if (NestingFilterForm.this.getRootPane() != null) NestingFilterForm.this.getRootPane().validate();
                } });
            buttonPanel.add(removeNestingFilterButton);
        }
        
    }

    /***  i would return as a BooleanOperator.Type operatorName */
    public String getOperatorName () {
        // Returns the display text of the selected Type rather than the Type itself.
        return operator.getSelectedItem().toString();
    }
    
    public void setOperatorName (BooleanOperator.Type operatorName) {
        operator.setSelectedItem(operatorName);
    }
    
    public BooleanOperator.Type  getOperator () {
        return (BooleanOperator.Type ) operator.getSelectedItem();
    }
    
    public JPanel getFilterPanel () {
        return fifPanel;
    }
    
    // Takes a JPanel so that both criteria rows and nested forms can be removed through the same
    // call.
    public void removeFilter(JPanel fif) {
        fifPanel.remove(fif);
        if (getRootPane() != null) getRootPane().validate();
    }
    
    public void addFilter() {
        // The new criteria form is given this form as its parent and is appended as the last row.
        FilterForm fif = new FilterForm(this);
        addFilter(fif);
    }
    
    public void addFilter(FilterForm fif) {
        fifPanel.add(fif);
    }
    
    public void addNestingFilter() {
        
        // The child is built with this form as parent, so it gets its own remove button.
        NestingFilterForm nfif = new NestingFilterForm(this);
        addNestingFilter(nfif);
    }
    
    public void addNestingFilter(NestingFilterForm nfif) {
        fifPanel.add(nfif);
    }
    
    // Demo: builds an AND filter with two comparisons and a nested OR holding two more, converts
    // it to a form, and shows it in a small frame.
    public static void main (String args[]) {
        JFrame j = new JFrame();
        j.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        j.setTitle("Just Testing...");
        j.setSize(400,200);
        j.setLocation(400,200);
        
        NestingFilter nfi = NestingFilterFactory.newNestingFilter(new BooleanOperator (BooleanOperator.Type.AND));
        NestingFilter nfi2 = null;
        nfi.addFilter(FilterFactory.newFilter(FilterImpl.ComparisonOperator.GreaterThan,"5"));
        nfi.addFilter(FilterFactory.newFilter(FilterImpl.ComparisonOperator.LessThan,"3"));
        nfi.addFilter(nfi2 = NestingFilterFactory.newNestingFilter(new BooleanOperator (BooleanOperator.Type.OR)));
        nfi2.addFilter(FilterFactory.newFilter(FilterImpl.ComparisonOperator.NotEqual,"9"));
        nfi2.addFilter(FilterFactory.newFilter(FilterImpl.ComparisonOperator.Contains,"success"));
        
        NestingFilterForm nfif = filterToForm(nfi);
        
        JPanel jp = new JPanel();
        jp.add(nfif);
        
        j.getContentPane().add(jp);
        
        j.setVisible(true);
    }
    
    public NestingFilter formToFilter(Class targetClass) throws 
            IllegalArgumentException, 
            SecurityException, 
            IllegalAccessException, 
            InvocationTargetException, 
            NoSuchMethodException, 
            ParseException {
        
        return formToFilter(null, targetClass);
    }

    // Creates a node with the selected operator and, when parent is non-null, adds it to the
    // parent before visiting the children. Each child then attaches itself to that node, so the
    // recursive call's return value is not needed. For example, an AND form holding one criteria
    // row and one OR form yields AND with children [criteria, OR(...)].
    public NestingFilter formToFilter(NestingFilter parent, Class<?> targetClass) throws 
            IllegalArgumentException, 
            SecurityException, 
            IllegalAccessException, 
            InvocationTargetException, 
            NoSuchMethodException, 
            ParseException {
        
        NestingFilterImpl nfi = new NestingFilterImpl(this.getOperator());
        // The top-level call passes null and relies on the returned node instead.
        if (parent!=null) parent.addFilter(nfi);
        
        // Component order is display order, so children enter the filter top to bottom, as shown
        // on screen.
        Component childFilters[] = getFilterPanel().getComponents();
        for (int i=0; i<childFilters.length; i++) {
            if (childFilters[i] instanceof NestingFilterForm) {
                NestingFilterForm nff = ((NestingFilterForm)childFilters[i]);
                
                nff.formToFilter(nfi, targetClass);    
            } else 
            if (childFilters[i] instanceof FilterForm) {
                FilterForm ff = ((FilterForm)childFilters[i]);
                
                ff.formToFilter(nfi, targetClass);
                
            }
        }
        return nfi;
    }
    
    public static NestingFilterForm filterToForm(NestingFilter root, String[] domain) {
        return filterToForm(root,null, domain);
    }
    
    public static NestingFilterForm filterToForm(NestingFilter root) {
        return filterToForm(root,null, null);
    }

    // The domain array is handed down unchanged to each nested call.
    public static NestingFilterForm filterToForm(NestingFilter root, NestingFilterForm parent, String domain[]) {
        NestingFilterForm nfif = new NestingFilterForm(parent);
        nfif.operator.setSelectedItem(root.getOperator());
        
        List<Filter> children = root.getFilters();
        Iterator<Filter> itr = children.iterator();
        Object obj = null;
        while (itr.hasNext()) {
           obj = itr.next();
            if (obj instanceof NestingFilter) {
                // The nested form is built with nfif as its parent, so it gets a remove button and
                // can detach itself.
                nfif.addNestingFilter(filterToForm((NestingFilter)obj, nfif, domain));
            } else if (obj instanceof Filter) {
                // NestingFilter is tested first because a nesting filter is also a Filter;
                // otherwise nested filters would be treated as plain criteria.
                nfif.addFilter(FilterForm.filterToForm((Filter)obj, nfif));
            }
        }
        return nfif;
    }
    
    // A vertical list panel in which each added component takes the next grid row.
    class FlexListPanel  extends JPanel {
        private GridBagLayout gbl = new GridBagLayout();
        private int count = 0;
        
        FlexListPanel() {
            setLayout(gbl);
        }
        
        @Override
        public void remove(Component p) {
            count--;
            super.remove(p);
        }
        
        public Component add (Component p) {
            GridBagConstraints gbc = new GridBagConstraints();
            // The row index comes from the running count, so the third add lands at gridy 2.
            // Anchor WEST with HORIZONTAL fill stretches each row to the column width.
            gbc.gridy = count++;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbl.setConstraints(p,gbc);
            
            return super.add(p);
        }

    }
    
    protected JPanel getButtonPanel() {
        return buttonPanel;
    }
    // Only replaces the field; the panel already added to the layout by the constructor stays on
    // screen.
    protected void setButtonPanel(JPanel panel) {
        this.buttonPanel = panel;
    }


    protected NestingFilterForm getFormParent() {
        return parent;
    }
}
