/*
 * Adds type-ahead completion to a JTextField through its PredictiveDocument. With predictive entry
 * on, typing one character at the end looks up the whole text in a prefix dictionary, inserts the
 * rest of the first matching word and selects it, so further typing overwrites it. Releasing Up or
 * Down swaps in another match. Words reach the dictionary through addDictionaryWord, either
 * directly or queued to a low-priority worker thread. forceAllCaps uppercases both typed text and
 * dictionary words so lookups match.
 */
package com.altemex.util.gui;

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
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class XTextField extends JTextField
{

    private PredictiveEntryHandler predictiveEntryHandler;
    
    /**
     * Guards replacing the worker together with its flag, so addDictionaryWord never sees the flag
     * set without a worker.
     */
    private final Object entryHandlerLock = new Object();
    
    private class PredictiveEntryHandler implements Runnable {

        /**
         * Pending words, kept in a set so a word queued twice before the worker wakes is processed
         * once; also the monitor the worker waits on.
         */
        private final Set<String> toProcess    = new HashSet<String>();
        
        private final Thread processThread     = new Thread(this, "PredictiveEntryHandler");
        
        private boolean running = true;
        
        /**
         * Starting the thread here means each new handler begins draining at once, at minimum
         * priority so the UI thread is favoured.
         */
        PredictiveEntryHandler() {
            this.processThread.setPriority(Thread.MIN_PRIORITY);
            this.processThread.start();
        }
        
        @Override
        public void run() {

            while(running) {
                // An interrupt only breaks the wait; the loop then rechecks running, which is how
                // shutdown ends the thread.
                try { _run(); } catch (InterruptedException shouldntDoThis) {}
            }

        }
        
        /**
         * Waits for words, then copies and clears the queue under its lock, so dictionary updates
         * run without blocking callers that queue more.
         */
        public void _run() throws InterruptedException{
            String[] myToProcess = new String[0];

            synchronized(toProcess) {

                while(toProcess.isEmpty()) { toProcess.wait(); }
  
                myToProcess = toProcess.toArray(myToProcess);
  
                toProcess.clear();
            }

            for (int i = 0; i < (myToProcess).length; i++) {
                ((PredictiveDocument)getDocument()).addDictionaryWord(myToProcess[i]);
            }
        }
    }

    private boolean predictiveEntry      = false;

    private boolean forceAllCaps         = false;

    private boolean addWordSeparateThread = false;
    
    public XTextField() {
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
    	// Nothing to do here yet
    }
    
    /**
     * On release of Up or Down with the field focused, cycles the current prediction before normal
     * handling. The cast requires a PredictiveDocument, which createDefaultModel here and in
     * subclasses provides.
     */
    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e,  int condition, boolean pressed)
    {
        if (ks.getKeyEventType() == KeyEvent.KEY_RELEASED && condition == JComponent.WHEN_FOCUSED) {
            switch (e.getKeyCode()) {
                case KeyEvent.VK_UP: try { ((PredictiveDocument)this.getDocument()).moveUp();   } catch (BadLocationException e1) { e1.printStackTrace(); }  break;
                case KeyEvent.VK_DOWN: try { ((PredictiveDocument)this.getDocument()).moveDown(); } catch (BadLocationException e1) { e1.printStackTrace(); }break;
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
         * Maps every prefix of each word, the whole word included, to the sorted words starting
         * with it: adding jeb and jeff maps j and je to [jeb, jeff], jeb to [jeb], and jef and
         * jeff to [jeff].
         */
        private final Map<String, List<String>> dictionary = Collections.synchronizedMap(new HashMap<String, List<String>>());
        /**
         * Position in the match list of the last prediction; null when the last insert predicted
         * nothing.
         */
        private ListIterator<String> listIterator = null;
        /**
         * Direction of the previous move; alternating next and previous on a ListIterator returns
         * the same element twice, so a reversal needs an extra step.
         */
        private boolean lastUp;
        
        /**
         * Looks up the current text plus the new character and, on a hit, returns the first match
         * minus the characters already present. With text j and new e, key je finds jeb and eb is
         * returned. On a miss it returns the character unchanged and ends cycling.
         */
        private String predict(String newAddition) throws javax.swing.text.BadLocationException {
            
            String result;

            synchronized(this.dictionary) {
                if (this.dictionary.containsKey(this.getText(0, this.getLength()) + newAddition)) {
                    List<String> myList = this.dictionary.get(this.getText(0, this.getLength()) + newAddition);
                    this.listIterator = myList.listIterator(0);
                    result = this.listIterator.next();
                    result = result.substring(this.getLength());
                } else {
                    result = newAddition;
                    this.listIterator = null;
                }
            }
            return result;
        }
        
        public void move(boolean up) throws BadLocationException  {

            if (XTextField.this.predictiveEntry && this.listIterator != null) {

                ListIterator<String> li = this.listIterator;
                String s = null;

                // On a change of direction, steps once more to skip the word now showing.
                if (this.lastUp == true && up == false && li.hasNext())
                    li.next();
                else if (this.lastUp == false && up == true && li.hasPrevious())
                    li.previous();

                if ((up && li.hasPrevious()) || ((!up) && li.hasNext())) {
                    s = up ? li.previous() : li.next();}
                else {
                    // At either end, runs to the opposite end and backs off by one, so Up from the
                    // first match wraps to the last and Down from the last wraps to the first.
                    while (up && li.hasNext() || (!up) && li.hasPrevious())
                        s = up ? li.next() : li.previous();
                    if (up)
                        li.previous();
                    else
                        li.next();
                }

                if (s == null) return;

                // The caret sits at the start of the selected suggestion, just after the typed
                // text; everything from there on is replaced by the chosen word's remainder.
                int startSelect = getCaret().getDot();

                this.remove(startSelect, this.getLength() - startSelect);

                // Goes straight to PlainDocument, bypassing this class's prediction and
                // uppercasing.
                super.insertString(startSelect, s.substring(startSelect), null);

                // Setting the dot at the end and then moving it back selects the suggestion with
                // the caret at its start, so the next keystroke replaces it.
                getCaret().setDot(this.getLength());
                getCaret().moveDot(startSelect);

                this.lastUp = up;
            }
        }

        public void moveUp()  throws BadLocationException {
            move(true);
        }

        public void moveDown() throws BadLocationException {
            move(false);
        }

        @Override
        public void insertString(int offs, String str, javax.swing.text.AttributeSet a) throws javax.swing.text.BadLocationException
        {

            if (forceAllCaps)
                str = str == null ? null : str.toUpperCase();

            int selectStart = -1;

            if (XTextField.this.predictiveEntry) {
                // Prediction applies only to one character appended at the end; pastes and
                // mid-text edits end cycling instead.
                if (offs == this.getLength() && str.length() == 1) {

                    str = predict(str);

                    // After the insert, moving the dot back to just past the typed character
                    // selects the predicted remainder: typing e after j inserts eb and selects b.
                    selectStart = offs + 1;

                }
                else this.listIterator = null;
            }

            super.insertString(offs, str, a);

            if (selectStart >= 0) {
                getCaret().moveDot(selectStart);
            }
        }

        /**
         * Registers the word under each of its prefixes, lengths 1 through its full length; an
         * empty word adds nothing, and a word already listed under a prefix is skipped there.
         */
        private void addDictionaryWord(String word)  {

            word = (forceAllCaps ? (word == null ? null : word.toUpperCase()) : word);

            int wordLength = word.length();
            
            for (int i = 1; i <= wordLength; i++) {

                String sub = word.substring(0, i);

                List<String> list = this.dictionary.get(sub);

                if (list == null) {
                    list = new ArrayList<String>();
                    this.dictionary.put(sub, list);
                }

                synchronized(this.dictionary) {
                    if(!list.contains(word)) {
                        // Copies, changes and re-puts the list instead of editing it in place, so
                        // an iterator that predict took from the old list stays valid.
                        list = new ArrayList<String>(list);
	                    if (i == wordLength)
	                        list.add(0, word); // always keep the complete word first for 0-space lookups 
	                    else
	                    	list.add(word);
	                    Collections.sort(list);
	                    this.dictionary.put(sub, list);
                    }
                }
            }
        }
    }

    public boolean isPredictiveEntry()
    {
        return this.predictiveEntry;
    }

    public void setPredictiveEntry(boolean predictiveEntry)
    {
        this.predictiveEntry = predictiveEntry;
    }

    public boolean isAddWordSeparateThread() {
        return this.addWordSeparateThread;
    }

    /**
     * True creates and starts a new worker; false clears running, interrupts the thread, waits up
     * to a second for it to end and drops it.
     */
    public void setAddWordSeparateThread(boolean addWordSeparateThread) {

        synchronized(this.entryHandlerLock) {
            if (addWordSeparateThread)  this.predictiveEntryHandler = new PredictiveEntryHandler();
            else if (this.predictiveEntryHandler != null) { 
                this.predictiveEntryHandler.running = false; 
                this.predictiveEntryHandler.processThread.interrupt();
                try { this.predictiveEntryHandler.processThread.join(1000); } catch(InterruptedException ie) {} // Not much I could do...
                this.predictiveEntryHandler = null;
            }
            
            this.addWordSeparateThread = addWordSeparateThread;
        }
    }
    
    /**
     * Needs predictive entry on, else IllegalStateException. The lock keeps the worker from being
     * removed between the flag check and queuing, and notifyAll wakes the waiting worker.
     */
    public void addDictionaryWord(String word) {

        if(this.predictiveEntry) {
            synchronized(this.entryHandlerLock) {
                if(this.addWordSeparateThread) {
                    synchronized(this.predictiveEntryHandler.toProcess) {
                        this.predictiveEntryHandler.toProcess.add(word);
                        this.predictiveEntryHandler.toProcess.notifyAll();
                    }
                }
                else { ((PredictiveDocument)this.getDocument()).addDictionaryWord(word); }
            }
        } else {
            throw new IllegalStateException("Cannot add dictionary words when predictive entry is not enabled.");
        }
        
    }
    
    /**
     * Demo: a predictive field filled through the worker thread, shown above a plain field.
     */
    public static void main(String[] args) {
        
        JFrame jeff = new JFrame("Test JPredictiveTextField");

        jeff.getContentPane().setLayout(new java.awt.GridLayout(2, 1));
        
        XTextField jptf  = new XTextField();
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

        ((PredictiveDocument)jptf.getDocument()).dictionary.get("J");
        
        jeff.getContentPane().add(jptf);

        XTextField jptf2 = new XTextField();
        jeff.getContentPane().add(jptf2);
        

        jeff.setSize(300, 200);

        jeff.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

        jeff.setVisible(true);

    }
    
    public boolean isForceAllCaps() {
        return this.forceAllCaps;
    }
    
    public void setForceAllCaps(boolean forceAllCaps) {
        this.forceAllCaps = forceAllCaps;
    }
    
    @Override
	public void setText(String t) {
    	super.setText(t);
    }
}
