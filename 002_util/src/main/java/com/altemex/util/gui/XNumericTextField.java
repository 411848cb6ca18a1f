/*
 * Restricts a predictive text field to numbers by passing every insertion through validChar.
 * validChar accepts digits, minus signs, and a decimal point only while the text has none; once
 * enableAllChars has been called it accepts any character. The field's document becomes
 * NumericDocument. There, a single typed character is dropped if invalid, and longer or empty
 * strings, such as pastes, are filtered character by character before the predictive insert runs.
 */
package com.altemex.util.gui;

import javax.swing.JFrame;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/*
 * XNumericTextField is a simple numeric jtextfield
 */
public class XNumericTextField extends XTextField
{
  /**
   * Once set by enableAllChars it is never cleared, which turns the filter off.
   */
  private boolean enableAllChars;
  
  public XNumericTextField()
  {
    super();
  }
  
  public XNumericTextField(int columns)
  {
    super(columns);
  }

  public XNumericTextField(String s)
  {
    super(s);
  }
  
  public XNumericTextField(String s, int columns)
  {
    super(s, columns);
  }
  
  public void enableAllChars() {
    this.enableAllChars = true;
  }
  
  public boolean validChar(char c, String s)
  {
    // With text 1.5, a further '.' is refused because s already holds one; '-' is accepted at any
    // position.
    return this.enableAllChars || Character.isDigit(c) || c == '-' || (c == '.' && s.indexOf('.') < 0);           
  }
  
  @Override
protected Document createDefaultModel() {
      return new NumericDocument();
  }
      
  class NumericDocument extends PredictiveDocument {
   
    /**
     * Reused buffer for filtered multi-character inserts, cleared on each use under its own lock.
     */
    private final StringBuilder sb = new StringBuilder(); 
    
    @Override
    public void insertString(int offs, String str, javax.swing.text.AttributeSet a) throws BadLocationException {

      if(str.length() != 1) {
        synchronized(this.sb) {
            
            this.sb.delete(0, sb.length());
            
            for(int i = 0; i < str.length(); i++) {
              char c = str.charAt(i);        
              if(validChar(c, getText(0, getLength())))  this.sb.append(c);
            }
        
            str = this.sb.toString();
        }
      } else {
        if(!validChar(str.charAt(0), getText(0, getLength()))) return;
      }
      
      super.insertString(offs, str, a);
    }
  }

  public static void main(String[] args) {
    JFrame jeff = new JFrame("Test JPredictiveTextField"); 

    jeff.getContentPane().setLayout(new java.awt.GridLayout(2, 1));

    XTextField jptf = new XNumericTextField();
    
    jeff.getContentPane().add(jptf);

    XTextField jptf2 = new XTextField();
    
    jeff.getContentPane().add(jptf2);
    
    jeff.setSize(300, 200);

    jeff.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    jeff.setVisible(true);
  }
}
