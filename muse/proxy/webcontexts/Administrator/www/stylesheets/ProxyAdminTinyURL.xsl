<?xml version="1.0" encoding="UTF-8"?>
<!-- Tiny URLs page (PARAMETERS and the Tiny URLs of TinyURLManager): the ADMIN document of the administrator page, each element the page adds shown with its name. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8" omit-xml-declaration="yes"/>
  <xsl:template match="/">
    <h2>Tiny URLs</h2>
    <dl><xsl:apply-templates select="/ADMIN/LIMITS/following-sibling::*[not(self::ACTIVE_TAB)]"/></dl>
  </xsl:template>
  <xsl:template match="*">
    <dt><xsl:value-of select="name()"/><xsl:for-each select="@*"><xsl:value-of select="concat(' ', name(), '=', .)"/></xsl:for-each></dt>
    <dd><xsl:value-of select="text()"/><xsl:if test="*"><dl><xsl:apply-templates select="*"/></dl></xsl:if></dd>
  </xsl:template>
</xsl:stylesheet>
