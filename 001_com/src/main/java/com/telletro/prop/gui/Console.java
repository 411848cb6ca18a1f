/*
 * Redirects the JVM's System.out and System.err into this window, stamping each line with the time
 * and day. The constructor saves the original streams, installs auto-flushing PrintStreams that
 * write into pipes, and starts one daemon ReaderThread per pipe. Each reader takes a line, adds
 * the stamp, writes it to the optional writer, passes it to the optional listener, and appends it
 * to the text area on the event thread. Ctrl key bindings on the text area print thread lists and
 * dumps from the MxThreadMonitor, show help, hide the window or request GC. detach() puts the
 * original streams back, closes the print streams, then waits for the readers; deadlock() from
 * ThreadDeadlockListener calls detach().
 */
package com.telletro.prop.gui;

import com.telletro.prop.MxThreadMonitor;
import com.telletro.prop.ThreadDeadlockListener;
import com.telletro.prop.io.PipedInputStream;
import com.telletro.prop.io.PipedOutputStream;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.management.ThreadInfo;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Diplays Console on StdOut/StdErr, each line being time/day stamped.
 * 
 * To use:
 * 
 * 	public Console(String title,Writer optionalLoggingFile,ConsoleListener optionalListener);
 *  
 * Once instantiated, you just need to set it to VISIBLE.  Once done, you need to explicitly
 * detach() it.  Note that after detaching you'll probably need to restore visibility.
 */
public class Console extends JFrame implements ThreadDeadlockListener {

	/**
	 * Returns the same text area the reader threads append to through invokeLater, so any change a
	 * caller makes to it belongs on the Swing event thread.
	 */
	public JTextArea getTextArea() {
		return textArea;
	}
	
	private static final long serialVersionUID = 1L;

	private static PrintStream realStdErr;
	
	// ERR and OUT pipes for replacing standard streams
    private final PipedInputStream piOut;
    /**
     * These pipe and stream fields are all null when the constructor's pipe setup threw
     * IOException.
     */
    private final PipedInputStream piErr;
    private final PipedOutputStream poOut;
    private final PipedOutputStream poErr;
    
    // print streams installed as System.out/System.err
    private final PrintStream psOut;
    private final PrintStream psErr;
    
    // original streams so we can restore them
    private final PrintStream stdout;
    /**
     * Saved before redirection; Ctrl-T, Ctrl-R and the reader threads' error reports write here,
     * so that output bypasses the console.
     */
    private final PrintStream stderr;

    /** optional logging file, may be null */
    private final Writer extraWriter;
    
    /** optional listener, may be null */
    private final ConsoleListener consoleListener;
    
    // thereads reading OUT (sysout) and ERR (syserr) pipes
    private final ReaderThread outThread;
    /**
     * Both readers stay null when the console failed to launch.
     */
    private final ReaderThread errThread;
    
    private final JTextArea textArea=new JTextArea();

    /**
     * Built while System.err is still the original stream, then pointed at the console pipe
     * through setOut once redirection succeeds.
     */
    private final MxThreadMonitor threadMonitor;

    private volatile long awtThread = -1;
	
	/**
	 * Shared by both reader threads; SimpleDateFormat is not thread-safe, so every format call
	 * locks on it. A line "hello" becomes the pattern with its fields filled in, followed directly
	 * by "hello", because the trailing "-" is the only separator.
	 */
	private static final DateFormat timeDayF=new SimpleDateFormat("yyyyMMdd HH:mm:ss-");
 
    /**
     * Launches a Console
     * @param title
     */
    public Console(final String title,final Writer extraWriter,final ConsoleListener consoleListener)
    {
    	super(title);
    	
    	this.consoleListener=consoleListener;
    	
    	threadMonitor=new MxThreadMonitor(System.err,30000);

    	this.extraWriter=extraWriter;
    		
        textArea.setFont(new Font("Courier New", Font.PLAIN, 12));
        
        // list all threads within this JVM on the original stderr
        final KeyStroke consoleKeyStroke=KeyStroke.getKeyStroke(KeyEvent.VK_T,
        	InputEvent.CTRL_MASK,false);
        // Ctrl-T lists threads to the original stderr on a new thread, so the event thread is not
        // held while the list prints.
        textArea.registerKeyboardAction(
        	new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			new Thread(new Runnable() {
        				public void run() {
                			threadMonitor.threadList(stderr);
        				}
        			},"Thread List").start();
        		}
        	},"Thread List",consoleKeyStroke,JComponent.WHEN_IN_FOCUSED_WINDOW
        );
        
        
        // list all threads within this JVM in this console
        final KeyStroke consoleKeyStroke2=KeyStroke.getKeyStroke(KeyEvent.VK_F,
        	InputEvent.CTRL_MASK,false);
        // Ctrl-F is bound through the input and action maps rather than registerKeyboardAction,
        // with the same focused-window scope; its output goes to System.err, which is this console
        // after redirection.
        textArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(consoleKeyStroke2,"CONSOLEDUMP");
        textArea.getActionMap().put("CONSOLEDUMP",
        	new AbstractAction() {
        		public void actionPerformed(ActionEvent e) {
        			new Thread(new Runnable() {
        				public void run() {
            				threadMonitor.threadList(System.err);
        				}
        			},"Thread Dump").start();
        		}
        	}
        );
        

        // Ctrl-/ prints the key help through System.err, so after redirection it shows in this
        // window.
        final KeyStroke consoleKeyStroke4=KeyStroke.getKeyStroke(KeyEvent.VK_SLASH,
        	InputEvent.CTRL_MASK,false);
        textArea.registerKeyboardAction(
        	new ActionListener() {
        		public void actionPerformed(ActionEvent e) {
        			new Thread(new Runnable() {
        				public void run() {
        					String consoleHelp=
        						"Ctrl-T\tThread List on StdErr\n" +
        						"Ctrl-F\tThread List in this window\n" +
        						"Ctrl-R\tThread Dump on StdErr\n" +
        						"Ctrl-D\tThread Dump in this window\n" +
        						"Ctrl-G\tRequest GC\n";
        					System.err.println(consoleHelp);
        				}
        			},"Console Help").start();
        		}
        	},"Console Help",consoleKeyStroke4,JComponent.WHEN_IN_FOCUSED_WINDOW
        );

        // Ctrl-R writes a full thread dump to the original stderr; its thread and action are named
        // "Thread List".
        final KeyStroke consoleKeyStroke5=KeyStroke.getKeyStroke(KeyEvent.VK_R,
            	InputEvent.CTRL_MASK,false);
            textArea.registerKeyboardAction(
            	new ActionListener() {
            		public void actionPerformed(ActionEvent e) {
            			new Thread(new Runnable() {
            				public void run() {
                    			threadMonitor.threadDump(stderr);
            				}
            			},"Thread List").start();
            		}
            	},"Thread List",consoleKeyStroke5,JComponent.WHEN_IN_FOCUSED_WINDOW
            );
            
            
            // dump all thread activity within this JVM to this console,deadlocking analysis
            final KeyStroke consoleKeyStroke6=KeyStroke.getKeyStroke(KeyEvent.VK_D,
            	InputEvent.CTRL_MASK,false);
            // Ctrl-D sends the dump through the redirected System.err, so it shows in this window.
            textArea.registerKeyboardAction(
            	new ActionListener() {
            		public void actionPerformed(ActionEvent e) {
            			new Thread(new Runnable() {
            				public void run() {
                				threadMonitor.threadDump(System.err);
            				}
            			},"Thread Dump").start();
            		}
            	},"Thread Dump",consoleKeyStroke6,JComponent.WHEN_IN_FOCUSED_WINDOW
            );
            
            
            // hide this console window
            final KeyStroke consoleKeyStroke7=KeyStroke.getKeyStroke(KeyEvent.VK_W,
            	InputEvent.CTRL_MASK,false);
            // Ctrl-W only hides the frame on the event thread; redirection and the reader threads
            // keep running.
            textArea.registerKeyboardAction(
            	new ActionListener() {
            		public void actionPerformed(ActionEvent e) {
            			SwingUtilities.invokeLater(new Runnable() {
            				public void run() {
            					setVisible(false);
            				}
            			});
            		}
            	},"Close Console",consoleKeyStroke7,JComponent.WHEN_IN_FOCUSED_WINDOW
            );
            
            
            final KeyStroke consoleKeyStroke8=KeyStroke.getKeyStroke(KeyEvent.VK_G,
                	InputEvent.CTRL_MASK,false);
                // Ctrl-G calls System.gc directly on the event thread, with no extra thread.
                textArea.registerKeyboardAction(
                	new ActionListener() {
                		public void actionPerformed(ActionEvent e) {
               				System.gc();
                		}
                	},"Request GC",consoleKeyStroke8,JComponent.WHEN_IN_FOCUSED_WINDOW
                );
                
        
    	
        
        // The originals must be captured before setOut so that the catch block and detach() can
        // restore them.
        stdout=System.out;
        stderr=System.err;
        
        // Locals are used because each final field must be assigned exactly once, after the
        // try/catch has settled its value.
        PipedInputStream piOut=null;
        PipedInputStream piErr=null;
        PipedOutputStream poOut=null;
        PipedOutputStream poErr=null;
        PrintStream psOut=null;
        PrintStream psErr=null;
        
        // Stays true unless every step through pack() succeeds; it alone decides whether the
        // reader threads are started.
        boolean failureToLaunch=true; 
        
    	try {
            // create all pipes
            piOut		= new PipedInputStream();
            // Autoflush true makes every println push its bytes into the pipe at once instead of
            // waiting in the PrintStream.
            poOut		= new PipedOutputStream(piOut);
            psOut		= new PrintStream(poOut,true);
            // replace the OUT stream of this JVM with our own
            System.setOut(psOut);
            
            piErr		= new PipedInputStream();
            poErr		= new PipedOutputStream(piErr);
            psErr		= new PrintStream(poErr,true);
            // The error pipe is built the same way and installed only after the out pipe is in
            // place, so a failure here also undoes the earlier System.setOut.
            System.setErr(psErr);
            
            textArea.setEditable(false);
            textArea.setRows(40);
            textArea.setColumns(100);
            
        	getContentPane().add(new JScrollPane(textArea),
        		BorderLayout.CENTER
        	);
        	
        	pack();
        	failureToLaunch=false;
            
        	// From here the monitor's output, including deadlock reports, goes through the err
        	// pipe into the console.
        	threadMonitor.setOut(System.err);
        } catch (IOException ie) {
            // some woes linking together these streams
            System.setOut(stdout);
            System.setErr(stderr);
            piOut=null;
            piErr=null;
            poOut=null;
            poErr=null;
            psOut=null;
            psErr=null;
            ie.printStackTrace();
            setVisible(false);
            failureToLaunch=true;
        }
        
        // On failure every field becomes null, since the catch cleared the locals.
        this.piOut=piOut;
        this.piErr=piErr;
        this.poOut=poOut;
        this.poErr=poErr;
        this.psOut=psOut;
        this.psErr=psErr;
        
        if (!failureToLaunch) {
            // create and start threads
            outThread=new ReaderThread(piOut,"StdOut",extraWriter);
            outThread.setDaemon(true);
            outThread.start();
    
            errThread=new ReaderThread(piErr,"StdErr",extraWriter);
            errThread.setDaemon(true);
            errThread.start();

            // Printed on the saved stdout, so it appears where output went before redirection, not
            // in the window.
            stdout.println("StdErr/StdOut redirected to a console window.");
        } else {
            outThread=null;
            errThread=null;
        }
    }

    /**
     * Releases stdout/-err from this console
     */
    public void detach()
    {
    	// Order matters: the original streams are restored before the print streams close, so
    	// later prints do not go into closed pipes.
    	threadMonitor.close();

        // stop pipe/redir on stdout/err
        System.setOut(stdout);
        System.setErr(stderr);
    	
    	stdout.println("StdErr/StdOut returned to normal.");
    	
        // close output streams to close pipes
        psOut.close();
        psErr.close();
        
    	try {
    		// Each join waits at most 5000 ms, so detach can block about 10 seconds; the shared
    		// writer is closed only after this, because the readers write to it.
    		errThread.join(5000);
    		outThread.join(5000);
    		if (extraWriter!=null)
    			extraWriter.close();
    	} catch (InterruptedException e) {		
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Written after each line, because readLine strips the line terminator.
     */
    static final String separator=System.getProperty("line.separator");
    
    /*
     * Reads the contents of a pipe line by line, stamps each line and
     * appends it to the console window, the optional writer and listener.
     */
    class ReaderThread extends Thread
    {
        /**
         * Reads through a 1024*1024 character buffer.
         */
        BufferedReader br;
        Writer extraWriter;
        /**
         * Each reader owns its Date and reuses it for every line, so only the shared formatter
         * needs locking.
         */
        Date now=new Date();
        
        ReaderThread(PipedInputStream pi,String name,Writer extraWriter)
        {
        	super(name);
            this.extraWriter=extraWriter;
        	br = new BufferedReader(new InputStreamReader(pi),1024*1024);
        }
        
        public void run()
        {
            try {
                while (true) {
                    // A null from readLine means end of stream and ends the loop, after which the
                    // reader is closed.
                    String readIn=br.readLine();
                    if (readIn==null)
                        break;
                    now.setTime(System.currentTimeMillis());
                    final String stamp;
                    synchronized (timeDayF) {
                        stamp=timeDayF.format(now);
                    }
                    final String line=stamp+readIn;
                    // Flushed per line so the log file keeps up with the window.
                    if (extraWriter!=null) {
						extraWriter.write(line);
						extraWriter.write(separator);
		                extraWriter.flush();
                    }
                    // The listener runs on this reader thread, not on the event thread.
                    if (consoleListener!=null)
                    	consoleListener.addLine(line);
                    // The Swing append runs on the event thread; line is final so the Runnable can
                    // capture it.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            textArea.append(line);
                            textArea.append(separator);
    
                            // makes the end of the text visible
                            textArea.setCaretPosition(textArea.getDocument().getLength());
                        }
                    });
                }
            } catch (IOException e) {
            	// Failures are reported on the saved stderr, keeping them out of the pipe this
            	// thread reads.
            	stderr.println(Thread.currentThread().getName());
                e.printStackTrace(stderr);
            }
    
            try {
                if (br!=null)
                    br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Once detach() has restored the streams, this message goes to the original stderr.
	 */
	public void deadlock() {
		detach();
		System.err.println("Detached because of identified deadlock.");
	}

	public void threadInfo(ThreadInfo ti, ThreadInfo blocking) {
	}

	public long threadId() {
		return -1;
	}
	
}
