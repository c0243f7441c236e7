package com.soldetix.ice.util.data.resolver;

import com.soldetix.ice.util.data.ICEDataException;
import com.soldetix.ice.util.data.ICEInvalidParentException;
import com.soldetix.ice.util.data.ICESavedSearch;
import com.soldetix.ice.util.data.workroom.ICEWorkroom;
import com.soldetix.ice.util.data.workroom.ICEWorkroomItemTypes;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Saved Search Resolver engine.
 */
public class ICESavedSearchResolver
{

	private ICEWorkroom workroom = null;

	private ICESavedSearch savedSearch = null;

	/**
	 * Tried in this order, so a field with both getX and isX resolves to getX.
	 */
	private static final String[] GETTER_PREFIXES = { "get", "is", "has" };

	/**
	 * Constructor.
	 * @param     iceWorkroom The Workroom instance
	 * @param 	  context ICESavedSearch to be considered as a start
	 * 			  context element for the resolution matching.
	 */
	public ICESavedSearchResolver(ICEWorkroom iceWorkroom, ICESavedSearch context) throws ICEDataException
	{
		// A null context is rejected here, so every later resolution has a starting saved search.
		if (context == null)
		{
			throw new ICEDataException("Null savedSearch!");
		}
		workroom = iceWorkroom;
		savedSearch = context;
	}

	/**
	 * Replaces the "${...}" variables of the expression with the saved search values.
	 */
	public final String resolve(String expression) throws ICEDataException
	{
		try
		{
			// Sanity failures surface to callers only as ICEDataException, keeping the message.
			return resolve(expression, "{", "}");
		}
		catch (ICESanityException e)
		{
			throw new ICEDataException(e.getMessage());
		}

	}

	/**
	 * Calls the getter of an ICESavedSearch field and returns its value
	 * wrapped on an ICEResolverObjectWrapper.
	 *
	 * @param  context 		 the ICESavedSearch context element
	 * @param  fieldName the field whose getter method is to be called
	 * @param  paramsClass null or specific getter mehtod parameters
	 * @param  params  null or specific getter mehtod parameters
	 * @return ICEResolverObjectWrapper object wrapping the getter's result
	 */
	private ICEResolverObjectWrapper callGetter(
		ICESavedSearch context,
		String fieldName,
		Class[] paramsClass, Object[] params)
		throws ICESanityException, ICEDataException
	{
		if ((fieldName == null) || (fieldName.trim().length() == 0))
		{
			throw new ICEDataException("Null fieldName!");
		}

		// Capitalizes the first letter, so field "name" is looked up as getName, isName, then
		// hasName.
		String methodName = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
		Vector<String> getterMethodsNames = new Vector<String>();
		for (int i = 0; i < GETTER_PREFIXES.length; i++)
		{
			getterMethodsNames.add(GETTER_PREFIXES[i] + methodName);
		}

		Object value = null;
		boolean methodFound = false;
		// Stops at the first prefix that exists; a missing method just moves on to the next
		// prefix.
		for (int i = 0; (!methodFound) && (i < getterMethodsNames.size()); i++)
		{
			try
			{
				value = ICESavedSearch.class.getMethod(getterMethodsNames.get(i), paramsClass).invoke(context, params);
				methodFound = true;
			}
			catch (NoSuchMethodException nsme)
			{}
			catch (InvocationTargetException ite)
			{
				// Only an ICEInvalidParentException from the getter is reported; any other failure
				// inside the getter is swallowed and the next prefix is tried, ending in "Getter
				// method not found" if none succeeds.
				if (ite.getCause() instanceof ICEInvalidParentException)
				{
					throw new ICESanityException(ite.getCause().getMessage());
				}
			}
			catch (Exception e)
			{
				// Reflection failures other than a missing method, such as access errors, become
				// ICEDataException.
				throw new ICEDataException(e.getMessage());
			}

		}
		if (!methodFound)
		{
			throw new ICESanityException("Getter method not found for " + fieldName + " field.");
		}
		return new ICEResolverObjectWrapper(value);
	}


	/**
	 * Retrurn an array with the fields found on the ICESavedSearch's getters.
	 * This fields can be used on expressions to be resolved.
	 * A field must be on the form "${fieldName}" to be matched.
	 *
	 * @return String[] aray with the getters names.
	 */
	public final static String[] getAlertExpressionsFields()
	{
		// Field names are derived from getter names, e.g. getResultSetIdentifier gives
		// "resultSetIdentifier".
		Vector<String> fields = new Vector<String>();
		Method[] methods = ICESavedSearch.class.getMethods();
		if (methods == null)
		{
			return new String[0];
		}
		for (int i = 0; i < methods.length; i++)
		{
			int prefixIndex = getGetterPrefixIndex(methods[i]);
			if (prefixIndex != -1)
			{
				String fieldName = methods[i].getName().substring(GETTER_PREFIXES[prefixIndex].length());

				fields.add(Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1));
			}
		}
		return fields.toArray(new String[fields.size()]);
	}

	/**
	 * Checks if all the set fields are resolved.
	 * @throws ICESanityException on field resolution problem
	 */
	public final void checkSanity() throws ICESanityException
	{
		// Resolves the value of every parameterless getter so that a bad "${...}" reference in any
		// field raises ICESanityException now rather than later.
		Method[] methods = ICESavedSearch.class.getMethods();
		if (methods == null)
		{
			return;
		}
		int prefixIndex;
		for (int i = 0; i < methods.length; i++)
		{
			prefixIndex = getGetterPrefixIndex(methods[i]);
			if (prefixIndex != -1)
			{
				String fieldName = methods[i].getName().substring(GETTER_PREFIXES[prefixIndex].length());
				try
				{
					ICEResolverObjectWrapper obj = callGetter(savedSearch,Character.toLowerCase(fieldName.charAt(0)) + fieldName.substring(1), null, null);
					if ((obj != null) && (obj.getObject() != null))
					{
						// The resolved text is discarded; only the exceptions it may throw matter
						// here.
						resolve(obj.getObject().toString(), "{", "}");
					}
				}
				catch (ICEDataException ide)
				{}

			}
		}
	}

	/**
	 * Returns the index of the getter prefix of the method, or -1 if the
	 * method is not a parameterless getter.
	 */
	private static int getGetterPrefixIndex(Method method)
	{
		// Void.class is the wrapper type, not void.class, so this check never matches a primitive
		// void return; the prefix test below decides.
		if (Void.class.equals(method.getReturnType()))
		{
			return -1;
		}
		int index = -1;
		String getterMethodName = method.getName();
		boolean hasGetterName = false;
		for (int j = 0; (!hasGetterName) && (j < GETTER_PREFIXES.length); j++)
		{
			//check prefix
			if (!getterMethodName.startsWith(GETTER_PREFIXES[j]))
			{
				continue;
			}
			//check letter after prefix
			if ((getterMethodName.length() <= GETTER_PREFIXES[j].length())
					|| Character.isLowerCase(getterMethodName
							.charAt(GETTER_PREFIXES[j].length())))
			{
				return -1;
			}
			hasGetterName = true;
			index = j;
		}
		if (!hasGetterName)
		{
			return -1;
		}
		Class[] parametersClasses = method.getParameterTypes();
		// Getters with parameters are skipped because they cannot be called without arguments.
		if ((parametersClasses != null) && (parametersClasses.length > 0))
		{
			return -1;
		}

		return index;
	}


	/**
	 * Replaces the variables of the expression with the saved search values.
	 * <br>
	 * For instance:<br>
	 * "${name}" -> the name of the saved search
	 * "${resultSetIdentifier.name}" -> the name of the saved search
	 * identified by resultSetIdentifier
	 *
	 * @param     expression	the expression with variables
	 * @param     startVarDelimit		the start variable delimiter
	 * @param     endVarDelimit		the end variable delimiter
	 * @returns the expression with replaced variables
	 */
	private String resolve(String expression, String startVarDelimit, String endVarDelimit) throws ICESanityException, ICEDataException
	{
		if (expression == null)
		{
			return null;
		}
		// With "{" and "}" a variable looks like "${name}".
		String sVarDelimit = "$" + startVarDelimit;
		// find the variable beggining
		String value = expression;
		String result;
		// The next search starts after the inserted text, so a substituted value that itself
		// contains "${" is not resolved again.
		for (int startIndex = value.indexOf(sVarDelimit); startIndex != -1; startIndex = value.indexOf(sVarDelimit, startIndex + result.length()))
		{
			// find the end of the variable
			int endIndex = value.indexOf(endVarDelimit, startIndex);
			// An unclosed "${" abandons every substitution and returns the original expression
			// unchanged.
			if (endIndex == -1)
			{
				value = expression;
				break;
			}
			// substitute the real value
			String variable = value.substring(startIndex + sVarDelimit.length(),endIndex);
			result = null;
			// Dots chain lookups: "${resultSetIdentifier.name}" reads resultSetIdentifier, loads
			// that saved search, then reads its name.
			StringTokenizer tokenizer = new StringTokenizer(variable, ".");

			ICESavedSearch context = savedSearch;
			String fieldWithIndex, fieldName;
			while (tokenizer.hasMoreElements())
			{
				int charIndex;
				fieldWithIndex = tokenizer.nextToken();
				fieldName = fieldWithIndex;
				// Scans back over trailing digits so "query2" splits into field "query" and index
				// "2".
				for (charIndex = fieldName.length() - 1; (charIndex >= 0)
						&& (Character.isDigit(fieldName.charAt(charIndex))); charIndex--)
				{}

				// A token made only of digits, such as "${12}", has no field name and is rejected.
				if (charIndex == -1)
				{
					throw new ICESanityException("The field name is mandatory for "	+ fieldWithIndex + " sequnce in  " + variable + ".");
				}

				
				Class[] paramsClass = null;
				Object[] params = null;
				int position = -1;
				String indexStr = fieldName.substring(charIndex + 1);
				fieldName = fieldName.substring(0, charIndex + 1);
				// An index switches the lookup to a getter taking one String, passed as the
				// decimal text of the number.
				if ((indexStr != null) && (indexStr.trim().length() > 0))
				{
					try
					{
						position = Integer.parseInt(indexStr);
						paramsClass = new Class[]
						{ String.class };
						params = new Object[]
						{ String.valueOf(position) };
					}
					catch (NumberFormatException nfe)
					{}
				}

				try
				{
					ICEResolverObjectWrapper objectWrapper = callGetter(context,fieldName,paramsClass, params);
					if (tokenizer.hasMoreElements())
					{
						// Every token but the last must yield a saved search identifier loaded
						// from the workroom.
						context = getSavedSearch(eval2String(objectWrapper));
					}
					else
					{
						result = eval2String(objectWrapper);
						break;
					}
				}
				catch (ICESanityException se)
				{
					// Rewraps with the full expression so the message shows where the field was
					// used.
					throw new ICESanityException("The value for field " + fieldName + " not found in \""+expression + "\" expression! Cause: " + se.getMessage());
				}
				catch (Exception e)
				{
					throw new ICEDataException("Exception while processing the "+ fieldName + " field.");
				}
			}
			// An empty variable such as "${}" yields no tokens and is put back unchanged.
			if (result == null)
			{
				result = sVarDelimit + variable + endVarDelimit;
			}

			value = value.substring(0,startIndex) + result + 
				value.substring(endIndex + endVarDelimit.length());

		}
		return value;
	}

	/**
	 * Locks the saved search in the workroom while reading it and always frees it afterwards, also
	 * on failure.
	 */
	private ICESavedSearch getSavedSearch(String savedSearchID) throws ICEDataException
	{
		boolean allocated = false;
		Exception exception = null;
		try
		{
			workroom.allocate(ICEWorkroomItemTypes.SAVED_SEARCH_TYPE,
					savedSearchID, 3);
			allocated = true;
			return workroom.getSavedSearch(savedSearchID);
		}
		catch (Exception e)
		{
			exception = e;
		}
		finally
		{
			try
			{
				if (allocated)
				{
					workroom.free(
							ICEWorkroomItemTypes.SAVED_SEARCH_TYPE, savedSearchID);
				}
			}
			catch (Exception ex)
			{
				//ignore exception
			}
		}
		// Reached only when allocate or getSavedSearch threw; the success path returns from inside
		// the try.
		throw new ICEDataException(exception.getMessage());
	}

	private String eval2String(ICEResolverObjectWrapper objectWrapper)
	{
		// A null wrapper or null value becomes the empty string.
		if ((objectWrapper != null) && (objectWrapper.getObject() != null))
		{
			return objectWrapper.getObject().toString();
		}
		return "";
	}
}
