/*
 * Swing window for editing a nested filter tree, showing a NestingFilterForm in a scroll pane with
 * OK and Cancel buttons. OK asks the form to build a NestingFilter for the target class. Only when
 * that succeeds does it pass the filter to each registered FilterCreationListener and close the
 * window. Cancel closes without building anything. Closing either hides the window or exits the
 * program, depending on the frame's default close operation.
 */
package com.telletro.prop.gui.filter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FilterEditor extends JFrame {
    private static final String DEFAULT_TITLE = "Edit Criteria";

    private static final Dimension DEFAULT_PREFERRED_SIZE = new Dimension(500,
            200);

    private NestingFilterForm nff = null;

    private JPanel filterPanel = new JPanel();

    private JPanel buttonPanel = new JPanel();

    private JButton buttonOk = new JButton("OK");

    private JButton buttonCancel = new JButton("Cancel");

    private List<FilterCreationListener> filterCreationListeners = new ArrayList<FilterCreationListener>(
                                                                         1);

    /**
     * Class handed to formToFilter. FilterForm parses operand text as a number when this is a
     * Number subtype, such as Integer.class.
     */
    private Class targetClass = Object.class;

    /**
     * Only notifyListeners sets this, and ok reads it right afterwards, so it reflects the latest
     * OK press.
     */
    private boolean filterValid = false;

    public NestingFilterForm getRootNestingFilterForm() {
        return nff;
    }

    /**
     * Starts from a fresh NestingFilter, so the main constructor takes the filterToForm path
     * rather than the blank-row path.
     */
    public FilterEditor(final String title, final Class targetClass) {
        this(null, null, title, NestingFilterFactory.newNestingFilter(),
                targetClass);
    }

    public FilterEditor(final NestingFilter nf, final Class targetClass) {
        this(null, null, DEFAULT_TITLE, nf, targetClass);
    }

    public FilterEditor(final Component parentComponent, final NestingFilter nf,
            final Class targetClass) {
        this(parentComponent, null, DEFAULT_TITLE, nf, targetClass);
    }

    public FilterEditor(final Component parentComponent, final Point point,
            final String title, final NestingFilter nf, final Class targetClass) {
        super(title);
        this.targetClass = targetClass;
        FilterEditor.this.getContentPane().setLayout(new BorderLayout());

        // A null filter gives a blank form with one row for the user to fill in.
        if (nf != null) {
            nff = NestingFilterForm.filterToForm(nf);
        } else {
            nff = new NestingFilterForm();
            nff.addFilter();
        }

        filterPanel.add(nff);

        FilterEditor.this.getContentPane().add(new JScrollPane(filterPanel),
                BorderLayout.CENTER);

        // HIDE_ON_CLOSE also steers close(), so Cancel and a successful OK hide the window rather
        // than disposing it.
        FilterEditor.this.setDefaultCloseOperation(HIDE_ON_CLOSE);
        FilterEditor.this.setSize(DEFAULT_PREFERRED_SIZE);

        // An explicit point wins over centering on the parent component. With neither, the frame
        // keeps its default location.
        if (point != null) {
            FilterEditor.this.setLocation(point);
        } else if (parentComponent != null) {
            FilterEditor.this.setLocationRelativeTo(parentComponent);
        }

        buttonOk.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                FilterEditor.this.ok();
            }
        });
        buttonPanel.add(buttonOk);

        buttonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent ae) {
                FilterEditor.this.close();
            }
        });
        buttonPanel.add(buttonCancel);

        FilterEditor.this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * Demo entry point. EXIT_ON_CLOSE makes Cancel or a successful OK end the program, and the
     * listener ignores the built filter.
     */
    public static void main(final String[] args) {
        final NestingFilter nfi = NestingFilterFactory.newNestingFilter();
        NestingFilter nfi2 = null;
        final FilterEditor editor = new FilterEditor(nfi, Integer.class);
        editor.setDefaultCloseOperation(EXIT_ON_CLOSE);
        editor.setLocation(400, 300);
        editor.addFilterCreationListener(new FilterCreationListener() {
            public void filterCreated(final NestingFilter filter) {
            }
        });

        editor.setVisible(true);
    }

    /**
     * Any other close operation, such as DISPOSE_ON_CLOSE or DO_NOTHING_ON_CLOSE, leaves the
     * window as it is.
     */
    protected void close() {
        if (getDefaultCloseOperation() == EXIT_ON_CLOSE) {
            System.exit(0);
        } else if (getDefaultCloseOperation() == HIDE_ON_CLOSE) {
            setVisible(false);
        }
    }

    /**
     * A failed build leaves the window open so the user can correct the input.
     */
    protected void ok() {
        notifyListeners();
        if (filterValid) {
            close();
        }
    }

    private void notifyListeners() {
        final Iterator<FilterCreationListener> itr = filterCreationListeners
                .iterator();
        NestingFilter filter = null;
        // Reset first so that an earlier success cannot let a failed build close the window.
        filterValid = false;
        // Each checked failure is printed and leaves filterValid false. One example is the
        // ParseException that FilterForm.formToFilter throws for non-numeric text when the target
        // is a Number type.
        try {
            filter = nff.formToFilter(targetClass);
            filterValid = true;
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final IllegalAccessException e) {
            e.printStackTrace();
        } catch (final InvocationTargetException e) {
            e.printStackTrace();
        } catch (final NoSuchMethodException e) {
            e.printStackTrace();
        } catch (final ParseException e) {
            e.printStackTrace();
        }

        if (!filterValid) {
            return;
        }

        // Every listener receives the same filter instance, in the order the listeners were added.
        while (itr.hasNext()) {
            itr.next().filterCreated(filter);
        }
    }

    public void addFilterCreationListener(final FilterCreationListener fcl) {
        filterCreationListeners.add(fcl);
    }

    public boolean removeFilterCreationListener(final FilterCreationListener fcl) {
        return filterCreationListeners.remove(fcl);
    }

    /**
     * Bean with three getters that return fixed values.
     */
    public static class DummyData {
        public String getName() {
            return "Dana";
        }

        public double getDouble() {
            return 0.5;
        }

        public int getInteger() {
            return -5;
        }
    }
}
