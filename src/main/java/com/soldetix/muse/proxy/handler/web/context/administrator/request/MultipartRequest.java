/*
 * Parses a multipart/form-data POST body into named parameters, keeping each value both as raw
 * bytes and as an ISO-8859-1 string. readMultipartPOSTData takes the boundary from the
 * Content-Type header and opens the body, either a spooled temporary file or the in-memory bytes.
 * It skips the opening boundary line, then calls readNextPart until it reports no more parts. Each
 * part's header lines are scanned for Content-Disposition attributes, and its body is gathered by
 * readUntilEndOfPart up to the next boundary line. Parameters are stored by name in arrival order
 * and read back with getReadParameters.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.request;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MultipartRequest {
    
    /**
     * ISO-8859-1 maps each byte to exactly one char, so building strings with it keeps byte counts
     * and line-ending positions unchanged.
     */
    private static final String DEFAULT_ENCODING = "ISO-8859-1";
    
    private Request request = null;
    private String boundary = null;
    /**
     * Keyed by the part's name attribute. A repeated name replaces the earlier value, and the key
     * keeps the position where it first appeared.
     */
    private Map<String, MultipartRequestParameter> parameters = null;
    
    public MultipartRequest(Request request) {
        
        this.request = request;

        parameters = new LinkedHashMap<String, MultipartRequestParameter>();
    }

    public void readMultipartPOSTData()throws Exception {

        boundary = extractBoundary();
        
        InputStream is = null;
        File tf = null;
        // Large bodies may be spooled to a temporary file by the request; the file takes priority
        // over the in-memory bytes.
        if( (tf = request.getTemporaryFilePostData()) != null ) {
            is = new FileInputStream( tf );
        }
        else
            is = new ByteArrayInputStream( request.getDataAsBytesArray() );

        try {
            // skip the opening boundary line
            readLine( is );
            while( readNextPart( is ) );
        }
        finally {
            // The stream is closed even when parsing throws, which matters for the file-backed
            // stream.
            if( is != null )
                is.close();
        }
    }

    private boolean readNextPart(InputStream inputStream) throws IOException {
        String line = null;
        boolean foundContent = false;
        List<String> headerLines = new ArrayList<String>();

        // Header lines run until the first empty line. A null from readLine, meaning end of
        // stream, also stops the loop.
        while((line = readLine(inputStream)) != null && line.length() > 0) {
            headerLines.add(line);
            foundContent = true;
        }
        
        // No header lines means end of input, for example after the closing boundary, and this
        // false ends the loop in readMultipartPOSTData.
        if(!foundContent) {
            return false;
        }

        MultipartRequestParameter parameter = new MultipartRequestParameter();

        for(int i = 0; i < headerLines.size(); i++) {

            String currentLine = headerLines.get(i);

            if(MuseProxyUtils.startsWith(currentLine, "Content-Disposition", 0, true)) {
                parseContentDispositionLine(currentLine, parameter);
            }
        }
        
        byte[] parameterValueBytes = readUntilEndOfPart(inputStream);
        parameter.setValueBytes(parameterValueBytes);
        // The same bytes are kept as a string for text fields, while getValueBytes serves binary
        // uploads.
        parameter.setValue(new String(parameterValueBytes, DEFAULT_ENCODING));

        parameters.put(parameter.getName(), parameter);

        return true;
    }

    private String extractBoundary() throws Exception {
        String requestContentType = request.getHeaderField("Content-Type");

        int boundaryIndex = -1;
        // Everything after "boundary=" up to the end of the header is taken, e.g.
        // "multipart/form-data; boundary=abc" gives "--abc", the form the delimiter lines take in
        // the body.
        if((boundaryIndex = requestContentType.indexOf("boundary=")) == -1) {
            throw new Exception("Invalid Request: No boundary specified in the \"Content-Type\" header.");
        }
        boundaryIndex += "boundary=".length();

        String boundary = requestContentType.substring(boundaryIndex);
        boundary = "--" + boundary;

        return boundary;
    }

    private void parseContentDispositionLine(String line, MultipartRequestParameter parameter) {

        // The line is split on ';'. Tokens without =" such as "Content-Disposition: form-data" are
        // skipped. For example, name="file" sets the parameter name to file, and filename="a.txt"
        // is stored as property filename.
        StringTokenizer stringTokenizer = new StringTokenizer(line, ";");

        while(stringTokenizer.hasMoreTokens()) {

            String token = stringTokenizer.nextToken();
            token = token.trim();

            int nameEndIndex = -1;

            if((nameEndIndex = token.indexOf("=\"")) == -1) {
                continue;
            }
            
            String name = token.substring(0, nameEndIndex);
            int valueStartIndex = nameEndIndex + "=\"".length();
            int valueEndIndex = token.indexOf("\"", valueStartIndex);
            if(valueEndIndex != -1) {
                String value = token.substring(valueStartIndex, valueEndIndex);

                if(name.equals("name"))
                    parameter.setName(value);
                else 
                    parameter.addProperty(name, value);
            }
        }
    }

    /**
     * Reads one line as a string, joining 1024-byte chunks while a chunk fills the buffer, so
     * lines longer than the buffer are read whole.
     */
    private String readLine(InputStream inputStream) throws IOException{

        StringBuilder lineStringBuilder = new StringBuilder();
        byte[] buffer = new byte[1024];

        int n;

        do {
            n = readNextLine(inputStream, buffer, 0, buffer.length);

            if(n != -1) {
                lineStringBuilder.append( new String(buffer, 0, n, DEFAULT_ENCODING) );
            }

        } while(n == buffer.length);

        int length = 0;
        if((length = lineStringBuilder.length()) == 0)
            return null;

        // If the next-to-last char is CR, the last two chars are dropped as a CRLF pair; otherwise
        // a lone trailing LF is dropped. A null return means nothing was left to read.
        if(length >= 2 && lineStringBuilder.charAt(length - 2) == '\r')
            lineStringBuilder.setLength(length - 2);

        else if(length >= 1 && lineStringBuilder.charAt(length - 1) == '\n')
            lineStringBuilder.setLength(length - 1);
    
        return lineStringBuilder.toString();
    }

    /**
     * Copies bytes up to and including the next LF, or until length bytes are read, and returns
     * the count. It returns -1 when the stream is already at its end.
     */
    public int readNextLine(InputStream inputStream, byte[] buffer, int offset, int length) throws IOException{

        if(length <= 0)
            return 0;

        int count = 0;
        int c;

        while( (c = inputStream.read()) != -1 && offset <= buffer.length ) {
            buffer[offset++] = (byte)c;
            count++;
            if(c == '\n' || count == length)
                break;
        }

        return count > 0 ? count : -1;
    }

    /**
     * Collects the part body line by line, keeping each line's raw bytes and line endings. It
     * stops at the first line equal to the boundary or to the boundary followed by "--". If the
     * stream ends first, whatever was collected is returned.
     */
    private byte[] readUntilEndOfPart(InputStream inputStream) throws IOException {

        byte[] result = new byte[0];

        byte[] buf = new byte[1024];
        int n;
        while((n = readNextLine(inputStream, buf, 0, buf.length)) > 0) {

            StringBuilder lineContent = new StringBuilder( new String(buf, 0, n, DEFAULT_ENCODING) );
            // The line is trimmed only for the comparison with the boundary; the raw bytes in buf
            // are what get appended.
            trimCRLF(lineContent);

            String lineContentString = lineContent.toString();
            MuseProxyServerUtils.equals(lineContentString,boundary, false);
            if(lineContentString.equals(boundary) || lineContentString.equals( boundary + "--") ) {

                int length = result.length;
                // The line break just before a boundary belongs to the delimiter, so a trailing
                // CRLF, or a lone LF, is removed from the body. For example, body bytes "hi\r\n"
                // become "hi".
                if(length >= 2 && result[length - 2] == '\r') {
                    byte[] tmp = new byte[result.length - 2];
                    System.arraycopy(result, 0, tmp, 0, result.length - 2);
                    result = tmp;
                }
                else if(length >= 1 && result[length - 1] == '\n') {
                    byte[] tmp = new byte[result.length - 1];
                    System.arraycopy(result, 0, tmp, 0, result.length - 1);
                    result = tmp;
                }
                break;
            }
            else {
                // The array grows by copying for every line, so the body is rebuilt once per line
                // read.
                int length = result.length;
                byte[] tmp = result;
                result = new byte[length + n];
                System.arraycopy(tmp, 0, result, 0, tmp.length);

                System.arraycopy(buf, 0, result, length, n);
            }
        }
        return result;
    }

    /**
     * Removes any mix of CR and LF from both ends, so a boundary line matches whichever line
     * ending it arrived with.
     */
    private void trimCRLF(StringBuilder stringBuilder) {

        while(stringBuilder.length() > 0 && (stringBuilder.charAt(0) == '\n' || stringBuilder.charAt(0) == '\r'))
            stringBuilder.deleteCharAt(0);
        
        while(stringBuilder.length() > 0 && (stringBuilder.charAt(stringBuilder.length() - 1) == '\n' ||
                stringBuilder.charAt(stringBuilder.length() - 1) == '\r'))
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
    }
    
    public Map<String, MultipartRequestParameter> getReadParameters() {
        return parameters;
    }
    
    /**
     * One form field or uploaded file. Its name comes from the name attribute, and other quoted
     * Content-Disposition attributes such as filename are kept as custom properties.
     */
    public class MultipartRequestParameter {

        private String name = null;
        private String value = null;
        private byte[] valueBytes = null;
        private Map<String, String> customProperties = null;

        public MultipartRequestParameter() {
            customProperties = new HashMap<String, String>();
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public byte[] getValueBytes() {
            return valueBytes;
        }

        public void setValueBytes(byte[] valueBytes) {
            this.valueBytes = valueBytes;
        }

        public void addProperty(String name, String value) {

            customProperties.put(name, value);
        }

        public String getProperty(String name) {

            return customProperties.get(name);
        }
    }
}
