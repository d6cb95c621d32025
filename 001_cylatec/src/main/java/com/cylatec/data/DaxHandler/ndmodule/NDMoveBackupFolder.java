/*
 * Moves the directory at task.path into task.backupPath under a new timestamped name, then leaves
 * an empty directory at the old path. A missing task, path or backupPath throws before any file is
 * touched. A path that does not exist ends the task without doing anything.
 */
package com.cylatec.data.DaxHandler.ndmodule;

import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.itrans.INoDataModule;
import com.cylatec.data.DaxHandler.tools.HQTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * 
 * 备份Q表存储目录: 把目录按时间命名移到备份目录下, 原处留下一个空目录
 *
 */
public class NDMoveBackupFolder extends INoDataModule{
	@Override
	protected void doNoDataTask(JSONObject config) throws Exception {
		JSONObject taskConfig = config.getJSONObject("task");
		if(HQTools.isJsonObjectEmpty(taskConfig)){
			throw new Exception("备份Q表存储目录任务参数‘task’不能为空");
		}
		String path = taskConfig.getString("path");
		if(HQTools.isEmpty(path)){
			throw new Exception("参数Q表存储目录path不能为空");
		}
		String backupPath = taskConfig.getString("backupPath");
		if(HQTools.isEmpty(backupPath)){
			throw new Exception("参数备份目录backupPath不能为空");
		}
		File folder = new File(path);
		if(!folder.exists()){
			return;
		}
		String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		// The new name is the folder's last path element, then "_", then the 14-digit time; a
		// folder "qstore" becomes "qstore_" followed by yyyyMMddHHmmss.
		File backupFolder = new File(backupPath, folder.getName() + "_" + time);
		System.out.println("~~备份目录:" + path + " -> " + backupFolder.getPath());
		FileUtils.moveDirectory(folder, backupFolder);
		// Recreates the original path so that later steps still find the directory, now empty.
		folder.mkdirs();
	}
}
