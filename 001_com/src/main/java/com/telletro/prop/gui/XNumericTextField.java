/*
 * A text field that accepts only digits, minus signs and one decimal point, unless enableAllChars
 * switches filtering off. The filtering happens in its document's insertString, which trims the
 * incoming text and then passes it on to the predictive document inherited from XTextField.
 */
package com.telletro.prop.gui;

import java.awt.GridLayout;

import javax.swing.JFrame;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class XNumericTextField
	extends XTextField
{

	private boolean enableAllChars;

	public XNumericTextField() {
	}

	public XNumericTextField(int columns) {
		super(columns);
	}

	public XNumericTextField(String text) {
		super(text);
	}

	public XNumericTextField(String text, int columns) {
		super(text, columns);
	}
	
	public void enableAllChars() {
		this.enableAllChars = true;
	}
	
	/**
	 * Since && binds tighter than ||, a '.' passes only when s contains no '.' yet, while '-'
	 * passes anywhere, any number of times. Example: with "12.5" already in the field, typing '.'
	 * is rejected.
	 */
	public boolean validChar(char c, String s) {
		if (enableAllChars) return true;
		else return Character.isDigit(c) || c == '-' || c == '.' && s.indexOf('.') < 0;
	}
	
	@Override
	protected Document createDefaultModel() {
		
		return new NumericDocument();
	}
	
	class NumericDocument extends XTextField.PredictiveDocument {
		
		/**
		 * Reused buffer for filtering multi-character input, guarded by locking on itself.
		 */
		private final StringBuilder sb = new StringBuilder();

		NumericDocument() { }
		  
		@Override
		public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
			// Pasted or empty strings are filtered character by character, each checked against
			// the text already in the document.
			if (str.length() != 1) {
				synchronized(sb) {
					sb.delete(0, sb.length());
					for (int i = 0; i < str.length(); i++) {
						char c = str.charAt(i);
						if (validChar(c, getText(0, getLength()))) {
							sb.append(c);
						}
					}
					str = sb.toString();
				}
			} else if (!validChar(str.charAt(0), getText(0, getLength()))) {
				// A rejected single character is replaced by null before the call is passed on.
				str = null;
			}
			super.insertString(offs, str, attributes);
		}
	}
	  
	public static void main(String[] args) {
		JFrame jeff = new JFrame("Test JPredictiveTextField");
		jeff.getContentPane().setLayout(new GridLayout(2,1));
		XTextField jptf = new XNumericTextField();
		jeff.getContentPane().add(jptf);
		XTextField jptf2 = new XTextField();
		jeff.getContentPane().add(jptf2);
		jeff.setSize(300, 200);
		jeff.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jeff.setVisible(true);
	}
}
