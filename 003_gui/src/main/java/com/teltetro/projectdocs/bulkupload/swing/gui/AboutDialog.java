package com.teltetro.projectdocs.bulkupload.swing.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public AboutDialog(Frame aOwner) {
		
		super(aOwner);

		setTitle("About");

		getContentPane().setLayout(new BorderLayout());
		
		JPanel lIconPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(lIconPanel, BorderLayout.WEST);

		JLabel lIconLabel = new JLabel("");
		// The leading slash resolves the image from the classpath root rather than from this
		// class's package.
		lIconLabel.setIcon(new ImageIcon(AboutDialog.class.getResource("/images/project-docs-logo.png")));
		lIconPanel.add(lIconLabel);

		JPanel lContentPanel = new JPanel();
		lContentPanel.setBorder(new EmptyBorder(10, 10, 10, 15));
		getContentPane().add(lContentPanel, BorderLayout.CENTER);
		// BoxLayout must be given the same panel it is installed on.
		BoxLayout lContentLayout = new BoxLayout(lContentPanel, BoxLayout.Y_AXIS);
		lContentPanel.setLayout(lContentLayout);

		JLabel lblDocumentsBulkUpload = new JLabel("Documents Bulk Uploader");
		lContentPanel.add(lblDocumentsBulkUpload);

		JLabel lblCopyright = new JLabel("Copyright (C) 2014 - 2024 Acme Software");
		lContentPanel.add(lblCopyright);

		JLabel lblVersion = new JLabel("Version 2.1.0");
		lContentPanel.add(lblVersion);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		JButton okButton = new JButton("OK");
		okButton.setPreferredSize(new Dimension(90, 23));
		okButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent ae) {

				// Hiding rather than disposing keeps the built components, so the same instance
				// can be shown again.
				AboutDialog.this.setVisible(false);
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Pressing Enter anywhere in the dialog fires OK and closes it.
		getRootPane().setDefaultButton(okButton);

		// Packing sizes the window to its children's preferred sizes.
		this.pack();
	}
}
