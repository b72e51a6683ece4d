/*
 * Runs EMailSendUtil against a real SMTPS server, with a fresh GreenMail instance and one user for
 * each test. Each test writes mail settings into user_config or sys_config through save, sends,
 * and then inspects what the server received. The static block must finish before any server
 * starts, because it generates the keystore and sets JVM-wide properties that both the TLS client
 * and GreenMail read. GreenMail keeps one copy per recipient, so a mail sent to two addresses is
 * counted twice.
 */
package com.fenridex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.DummySSLSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Sends through a GreenMail SMTPS server on 127.0.0.1:465 (the port the code fixes). Only this
 * JVM trusts its certificate. The GreenMail user has the plain password; the database holds it
 * encrypted, so a login succeeds only when the code decrypted it.
 */
public class EMailSendUtilTest {
	static {
		// The JDK caches the default SSL socket factory once it is first requested, so this must
		// be set in the static block, before any TLS connection.
		Security.setProperty("ssl.SocketFactory.provider", DummySSLSocketFactory.class.getName());
		// GreenMail's own certificate names no host, so the server gets one that names 127.0.0.1.
		File keyStore = new File("target", "smtps-127.0.0.1.p12");
		// keytool -genkeypair fails if its default alias already exists, so the keystore left by
		// an earlier run is removed first.
		keyStore.delete();
		try{
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath(),
					"-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start().waitFor();
		}catch(Exception e){
			// A static initializer can only throw unchecked errors, so the class fails to load and
			// every test errors out.
			throw new ExceptionInInitializerError(e);
		}
		// GreenMail's TLS server takes its keystore from this property, which is set here before
		// startServer creates any server.
		System.setProperty("greenmail.tls.keystore.file", keyStore.getPath());
	}
	/**
	 * The certificate names only this address, so the "localhost" test expects a name mismatch.
	 */
	private static final ServerSetup SMTPS = new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS);
	/**
	 * This is both the GreenMail login and the From address expected on user and admin mail.
	 */
	private static final String ACCOUNT = "sender@mail.test";
	private GreenMail greenMail;

	@Before
	public void startServer(){
		// A new server per test keeps messages from one test out of another test's counts.
		greenMail = new GreenMail(SMTPS);
		greenMail.setUser(ACCOUNT, ACCOUNT, "secret");
		greenMail.start();
	}

	@After
	public void stopServer(){
		// Stopping the server frees port 465 for the next test; after
		// mainSendsTestMailFromSystemAccount it stops the replacement server.
		greenMail.stop();
	}

	/**
	 * Binds args to the placeholders from 1 upward and runs one update on a connection of its own.
	 */
	private static void save(String sql, Object... args) throws Exception{
		try(Connection c = ConfigUtilsDB.getConnection(); PreparedStatement ps = c.prepareStatement(sql)){
			for(int i=0; i<args.length; i++){
				ps.setObject(i+1, args[i]);
			}
			ps.executeUpdate();
		}
	}

	private static void userSettings(long userId, String password) throws Exception{
		// Clearing the user's rows first stops reruns from piling up duplicate keys, which
		// findUserCfgVals would collapse into a single arbitrary value.
		save("DELETE FROM user_config WHERE user_id=?", userId);
		String sql = "INSERT INTO user_config(user_id, cfg_key, cfg_val) VALUES(?,?,?)";
		save(sql, userId, "email_srv_smtp", "127.0.0.1");
		save(sql, userId, "email_pop3_account", ACCOUNT);
		// The password is stored in its encrypted form, so passing "wrong" decrypts to a value
		// that GreenMail rejects.
		save(sql, userId, "email_pop3_pwd", new EMailSendUtil().encrypt(password));
	}

	@Test
	public void plainMailByUserGoesToEachToAddressWithoutCc() throws Exception{
		userSettings(101L, "secret");
		// The two addresses are separated by a semicolon, and the empty cc string must produce no
		// CC header at all.
		EMailSendUtil.sendEmailByUser("hello", "plain", "a@x.test;b@x.test", "", 101L);

		MimeMessage[] got = greenMail.getReceivedMessages();
		assertEquals(2, got.length);
		for(MimeMessage m : got){
			assertEquals("hello", GreenMailUtil.getBody(m));
			assertEquals(ACCOUNT, m.getFrom()[0].toString());
			assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
			assertNull(m.getRecipients(Message.RecipientType.CC));
		}
	}

	@Test
	public void htmlMailByUserCarriesAttachmentsAndReachesCc() throws Exception{
		userSettings(102L, "secret");
		File a = File.createTempFile("att", ".txt");
		File b = File.createTempFile("att", ".csv");
		a.deleteOnExit();
		b.deleteOnExit();
		Files.write(a.toPath(), "first file".getBytes(StandardCharsets.UTF_8));
		// Raw bytes check that attachments arrive unchanged rather than re-encoded as text.
		Files.write(b.toPath(), new byte[]{1, 2, 3});
		// Keys are the attachment names and values are the file paths.
		Map<String,String> att = new LinkedHashMap<String,String>();
		// A non-ASCII attachment name is encoded in the header and decoded again at the check
		// below.
		att.put("报告.txt", a.getPath());
		att.put("data.csv", b.getPath());
		// One TO and one CC address give two received copies.
		EMailSendUtil.sendEmailByUser("<b>月报</b>", "月报 report", "a@x.test", "c@x.test", 102L, att);

		MimeMessage[] got = greenMail.getReceivedMessages();
		assertEquals(2, got.length);
		MimeMessage m = got[0];
		assertEquals("c@x.test", m.getRecipients(Message.RecipientType.CC)[0].toString());
		assertEquals("月报 report", m.getSubject());
		MimeMultipart mp = (MimeMultipart)m.getContent();
		assertTrue(mp.getContentType().startsWith("multipart/related"));
		// The count is 3: one HTML part plus one part for each of the two attachments.
		assertEquals(3, mp.getCount());
		assertTrue(mp.getBodyPart(0).isMimeType("text/html"));
		assertEquals("<b>月报</b>", mp.getBodyPart(0).getContent());
		Map<String,byte[]> files = new HashMap<String,byte[]>();
		for(int i=1; i<3; i++){
			Part p = mp.getBodyPart(i);
			// decodeText reverses the header encoding of the file name, and keying by name makes
			// the checks independent of part order.
			files.put(MimeUtility.decodeText(p.getFileName()), p.getInputStream().readAllBytes());
		}
		assertArrayEquals("first file".getBytes(StandardCharsets.UTF_8), files.get("报告.txt"));
		assertArrayEquals(new byte[]{1, 2, 3}, files.get("data.csv"));
	}

	@Test
	public void wrongStoredPasswordFailsTheLogin() throws Exception{
		userSettings(103L, "wrong");
		try{
			// A null cc is passed here, where the earlier test used an empty string.
			EMailSendUtil.sendEmailByUser("hello", "plain", "a@x.test", null, 103L);
			fail("login with a wrong password went through");
		}catch(AuthenticationFailedException expected){
		}
		// A failed login must deliver nothing.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void adminMailUsesSystemSettingsAndTwiceEncryptedPassword() throws Exception{
		EMailSendUtil u = new EMailSendUtil();
		// This is an upsert because sys_config keeps one row per key across runs, and ON CONFLICT
		// needs cfg_key to be unique.
		String sql = "INSERT INTO sys_config(cfg_key, cfg_val) VALUES(?,?) ON CONFLICT (cfg_key) DO UPDATE SET cfg_val=EXCLUDED.cfg_val";
		save(sql, "email_srv_smtp", "127.0.0.1");
		save(sql, "email_pop3_account", ACCOUNT);
		// Encrypted twice, so the send can log in only if the admin path decrypts twice and gets
		// back "secret".
		save(sql, "email_pop3_pwd", u.encrypt(u.encrypt("secret")));
		EMailSendUtil.sendEmailByAdmin("from admin", "admin", "d@x.test", null);

		assertEquals("from admin", GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]));
	}

	@Test
	public void mainSendsTestMailFromSystemAccount() throws Exception{
		// main sends from an address that has no GreenMail user, so the server is replaced with
		// one that skips authentication.
		greenMail.stop();
		greenMail = new GreenMail(SMTPS).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		greenMail.start();
		// Points main at the local server; the finally block clears it so later tests do not see
		// it.
		System.setProperty("fenridex.system.smtp", "127.0.0.1");
		try{
			EMailSendUtil.main(new String[0]);
		}finally{
			System.clearProperty("fenridex.system.smtp");
		}

		MimeMessage m = greenMail.getReceivedMessages()[0];
		assertEquals("it@sender.example", m.getFrom()[0].toString());
		assertEquals("user@recipient.example", m.getAllRecipients()[0].toString());
		assertEquals("test", m.getSubject());
	}

	@Test
	public void explicitSettingsSendHtmlWithoutAttachments() throws Exception{
		EMailSendUtil u = new EMailSendUtil();
		EMailSendUtil sender = new EMailSendUtil("127.0.0.1", 465, "boss@x.test", ACCOUNT, u.encrypt("secret"));
		// The trailing semicolon must not add an empty recipient, so exactly two copies arrive,
		// and with no attachments the body is a single text/html part.
		sender.sendEmailHtml("<p>hi</p>", "html", "e@x.test;f@x.test;", null, null);

		MimeMessage m = greenMail.getReceivedMessages()[0];
		assertEquals(2, greenMail.getReceivedMessages().length);
		assertEquals("boss@x.test", m.getFrom()[0].toString());
		assertTrue(m.isMimeType("text/html"));
		assertEquals("<p>hi</p>", m.getContent());
		assertNull(sender.buildInternetAddress(null));
		// Connects with the plain password to show the session's default transport can log in
		// directly.
		Transport t = sender.getSession().getTransport();
		t.connect("127.0.0.1", 465, ACCOUNT, "secret");
		t.close();
	}

	@Test
	public void serverWhoseCertificateNamesAnotherHostIsRefused() throws Exception{
		EMailSendUtil sender = new EMailSendUtil("localhost", 465, ACCOUNT, ACCOUNT, new EMailSendUtil().encrypt("secret"));
		// i selects the path under test: 0 is a plain send, 1 is an HTML send, 2 is a direct
		// transport connect.
		for(int i=0; i<3; i++){
			try{
				if(i==0){
					sender.sendEmail("hello", "plain", "a@x.test", null);
				}else if(i==1){
					sender.sendEmailHtml("<p>hi</p>", "html", "a@x.test", null, null);
				}else{
					sender.getSession().getTransport().connect("localhost", 465, ACCOUNT, "secret");
				}
				fail("connected to a server whose certificate names 127.0.0.1 as localhost");
			}catch(MessagingException expected){
				// String.valueOf turns a null cause into "null", and the cause text also becomes
				// the failure message.
				assertTrue(String.valueOf(expected.getCause()), String.valueOf(expected.getCause()).contains("identity"));
			}
		}
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void passwordIsStoredEncryptedAndDecryptedOnRead() throws Exception{
		EMailSendUtil u = new EMailSendUtil();
		// Non-ASCII characters check that the round trip keeps their encoding.
		String enc = u.encrypt("pässwort");
		assertTrue(!enc.contains("pässwort"));
		assertEquals("pässwort", u.decrypt(enc));
		u.setPassword(enc);
		assertEquals("pässwort", u.getPassword());
		// Text that decrypt cannot read is expected to give an empty password rather than an
		// exception.
		u.setPassword("not encrypted");
		assertEquals("", u.getPassword());
	}
}
