/*
 * Install-time action that carries name=value settings from one script file into another. install
 * resolves both paths under the install location and does nothing if either file is missing.
 * getParmeters collects assignments from the merged file. mergeConfigurationScriptsFiles then
 * rewrites each assignment in the base file whose name, or the part after its first underscore,
 * has a collected value, leaves listed names alone, and overwrites the base file with the result.
 * A non-empty startMergeFrom marks the line from which pairs are collected and before which base
 * lines are copied unchanged.
 */
package com.soldetix.muse.install.ismp.beans;

import com.soldetix.muse.install.ismp.Util;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class MergeConfigScriptsFiles extends ProductAction{

	/**
	 * Names are matched by exact equality against the parsed name, which is untrimmed. The default
	 * array holds only an empty string.
	 */
	private String variablesThatWillNotBeUpdated[] = {""};
	
	private String baseFile = "";
	
	/**
	 * An empty marker disables both the clearing of collected pairs and the verbatim copying of
	 * the base file's leading lines.
	 */
	private String startMergeFrom = "";
	
	private String mergedFile = "";
	
	public void install(ProductActionSupport support){
		
		this.baseFile = this.resolveString(baseFile);
		this.mergedFile = this.resolveString(mergedFile);
		
		this.baseFile = Util.convertPath(this.baseFile);
		this.mergedFile = Util.convertPath(this.mergedFile);

		// Both files are taken as relative to the resolved install location.
		String xbaseFile = this.resolveString("$P(absoluteInstallLocation)") + File.separator + this.baseFile;
		String xmergedFile = this.resolveString("$P(absoluteInstallLocation)") + File.separator + this.mergedFile;
		
		// Any failure is logged and handed to Util.processException rather than rethrown.
		try{
			if (!new File(xbaseFile).exists() || !new File(xmergedFile).exists()){
				return;
			}
			this.mergeConfigurationScriptsFiles(xmergedFile, xbaseFile);
		}
		catch(Exception ex){
			Util.logProductEvent(this, support, "Error while trying to merge the file \"" + baseFile + "\" into the file \"" + this.mergedFile + "\".\n" + ex.getMessage());
			Util.processException(this.getServices(), this, ex, "err");
		}
		
	}

    private Hashtable<String, String> getParmeters(File configScripts){
        Hashtable<String, String> parameters = new Hashtable<String, String>();

    	try{
    		BufferedReader reader = new BufferedReader(new FileReader(configScripts));
	
    		String line = null;
    		while ((line = reader.readLine()) != null) {
    			// Each marker line clears what has been collected so far, so only pairs after the
    			// last marker survive.
    			if (this.startMergeFrom.length() > 0 && line.indexOf(this.startMergeFrom) != -1){
    				parameters.clear();
    				continue;
    			}
    			
    			// The checks run on the untrimmed line, so an indented "  rem A=1" is not skipped
    			// and is parsed as an assignment.
    			if (line.startsWith("rem") || line.startsWith("#") || line.indexOf("=") == -1){
    				continue; 
    			}
    			else if (line.startsWith("set")){
    				// "set HOST=a" becomes " HOST=a", which trims to name "HOST" and value "a".
    				// The value is everything after the first '=', so "A=b=c" yields "b=c", and
    				// "HOST =a" keeps the name "HOST ".
    				line = line.substring(line.indexOf("set") + "set".length());
    			}
    			
    			line = line.trim();

    			String parameterName = line.substring(0, line.indexOf("="));
    			String parameterValue = line.substring(line.indexOf("=") + 1);
    			
    			// A line starting with '=' gives an empty name and is dropped. A repeated name
    			// takes its later value.
    			if (parameterName != null && parameterValue != null && parameterName.length() > 0){
    				parameters.put(parameterName, parameterValue);
    			}
    		}
    		
    		reader.close();
    	}
        catch(IOException e){
    		e.printStackTrace();
    	}
    	
    	return parameters;
    }

    /**
     * The line is kept up to the first occurrence of the name plus one character for '=', and the
     * new value replaces the rest. For example, "set PORT=80" with the value 8080 becomes "set
     * PORT=8080".
     */
    private String replaceWithMergeParameter(String line, String parameterName, String parameterValue){
    	StringBuilder strBuilder = new StringBuilder();
    	strBuilder.append(line.substring(0, line.indexOf(parameterName) + parameterName.length() + "=".length()));
    	strBuilder.append(parameterValue);
    	
    	return strBuilder.toString();
    }
    
    public void mergeConfigurationScriptsFiles(String mergedFileName, String baseFileName) throws Exception{
    	List<String> variablesThatWillNotBeUpdatedList = Arrays.asList(this.variablesThatWillNotBeUpdated);
    	
    	File mergedFile = new File(mergedFileName);   
    	Hashtable<String, String> mergeParameters = getParmeters(mergedFile);
        
        File baseFile = new File(baseFileName);
		BufferedReader reader = new BufferedReader(new FileReader(baseFile));
		
		StringBuilder strBuilder = new StringBuilder();

		String line = null;
		String tmpLine = null;
		// When a marker is set, every base line up to and including the marker line is copied as
		// it stands.
		boolean insideInitLines = this.startMergeFrom.length() > 0;
		while ((line = reader.readLine()) != null) {
			if (insideInitLines){
				if (this.startMergeFrom.length() > 0 && line.indexOf(this.startMergeFrom) != -1){
					insideInitLines = false;
				}
		        
		        // A newline is added only between lines, so the rewritten file has no trailing
		        // newline and uses "\n" throughout.
		        if (strBuilder.length() != 0){
		        	strBuilder.append("\n");
		        }
		        
		        strBuilder.append(line);
		        continue;
			}
			
			if (line.startsWith("rem") || line.startsWith("#") || line.indexOf("=") == -1){
				// do nothing ...
			}
			else {
				tmpLine = line;
				
				// Unlike getParmeters, this strips through "set" wherever it appears before the
				// first '=', not only at its start.
				if (line.indexOf("set") != -1 && line.indexOf("set") < line.indexOf("=")){
					tmpLine = line.substring(line.indexOf("set") + "set".length());
				}
				
		        tmpLine = tmpLine.trim();
		        
				String parameterName = tmpLine.substring(0, tmpLine.indexOf("="));
				
				if (parameterName != null && parameterName.trim().length() > 0 && !variablesThatWillNotBeUpdatedList.contains(parameterName)){
					String parameterValue = mergeParameters.get(parameterName);
					if (parameterValue == null){
						// If there is no exact match, the part after the first underscore is
						// tried: "HTTP_PORT" falls back to "PORT". Because index must be above 0,
						// a name starting with '_' gets no fallback.
						int index = parameterName.indexOf("_");
						if (index > 0) {
							String shortParameterName = parameterName.substring(index + 1);

							parameterValue = mergeParameters.get(shortParameterName);
						}
					}					

					if (parameterValue != null){
						line = replaceWithMergeParameter(line, parameterName, parameterValue);
					}
				}
			}
	        
	        if (strBuilder.length() != 0){
	        	strBuilder.append("\n");
	        }
	        
	        strBuilder.append(line);
		}
		
		reader.close();
	
		// The merged text replaces the base file's contents in place.
		Writer writer = new FileWriter(baseFile);
		writer.write(strBuilder.toString());
		writer.close();
    }
    
    /**
     * Replacing an earlier action runs the same merge as a fresh install.
     */
    public void replace(ProductAction oldAction, ProductActionSupport support){
    	this.install(support);
    }

    /**
     * Declares the file service as required and bundles the Util class with the action. Failures
     * are only printed.
     */
    public void build(ProductBuilderSupport support){
    	super.build(support);
		
		try{
			support.putRequiredService("fileService");

			Util.addRequiredClass(this, support, Util.class.getName());
		}
		catch(Exception e){
			e.printStackTrace();
		}
    }

	public String[] getVariablesThatWillNotBeUpdated() {
		return variablesThatWillNotBeUpdated;
	}
	
	public void setVariablesThatWillNotBeUpdated(
			String[] variablesThatWillNotBeUpdated) {
		this.variablesThatWillNotBeUpdated = variablesThatWillNotBeUpdated;
	}
	
	public String getBaseFile() {
		return baseFile;
	}
	
	public void setBaseFile(String baseBatFile) {
		this.baseFile = baseBatFile;
	}
	
	public String getMergedFile() {
		return mergedFile;
	}
	
	public void setMergedFile(String mergedBatFile) {
		this.mergedFile = mergedBatFile;
	}
	
    public static void main(String args[]){
    	MergeConfigScriptsFiles mcsf = new MergeConfigScriptsFiles();

    	try{
    		// Runs a merge directly, keeping two named variables unchanged.
    		String variablesToKeep[] = new String[]{"HTTP_SAXFactory", "PermGen"};
    		mcsf.setVariablesThatWillNotBeUpdated(variablesToKeep);
			mcsf.mergeConfigurationScriptsFiles("D:/configure.bak", "D:/configure");
		}
    	catch (Exception e){
			e.printStackTrace();
		}
    }

	public String getStartMergeFrom() {
		return startMergeFrom;
	}

	public void setStartMergeFrom(String startMergeFrom) {
		this.startMergeFrom = startMergeFrom;
	}
}
