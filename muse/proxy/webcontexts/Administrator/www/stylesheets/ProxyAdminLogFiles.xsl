<?xml version="1.0" encoding="UTF-8"?>
<!-- Log files page (LOG_FILES/LOG_FILE, with the folder in @path): the ADMIN document of the
     administrator page. "download" zips the chosen files (downloadedLogFiles, names split by ";"). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Log files</h2>
    <p>Folder: <xsl:value-of select="/ADMIN/LOG_FILES/@path"/></p>
    <table border="1">
      <tr><th>Log</th><th>File</th><th></th></tr>
      <xsl:for-each select="/ADMIN/LOG_FILES/LOG_FILE">
        <tr><td><xsl:value-of select="@type"/></td><td><xsl:value-of select="."/></td>
        <td><a href="/admin/logfiles?action=download&amp;downloadedLogFiles={.}">download</a></td></tr>
      </xsl:for-each>
    </table>
  </xsl:template>
</xsl:stylesheet>
