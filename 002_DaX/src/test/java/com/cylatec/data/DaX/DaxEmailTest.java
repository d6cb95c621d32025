/*
 * Runs a task with an email section against an in-process GreenMail SMTP server, then checks the
 * addressing, subject and body of the delivered message.
 */
package com.cylatec.data.DaX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * 任务结束时发邮件: dsconfig/email.json指向127.0.0.1:3025, 测试时由进程内的GreenMail收信
 */
public class DaxEmailTest {

	@Test
	public void finishedTaskMailsItsLog() throws Exception {
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.start();
		// Stopping in finally frees the SMTP port even when an assertion fails.
		try {
			TaskServer.runTask("{\"taskname\": \"邮件通知示例\","
					+ "\"datasources\": {\"reader\": {\"source_type\": \"debug\", \"debug_doc\": {\"编号\": \"1\"}}, \"writter\": {\"source_type\": \"empty\"}},"
					+ "\"email\": {\"receiver\": [\"管理员\"], \"cc\": [\"boss@localhost\"]}}");

			//一封信, 收件人和抄送人各收到一份
			assertTrue(greenMail.waitForIncomingEmail(5000, 2));
			// The receiver is given as the name 管理员, yet the To header must read admin@localhost,
			// so the name is expected to resolve to an address.
			MimeMessage message = greenMail.getReceivedMessages()[0];
			assertEquals("admin@localhost", message.getHeader("To", ","));
			assertEquals("boss@localhost", message.getHeader("Cc", ","));
			assertEquals("任务完成:邮件通知示例", message.getSubject());
			String body = message.getContent().toString();
			// The body is passed as the assertion message, so a failure shows the whole mail text.
			assertTrue(body, body.contains("任务：邮件通知示例") && body.contains("结束时间："));
		} finally {
			greenMail.stop();
		}
	}
}
