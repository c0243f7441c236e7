<?xml version="1.0" encoding="UTF-8"?>
<!-- User access rules page (FILE: hosts.xml, saved with action "updateTextFile"): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>User access rules</h2>
    <p>File: <xsl:value-of select="/ADMIN/FILE/@name"/></p>
    <xsl:if test="string(/ADMIN/FILE/@errorMessage)"><p class="error"><xsl:value-of select="/ADMIN/FILE/@errorMessage"/></p></xsl:if>
    <form method="post" action="/admin/HostsXml"><input type="hidden" name="action" value="updateTextFile"/>
      <textarea name="textEdit" rows="20" cols="100"><xsl:value-of select="/ADMIN/FILE"/></textarea>
      <p><input type="submit" value="Save"/></p>
    </form>
  </xsl:template>
</xsl:stylesheet>
