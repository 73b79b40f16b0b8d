/*
 * A dialog that shows a captcha image above a text field and three buttons. Each button, and the
 * window's close box, records a status and hides the dialog: 1 confirm, 2 new captcha, 3 cancel. A
 * caller loads the image with loadimage, which also sizes and centres the dialog, and then shows
 * it. When a modal dialog's show returns, the caller reads getStatus and getCaptcha.
 */
package Uty;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows the captcha image and asks for its code: status 1 confirm, 2 new captcha, 3 cancel.
 */
public class CaptchaRequest extends JDialog {

	/**
	 * Stays 0 until a button, the close box or setStatus sets it.
	 */
	private int status;
	private JLabel immagine = new JLabel();
	private JTextField captcha = new JTextField(12);

	public CaptchaRequest(Frame frame, boolean modal) {
		super(frame, "Codice di verifica", modal);
		JButton conferma = new JButton("Conferma");
		JButton nuovo = new JButton("Nuovo captcha");
		JButton annulla = new JButton("Annulla");
		conferma.addActionListener(e -> chiudi(1));
		nuovo.addActionListener(e -> chiudi(2));
		annulla.addActionListener(e -> chiudi(3));
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				chiudi(3);
			}
		});
		JPanel pulsanti = new JPanel();
		pulsanti.add(conferma);
		pulsanti.add(nuovo);
		pulsanti.add(annulla);
		add(immagine, BorderLayout.NORTH);
		add(captcha, BorderLayout.CENTER);
		add(pulsanti, BorderLayout.SOUTH);
		// Pressing Enter in the text field presses Conferma, which gives status 1.
		getRootPane().setDefaultButton(conferma);
	}

	private void chiudi(int stato) {
		status = stato;
		setVisible(false);
	}

	public void loadimage(InputStream is) throws IOException {
		// the whole stream is read, so that the connection is free for the next request
		immagine.setIcon(new ImageIcon(is.readAllBytes()));
		// pack resizes the dialog to fit the new image, and a null argument centres it on the
		// screen.
		pack();
		setLocationRelativeTo(null);
	}

	public void setCaptcha(String testo) {
		captcha.setText(testo);
	}

	public String getCaptcha() {
		// Spaces around the typed code are dropped.
		return captcha.getText().trim();
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
