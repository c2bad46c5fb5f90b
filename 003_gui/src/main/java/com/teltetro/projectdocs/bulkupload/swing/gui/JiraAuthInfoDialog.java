/*
 * Modal dialog that collects a username, password and JIRA base URL plus two options, checks the
 * form locally, then verifies the credentials against the server on a background thread through
 * static Application methods. OK and Validate both go through validateCredentials, which disables
 * the controls, shows the progress row and starts a CheckAuthenticationTask. The task reports each
 * outcome by queuing message boxes on the event dispatch thread, and re-enables the controls in
 * its finally block. A synchronized validationRunning flag is shared between that worker and the
 * window-closing handler, so the dialog cannot be closed mid-check. On OK the task stores the
 * credentials through the Application instance and hides the dialog; Cancel, Escape and the close
 * box set the result to CANCEL_RESULT and hide it.
 */
package com.teltetro.projectdocs.bulkupload.swing.gui;

import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.teltetro.projectdocs.bulkupload.common.ws.ProjectDocsBaseWsMethods;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraAuthInfoDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final static Logger log = LoggerFactory.getLogger(JiraAuthInfoDialog.class);

	private final JPanel contentPanel;
	
	/**
	 * Stays null until onCancelPressed sets it to CANCEL_RESULT.
	 */
	private String result;

	public static String OK_RESULT = "result-ok";

	public static String CANCEL_RESULT = "result-cancel";

	private JTextField tfUsername;
	private JPasswordField tfPassword;
	private JTextField tfJiraServerUrl;
	private JCheckBox cbRememberCredentials;

	/**
	 * Receives the verified credentials on the OK path; the checks themselves go through static
	 * Application methods.
	 */
	private Application application;

	private JButton okButton;

	private JButton cancelButton;

	/**
	 * Holds the "Checking credentials" label and an indeterminate bar, and is visible only while
	 * setStateForChecking(false) is in effect.
	 */
	private JPanel panelCurrentOperation;

	private JButton btnValidate;

	/**
	 * Written from the worker thread and read on the event dispatch thread in windowClosing, hence
	 * the synchronized accessors.
	 */
	private boolean validationRunning;

	private JCheckBox cbIgnoreSSLCertificateErrors;

	/**
	 * One-shot flag: if it is set before the dialog opens, windowOpened shows an "Invalid
	 * credentials" error once and then clears it.
	 */
	private boolean invalidCredentials;
	
	/**
	 * Builds and packs the dialog without showing it; callers fill the fields through the setters
	 * before making it visible.
	 */
	public JiraAuthInfoDialog(Frame parent, Application application)
	{
		super(parent);

		this.contentPanel = new JPanel();
		this.result = null;
		this.invalidCredentials = false;
		this.application = application;

		initGUI();
	}

	private void initGUI()
	{
		getContentPane().setLayout(new BorderLayout());
		addEscapeListener(this);

		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// Two columns (a gap, then a column of at least 120dlu or its preferred width) and
		// alternating gap and content rows, so every component below sits in column 2 on an even
		// row from 2 to 20.
		contentPanel.setLayout(new FormLayout(
				new ColumnSpec[]
				{ FormFactory.RELATED_GAP_COLSPEC, ColumnSpec.decode("min(120dlu;pref)"), }, 
				new RowSpec[]
				{	FormFactory.RELATED_GAP_ROWSPEC, 
					FormFactory.DEFAULT_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.DEFAULT_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.BUTTON_ROWSPEC,
					FormFactory.RELATED_GAP_ROWSPEC,
					FormFactory.BUTTON_ROWSPEC,
					FormFactory.RELATED_GAP_ROWSPEC, 
					FormFactory.RELATED_GAP_ROWSPEC,
				}));

		JLabel lbDescription = new JLabel(
				"<html>\r\n"
				+ "<body>\r\n"

				+ "<p>\r\n"
				+ "This screen allows you to specify the authentication information required to "
				+ "upload files to your Documents add-on installation. <br/>\r\n"
				+ "</p>\r\n"

				+ "</body>\r\n"
				+ "</html>");

		// The constraint reads as column 2, row 2, aligned left horizontally and at the bottom
		// vertically.
		contentPanel.add(lbDescription, "2, 2, left, bottom");

		JLabel lblUsername = new JLabel("Username");
		contentPanel.add(lblUsername, "2, 4");

		tfUsername = new JTextField();
		contentPanel.add(tfUsername, "2, 6, fill, default");
		tfUsername.setColumns(10);

		JLabel lblPassword = new JLabel("Password");
		contentPanel.add(lblPassword, "2, 8");
		
		tfPassword = new JPasswordField();
		contentPanel.add(tfPassword, "2, 10, fill, default");

		JLabel lblJiraServerUrl = new JLabel("JIRA Base URL");
		contentPanel.add(lblJiraServerUrl, "2, 12");

		tfJiraServerUrl = new JTextField();
		contentPanel.add(tfJiraServerUrl, "2, 14, fill, default");
		tfJiraServerUrl.setColumns(10);

		cbIgnoreSSLCertificateErrors = new JCheckBox("Ignore SSL certificate errors");
		cbIgnoreSSLCertificateErrors.setToolTipText( 
				"<html><body>If this option is checked, all connection errors caused by SSL certificates"
				+ "<br/> that are being considered invalid will be ignored. Please consult with your "
				+ "<br/> network administrator before ignoring such errors.<body></html>");
		contentPanel.add(cbIgnoreSSLCertificateErrors, "2, 16");

		cbRememberCredentials = new JCheckBox("<html><body>"
				+ "<strong>Remember credentials</strong></body></html>");
		// Remember credentials starts checked, so the OK path passes true to setAuthenticationInfo
		// unless the user clears it.
		cbRememberCredentials.setSelected(true);
		contentPanel.add(cbRememberCredentials, "2, 18");

		panelCurrentOperation = new JPanel();
		panelCurrentOperation.setVisible(false);
		// Starts hidden on row 20; setStateForChecking toggles it and repacks, so the dialog grows
		// and shrinks with it.
		contentPanel.add(panelCurrentOperation, "2, 20");
		panelCurrentOperation.setLayout(new BorderLayout(10, 0));

		JLabel lbCurrentOperation = new JLabel("Checking credentials");
		panelCurrentOperation.add(lbCurrentOperation, BorderLayout.WEST);

		JProgressBar progressBarCurrentOperation = new JProgressBar();
		progressBarCurrentOperation.setIndeterminate(true);
		panelCurrentOperation.add(progressBarCurrentOperation);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// Fallback of 30 is used only if the OK button reports no preferred size; OK and Cancel
		// both get width 70 and that height, so the two match.
		int preferredHeight = 30;

		okButton = new JButton("OK");
		okButton.addActionListener(e -> onOkPressed());
		
		Dimension preferredSize = okButton.getPreferredSize();
		if ( preferredSize != null ) {
			preferredHeight = preferredSize.height;
		}
		okButton.setPreferredSize(new Dimension(70, preferredHeight));
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		// Enter in any field triggers OK, which means a full server check followed by saving.
		getRootPane().setDefaultButton(okButton);
		
		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> onCancelPressed());
		cancelButton.setPreferredSize(new Dimension(70, preferredHeight));
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton);

		btnValidate = new JButton("Validate");
		btnValidate.addActionListener(e -> { onValidatePressed(); });
		btnValidate.setToolTipText("Checks if the specified information is valid");
		buttonPane.add(btnValidate);

		addWindowListener(new WindowAdapter() 
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Closing is refused while the worker runs, because the worker still holds the
				// entered values and will report its outcome on this dialog.
				if ( isValidationRunning() )
				{
					JOptionPane.showMessageDialog(JiraAuthInfoDialog.this, "Please wait until the validation operation finishes.", "Information", JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					onCancelPressed();
				}
			}

			@Override
			public void windowOpened(WindowEvent e)
			{
				super.windowOpened(e);
				
				// WINDOW_OPENED fires only the first time the window becomes visible, so a flag
				// set after the first showing is not reported here.
				if ( invalidCredentials )
				{
					invalidCredentials = false;
					JOptionPane.showMessageDialog(JiraAuthInfoDialog.this, "Invalid credentials.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Leaves the close box entirely to windowClosing, which either cancels or refuses while a
		// validation is running.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setTitle("Edit authentication information");
		// Application-modal, so setVisible(true) blocks the caller until the dialog is hidden.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setModal(true);

		pack();
	}

	/**
	 * Turns Escape into a synthetic WINDOW_CLOSING event rather than a direct cancel, so it passes
	 * through the same validation-running guard as the close box.
	 */
	public static void addEscapeListener(final JDialog dialog) 
	{
		ActionListener escListener = new ActionListener() 
		{
			public void actionPerformed(ActionEvent e) 
			{
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		};
		dialog.getRootPane().registerKeyboardAction(escListener, 
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public synchronized boolean isValidationRunning() 
	{
		return validationRunning;
	}

	public synchronized void setValidationRunning(boolean validationRunning) 
	{
		this.validationRunning = validationRunning;
	}

	public void setUsername(String username)
	{
		this.tfUsername.setText(username);
	}

	public void setPassword(String password)
	{
		this.tfPassword.setText(password);
	}

	public void setJiraBaseUrl(String url)
	{
		this.tfJiraServerUrl.setText(url);
	}

	public void setIgnoreSSLCertificateErrors(boolean ignore)
	{
		this.cbIgnoreSSLCertificateErrors.setSelected(ignore);
	}

	public void enableCBRemeberCredentials() {
		this.cbRememberCredentials.setSelected(true);
	}

	public String getUsername()
	{
		return this.tfUsername.getText();
	}

	/**
	 * Copies the field's char array into a new String on each call.
	 */
	public String getPassword()
	{
		return new String(this.tfPassword.getPassword());
	}

	public String getJiraServerUrl()
	{
		return this.tfJiraServerUrl.getText();
	}

	public boolean getRememberCredentials()
	{
		return this.cbRememberCredentials.isSelected();
	}

	protected boolean validateUserEnteredInformation()
	{
		if ( StringUtils.isEmpty(tfUsername.getText()) )
		{
			JOptionPane.showMessageDialog(this, "The Username field is empty");
			tfUsername.requestFocus();
			return false;
		}

		if ( StringUtils.isEmpty(new String(tfPassword.getPassword())) )
		{
			JOptionPane.showMessageDialog(this, "The Password field is empty");
			tfPassword.requestFocus();
			return false;
		}

		if ( StringUtils.isEmpty(tfJiraServerUrl.getText()) )
		{
			JOptionPane.showMessageDialog(this, "The specified JIRA Base URL is empty.");
			tfJiraServerUrl.requestFocus();
			return false;
		}

		if ( tfJiraServerUrl.getText().endsWith("/") )
		{
			JOptionPane.showMessageDialog(this, "Please make sure that the specified JIRA Base URL does not end with a trailing slash \"/\" character.");
			tfJiraServerUrl.requestFocus();
			return false;
		}

		try 
		{
			new URL(tfJiraServerUrl.getText());
		} 
		catch (MalformedURLException e) 
		{
			JOptionPane.showMessageDialog(this, "The specified JIRA Base-URL is not a valid URL.");
			tfJiraServerUrl.requestFocus();
			return false;
		}

		return true;
	}

	protected void onValidatePressed()
	{
		validateCredentials(false);
	}

	/**
	 * Runs on the event dispatch thread and reads all values here, before the worker starts, so
	 * the task works on a snapshot and never reads Swing components. onOkPressed decides whether
	 * success saves the credentials and closes the dialog or only reports success.
	 */
	protected void validateCredentials(boolean onOkPressed) {
		if ( ! validateUserEnteredInformation() )
		{
			return;
		}

		String username = tfUsername.getText();
		String password = new String(tfPassword.getPassword());
		String jiraServerUrl = tfJiraServerUrl.getText();
		boolean ignoreSSLCertificateErrors = cbIgnoreSSLCertificateErrors.isSelected();

		// setStateForChecking queues its change with invokeLater, so the controls become disabled
		// only after this handler returns.
		setStateForChecking(false);

		CheckAuthenticationTask task =  new CheckAuthenticationTask(
				username, 
				password, 
				jiraServerUrl, 
				ignoreSSLCertificateErrors,
				onOkPressed,
				this.cbRememberCredentials.isSelected());

		// Each press starts a new thread; repeated presses are held back only by the disabled
		// buttons.
		Thread validatorThread = new Thread(task);
		validatorThread.start();
	}

	protected void onOkPressed() 
	{
		validateCredentials(true);
	}

	/**
	 * false disables every input and button and shows the progress row, and true reverses it. The
	 * change is always queued on the event dispatch thread, so the worker thread may call this
	 * method too.
	 */
	protected void setStateForChecking(boolean enabled)
	{
		SwingUtilities.invokeLater(()->
		{
			tfUsername.setEnabled(enabled);
			tfPassword.setEnabled(enabled);
			tfJiraServerUrl.setEnabled(enabled);
			okButton.setEnabled(enabled);
			cancelButton.setEnabled(enabled);
			btnValidate.setEnabled(enabled);
			cbRememberCredentials.setEnabled(enabled);
			cbIgnoreSSLCertificateErrors.setEnabled(enabled);
			panelCurrentOperation.setVisible( ! enabled );
			pack();
		});
	}

	/**
	 * Hides the dialog rather than disposing it, so it can be shown again with its field values
	 * intact.
	 */
	protected void onCancelPressed()
	{
		result = CANCEL_RESULT;
		setVisible(false);
	}

	public String getResult() 
	{
		return result;
	}

	/**
	 * Runs off the event dispatch thread: the server checks happen here, and every effect on the
	 * UI is queued back with invokeLater or invokeAndWait.
	 */
	private class CheckAuthenticationTask implements Runnable
	{
		private final boolean onOkPressed;
		private String username;
		private String password;
		private String jiraServerUrl;
		private boolean ignoreSSLCertificateErrors;
		private final boolean rememberCredentials;

		public CheckAuthenticationTask(String username, String password, String jiraServerUrl, boolean ignoreSSLCertificateErrors, boolean onOkPressed, boolean rememberCredentials)
		{
			this.username = username;
			this.password = password;
			this.jiraServerUrl = jiraServerUrl;
			this.ignoreSSLCertificateErrors = ignoreSSLCertificateErrors;
			this.onOkPressed = onOkPressed;
			this.rememberCredentials = rememberCredentials;
		}

		@Override
		public void run() 
		{
			try
			{
				// Set first, so windowClosing refuses to close the dialog during the network
				// calls.
				JiraAuthInfoDialog.this.setValidationRunning(true);

				ProjectDocsBaseWsMethods wsMethods = Application.createWsMethods(username, password, jiraServerUrl, ignoreSSLCertificateErrors);

				// A null message means the credentials were accepted; any other value is the text
				// shown to the user. The licence check below uses the same null-means-valid
				// convention.
				String verifyMessage = Application.checkAuthenticationInfo(wsMethods);

				if ( verifyMessage == null )
				{
					String validLicenseMessage = Application.checkValidDocumentsAddonLicense(wsMethods);

					JiraAuthInfoDialog.this.setValidationRunning(false);

					if ( validLicenseMessage == null )
					{
						if ( onOkPressed )
						{
							try
							{
								// Any failure while saving, including runtime exceptions, is
								// logged and shown, but the dialog is still hidden afterwards.
								JiraAuthInfoDialog.this.application.setAuthenticationInfo(username, password, 
										jiraServerUrl, rememberCredentials, ignoreSSLCertificateErrors);
							}
							catch (Exception e)
							{
								log.error("Error saving authentication information.", e);
								try
								{
									// invokeAndWait blocks the worker until the user dismisses the
									// error, so the hide queued next runs after it.
									SwingUtilities.invokeAndWait(() -> JOptionPane.showMessageDialog(JiraAuthInfoDialog.this, "Error saving authentication information. " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
								}
								catch (InterruptedException | InvocationTargetException ie)
								{
									log.error("Error showing the message", ie);
								}
							}

							SwingUtilities.invokeLater(() -> JiraAuthInfoDialog.this.setVisible(false));
						}
						else
						{
							SwingUtilities.invokeLater(() ->
							{
								JOptionPane.showMessageDialog(
										JiraAuthInfoDialog.this,
										"The supplied credentials are valid and can be used to upload files.", 
										"Success", 
										JOptionPane.INFORMATION_MESSAGE);
							});
						}
					}
					else
					{
						SwingUtilities.invokeLater(() ->
						{
							JOptionPane.showMessageDialog(JiraAuthInfoDialog.this,
									validLicenseMessage, "Invalid Documents add-on license", 
									JOptionPane.ERROR_MESSAGE);
						});
					}
				}
				else
				{
					JiraAuthInfoDialog.this.setStateForChecking(false);

					SwingUtilities.invokeLater(() ->
					{
						JOptionPane.showMessageDialog(JiraAuthInfoDialog.this,
								verifyMessage, "Invalid credentials", 
								JOptionPane.ERROR_MESSAGE);
					});
				}
			}
			finally
			{
				// Runs on every exit, including exceptions thrown by the Application calls; this
				// re-enable is queued last, so the controls end enabled and closing is allowed
				// again.
				JiraAuthInfoDialog.this.setStateForChecking(true);
				JiraAuthInfoDialog.this.setValidationRunning(false);
			}
		}
	}

	/**
	 * Takes effect only if called before the dialog is first shown, because windowOpened reads the
	 * flag only then.
	 */
	public void setInvalidCredentials(boolean invalidCredentials)
	{
		this.invalidCredentials = invalidCredentials;
	}
}
