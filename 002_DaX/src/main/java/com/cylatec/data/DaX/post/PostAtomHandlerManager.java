/*
 * Resolves a post-processing handler by its configured name and creates it by reflection, through
 * one lazily built shared instance. getInstance fills the name-to-class table on its first call.
 * After that, createPostHandler returns a new handler on each call, and falls back to
 * DaxJavaModuleLoader with the same name when the built-in lookup or instantiation throws.
 */
package com.cylatec.data.DaX.post;

import com.cylatec.data.DaX.post.handlers.PostAgeClear;
import com.cylatec.data.DaX.post.handlers.PostExistsOrNotConverter;
import com.cylatec.data.DaX.post.handlers.PostKeep2CharExtOnly;
import com.cylatec.data.DaX.post.handlers.PostSubStringHandler;
import com.cylatec.data.DaX.utils.DaxJavaModuleLoader;

import java.util.Hashtable;

public class PostAtomHandlerManager implements Cloneable 
{
	private static PostAtomHandlerManager instance;
	
	private Hashtable<String, String>postHandlers = new Hashtable<String, String>();
	
	public static PostAtomHandlerManager getInstance()
	{
		if (instance == null)
		{
			instance = new PostAtomHandlerManager();
			instance.loadAllHandlers();
		}
		return instance;
	}

	private void loadAllHandlers()
	{
		this.postHandlers.put("年龄数字化", PostAgeClear.class.getName());
		this.postHandlers.put("是否存在1-0转换", PostExistsOrNotConverter.class.getName());
		this.postHandlers.put("上下文仅保留星号前后2个字符", PostKeep2CharExtOnly.class.getName());
		this.postHandlers.put("根据起始标志截取字符串", PostSubStringHandler.class.getName());
	}

	
    public PostAtomHandler createPostHandler(String name) throws Exception
    {
    	String className = postHandlers.get(name);

    	PostAtomHandler postAtomHandler = null;
    	
    	try
    	{
    		// A name with no entry gives a null class name, which makes Class.forName throw, so
    		// unregistered names end up at the module loader below.
    		postAtomHandler = (PostAtomHandler) Class.forName(className).newInstance();
    	}
    	catch(Exception e)
    	{
    		postAtomHandler = (PostAtomHandler)DaxJavaModuleLoader.loadJavaModule(name);
    	}
    	
    	if (postAtomHandler == null)
    	{
    		throw new RuntimeException("未找到handler: " + name + ", 可能该handler未实现或未装在");
    	}
        
        return postAtomHandler;
    }
}
