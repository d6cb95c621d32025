/*
 * Produces patient entities through a PEntityAbs picked by "type" in setParams, which throws if
 * the factory returns null. The first preprocess call links the entity to this handler and tests
 * whether the reader is a DSMongoReader, and later calls reuse that result. With a Mongo reader,
 * each call builds an entity from the input's "docs" array. Otherwise the entity's data is loaded
 * once up front, and each call returns its next patient without using the input.
 */
package com.cylatec.data.DaxHandler.prehandlers.check;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.preprocess.AbsPreprocessHandler;
import com.cylatec.data.DaX.reader.DSMongoReader;
import com.cylatec.data.DaxHandler.patientEntity.PEntityAbs;
import com.cylatec.data.DaxHandler.patientEntity.PEntityFactory;

/**
 * 生成病人实体,病人实体怎么生成的有各自的算法,这一章说明各自生成病人实体的算法文档.<br>
 *
 * 输入参数: <br>
 * type 字符型 不能为空 病人实体的种类<br>
 * other 自定义 可以无 根据病人实体的种类而异,为生成各自病人实体的各自算法->例如对于血压病人实体的参数说明<br>
 * 输出参数: <br>
 * 模块存储的病人实体信息<br>
 *
 */
public class PreCheckPatientEntityHandler extends AbsPreprocessHandler{

	/** 病人实体 */
	private PEntityAbs mEntity;
	private JSONObject mParams;
	private boolean mInitialized;
	private boolean mIsMongDB;

	@Override
	public void initialize() {
	}

	/**
	 * 参数设置函数 <br>
	 *
	 * @param params 参数千万通问的Json值 不能为空
	 * @exception 为Null或者不包含对应键值的时候爆出参数异常
	 */
	@Override
	public void setParams(JSONObject params) throws Exception {
		super.setParams(params);
		mParams = params;

		// 获取病人实体类型
		String type = params.getString("type");
		mEntity = PEntityFactory.getInstance(type);
		if(mEntity==null) {
			throw new Exception("不存在的类型: " + type);
		}
	}

	/**
	 * Returns the same object that was passed to setParams.
	 */
	public JSONObject getParams() {
		return mParams;
	}
	
	@Override
	public JSONObject preprocess(JSONObject obj) {
		if(!mInitialized){
			mInitialized = true;
			mEntity.setPreHandler(this);

			// 判断是否从MongoDB读数据
			mIsMongDB = getReader() instanceof DSMongoReader;

			// 如果是从数据库中读出的数据的话, 不需要提前加载数据,直接从传入的JSONObject中读数据即可
			if(!mIsMongDB) {
				mEntity.updatePatientEntity();
			}
		}

		JSONObject ret = null;
		if(mIsMongDB) {
			JSONArray objs = obj.getJSONArray("docs");
			ret = mEntity.getDBPatientEntity(objs);
		}else{
			ret = mEntity.getNextPatient();
		}
		return ret;
	}

}
