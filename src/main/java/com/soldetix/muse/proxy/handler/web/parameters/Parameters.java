package com.soldetix.muse.proxy.handler.web.parameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameter store keeping insertion order. Values are normally lists of strings; other objects are
 * stored as given.
 */
public class Parameters {

	private Map<String,Object> parametersHash = null;

	public Parameters() {
		parametersHash = new LinkedHashMap<String,Object>();
	}

	/**
	* Gets the object (list) associated with a given parameter name.
	*
	* @param Name name of the parameter
	* @return object (list) associated with a given parameter name
	*/
   public Object getParameter(String Name){
      return parametersHash.get(Name);
   }

	public Object getParameter(String Name, boolean clear){
		if(clear == true){
			// With clear set, the parameter is removed and its value returned.
			return parametersHash.remove(Name);
		}else{
			return parametersHash.get(Name);
		}
	}

	@SuppressWarnings("unchecked")
	public Object getParameterFirstValue(String Name){
		List<String> paramValues = (List<String>)parametersHash.get(Name);
		if(paramValues == null || paramValues.size() == 0){
			return null;
		}else{
			return paramValues.get(0);
		}
   }

	@SuppressWarnings("unchecked")
	public Object getParameterFirstValue(String Name, boolean clear){
		List<String> paramValues = (List<String>)parametersHash.get(Name);
		if(paramValues == null || paramValues.size() == 0){
			return null;
		}else{
			if(clear == true){
				return ((List<String>)parametersHash.remove(Name)).get(0);
			}else{
				return paramValues.get(0);
			}
		}
   }

   /**
    * Adds (a) parameter value(s) to a given parameter.
    * @param Name name of the parameter
    * @param Value value to be added
    */
   @SuppressWarnings("unchecked")
   public void setParameter(String Name, Object Value){
		// A null name is ignored; later calls rely on names never being null.
		if (Name == null) {
			return;
		}

		try{
			if (Value instanceof String){
				List<String> param = (List<String>)parametersHash.get(Name);
				if (param == null){
					param = new ArrayList<String>();
				}
				// A String is appended to the existing list, so setting the same name twice keeps
				// both values.
				param.add((String)Value);
				parametersHash.put(Name, param);
			}else if(Value instanceof List){ // it is a list
				List<String> param = (List<String>)parametersHash.get(Name);
				if (param == null){
					// The given list is stored itself, not a copy, so later appends to this name
					// also change the caller's list.
					parametersHash.put(Name, Value);
				}else{
					param.addAll((List<String>)Value);
					parametersHash.put(Name, param);
				}
			}else{
				parametersHash.put(Name, Value);
			}
		}catch(Throwable e){
			// If the stored value is not a list, the cast fails and the new value replaces it.
			parametersHash.put(Name, Value);
		}
   }

	/**
    * Adds (a ) parameter value(s) to a given parameter.
    * @param Name name of the parameter
    * @param Value value to be added
	 * @param overwrite overwrite existing parameters
    */
   public void setParameter(String Name, Object Value, boolean overwrite){
		// With overwrite, a String replaces every earlier value with a single-element list.
		if(overwrite == true){
			if (Value instanceof String){
				List<String> param = new ArrayList<String>();
				param.add((String)Value);
				parametersHash.put(Name, param);
			}else{
				parametersHash.put(Name, Value);
			}
		}else{
			setParameter(Name, Value);
		}
   }

	/**
	* Returns the Map containing the request's parameters.
	* @return The Map containing the request's parameters.
	*/
	public Map<String, Object> getParameters(){
		return parametersHash;
	}

}
