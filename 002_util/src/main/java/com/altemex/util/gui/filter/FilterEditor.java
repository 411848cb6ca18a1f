/*
 * A Swing window that edits a filter tree through a root NestingFilterForm. On OK it turns the
 * form into a NestingFilter and hands it to the registered FilterCreationListeners. The form is
 * built from a given filter, or starts as a fresh form with one empty row. OK builds the filter
 * with targetClass as the operand type. If building throws, the error is printed, no listener is
 * called and the window stays open. Cancel, and OK after a successful build, close the window
 * according to its default close operation.
 */
package com.altemex.util.gui.filter;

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
   private static final Dimension DEFAULT_PREFERRED_SIZE = new Dimension(500, 200);
   
   private NestingFilterForm nff = null;
   private JPanel filterPanel = new JPanel();
   private JPanel buttonPanel = new JPanel();
   private JButton buttonOk = new JButton("OK");
   private JButton buttonCancel = new JButton("Cancel");
   
   /**
    * Listeners are called in the order they were added, and a listener added twice is called
    * twice.
    */
   private List<FilterCreationListener> filterCreationListeners = new ArrayList<FilterCreationListener>(1);
   /**
    * Operand type passed to formToFilter on OK; the constructor replaces this Object default.
    */
   private Class targetClass = Object.class;
   /**
    * Set by notifyListeners and read right after by ok; true only when the latest build of the
    * filter succeeded.
    */
   private boolean filterValid = false;
   
   /**
    * Fixed sample values: a name, a double and an integer.
    */
   public static class DummyData {
      public String getName() {
         return "Pat";
      }
      public double getDouble () {
         return .5;
      }
      public int getInteger () {
         return -5;
      }
   }
   
   public NestingFilterForm getRootNestingFilterForm() {
      return nff;
   }
   
   public FilterEditor (String title, Class targetClass) {
      this (null, null, title, NestingFilterFactory.newNestingFilter(), targetClass);
   }

   public FilterEditor (NestingFilter nf, Class targetClass) {
      this (null, null, DEFAULT_TITLE, nf, targetClass);
   }
   
   public FilterEditor (Component parentComponent, NestingFilter nf, Class targetClass) {
      this (parentComponent, null, DEFAULT_TITLE, nf, targetClass);
   }
   
   /**
    * Main constructor; the other constructors delegate here with a null point, and two of them
    * also pass a null parent component.
    */
   public FilterEditor (Component parentComponent, Point point, String title, NestingFilter nf, Class targetClass) {
      super(title);
      this.targetClass = targetClass;
      this.getContentPane().setLayout(new BorderLayout());
      
      // A null filter gives a fresh form with one empty criterion row, so the editor opens with a
      // row to fill in.
      if(nf != null) {
         nff = NestingFilterForm.filterToForm(nf);
      }
      else {
         nff = new NestingFilterForm();
         nff.addFilter();
      }
      filterPanel.add(nff);
      this.getContentPane().add(new JScrollPane(filterPanel), BorderLayout.CENTER);
      
      // Hiding keeps the frame and its form for reuse; close() reads this setting to choose
      // between hiding and exiting.
      this.setDefaultCloseOperation(HIDE_ON_CLOSE);
      this.setSize(DEFAULT_PREFERRED_SIZE);
      // An explicit point wins over placing relative to the parent; with neither, the frame keeps
      // its default location.
      if(point != null) {
         this.setLocation(point); 
      }
      else if(parentComponent != null) {
         this.setLocationRelativeTo(parentComponent);
      }
      
      buttonOk.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            FilterEditor.this.ok();
         }
      });
      
      buttonPanel.add(buttonOk);
      
      buttonCancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            FilterEditor.this.close();
         }
      });
      
      buttonPanel.add(buttonCancel);
      this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
   }
   
   /**
    * Demo editor whose Integer target class is passed to formToFilter on OK; EXIT_ON_CLOSE makes
    * Cancel end the program through close().
    */
   public static void main(String[] args) {

      NestingFilter nfi = NestingFilterFactory.newNestingFilter();
      NestingFilter nfi2 = null;
      FilterEditor j = new FilterEditor(nfi, Integer.class);
      j.setDefaultCloseOperation(EXIT_ON_CLOSE);
      j.setLocation(400, 300);
      j.addFilterCreationListener(new FilterCreationListener() {
         public void filterCreated(NestingFilter filter) {
         }
      });
      j.setVisible(true);
   }

   /**
    * Acts on the default close operation: EXIT_ON_CLOSE ends the JVM, HIDE_ON_CLOSE hides the
    * frame, and any other setting leaves the window as it is.
    */
   protected void close() {
      if(this.getDefaultCloseOperation() == EXIT_ON_CLOSE) {
         System.exit(0);
      }
      else if(this.getDefaultCloseOperation() == HIDE_ON_CLOSE) {
         this.setVisible(false);
      }
   }

   /**
    * Listeners are notified before the validity check because notifyListeners is what sets
    * filterValid; a failed build keeps the window open so the input can be corrected.
    */
   protected void ok() {
      this.notifyListeners();
      if(filterValid) {
         this.close();
      }
   }
   
   private void notifyListeners() {
      Iterator<FilterCreationListener> itr = filterCreationListeners.iterator();
      NestingFilter filter = null;
      // Reset first so that a success on an earlier click cannot make ok() close the window after
      // this build fails.
      filterValid = false;
      try {
         filter = nff.formToFilter(targetClass);
         filterValid = true;
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      } catch (SecurityException e) {
         e.printStackTrace();
      } catch (IllegalAccessException e) {
         e.printStackTrace();
      } catch (InvocationTargetException e) {
         e.printStackTrace();
      } catch (NoSuchMethodException e) {
         e.printStackTrace();
      } catch (ParseException e) {
         e.printStackTrace();
      }
      // On failure no listener is called, so listeners only receive a filter that was built
      // without an exception.
      if(!filterValid) {
         return;
      }
      while(itr.hasNext()) {
         itr.next().filterCreated(filter);
      }
   }
   
   public void addFilterCreationListener(FilterCreationListener fcl) {
      filterCreationListeners.add(fcl);
   }
   
   public boolean removeFilterCreationListener(FilterCreationListener fcl) {
      return filterCreationListeners.remove(fcl);
   }

}
