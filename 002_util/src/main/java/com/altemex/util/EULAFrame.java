/*
 * Shows an HTML agreement in an undecorated, always-on-top window and blocks the calling thread
 * until the user presses Accept or Cancel. The constructor reads the reader's content into an
 * editor pane and wires both buttons to set a flag and notify a shared lock. showAndWait makes the
 * frame visible, waits on that lock until either flag is set, hides the frame and returns whether
 * Accept was pressed. main demonstrates this with a file named test.htm.
 */
package com.altemex.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public class EULAFrame extends JFrame
{
    private JEditorPane editorPane;
    private JPanel buttonPanel;

    private boolean accepted = false, rejected = false;
    /**
     * Static, so one lock serves every EULAFrame, while the accepted and rejected flags belong to
     * each instance.
     */
    private static final Object lock = new Object();

    public EULAFrame(String title, Reader reader) throws IOException
    {
        super(title);

        setSize(450, 600);
        setAlwaysOnTop(true);
        setUndecorated(true);

        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(BorderFactory.createLineBorder(Color.black, 2));
        getContentPane().add(contentPanel);

        editorPane = new JEditorPane("text/html", "");
        // The whole agreement is read during construction, so an IOException from the reader
        // surfaces from the constructor.
        editorPane.read(reader, null);

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayout(1, 2));

        JButton acceptButton = new JButton("Accept");
        JButton cancelButton = new JButton("Cancel");

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        acceptButton.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        cancelButton.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        editorPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // These listeners run on the Swing event thread, so showAndWait must be called from
        // another thread; if that thread is the one waiting, no press can ever set a flag.
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                synchronized (lock) {
                    rejected = true;
                    lock.notifyAll();
                }
            }
        });

        acceptButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                synchronized (lock) {
                    accepted = true;
                    lock.notifyAll();
                }
            }
        });

        buttonPanel.add(acceptButton);
        buttonPanel.add(cancelButton);

        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(editorPane, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        // pack resizes the frame to its contents' preferred size, replacing the earlier setSize,
        // and the centring below uses this packed size.
        pack();

        contentPanel.setBackground(Color.lightGray);

        editorPane.setOpaque(false);
        buttonPanel.setOpaque(false);

        // Centres the frame: on a 1920x1080 screen a frame packed to 450x600 is placed at (735,
        // 240).
        setLocation((int) (d.getWidth() / 2 - getSize().getWidth() / 2), (int) (d.getHeight() / 2 - getSize()
                .getHeight() / 2));
    }

    public boolean showAndWait()
    {
        setVisible(true);

        synchronized (lock) {
            try {
                // Spurious wakeups keep waiting here. An interrupt leaves the loop early, and the
                // method then returns false unless Accept had already been pressed.
                while (!accepted && !rejected) {
                    System.out.println("Waiting for user selection...");
                    lock.wait();
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        setVisible(false);
        System.out.println("Returning user selection " + accepted);

        return accepted;
    }

    public static void main(String args[]) throws FileNotFoundException, IOException
    {
        EULAFrame frame = new EULAFrame("Example", new FileReader("test.htm"));
        System.out.println(frame.showAndWait());
        frame.dispose();
    }
}
