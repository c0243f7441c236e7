/*
 * Parses a multipart POST body that is already held in memory into named parameters.
 * readMultipartPOSTData takes the boundary from the Content-Type header, wraps the request bytes
 * in a stream, skips the opening boundary line, then calls readNextPart until a part has no header
 * lines. Each part's Content-Disposition header supplies its name and any other quoted attributes,
 * and the bytes up to the next boundary line become its value, kept both raw and as a Latin-1
 * string. Parts are stored by name in body order, so a later part with the same name replaces the
 * earlier one; call readMultipartPOSTData before getReadParameters or the map stays empty.
 */
package com.soldetix.muse.proxy.handler.web.context.administrator.request;

import com.soldetix.muse.proxy.core.Request;
import com.soldetix.muse.proxy.util.MuseProxyServerUtils;
import com.soldetix.muse.proxy.util.MuseProxyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Each instance parses one request; boundary is set by readMultipartPOSTData and then read by
 * readUntilEndOfPart for every part.
 */
public class MultipartRequest {

    // The encoding used for converting the request bytes to strings.
    // ISO Latin-1 maps every byte to exactly one character.
    private static final String DEFAULT_ENCODING = "ISO-8859-1";

    private Request request = null;
    private String boundary = null;
    /**
     * A LinkedHashMap keeps the parts in the order they appear in the body.
     */
    private Map<String, MultipartRequestParameter> parameters = null;

    public MultipartRequest(Request request) {
        this.request = request;
        this.parameters = new LinkedHashMap<String, MultipartRequestParameter>();
    }

    /**
     * Throws when the header has no boundary; the loop stops once readNextPart reads no header
     * lines, which happens at end of stream after the closing boundary has been consumed.
     */
    public void readMultipartPOSTData() throws Exception {
        this.boundary = extractBoundary();
        InputStream is = new ByteArrayInputStream(request.getDataAsBytesArray());
        // The body is expected to start with the opening boundary line, which carries no data.
        this.readLine(is); // skip the first boundary line
        // try to read the next part
        while (readNextPart(is)) {
            // do nothing
        }
    }

    /**
     * Returns false when the first line read is blank or the stream is at its end, which is what
     * ends the loop in readMultipartPOSTData.
     */
    private boolean readNextPart(InputStream inputStream) throws IOException {
        String line = null;
        boolean foundContent = false;
        List<String> headerLines = new ArrayList<String>();
        // read the headers lines for the current part
        while ((line = readLine(inputStream)) != null && line.length() > 0) {
            headerLines.add(line);
            foundContent = true;
        }
        if (!foundContent) {
            return false;
        }
        MultipartRequestParameter parameter = new MultipartRequestParameter();
        // parse the headers to the parameter
        for (int i = 0; i < headerLines.size(); i++) {
            String currentLine = headerLines.get(i);
            // Only Content-Disposition is used; other part headers such as Content-Type are read
            // but ignored.
            if (MuseProxyUtils.startsWith(currentLine, "Content-Disposition", 0, true)) {
                parseContentDispositionLine(currentLine, parameter);
            }
        }
        // Latin-1 decoding maps each byte to one char, so the string value has the same length as
        // the byte value.
        byte[] parameterValueBytes = this.readUntilEndOfPart(inputStream);
        parameter.setValueBytes(parameterValueBytes);
        parameter.setValue(new String(parameterValueBytes, DEFAULT_ENCODING));
        // The key is null when the Content-Disposition header had no name attribute.
        this.parameters.put(parameter.getName(), parameter);
        return true;
    }

    /**
     * Takes everything after "boundary=" to the end of the header and prefixes "--", the form it
     * has on delimiter lines; for "multipart/form-data; boundary=XyZ" the result is "--XyZ".
     */
    private String extractBoundary() throws Exception {
        String requestContentType = this.request.getHeaderField("Content-Type");
        int boundaryIndex = -1;
        if ((boundaryIndex = requestContentType.indexOf("boundary=")) == -1) {
            throw new Exception("Invalid Request: No boundary specified in the \"Content-Type\" header.");
        }
        boundaryIndex += "boundary=".length();
        String boundary = requestContentType.substring(boundaryIndex);
        boundary = "--" + boundary;
        return boundary;
    }

    /**
     * Splits on ';' and keeps only tokens of the form key="value"; for form-data; name="file";
     * filename="a.txt" the first token has no =" and is skipped, name becomes "file", and filename
     * is stored as a property with value "a.txt".
     */
    private void parseContentDispositionLine(String line, MultipartRequestParameter parameter) {
        StringTokenizer stringTokenizer = new StringTokenizer(line, ";");
        while (stringTokenizer.hasMoreTokens()) {
            String token = stringTokenizer.nextToken();
            token = token.trim();
            int nameEndIndex = -1;
            if ((nameEndIndex = token.indexOf("=\"")) == -1) {
                continue;
            }
            String name = token.substring(0, nameEndIndex);
            int valueStartIndex = nameEndIndex + "=\"".length();
            int valueEndIndex = token.indexOf("\"", valueStartIndex);
            // A token with no closing quote is ignored entirely.
            if (valueEndIndex != -1) {
                String value = token.substring(valueStartIndex, valueEndIndex);
                if (name.equals("name")) {
                    parameter.setName(value);
                } else {
                    parameter.addProperty(name, value);
                }
            }
        }
    }

    /**
     * Reads a line and returns the content thus read.
     */
    private String readLine(InputStream inputStream) throws IOException {
        // Reads the line in 1024-byte chunks; a chunk that fills the buffer is taken to mean the
        // line goes on, so reading repeats.
        StringBuilder lineStringBuilder = new StringBuilder();
        byte[] buffer = new byte[1024];
        int n;
        do {
            n = readNextLine(inputStream, buffer, 0, buffer.length);
            if (n != -1) {
                lineStringBuilder.append(new String(buffer, 0, n, DEFAULT_ENCODING));
            }
        } while (n == buffer.length);

        // at this point we have the line in the builder
        // we check whether or not the line ends with \r\n
        // if it is the case, we remove the \r\n, otherwise if it ends only
        // with \n, we remove that single character.
        int length = 0;
        // Null means nothing was read, i.e. end of stream; an empty line still returns "" after
        // its break is stripped.
        if ((length = lineStringBuilder.length()) == 0) {
            return null;
        }
        // For "abc\r\n" the '\r' sits at length-2, so two chars are cut, giving "abc"; for "abc\n"
        // only the last char is cut.
        if (length >= 2 && lineStringBuilder.charAt(length - 2) == '\r') {
            lineStringBuilder.setLength(length - 2);
        } else if (length >= 1 && lineStringBuilder.charAt(length - 1) == '\n') {
            lineStringBuilder.setLength(length - 1);
        }
        return lineStringBuilder.toString();
    }

    /**
     * Copies bytes one at a time into buffer from offset until it has copied a '\n' (kept in the
     * buffer), filled length bytes or reached end of stream; returns the count, -1 when nothing
     * was read, or 0 when length is not positive.
     */
    public int readNextLine(InputStream inputStream, byte[] buffer, int offset, int length) throws IOException {
        if (length <= 0) {
            return 0;
        }
        int c;
        int count = 0;
        while ((c = inputStream.read()) != -1 && offset <= buffer.length) {
            buffer[offset++] = (byte) c;
            count++;
            if (c == '\n' || count == length) {
                break;
            }
        }
        return count > 0 ? count : -1;
    }

    /**
     * Collects raw lines, line breaks included, until a line that, once its CR/LF are stripped,
     * equals the boundary or the closing boundary (boundary + "--"); at end of stream without a
     * boundary it returns everything collected.
     */
    private byte[] readUntilEndOfPart(InputStream inputStream) throws IOException {
        byte[] result = new byte[0];
        byte[] buf = new byte[1024];
        int n;
        while ((n = readNextLine(inputStream, buf, 0, buf.length)) > 0) {
            StringBuilder lineContent = new StringBuilder(new String(buf, 0, n, DEFAULT_ENCODING));
            trimCRLF(lineContent);
            String lineContentString = lineContent.toString();
            MuseProxyServerUtils.equals(lineContentString, this.boundary, false);
            if (lineContentString.equals(this.boundary) || lineContentString.equals(this.boundary + "--")) {
                // remove the line break that precedes the boundary
                int length = result.length;
                // The break before a boundary belongs to the delimiter; for "hello\r\n" then
                // "--XyZ", result holds 7 bytes with '\r' at index 5, so it shrinks to the 5 bytes
                // "hello".
                if (length >= 2 && result[length - 2] == '\r') {
                    byte[] tmp = new byte[result.length - 2];
                    System.arraycopy(result, 0, tmp, 0, result.length - 2);
                    result = tmp;
                } else if (length >= 1 && result[length - 1] == '\n') {
                    byte[] tmp = new byte[result.length - 1];
                    System.arraycopy(result, 0, tmp, 0, result.length - 1);
                    result = tmp;
                }
                break;
            } else {
                // Appends this line's n bytes to result by allocating an array n bytes larger and
                // copying both pieces into it.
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
     * Strips every leading and trailing CR or LF, so a boundary line compares equal whatever its
     * line break.
     */
    private void trimCRLF(StringBuilder stringBuilder) {
        while (stringBuilder.length() > 0 && (stringBuilder.charAt(0) == '\n' || stringBuilder.charAt(0) == '\r')) {
            stringBuilder.deleteCharAt(0);
        }
        while (stringBuilder.length() > 0 && (stringBuilder.charAt(stringBuilder.length() - 1) == '\n' || stringBuilder.charAt(stringBuilder.length() - 1) == '\r')) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
    }

    /**
     * Returns the field itself, so changes made by callers show up in this object.
     */
    public Map<String, MultipartRequestParameter> getReadParameters() {
        return this.parameters;
    }

    /**
     * Inner (non-static) class holding one part: its name, its decoded and raw value, and its
     * other Content-Disposition attributes such as filename.
     */
    public class MultipartRequestParameter {

        private String name = null;
        private String value = null;
        private byte[] valueBytes = null;
        /**
         * Keyed by attribute name; a repeated attribute replaces the earlier value.
         */
        private Map<String, String> customProperties = null;

        public MultipartRequestParameter() {
            this.customProperties = new HashMap<String, String>();
        }

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public byte[] getValueBytes() {
            return this.valueBytes;
        }

        public void setValueBytes(byte[] valueBytes) {
            this.valueBytes = valueBytes;
        }

        public void addProperty(String name, String value) {
            this.customProperties.put(name, value);
        }

        public String getProperty(String name) {
            // Returns null when the part had no such attribute.
            return this.customProperties.get(name);
        }
    }
}
