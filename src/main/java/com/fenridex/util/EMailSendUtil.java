/*
 * Sends plain-text or HTML mail through an authenticated SMTP connection built from the settings
 * held in an instance. The static entry points load the server, account and password from per-user
 * config, system config or fixed values, always pass port 465, and use the account name as both
 * From address and login before calling sendEmail or sendEmailHtml. Each send builds a fresh
 * Session, splits semicolon-separated recipient lists through buildInternetAddress, decrypts the
 * password, connects, sends to every TO and CC address and closes the transport in a finally
 * block.
 */
package com.fenridex.util;

import com.hx.common.encrypt.Decrypt;
import com.hx.common.encrypt.Encrypt;
import com.sun.net.ssl.internal.ssl.Provider;

import java.security.Security;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * Holds SMTP settings and sends mail over an SSL socket on port 465; the server's certificate
 * must name the host connected to. The password field is stored encrypted and is decrypted each
 * time it is read.
 */
public class EMailSendUtil {
	/**
	 * From address of every message; the static senders set it to the login account.
	 */
	private String dispatchAddress;
	private String username;
	/**
	 * Holds the encrypted form; read it through getPassword to get the decrypted text.
	 */
	private String password;
	private String emailServer;
	/**
	 * Port handed to Transport.connect; the session properties separately fix the SSL socket
	 * factory port at 465.
	 */
	private int port;
	public String getEmailServer() {
		return emailServer;
	}
	public void setEmailServer(String emailServer) {
		this.emailServer = emailServer;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getDispatchAddress() {
		return dispatchAddress;
	}
	public void setDispatchAddress(String dispatchAddress) {
		this.dispatchAddress = dispatchAddress;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * Decrypts the stored bytes on every call. If the field is null or decryption throws, the
	 * trace is printed and an empty string is returned instead of an exception.
	 */
	public String getPassword() {
		try {
			return new Decrypt().decypt2String(password.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public EMailSendUtil() {
		super();
	}
	public EMailSendUtil(String emailServer, int port, String dispatchAddress,
			String username, String password) {
		super();
		this.dispatchAddress = dispatchAddress;
		this.username = username;
		this.password = password;
		this.emailServer = emailServer;
		this.port = port;
	}
	/**
	 * Fetches five per-user keys in one lookup but uses only the SMTP server, account and
	 * password; the stored port and POP3 server are not read, and 465 is used. The account serves
	 * as both From address and login.
	 */
	public static void sendEmailByUser(String content,String subject,String toAddress,String ccAddress,Long userId) throws Exception{
		Map<String, String> configRes =ConfigUtilsDB.findUserCfgVals(new String[]{ConfigUtilsDB.UsrCfgKey.email_srv_smtp.name(),
				ConfigUtilsDB.UsrCfgKey.email_srv_port.name(),
				ConfigUtilsDB.UsrCfgKey.email_srv_pop3.name(),
				ConfigUtilsDB.UsrCfgKey.email_pop3_account.name(),
				ConfigUtilsDB.UsrCfgKey.email_pop3_pwd.name() },
				userId);
		String smtpServer = StrUtils.getMapVal(configRes, ConfigUtilsDB.UsrCfgKey.email_srv_smtp.name());
		final int port = 465;
		String userName = StrUtils.getMapVal(configRes, ConfigUtilsDB.UsrCfgKey.email_pop3_account.name());
    	String password = StrUtils.getMapVal(configRes, ConfigUtilsDB.UsrCfgKey.email_pop3_pwd.name());
		EMailSendUtil eMailSend= new EMailSendUtil(smtpServer, port, userName, userName, password);
		eMailSend.sendEmail(content, subject, toAddress, ccAddress);
	}
	/**
	 * Does the same config lookup as the plain-text overload, but sends an HTML body through
	 * sendEmailHtml, with attList mapping attachment display names to file paths.
	 */
	public static void sendEmailByUser(String content,String subject,String toAddress,String ccAddress,Long userId, Map<String,String> attList) throws Exception{
		Map<String, String> configRes =ConfigUtilsDB.findUserCfgVals(new String[]{ConfigUtilsDB.UsrCfgKey.email_srv_smtp.name(),
				ConfigUtilsDB.UsrCfgKey.email_srv_port.name(),
				ConfigUtilsDB.UsrCfgKey.email_srv_pop3.name(),
				ConfigUtilsDB.UsrCfgKey.email_pop3_account.name(),
				ConfigUtilsDB.UsrCfgKey.email_pop3_pwd.name() },
				userId);
		String smtpServer = StrUtils.getMapVal(configRes, ConfigUtilsDB.UsrCfgKey.email_srv_smtp.name());
		final int port = 465;
		String userName = StrUtils.getMapVal(configRes, ConfigUtilsDB.UsrCfgKey.email_pop3_account.name());
    	String password = StrUtils.getMapVal(configRes, ConfigUtilsDB.UsrCfgKey.email_pop3_pwd.name());
		EMailSendUtil eMailSend= new EMailSendUtil(smtpServer, port, userName, userName, password);
		eMailSend.sendEmailHtml(content, subject, toAddress, ccAddress, attList);
	}
	/**
	 * Reads the same three settings from system-wide config rather than per-user config. Port 465
	 * and the account-as-sender rule still apply.
	 */
	public static void sendEmailByAdmin(String content,String subject,String toAddress,String ccAddress) throws Exception{
		String smtpServer = ConfigUtilsDB.findSysCfgVal("email_srv_smtp");
		final int port = 465;
		String userName = ConfigUtilsDB.findSysCfgVal("email_pop3_account");
		String password = ConfigUtilsDB.findSysCfgVal("email_pop3_pwd");
		EMailSendUtil eMailSend= new EMailSendUtil(smtpServer, port, userName, userName, password);
		eMailSend.sendEmail(content, subject, toAddress, ccAddress);
	}
	/**
	 * The SMTP host comes from the JVM system property fenridex.system.smtp, falling back to a
	 * built-in default. The account and the stored password are fixed literals.
	 */
	public static void sendEmailBySystem(String content,String subject,String toAddress,String ccAddress) throws Exception{
		EMailSendUtil eMailSend= new EMailSendUtil(System.getProperty("fenridex.system.smtp", "smtp.exmail.qq.com"), 465, "it@sender.example", "it@sender.example", "236S1sLWlw;;;JrPv8y");
		eMailSend.sendEmail(content, subject, toAddress, ccAddress);
	}	
	/**
	 * Thin wrapper over Encrypt. Its partner decrypt converts its input with String.getBytes,
	 * which uses the platform default charset.
	 */
	public String encrypt(String content) throws Exception{
		Encrypt encrypt = new Encrypt();
		return encrypt.encypt2String(content);
	}
	public String decrypt(String content) throws Exception{
		Decrypt decrypt = new Decrypt();
		return decrypt.decypt2String(content.getBytes());
	}

	/**
	 * Manual check that sends a one-line test message with no CC through the system account.
	 */
	public static void main(String[] args) throws Exception{
		EMailSendUtil.sendEmailBySystem("test", "test", "user@recipient.example", null);
	}
	/**
	 * Sends content as a plain-text body. CC is optional and is skipped when StrUtils.isNull(cc)
	 * is true; both lists may hold several addresses separated by semicolons.
	 */
	public void sendEmail(String content,String subject,String receiver,String cc) throws Exception{
		Properties props = new Properties();  
        props.setProperty("mail.smtp.auth", "true"); //是否需要用户认证  
        props.put("mail.smtp.localhost", "localhost");
        props.setProperty("mail.transport.protocol", "smtp");
        //使用SSL加密方式  
        Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());  
        // With the SSL socket factory forced and fallback off, the connection speaks SSL from the
        // first byte. A server that expects plain SMTP on this port makes the connect fail rather
        // than fall back to an unencrypted socket.
        props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");  
        props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
          
        props.setProperty("mail.smtp.socketFactory.fallback", "false");  
        props.setProperty("mail.smtp.port", "465");  
        props.setProperty("mail.smtp.socketFactory.port", "465"); 
        Session session = Session.getInstance(props);  
        session.setDebug(false);
        Message message = new MimeMessage(session);
        Transport tran = null;  
        try{  
	        message.setText(content);
	        message.setSubject(subject);
	        message.setFrom(new InternetAddress(this.getDispatchAddress()));
	        message.setRecipients(Message.RecipientType.TO, this.buildInternetAddress(receiver));
	        if(!StrUtils.isNull(cc)){
	        	message.setRecipients(Message.RecipientType.CC, this.buildInternetAddress(cc));
	        }
	        
	        // getTransport picks the protocol from mail.transport.protocol, which is SMTP here.
	        tran = session.getTransport();
	        String password;
	        // getPassword has already decrypted the stored field once. This tries a second
	        // decryption and, if that throws, uses the once-decrypted value, so the field may hold
	        // text encrypted once or twice.
	        try{
	        	password= this.decrypt(this.getPassword());
	        }catch(Exception e){
	        	password= this.getPassword();
	        }
	        tran.connect(this.getEmailServer(), this.getPort(), this.getUsername(), password);  
	        // getAllRecipients returns the TO and CC addresses set above, so every one of them
	        // receives the message.
	        tran.sendMessage(message, message.getAllRecipients());  
        }catch(Exception e){
        	throw e;
        }finally{
        	//关闭连接  
        	if(tran!=null){ 
        		// Closing in finally releases the connection even when sending fails. An exception
        		// thrown by close replaces any exception already propagating from the try block.
        		try{
        			tran.close();  
        		}catch(Exception e){
            		throw e;
            	}
        	}
        }
	}
	/**
	 * Builds a fresh Session on each call, configured like the ones the send methods build but
	 * with STARTTLS also enabled.
	 */
	public Session getSession(){
        Properties props = new Properties();  
        props.setProperty("mail.smtp.auth", "true"); //是否需要用户认证  
        props.put("mail.smtp.localhost", "localhost");
        props.setProperty("mail.transport.protocol", "smtp");
        //使用SSL加密方式  
        Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());  
        props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");  
        props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
          
        props.setProperty("mail.smtp.socketFactory.fallback", "false");  
        props.setProperty("mail.smtp.port", "465");  
        props.setProperty("mail.smtp.socketFactory.port", "465");  
        props.put("mail.smtp.starttls.enable", "true");
        Session session = Session.getInstance(props);  
        session.setDebug(false);
        return session;
	}
	/**
	 * Sends content as UTF-8 HTML. With a non-empty attList the message becomes multipart/related:
	 * the HTML is the first part and each map entry adds one file part.
	 */
	public void sendEmailHtml(String content,String subject,String receiver,String cc, Map<String,String> attList) throws Exception{
		Properties props = new Properties();  
        props.setProperty("mail.smtp.auth", "true"); //是否需要用户认证  
        props.put("mail.smtp.localhost", "localhost");
        props.setProperty("mail.transport.protocol", "smtp");
        //使用SSL加密方式  
        Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());  
        props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");  
        props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
          
        props.setProperty("mail.smtp.socketFactory.fallback", "false");  
        props.setProperty("mail.smtp.port", "465");  
        props.setProperty("mail.smtp.socketFactory.port", "465"); 
        Session session = Session.getInstance(props);  
        session.setDebug(false);
        Transport tran = null;  
        try{  
	        MimeMessage msg = new MimeMessage(session);                      //建立邮件  
	        msg.setFrom(new InternetAddress(this.getDispatchAddress()));   //设置发件人  
	        msg.setRecipients(Message.RecipientType.TO, this.buildInternetAddress(receiver));  //设置收件人  
	        //设置邮件抄送人
	        if(!StrUtils.isNull(cc))
	        	msg.setRecipients(Message.RecipientType.CC, this.buildInternetAddress(cc));
	        msg.setSentDate(new Date());                                     //发送日期  
	        String emailtitle = subject;                                     //主题  
	        // The subject is encoded as a UTF-8 "B" encoded-word, so non-ASCII titles survive in
	        // the header; the text is carried base64-encoded inside =?utf-8?B?...?=.
	        String tempTitle = MimeUtility.encodeText(emailtitle, "utf-8", "B");    //对主题中文处理  
	        msg.setSubject(tempTitle);  
	        if(attList != null && attList.size() > 0){
		        MimeMultipart multipart = new MimeMultipart();  
		
		        // body    
		        MimeBodyPart contentPart = new MimeBodyPart();  
		        contentPart.setContent(content, "text/html;charset=utf-8");  
		        msg.setContent(content, "text/html;charset=utf-8");  
		        // Each attList key is the display file name and each value is a file path.
		        // FileDataSource opens the file only when the message is written, so a missing
		        // path fails during sendMessage rather than here.
		        multipart.setSubType("related");  
		        multipart.addBodyPart(contentPart);  
		          
		        //generate attach  
		        Set<String> it = attList.keySet();
		        Iterator<String> setIt= it.iterator();
		        while(setIt.hasNext()){
		        	String key = setIt.next();
		        		
		            MimeBodyPart bodypart = new MimeBodyPart();  
		            FileDataSource datasource = new FileDataSource(attList.get(key));  
		            bodypart.setDataHandler(new DataHandler(datasource));  
		            // Attachment names get the same UTF-8 B-encoding as the subject, so non-ASCII
		            // file names display correctly.
		            bodypart.setFileName(MimeUtility.encodeText(key, "utf-8", "B"));  
		            multipart.addBodyPart(bodypart);  
		        }
		        // setContent replaces any content set earlier, so the message carries only the
		        // multipart.
		        msg.setContent(multipart);  
	        }else{
	        	// With no attachments the message is a single HTML part.
	        	msg.setContent(content, "text/html;charset=utf-8"); 
	        }
	          
	        //发邮件  
	        tran = session.getTransport();  
	        String password;
	        try{
	        	// This is the same two-step password handling as sendEmail: a second decryption is
	        	// tried, and on failure the once-decrypted value is used.
	        	password= this.decrypt(this.getPassword());
	        }catch(Exception e){
	        	password= this.getPassword();
	        }
	        tran.connect(this.getEmailServer(), this.getPort(), this.getUsername(), password);  
	        tran.sendMessage(msg, msg.getAllRecipients());
        } 
        catch(Exception e){
            throw e;
        }
        finally{
        	//关闭连接  
        	if(tran!=null){  
        		try
        		{
        			// As in sendEmail, a failure while closing is rethrown and replaces any
        			// earlier exception.
        			tran.close();  
        		}
        		catch(Exception e)
        		{
            		throw e;
        		}
        	}  
        }
	}
	/**
	 * Shifts every character up by 3 and wraps the result in random
	 * padding. Layout: digit r3, digit s, digit r2, then s padding characters, the shifted text,
	 * and r2 padding characters. Example: "ab" with r3=7 and r2=5 gives "735", 3 padding
	 * characters, "de", then 5 padding characters.
	 */
	private class ShiftCrypto{
		//加密
		public String encrypt(String content){
			int r1 = StdRandom.uniform(0,9);
			int r2 = StdRandom.uniform(0,9);
			int r3= StdRandom.uniform(0,9);
			if(r1<=3) r1= r1 + 3;
			// An r2 of 3 or less is raised by 3, so 1 becomes 4. decrypt reads r2 back from a
			// single character, so it must remain one digit.
			if(r2<=3) r2= r2 + 3;
			
			// s is written out as one digit, which lets decrypt read the shift back from position
			// 1.
			int s = 3;
			char[] a = content.toCharArray(); 
	        for (int i = 0; i < a.length; i++) { 
	        	// The cast wraps char values near the top of the range, but decrypt subtracts s
	        	// with the same wrap, so every character round-trips.
	        	a[i] = (char) (a[i] + s); 
	        } 
	        String temp = new String(a);
	        return r3 + "" + s + "" + r2 + new RandomStr().randomStr(s) + ""+temp + "" + new RandomStr().randomStr(r2);
		}
		//解密
		public String decrypt(String content){
			// Position 0 (r3) is skipped. In the example, s=3 and r2=5, so the text is
			// substring(6, length-5) = "de", which shifts back to "ab".
			int s = Integer.parseInt(content.substring(1,2));
			int r2= Integer.parseInt(content.substring(2,3));
			// The input must be at least 3 + s + r2 characters long; otherwise substring throws
			// StringIndexOutOfBoundsException.
			char[] a = content.substring(3+s, content.length()-r2) .toCharArray(); 
	        for (int i = 0; i < a.length; i++) { 
	        	a[i] = (char) (a[i] - s); 
	        } 
	        String temp = new String(a);
	        return temp;
		}
	}
	public Address[] buildInternetAddress(String mailCustomer) throws MessagingException{

		if(mailCustomer!=null){
			String[] as = mailCustomer.split(";");
			InternetAddress[] addresses = new InternetAddress[as.length];

			for(int i=0;i<as.length;i++){
				addresses[i] = new InternetAddress(as[i]);
			}

			return addresses;
		}

		return null;

	}
}
