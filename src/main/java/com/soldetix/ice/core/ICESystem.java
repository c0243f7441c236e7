/*
 * Helper object handed to processing modules. It forwards messages to a parent
 * ICEProcessingModule, reads field chains and calls methods named by dotted paths through
 * reflection, writes to an ICELog, escapes strings and formats millisecond timestamps as dates.
 * The reflective lookups and the logging run inside AccessController.doPrivileged, so they use
 * this code's permissions rather than the caller's. The field and method helpers share one walk:
 * each dot-separated token names a field declared on the runtime class of the previous value.
 */
package com.soldetix.ice.core;

import com.soldetix.ice.util.log.ICELog;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

public class ICESystem {

	public Vector args = null;
	private ICELog log = null;
	/**
	 * Log levels as distinct powers of two.
	 */
	public int LOG_DEBUG = 8;
	public int LOG_NOTICE = 4;
	public int LOG_WARNING = 2;
	public int LOG_ERROR = 1;
	private ICEProcessingModule parent = null;

	public ICESystem() {
	}

	public ICESystem(ICEProcessingModule parent) {
		this.parent = parent;
	}

	public ICESystem(ICEProcessingModule parent, ICELog log) {
		this.parent = parent;
		this.log = log;
	}

	/**
	 * Does nothing when constructed without a parent.
	 */
	public void putMessage(String data, int status) {
		if (parent != null)
			parent.putMessage(data, status);
	}

	// utility functions
	public boolean isNull(Object object) {
		if (object == null)
			return true;
		else
			return false;
	}

	/**
	 * Starts from a class loaded by name, and the first field is read with a null target, so it
	 * must be static. For the path INSTANCE.name, the static INSTANCE is read, then name is looked
	 * up on that value's runtime class. getDeclaredField finds only fields declared on that exact
	 * class, not inherited ones. A null value mid-path throws NullPointerException, and an empty
	 * path returns null.
	 */
	public Object getStaticFieldValue(String staticClass, String access) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
		Class<?> lastClass = Class.forName(staticClass);

		StringTokenizer fields = new StringTokenizer(access, ".");
		Object lastObject = null;
		while (fields.hasMoreTokens()) {
			String fieldName = fields.nextToken();

			Field field = null;
			try {
				// getDeclaredField failures arrive wrapped in PrivilegedActionException and are
				// rethrown as NoSuchFieldException with the same message.
				field = AccessController.doPrivileged(new ICEGetDeclaredFieldAction(lastClass, fieldName));
			}
			catch (PrivilegedActionException e) { throw new NoSuchFieldException(e.getMessage()); }

			lastObject = field.get(lastObject);
			if (fields.hasMoreTokens())
				lastClass = lastObject.getClass();
		}
		return lastObject;
	}

	/**
	 * Wraps getDeclaredField so the lookup can run through doPrivileged.
	 */
	private class ICEGetDeclaredFieldAction implements PrivilegedExceptionAction<Field> {

		private Class<?> currentClass = null;
		private String currentFieldName = null;
		
		public ICEGetDeclaredFieldAction(Class<?> currentClass, String currentFieldName) {
			this.currentClass = currentClass;
			this.currentFieldName = currentFieldName;
		}
		
		public Field run() throws Exception {
			return currentClass.getDeclaredField(currentFieldName);
		}
		
	}
	
	/**
	 * Same walk, starting from an instance; an empty path returns the object itself.
	 */
	public Object getFieldValue(Object object, String access) throws NoSuchFieldException, IllegalAccessException {
		Class<?> lastClass = object.getClass();
		Object lastObject = object;
		StringTokenizer fields = new StringTokenizer(access, ".");

		while (fields.hasMoreTokens()) {
			String fieldName = fields.nextToken();
		    
			Field field = null;
			try {
				field = AccessController.doPrivileged(new ICEGetDeclaredFieldAction(lastClass, fieldName));
			}
			catch (PrivilegedActionException e) { throw new NoSuchFieldException(e.getMessage()); }

		    lastObject = field.get(lastObject);
		    if (fields.hasMoreTokens())
		    	lastClass = lastObject.getClass();
		}
		return lastObject;
	}

	
	/**
	 * Every token but the last names a field, and the last names a method. With one token the
	 * method is called on a null target, so it must be static. The args vector is copied into an
	 * array in order, and null means no arguments. An empty path throws NoSuchElementException
	 * from nextToken.
	 */
	public Object getStaticMethodValue(String staticClass, String access, Vector args) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
		Class<?> lastClass = Class.forName(staticClass);
		StringTokenizer fields = new StringTokenizer(access, ".");
		Object lastObject = null;
		int nTokens = fields.countTokens();

		for (int i = 0; i < nTokens-1; i++) {
			String fieldName = fields.nextToken();
			
			Field field = null;
			try {
				field = AccessController.doPrivileged(new ICEGetDeclaredFieldAction(lastClass, fieldName));
			}
			catch (PrivilegedActionException e) { throw new NoSuchFieldException(e.getMessage()); }

			lastObject = field.get(lastObject);
			lastClass = lastObject.getClass();
		}

		String methodName = fields.nextToken();

		Object [] arguments;
		if (args != null) {
			arguments = new Object[args.size()];
			for (int i = 0; i < args.size(); i++)
				arguments[i] = args.elementAt(i);
		}
		else arguments = new Object[0];

		// Copied into a final local so the anonymous action can read it.
		final Class<?> tmpLastClass = lastClass;
		try {
			Method [] methods = AccessController.doPrivileged(new PrivilegedExceptionAction<Method []> () {

				public Method [] run() throws Exception {					
					return tmpLastClass.getDeclaredMethods();
				}
				
			});

			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				// Every declared method with this name is tried in getDeclaredMethods order, which
				// is unspecified, and the first call that succeeds returns. An overload that
				// rejects the arguments or throws is skipped. If none succeeds, an
				// InvocationTargetException with a null target is thrown. IllegalAccessException
				// is not caught and ends the search.
				if (methodName.equals(method.getName())) {
					try {
						return  method.invoke(lastObject, arguments);
					}
					catch (InvocationTargetException e) {continue;}
					catch (IllegalArgumentException e) {continue;}
				}
			}
		}
		catch (PrivilegedActionException e) {
			throw new InvocationTargetException(null, "Cannot invoke: " + methodName);
		}
			
		throw new InvocationTargetException(null, "Cannot invoke: " + methodName);
	}

	/**
	 * Instance counterpart of getStaticMethodValue: the walk starts at object, so with one token
	 * the method runs on object itself, and the same overload search follows.
	 */
	public Object getMethodValue(Object object, String access, Vector args) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException, InvocationTargetException {
		Class<?> lastClass = object.getClass();
		StringTokenizer fields = new StringTokenizer(access, ".");
		Object lastObject = object;
		int nTokens = fields.countTokens();

		for (int i = 0; i < nTokens-1; i++) {
			String fieldName = fields.nextToken();

			Field field = null;
			try {
				field = AccessController.doPrivileged(new ICEGetDeclaredFieldAction(lastClass, fieldName));
			}
			catch (PrivilegedActionException e) { throw new NoSuchFieldException(e.getMessage()); }

			lastObject = field.get(lastObject);
			lastClass = lastObject.getClass();
		}

		String methodName = fields.nextToken();
		Object [] arguments;
		if (args != null) {
			arguments = new Object[args.size()];
			for (int i = 0; i < args.size(); i++)
				arguments[i] = args.elementAt(i);
		}
		else arguments = new Object[0];

		final Class<?> tmpLastClass = lastClass;
		try {
			Method [] methods = AccessController.doPrivileged(new PrivilegedExceptionAction<Method []> () {

				public Method [] run() throws Exception {
					return tmpLastClass.getDeclaredMethods();
				}
				
			});
			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];
				if (methodName.equals(method.getName())) {
					try {
						return method.invoke(lastObject, arguments);
					}
					catch (InvocationTargetException e) { continue; }
					catch (IllegalArgumentException e) { continue; }
				}
			}
		}
		catch (PrivilegedActionException e) {
			throw new InvocationTargetException(null, "Cannot invoke: " + methodName);
		}
		
		throw new InvocationTargetException(null, "Cannot invoke: " + methodName);
	}

	// logging functionality
	public void log(final int level, final String message) {
		// Does nothing without a log. The source label is this object's toString, captured before
		// entering the privileged block.
		if (log != null) {
			final ICELog finalLog = log;
			final String thisString = this.toString();
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					finalLog.log(level, thisString, message);
					return null;
				}
			});
		}
	}

	public void log(final int level, final String [] tokens) {
		if (log != null) {
			final ICELog finalLog = log;
			final String thisString = this.toString();
			AccessController.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					finalLog.log(level, thisString, tokens);
					return null;
				}
			});
		}
	}
	
	
	// Utility methods
	public static String escape(String string)
	{
		// Replaces backslash, double quote, carriage return and line feed with backslash escapes;
		// null returns null. Backslashes are handled first so the backslashes added by later
		// passes are not doubled again. fromIndex skips past each inserted pair so the same
		// character is never matched twice. Example: a"b\c becomes a"b\\c after the first pass and
		// a\"b\\c after the second.
		if(string==null)
		{
			return null;
		}
		StringBuffer stringBuffer = new StringBuffer(string);
		//escape the "\" from the string first
		int fromIndex = 0;
		while((fromIndex = stringBuffer.toString().indexOf('\\', fromIndex ))!=-1)
		{
			stringBuffer.replace(fromIndex, fromIndex+1,"\\\\" );
			fromIndex += "\\\\".length();
		}
		fromIndex = 0;
		while((fromIndex = stringBuffer.toString().indexOf('\"', fromIndex ))!=-1)
		{
			stringBuffer.replace(fromIndex, fromIndex+1,"\\\"" );
			fromIndex += "\\\"".length();
		}
		fromIndex = 0;
		while((fromIndex = stringBuffer.toString().indexOf('\r', fromIndex ))!=-1)
		{
			stringBuffer.replace(fromIndex, fromIndex+1,"\\r" );
			fromIndex += "\\r".length();
		}
		fromIndex = 0;
		while((fromIndex = stringBuffer.toString().indexOf('\n', fromIndex ))!=-1)
		{
			stringBuffer.replace(fromIndex, fromIndex+1,"\\n" );
			fromIndex += "\\n".length();
		}
		return stringBuffer.toString();
	}

	/**
	 * Returns an empty string for non-numeric input. Otherwise it formats only the date, in the
	 * default locale's long style and the default time zone, so 0 gives the epoch's date as seen
	 * in that zone.
	 */
	public String getTime(String timeInMilis){
		long time = 0;
		try{
			time = Long.parseLong(timeInMilis);
		}
		catch(NumberFormatException e){
			return "";
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		return df.format(cal.getTime());
	}
}
