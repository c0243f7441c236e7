package com.soldetix.muse.proxy.recording;

import com.soldetix.ice.util.configuration.ICEConfiguration;
import com.soldetix.ice.util.log.ICELog;
import com.soldetix.muse.proxy.Constants;
import com.soldetix.muse.proxy.core.MuseProxy;
import com.soldetix.muse.proxy.core.Reply;
import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records a request, its reply and the body into a file under the test directory, one file per
 * site and path.
 */
public class MuseProxyPageRecorder {

	private static final String TEST_DIRECTORY = "${MUSE_HOME}/proxy/tests/Testing Framework/tmp";

	private static String testDirectoryPath = TEST_DIRECTORY;

	/**
	 * This method stores the webPage into the directory defined by system settings
	 */
	public static void storePage(Request request, Reply reply, byte[] content, String url, String rewritingPatten) {

		FileOutputStream fileOutputStream = null;

		// The file name comes from the request URL, while the first line written comes from the
		// url argument.
		fileOutputStream = getFileOutputStream(request.getURL().toString());

		StringBuilder fullRequestedUrl = new StringBuilder();

		if (url != null ) {

			String[] supportedProtocols = new String[] {"http://", "https://"};
			boolean foundSupportedProtocol = false;
			for (int i = 0; i < supportedProtocols.length; i++) {
				String currentSupportedProtocol = supportedProtocols[i];

				if (MuseProxyUtils.startsWith(url, currentSupportedProtocol, 0, true)) {
					foundSupportedProtocol = true;
					break;
				}
			}

			//imposible to detect the supported protocol for this url. Use default ('http://')
			if (!foundSupportedProtocol) {

				//add the protocol
				fullRequestedUrl.append("http://");
				//add the host
				fullRequestedUrl.append("localhost:");
				fullRequestedUrl.append(MuseProxy.getMuseProxyPort());

				if (!MuseProxyUtils.startsWith(url, "/", 0, true)) {
					fullRequestedUrl.append("/");
				}
			}
			fullRequestedUrl.append(url);
		}

		if (rewritingPatten == null) {
			rewritingPatten = "";
		}

		try {

			// When no file could be opened, nothing is written; the method returns quietly.
			if (fileOutputStream != null) {

				// Order of the record: the URL, the rewriting pattern, the request, a CRLF, the
				// reply, then the raw content.
				fullRequestedUrl.append(Constants.CRLF);
				fileOutputStream.write(fullRequestedUrl.toString().getBytes());

				rewritingPatten = rewritingPatten + Constants.CRLF;
				fileOutputStream.write(rewritingPatten.getBytes());

				request.write(fileOutputStream);
				fileOutputStream.write(Constants.CRLF.getBytes());
				reply.write(fileOutputStream);

				fileOutputStream.write(content);

			}
		} catch (IOException e) {

			MuseProxy.log(ICELog.ERROR, "MuseProxyPageRecorder", MuseProxyServerUtils.getStackTrace(e));
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					MuseProxy.log(ICELog.ERROR, "MuseProxyPageRecorder", MuseProxyServerUtils.getStackTrace(e));
				}
			}
		}
	}

	/**
	 * Returns null when no file name can be built or the file cannot be opened.
	 */
	public static FileOutputStream getFileOutputStream(String rawUrl) {
		FileOutputStream out=null;
		try {
			String filename = "";

			filename = getFileName(rawUrl);

			if (filename == null) {
				return null;
			}

			out = new FileOutputStream(filename);

		} catch(IOException e) {
		}
		return out;
	}

	private static String getFileName(String rawUrl)  {

		if (rawUrl == null) {
			return null;
		}
		//We must "isolate" the protocol and the rest of the rawUrl
		String siteStart = null;

		String[] supportedProtocols = new String[] {"http://", "https://"};
		boolean foundSupportedProtocol = false;
		for (int i = 0; i < supportedProtocols.length; i++) {
			String currentSupportedProtocol = supportedProtocols[i];

			if (MuseProxyUtils.startsWith(rawUrl, currentSupportedProtocol, 0, true)) {
				foundSupportedProtocol = true;
				siteStart = rawUrl.substring(currentSupportedProtocol.length());
				break;
			}
		}

		//the protocol was not found;
		if (!foundSupportedProtocol) {
			siteStart = rawUrl;

		}




		//This is the file name after site name
		String fileStart = null;

		int pos = 0;

		//we need the "cut" the site name;
		if ( (pos=siteStart.indexOf('/')) != -1) {
			//fileStart must have at least the "/" sign at the begining
			fileStart = siteStart.substring(pos);
			// siteStart must not have the "trailing" string that looks like 'file'  
			siteStart = siteStart.substring(0, pos).replace(':', '_');
		}

		//the first level in the nested dir structure is the site name
		String baseDirectoryPath = ICEConfiguration.resolveVariables(testDirectoryPath);
		File dir = new File(baseDirectoryPath + File.separator + siteStart);

		try {
			// Refuses host parts such as ".." that would resolve to a directory outside the test
			// directory.
			if (!isInsideDirectory(new File(baseDirectoryPath), dir)) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}

		if (!dir.isDirectory()) {
			try {
				dir.mkdirs();
			} catch (SecurityException e) {
				return null;
			}
		}

		//The actual name of the file stored  in the nested dir structure
		//is now computed based on the file name after site name
		String filename = ICEConfiguration.resolveVariables(testDirectoryPath) + File.separator + siteStart +
		File.separator + MuseProxyServerUtils.md5sum(fileStart != null ? fileStart : "");

		return filename;
	}

	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (filePath.equals(basePath)) {
			return true;
		}
		// Matching with a trailing separator keeps a sibling such as "tmp2" from passing as inside
		// "tmp".
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(basePrefix);
	}
}
