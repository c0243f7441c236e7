/*
 * Builds and sends one MIME e-mail over SMTP or SMTPS through JavaMail, using settings held in an
 * instance's fields. Callers fill those fields through a constructor and the setters, then call
 * sendMail. sendMail turns the fields into session properties, checks the addresses, picks the
 * body layout, collects file and stream attachments, and then connects and sends. The private part
 * builders and the inner ByteArrayDataSource read every body and attachment fully into memory.
 * Static helpers parse and check address lists, build a key store, and wrap the whole sequence in
 * one call.
 */
package com.soldetix.ice.util.net;

import com.soldetix.ice.util.ICEKeystoreFactory;
import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.monitoring.ICEStatMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.MimetypesFileTypeMap;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each instance describes one message plus its transport settings. sendMail writes defaults and
 * the joined body back into the fields it reads. Creating one instance per message is the pattern
 * followed by main and by the static sendMail helpers.
 */
public class ICEMailUtil
{
    /**
     * Fallback host that sendMail writes into smtpHost when none was given.
     */
    public static final String SMTP_HOST = "smtp.mailhost.example";
    /**
     * Port used for plain smtp when smtpPort is null or does not parse as an integer; SMTPS_PORT
     * plays the same role for smtps.
     */
    public static final String SMTP_PORT = "25";
    
    public static final String SMTPS_PORT = "465";
    
    public static final String SUPPORT_EMAIL = "support@mailhost.example";
    
    /**
     * Charset for the encoded subject and attachment names and for turning every text body into
     * bytes. ByteArrayDataSource also appends it as the charset parameter of each part's content
     * type.
     */
    public static final String DEFAULT_ENCODING = "UTF-8";
    
    public static final int CONNECT_TIMEOUT = 60000;
    public static final int TIMEOUT = 60000;
    
    /**
     * SMTP support for TLS.
     * <br/>
     * <b>Note:</b> By default, this flag is enabled.
     */
    public static boolean USE_TLS = true;
    
    /**
     * SMTP support for EHLO.
     * <br/>
     * <b>Note:</b> By default, this flag is enabled.
     */
    public static boolean USE_EHLO = true;
    
    //recipients list separated by comma
    private String recipients = null;
            
    //recipients CC list separated by comma
    private String ccRecipients = null;
    
    //recipients BCC list separated by comma
    private String bccRecipients = null;
    
    // returnPath : the address to which the mail will be returned if the mail is not delivered.
    private String returnPath = null;
    
    //The Mail body : string or HTML
    private String bodyMessage = null;
    
    //The Mail body message header
    private String bodyMessageHeader = null;
    
    //The Mail body message footer
    private String bodyMessageFooter = null;
    
    // the HTML body message (equivalent of "bodyMessage" String above)
    private String htmlBodyMessage = null;   
    
    // the plain/text body message (no HTML tags allowed) 
    private String textBodyMessage = null;   

    //Mail subject
    private String subject = null;
    
    //Mail from
    private String from = null;
    
    //ReplyTo Header property
    private String replyTo = null;
    
    //SMTP host
    private String smtpHost = null;
    
    //SMTP Username authentication if needed
    private String smtpUsername = null;
    
    //SMTP Password authentication if needed
    private String smtpPassword = null;
    
    //SMTP port
    private String smtpPort = null;
    
    //Specifies the MIME-TYPE for the main message containing the attachments
    //eg. "text", "text/plain", "text/html", "text/xml" etc.
    private String messageFormat = null;
    
    // The enable/disable use SSL property
    private boolean useSSL = false;
    
    // The keyStoreFile for SSL certificates
    private String keyStoreFile = null;
    
    // The keyStorePassword for SSL certificates
    private String keyStorePassword = null;

    // The keyManagerFactory for SSL certificates
    private String keyManagerFactory = null;
    
    // The keyStore for SSL certificates
    private KeyStore keyStore = null;
    
    // Enable SMTP TLS
    private boolean useTLS = false;
    
    // Enable SMTP EHLO
    private boolean useEHLO = true;
    
    // SMTP connection timeout
    private int connectionTimeout = 0;
    
    // SMTP read timeout
    private int timeout = 0;
    
    // Mail attachments
    protected Vector<String> attachments = null;
    
    // Mail attachments content types
    protected Vector<String> attachmentsContentTypes = null;
    
    // Mail stream attachments
    protected Hashtable<String, InputStream> streamAttachments = null;
    
    // Mail stream attachments content types
    protected Hashtable<String, String> streamAttachmentsContentTypes = null;
    
    // Ignore attachments that have corrupted stream or have invalid file path
    protected boolean ignoreNotFoundAttachments = false;
    
    /*
     *  Constructors used to send mail with the from, recipients, subject, 
     *  body message and SMTP host.
     */
    public ICEMailUtil(String from, String recipients, String subject, String bodyMessage, String smtpHost)
    {
        // Only the core fields are set here. CC, BCC, port, credentials and attachments stay null,
        // so sendMail falls back to its defaults unless setters fill them first.
        this.from = from;
        this.recipients = recipients;
        this.subject = subject;
        this.bodyMessage = bodyMessage;
        this.smtpHost = smtpHost;
    }
    
    /*
     *  Constructors used to send mail with the from, recipients, subject, 
     *  text body message and HTML body message and SMTP host.
     */
    public ICEMailUtil(String from, String recipients, String subject, String textBodyMessage, String htmlBodyMessage, String smtpHost)
    {
        this.from = from;
        this.recipients = recipients;
        this.subject = subject;
        // When both a text and an HTML body are given, sendMail builds a multipart/alternative
        // message. bodyMessage starts null and is turned into an empty string there.
        this.bodyMessage = null;
        this.textBodyMessage= textBodyMessage;
        this.htmlBodyMessage = htmlBodyMessage;
        this.smtpHost = smtpHost;
    }

    
    /*
     *  The complete constructor!!  :) 
     */
    public ICEMailUtil(String from, String recipients, 
	    			   String replyTo, String subject, 
		     		   String bodyMessageHeader, String bodyMessage, String bodyMessageFooter, 
		     		   String smtpHost, 
		     		   String messageFormat,
		     		   Hashtable<String, InputStream> attachments, Hashtable<String, String> attachmentsContentTypes)
    {
    	// The common fields are delegated to the five-argument constructor. The two hashtables
    	// become stream attachments keyed by attachment name, and each content type is looked up
    	// under the same key. No port or credentials are set on this path.
    	this(from, recipients, subject, bodyMessage, smtpHost);
    	this.replyTo = replyTo;
        this.bodyMessageHeader = bodyMessageHeader;
        this.bodyMessageFooter = bodyMessageFooter;
        
        this.messageFormat = messageFormat;
        this.streamAttachments = attachments;
        this.streamAttachmentsContentTypes = attachmentsContentTypes;
    }
    
    /*
     *  The complete constructor!!  :) 
     */
    public ICEMailUtil(String from, String recipients, 
            String replyTo, String subject, 
                    String bodyMessageHeader, String bodyMessage, String bodyMessageFooter, 
                    String smtpHost,  String smtpPort,
                    String smtpUsername, String smtpPassword,
                    boolean useSSL, 
                    String messageFormat,
                    Vector<String> attachments)
    {
        // Boxes the primitive flag so the call resolves to the Boolean overload, which holds the
        // real assignments.
        this(from, recipients, replyTo, subject, bodyMessageHeader, bodyMessage, bodyMessageFooter, smtpHost, smtpPort, smtpUsername, smtpPassword, Boolean.valueOf(useSSL), messageFormat, attachments);
    }
    
    /**
     *  The complete constructor!!  :) 
     */
    public ICEMailUtil(String from, String recipients, 
            String replyTo, String subject, 
                    String bodyMessageHeader, String bodyMessage, String bodyMessageFooter, 
                    String smtpHost, String smtpPort,
                    String smtpUsername, String smtpPassword,
                    Boolean useSSL,
                    String messageFormat,
                    Vector<String> attachments)
    {
        // A null useSSL leaves the field at false, so plain SMTP is used. The attachments here are
        // file paths, which getAttachmentsParts reads.
        this(from, recipients, subject, bodyMessage, smtpHost);
        this.replyTo = replyTo;
        this.bodyMessageHeader = bodyMessageHeader;
        this.bodyMessageFooter = bodyMessageFooter;
        
        this.messageFormat = messageFormat;
        
        this.smtpPort = smtpPort;
        this.smtpUsername = smtpUsername;
        this.smtpPassword = smtpPassword;
        if (useSSL != null)
        {
            this.useSSL = useSSL;
        }
        
        this.attachments = attachments;
    }

    //Mail send method
    public void sendMail()
    throws MessagingException
    {
        // Build the mail session properties
        Properties properties = new Properties();

        // The default host is written back into the field, so getSmtpHost returns it after the
        // first send.
        if (smtpHost == null)
            smtpHost = SMTP_HOST;

        // useSSL selects implicit-TLS smtps. The protocol name then forms every mail.<protocol>.*
        // key below, so switching it changes which set of properties JavaMail reads.
        String protocol = "smtp";
        if (isUseSSL())
            protocol = "smtps";
        
        properties.put("mail.transport.protocol", protocol);
        properties.put("mail.host", smtpHost);

        // A null port takes the protocol default, and a port that is not an integer is replaced
        // the same way. For example, useSSL true with smtpPort "abc" ends as "465", while "587" is
        // kept as given.
        if (smtpPort == null)
        {
            if (protocol.equals("smtp"))
            {
                smtpPort = SMTP_PORT;
            }
            else if (protocol.equals("smtps"))
            {
                smtpPort = SMTPS_PORT;
            }
        }
        // parseInt serves only as a check; its result is discarded and the port stays a string in
        // the properties.
        try
        {
            Integer.parseInt(smtpPort);
        }
        catch (NumberFormatException e)
        {
            if (protocol.equals("smtp"))
            {
                smtpPort = SMTP_PORT;
            }
            else if (protocol.equals("smtps"))
            {
                smtpPort = SMTPS_PORT;
            }
        }
        properties.put("mail." + protocol + ".port", smtpPort);

        // If username is empty, then we send the email without username/password 
        if ((smtpUsername != null) && (smtpUsername.trim().length() == 0))
            smtpUsername = null;
        // A blank password also becomes null. A username with a null password still turns on
        // authentication, and the authenticator then supplies a null password.
        if ((smtpPassword != null) && (smtpPassword.trim().length() == 0))
            smtpPassword = null;
        
        // The authenticator is created only when a username is set. Passing null to
        // Session.getInstance means the session never asks for credentials.
        Authenticator authenticator = null;
        if (smtpUsername != null)
        {
            properties.put("mail."+protocol+".auth", "true"); 

            properties.put("mail."+protocol+".username", smtpUsername);

            // The anonymous class reads smtpUsername and smtpPassword from this instance at the
            // moment JavaMail asks for them during connect, not when the object is created.
            authenticator = new Authenticator()
            {
                protected PasswordAuthentication getPasswordAuthentication()
                {
                    return new PasswordAuthentication(smtpUsername, smtpPassword);
                }
            };
        }
        
        // If password is set, pass it to the session properties as well
        if (smtpPassword != null)
        {
            properties.put("mail."+protocol+".password", smtpPassword);
        }

        // From is required and must pass the strict single-address check in isEmailValid. The
        // check runs before any connection is opened, so a bad sender fails without a network
        // round trip.
        if ((from == null) || (from.trim().length() == 0))
            throw new MessagingException( "The \"From\" mail attribute is not available." );
        else
        {
            if (!isEmailValid(from))
                throw new MessagingException( "The \"From\" mail address is not a valid email address." );
        }
        
        // mail.user gives JavaMail a default user name for the session; here that is the sender
        // address.
        properties.put("mail.user", from);
        
        // A non-blank returnPath sets mail.<protocol>.from, which JavaMail uses as the envelope
        // sender in the SMTP MAIL FROM command. Bounces therefore go there rather than to the From
        // header address.
        if ((returnPath != null) && (returnPath.trim().length() > 0))
        {
            if (!isEmailValid(returnPath))
                throw new MessagingException( "The \"returnPath\" email address is not a valid email address." );
            
            properties.put("mail."+protocol+".from", returnPath);
        }
        
        // STARTTLS and EHLO come from the instance fields, not from the public static USE_TLS and
        // USE_EHLO flags. The instance defaults are TLS off and EHLO on.
        properties.put("mail."+protocol+".starttls.enable", String.valueOf(useTLS));
        
        properties.put("mail."+protocol+".ehlo", String.valueOf(useEHLO));
        
        // disable debugging
        properties.put("mail.debug", "false");

        // Both timeouts go in as strings and stay 0 unless setConnectionTimeout or setTimeout is
        // called. JavaMail reads 0 as no timeout.
        properties.put("mail."+protocol+".connectiontimeout", Integer.toString(connectionTimeout));
        properties.put("mail."+protocol+".timeout", Integer.toString(timeout));

        // A custom socket factory is built only for SSL or STARTTLS, and only when key material is
        // configured. An in-memory keyStore wins over keyStoreFile; with neither, JavaMail uses
        // the default SSL socket factory. Any failure while building the factory becomes a
        // MessagingException naming the certificate configuration.
        if (isUseSSL() || useTLS)
        {
            SSLSocketFactory sslSocketFactory = null; 
            try 
            { 
                if (keyStore != null) 
                { 
                    sslSocketFactory = new ICESocketFactory(keyStore, keyStorePassword, keyManagerFactory); 
                } 
                else if (keyStoreFile != null) 
                { 
                    sslSocketFactory = new ICESocketFactory(keyStoreFile, keyStorePassword, keyManagerFactory); 
                } 
            } 
            catch (Exception e) 
            { 
                throw new MessagingException("Cannot send e-mail. Certificates configuration invalid: " + e.getMessage() + "."); 
            } 

            if (sslSocketFactory != null) 
            { 
                // Properties.put is used instead of setProperty because the value is a factory
                // object, which JavaMail accepts for this key. Setting fallback to false stops
                // JavaMail from retrying with a plain java.net.Socket if the factory fails.
                properties.put("mail."+protocol+".ssl.socketFactory", sslSocketFactory); 
                properties.put("mail."+protocol+".socketFactory.fallback", 
                        false); 
            } 
        }

        // Get session
        Session session = Session.getInstance(properties, authenticator);
        
        // getTransport picks the provider named by mail.transport.protocol. The transport is
        // obtained before the try, so the finally block can close it on every path out.
        Transport transport = session.getTransport();
        try
        {
            // Define message
            Message message;
            if (transport == null)
                throw new SendFailedException("Cannot send e-mail. No transport available.");
            
        	// Null header, body and footer become empty strings, so the concatenation below never
        	// inserts the text "null".
        	if (bodyMessage == null)
        	{
        		bodyMessage = "";
        	}
            if (bodyMessageHeader == null)
            {
            	bodyMessageHeader = "";
            }
            if (bodyMessageFooter == null)
            {
            	bodyMessageFooter = "";
            }
            
            // The joined text is stored back into bodyMessage. Header and footer reach the mail
            // only through this field, so they are dropped when an HTML or text body replaces it
            // below. Example: header "Hi ", body "there" and footer "." give "Hi there.".
            bodyMessage = bodyMessageHeader + bodyMessage + bodyMessageFooter;
            
            // create a message
            message = new MimeMessage(session);
            
            // set the from
            message.setFrom(new InternetAddress(from));
            
            // set the reply-to
            if ((replyTo != null) && (replyTo.trim().length() > 0))
            {
                // Reply-To accepts a comma- or semicolon-separated list, and every entry is
                // validated before any of them is set.
                if (!isEmailListValid(replyTo))
                    throw new MessagingException("The \"replyTo\" list of email addresses is not valid: " + replyTo);

                InternetAddress[] addressRecipients = parseMailRecipients(replyTo);	
                message.setReplyTo(addressRecipients);
            }
            
            // set the subject
            if (subject != null)
            {
                // encodeText turns a non-ASCII subject into an RFC 2047 encoded word in UTF-8 and
                // leaves plain ASCII as is. fold wraps long results, and "Subject: ".length(),
                // which is 9, tells it how much of the first line the header name already uses.
                // setSubject is only the fallback for an unsupported charset.
                try
                {
                    // encode the value as incase it has special UTF-8 chars in it. 
                    message.setHeader("Subject", MimeUtility.fold("Subject: ".length(),  MimeUtility.encodeText(subject, DEFAULT_ENCODING, null)));
                }
                catch (UnsupportedEncodingException e)
                {
                    message.setSubject(subject);
                }
            }
            
            // set the sent date
            message.setSentDate(new Date());
            
            // add the To recipients
            if (!isEmailListValid(recipients))
                throw new MessagingException("The recipients list is not valid: " + recipients);
            // setRecipients replaces any existing To list. The check just above already rejected
            // null or blank recipients, because isEmailListValid returns false for them, so
            // parseMailRecipients cannot return null here.
            message.setRecipients(Message.RecipientType.TO, parseMailRecipients(recipients));
            
            // add the CC recipients
            if ((ccRecipients != null) && (ccRecipients.length() > 0))
            {
                // CC and BCC are optional. Only a non-empty string is checked, and addRecipients
                // appends it to the header rather than replacing it. A string made only of spaces
                // is not empty, so it reaches the check and fails there.
                if (!isEmailListValid(ccRecipients))
                    throw new MessagingException("The CC recipients list is not valid: " + ccRecipients);

                message.addRecipients(Message.RecipientType.CC, parseMailRecipients(ccRecipients));
            }
            if ((bccRecipients != null) && (bccRecipients.length() > 0))
            {
                if (!isEmailListValid(bccRecipients))
                    throw new MessagingException("The BCC recipients list is not valid: " + bccRecipients);
                message.addRecipients(Message.RecipientType.BCC, parseMailRecipients(bccRecipients));
            }
            
            // With neither htmlBodyMessage nor textBodyMessage set, the joined bodyMessage is sent
            // using messageFormat. With only one set, that body replaces bodyMessage and fixes the
            // format to text/html or text/plain. With both set, alternateMessage stays true.
            // currentMessageFormat is a local copy, so the messageFormat field is left unchanged.
            boolean alternateMessage = true;
            String currentMessageFormat = messageFormat;
            if (htmlBodyMessage == null && textBodyMessage == null)
            {
                alternateMessage = false;
            }
            else if (htmlBodyMessage != null && textBodyMessage == null)
            {
                bodyMessage = htmlBodyMessage;
                currentMessageFormat = "text/html";
                alternateMessage = false;
            }
            else if (textBodyMessage != null && htmlBodyMessage == null)
            {
                bodyMessage = textBodyMessage;
                currentMessageFormat = "text/plain";
                alternateMessage = false;
            }            

            // add the file attachments
            List<MimeBodyPart> attachmentsPartsList = getAttachmentsParts();
            
            // add the stream attachments
            attachmentsPartsList.addAll(getStreamAttachmentsParts());
            
            // The plain part is added before the HTML part because multipart/alternative lists
            // parts from least to most preferred. Mail readers show the last part they can render.
            if (alternateMessage)
            {
                Multipart mpAlternateContent = new MimeMultipart("alternative");                
                MimeBodyPart htmlPart = new MimeBodyPart();    
                htmlPart.setDataHandler(new DataHandler(new ByteArrayDataSource(htmlBodyMessage, "text/html", DEFAULT_ENCODING)));
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setDataHandler(new DataHandler(new ByteArrayDataSource(textBodyMessage, "text/plain", DEFAULT_ENCODING)));
                // add the text/plain MIME body part first
                mpAlternateContent.addBodyPart(textPart);
                // add the text/html MIME body part
                mpAlternateContent.addBodyPart(htmlPart);
                // Without attachments, the alternative multipart is the whole message. With
                // attachments, it is wrapped in a body part placed first in a multipart/mixed,
                // followed by the file parts and then the stream parts in the order they were
                // collected.
                if (attachmentsPartsList.size() == 0)
                {
                    // no attachment to add
                    message.setContent(mpAlternateContent);
                }
                else
                {
                    // add the attachments and the messages 
                    Multipart mpMixedRoot = new MimeMultipart("mixed");
                    
                    // the alternate content
                    MimeBodyPart contentPartRoot = new MimeBodyPart();
                    contentPartRoot.setContent(mpAlternateContent);
                    mpMixedRoot.addBodyPart(contentPartRoot);

                    // add the attachments
                    for (MimeBodyPart part : attachmentsPartsList)
                    {
                        mpMixedRoot.addBodyPart(part);
                    }

                    message.setContent(mpMixedRoot);
                }
            }
            else
            {
                // When no format was given, the body is sniffed: the trimmed, lowercased body must
                // begin with "<html>". For example "  <HTML><body>Hi" becomes text/html, while
                // "<!DOCTYPE html><html>" stays text/plain.
                if (currentMessageFormat == null)
                {
                    if (bodyMessage.trim().toLowerCase().startsWith("<html>"))
                        currentMessageFormat = "text/html";
                    else
                        currentMessageFormat = "text/plain";
                }
                // The body is encoded to UTF-8 bytes once and shared by whichever branch below
                // uses it. The data source adds "; charset=UTF-8" to the chosen type.
                DataHandler dataHandler=new DataHandler(new ByteArrayDataSource(bodyMessage, currentMessageFormat, DEFAULT_ENCODING));
                //If no attachments were added then set the body as the main message
                if (attachmentsPartsList.size() == 0)
                {
                    // With no attachments, the body is set directly on the message. Its content
                    // type becomes the message's own Content-Type and no multipart is built.
                    message.setDataHandler(dataHandler);
                }
                else //else add another attachment first which is the body message and then add the real attachments
                {                
                    Multipart mpMixed = new MimeMultipart("mixed");
                    BodyPart messageBodyPart = new MimeBodyPart();
                    messageBodyPart.setDataHandler(dataHandler);
                    
                    //add first the bodyMessage
                    mpMixed.addBodyPart(messageBodyPart);

                    //iterate on the attachments list and add them 
                    for (MimeBodyPart part : attachmentsPartsList)
                    {
                        mpMixed.addBodyPart(part);
                    }                
                    //set the content of message Multipart
                    message.setContent(mpMixed);
                }
            }
            
            // AuthenticationFailedException extends MessagingException, so it must be caught
            // first. It is rethrown unchanged to the outer handler that rewords it, while other
            // connect failures close the transport before rethrowing.
            try
            {
                transport.connect();
            }
            catch (AuthenticationFailedException e)
            {
                throw e;
            }
            catch (MessagingException e)
            {
                transport.close();
                throw e;
            }

            // getSize may report -1 when the size is unknown, so only a positive size is added to
            // the byte counter. Both counters are updated after connecting and before sendMessage,
            // so a message that fails during sending has already been counted.
            if (message.getSize()  > 0)
            {
                ICEStatMonitor.addBytesOut(message.getSize());
            }
            ICEStatMonitor.addSentMail();
            
            // getAllRecipients joins To, CC and BCC, so every address in all three lists is handed
            // to the server as an envelope recipient.
            transport.sendMessage(message, message.getAllRecipients());
        }
        catch (SendFailedException e)
        {
            // Rebuilds the error text from the SendFailedException and its chained cause. Message
            // "A" with next exception "B" yields "A. Cause: B", and a null or empty message yields
            // just "B". The original exception is not attached.
            String message = e.getMessage();
            message = (message == null) ? "" : message;
            Exception nextException = e.getNextException();
            if ((nextException != null) && (nextException.getMessage() != null))
            {
                message = (!message.equals("")) ? message+". Cause: "+nextException.getMessage() : nextException.getMessage();
            }
            throw new MessagingException(message);
        }
        catch (AuthenticationFailedException e)
        {
            // Authentication failures, whether from connect or from sending, surface as one fixed
            // text without the server's reply.
            throw new MessagingException("Authentication failed: wrong username or password.");
        }
        catch (Exception e)
        {
            // Every other failure is rewrapped with the same message and the original as cause.
            // This includes the address checks above that throw MessagingException inside the try.
            throw new MessagingException(e.getMessage(), e);
        }
        finally
        {
            // close the old connection
            if (transport.isConnected())
                transport.close();
        }
    }

    /**
     * Turns each path in attachments into a MIME part, in list order. A path that is not an
     * existing regular file throws unless ignoreNotFoundAttachments is set, in which case it is
     * skipped; k still advances, so attachmentsContentTypes stays aligned by position. The method
     * returns an empty, modifiable list when attachments is null, which sendMail relies on for
     * addAll.
     */
    private List<MimeBodyPart> getAttachmentsParts() throws MessagingException
    {
        List<MimeBodyPart> attachmentsParts = new LinkedList<MimeBodyPart>();
        if (getAttachments() != null)
        {
            for (int k = 0; k < getAttachments().size(); k++) 
            {
                String filename = getAttachments().elementAt(k);
                // The resolved path is the one opened, and its last segment names the part. The
                // content type below, however, is guessed from the name as given.
                File file = new File(ICEConfiguration.resolveVariables(filename));
                if (!file.isFile())
                {
                    if (!ignoreNotFoundAttachments)
                        throw new MessagingException("File " + filename + " not found");
                }
                else
                {
                    // compose a MIME part for the attachment
                    MimeBodyPart messageBodyPart = new MimeBodyPart();

                    // determine the content type based on the file extension
                    MimetypesFileTypeMap mimeMap = new MimetypesFileTypeMap();
                    // MimetypesFileTypeMap guesses the type from the extension and returns
                    // application/octet-stream when it knows none. A non-blank entry at the same
                    // index in attachmentsContentTypes overrides the guess. Example: files
                    // ["a.pdf", "b.bin"] with types ["", "text/csv"] keep the guess for the first
                    // file and use text/csv for the second.
                    String attachmentContentType = mimeMap.getContentType(filename);
                    
                    // check if we have a specified content type for this attachment
                    if (attachmentsContentTypes != null && attachmentsContentTypes.size() > k)
                    {
                        String contentType = attachmentsContentTypes.get(k);
                        if (contentType != null && contentType.trim().length() > 0)
                            attachmentContentType = contentType.trim();
                    }

                    InputStream fileStream = null;
                    try
                    {
                        // ByteArrayDataSource reads the file fully into memory, and the finally
                        // block closes it right after, so no file handle stays open until the
                        // send.
                        fileStream = new FileInputStream(file);
                    }
                    catch (FileNotFoundException e)
                    {
                    }
                    try
                    {
                        messageBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(fileStream, attachmentContentType, DEFAULT_ENCODING)));
                    }
                    finally
                    {
                        if (fileStream != null)
                        {
                            try
                            {
                                fileStream.close();
                            }
                            catch (IOException e)
                            {
                            }
                        }
                    }
                    
                    // encode the file name as in case it has special UTF-8 chars in it.
                    String attachmentFileName = file.getName();
                    try
                    {
                        // encodeText keeps plain ASCII names as they are and encodes the rest as
                        // UTF-8 encoded words. On an unsupported charset, the raw name from
                        // getName is kept.
                        attachmentFileName = MimeUtility.encodeText(file.getName(), DEFAULT_ENCODING, null);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                    }
                    messageBodyPart.setFileName(attachmentFileName);

                    attachmentsParts.add(messageBodyPart);
                }
            }
        }
        
        return attachmentsParts;
    }
    
    /**
     * Builds one MIME part per entry of streamAttachments. Hashtable keys come back in no set
     * order, so part order can differ from insertion order. An empty name always throws, even when
     * ignoreNotFoundAttachments is set. A stream whose available() reports 0 counts as empty and
     * either throws or is skipped.
     */
    private List<MimeBodyPart> getStreamAttachmentsParts() throws MessagingException
    {
        List<MimeBodyPart> attachmentsParts = new LinkedList<MimeBodyPart>();
        if (getStreamAttachments() != null)
        {
            Enumeration<String> attachmentsNames = getStreamAttachments().keys();
            while(attachmentsNames.hasMoreElements())
            {
                String attachmentName = attachmentsNames.nextElement();
                if (attachmentName == null || attachmentName.length() == 0)
                {
                    throw new MessagingException("No attachment name.");
                }
                InputStream attachmentStream = getStreamAttachments().get(attachmentName);
                int streamAvailable = 0;
                try
                {
                    streamAvailable = attachmentStream.available();
                }
                catch (IOException e)
                {
                }
                if (attachmentStream == null || streamAvailable == 0)
                {
                    if (!ignoreNotFoundAttachments)
                        throw new MessagingException("Nothing to attach. Stream is empty or null: " + attachmentName);
                }
                else
                {
                    // determine the content type based on the file name extension
                    MimetypesFileTypeMap mimeMap = new MimetypesFileTypeMap();
                    // The content type is guessed from the name's extension, then replaced by any
                    // non-blank entry stored under the same name in streamAttachmentsContentTypes.
                    String attachmentContentType = mimeMap.getContentType(attachmentName);
                    
                    if (streamAttachmentsContentTypes != null)
                    {
                        String streamContentType = streamAttachmentsContentTypes.get(attachmentName);
                        if (streamContentType != null && streamContentType.trim().length() > 0)
                            attachmentContentType = streamContentType.trim();
                    }

                    // compose a MIME part for the attachment
                    MimeBodyPart messageBodyPart = new MimeBodyPart();
                    // The stream is read to its end into memory and is not closed here, so the
                    // caller keeps ownership of it. It is left at its end after this call.
                    messageBodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(getStreamAttachments().get(attachmentName), attachmentContentType, DEFAULT_ENCODING)));

                    // encode the name of the stream as in case it has special UTF-8 chars in it. 
                    String attachmentFileName = attachmentName;
                    try
                    {
                        attachmentFileName = MimeUtility.encodeText(attachmentName, DEFAULT_ENCODING, null);
                    }
                    catch (UnsupportedEncodingException e)
                    {
                    }
                    messageBodyPart.setFileName(attachmentFileName);
                    
                    attachmentsParts.add(messageBodyPart);
                }
            }
        }
        
        return attachmentsParts;
    }
    
    /**
     * sendMail writes this value as mail.<protocol>.connectiontimeout; it stays 0 unless set here.
     */
    public void setConnectionTimeout(int connectionTimeout)
    {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * sendMail writes this value as mail.<protocol>.timeout, the socket read timeout; it stays 0
     * unless set here.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Read-only DataSource that holds a whole body or attachment as a byte array, so JavaMail can
     * open a fresh stream whenever it needs the content. getContentType always appends ";
     * charset=" plus the encoding, binary attachments included. getName returns a fixed string;
     * the part's visible file name comes from setFileName instead.
     */
    class ByteArrayDataSource implements DataSource 
    {
        private byte[] data;
        private String type;
        private String encoding;

        ByteArrayDataSource(InputStream is, String type, String encoding) {
        this.type = type;
        this.encoding = encoding;
        try 
        {
               ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Copies the stream in 2048-byte chunks until read returns -1. An IOException leaves
            // data null, and getInputStream then throws.
            byte[] buffer = new byte[2048];
            int length;
            while ((length = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, length);
            }
            buffer = null;
            data = os.toByteArray();
        } catch (IOException ioex) {}
        }
        
        ByteArrayDataSource(byte[] data, String type, String encoding) {
        this.data = data;
        this.type = type;
        this.encoding = encoding;
        }

        ByteArrayDataSource(String data, String type, String encoding) {
        try 
        {
            // String bodies are encoded with the given charset; an unsupported charset leaves data
            // null.
            this.data = data.getBytes(encoding);
            } 
        catch (UnsupportedEncodingException uex) {}
        this.type = type;
        this.encoding = encoding;
        }

        public InputStream getInputStream() throws IOException 
        {
            // Each call returns a new stream over the same array, so the content can be read more
            // than once.
            if (data == null)
                throw new IOException("No data.");
            return new ByteArrayInputStream(data);
        }

        public OutputStream getOutputStream() throws IOException 
        {
            throw new IOException("OutputStream is not available.");
        }

        public String getContentType() 
        {
            return type + "; charset="+encoding;
        }

        public String getName() 
        {
            return "Dummy";
        }
    }

    /**
     * @return Returns the bodyMessageFooter.
     */
    public String getBodyMessageFooter() 
    {
        return bodyMessageFooter;
    }

    /**
     * @return Returns the bodyMessageHeader.
     */
    public String getBodyMessageHeader() 
    {
        return bodyMessageHeader;
    }

    /**
     * @return Returns the messageFormat.
     */
    public String getMessageFormat() 
    {
        return messageFormat;
    }

    /**
     * @return Returns the replyTo.
     */
    public String getReplyTo() 
    {
        return replyTo;
    }

    /**
     * @return Returns the SMTP host.
     */
    public String getSmtpHost() 
    {
        // Returns SMTP_HOST after a send if no host was given, because sendMail stores the default
        // here.
        return smtpHost;
    }

    public String getSmtpPort() 
    {
        return smtpPort;
    }
    
    public void setSmtpPort(String smtpPort) 
    {
        // Any text that is not an integer is replaced by the protocol default at send time.
        this.smtpPort = smtpPort;
    }
    
    /**
     * @param smtpUsername The smtpUsername to set.
     */
    public void setSmtpUsername(String smtpUsername) 
    {
        this.smtpUsername = smtpUsername;
    }
    
    /**
     * @return Returns the smtpUsername.
     */
    public String getSmtpUsername() 
    {
        return smtpUsername;
    }

    /**
     * @param smtpPassword The smtpPassword to set.
     */
    public void setSmtpPassword(String smtpPassword) 
    {
        this.smtpPassword = smtpPassword;
    }
    
    /**
     * @return Returns the smtpPassword.
     */
    public String getSmtpPassword() 
    {
        return smtpPassword;
    }
    
    /**
     * @param replyTo The replyTo to set.
     */
    public void setReplyTo(String replyTo) 
    {
        this.replyTo = replyTo;
    }
    
    /**
     * @param messageFormat The messageFormat to set.
     */
    public void setMessageFormat(String messageFormat) 
    {
        this.messageFormat = messageFormat;
    }

    /**
     * @param bodyMessageHeader The bodyMessageHeader to set.
     */
    public void setBodyMessageHeader(String bodyMessageHeader) 
    {
        this.bodyMessageHeader = bodyMessageHeader;
    }

    /**
     * @param bodyMessageFooter The bodyMessageFooter to set.
     */
    public void setBodyMessageFooter(String bodyMessageFooter) 
    {
        this.bodyMessageFooter = bodyMessageFooter;
    }

    /**
     * @return Returns the recipients.
     */
    public String getRecipients() 
    {
        return recipients;
    }
    
    /**
     * @return Returns the from.
     */
    public String getFrom() 
    {
        return from;
    }

    /**
     * @param ccRecipients The cc recipients to set.
     */
    public void setCcRecipients(String ccRecipients) 
    {
        this.ccRecipients = ccRecipients;
    }
    public String getCcRecipients() 
    {
        return ccRecipients;
    }

    /**
     * @return Returns the bodyMessage.
     */
    public String getBodyMessage() 
    {
        // After sendMail, this returns the header-body-footer join or the chosen HTML or text
        // body, not the value originally passed in.
        return bodyMessage;
    }
    
    /**
     * @param bccRecipients The bcc recipients to set.
     */
    public void setBccRecipients(String bccRecipients) 
    {
        this.bccRecipients = bccRecipients;
    }
    public String getBccRecipients() 
    {
        return bccRecipients;
    }

    /**
     * @return Returns the subject.
     */
    public String getSubject() 
    {
        return subject;
    }

    /**
     * @return Returns <b>true</b> if the SSL is enabled, <b>false</b> otherwise.
     */
    public boolean isUseSSL() 
    {
        // True makes sendMail use the smtps protocol and its mail.smtps.* property keys.
        return useSSL;
    }
    
    /**
     * @param useSSL The useSSL to set.
     */
    public void setUseSSL(boolean useSSL) 
    {
        this.useSSL = useSSL;
    }

    /**
     * @return Returns <b>true</b> if the SMTP TLS is enabled, <b>false</b> otherwise.
     */
    public boolean isUseTLS() 
    {
        return useTLS;
    }
    
    /**
     * @param useTLS The smtp TLS to set.
     */
    public void setUseTLS(boolean useTLS) 
    {
        // Also turns on the custom socket factory path in sendMail whenever a key store or key
        // store file is set.
        this.useTLS = useTLS;
    }
    
    /**
     * @return Returns <b>true</b> if the SMTP EHLO is enabled, <b>false</b> otherwise.
     */
    public boolean isUseEHLO() 
    {
        return useEHLO;
    }
    
    /**
     * @param useEHLO The smtp EHLO to set.
     */
    public void setUseEHLO(boolean useEHLO) 
    {
        this.useEHLO = useEHLO;
    }

    /**
     * @return Returns the keyStoreFile.
     */
    public String getKeyStoreFile() 
    {
        return keyStoreFile;
    }
    
    /**
     * @param keyStoreFile The keyStoreFile to set.
     */
    public void setKeyStoreFile(String keyStoreFile) 
    {
        this.keyStoreFile = keyStoreFile;
    }

    /**
     * @return Returns the keyStorePassword.
     */
    public String getKeyStorePassword() 
    {
        return keyStorePassword;
    }
    
    /**
     * @param keyStorePassword The keyStorePassword to set.
     */
    public void setKeyStorePassword(String keyStorePassword) 
    {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * @param keyManagerFactory The keyManagerFactory to set.
     */
    public void setKeyManagerFactory(String keyManagerFactory) 
    {
        this.keyManagerFactory = keyManagerFactory;
    }

    /**
     * @return Returns the keyManagerFactory.
     */
    public String getKeyManagerFactory()
    {
        return keyManagerFactory;
    }
    
    /**
     * @return Returns the keyStore.
     */
    public KeyStore getKeyStore() 
    {
        return keyStore;
    }
    
    /**
     * @param keyStore The keyStore to set.
     */
    public void setKeyStore(KeyStore keyStore) 
    {
        // When not null, this key store takes precedence over keyStoreFile while the SSL factory
        // is built.
        this.keyStore = keyStore;
    }

    /**
     * @return Returns the attachments.
     */
    public Vector<String> getAttachments() 
    {
        return attachments;
    }
    
    public void setAttachments(Vector<String> attachments) 
    {
        this.attachments = attachments;
    }
    
    public void setAttachmentsContentTypes(Vector<String> attachmentsContentTypes)
    {
        this.attachmentsContentTypes = attachmentsContentTypes;
    }
    
    public void addAttachment(String fileName) 
    {
        // Appends to the list given by setAttachments or a constructor, so that list must already
        // exist.
        attachments.add(fileName);
    }

    public void addAttachmentContentType(String contentType)
    {
        // Keep this list in step with attachments: entry k applies to file k, and a blank entry
        // keeps the guessed type.
        attachmentsContentTypes.add(contentType);
    }
    
    /**
     * @return Returns the stream attachments.
     */
    public Hashtable<String, InputStream> getStreamAttachments() 
    {
        return streamAttachments;
    }
    
    public void setStreamAttachments(Hashtable<String, InputStream> streamAttachments) 
    {
        // The keys become the attachment file names, and each stream is read fully at send time.
        this.streamAttachments = streamAttachments;
    }

    /**
     * @return Returns the stream attachments content types.
     */
    public Hashtable<String, String> getStreamAttachmentContentTypes()
    {
        return streamAttachmentsContentTypes;
    }
    
    public void setStreamAttachmentsContentTypes(Hashtable<String, String> streamAttachmentsContentTypes)
    {
        this.streamAttachmentsContentTypes = streamAttachmentsContentTypes;
    }

    /**
     * @return Returns if attachments that have corrupted stream or have invalid file path are ignored.
     */
    public boolean isIgnoreNotFoundAttachments()
    {
        return ignoreNotFoundAttachments;
    }
    
    public void setIgnoreNotFoundAttachments(boolean ignoreNotFoundAttachments)
    {
        // Covers missing files and null or empty streams, but not an empty stream name, which
        // always throws.
        this.ignoreNotFoundAttachments = ignoreNotFoundAttachments;
    }

    /**
     * @return the htmlBodyMessage. The HTML body message (equivalent of "bodyMessage" String above).
     */
    public String getHtmlBodyMessage() 
    {
        return htmlBodyMessage;
    }

    public void setHtmlBodyMessage(String htmlBodyMessage) 
    {
        // When set, the header and footer are not used, since this body replaces the joined
        // bodyMessage.
        this.htmlBodyMessage = htmlBodyMessage;
    }

    /**
     * @return the textBodyMessage. The plain/text DO NOT ALLOW HTML message.
     */
    public String getTextBodyMessage() 
    {
        return textBodyMessage;
    }

    public void setTextBodyMessage(String textBodyMessage) 
    {
        this.textBodyMessage = textBodyMessage;
    }

    /**
     * @return Returns the returnPath.
     */
    public String getReturnPath()
    {
        return returnPath;
    }
    
    public void setReturnPath(String returnPath)
    {
        // Validated only at send time; null or blank means no envelope sender is set.
        this.returnPath = returnPath;
    }

    /*
     *  @return InternetAddress[] - method used to parse the string lists of recipients and return 
     *          InternetAddress[] objects.
     */
    public static InternetAddress[] parseMailRecipients(String addressList) throws AddressException
    {
        // Null or blank input yields null rather than an empty array. sendMail checks each list
        // with isEmailListValid before calling this.
        if ((addressList == null) || (addressList.trim().length() == 0))
            return null;
        // if the delimiter is ";", the ";" is replaced with ","
        Matcher m = Pattern.compile("(.*?<?.*?@.*?\\..*?>?);").matcher(addressList);
        addressList =  m.replaceAll("$1,");

        return InternetAddress.parse(addressList);   
    }

    /*
     *  This is a utility function for including in other packages.
     */
    public static void sendMail(String from, String recipients, 
	    						String ccRecipients, String bccRecipients, 
	    						String replyTo, String subject, 
         						String bodyMessageHeader, String bodyMessage, String bodyMessageFooter, 
         						String smtpHost, 
         						String messageFormat,
         						Vector<String> attachments, 
         						boolean ignoreNotFoundAttachments)
    throws MessagingException
    {
        // Fixes the port at SMTP_PORT and turns SSL off, so this overload always sends plain SMTP
        // on the default port. Credentials and key material are never set.
        sendMail(from, recipients, ccRecipients, bccRecipients, replyTo, subject, bodyMessageHeader, 
                bodyMessage, bodyMessageFooter, smtpHost, SMTP_PORT, messageFormat, attachments, ignoreNotFoundAttachments, false);
    }
    
    /*
     *  This is a utility function for including in other packages.
     */
    public static void sendMail(String from, String recipients, 
                String ccRecipients, String bccRecipients, 
                String replyTo, String subject, 
                        String bodyMessageHeader, String bodyMessage, String bodyMessageFooter, 
                        String smtpHost, 
                        String smtpPort,
                        String messageFormat,
                        Vector<String> attachments, 
                        boolean ignoreNotFoundAttachments,
                        boolean useSSL)
    throws MessagingException
    {
        // A fresh instance is filled through setters and sent at once, and a null or non-numeric
        // port falls back inside sendMail. No credentials, TLS or key store are set, so these
        // helpers send without authentication.
        ICEMailUtil iceMailUtil = new ICEMailUtil(from, recipients, subject, bodyMessage, smtpHost);
        iceMailUtil.setCcRecipients(ccRecipients);
        iceMailUtil.setBccRecipients(bccRecipients);
        iceMailUtil.setReplyTo(replyTo);
        iceMailUtil.setBodyMessageHeader(bodyMessageHeader);
        iceMailUtil.setBodyMessageFooter(bodyMessageFooter);
        iceMailUtil.setSmtpPort(smtpPort);
        iceMailUtil.setMessageFormat(messageFormat);
        iceMailUtil.setAttachments(attachments);
        iceMailUtil.setIgnoreNotFoundAttachments(ignoreNotFoundAttachments);
        iceMailUtil.setUseSSL(useSSL);
        iceMailUtil.sendMail();
    }

    /**
     * Create the SSL key store according with the received certificates file list.
     * @param sslCertificates
     * @param keyStorePassword
     * @param classLoader
     * @return the key store, or null if no certificates are given or the key store cannot be created
     */
    public static KeyStore createKeyStore(String[] sslCertificates, String keyStorePassword, ClassLoader classLoader)
    {
        // Null or empty certificate lists give null, and file or I/O errors from the keystore
        // factory also end in null rather than an exception. Passing that null to setKeyStore just
        // leaves sendMail with keyStoreFile or the default factory.
        if (sslCertificates == null || sslCertificates.length == 0)
            return null;
        KeyStore keyStore = null;
        try
        {
            keyStore = ICEKeystoreFactory.createKeystore(sslCertificates, keyStorePassword, classLoader, false);
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
        return keyStore;
    }
    
    public static boolean isEmailValid(String address)
    {
        if ((address == null) || (address.trim().length() == 0))
            return false;
        try
        {
            // The true flag requests strict parsing, and validate then checks the address syntax.
            // An AddressException from either step returns false.
            InternetAddress iaddress = new InternetAddress(address, true);
            iaddress.validate();
        }
        catch (AddressException ex)
        {
            return false;
        }
        return true;
    }
    
    public static boolean isEmailListValid(String addressList)
    {
        if ((addressList == null) || (addressList.trim().length() == 0))
            return false;
        try
        {
            // Semicolons are turned into commas first, so this accepts the same separators as
            // sendMail. Each parsed address is validated, and the first bad one returns false.
            InternetAddress[] emailAddresses = parseMailRecipients(addressList);
            for (int i = 0; i < emailAddresses.length; i++) 
            {
                emailAddresses[i].validate();
            }
        }
        catch (AddressException ex)
        {
            return false;
        }
        return true;
    }
    
    
    /**
     * Three sample sends go to one server with the same credentials and key store file: STARTTLS
     * on port 25, STARTTLS on 587, and smtps on 465. Each send sits in its own try, so a failure
     * is printed and the next send still runs.
     */
    public static void main(String[] args)
    {
        String from = "test@mailhost.example";
        String recipients =  "test@mailhost.example";
        String replyTo = "test@mailhost.example";
        String returnPath = "test@mailhost.example";
        String subject = "UTF-8 Test";

        String messageHeader = "This is the Message Header.";
        // The repeated non-ASCII text checks that the body reaches the server as UTF-8 bytes, with
        // the header joined in front and the footer behind.
        String message = "This is an UTF-8 encoded String: Βιβλιοθήκη\nThis is an UTF-8 \nencoded\n String: Βιβλιοθήκη" +
        		"This is an UTF-8 encoded String: Βιβλιοθήκη" +
                "This is an UTF-8 encoded String: Βιβλιοθήκη" +
                "This is an UTF-8 encoded String: Βιβλιοθήκη" +
                "This is an UTF-8 encoded String: Βιβλιοθήκη" +
                "This is an UTF-8 encoded String: Βιβλιοθήκη" +
                "This is an UTF-8 encoded String: Βιβλιοθήκη" +
                "This is an UTF-8 encoded String: Βιβλιοθήκη" +
                "This is an UTF-8 encoded String: Βιβλιοθήκη"; 
        String messageFooter = "\nThis is the  Message Footer";
        
        String mailServer = "secure.mailhost.example";
        String smtpUsername = "smtpuser";
        String smtpPassword = "<smtp-password>";
        // With setKeyStore(null) below, this file is the key material sendMail uses to build its
        // SSL socket factory.
        String keyStoreFile = ICEConfiguration.resolveVariables("${ICE_HOME}/ice.keystore");
        String keyStorePassword = "changeit";
        try
        {
            ICEMailUtil iceMailUtil = new ICEMailUtil(from, recipients, subject, message, mailServer);
            iceMailUtil.setReplyTo(replyTo);
            iceMailUtil.setReturnPath(returnPath);
            iceMailUtil.setBodyMessageHeader(messageHeader);
            iceMailUtil.setBodyMessageFooter(messageFooter);
            iceMailUtil.setSmtpPort("25");
            iceMailUtil.setUseEHLO(true);
            iceMailUtil.setUseTLS(true);
            // TLS on and SSL off keep the smtp protocol on port 25 and upgrade the connection
            // through STARTTLS.
            iceMailUtil.setUseSSL(false);
            iceMailUtil.setSmtpUsername(smtpUsername);
            iceMailUtil.setSmtpPassword(smtpPassword);
            iceMailUtil.setKeyStore(null);
            iceMailUtil.setKeyStoreFile(keyStoreFile);
            iceMailUtil.setKeyStorePassword(keyStorePassword);
            iceMailUtil.setKeyManagerFactory(null);
            iceMailUtil.sendMail();
        }
        catch (MessagingException e)
        {
            e.printStackTrace();
        }

        try
        {
            ICEMailUtil iceMailUtil = new ICEMailUtil(from, recipients, subject, message, mailServer);
            iceMailUtil.setReplyTo(replyTo);
            iceMailUtil.setReturnPath(returnPath);
            iceMailUtil.setBodyMessageHeader(messageHeader);
            iceMailUtil.setBodyMessageFooter(messageFooter);
            // Same STARTTLS settings as the first send, aimed at port 587 instead.
            iceMailUtil.setSmtpPort("587");
            iceMailUtil.setUseEHLO(true);
            iceMailUtil.setUseTLS(true);
            iceMailUtil.setUseSSL(false);
            iceMailUtil.setSmtpUsername(smtpUsername);
            iceMailUtil.setSmtpPassword(smtpPassword);
            iceMailUtil.setKeyStore(null);
            iceMailUtil.setKeyStoreFile(keyStoreFile);
            iceMailUtil.setKeyStorePassword(keyStorePassword);
            iceMailUtil.setKeyManagerFactory(null);
            iceMailUtil.sendMail();
        }
        catch (MessagingException e)
        {
            e.printStackTrace();
        }
        
        try
        {
            ICEMailUtil iceMailUtil = new ICEMailUtil(from, recipients, subject, message, mailServer);
            iceMailUtil.setReplyTo(replyTo);
            iceMailUtil.setReturnPath(returnPath);
            iceMailUtil.setBodyMessageHeader(messageHeader);
            iceMailUtil.setBodyMessageFooter(messageFooter);
            iceMailUtil.setSmtpPort("465");
            iceMailUtil.setUseEHLO(true);
            iceMailUtil.setUseTLS(false);
            // SSL on switches the protocol to smtps, so every property moves to the mail.smtps.*
            // keys. TLS is off because the connection is encrypted from the start.
            iceMailUtil.setUseSSL(true);
            iceMailUtil.setSmtpUsername(smtpUsername);
            iceMailUtil.setSmtpPassword(smtpPassword);
            iceMailUtil.setKeyStore(null);
            iceMailUtil.setKeyStoreFile(keyStoreFile);
            iceMailUtil.setKeyStorePassword(keyStorePassword);
            iceMailUtil.setKeyManagerFactory(null);
            iceMailUtil.sendMail();
        }
        catch (MessagingException e)
        {
            e.printStackTrace();
        }
    }
}
