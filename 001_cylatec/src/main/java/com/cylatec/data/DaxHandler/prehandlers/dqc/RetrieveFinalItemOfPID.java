/*
 * Gathers, for one PID, every "最终-" value stored under each qtype and reduces each group to a best
 * answer. The static aggrParams table lists, for each qtype, one or more pipeline specs. Each spec
 * becomes a $match on PID (plus address type for addresses), a $project and a $group by PID that
 * pushes the "最终-" field into an array. Each returned group document is stored under its qtype, or
 * under an address subtype for "QDO地址". findBestFinalValue then writes the most frequent value per
 * entry into "best_answer".
 */
package com.cylatec.data.DaxHandler.prehandlers.dqc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cylatec.data.DaX.reader.DSMongoQtypeReader;
import com.cylatec.data.DaX.reader.DSMongoReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;

public class RetrieveFinalItemOfPID {
	
	/**
	 * Chainable spec for one aggregation pipeline: the list methods append and return this, while
	 * query replaces the match document.
	 */
	private static class AggregateParam {
		ArrayList<String> projects = new  ArrayList<String>();
		ArrayList<String> groups = new ArrayList<String>();
		ArrayList<String> pushs = new ArrayList<String>();
		BsonDocument query = new BsonDocument();
		AggregateParam query(BsonDocument query) {
			this.query = query;
			return this;
		}
		AggregateParam projects(String ... pros) {
			 for(int i=0;i<pros.length;i++) {
				 projects.add(pros[i]);
			 }
			 return this;
		}
		AggregateParam groups(String ... grs) {
			 for(int i=0;i<grs.length;i++) {
				 groups.add(grs[i]);
			 }
			 return this;
		}
		AggregateParam pushs(String ...ps) {
			for(int i=0;i<ps.length;i++) {
				pushs.add(ps[i]);
			}
			return this;
		}
	}
	private DSMongoQtypeReader reader;
	/**
	 * For "QDO地址" the array order matters, because index i of that array is paired with
	 * addressSubs[i] when storing results.
	 */
	private static final Hashtable<String,AggregateParam []>aggrParams = new Hashtable<String,AggregateParam []>();
	/**
	 * Must stay in the same order as the three "QDO地址" specs, whose address-type queries use these
	 * same words.
	 */
	private static final String[] addressSubs = {"出生地","现住址","籍贯"};
	
	public RetrieveFinalItemOfPID(DSMongoQtypeReader reader) {
		this.reader = reader;
	}

	/**
	 * Uses only the first "最终-" key of each top-level entry, because of the break after it; every
	 * top-level value must be a JSON object.
	 */
	private void findBestFinalValue(JSONObject basicDoc) {
		JSONObject basic = basicDoc;
		JSONObject finalValues = new JSONObject();
		if(basic!=null) {
			Set<String> keys = basic.keySet();
			for(String key:keys) {
				JSONObject entity = basic.getJSONObject(key);
				Set<String> subKeys = entity.keySet();
				for(String subKey:subKeys) {
					if(subKey.startsWith("最终-")) {
						try {
							entity.getJSONArray(subKey);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						JSONArray values = entity.getJSONArray(subKey);
						String UNREF_VALUE = "未提及";
						String bestValue = "未提及";
						int max = 0;
						Hashtable<String,AtomicInteger> counts = new Hashtable<String,AtomicInteger>();
						// Skips "未提及" and keeps the first value to reach a new maximum. Example:
						// ["A","未提及","B","B"] gives A=1, B=2, so B wins; ["A","B"] gives A because
						// ties do not replace. With no usable values the result is "未提及".
						for(int i=0;i<values.size();i++) {
							if("未提及".equals(values.get(i)))
								continue;
							String value = values.get(i).toString();
							AtomicInteger ac = counts.get(value);
							int count = 0;
							if(ac==null) {
								ac = new AtomicInteger(1);
								count = 1;
								counts.put(value, ac);
							}
							else {
								count = ac.incrementAndGet();
							}
							if(count>max) {
								max = count;
								bestValue = value;
							}
						}
						if(subKey.equals("最终-地址值")) {
							// Stored as "最终-" plus the address subtype, for example "最终-现住址", so
							// the three addresses do not overwrite one another.
							finalValues.put("最终-"+key, bestValue);
							break;
						}
						else if(subKey.equals("最终-记录时间戳")){
							// The sort is in place and compares toString() text, so "最早" and "最晚"
							// are the lexicographically first and last values.
							values.sort(comparator);
							finalValues.put(subKey+"-最早", values.get(0));
							finalValues.put(subKey+"-最晚", values.get(values.size()-1));
						}
						finalValues.put(subKey, bestValue);
						break;
					}
				}
			}
		}
		basicDoc.put("best_answer",finalValues);
	}
	
	private Comparator<Object> comparator = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			return o1.toString().compareTo(o2.toString());
		}
	};
	
	static {
		// The three address specs differ only in the 地址类型 filter; every other spec has an empty
		// query and so matches on PID alone.
		aggrParams.put("QDO地址", new AggregateParam [] {
				new AggregateParam().projects("RID","PID","最终-地址值").groups("PID").
				pushs("最终-地址值").
				query(new BsonDocument("地址类型",new BsonString("出生地"))),
				new AggregateParam().projects("RID","PID","最终-地址值").groups("PID").
				pushs("最终-地址值").
				query(new BsonDocument("地址类型",new BsonString("现住址"))),
				new AggregateParam().projects("RID","PID","最终-地址值").groups("PID").
				pushs("最终-地址值").
				query(new BsonDocument("地址类型",new BsonString("籍贯")))
		});
		
		aggrParams.put("QDO记录时间戳", 
				new AggregateParam [] {
						new AggregateParam().projects("RID","PID","最终-记录时间戳").groups("PID").
						pushs("最终-记录时间戳")
				});
		aggrParams.put("QDO出生年", new AggregateParam[] {
				new AggregateParam().projects("RID","PID","最终-出生年").groups("PID").pushs("最终-出生年")
		});
		aggrParams.put("QDO性别", new AggregateParam[] {
				new AggregateParam().projects("RID","PID","最终-性别").groups("PID").pushs("最终-性别")
		});
		aggrParams.put("QDO饮酒", new AggregateParam[] {
				new AggregateParam().projects("RID","PID","最终-饮酒").groups("PID").pushs("最终-饮酒")
		});
		aggrParams.put("QDO吸烟", new AggregateParam[] {
				new AggregateParam().projects("RID","PID","最终-吸烟").groups("PID").pushs("最终-吸烟")
		});
		aggrParams.put("QDO婚姻状况", new AggregateParam[] {
				new AggregateParam().projects("RID","PID","最终-婚姻状况").groups("PID").pushs("最终-婚姻状况")
		});
	}
	
	public Object retrieveFinalQCValue(String pid) {
		Set<String> keys = aggrParams.keySet();
		JSONObject result = new JSONObject();
		for(String qtype:keys) {
			DSMongoReader mongoReader = reader.getQtypeReader(qtype);
			AggregateParam[] aggregateParams = aggrParams.get(qtype);
			for(int i=0;i<aggregateParams.length;i++) {
				AggregateParam aParam = aggregateParams[i];
				ArrayList<BsonDocument> pipeline = new ArrayList<BsonDocument>();
				// Rebuilding the query through JSON gives a new document, so adding PID leaves the
				// shared static query unchanged.
				JSONObject queryJs = JSONObject.parseObject(aParam.query.toJson());
				queryJs.put("PID", pid);
				BsonDocument query = BsonDocument.parse(queryJs.toJSONString());
				pipeline.add(
						new BsonDocument("$match", query));
				BsonDocument projects = new BsonDocument();
				for(int j=0;j<aParam.projects.size();j++) {
					projects.append(aParam.projects.get(j), new BsonString("$" +aParam.projects.get(j)));
				}
				pipeline.add(
						new BsonDocument("$project",projects));
				BsonDocument group = new BsonDocument();
				BsonDocument g_id = new BsonDocument();
				group.append("_id", g_id);
				// Produces documents like {"_id":{"PID":…},"最终-性别":["男","男","未提及"]}, the array
				// form findBestFinalValue expects.
				for(int j=0;j<aParam.groups.size();j++) {
					g_id.append(aParam.groups.get(j), new BsonString("$" +aParam.groups.get(j)));
				}
				for(int j=0;j<aParam.pushs.size();j++) {
					group.append(aParam.pushs.get(j), new BsonDocument("$push", new BsonString("$"+aParam.pushs.get(j))));
				}
				pipeline.add(
						new BsonDocument("$group", group));
				System.out.println("query: "+pipeline.toString());
				// The match fixes one PID and the group key is PID, so at most one document
				// results.
				Document document = mongoReader.getDbConnection().getDbCollection().aggregate(pipeline).first();
				// When nothing matches, the key is simply absent from the result and from
				// best_answer.
				if(document!=null) {
					if(qtype.equals("QDO地址")) {
						result.put(addressSubs[i], JSONObject.parse(document.toJson()));
					}
					else {
						result.put(qtype, JSONObject.parse(document.toJson()));
					}
				}
				
			}
		}
		// Runs before "query_pid" is added, since findBestFinalValue reads every top-level value
		// as a JSON object.
		findBestFinalValue(result);
		result.put("query_pid", pid);
		return result;

	}
}
