/*
 * Finds where a query string sits in a list of JSON tokens, each with a "word" and a "开始位置" field,
 * and prints the two start positions. getStructPostion scans forward, collecting candidate start
 * indexes and spotting the end token. It then hands off to getBeginIndex, which checks those
 * candidates backward for an exact match.
 */
package com.cylatec.data.DaxHandler.tools;

import com.alibaba.fastjson.JSONArray;
import com.cylatec.data.DaX.utils.FileHelper;
import com.cylatec.data.DaxHandler.check.CheckData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Test {
    public static void main(String[] args) {
        InputStream is=CheckData.class.getResourceAsStream("/encode/test.json");
        String words="床号004床姓名李明性别女";
        String str= FileHelper.readFile(is);
        JSONArray array= JSONArray.parseArray(str);
        int[] structPostion = getStructPostion(array, words);
        System.out.println("开始位置1:"+structPostion[0]+"开始位置2:"+structPostion[1]);

    }
    /**
     * Returns the "开始位置" values of the first and last matching tokens, or null when no end token
     * is found. Example: query "abc" over tokens "a","b","c". Index 0 becomes a start candidate.
     * At index 2 the token contains 'c' and the buffer "abc" contains the query, so the end is 2.
     */
    private static int[] getStructPostion(JSONArray array,String words) {
        int endIndex=0;
        int beginIndex=0;
        List<Integer> beginlist=new ArrayList<Integer>();
        StringBuffer stringbuffer=new StringBuffer();
        for(int i=0;i<array.size();i++) {
            String oneword = array.getJSONObject(i).getString("word");
            // Tokens equal to "。" are kept out of the buffer, so a sentence break between pieces
            // does not stop a match.
            if (!oneword.equals("。")){
                stringbuffer.append(oneword);
            }
            if(oneword.indexOf(words.substring(0,1))==0){
                //以word中的第一个字作为参照物
                beginlist.add(i);
            }
            if(oneword.indexOf(words.substring(words.length()-1))>=0){
                //以word中的最后一个字作为参照物
                boolean haswords = stringbuffer.toString().contains(words);
                if(haswords){
                    endIndex=i;
                    beginIndex=getBeginIndex(array,words,beginlist,endIndex);
                    System.out.println("您查询的结束关键字在Json文件中的位置:"+endIndex);
                    int startone = Integer.valueOf(array.getJSONObject(beginIndex).getString("开始位置"));
                    int starttwo = Integer.valueOf(array.getJSONObject(endIndex).getString("开始位置"));
                    return new int[]{startone,starttwo};
                }
            }
        }
        return null;
    }

    /**
     * Walks candidates from the newest back and skips any that lie more than words.length() tokens
     * before the end. It returns the first candidate whose joined words, without "。", equal the
     * query exactly. When none does it returns 0, so the first token's position is used.
     */
    public static int getBeginIndex(JSONArray array,String words,List<Integer> beginlist,int endIndex){
        int beginIndex=0;
        int wordslength=words.length();
        StringBuffer stringbuffer=new StringBuffer();
        //遍历开头的list
        for(int i=beginlist.size()-1;i>=0;i--){
            int j=beginlist.get(i);
            // 只检查与结束位置距离不超过关键字长度的开始位置
            if((endIndex-j)<=wordslength){
                for(int m=j;m<=endIndex;m++){
                    String content = array.getJSONObject(m).getString("word");
                    if(!content.equals("。")){
                        stringbuffer.append(content);
                    }
                }
                if(stringbuffer.toString().equals(words)){
                    beginIndex=j;
                    System.out.println("您查询的开始关键字在Json文件中的位置:"+beginIndex);
                    return beginIndex;
                }
                // Cleared so the next candidate's span is joined from scratch.
                stringbuffer.setLength(0);
            }

        }
        return beginIndex;
    }
}
