/*
 * Sends plain-text mail over SMTP, reading ./dsconfig/email.json each time settings are needed.
 * The static helpers resolve recipient names through the file's contacts map and merge caller
 * options over the file's defaults. sendEmail then builds a MIME message from the merged object.
 * Read and send failures are logged, never thrown.
 */
package com.cylatec.data.DaX.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;

/**
 * 发送邮件, SMTP服务器、发件人和联系人配置在./dsconfig/email.json
 */
public class Email {

	private static Logger logger = Logger.getLogger(Email.class.getSimpleName());

	private static JSONObject getSettings() {
		try {
			// The file is read on every call, so edits take effect without a restart.
			return JSONObject.parseObject(FileUtils.readFileToString(new File("./dsconfig/email.json"), StandardCharsets.UTF_8));
		} catch (Exception e) {
			logger.log(Level.WARNING, "未找到文件: email.json", e);
			// A missing or unreadable file yields empty settings, so callers get only their own
			// values plus the built-in defaults.
			return new JSONObject();
		}
	}

	//联系人: 名字 -> 邮箱地址
	public static JSONObject getContacts() {
		JSONObject contacts = getSettings().getJSONObject("contacts");
		return contacts == null ? new JSONObject() : contacts;
	}

	//根据收件人名字获取邮箱地址, 多个用逗号隔开
	public static String getContacts(JSONArray names, JSONObject contacts) {
		String address = "";
		if (names == null) {
			return address;
		}
		for (int i = 0; i < names.size(); i++) {
			String name = names.getString(i);
			String ads = name != null && name.contains("@") ? name : (contacts == null ? null : contacts.getString(name));
			if (ads != null && !ads.isEmpty()) {
				address += ("".equals(address) ? "" : ",") + ads;
			}
		}
		return address;
	}

	//补充调用方未给的配置, 调用方给的优先
	public static JSONObject getDefaultConfig(JSONObject mail) {
		JSONObject result = getSettings();
		// contacts is dropped so the address book does not end up in the mail config.
		result.remove("contacts");
		if (!result.containsKey("charset")) {
			result.put("charset", "UTF-8");
		}
		if (!result.containsKey("content")) {
			result.put("content", "DaX任务通知");
		}
		// putAll runs last, so every key the caller gives overrides the file's defaults.
		result.putAll(mail);
		return result;
	}

	public void sendEmail(JSONObject mail) {
		try {
			Properties props = new Properties();
			// The mail object must supply host, port, sender, receiver and subject. receiver may
			// be a comma-separated list such as the one getContacts returns.
			props.put("mail.smtp.host", mail.getString("host"));
			props.put("mail.smtp.port", mail.getString("port"));
			Session session = Session.getInstance(props);
			MimeMessage message = new MimeMessage(session);
			message.setFrom(new InternetAddress(mail.getString("sender")));
			message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.getString("receiver")));
			String cc = mail.getString("cc");
			if (cc != null && !cc.isEmpty()) {
				message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
			}
			// charset is expected from getDefaultConfig; sendEmail adds no default of its own.
			String charset = mail.getString("charset");
			message.setSubject(mail.getString("subject"), charset);
			message.setText(mail.getString("content"), charset);
			Transport.send(message);
			logger.log(Level.INFO, "邮件已发送: " + mail.getString("receiver"));
		} catch (Exception e) {
			logger.log(Level.WARNING, "邮件发送失败", e);
		}
	}
}
