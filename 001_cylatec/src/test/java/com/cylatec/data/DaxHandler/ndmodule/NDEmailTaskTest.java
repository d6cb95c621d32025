/*
 * Starts an in-process GreenMail SMTP server, runs the 发邮件 no-data module with two receivers, and
 * checks the one message GreenMail received for its recipients, subject and body.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylatec.data.DaX.TaskServer;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * 无数据模块"发邮件": dsconfig/email.json指向127.0.0.1:3025, 测试时由进程内的GreenMail收信
 */
public class NDEmailTaskTest {

	@Test
	public void sendsTheConfiguredMail() throws Exception {
		GreenMail greenMail = new GreenMail(ServerSetupTest.SMTP);
		greenMail.start();
		try {
			// The receiver list mixes a name (管理员) and a plain address. The assertion below
			// expects the name to come out as admin@localhost.
			TaskServer.runTask("{\"taskname\": \"发邮件\", \"datasources\": {\"reader\": {\"source_type\": \"no_data_module\", \"module_name\": \"发邮件\"}},"
					+ "\"config\": {\"receiver\": [\"管理员\", \"ops@localhost\"], \"subject\": \"日报\", \"content\": \"今日数据已导入\"}}");

			//一封信, 两个收件人各收到一份
			assertTrue(greenMail.waitForIncomingEmail(5000, 2));
			MimeMessage message = greenMail.getReceivedMessages()[0];
			// getHeader joins the To values with the given delimiter, which gives one
			// comma-separated string holding both addresses.
			assertEquals("admin@localhost, ops@localhost", message.getHeader("To", ","));
			assertEquals("日报", message.getSubject());
			assertEquals("今日数据已导入", message.getContent().toString());
		} finally {
			// Stopping in finally releases the SMTP port even when an assertion fails, so a later
			// test can start GreenMail again.
			greenMail.stop();
		}
	}
}
