<?xml version="1.0" encoding="UTF-8"?>
<!-- Configuration page (FILE, with its name): the ADMIN document of the administrator page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Configuration</h2>
    <p>File: <xsl:value-of select="/ADMIN/FILE/@name"/></p>
    <xsl:if test="string(/ADMIN/FILE/@errorMessage)"><p class="error"><xsl:value-of select="/ADMIN/FILE/@errorMessage"/></p></xsl:if>
    <pre><xsl:value-of select="/ADMIN/FILE"/></pre>
  </xsl:template>
</xsl:stylesheet>
