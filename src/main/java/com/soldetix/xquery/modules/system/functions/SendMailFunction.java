/*
 * Exposes an XQuery function that sends one e-mail built from ten string arguments and returns the
 * empty sequence. Arguments are read by position in the order the signature gives. The five core
 * values go to the mail helper's constructor, the rest are set through setters, and then the
 * message is sent. Any exception raised while building or sending is logged with every argument
 * and rethrown as an XPathException, so the query fails rather than continuing.
 */
package com.soldetix.xquery.modules.system.functions;

import com.soldetix.ice.util.net.ICEMailUtil;
import com.soldetix.xquery.modules.system.SystemModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;

/**
 * Implements the function that sends email messages.
 */
public class SendMailFunction extends BasicFunction {
	/**
	 * This is an instance field, so each function object gets its logger from the log factory when
	 * it is created.
	 */
	private Log log = LogFactory.getLog(SendMailFunction.class);
	
	public static final FunctionSignature signature = new FunctionSignature(
		new QName("send-mail", SystemModule.NAMESPACE_URI, SystemModule.PREFIX),
		"Sends an e-mail using the provided parameters. $a = from" +
		"$b = recipients" +
		"$c = ccRecipients" +
		"$d = bccRecipients" +
		"$e = replyTo" +
		"$f = subject" +
		"$g = bodyMessageHeader" +
		"$h = bodyMessage" +
		"$i = bodyMessageFooter" +
		"$j = smtpHost",
		new SequenceType[] {
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE),
			new SequenceType(org.exist.xquery.value.Type.STRING, Cardinality.EXACTLY_ONE)
		},
		new SequenceType(org.exist.xquery.value.Type.EMPTY, Cardinality.EMPTY_SEQUENCE));

	/**
	 * Constructor.
	 * @param context The context.
	 */
	public SendMailFunction(XQueryContext context) {
		super(context, signature);
	}

	/**
	 * The implementation of the function.
	 * @param args Arguments.
	 * @param contextSequence The context sequence.
	 * @return The empty sequence.
	 */
	public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
		// The index order here must match the signature, with args[0] as from through args[9] as
		// smtpHost; reordering either side swaps fields without any error.
		String from = args[0].convertTo(Type.STRING).getStringValue();
		String recipients = args[1].convertTo(Type.STRING).getStringValue();
		String ccRecipients = args[2].convertTo(Type.STRING).getStringValue();
		String bccRecipients = args[3].convertTo(Type.STRING).getStringValue();
		String replyTo = args[4].convertTo(Type.STRING).getStringValue();
		String subject = args[5].convertTo(Type.STRING).getStringValue();
		String bodyMessageHeader = args[6].convertTo(Type.STRING).getStringValue();
		String bodyMessage = args[7].convertTo(Type.STRING).getStringValue();
		String bodyMessageFooter = args[8].convertTo(Type.STRING).getStringValue();
		String smtpHost = args[9].convertTo(Type.STRING).getStringValue();

		// The try also covers the constructor and the setters, so failures there are reported the
		// same way as failures during sending.
		try {
			ICEMailUtil iceMailUtil = new ICEMailUtil(from, recipients, subject, bodyMessage, smtpHost);

			iceMailUtil.setCcRecipients(ccRecipients);
			iceMailUtil.setBccRecipients(bccRecipients);
			iceMailUtil.setReplyTo(replyTo);
			iceMailUtil.setBodyMessageHeader(bodyMessageHeader);
			iceMailUtil.setBodyMessageFooter(bodyMessageFooter);
			// The signature has no format or attachment argument, so null is passed for both, and
			// attachments that are not found are set to be ignored.
			iceMailUtil.setMessageFormat(null);
			iceMailUtil.setAttachments(null);
			iceMailUtil.setIgnoreNotFoundAttachments(true);
			
			iceMailUtil.sendMail();
		} 
		catch (Exception e) {
			// The log entry lists all ten values, including the full body, before the exception is
			// wrapped.
			log.error("An error occurred when trying to send an email with the following parameters: " + 
					"+[from] = " + from + ";[recipients] = " + recipients + ";[ccRecipients] = " + ccRecipients + ";[bccRecipients] = " + bccRecipients + ";" + 
					"[replyTo] = " + replyTo + ";[subject] = " + subject + ";[bodyMessageHeader] = " + bodyMessageHeader + ";[bodyMessage] = " + bodyMessage + ";" + 
					"[bodyMessageFooter] = " + bodyMessageFooter + ";[smtpHost] = " + smtpHost + ".", e);
			
			// Wrapping keeps the original exception as the cause.
			throw new XPathException(e);
		}

		// This is reached only after sendMail returns without throwing, and the empty sequence
		// matches the declared empty return type.
		return Sequence.EMPTY_SEQUENCE;
	}
}
