/*
 * Modal, non-resizable busy indicator showing a message label above an indeterminate progress bar,
 * with a logo icon on the left. The close box does nothing, so only the owning code can hide or
 * dispose the dialog.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

public class OperationProgressDialog extends JDialog 
{
	private static final long serialVersionUID = 1L;
	private final JLabel lbMessage;

	public OperationProgressDialog()
	{
		setTitle("Server operation");
		setResizable(false);
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setModal(true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JPanel panelDlgComponents = new JPanel();
		panelDlgComponents.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		panelDlgComponents.setLayout(new BorderLayout());
		getContentPane().add(panelDlgComponents);

		JPanel centerPanel = new JPanel();
		BoxLayout boxLayout = new BoxLayout(centerPanel, BoxLayout.Y_AXIS);

		centerPanel.setLayout(boxLayout);

		panelDlgComponents.add(centerPanel, BorderLayout.CENTER);

		lbMessage = new JLabel();
		centerPanel.add(lbMessage);

		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		centerPanel.add(progressBar);

		JPanel leftPanel = new JPanel( new FlowLayout(FlowLayout.CENTER));
		panelDlgComponents.add(leftPanel, BorderLayout.WEST);

		JLabel label = new JLabel("");
		label.setIcon(new ImageIcon(OperationProgressDialog.class.getResource("/images/documents-logo-64x64.png")));
		leftPanel.add(label);

		pack();
	}

	/**
	 * Package-private; repacking resizes the dialog to fit the new label text, since the user
	 * cannot resize it.
	 */
	void setMessageForUser(String message)
	{
		lbMessage.setText(message);
		pack();
	}
}
