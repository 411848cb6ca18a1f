/*
 * Swing panel that edits a tree of nested boolean filters: each form shows an operator combo box,
 * a column of child rows (criteria forms or further nested forms) and a row of buttons to add
 * children or remove itself. filterToForm walks an existing NestingFilter recursively and builds
 * the matching form tree, while formToFilter walks the child panel in display order and rebuilds
 * NestingFilterImpl objects, so the two convert in both directions. Each child form keeps a
 * reference to its parent form, which its remove button uses to detach it. Every button handler
 * revalidates the root pane after changing the tree so the new layout is shown.
 */
package com.telletro.prop.gui.filter;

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
 * GUI component for editing a NestingFilter and its child filters.
 */
public class NestingFilterForm 
extends JPanel
{
    private static final String ADD_EXPRESSION 		= "Add Expr";
    private static final String ADD_CRITERIA 		= "Add Criteria";
    private static final String REMOVE_EXPRESSION 	= "Remove Expr";

    /**
     * Holds the child rows; its add override gives each new component the next grid row, so
     * children stack vertically in the order they were added, which is also the order
     * getComponents hands to formToFilter.
     */
    JPanel fifPanel = new FlexListPanel();    
    JPanel buttonPanel = new JPanel();
    
    JButton addFilterButton 			= null;
    JButton addNestingFilterButton 		= null;
    JComboBox operator					= null;

    GridBagLayout gbl = null;

    /**
     * Enclosing form, or null for the root; it decides whether a remove button is created.
     */
    NestingFilterForm parent = null;

    public NestingFilterForm()
    {
        this(null);
    }

    /**
     * Grid layout: the operator sits in column 0 of row 0, the child rows in column 1 of row 0,
     * and the button row below them in column 1 of row 1.
     */
    public NestingFilterForm(NestingFilterForm parent)
    {
        this.parent = parent;
        this.setBorder(BasicBorders.getInternalFrameBorder());

        gbl = new GridBagLayout();
        this.setLayout(gbl);

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridheight = 1;
        gbc2.gridwidth = 1;
        gbc2.gridx = 0;
        gbc2.gridy = 0;
        gbc2.anchor = GridBagConstraints.CENTER;

        operator = new JComboBox(BooleanOperator.Type.values());
        gbl.setConstraints(operator, gbc2);
        this.add(operator);

        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.gridx = 1;
        gbc3.gridy = 1;
        gbc3.fill = GridBagConstraints.NONE;
        gbl.setConstraints(buttonPanel, gbc3);
        this.add(buttonPanel);
        
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 1;
        gbc1.gridy = 0;
        gbc1.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(fifPanel, gbc1);
        this.add(fifPanel);

        addNestingFilterButton = new JButton(ADD_EXPRESSION);
        addNestingFilterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                addNestingFilter();
                // getRootPane is null while the form is not yet in a window; validate makes the
                // layout pick up the newly added row.
                if(getRootPane()!=null)
                    getRootPane().validate();
            }
        });
        buttonPanel.add(addNestingFilterButton);

        addFilterButton = new JButton(ADD_CRITERIA);
        addFilterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                addFilter();
                if(getRootPane()!=null)
                    getRootPane().validate();
            }
        });
        buttonPanel.add(addFilterButton);

        // Only nested forms get a remove button, so the root form cannot detach itself.
        if (parent != null)
        {
            JButton removeNestingFilterButton = new JButton(REMOVE_EXPRESSION);
            removeNestingFilterButton.addActionListener(
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        // Asks the enclosing form to drop this form from its child panel, which
                        // goes through FlexListPanel.remove.
                        getFormParent().removeFilter(NestingFilterForm.this);
                        if(getRootPane()!=null)
                            getRootPane().validate();
                    }
                });
            buttonPanel.add(removeNestingFilterButton);
            
        }
    }
    
    /**
     * Retrieve the name of the operator (ie: AND, OR, XOR, NOT)
     * @return the name of the boolean operator chosen by this form
     */
    public String getOperatorName()
    {
    	// toString of the selected enum constant, e.g. AND.
    	return operator.getSelectedItem().toString();
    }

    public void setOperatorName(BooleanOperator.Type operatorName)
    {
    	operator.setSelectedItem(operatorName);
    }


    public BooleanOperator.Type getOperator()
    {
    	// The constructor fills the combo box only with BooleanOperator.Type values, which this
    	// cast relies on.
    	return (BooleanOperator.Type)
    	operator.getSelectedItem();
    }

    public JPanel getFilterPanel()
    {
        return this.fifPanel;
    }

    /**
     * Takes either a criteria row or a nested form row, since both live in the same child panel.
     */
    public void removeFilter(JPanel fif)
    {
        fifPanel.remove(fif);
        if(getRootPane()!=null)
            getRootPane().validate();
    }
    
    public void addFilter()
    {
        FilterForm fif = new FilterForm(this);
        addFilter(fif);
    }

    public void addFilter(FilterForm fif)
    {
        fifPanel.add(fif);
    }

    public void addNestingFilter()
    {
        NestingFilterForm nfif = new NestingFilterForm(this);
        addNestingFilter(nfif);
    }

    public void addNestingFilter(NestingFilterForm nfif)
    {
        fifPanel.add(nfif);
    }

    public static void main(String[] args)
    {
        JFrame j = new JFrame();
        j.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        j.setTitle("Just Testing...");
        j.setSize(400,200);
        j.setLocation(400, 200);
        
        // Demo tree: an AND of two criteria plus a nested OR holding two more criteria.
        NestingFilter nfi = NestingFilterFactory.newNestingFilter(new BooleanOperator(BooleanOperator.Type.AND));
        NestingFilter nfi2 = null; 

        nfi.addFilter(FilterFactory.newFilter(
    			FilterImpl.ComparisonOperator.GreaterThan, "5"));
        nfi.addFilter(FilterFactory.newFilter(
    			FilterImpl.ComparisonOperator.LessThan,"3"));
        // nfi2 is assigned inside the argument so the same nested filter can receive its own
        // children on the next lines.
        nfi.addFilter(nfi2 = 
            NestingFilterFactory.newNestingFilter(new BooleanOperator(BooleanOperator.Type.OR)));
        nfi2.addFilter(FilterFactory.newFilter(
    			FilterImpl.ComparisonOperator.NotEqual, "9"));
        nfi2.addFilter(FilterFactory.newFilter(
    			FilterImpl.ComparisonOperator.Contains, "success"));

        // The resulting root form shows two criteria rows followed by one nested form row with two
        // rows of its own.
        NestingFilterForm nfif = NestingFilterForm.filterToForm(nfi);
        JPanel jp = new JPanel();
        jp.add(nfif);
        j.getContentPane().add(jp);
        j.setVisible(true);
    }

    public NestingFilter formToFilter(Class targetClass)
    throws IllegalArgumentException, SecurityException,
    IllegalAccessException, InvocationTargetException,
    NoSuchMethodException, ParseException
    {
        return formToFilter(null, targetClass);
    }

    public NestingFilter formToFilter(NestingFilter parent,
            Class<?> targetClass)
    throws IllegalArgumentException, SecurityException,
    IllegalAccessException, InvocationTargetException,
    NoSuchMethodException, ParseException
    {
        // The operator comes from the combo box; the new filter is attached to parent before the
        // children are processed, so each nested call attaches its own filter to this nfi.
        NestingFilterImpl nfi = new NestingFilterImpl(getOperator());
        if (parent !=  null)
            parent.addFilter(nfi);

        // Handle all the children
        Component[] childFilters = getFilterPanel().getComponents();
        // Walks rows in panel order, so the child filter order matches the on-screen order; a
        // component that is neither kind of form is skipped.
        for (int i=0; i<childFilters.length; i++)
        {
            if (childFilters[i] instanceof NestingFilterForm)
            {
                ((NestingFilterForm)childFilters[i]).
                    formToFilter(nfi, targetClass);
            } else if (childFilters[i] instanceof FilterForm )
            {
                ((FilterForm)childFilters[i]).
                    formToFilter(nfi, targetClass);
            }
        }

        // Nested calls ignore this return value because the filter is already attached to parent.
        return nfi;
    }

    public static NestingFilterForm filterToForm(NestingFilter root,
                String[] domain)
    {
        return filterToForm(root, null, domain);
    }


    public static NestingFilterForm filterToForm(NestingFilter root)
    {
        return filterToForm(root, null, null);
    }

    public static NestingFilterForm filterToForm(NestingFilter root,
                NestingFilterForm parent, String[] domain)
    {
        // Passing the parent gives each nested form its remove button.
        NestingFilterForm nfif = new NestingFilterForm(parent);
        // Requires the root's operator object to be a BooleanOperator, otherwise the cast throws
        // ClassCastException.
        nfif.operator.setSelectedItem(((BooleanOperator)root.getOperator()).getType());

        List<Filter> children = root.getFilters();
        Iterator<Filter> itr = children.iterator();
        Object obj = null;
        while (itr.hasNext())
        {
            obj = itr.next();
            // The NestingFilter test comes first so a nested filter is rebuilt as a nested form
            // holding its own children, not as a single criteria row.
            if (obj instanceof NestingFilter)
            {
                nfif.addNestingFilter(
                    NestingFilterForm.filterToForm(
                          (NestingFilter)obj, nfif, domain));
                
            } else if (obj instanceof Filter )
            {
                nfif.addFilter(FilterForm.filterToForm(
                        ((Filter)obj), nfif));
                       
            }
        }

        return nfif;
    }

    protected JPanel getButtonPanel()
    {
        return buttonPanel;
    }

    protected void setButtonPanel(JPanel panel)
    {
        this.buttonPanel = panel;
    }
    protected NestingFilterForm getFormParent()
    {
        return parent;
    }
    
    /**
     * Child panel whose rows are placed by its own GridBagLayout, with count as the next free row
     * index.
     */
    class FlexListPanel extends JPanel
    {
        private GridBagLayout gbl = new GridBagLayout();
        private int count = 0; 
    
        FlexListPanel()
        {
            super();
            this.setLayout(gbl);
        }
    
        public void remove(Component component)
        {
            count--;
            super.remove(component);
        }
        
        public Component add(Component component)
        {
            GridBagConstraints gbc2 = new GridBagConstraints();
            // Each added component takes row count and then count grows by one, e.g. three adds
            // give rows 0, 1 and 2; WEST anchor and HORIZONTAL fill left-align the rows and
            // stretch them to the column width.
            gbc2.gridy=count++;
            gbc2.anchor = GridBagConstraints.WEST;
            gbc2.fill = GridBagConstraints.HORIZONTAL;
            gbl.setConstraints(component, gbc2);
            return super.add(component);
        }
    }

}
