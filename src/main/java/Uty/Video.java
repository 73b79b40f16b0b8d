/*
 * A window with a status label, a progress bar from 0 to 100 and a read-only log, titled with the
 * user from the command line. It also receives the browser manager's log lines through videolog.
 */
package Uty;

import com.teamsystem.spid.cefinterfaces.IVideologger;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The progress window of every program: a label, a bar from 0 to 100 and a log.
 */
public class Video extends JFrame implements IVideologger {

	private JLabel label = new JLabel(" ");
	private JProgressBar barra = new JProgressBar(0, 100);
	private JTextArea log = new JTextArea(12, 60);

	public Video(RigaComando rc) {
		super("INPS - " + rc.utente);
		log.setEditable(false);
		add(label, BorderLayout.NORTH);
		add(barra, BorderLayout.CENTER);
		add(new JScrollPane(log), BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public void settalabel(String testo) {
		label.setText(testo);
	}

	public void avanza(int n) {
		barra.setValue(barra.getValue() + n);
	}

	/**
	 * Sets an absolute value rather than adding, e.g. step 3 of a 20-point step gives 60.
	 */
	public void avanza(int i, int passo) {
		barra.setValue(i * passo);
	}

	@Override
	public void videolog(String riga) {
		System.out.println(riga);
		log.append(riga + "\n");
		// Moving the caret to the end keeps the newest line in view.
		log.setCaretPosition(log.getDocument().getLength());
	}
}
