<?xml version="1.0" encoding="UTF-8"?>
<!-- Answer to a License Key File posted to /admin/ajax (multipart, action "updateSerialPropertiesFile"): the ADMIN document of the administrator page with ERROR when the file is refused, or MESSAGE and the installed SERIAL_PROPERTIES, each element shown with its name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Licence update</h2>
    <xsl:for-each select="/ADMIN/ERROR"><p class="error">ERROR: <xsl:value-of select="."/></p></xsl:for-each>
    <xsl:for-each select="/ADMIN/MESSAGE"><p><xsl:value-of select="."/></p></xsl:for-each>
    <dl><xsl:apply-templates select="/ADMIN/SERIAL_PROPERTIES"/></dl>
    <p><a href="/admin/ajax?action=getAboutLicenseInformationContent">licence</a></p>
  </xsl:template>
  <xsl:template match="*">
    <dt><xsl:value-of select="name()"/><xsl:for-each select="@*"><xsl:value-of select="concat(' ', name(), '=', .)"/></xsl:for-each></dt>
    <dd><xsl:value-of select="text()"/><xsl:if test="*"><dl><xsl:apply-templates select="*"/></dl></xsl:if></dd>
  </xsl:template>
</xsl:stylesheet>
