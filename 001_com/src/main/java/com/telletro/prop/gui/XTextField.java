/*
 * A text field with optional predictive completion and optional forced upper case. Dictionary
 * words are stored under every prefix. When a single character is typed at the end, the field
 * inserts the rest of the first matching word and selects that tail, so the next keystroke
 * replaces it. Releasing Up or Down steps through the other matches and wraps around at either
 * end. Predictive entry must be on before words are added. Words are added either on the caller's
 * thread or through a queue drained by a low-priority background thread.
 */
package com.telletro.prop.gui;

import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class XTextField
	extends JTextField
{

	/**
	 * Present only while separate-thread adding is on; entryHandlerLock guards replacing it and
	 * routing words to it.
	 */
	private PredictiveEntryHandler predictiveEntryHandler;
	private final Object entryHandlerLock = new Object();
	
	private class PredictiveEntryHandler implements Runnable {

		/**
		 * Queue of words waiting to be added; as a set, repeated words queued before a drain
		 * collapse to one.
		 */
		private final Set<String> toProcess = new HashSet<String>();
		private final Thread processThread = new Thread(this, "PredictiveEntryHandler");
		/**
		 * Cleared by setAddWordSeparateThread(false), which then interrupts the thread so it
		 * leaves its wait and sees the flag.
		 */
		private boolean running = true;
		
		PredictiveEntryHandler() {
			processThread.setPriority(Thread.MIN_PRIORITY);
			processThread.start();
		}
		
		public void run() {
			while (running) {
				try {
					_run();
				} catch (InterruptedException e) { }
			}
		}
		
		/**
		 * Copies and clears the queue while holding its lock, then updates the dictionary after
		 * releasing it, so callers adding words are not blocked meanwhile.
		 */
		public void _run() throws InterruptedException {
			String[] myToProcess = new String[0];
			synchronized (toProcess) {
				while (toProcess.isEmpty()) toProcess.wait();
				myToProcess = toProcess.toArray(myToProcess); 
				toProcess.clear();
			}
			for (int i = 0; i < myToProcess.length; i++) {
				((PredictiveDocument) getDocument()).addDictionaryWord(myToProcess[i]);
			}
		}
	}
	
	private boolean predictiveEntry = false;
	private boolean forceAllCaps = false;
	private boolean addWordSeparateThread = false;
	
	public XTextField() {
		super();
		init();
	}

	public XTextField(String text) {
		super(text);
		init();
	}

	public XTextField(int columns) {
		super(columns);
		init();
	}

	public XTextField(String text, int columns) {
		super(text, columns);
		init();
	}
	  
	private void init() {	
	}
	
	@Override
	protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
		// Acts only on key release with focus and still calls super, so the usual bindings for
		// these keys keep working.
		if (ks.getKeyEventType() == KeyEvent.KEY_RELEASED) {
			if (condition == JComponent.WHEN_FOCUSED) {
				switch (e.getKeyCode()) {
				case KeyEvent.VK_DOWN:
					try {
						((PredictiveDocument) getDocument()).moveDown();
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}
					break;
				case KeyEvent.VK_UP:
					try {
						((PredictiveDocument) getDocument()).moveUp();
					} catch (BadLocationException e1) {
						e1.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		}
		return super.processKeyBinding(ks, e, condition, pressed);
	}
	
	@Override
	protected Document createDefaultModel() {
		
		return new PredictiveDocument();
	}
	
	class PredictiveDocument extends PlainDocument {
		  
		/**
		 * Maps a prefix to the words that start with it. Compound read-modify steps also lock the
		 * map itself.
		 */
		private final Map<String, List<String>> dictionary = Collections.synchronizedMap(new HashMap<String, List<String>>());
		/**
		 * Cursor into the current match list; null means there is no active suggestion to cycle.
		 */
		private ListIterator<String> listIterator = null;
		/**
		 * Direction of the last move. A ListIterator cursor sits between elements, so a change of
		 * direction needs one extra step to skip the word on screen.
		 */
		private boolean lastUp;

		/**
		 * Looks up the current text plus the new character and returns the rest of the first match
		 * from the current length on. Example: the text is "j" and 'a' is typed, the key "ja"
		 * gives [jacob, jalopy], and "acob" is returned. Without a match, only the typed character
		 * comes back.
		 */
		private String predict(String newAddition) throws BadLocationException {
			String result;
			synchronized (dictionary) {
				if (dictionary.containsKey(getText(0, getLength()) + newAddition)) {
					List<String> myList = dictionary.get(getText(0, getLength()) + newAddition);
					listIterator = myList.listIterator(0);
					lastUp = false;
					result = listIterator.next();
					result = result.substring(getLength());
				} else {
					result = newAddition;
					listIterator = null;
				}
			}
		    return result;
		}
	  
		/**
		 * Example after "ja" was completed to jacob: Down returns jalopy. Up then first steps back
		 * over jalopy and returns jacob. Another Up finds no previous word, so it wraps and runs
		 * to the last word.
		 */
		public void move(boolean up) throws BadLocationException {
			if (predictiveEntry && listIterator != null) {
				ListIterator<String> li = listIterator;
				String s = null;
				if (lastUp && !up && li.hasNext()) li.next();
				else if (!lastUp && up && li.hasPrevious()) li.previous();
				
				if ((up && li.hasPrevious()) || (!up && li.hasNext())) {
					s = up ? li.previous() : li.next();
				} else {
					// Wrap around to the other end of the list
					while ((up && li.hasNext()) || (!up && li.hasPrevious())) {
						s = up ? li.next() : li.previous();
					}
					// Steps back once after wrapping, so the cursor sits as if the wrapped-to word
					// had just been returned in this direction.
					if (up) li.previous(); else li.next();
				}
				if (s != null) {
					// Keeps the text before the caret and replaces only the suggested tail.
					// Calling super skips this document's own prediction and upper-casing.
					int startSelect = getCaret().getDot();
					super.remove(startSelect, getLength() - startSelect);
					super.insertString(startSelect, s.substring(startSelect), null);
					getCaret().setDot(getLength());
					getCaret().moveDot(startSelect);
					lastUp = up;
				}
			}
		}
		
		public void moveUp() throws BadLocationException {
			move(true);
		}
		
		public void moveDown() throws BadLocationException {
			move(false);
		}
	  
		public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
			if (forceAllCaps) str = str == null ? null : str.toUpperCase();
			int selectStart = -1;
		    if (predictiveEntry) {
				// Prediction happens only for a single character typed at the end; any other edit
				// drops the active suggestion.
				if ((offs == getLength()) && (str.length() == 1)) {
			    	str = predict(str);
			    	selectStart = offs + 1;
			    } else {
			    	listIterator = null;
			    }
		    }
		    super.insertString(offs, str, attributes);
		    // Moves the dot back to just after the typed character, which selects the inserted
		    // tail, so the next keystroke overwrites it.
		    if (selectStart >= 0) XTextField.this.getCaret().moveDot(selectStart);
		}
		
	    /**
	     * Files the word under each prefix from one character up to the full word. For "jeb" these
	     * are "j", "je" and "jeb". A word already in a list is skipped, and each list is re-sorted
	     * after an add.
	     */
	    private void addDictionaryWord(String word) {
			if (forceAllCaps) word = word == null ? null : word.toUpperCase();
	    	// Register the word under each of its prefixes, shortest first
	    	int wordLength = word.length();
	    	for (int i = 1; i <= wordLength; i++) {
	    		String sub = word.substring(0, i);
	    		List<String> list;
	    		if ((list = dictionary.get(sub)) == null) {
	    			dictionary.put(sub, list = new ArrayList<String>());
	    		} 
	    		synchronized (dictionary) {
		    		if (!list.contains(word)) {
		    			if (i == wordLength) list.add(0, word);
		    			else list.add(word);
		    			Collections.sort(list);
		    		}
				}
	    	}
	    }
	}

	public boolean isPredictiveEntry() {
		return predictiveEntry;
	}

	/**
	 * Must be true before addDictionaryWord is called, or that call throws.
	 */
	public void setPredictiveEntry(boolean predictiveEntry) {
		this.predictiveEntry = predictiveEntry;
	}
	
	public boolean isAddWordSeparateThread() {
		return addWordSeparateThread;
	}

	/**
	 * True creates and starts a handler thread. False clears its running flag, interrupts it and
	 * waits up to one second for it to end before dropping it.
	 */
	public void setAddWordSeparateThread(boolean addWordSeparateThread) {
		synchronized (entryHandlerLock) {
			if (addWordSeparateThread) {
				predictiveEntryHandler = new PredictiveEntryHandler();
			} else if (predictiveEntryHandler != null) {
				predictiveEntryHandler.running = false;
				predictiveEntryHandler.processThread.interrupt();
				try {
					predictiveEntryHandler.processThread.join(1000);
				} catch (InterruptedException ignore) { }
				predictiveEntryHandler = null;
			}
			this.addWordSeparateThread = addWordSeparateThread;
		}
	}

	/**
	 * Queues the word for the handler thread and wakes it, or adds it at once on the calling
	 * thread when no separate thread is in use.
	 */
	public void addDictionaryWord(String word) {
		if (predictiveEntry) {
			synchronized (entryHandlerLock) {
				if (addWordSeparateThread) {
					synchronized (predictiveEntryHandler.toProcess) {
						predictiveEntryHandler.toProcess.add(word);
						predictiveEntryHandler.toProcess.notifyAll();
					}
				} else {
					((PredictiveDocument) getDocument()).addDictionaryWord(word);
				}
			}
		} else {
			throw new IllegalStateException("Cannot add dictionary words when predictive entry is not enabled.");
		}
	}

	public static void main(String[] args) {
		JFrame jeff = new JFrame("Test JPredictiveTextField");
		jeff.getContentPane().setLayout(new GridLayout(2,1));
		XTextField jptf = new XTextField();
		jptf.setForceAllCaps(false);
		jptf.setPredictiveEntry(true);
		jptf.setAddWordSeparateThread(true);
		jptf.addDictionaryWord("jacob");
		jptf.addDictionaryWord("jalopy");
		jptf.addDictionaryWord("jeb");
		jptf.addDictionaryWord("jeff");
		jptf.addDictionaryWord("joan");
		jptf.addDictionaryWord("jones");
		jptf.addDictionaryWord("deb");
		((PredictiveDocument) jptf.getDocument()).dictionary.get("J");
		jeff.getContentPane().add(jptf);
		XTextField jptf2 = new XTextField();
		jeff.getContentPane().add(jptf2);
		jeff.setSize(300, 200);
		jeff.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jeff.setVisible(true);
	}

	public boolean isForceAllCaps() {
		return forceAllCaps;
	}

	/**
	 * Applies only to text and words added later; existing text and dictionary entries stay as
	 * they are.
	 */
	public void setForceAllCaps(boolean forceAllCaps) {
		this.forceAllCaps = forceAllCaps;
	}

	public void setText(String t) {
		super.setText(t);
	}

}
